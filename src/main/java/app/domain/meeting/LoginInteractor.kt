/*
 * Declares the login screen's authentication steps. The network-facing steps suspend and return
 * Outcome values, while hasAccount answers synchronously.
 */
package app.domain.meeting

import app.auth.LoginResult
import result.Outcome

/**
 * Sign-in of the login screen: the AD STS check of an e-mail, the web view (STS) and the
 * password (legacy) logins, and whether an account already exists.
 */
interface LoginInteractor {
    /** The redirect address the web view login ends on; its auth code is read from it. */
    val baseUrl: String

    /** The STS authorize page the web view opens for [email]. */
    suspend fun getLoginUrl(email: String): String

    /**
     * Wrapped in Outcome, so a failed check is distinct from a plain false.
     */
    suspend fun isAdStsUser(email: String): Outcome<Boolean>

    fun hasAccount(): Boolean

    /**
     * The username and password go straight in, and the result is an Outcome of LoginResult.
     */
    suspend fun performLegacyLogin(username: String, password: String): Outcome<LoginResult>

    /** Completes a web view login from the auth code (or error) the web view gave. */
    suspend fun performWebViewLogin(authResult: Outcome<*>): Outcome<LoginResult>
}
