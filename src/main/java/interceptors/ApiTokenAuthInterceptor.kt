/*
 * Supplies the bearer token for one token type to the shared AuthInterceptor flow, blocking the
 * OkHttp call thread while the repository coroutine runs.
 */
package interceptors

import auth.RefreshTokenRepository
import kotlinx.coroutines.runBlocking
import okhttp3.Request

/**
 * Adds a bearer token for [tokenType] taken from [RefreshTokenRepository].
 */
class ApiTokenAuthInterceptor(
        private val tokenType: String,
        private val refreshTokenRepository: RefreshTokenRepository
) : AuthInterceptor() {

    override fun addAuthHeader(builder: Request.Builder) {
        runBlocking {
            // When no token or no access token comes back, no header is added and the request goes
            // out without one.
            refreshTokenRepository.getRefreshedApiToken(tokenType)?.accessToken?.also {
                builder.addHeader("Authorization", "Bearer $it")
            }
        }
    }

    override fun forceRefreshAuthHeader(builder: Request.Builder) {
        runBlocking {
            refreshTokenRepository.forceRefreshedApiToken(tokenType)?.accessToken?.also {
                builder.addHeader("Authorization", "Bearer $it")
            }
        }
    }

}
