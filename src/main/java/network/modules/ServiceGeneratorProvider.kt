/*
 * Puts a Retrofit.Builder and an OkHttpClient into a ServiceFactory, taking both from their
 * providers on each get(). When these are RetrofitBuilderProvider and OkHttpClientProvider, every
 * call gets a new builder and client.
 */
package network.modules

import api.factory.ServiceFactory
import javax.inject.Provider
import okhttp3.OkHttpClient
import retrofit2.Retrofit

class ServiceGeneratorProvider(private val module: AuthModule,
                               private val retrofitBuilderProvider: Provider<Retrofit.Builder>,
                               private val okHttpClientProvider: Provider<OkHttpClient>
) : Provider<ServiceFactory> {

    override fun get(): ServiceFactory {
        return ServiceFactory(retrofitBuilderProvider.get(),
                okHttpClientProvider.get())
    }
}
