/*
 * Click listener with two modes fixed by the secondary constructor used: mode 0 calls the stored
 * action with its item, and mode 1 hides the web view's keyboard if there is a web view and
 * dismisses the dialog, allowing state loss.
 */
package app.dialog2

import android.view.View
import android.webkit.WebView
import app.email.domain.hideKeyboard
import net.evvotec.anymeeting.ui.common.widgets.dialogs.SingleChoiceDialogFragment

class ActionClickListener private constructor(
            val kind: Int,
            val target: Any?,
            val payload: Any?
        ) : View.OnClickListener {

            constructor(action: (SingleChoiceDialogFragment.Item) -> Unit, item: SingleChoiceDialogFragment.Item) : this(0, action, item)
            constructor(webView: WebView?, dialog: WebViewDialog) : this(1, webView, dialog)

            override fun onClick(v: View) {
                // Only the two secondary constructors reach the private one, so kind is 0 or 1 and
                // each cast matches what that constructor stored.
                when (kind) {
                    0 -> {
                        @Suppress("UNCHECKED_CAST")
                        val action = target as (SingleChoiceDialogFragment.Item) -> Unit
                        val item = payload as SingleChoiceDialogFragment.Item
                        action(item)
                    }
                    else -> {
                        val webView = target as WebView?
                        val dialog = payload as WebViewDialog
                        webView?.hideKeyboard()
                        dialog.dismissAllowingStateLoss()
                    }
                }
            }
        }
