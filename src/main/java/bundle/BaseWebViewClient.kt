package bundle

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.logging.LogManager

/**
 * Base [WebViewClient] tracking the page loading state and turning load errors into callbacks.
 */
@Suppress("ReturnCount")
abstract class BaseWebViewClient() : WebViewClient() {

    private val logger = LogManager.createLogger(
        "BaseWebViewClient", "Auth"
    )

    /**
     * Set by handleErrorCode, cleared at each page start and read in onPageFinished. It only
     * reflects errors of the current load.
     */
    private var errorReceived: Boolean = false

    /**
     * The page has startede loading. Show the loading visual chrome.
     *
     * @param view the web view calling back for this page
     * @param url our string representation of the URL
     * @param favicon the favicon for said page
     */
    override fun onPageStarted(
        view: WebView?,
        url: String?,
        favicon: Bitmap?,
    ) {
        super.onPageStarted(view, url, favicon)
        logger.debug("onPageStarted ${url}")

        setLoading(true)

        // Cleared after setLoading(true), so errors from an earlier page do not carry into this
        // one.
        errorReceived = false
    }

    /**
     * The page is loaded. We can stop showing the loading visual chrome and display the result.
     *
     * @param view the web view calling back for this page
     * @param url our string representation of the URL
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        logger.debug("onPageFinished ${url}")
        setLoading(false)

        // Blank and about:blank pages go to onEmptyPage, and any recorded error is not reported
        // for them.
        if (url.isNullOrBlank() || (url == "about:blank")) {
            onEmptyPage()
        } else {
            onPageLoaded(errorReceived)
        }
    }

    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        logger.error("Login page error $errorCode, $description, $failingUrl")
        handleErrorCode(errorCode)
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        logger.debug("Login page ssl error: $error")
        // The default implementation cancels the load.
        super.onReceivedSslError(view, handler, error)
    }

    private fun handleErrorCode(errorCode: Int) {
        errorReceived = true
        // Codes not listed here, ERROR_UNKNOWN included, still set the error flag but trigger no
        // specific callback.
        when (errorCode) {
            ERROR_CONNECT, ERROR_IO, ERROR_TIMEOUT, ERROR_HOST_LOOKUP ->
                // error on the connection
                onConnectionError()
            ERROR_BAD_URL, ERROR_UNSUPPORTED_SCHEME ->
                // one of the input values is bad
                onInvalidUrl()
        }
    }

    @TargetApi(23)
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        // Not passed on to super, whose default hands a main-frame error to the overload above,
        // which would report it a second time.
        logger.error(
            "Login page error ${error?.errorCode}, " +
                "${error?.description}, " +
                "isForMainFrame=${request?.isForMainFrame}, " +
                "${request?.url}"
        )

        // only errors on the main frame are handled
        if (request?.isForMainFrame == true) {
            // A null error maps to ERROR_UNKNOWN, which only sets the flag.
            handleErrorCode(error?.errorCode ?: ERROR_UNKNOWN)
        }
    }

    /**
     * Start or stop showing a visual or UI indicator that we are loading a page.
     *
     * @param isLoading is loading indicator on or off
     */
    abstract fun setLoading(isLoading: Boolean)

    /**
     * A page finished loading. If there was an error it will be reported
     */
    abstract fun onPageLoaded(hasError: Boolean)

    /**
     * The finished page had a blank URL or was about:blank.
     */
    abstract fun onEmptyPage()

    /**
     * A page failed to be fetched because of a connection issue
     */
    abstract fun onConnectionError()

    /**
     * A page failed to be fetched because of an invalid input, ie: a bad or unsupported URL.
     */
    abstract fun onInvalidUrl()
}
