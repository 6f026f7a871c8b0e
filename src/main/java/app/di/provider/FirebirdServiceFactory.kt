/*
 * Builds pieces for the Firebird side, chosen by factoryId and read from one untyped provider. Id
 * 0 gives an EventMapper from Gson. Id 1 gives an ApiTokenAuthInterceptor for the scope.firebird
 * scope, backed by the RefreshTokenRepository. Any other id gives the FirebirdApi Retrofit
 * service.
 */
package app.di.provider

import audio.EventMapper
import app.di.modules.BatchLimits
import interceptors.ApiTokenAuthInterceptor
import network.RetrofitServiceFactory as ServiceGenerator
import auth.RefreshTokenRepository
import com.google.gson.Gson
import java.util.Objects
import javax.inject.Provider
import net.evvotec.anymeeting.AppBuildInfo
import net.evvotec.anymeeting.data.datasource.rest.FirebirdApi

class FirebirdServiceFactory<T>(
    private val module: BatchLimits,
    private val provider: Provider<*>,
    val factoryId: Int
) : Provider<T> {
    @Suppress("UNCHECKED_CAST")
    override fun get(): T = build() as T

    private fun build(): Any {
        when (factoryId) {
            0 -> {
                val gson = provider.get() as Gson
                return EventMapper(gson)
            }

            1 -> {
                val refreshTokenRepository = provider.get() as RefreshTokenRepository
                return ApiTokenAuthInterceptor("scope.firebird", refreshTokenRepository)
            }

            else -> {
                val serviceGenerator = provider.get() as ServiceGenerator
                val baseUrl = AppBuildInfo.firebirdBaseUrl()
                // No interceptor is passed here. The FirebirdHostApi service in ApiServiceFactory
                // attaches an ApiTokenAuthInterceptor to the same AppBuildInfo.firebirdBaseUrl().
                val api = serviceGenerator.createService(FirebirdApi::class.java, baseUrl, null)
                return Objects.requireNonNull(api, "Cannot return null from a non-@Nullable @Provides method")
            }
        }
    }
}
