/*
 * Runs sign-in and session storage: it builds an OAuth authorize URL, exchanges the returned code
 * for an STS token, gets firebirdApi tokens by assertion or password, and fetches user info and
 * features. Fetched user info and features are cached in prefsStorage, so getStoredSession can
 * rebuild a UserInfo without a network call. buildAuthorizeUrl must run on the same instance
 * before getSTSToken, because both read the lazily created state. Last email and meeting code live
 * in meetingStorage, apart from session data, so clearSession leaves them in place.
 */
package auth

import app.auth.Token
import app.auth.UserInfo
import app.meeting4.ResultWithCode as ApiResponse
import app.meeting4.UserFeatureList
import app.meeting4.UserInfo as MeetingUserInfo
import audio.TokenMapper
import repository.AuthRepository as AuthRepositoryContract
import net.evvotec.anymeeting.AppBuildInfo
import net.evvotec.anymeeting.data.datasource.rest.FirebirdApi
import net.evvotec.anymeeting.data.datasource.rest.FirebirdHostApi
import net.evvotec.anymeeting.data.datasource.rest.StsApi
import net.evvotec.anymeeting.data.datasource.rest.endSession
import net.evvotec.anymeeting.data.datasource.rest.getAccessToken
import net.evvotec.anymeeting.data.datasource.rest.getApiToken
import net.evvotec.anymeeting.data.datasource.rest.getLoginInfo
import net.evvotec.anymeeting.data.datasource.rest.getUserFeatureList
import net.evvotec.anymeeting.data.datasource.rest.getUserInfo
import net.evvotec.anymeeting.data.datasource.rest.revokeToken
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import result.Outcome
import storage.PreferenceStore
import java.util.Locale
import java.util.UUID

/**
 * prefsStorage holds cached session objects and the last name and is wiped by clearSession;
 * meetingStorage is never cleared here.
 */
