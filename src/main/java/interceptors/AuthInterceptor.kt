/*
 * Subclasses only supply the two header hooks; intercept decides when each runs, addAuthHeader on
 * every call and forceRefreshAuthHeader only for the single repeat.
 */
package interceptors

import network.ErrorResponseBody
import error.WrappedException
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import retrofit2.HttpException
import java.io.IOException

/**
 * Adds an authorization header to every request and, on a 401 or 403 reply,
 * repeats the request once with a refreshed header. Failures are turned into
 * synthetic responses; [IOException]s are rethrown.
 */
abstract class AuthInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        return try {
            var response = proceedModified(chain) {
                addAuthHeader(this)
            }
            if (response.code == 401 || response.code == 403) {
                // The first reply is closed before the repeat so its body and connection are
                // released.
                response.close()
                response = proceedModified(chain) {
                    forceRefreshAuthHeader(this)
                }
            }
            return response
        } catch (e: WrappedException) {
            Response.Builder()
                    .request(chain.request())
                    .protocol(Protocol.HTTP_1_1)
                    .body(ErrorResponseBody(0))
                    .code(401)
                    .message(e.localizedMessage.orEmpty())
                    .build()
        } catch (e: IOException) {
            // This catch must stay above the generic one, since IOException is an Exception;
            // OkHttp then reports it as a network failure.
            throw e
        } catch (e: Exception) {
            // For an HttpException its own status is kept, so a 404 stays 404; any other exception
            // becomes 500.
            Response.Builder()
                    .request(chain.request())
                    .protocol(Protocol.HTTP_1_1)
                    .body(ErrorResponseBody(0))
                    .code(if (e is HttpException) e.code() else 500)
                    .message(e.localizedMessage.orEmpty())
                    .build()
        }
    }

    abstract fun addAuthHeader(builder: Request.Builder)

    abstract fun forceRefreshAuthHeader(builder: Request.Builder)

    private fun proceedModified(
        chain: Interceptor.Chain,
        modify: Request.Builder.() -> Unit
    ): Response {
        // Each attempt builds from chain.request(), so the repeat starts from the original request
        // and does not carry the first attempt's header.
        val builder = chain.request().newBuilder()
        builder.modify()
        return chain.proceed(builder.build())
    }
}
