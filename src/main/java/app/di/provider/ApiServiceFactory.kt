/*
 * Builds one of four objects chosen by factoryId: a MeetingMapper from Gson and ResourcesProvider
 * for id 0, or a Retrofit service for CalendarApi (1), FirebirdHostApi (2) or StsApi (any other
 * id). Both providers are untyped, so each branch casts their values to the types it needs. A
 * caller that pairs an id with providers of other types gets a ClassCastException when get() runs.
 * build() runs again on every get() call, and nothing is cached here.
 */
package app.di.provider

import audio.MeetingMapper
import app.di.modules.BatchLimits
import interceptors.ApiTokenAuthInterceptor
import interceptors.BasicAuthInterceptor
import network.RetrofitServiceFactory as ServiceGenerator
import resources.ResourcesProvider
import com.google.gson.Gson
import java.util.Objects
import javax.inject.Provider
import net.evvotec.anymeeting.AppBuildInfo
import net.evvotec.anymeeting.data.datasource.rest.CalendarApi
import net.evvotec.anymeeting.data.datasource.rest.FirebirdHostApi
import net.evvotec.anymeeting.data.datasource.rest.StsApi

class ApiServiceFactory<T>(
    private val module: BatchLimits,
    private val serviceGeneratorProvider: Provider<*>,
    private val authInterceptorProvider: Provider<*>,
    val factoryId: Int
) : Provider<T> {
    /**
     * The cast to T is unchecked and erased at runtime, so a wrong T shows up only where the
     * caller uses the result.
     */
    @Suppress("UNCHECKED_CAST")
    override fun get(): T = build() as T

    private fun build(): Any {
        when (factoryId) {
            0 -> {
                val gson = serviceGeneratorProvider.get() as Gson
                val resources = authInterceptorProvider.get() as ResourcesProvider
                return MeetingMapper(gson, resources)
            }

            1 -> {
                val serviceGenerator = serviceGeneratorProvider.get() as ServiceGenerator
                val authInterceptor = authInterceptorProvider.get() as ApiTokenAuthInterceptor
                // The host is the calendarservice subdomain of AppBuildInfo.domain(), so that
                // value is joined straight after the dot with no scheme added.
                val api = serviceGenerator.createService(
                    CalendarApi::class.java,
                    "https://calendarservice." + AppBuildInfo.domain(),
                    authInterceptor
                )
                // If createService returns null, requireNonNull throws a NullPointerException with
                // this message, so a null is never handed out as the service.
                return Objects.requireNonNull(api, "Cannot return null from a non-@Nullable @Provides method")
            }

            2 -> {
                val serviceGenerator = serviceGeneratorProvider.get() as ServiceGenerator
                val authInterceptor = authInterceptorProvider.get() as ApiTokenAuthInterceptor
                val api = serviceGenerator.createService(
                    FirebirdHostApi::class.java,
                    AppBuildInfo.firebirdBaseUrl(),
                    authInterceptor
                )
                return Objects.requireNonNull(api, "Cannot return null from a non-@Nullable @Provides method")
            }

            else -> {
                val serviceGenerator = serviceGeneratorProvider.get() as ServiceGenerator
                // Unlike ids 1 and 2, this branch expects the second provider to supply a
                // BasicAuthInterceptor rather than an ApiTokenAuthInterceptor.
                val authInterceptor = authInterceptorProvider.get() as BasicAuthInterceptor
                val api = serviceGenerator.createService(
                    StsApi::class.java,
                    AppBuildInfo.stsBaseUrl(),
                    authInterceptor
                )
                return Objects.requireNonNull(api, "Cannot return null from a non-@Nullable @Provides method")
            }
        }
    }
}
