/*
 * Works like the normal header helper but asks the refresher to force a new token, and is used for
 * the 401/403 retry.
 */
package auth.interceptors

import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun ApiTokenInterceptor.forceRefreshAuthHeaderCoroutine(builder: Request.Builder) {
    val token = withContext(scope) { tokenProvider.forceRefreshApiToken(tokenType) }
    token?.accessToken?.also { ApiTokenInterceptor.addAuthorizationHeader(builder, it) }
}
