/*
 * Logs a user in and stores the account, either by exchanging a username and password for an API
 * token or by turning a web view's auth code into an STS token and then an API token. Both login
 * paths run on the network dispatcher and return any exception as the Outcome error instead of
 * throwing. They share createAccount, which fetches user info, creates the account, saves the
 * tokens and builds the LoginResult.
 */
package app.domain.meeting

import analytics.Analytics
import app.auth.LoginResult
import app.auth.Token
import app.auth.UserInfo
import repository.AccountRepository
import repository.AuthRepository
import app.coroutines.AppDispatchers
import app.logging.LogManager
import app.logging.Logger
import auth.login.AuthCodeInterceptor.AuthCodeData
import result.Outcome
import kotlinx.coroutines.withContext
import net.evvotec.anymeeting.BuildConfig

class LoginInteractor2(
    private val authRepository: AuthRepository,
    private val accountRepository: AccountRepository,
) : LoginInteractor {
    private val logger: Logger = LogManager.createLogger("LoginInteractor", "Auth")

    override suspend fun getLoginUrl(email: String) = withContext(AppDispatchers.io) {
        authRepository.buildAuthorizeUrl(email)
    }

    override val baseUrl: String get() = authRepository.getRedirectUri()

    override suspend fun isAdStsUser(email: String): Outcome<Boolean> {
        // When legacy login is not supported, the answer is true for any email and no network
        // request is made.
        if (!BuildConfig.IS_LEGACY_LOGIN_SUPPORTED) {
            return Outcome(true)
        }

        return withContext(AppDispatchers.network) {
            authRepository.isAdStsUser(email)
        }
    }

    override fun hasAccount(): Boolean = accountRepository.getCurrentAccount() != null

    override suspend fun performLegacyLogin(
        username: String,
        password: String
    ): Outcome<LoginResult> = withContext(AppDispatchers.network) {
        try {
            val legacyToken: Token = authRepository.getFirebirdApiTokenWithPassword(username, password)

            // This path has no STS token, so only the API token is saved and returned.
            Outcome(createAccount(null, legacyToken))
        } catch (e: Exception) {
            Outcome(null, e)
        }
    }

    override suspend fun performWebViewLogin(
        authResult: Outcome<*>
    ): Outcome<LoginResult> = withContext(AppDispatchers.network) {
        try {
            // The web view's error, if any, is returned as this login's error.
            val authCode = authResult.value as? AuthCodeData
                ?: throw (authResult.error ?: IllegalStateException("No auth code"))
            // The web view's code and state are exchanged for an STS token, whose access token
            // then obtains the API token below.
            val stsToken: Token = authRepository.getSTSToken(authCode.code, authCode.state)

            val apiToken: Token = authRepository.getFirebirdApiToken(stsToken.accessToken)
            Outcome(createAccount(stsToken, apiToken))
        } catch (e: Exception) {
            Outcome(null, e)
        }
    }

    private suspend fun createAccount(stsToken: Token?, apiToken: Token): LoginResult {
        val userInfo: UserInfo = authRepository.getUserInfo(apiToken.accessToken)

        // The account is created before any token is saved, and the STS token is stored before the
        // API token.
        accountRepository.createAccount(userInfo.name)
        if (stsToken != null) {
            accountRepository.saveToken(stsToken)
        }
        accountRepository.saveToken(apiToken)
        val account = accountRepository.getCurrentAccount()
        // Analytics is updated before the null check, so a failed account creation is recorded as
        // not authenticated.
        Analytics.setAuthenticated(account != null)

        logger.log("Sts rt set = ${stsToken != null}, userInfo = $userInfo, account = $account")
        // The login methods catch this exception and return it as the Outcome error.
        val acc = account ?: throw NullPointerException("Failed to create account")

        // The STS token, when present, takes precedence over the API token
        return LoginResult(
            accountName = acc.name,
            accountType = acc.type,
            token = stsToken?.accessToken ?: apiToken.accessToken,
            tokenType = stsToken?.tokenType ?: apiToken.tokenType,
        )
    }
}
