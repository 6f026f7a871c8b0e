/*
 * A FrameLayout that holds one child, chosen by a styleable resource id, and either floats it in a
 * corner or centres it enlarged. While collapsed, a touch listener lets the child be dragged
 * within the container and then snaps it to the nearest corner. While expanded, dragging is off
 * and clicks are passed to a user listener. Each change of expansion, corner or margins resizes
 * the child through its layout params. It then animates from its old on-screen rectangle with
 * translation and scale. The background color cross-fades between the collapsed and expanded
 * colors. Expansion, corner and margin mode survive instance state save and restore.
 */
package net.evvotec.anymeeting.ui.features.meeting.videoout.view

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.animation.ValueAnimator.AnimatorUpdateListener
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.res.getColorOrThrow
import androidx.core.content.withStyledAttributes
import androidx.core.view.doOnLayout
import com.necam.mobilemeetings.R

class DraggableViewContainer : FrameLayout {

    private var expanded = false
    private var stickyMargins = false
    private var draggedView: View? = null

    private var userClickListener: OnClickListener? = null
    /**
     * Corner used while collapsed. Dragging changes it to a LEFT or RIGHT value combined with TOP
     * or BOTTOM.
     */
    private var gravity = Gravity.TOP or Gravity.START

    /**
     * The child's margins as inflated. Its top and bottom margins are reapplied on each relayout
     * unless stickyMargins is set.
     */
    private val margins = Rect()
    /**
     * Reused buffer for getLocationOnScreen, so rectOnScreen allocates no array.
     */
    private val location = IntArray(2)

    private abstract inner class DragTouchListener : OnTouchListener {
        private val offset = PointF(0f, 0f)
        private val bounds = RectF()
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            if (view == null || event == null) {
                return false
            }
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // The bounds are the range of x and y that keeps the child fully inside its
                    // parent. The offset keeps the finger's grip point fixed while moving.
                    val parent = view.parent as? ViewGroup ?: return false
                    val width = (parent.measuredWidth - view.measuredWidth).toFloat()
                    val height = (parent.measuredHeight - view.measuredHeight).toFloat()
                    bounds.set(0f, 0f, width, height)
                    offset.x = view.x - event.rawX
                    offset.y = view.y - event.rawY
                }
                MotionEvent.ACTION_UP -> {
                    // A press released within the tap timeout counts as a click. It reaches
                    // onChildClick, which passes it on only when expanded.
                    if (event.eventTime - event.downTime <= ViewConfiguration.getTapTimeout()) {
                        view.performClick()
                    } else {
                        // Snap to the corner nearest to where the view was released
                        val x = if (view.x > bounds.centerX()) {
                            Gravity.RIGHT
                        } else Gravity.LEFT
                        val y = if (view.y > bounds.centerY()) {
                            Gravity.BOTTOM
                        } else Gravity.TOP
                        val value = x or y

                        if (gravity != value) {
                            gravity = value
                            relayoutChild(true)
                        } else {
                            // Same corner: the drag only added translation, so animating it back
                            // to zero returns the child to its anchored spot.
                            draggedView?.let { animateViewBack(it) }
                        }
                    }
                }

