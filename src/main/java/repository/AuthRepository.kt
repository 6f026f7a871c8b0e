/*
 * Sign-in steps and ending or clearing a session suspend; reading the stored session and the
 * last-typed values are plain calls.
 */
package repository

import app.auth.Token
import app.auth.UserInfo
import result.Outcome

/**
 * Sign-in against the STS and Firebird servers, the stored user session, and the last values the
 * user typed.
 */
interface AuthRepository {
    /**
     * The one call that wraps its answer in an Outcome; the rest return a bare value.
     */
    suspend fun isAdStsUser(loginHint: String): Outcome<Boolean>
    suspend fun getUserInfo(apiToken: String?): UserInfo
    suspend fun getSTSToken(code: String, state: String): Token
    suspend fun getFirebirdApiToken(assertion: String): Token
    suspend fun getFirebirdApiTokenWithPassword(email: String, password: String): Token
    fun getStoredSession(): UserInfo?
    suspend fun clearSession()
    fun isLoggedInAs(email: String): Boolean
    /**
     * Takes a nullable token, so it can be called when no session is held.
     */
    suspend fun tryEndSession(session: Token?)
    suspend fun buildAuthorizeUrl(loginHint: String): String
    fun saveLastEmail(email: String?)
    fun saveLastName(name: String)
    fun saveLastMeetingCode(meetingId: String)
    fun getLastName(): String?
    fun getLastEmail(): String?
    fun getLastMeetingCode(): String?
    fun getRedirectUri(): String
}
