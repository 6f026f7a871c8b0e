/*
 * Implements the system account authenticator by sending almost every request to the login screen.
 * Adding an account, confirming or updating credentials, and asking for a token when none is
 * cached all return a bundle holding the login intent. That intent carries the authenticator
 * response, so the login screen can deliver its result to the waiting AccountManager caller.
 * Tokens come only from AccountManager's cache through peekAuthToken; nothing here fetches or
 * refreshes them.
 */
package authenticator

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.logging.LogManager

/**
 * The app's account type in the system: adding an account opens the login screen, which creates
 * the account and stores its tokens; a token is handed out while one is stored.
 */
class AccountAuthenticatorImpl(private val context: Context) : AbstractAccountAuthenticator(context) {

    private val logger = LogManager.getLogger("AccountAuthenticator", "Auth")

    /**
     * Builds the reply that tells AccountManager to launch the login screen; the response travels
     * as an extra so the result reaches the original caller.
     */
    private fun loginIntent(response: AccountAuthenticatorResponse?) = Bundle().apply {
        putParcelable(
            AccountManager.KEY_INTENT,
            Intent().setClassName(context, LOGIN_ACTIVITY)
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
        )
    }

    override fun addAccount(
        response: AccountAuthenticatorResponse?,
        accountType: String?,
        authTokenType: String?,
        requiredFeatures: Array<out String>?,
        options: Bundle?
    ): Bundle {
        logger.log("addAccount $accountType")
        return loginIntent(response)
    }

    /**
     * Hands out the stored token of [authTokenType]; without one the user signs in again.
     */
    override fun getAuthToken(
        response: AccountAuthenticatorResponse?,
        account: Account,
        authTokenType: String?,
        options: Bundle?
    ): Bundle {
        // peekAuthToken reads the cached token without contacting a server; null means no token is
        // cached for this type, including after it has been invalidated.
        val token = AccountManager.get(context).peekAuthToken(account, authTokenType)
        // Logs only whether a token exists, never its value.
        logger.log("getAuthToken $authTokenType, stored = ${token != null}")
        return if (token != null) {
            Bundle().apply {
                putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
                putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
                putString(AccountManager.KEY_AUTHTOKEN, token)
            }
        } else {
            loginIntent(response)
        }
    }

    /** Credentials are confirmed by signing in again. */
    override fun confirmCredentials(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        options: Bundle?
    ): Bundle = loginIntent(response)

    /** Credentials are updated by signing in again. */
    override fun updateCredentials(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        authTokenType: String?,
        options: Bundle?
    ): Bundle = loginIntent(response)

    /** The account has no editable properties. */
    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle? = null

    /**
     * The label shown for a token type is the type string itself.
     */
    override fun getAuthTokenLabel(authTokenType: String?): String? = authTokenType

    /** The account type offers no features. */
    override fun hasFeatures(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        features: Array<out String>
    ): Bundle = Bundle().apply {
        // With no features supported, the account has the requested features only when none are
        // asked for: an empty array yields true, and any feature yields false.
        putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features.isEmpty())
    }

    private companion object {
        /** The screen that signs in and hands the result back through the response. */
        const val LOGIN_ACTIVITY = "net.evvotec.anymeeting.ui.features.accountmanager.AccountManagerLoginActivity"
    }
}
