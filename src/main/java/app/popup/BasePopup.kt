/*
 * Base for popups that inflate a frame layout and place a subclass's content layout inside its
 * content container, which may also hold a down-pointing arrow. Construction sets focus,
 * outside-touch dismissal and wrap-content size. showAtView then widens the popup to the parent
 * and measures the content. It moves the arrow under the target's horizontal center and shifts the
 * content by a start margin when the arrow falls outside a centered band. Finally it shows the
 * window so the content ends at the target's top.
 */
package app.popup

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import androidx.core.view.WindowInsetsCompat
import com.necam.mobilemeetings.R
import listeners.ClickListener

abstract class BasePopup(
    context: Context,
    contentLayoutId: Int,
    popupLayoutId: Int
) : PopupWindow(context) {

    /**
     * Null when the popup layout has no arrowDown view, in which case showAtView skips arrow
     * placement and treats its span as 0..0.
     */
    private val arrowView: View?

    init {

        setFocusable(true)
        // A ColorDrawable built with no arguments has color 0, so the popup frame adds no visible
        // background.
        setBackgroundDrawable(ColorDrawable());
        setOutsideTouchable(true);

        val inflater = LayoutInflater.from(context)

        setContentView(inflater.inflate(popupLayoutId, null, false))

        // Must run after setContentView, because contentView is the inflated popup layout that
        // holds the content container.
        inflater.inflate(
            contentLayoutId,
            contentView.findViewById<FrameLayout>(R.id.content),
            true
        );

        arrowView =contentView.findViewById(R.id.arrowDown);

        // Every popup layout must contain a dialogContent view; the call on it throws otherwise.
        contentView.findViewById<View>(R.id.dialogContent)
            .setOnClickListener(
               ClickListener(this)
            )

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)

        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)


    }

    /**
     * Does nothing when the view's params are null or not margin params; reassigning them makes
     * the change take effect.
     */
    private fun setViewMarginStart(view: View, marginStart: Int) {

        val layoutParams = view.layoutParams

        if (layoutParams is ViewGroup.MarginLayoutParams) {

            layoutParams.marginStart =
                marginStart

            view.layoutParams = layoutParams

        }

    }

    fun showAtView(
        targetView: View
    ): BasePopup {

        this.animationStyle = R.style.PopupAnimation

        // Overrides the constructor's wrap-content width so horizontal placement comes from the
        // margins set below.
        this.width =
            ViewGroup.LayoutParams.MATCH_PARENT

        // Unconstrained measure gives the natural sizes of the content and arrow that the
        // arithmetic below reads.
        contentView.measure(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED
        )

        val location = IntArray(2)

        targetView.getLocationInWindow(location)

        val insets =
            WindowInsetsCompat.toWindowInsetsCompat(
                targetView.rootWindowInsets
            )

        val x = location[0] - insets.systemWindowInsetLeft

        val y = location[1]

        // Example: target at x 100, y 800 and 60 wide gives centerX 130.
        val anchorRect = Rect(
            x,
            y,
            x + targetView.measuredWidth,
            y + targetView.measuredHeight
        )

        // With a 20-wide arrow the margin becomes 120, so the arrow spans 120..140 and is centered
        // on 130.
        arrowView?.let { arrow ->

            setViewMarginStart(
                arrow,
                anchorRect.centerX() - (arrow.measuredWidth / 2)
            )

        }

        // Holds the arrow's start and end x, read back from the margin just set.
        val arrowAnchorLocation = IntArray(2)

        arrowAnchorLocation[0] =
            (arrowView?.layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart ?: 0

        arrowAnchorLocation[1] =
            arrowAnchorLocation[0] + (arrowView?.measuredWidth ?: 0)

        val menuPopupAnchor = targetView.rootView

        val centerLocation = IntArray(2)

        // Band the content would occupy if centered in the root view, e.g. root 1080 and content
        // 600 give 240..840.
        centerLocation[0] =
            (menuPopupAnchor.measuredWidth - contentView.measuredWidth) / 2

        centerLocation[1] = centerLocation[0] + contentView.measuredWidth

        // An arrow at 900..920 ends 80 past 840, giving margin 80; one starting at 200 gives
        // margin -40; inside the band, no margin is set.
        if (arrowAnchorLocation[1] > centerLocation[1]) {
            // right

            setViewMarginStart(
                contentView,
                (arrowAnchorLocation[1] - centerLocation[1])
            )

        } else if (arrowAnchorLocation[0] < centerLocation[0]) {
            // left

            setViewMarginStart(
                contentView,
                (arrowAnchorLocation[0] - centerLocation[0])
            )

        }

        // The y offset places the content's bottom at the target's top.
        showAtLocation(
            targetView.rootView,
            Gravity.START or Gravity.TOP,
            DEFAULT_VALUE,
            anchorRect.top - contentView.measuredHeight
        )

        return this
    }

    companion object{
        const val DEFAULT_VALUE = 0
    }

}
