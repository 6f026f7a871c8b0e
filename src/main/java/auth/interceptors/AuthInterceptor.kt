/*
 * Adds a Bearer token to each outgoing request and retries once with a force-refreshed token when
 * the server answers 401 or 403. Token fetching blocks the OkHttp thread through runBlocking while
 * the lookup runs on the subclass dispatcher. IOExceptions propagate to the caller, while any
 * other exception becomes a locally built response with no network exchange.
 */
package auth.interceptors

import kotlinx.coroutines.runBlocking
import network.ErrorResponseBody
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response
import retrofit2.HttpException
import java.io.IOException

abstract class AuthInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        return try {
            val builder = chain.request().newBuilder()
            runBlocking { (this@AuthInterceptor as ApiTokenInterceptor).addAuthHeaderCoroutine(builder) }
            val response = chain.proceed(builder.build())

            // Rejected by the server: retry once with a force-refreshed token
            if (response.code == 401 || response.code == 403) {
                // The first response is closed before the retry issues a second call on the same
                // chain.
                response.close()
                // Starts again from the original request so the first token's header is not sent
                // alongside the new one.
                val forceRefBuilder = chain.request().newBuilder()
                runBlocking { (this@AuthInterceptor as ApiTokenInterceptor).forceRefreshAuthHeaderCoroutine(forceRefBuilder) }
                chain.proceed(forceRefBuilder.build())
            } else {
                response
            }
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            // An HttpException carrying 404 yields a 404 response, and any other exception yields
            // 500.
            val code = if (e is HttpException) e.code() else 500
            Response.Builder()
                .request(chain.request())
                .protocol(Protocol.HTTP_1_1)
                .body(ErrorResponseBody(1))
                .code(code)
                .message(e.localizedMessage ?: "")
                .build()
        }
    }
}
