/*
 * Returns a new OkHttpClient.Builder preset with 30-second connect, read and write timeouts, a
 * user-agent interceptor built from ResourcesProvider, and an HTTP logging interceptor. It hands
 * back the unbuilt builder, so the receiver can add more settings before calling build().
 */
package app.di.provider

import app.network.HttpLoggerInterceptor
import app.network.UserAgentInterceptor
import resources.ResourcesProvider
import java.util.concurrent.TimeUnit
import javax.inject.Provider
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

class OkHttpBuilderFactory(
    private val module: NetworkModule,
    private val resourcesProvider: Provider<ResourcesProvider>
) : Provider<OkHttpClient.Builder> {
    override fun get(): OkHttpClient.Builder {
        val resources = resourcesProvider.get()
        return OkHttpClient.Builder()
            .connectTimeout(30000L, TimeUnit.MILLISECONDS)
            .readTimeout(30000L, TimeUnit.MILLISECONDS)
            .writeTimeout(30000L, TimeUnit.MILLISECONDS)
            .addInterceptor(UserAgentInterceptor(resources))
            .addInterceptor(
                HttpLoggingInterceptor(HttpLoggerInterceptor()).apply {
                    // At BODY level, the logger records request and response lines, headers and
                    // full bodies through HttpLoggerInterceptor for each call made with this
                    // builder.
                    level = HttpLoggingInterceptor.Level.BODY
                }
            )
    }
}
