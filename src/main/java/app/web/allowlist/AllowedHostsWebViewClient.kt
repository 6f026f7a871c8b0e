/*
 * Restricts WebView navigation to a list of allowed hosts and reports page state through LiveData:
 * errors, a loading flag and content visibility. Base-client callbacks post to these. The
 * initialLoadDone flag, set once a page loads, changes what setLoading posts afterwards.
 */
package app.web.allowlist

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.lifecycle.MutableLiveData
import bundle.InterceptorWebViewClient
import errors.PageError

class AllowedHostsWebViewClient(
    private val allowedHosts: List<String>,
    matchString: String,
) : InterceptorWebViewClient(matchString) {

    private val errorState = MutableLiveData<PageError>()
    val loadingIndicator = MutableLiveData(false)
    private val contentVisible = MutableLiveData(true)
    private var initialLoadDone = false

    /**
     * Matching ignores case and accepts an exact host or any subdomain. With "example.com"
     * allowed, "docs.example.com" passes, but "badexample.com" fails because of the leading dot. A
     * null or empty host is never allowed.
     */
    private fun isHostAllowed(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        val host = url.lowercase()
        return allowedHosts.firstOrNull {
            val allowed = it.lowercase()
            host == allowed || host.endsWith(".$allowed")
        } != null
    }

    override fun onPageLoaded(error: Boolean) {
        initialLoadDone = true
        contentVisible.postValue(false)
    }

    override fun onConnectionError() {
        errorState.postValue(PageError(PageError.PageErrorType.NETWORK, null))
    }

    override fun onInvalidUrl() {
        errorState.postValue(PageError(PageError.PageErrorType.UNKNOWN, null))
    }

    override fun onEmptyPage() {
        contentVisible.postValue(false)
    }

    override fun onExternalLink(uri: Uri, fallbackUri: Uri) {

    }

    override fun onMatchedUrl(uri: Uri) {
        loadingIndicator.postValue(true)
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        contentVisible.postValue(false)
    }

    override fun setLoading(error: Boolean) {
        // Posts true only on an error before any page has loaded; after onPageLoaded this always
        // posts false.
        contentVisible.postValue(error && !initialLoadDone)
    }

    // Loading is overridden (blocked) for any host outside the allowed list.
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // The || short-circuits, so the base client is consulted only for allowed hosts.
        return !isHostAllowed(request?.url?.host) || super.shouldOverrideUrlLoading(view, request)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // This string overload parses the URL to get the host, then applies the same check.
        return !isHostAllowed(url?.let { Uri.parse(it).host }) || super.shouldOverrideUrlLoading(view, url)
    }

    fun getContentVisible(): MutableLiveData<Boolean> {
        return contentVisible
    }
}
