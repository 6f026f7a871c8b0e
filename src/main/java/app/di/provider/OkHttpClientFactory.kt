/*
 * Turns the injected OkHttpClient.Builder into a client after appending a user-agent interceptor
 * and a BODY-level logging interceptor, then guards the result against null. OkHttp runs
 * application interceptors in the order they were added, so these two run after any already on the
 * builder.
 */
package app.di.provider

import app.network.HttpLoggerInterceptor
import app.network.UserAgentInterceptor
import resources.ResourcesProvider
import java.util.Objects
import javax.inject.Provider
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

class OkHttpClientFactory(
    private val module: NetworkModule,
    private val okHttpBuilderProvider: Provider<OkHttpClient.Builder>,
    private val resourcesProvider: Provider<ResourcesProvider>
) : Provider<OkHttpClient> {
    override fun get(): OkHttpClient {
        val builder = okHttpBuilderProvider.get()
        val resources = resourcesProvider.get()

        val client = builder
            .addInterceptor(UserAgentInterceptor(resources))
            .addInterceptor(
                HttpLoggingInterceptor(HttpLoggerInterceptor()).apply {
                    level = HttpLoggingInterceptor.Level.BODY
                }
            ).build()
        // build() declares a non-null result, so this check only enforces the non-null contract,
        // throwing a NullPointerException with this message.
        return Objects.requireNonNull(client, "Cannot return null from a non-@Nullable @Provides method")
    }
}
