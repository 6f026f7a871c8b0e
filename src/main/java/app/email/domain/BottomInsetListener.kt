/*
 * Hands the bottom system-window inset to a callback, and returns the insets unconsumed so other
 * views still receive them.
 */
package app.email.domain

import android.view.View
import android.view.WindowInsets

class BottomInsetListener(val callback: (Int) -> Unit): View.OnApplyWindowInsetsListener {

    override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
        callback.invoke(insets.systemWindowInsetBottom)
        return insets
    }
}
