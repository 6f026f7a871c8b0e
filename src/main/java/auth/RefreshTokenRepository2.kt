/*
 * Supplies API tokens per scope, returning a stored token while it is valid and otherwise fetching
 * a new one over the network. Refresh work runs on one single-thread dispatcher, and the store is
 * re-read there, so callers that lose a race reuse the token another caller just refreshed. Any
 * scope other than sts is obtained by exchanging the sts access token, and the sts token is itself
 * refreshed first with its refresh token when invalid. Results are mapped, saved to the token
 * store and returned. The blocking entry points turn every failure into null.
 */
package auth

import audio.TokenMapper
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import net.evvotec.anymeeting.data.datasource.rest.FirebirdApi
import net.evvotec.anymeeting.data.datasource.rest.StsApi
import storage.TokenStore
import auth.interceptors.TokenData
import app.logging.LogManager
import app.logging.Logger
import auth.AccessTokenHolder
import auth.interceptors.TokenRefresher
import error.WrappedException
import app.di.modules.isClientError
import net.evvotec.anymeeting.data.datasource.rest.getApiToken
import net.evvotec.anymeeting.data.datasource.rest.refreshToken
import java.util.concurrent.Executors

class RefreshTokenRepository2(
    private val firebirdApi: FirebirdApi,
    private val stsApi: StsApi,
    private val tokenProvider: TokenStore,
    private val loginDataMapper: TokenMapper,
) : RefreshTokenRepository, TokenRefresher {
    private val logger: Logger = LogManager.createLogger("RefreshTokenRepository", "Service call connection")
    /**
     * One thread runs every withContext section below, so the load, refresh and save steps of
     * concurrent callers never interleave.
     */
    private val coroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * Called only from inside a dispatcher section; it returns the stored sts token if valid, else
     * refreshes it and throws when no refresh token is stored.
     */
    private fun getStsToken(): AccessTokenHolder? {
        val stsToken = tokenProvider.load("scope.sts")
        return if (stsToken != null && stsToken.isValid) {
            stsToken
        } else {
            doRefreshToken("scope.sts", stsToken)
        }
    }

    private fun doRefreshToken(tokenScope: String, sts: AccessTokenHolder?): AccessTokenHolder {
        logger.log("Start token refresh for $tokenScope with sts = $sts")

        // Both branches need the sts holder: the sts scope uses its refresh token and other scopes
        // use its access token. Without a refresh token the stored sts entry is removed before
        // throwing.
        if (sts?.refreshToken == null) {
            logger.log("Unable to start token refresh for sts - sts refresh token not valid")
            tokenProvider.remove("scope.sts")
            throw WrappedException("Empty sts refresh token", null)
        }

        val d6Data = if (tokenScope == "scope.sts") {
            try {
                runBlocking {
                    stsApi.refreshToken(
                        "refresh_token",
                        sts.refreshToken,
                        "exampleapp://ststoken",
                        "auth-svc openid client-instance-registration offline_access"
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Only client errors remove the sts entry and are wrapped; other failures are
                // rethrown unchanged and leave the store as it was.
                if (e.isClientError) {
                    tokenProvider.remove("scope.sts")
                    throw WrappedException("Error refreshing $tokenScope token", e)
                }
                throw e
            }
        } else {
            try {
                runBlocking {
                    firebirdApi.getApiToken(
                        "YOUR_CLIENT_ID",
                        sts.accessToken
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // The failed scope's token is removed on every error. A client error also drops
                // the sts token, because the exchange was made with its access token.
                tokenProvider.remove(tokenScope)
                if (e.isClientError) {
                    tokenProvider.remove("scope.sts")
                    throw WrappedException("Error refreshing $tokenScope token, STS error", e)
                }
                throw e
            }
        }
        logger.log("Token refresh result for $tokenScope = $d6Data")
        // The requested scope becomes the token type of the saved holder.
        val authToken = loginDataMapper.toAuthToken(tokenType = tokenScope, token = d6Data)
        tokenProvider.save(authToken)
        return authToken
    }

    /**
     * Blocks the calling thread until the lookup or refresh finishes. Any exception, including
     * WrappedException, yields null, the same result as when no token is available.
     */
    override fun getApiToken(tokenScope: String): TokenData? = runBlocking {
        try {
            val apiToken = getRefreshedApiToken(tokenScope)
            if (apiToken != null) {
                TokenData(apiToken.idToken, apiToken.accessToken, apiToken.expireDate, apiToken.tokenType)
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Same as getApiToken, except that the stored token is invalidated before the lookup.
     */
    override fun forceRefreshApiToken(tokenScope: String): TokenData? = runBlocking {
        try {
            val apiToken = forceRefreshedApiToken(tokenScope)
            if (apiToken != null) {
                TokenData(apiToken.idToken, apiToken.accessToken, apiToken.expireDate, apiToken.tokenType)
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    override suspend fun forceRefreshedApiToken(tokenScope: String): AccessTokenHolder? =
        withContext(coroutineDispatcher) {
            // Invalidation runs in the same single-thread section as the lookup, so no other
            // refresh section can run between the two steps.
            tokenProvider.invalidate(tokenScope)
            getRefreshedApiToken(tokenScope)
        }

    override suspend fun getRefreshedApiToken(tokenScope: String): AccessTokenHolder? {
        var oldApiToken = tokenProvider.load(tokenScope)

        // Fast path outside the dispatcher: a valid token is returned without queuing behind a
        // running refresh.
        if (oldApiToken?.isValid == true) {
            return oldApiToken
        }

        return withContext(coroutineDispatcher) {
            // Re-read the token on the single-thread dispatcher in case another caller already refreshed it
            oldApiToken = tokenProvider.load(tokenScope)
            when {
                oldApiToken?.isValid == true -> oldApiToken
                // The sts scope refreshes itself. Any other scope first obtains a valid sts token,
                // which may also be refreshed, and then exchanges it.
                tokenScope == "scope.sts" -> getStsToken()
                else -> doRefreshToken(tokenScope, getStsToken())
            }
        }
    }
}
