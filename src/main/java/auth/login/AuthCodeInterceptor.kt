/*
 * Watches a web login flow for a URL matching the given string and turns it into an Outcome
 * holding the code and state query parameters, or a PageError. Loading and retry-allowed flags are
 * kept in LiveData and updated from the page callbacks. Every write uses postValue, so callers
 * need not be on the main thread.
 */
package auth.login

import android.net.Uri
import androidx.lifecycle.MutableLiveData
import result.Outcome
import errors.PageError
import bundle.InterceptorWebViewClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AuthCodeInterceptor(
    matchString: String,
    private val coroutineScope: CoroutineScope
) : InterceptorWebViewClient(
    matchString
) {
    val authResult: MutableLiveData<Outcome<AuthCodeData>> = MutableLiveData<Outcome<AuthCodeData>>()

    data class AuthCodeData(val code: String, val state: String)

    private val isLoading = MutableLiveData(false)
    val loading: MutableLiveData<Boolean> get() = isLoading

    private val isRetryAllowed = MutableLiveData(false)

    private var isFirstLoad = true

    /**
     * The first load start posts nothing, so only later loads raise the loading flag.
     */
    override fun setLoading(isLoading: Boolean) = if (isLoading) {
        onLoadStarted(isFirstLoad).also { isFirstLoad = false }
    } else {
        onLoadFinished()
    }

    /** A page that failed to load may be retried. */
    override fun onPageLoaded(hasError: Boolean) = onRetryAllowedChanged(hasError)

    override fun onEmptyPage() = onRetryAllowedChanged(false)

    private fun onLoadStarted(isFirstLoad: Boolean) {
        if (!isFirstLoad) {
            isLoading.postValue(true)
        }
    }

    private fun onLoadFinished() {
        isLoading.postValue(false)
    }

    override fun onMatchedUrl(
        uri: Uri
    ) {
        val code: String? = uri.getQueryParameter("code")
        val state: String? = uri.getQueryParameter("state")
        coroutineScope.launch {
            // Both parameters are required; if either is absent, an UNKNOWN error is posted and
            // retry is refused.
            if (code != null && state != null) {
                authResult.postValue(Outcome(AuthCodeData(code, state)))
            } else {
                authResult.postValue(Outcome(error = PageError(PageError.PageErrorType.UNKNOWN, null)))
                onRetryAllowedChanged(false)
            }
            loading.postValue(false)
        }
    }

    override fun onExternalLink(
        uri: Uri,
        newUri: Uri
    ) {
        // no-op
    }

    private fun onRetryAllowedChanged(allowed: Boolean) {
        // isLoading.value sees only posts already applied on the main thread, so a pending loading
        // change is not taken into account.
        isRetryAllowed.postValue(allowed && isLoading.value != true)
    }

    override fun onInvalidUrl() {
        authResult.postValue(Outcome(error = PageError(PageError.PageErrorType.UNKNOWN, null)))
    }

    override fun onConnectionError() {
        authResult.postValue(Outcome(error = PageError(PageError.PageErrorType.NETWORK, null)))
    }
}
