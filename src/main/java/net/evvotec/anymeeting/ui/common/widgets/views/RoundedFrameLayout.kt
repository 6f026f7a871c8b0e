/*
 * Gives its children a rounded outline by clipping all drawing to a rounded-rectangle path and
 * painting a background with the same corner radii. The constructor reads the radii and colour
 * from XML attributes into corners and cornerColor. onSizeChanged then rebuilds the shared path
 * from corners for the new bounds, and draw clips to that path. corners must therefore be set
 * before the first layout, which the constructor guarantees.
 */
package net.evvotec.anymeeting.ui.common.widgets.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import com.necam.mobilemeetings.R.styleable
import app.di.modules.getDimensionAttr

class RoundedFrameLayout : FrameLayout {

    private val path = Path()
    /**
     * Eight values, as x and y radius pairs in the order top-left, top-right, bottom-right,
     * bottom-left, as Path.addRoundRect and GradientDrawable.cornerRadii expect.
     */
    private lateinit var corners: FloatArray
    private var cornerColor = Color.WHITE

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    override fun draw(canvas: Canvas) {
        canvas.save()
        // The clip covers the background and all children, since super.draw paints both.
        canvas.clipPath(path)
        super.draw(canvas)
        canvas.restore()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // The path is rebuilt on every size change, so the clip always matches the current bounds.
        val rectF = RectF(0f, 0f, width.toFloat(), height.toFloat())
        path.reset()
        path.addRoundRect(rectF, corners, Path.Direction.CW)
        path.close()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        val styledAttributes =
            context.obtainStyledAttributes(attrs, styleable.RoundedFrameLayout, 0, 0)

        val radius = styledAttributes.getDimensionAttr(3)
        val topLeft = styledAttributes.getDimensionAttr(4)
        val topRight = styledAttributes.getDimensionAttr(5)
        val bottomLeft = styledAttributes.getDimensionAttr(1)
        val bottomRight = styledAttributes.getDimensionAttr(2)

        // A single non-zero radius overrides the per-corner values
        corners = if (radius != 0f) {
            // For example, a value of 12 at index 3 gives twelve-pixel corners everywhere,
            // whatever the other four indices hold.
            FloatArray(8) { radius }
        } else {
            // With index 3 at 0 and topLeft at 8, the array is [8, 8, 0, 0, 0, 0, 0, 0], so only
            // the top-left corner is rounded.
            floatArrayOf(
                topLeft, topLeft,
                topRight, topRight,
                bottomRight, bottomRight,
                bottomLeft, bottomLeft
            )
        }

        cornerColor = styledAttributes.getColor(
            0,
            Color.WHITE
        )
        styledAttributes.recycle()

        val shape = GradientDrawable().apply {
            cornerRadii = corners
            setColor(cornerColor)
        }
        background = shape

        // Clears the skip-draw flag so the framework calls draw(), and the clip in it applies.
        setWillNotDraw(false)
    }
}
