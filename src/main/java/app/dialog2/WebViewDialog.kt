/*
 * Shows a web page in a dialog, with JavaScript turned on. The page address is a remotely
 * configured base URL with the fragment's arguments appended as the query string. A close control
 * in the layout gets its own listener, and the pause and resume hooks manage the soft keyboard for
 * inputs inside the page.
 */
package app.dialog2

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.email.domain.hideKeyboard
import app.meeting.rtc.RemoteConfig
import com.necam.mobilemeetings.R

class WebViewDialog : DialogFragment() {

    class PageFinishedClient : WebViewClient() {
        // Keeps the default handling when a page has finished loading.
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
        }
    }

    companion object {
        /**
         * Read once, when the companion is first initialised, and never reassigned, so later
         * changes to the remote value are not picked up.
         */
        private var baseUrl: String = RemoteConfig.getSurveyBaseUrl()

        @JvmStatic
        fun getBaseUrl() = baseUrl
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateDialog(savedInstanceState: Bundle?) =
        LayoutInflater.from(context).inflate(R.layout.dialog_webview, view as? ViewGroup, false).also { layout ->
            val webView = layout.findViewById<WebView>(R.id.webView)
            layout.findViewById<View>(R.id.close).setOnClickListener(ActionClickListener(webView, this))

            webView.settings.javaScriptEnabled = true
            webView.webViewClient = PageFinishedClient()
            // Every argument is passed on as a query parameter.
            val params = arguments?.keySet()?.let { keys ->
                keys.joinToString("&") { "$it=${arguments?.get(it)}" }
            }
            // For arguments a = 1 and b = x this loads baseUrl?a=1&b=x, with keys in the order of
            // the bundle's key set.
            webView.loadUrl("$baseUrl?$params")
        }.let { layout ->
            AlertDialog.Builder(requireActivity(), R.style.AlertDialogCustom).also { builder ->
                builder.setView(layout)
            }.create()
        }

    override fun onPause() {
        super.onPause()
        dialog?.also { dlg ->
            dlg.findViewById<WebView?>(R.id.webView)?.also { rv ->
                rv.hideKeyboard()
            }
        }
    }

    /**
     * Clearing both flags lets the dialog window take focus and show the soft keyboard for text
     * fields in the page; onPause hides it again.
     */
    override fun onResume() {
        super.onResume()
        dialog?.also { dlg ->
            dlg.window?.also { win ->
                win.clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                )
            }
        }
    }
}
