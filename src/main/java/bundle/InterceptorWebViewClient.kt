/*
 * Intercepts navigations before they load. A URL containing the match string, compared
 * case-insensitively, goes to onMatchedUrl. Links with the browser or market scheme are rewritten
 * to https and handed to onExternalLink. Both shouldOverrideUrlLoading overloads run the same
 * checks in that order, and returning true stops the WebView from loading the URL itself.
 */
package bundle

import android.annotation.TargetApi
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import app.logging.LogManager

/**
 * A [BaseWebViewClient] intercepting URLs that contain the match string,
 * as well as browser:// and market:// links.
 */
@Suppress("ReturnCount")
abstract class InterceptorWebViewClient(
    matchString: String
) : BaseWebViewClient() {
    private val logger4 = LogManager.createLogger("InterceptorWebViewClient", "UI")
    /**
     * Lowercased once here, so each check only has to lowercase the incoming URL.
     */
    private val lowerMatchString = matchString.lowercase()

    abstract fun onMatchedUrl(uri: Uri)
    abstract fun onExternalLink(uri: Uri, newUri: Uri)

    private fun handleMatchingUrl(uri: Uri?): Boolean {
        return if (uri?.toString()?.lowercase()?.contains(lowerMatchString) == true) {
            onMatchedUrl(uri!!)
            true
        } else {
            false
        }
    }

    private fun handleSpecialScheme(uri: Uri?): Boolean {
        val scheme = uri?.scheme
        if ((uri != null) && (scheme != null)) {
            // The scheme comparison is exact, so any other spelling falls through and returns
            // false.
            when (scheme) {
                "browser" -> {
                    // browser:// links are rewritten to https://
                    val newUriString = uri.toString().replace(
                        "browser://", "https://"
                    )
                    // The host and path are kept and only the scheme prefix changes to https; the
                    // original uri is passed along with the rewritten one.
                    val newUri = Uri.parse(newUriString)
                    onExternalLink(uri, newUri)
                    return true
                }
                "market" -> {
                    // Everything after the market prefix is appended to the store's apps path.
                    val newUriString = uri.toString().replace(
                        "market://", "https://play.google.com/store/apps/"
                    )
                    val newUri = Uri.parse(newUriString)
                    onExternalLink(uri, newUri)
                    return true
                }
            }
        }
        return false
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean =
        if (url != null) {
            val uri = Uri.parse(url)
            // The match check runs first, so a browser or market link that contains the match
            // string is reported as matched, not as external.
            handleMatchingUrl(uri) ||
                handleSpecialScheme(uri) ||
                super.shouldOverrideUrlLoading(view, url)
        } else {
            false
        }

    @TargetApi(21)
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
        handleMatchingUrl(request?.url) ||
            handleSpecialScheme(request?.url) ||
            super.shouldOverrideUrlLoading(view, request)

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?,
    ): WebResourceResponse? {
        logger4.debug("shouldInterceptRequest ${request?.isForMainFrame} ${request?.url}")

        return super.shouldInterceptRequest(view, request)
    }
}
