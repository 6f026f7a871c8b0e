/*
 * Builds the AccountManager result Bundle from a LoginResult and sorts login exceptions into
 * PageError types, asking ConnectivityManager only to settle offline cases.
 */
package app.meeting.dialogs

import android.accounts.AccountManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import app.auth.LoginResult
import errors.PageError
import errors.PageError.PageErrorType
import retrofit2.HttpException
import java.io.IOException

/**
 * Maps the login screen's results: a finished login to the AccountManager result bundle, a
 * failure to the page error kind the screen shows.
 */
class UiLoginDataMapper(private val context: Context) {

    /** The account and its token, under the keys an AccountAuthenticatorResponse reads. */
    fun mapLoginResultToBundle(result: LoginResult): Bundle = Bundle().apply {
        putString(AccountManager.KEY_ACCOUNT_NAME, result.accountName)
        putString(AccountManager.KEY_ACCOUNT_TYPE, result.accountType)
        putString(AccountManager.KEY_AUTHTOKEN, result.token)
    }

    /**
     * A web view's page error stays as it is; rejected credentials are AUTH; a failed connection,
     * or any failure while the device is offline, is NETWORK; everything else is UNKNOWN.
     */
    fun mapExceptionToPageError(exception: Exception?): PageError {
        // An existing PageError is returned itself and is not wrapped again.
        if (exception is PageError) return exception
        val type = when {
            // Checked before connectivity, so a 401 received while offline still counts as AUTH.
            exception is HttpException && exception.code() in AUTH_CODES -> PageErrorType.AUTH
            // Any other exception, null included, becomes NETWORK when offline: HTTP 500 while
            // offline gives NETWORK, and while online gives UNKNOWN.
            exception is IOException || !isOnline() -> PageErrorType.NETWORK
            else -> PageErrorType.UNKNOWN
        }
        return PageError(type, exception)
    }

    private fun isOnline(): Boolean {
        // Without a ConnectivityManager the device is taken as online, so only the exception type
        // decides.
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java) ?: return true
        // Any active network counts as online; whether it reaches the internet is not checked.
        return connectivityManager.activeNetwork != null
    }

    private companion object {
        /** Bad request (invalid_grant), unauthorized and forbidden: the server refused the user. */
        val AUTH_CODES = setOf(400, 401, 403)
    }
}
