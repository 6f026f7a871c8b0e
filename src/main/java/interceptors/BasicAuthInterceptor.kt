/*
 * Sends fixed Basic credentials built once from the client id and secret.
 */
package interceptors

import android.util.Base64
import okhttp3.Request

/**
 * Basic Auth interceptor that always adds auth header ready.
 */
class BasicAuthInterceptor(clientId: String, clientSecret: String) : AuthInterceptor() {

    /**
     * Base64.DEFAULT breaks long output into lines and ends it with a newline, hence the trim and
     * replace; for example, a:b encodes to YTpi.
     */
    private val authorizationHeader = "$clientId:$clientSecret"
            .toByteArray(Charsets.UTF_8)
            .let {
                Base64.encodeToString(it, Base64.DEFAULT)
            }?.trim()?.replace("\n", "")

    override fun addAuthHeader(builder: Request.Builder) {
        builder.addHeader("Authorization", "Basic $authorizationHeader")
    }

    override fun forceRefreshAuthHeader(builder: Request.Builder) {}
}
