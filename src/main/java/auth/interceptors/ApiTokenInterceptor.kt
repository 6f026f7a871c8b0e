/*
 * Supplies the token type and refresher that the header helpers read, plus a one-thread dispatcher
 * so token lookups run one at a time, off the calling thread.
 */
package auth.interceptors

import kotlinx.coroutines.asCoroutineDispatcher
import okhttp3.Request
import java.util.concurrent.Executors

class ApiTokenInterceptor(
    internal val tokenType: String,
    internal val tokenProvider: TokenRefresher
) : AuthInterceptor() {

    internal val scope = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    companion object {
        internal fun addAuthorizationHeader(builder: Request.Builder, token: String) {
            // addHeader appends rather than replaces, so each call adds another Authorization
            // line.
            builder.addHeader("Authorization", "Bearer $token")
        }
    }
}
