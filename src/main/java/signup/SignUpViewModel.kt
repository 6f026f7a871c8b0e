/*
 * Backs the sign-up WebView screen: it builds a host-restricted web client and exposes its loading
 * and content-visibility LiveData. When the view model is cleared, it cancels its coroutine scope
 * and removes all WebView cookies.
 */
package signup

import android.webkit.CookieManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.web.allowlist.AllowedHostsWebViewClient
import kotlinx.coroutines.cancel
import net.evvotec.anymeeting.AppBuildInfo

class SignUpViewModel : ViewModel() {
    val repository = AllowedHostsWebViewClient(
        listOf(
            AppBuildInfo.serverUrl(),
            ""
        ), accountManagerUrl
    )
    val inProgress: MutableLiveData<Boolean> = repository.loadingIndicator
    /**
     * Holds the client's content-visibility LiveData object itself, not a separate flag.
     */
    val hasError: MutableLiveData<Boolean> = repository.getContentVisible()

    companion object {
        private val accountManagerUrl: String = AppBuildInfo.serverUrl().toString() + "/AccountManager"

        val signUpUrl: String = AppBuildInfo.websiteUrl().toString() + "/signup"
    }

    override fun onCleared() {
        super.onCleared()
        viewModelScope.cancel()
        val cookieManager = CookieManager.getInstance()
        // No completion callback is passed, so the removal finishes asynchronously without any
        // notice.
        cookieManager?.removeAllCookies(null)
    }
}
