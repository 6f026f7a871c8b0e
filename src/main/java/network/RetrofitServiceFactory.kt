/*
 * Creates Retrofit service instances from one shared builder and OkHttp client, optionally adding
 * a custom interceptor ahead of the client's own.
 */
package network

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit

class RetrofitServiceFactory(
    private val mRetrofitBuilder: Retrofit.Builder,
    private val mOkHttpClient: OkHttpClient
) {

    fun <S> createService(
        serviceClass: Class<S>,
        baseUrl: String?,
        customInterceptor: Interceptor?
    ): S {
        // The builder is shared and changed in place, so a null baseUrl keeps whatever base URL an
        // earlier call or setup left on it.
        baseUrl?.let { mRetrofitBuilder.baseUrl(it) }
        mRetrofitBuilder.client(
            customInterceptor?.let {
                // The custom interceptor runs before all configured ones.
                mOkHttpClient.newBuilder()
                    .apply { interceptors().add(0, it) }
                    .build()
            } ?: mOkHttpClient
        )
        // The client chosen above stays on the shared builder and is used by later calls too.
        return mRetrofitBuilder.build().create(serviceClass)
    }

}
