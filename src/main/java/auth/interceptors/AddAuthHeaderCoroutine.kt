/*
 * Fetches the API token on the interceptor's single-thread dispatcher and adds it as a Bearer
 * header when present.
 */
package auth.interceptors

import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun ApiTokenInterceptor.addAuthHeaderCoroutine(builder: Request.Builder) {
    val token = withContext(scope) { tokenProvider.getApiToken(tokenType) }
    token?.accessToken?.also { ApiTokenInterceptor.addAuthorizationHeader(builder, it) }
}
