/*
 * Hosts the login flow that the Android account manager launches, and reports the outcome through
 * the authenticator response taken from the launching intent. Setup marks the activity result as
 * cancelled, signals that the request is continuing, then asks the view model to check for an
 * existing account. A result arrives in one of two ways: through restoreState, which forwards the
 * bundle and closes, or as an error event, which shows a toast, reports a cancellation and closes.
 */
package net.evvotec.anymeeting.ui.features.accountmanager

import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import bundle.BundleRestorer
import com.necam.mobilemeetings.R
import app.email.domain.showToastResource
import extensions.viewModelByFactory
import app.logging.LogManager
import app.login.LoginViewModel
import app.util.event.Event

class AccountManagerLoginActivity : AppCompatActivity(R.layout.activity_account_manager),
    BundleRestorer {

    private val logger = LogManager.createLogger("AccountManagerLoginActivity", "Auth")

    private val viewModel: LoginViewModel by viewModelByFactory()

    /**
     * Null when the intent carries no response extra, and every use is null-safe, so the screen
     * still runs without one.
     */
    private val authenticatorResponse: AccountAuthenticatorResponse? by lazy {
        intent.getParcelableExtra("accountAuthenticatorResponse")
    }

    override fun restoreState(result: Bundle) {
        logger.log("setLoginResult $result")
        authenticatorResponse?.onResult(result)
        finish()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.log("onCreate")
        findNavController(R.id.navHostFragment)
        setResult(RESULT_CANCELED)
        authenticatorResponse?.onRequestContinued()

        viewModel.errorMessage.observe(this) { onEvent(it) }

        viewModel.checkAccountExists()
    }

    internal fun onEvent(event: Event<Int>) {
        val messageId = event.getContentIfNotHandled()
        if (messageId != null) {
            showToastResource(messageId)
            authenticatorResponse?.onError(
                AccountManager.ERROR_CODE_CANCELED,
                getString(messageId)
            )
            finish()
        }
    }
}
