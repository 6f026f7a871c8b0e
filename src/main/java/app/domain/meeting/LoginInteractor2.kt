package app.domain.meeting

import analytics.Analytics
import app.auth.LoginResult
import app.auth.Token
import app.auth.UserInfo
import app.auth.repository.AccountRepository
import app.auth.repository.AuthRepository
import app.coroutines.AppDispatchers
import app.logging.LogManager
import app.logging.Logger
import app.util.Outcome
import kotlinx.coroutines.withContext
import net.evvotec.anymeeting.BuildConfig

class LoginInteractor2(
    private val authRepository: AuthRepository,
    private val accountRepository: AccountRepository,
) : LoginInteractor {
    private val logger: Logger = LogManager.createLogger("LoginInteractor", "Auth")

    override suspend fun getLoginUrl(email: String) = withContext(AppDispatchers.io) {
        authRepository.fetchLoginUrl(email)
    }

    override fun getBaseUrl(): String = authRepository.baseUrl()

    override suspend fun isAdStsUser(email: String): Outcome<Boolean> {
        // Builds without legacy login always treat the email as an AD STS user, so no network
        // check is made.
        if (!BuildConfig.IS_LEGACY_LOGIN_SUPPORTED) {
            return Outcome(true)
        }

        return withContext(AppDispatchers.network) {
            authRepository.checkAdStsUser(email)
        }
    }

    override fun hasAccount(): Boolean = accountRepository.account != null

    override suspend fun performLegacyLogin(
        username: String,
        password: String
    ): Outcome<LoginResult> = withContext(AppDispatchers.network) {
        try {
            val legacyToken: Token = authRepository.loginLegacy(username, password)

            // Legacy login has no STS token, so only the API token is saved and returned.
            Outcome(createAccount(null, legacyToken))
        } catch (e: Exception) {
            Outcome(null, e)
        }
    }

    override suspend fun performStsLogin(
        username: String,
        password: String
    ): Outcome<LoginResult> = withContext(AppDispatchers.network) {
        try {
            val stsToken: Token = authRepository.loginSts(username, password)

            // The STS access token is exchanged for the API token that getUserInfo and the account
            // need; a failure in either call is returned as an Outcome error.
            val apiToken: Token = authRepository.exchangeToken(stsToken.accessToken)
            Outcome(createAccount(stsToken, apiToken))
        } catch (e: Exception) {
            Outcome(null, e)
        }
    }

    private suspend fun createAccount(stsToken: Token?, apiToken: Token): LoginResult {
        val userInfo: UserInfo = authRepository.getUserInfo(apiToken.accessToken)

        // The account is prepared before the user name and tokens are written, and the STS token
        // is saved before the API token.
        accountRepository.prepareAccount()
        accountRepository.setUserName(userInfo.name)
        if (stsToken != null) {
            accountRepository.saveToken(stsToken)
        }
        accountRepository.saveToken(apiToken)
        val account = accountRepository.account
        // Analytics is told whether an account now exists, before a missing account throws.
        Analytics.setAuthenticated(account != null)

        logger.log("Sts rt set = ${stsToken != null}, userInfo = $userInfo, account = $account")
        // Reached only after the repository writes, so a null account still leaves the prepared
        // state and saved tokens behind; the NullPointerException becomes a failed Outcome in the
        // calling login method.
        val acc = account ?: throw NullPointerException("Failed to create account")

        // The STS token, when present, takes precedence over the API token
        return LoginResult(
            accountName = acc.name,
            accountType = acc.type,
            accessToken = stsToken?.accessToken ?: apiToken.accessToken,
            tokenType = stsToken?.tokenType ?: apiToken.tokenType,
        )
    }
}
