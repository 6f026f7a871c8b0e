/*
 * Two callbacks, one per outcome; the denial carries a string resource id rather than text.
 */
package app.home.ui

import androidx.annotation.StringRes

/**
 * Answer of a permission request made through PermissionsManager: all permissions granted, or
 * at least one declined with the explanation to show (a string with the app name as its argument).
 */
interface HomeFragmentActions {
    fun onPermissionGranted()

    fun onPermissionDenied(@StringRes messageResId: Int)
}
