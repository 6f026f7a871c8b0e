/*
 * Replaces a view's padding with the system window insets on each enabled side and zero on the
 * others, overwriting any earlier padding, then lets the view handle the same insets itself.
 */
package insets

import android.view.View
import android.view.WindowInsets

class PaddingInsetsListener(private val top: Boolean = true, private val bottom: Boolean = true, private val left: Boolean = true, private val right: Boolean = true): View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
        v.setPadding(
            if(left) insets.systemWindowInsetLeft else 0,
            if(top) insets.systemWindowInsetTop else 0,
            if(right) insets.systemWindowInsetRight else 0,
            if(bottom) insets.systemWindowInsetBottom else 0
        )
        return v.onApplyWindowInsets(insets)
    }
}