class AuthRepository(
    private val stsApi: StsApi,
    private val firebirdApi: FirebirdApi,
    private val firebirdHostApi: FirebirdHostApi,
    private val prefsStorage: PreferenceStore,
    private val meetingStorage: PreferenceStore,
    private val loginDataMapper: TokenMapper
) : AuthRepositoryContract {

    // OAuth "state" value, generated once per repository instance
    private val stateProvider = lazy { UUID.randomUUID().toString() }

    /**
     * A missing data payload or a null useAdSts flag counts as false. Any thrown exception is
     * returned inside the Outcome rather than propagated.
     */
    override suspend fun isAdStsUser(loginHint: String): Outcome<Boolean> {
        return try {
            val adStsInfo = firebirdApi.getLoginInfo(loginHint).data
            val enabled = adStsInfo?.useAdSts == true
            Outcome(enabled)
        } catch (ex: Exception) {
            Outcome(error = ex)
        }
    }

    /**
     * User info is fetched and cached first, and a failure there propagates before features are
     * touched. Loading features is best effort: on any exception the mapper gets null features,
     * and the previously cached feature list is left as it was.
     */
    override suspend fun getUserInfo(apiToken: String?): UserInfo {
        val info = getApiUserInfo(apiToken).also {
            prefsStorage.putObject(it, KEY_USER_INFO)
        }

        val features = try {
            getApiFeatures(apiToken).data.also {
                prefsStorage.putObject(it, KEY_USER_FEATURES)
            }
        } catch (ex: Exception) {
            null
        }

        return loginDataMapper.toSettings(info, features)!!
    }

    // The second parameter must match the state sent with the authorize request
    override suspend fun getSTSToken(code: String, state: String): Token {
        // stateProvider is only initialized by buildAuthorizeUrl, so calling this on a fresh
        // instance throws IllegalStateException. isInitialized is checked first so that the
        // comparison never creates a new random state.
        check(stateProvider.isInitialized() && state == stateProvider.value) {
            "OAuth state does not match the authorize request"
        }
        // The redirect URI and scope are the same constants sent in buildAuthorizeUrl, because the
        // code exchange must repeat them.
        return loginDataMapper.toAuthSession(
            tokenType = TAG_STS_TOKEN,
            token = stsApi.getAccessToken(
                grantType = GRANT_TYPE_AUTH_CODE,
                code = code,
                redirectUri = STS_REDIRECT_URI,
                scope = STS_SCOPE_VALUES,
            ),
        )
    }

    /**
     * Both firebirdApi token methods tag the result with TAG_FIREBIRD_API_TOKEN and differ only in
     * the grant type and credentials they send.
     */
    override suspend fun getFirebirdApiToken(assertion: String): Token {
        return loginDataMapper.toAuthSession(
            tokenType = TAG_FIREBIRD_API_TOKEN,
            token = firebirdApi.getApiToken(
                grantType = GRANT_TYPE_ASSERTION,
                assertion = assertion,
            ),
        )
    }

    override suspend fun getFirebirdApiTokenWithPassword(email: String, password: String): Token {
        return loginDataMapper.toAuthSession(
            tokenType = TAG_FIREBIRD_API_TOKEN,
            token = firebirdApi.getApiToken(
                grantType = GRANT_TYPE_PASSWORD,
                userName = email,
                password = password,
            ),
        )
    }

    /**
     * Built only from the objects cached by getUserInfo, with no network call.
     */
    override fun getStoredSession(): UserInfo? {
        return loginDataMapper.toSettings(
            userInfo = prefsStorage.getObject(KEY_USER_INFO, MeetingUserInfo::class.java),
            userFeature = prefsStorage.getObject(KEY_USER_FEATURES, UserFeatureList::class.java),
        )
    }

    /**
     * Wipes all of prefsStorage, including the last name. The last email and meeting code in
     * meetingStorage survive.
     */
    override suspend fun clearSession() {
        prefsStorage.clear()
    }

    override fun isLoggedInAs(email: String): Boolean {
        return getStoredSession()?.email.equals(email, true)
    }

    /**
     * Logs out of STS on a best-effort basis. It revokes the refresh token and then ends the
     * id-token session. Each step runs only if its token is present, and a failure in one is
     * printed without stopping the other or reaching the caller.
     */
    override suspend fun tryEndSession(session: Token?) {
        session?.refreshToken?.let { token ->
            try {
                stsApi.revokeToken(
                    token = token,
                    type = "refresh_token"
                )
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        session?.idToken?.let { token ->
            try {
                stsApi.endSession(token)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    override suspend fun buildAuthorizeUrl(loginHint: String): String {
        // addPathSegments splits on '/', so "connect/authorize" is appended as two segments. An
        // STS URL that OkHttp cannot parse throws NullPointerException naming the bad value.
        val baseUrl = AppBuildInfo.getStsUrl()
            .toHttpUrlOrNull()
            ?.newBuilder()
            ?.addPathSegments(PATH_AUTHORIZE)
            ?.build()
            ?: throw NullPointerException("Invalid sts url ${AppBuildInfo.getStsUrl()}")

        // Reading stateProvider.value creates the state on first use and reuses it afterwards;
        // getSTSToken checks against it. culture joins language and country, e.g. "en-US", and a
        // locale without a country gives "en-".
        return baseUrl.newBuilder()
            .addQueryParameter("response_type", "code")
            .addQueryParameter("client_id", STS_CLIENT_ID)
            .addQueryParameter("redirect_uri", STS_REDIRECT_URI)
            .addQueryParameter("state", stateProvider.value)
            .addQueryParameter("scope", STS_SCOPE_VALUES)
            .addQueryParameter("login_hint", loginHint)
            .addQueryParameter("culture", "${Locale.getDefault().language}-${Locale.getDefault().country}")
            .build()
            .toString()
    }

    override fun saveLastEmail(email: String?) {
        meetingStorage.putString(KEY_LAST_EMAIL, email)
    }

    override fun saveLastName(name: String) {
        prefsStorage.putString(KEY_LAST_NAME, name)
    }

    override fun saveLastMeetingCode(meetingId: String) {
        meetingStorage.putString(KEY_LAST_MEETING_CODE, meetingId)
    }

    override fun getLastName(): String? {
        return prefsStorage.getString(KEY_LAST_NAME)
    }

    override fun getLastEmail(): String? {
        return meetingStorage.getString(KEY_LAST_EMAIL)
    }

    override fun getLastMeetingCode(): String? {
        return meetingStorage.getString(KEY_LAST_MEETING_CODE)
    }

    /**
     * The same constant is sent in the authorize URL and in the token exchange.
     */
    override fun getRedirectUri(): String {
        return STS_REDIRECT_URI
    }

    /**
     * With a token, firebirdApi is called with a "Bearer <token>" header. A null token falls back
     * to firebirdHostApi, which is called with no token argument.
     */
    private suspend fun getApiUserInfo(apiToken: String?): MeetingUserInfo {
        return apiToken?.let { token ->
            firebirdApi.getUserInfo(
                authToken = "Bearer $token"
            )
        } ?: firebirdHostApi.getUserInfo()
    }

    /**
     * Uses the same token choice as getApiUserInfo, applied to the feature list.
     */
    private suspend fun getApiFeatures(apiToken: String?): ApiResponse<UserFeatureList> {
        return apiToken?.let { token ->
            firebirdApi.getUserFeatureList(
                authToken = "Bearer $token"
            )
        } ?: firebirdHostApi.getUserFeatureList()
    }

    companion object {
        /**
         * These keys are written by getUserInfo and read by getStoredSession.
         */
        private const val KEY_USER_INFO = "USER_INFO"
        private const val KEY_USER_FEATURES = "USER_FEATURES"

        /**
         * LAST_EMAIL and LAST_MEETING_CODE are used with meetingStorage, and LAST_NAME with
         * prefsStorage.
         */
        private const val KEY_LAST_EMAIL = "LAST_EMAIL"
        private const val KEY_LAST_NAME = "LAST_NAME"
        private const val KEY_LAST_MEETING_CODE = "LAST_MEETING_CODE"

        /**
         * Passed as tokenType to loginDataMapper.toAuthSession, to tell STS tokens apart from
         * firebirdApi tokens.
         */
        private const val TAG_STS_TOKEN = "scope.sts"
        private const val TAG_FIREBIRD_API_TOKEN = "scope.firebird"

        private const val GRANT_TYPE_AUTH_CODE = "authorization_code"
        private const val GRANT_TYPE_ASSERTION = "AdStsUBMeet"
        private const val GRANT_TYPE_PASSWORD = "password"

        private const val PATH_AUTHORIZE = "connect/authorize"

        private const val STS_CLIENT_ID = "YOUR_STS_CLIENT_ID"
        private const val STS_REDIRECT_URI = "exampleapp://ststoken"
        /**
         * A space-separated scope list, sent both in the authorize URL and in the code exchange.
         */
        private const val STS_SCOPE_VALUES = "auth-svc openid client-instance-registration offline_access"
    }
}
