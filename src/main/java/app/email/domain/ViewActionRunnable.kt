/*
 * Runnable that makes the view VISIBLE for kind 0 and requests that insets be applied again for
 * any other kind.
 */
package app.email.domain

import android.view.View

class ViewActionRunnable(
    private val view: View,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> view.visibility = View.VISIBLE
            else -> view.requestApplyInsets()
        }
    }
}
