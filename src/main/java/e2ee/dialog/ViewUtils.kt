/*
 * Sets a view's visibility and returns the dialog fragment's root view, which may be null.
 */
package e2ee.dialog

import android.view.View

/**
 * Utils helper methods
 */
object ViewUtils {

    @JvmStatic
    fun applyVisibility(
        view: View,
        visibilityName: String,
        visibility: Int,
        fragment: EnableHostDialog
    ): View? {
        view.visibility = visibility
        return fragment.view
    }

}
