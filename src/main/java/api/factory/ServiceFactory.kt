/*
 * Builds Retrofit service proxies from one shared Retrofit builder and OkHttp client. A request
 * interceptor, when given, goes on a derived client; a server URL, when given, is set on the
 * shared builder.
 */
package api.factory

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit

class ServiceFactory(
    private val mRetrofitBuilder: Retrofit.Builder,
    private val mOkHttpClient: OkHttpClient,
) {

    fun <S : Any> createService(
        serviceClass: Class<S>,
        serverUrl: String?,
        requestInterceptor: Interceptor?,
    ): S {
        // The shared builder is changed here, so a base URL set by one call stays in effect for
        // later calls that pass null.
        if (serverUrl != null) {
            mRetrofitBuilder.baseUrl(serverUrl)
        }
        val client =
            if (requestInterceptor == null) mOkHttpClient else mOkHttpClient.newBuilder()
                .apply { interceptors().add(0, requestInterceptor) }
                .build()

        return mRetrofitBuilder
            .client(client)
            .build()
            .create(serviceClass)
    }
}
