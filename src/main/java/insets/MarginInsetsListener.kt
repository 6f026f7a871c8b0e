/*
 * Replaces a view's layout margins with the system window insets on each enabled side, plus
 * optional extra margins, whenever insets arrive. Views whose layout params are not margin params
 * are left unchanged.
 */
package insets

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets

class MarginInsetsListener(private val top: Boolean = true, private val bottom: Boolean = true, private val left: Boolean = true, private val right: Boolean = true, private val extraMargins: Rect? = null): View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
        (v.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
            // Each margin is overwritten rather than added to. For example, an extra top of 8 plus
            // a top inset of 24 gives 32, and a disabled side keeps only its extra, or 0.
            leftMargin = (extraMargins?.left ?: 0) + if(left) insets.systemWindowInsetLeft else 0
            topMargin = (extraMargins?.top ?: 0) +  if(top) insets.systemWindowInsetTop else 0
            rightMargin = (extraMargins?.right ?: 0) + if(right) insets.systemWindowInsetRight else 0
            bottomMargin = (extraMargins?.bottom ?: 0) + if(bottom) insets.systemWindowInsetBottom else 0
        }
        return v.onApplyWindowInsets(insets)
    }

}
