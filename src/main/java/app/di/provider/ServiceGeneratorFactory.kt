/*
 * Pairs a Retrofit.Builder and an OkHttpClient from its providers into a RetrofitServiceFactory.
 * The createService calls in ApiServiceFactory and FirebirdServiceFactory then add the service
 * interface, the base URL and an optional interceptor.
 */
package app.di.provider

import app.di.modules.BatchLimits
import network.RetrofitServiceFactory as ServiceGenerator
import javax.inject.Provider
import okhttp3.OkHttpClient
import retrofit2.Retrofit

class ServiceGeneratorFactory(
    private val module: BatchLimits,
    private val retrofitBuilderProvider: Provider<Retrofit.Builder>,
    private val okHttpClientProvider: Provider<OkHttpClient>
) : Provider<ServiceGenerator> {
    /**
     * Each get() reads both providers again, so whether the builder and client are shared between
     * generators depends on how those providers are scoped.
     */
    override fun get(): ServiceGenerator {
        val builder = retrofitBuilderProvider.get()
        val okHttpClient = okHttpClientProvider.get()

        return ServiceGenerator(builder, okHttpClient)
    }
}
