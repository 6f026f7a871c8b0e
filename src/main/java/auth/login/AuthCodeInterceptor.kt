package auth.login

import android.net.Uri
import androidx.lifecycle.MutableLiveData
import result.Outcome
import errors.PageError
import bundle.IntHashUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Receives URIs matched against matchString and publishes the auth code and state, or an error,
 * through authResult.
 */
class AuthCodeInterceptor(
    matchString: String,
    private val coroutineScope: CoroutineScope
) : IntHashUtils(
    matchString
) {
    val authResult: MutableLiveData<Outcome<AuthCodeData>> = MutableLiveData<Outcome<AuthCodeData>>()

    data class AuthCodeData(val code: String, val state: String)

    private val isLoading = MutableLiveData(false)
    val loading: MutableLiveData<Boolean> get() = isLoading

    private val isRetryAllowed = MutableLiveData(false)

    /**
     * The first load raises no spinner; only later loads set loading to true.
     */
    override fun onLoadStarted(isFirstLoad: Boolean) {
        if (!isFirstLoad) {
            isLoading.postValue(true)
        }
    }

    override fun onLoadFinished() {
        isLoading.postValue(false)
    }

    override fun onRequestMatch(
        uri: Uri
    ) {
        val code: String? = uri.getQueryParameter("code")
        val state: String? = uri.getQueryParameter("state")
        // Both query values are read before launching, so the coroutine never touches the Uri.
        coroutineScope.launch {
            // Code and state must both be present; a URI carrying only one of them is reported as
            // an UNKNOWN error.
            if (code != null && state != null) {
                authResult.postValue(Outcome(AuthCodeData(code, state)))
            } else {
                authResult.postValue(Outcome(error = PageError(PageError.PageErrorType.UNKNOWN, null)))
                onRetryAllowedChanged(false)
            }
            // Loading is cleared on success and on error alike.
            loading.postValue(false)
        }
    }

    override fun onRequestNotMatched(
        uri: Uri,
        fallbackUri: Uri
    ) {
        // no-op
    }

    override fun onRetryAllowedChanged(allowed: Boolean) {
        // Retry is never offered while loading is true; a null loading value counts as not
        // loading.
        isRetryAllowed.postValue(allowed && isLoading.value != true)
    }

    override fun onUnknownError() {
        authResult.postValue(Outcome(error = PageError(PageError.PageErrorType.UNKNOWN, null)))
    }

    override fun onNetworkError() {
        authResult.postValue(Outcome(error = PageError(PageError.PageErrorType.NETWORK, null)))
    }
}
