package app.login.ui

import android.view.View

object ViewStateUtils {
    // Fails with a NullPointerException naming the expression when the view or the value is null.
    @JvmStatic
    fun requireBoolean(view: View?, id: String, rootTag: Boolean?, rootTagId: String): Boolean {
        // The view is checked before the value, so a null view is the one reported.
        if (view == null) throw NullPointerException("$id must not be null")
        if (rootTag == null) throw NullPointerException("$rootTagId must not be null")
        return rootTag
    }
}