                MotionEvent.ACTION_MOVE -> {
                    val rawX = event.rawX + offset.x
                    val rawY = event.rawY + offset.y
                    // Clamping to the bounds from ACTION_DOWN stops the child from leaving the
                    // parent.
                    view.x = rawX.coerceIn(bounds.left, bounds.right)
                    view.y = rawY.coerceIn(bounds.top, bounds.bottom)
                }
                else -> return false
            }
            return true
        }
    }

    private val touchListener: OnTouchListener = object : DragTouchListener() {}
    /**
     * Used as the container's and the child's click listener. It forwards only while expanded.
     */
    internal val onChildClick = OnClickListener {
        if (expanded) {
            userClickListener?.onClick(it)
        }
    }

    private fun ValueAnimator.animateColor(updateListener: AnimatorUpdateListener) {
        apply {
            duration = DURATION
            addUpdateListener(updateListener)
            start()
        }
    }

    /**
     * Puts the child, now at its new layout position and size, back over its old rectangle. A
     * pivot at 0,0 lines up the top-left corners. Example: old width 232 and new width 864 give
     * scaleX of about 0.27. animateViewBack then grows it to its real place.
     */
    private fun animateFromRect(view: View, rect: RectF) {
        val rectOnScreen = view.rectOnScreen
        view.translationX = rect.left - rectOnScreen.left
        view.translationY = rect.top - rectOnScreen.top
        view.pivotX = 0f
        view.pivotY = 0f
        view.scaleX = rect.width() / rectOnScreen.width()
        view.scaleY = rect.height() / rectOnScreen.height()
        animateViewBack(view)
    }

    private fun animateViewBack(view: View) {
        view.animate()
            .translationX(0f)
            .translationY(0f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(DURATION)
            .start()
    }

    /**
     * Any background that is not a ColorDrawable counts as transparent for color animation.
     */
    private val backgroundColor: Int get() = (background as? ColorDrawable)?.color ?: Color.TRANSPARENT

    private var smallScale = 0f
    private var largeScale = 0f
    private var childViewId: Int? = null
    private var collapsedColor = 0
    private var expandedColor = 0
    private var edgePadding = 0

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    /**
     * Defaults are smallScale 0.2 and largeScale 0.8. A child id of 0 is kept as null.
     * collapsedColor is taken from the background already applied by the super constructor.
     * getColorOrThrow makes the expanded color attribute required.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        context.withStyledAttributes(attrs, R.styleable.DraggableViewContainer) {
            smallScale = getFloat(4, 0.2f)
            largeScale = getFloat(1, 0.8f)
            childViewId = getResourceId(2, 0).takeIf { it != 0 }
            collapsedColor = backgroundColor
            expandedColor = getColorOrThrow(0)
            edgePadding = getDimension(3, 0f).toInt()
        }
    }

    private val View.rectOnScreen: RectF
        get() {
            getLocationOnScreen(location)
            return RectF(
                location[0].toFloat(),
                location[1].toFloat(),
                location[0] + measuredWidth.toFloat(),
                location[1] + measuredHeight.toFloat()
            )
        }

    /**
     * Returns early before the container is measured, since every size here comes from
     * measuredWidth and measuredHeight.
     */
    private fun relayoutChild(animate: Boolean) {
        if (measuredWidth == 0) {
            return
        }

        (draggedView)?.let { view ->
            val rect = view.rectOnScreen
            view.translationX = 0f
            view.translationY = 0f
            val childParams = (draggedView?.layoutParams as? LayoutParams)?.also { params ->
                val measuredWidth = measuredWidth
                val measuredHeight = measuredHeight
                // When the width is less than the height, the scale is taken from the width and
                // sets the child's width. Otherwise it is taken from the height and sets the
                // child's height. Example: a 1080 by 1920 container with scale 0.2 and edgePadding
                // 8 gives a width of 216 + 16 = 232.
                val isLandscape = measuredWidth < measuredHeight
                val scale = if (expanded) largeScale else smallScale
                val containerWidth = if (isLandscape) {
                    measuredWidth.times(scale).toInt()
                } else {
                    measuredHeight.times(scale).toInt()
                }

                val childSize = containerWidth + edgePadding * 2

                if (isLandscape) {
                    params.width = childSize
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                } else {
                    params.height = childSize
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT
                }
                params.gravity = when {
                    expanded -> Gravity.CENTER
                    else -> gravity
                }
                params.topMargin = when {
                    stickyMargins -> 0
                    else -> margins.top
                }
                params.bottomMargin = when {
                    stickyMargins -> 0
                    else -> margins.bottom
                }
            }
            view.layoutParams = childParams
            if (animate) {
                // The animation needs the new layout to be finished so that rectOnScreen gives the
                // new size. Otherwise it waits for the next layout pass.
                if (view.isLaidOut && view.isLayoutRequested.not()) {
                    animateFromRect(view, rect)
                } else {
                    view.doOnLayout { animateFromRect(it, rect) }
                }
            }
        }

        requestLayout()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun updateClickListeners() {
        // Container listener
        setOnClickListener(if (expanded) onChildClick else null)

        // Child listener
        draggedView?.setOnClickListener(onChildClick)
        // The drag listener is attached only while collapsed, so an expanded, centred child cannot
        // be moved.
        draggedView?.setOnTouchListener(if (expanded) null else touchListener)
        if (!expanded) {
            isClickable = false
        }
    }

    inner class ColorAnimationListener : AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            setBackgroundColor(animation.animatedValue as Int)
        }
    }

    fun setOnChildClickListener(listener: OnClickListener?) {
        userClickListener = listener
    }

    /**
     * When set, the child ignores its top and bottom margins.
     */
    fun setStickyMargins(value: Boolean) {
        stickyMargins = value
        relayoutChild(true)
    }

    /**
     * The color animation starts from the current background color. A toggle in the middle of an
     * animation therefore blends from wherever the fade has reached.
     */
    fun setExpanded(value: Boolean) {
        expanded = value
        updateClickListeners()
        relayoutChild(true)
        ValueAnimator.ofObject(
            ArgbEvaluator(),
            backgroundColor,
            if (value) expandedColor else collapsedColor
        ).animateColor(ColorAnimationListener())
    }

    /**
     * The child is looked up by id here because the inflated children exist only after inflation.
     * A missing id becomes NO_ID and leaves draggedView null, so all child handling is skipped.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        draggedView = findViewById(childViewId ?: NO_ID)
        draggedView?.let {
            margins.set(
                (it.layoutParams as? MarginLayoutParams)?.leftMargin ?: 0,
                (it.layoutParams as? MarginLayoutParams)?.topMargin ?: 0,
                (it.layoutParams as? MarginLayoutParams)?.rightMargin ?: 0,
                (it.layoutParams as? MarginLayoutParams)?.bottomMargin ?: 0
            )
        }
        updateClickListeners()
        // Lays out without animation. It runs now if the container is already laid out, or else
        // after its first layout.
        if (isLaidOut && isLayoutRequested.not()) {
            relayoutChild(false)
        } else {
            doOnLayout { relayoutChild(false) }
        }
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        super.onRestoreInstanceState(state)
        if (state is SavedState) {
            gravity = state.gravity
            expanded = state.expanded
            stickyMargins = state.stickyMargins
            // Restored state is applied directly, with no color fade or child animation.
            setBackgroundColor(if (expanded) expandedColor else collapsedColor)
            relayoutChild(animate = false)
        }
    }

    override fun onSaveInstanceState(): Parcelable {
        val parcelable = super.onSaveInstanceState()
        return SavedState(parcelable).apply {
            gravity = this@DraggableViewContainer.gravity
            expanded = this@DraggableViewContainer.expanded
            stickyMargins = this@DraggableViewContainer.stickyMargins
        }
    }

    class SavedState : BaseSavedState {
        var stickyMargins = false
        var expanded = false
        var gravity = 0

        constructor(parcelable: Parcelable?) : super(parcelable)
        /**
         * Fields must be read in the same order that writeToParcel writes them: expanded,
         * stickyMargins, then gravity.
         */
        constructor(src: Parcel?) : super(src) {
            if (src != null) {
                expanded = src.readByte() > 0
                stickyMargins = src.readByte() > 0
                gravity = src.readInt()
            }
        }

        override fun writeToParcel(dest: Parcel?, flags: Int) {
            super.writeToParcel(dest, flags)
            if (dest != null) {
                dest.writeByte(if (expanded) 1 else 0)
                dest.writeByte(if (stickyMargins) 1 else 0)
                dest.writeInt(gravity)
            }
        }

        companion object {
            @JvmField val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(source: Parcel): SavedState {
                    return SavedState(source)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    private companion object {
        /**
         * Duration in milliseconds shared by the color, move and scale animations.
         */
        private const val DURATION = 250L
    }
}
