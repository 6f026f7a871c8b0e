/*
 * Creates authenticated Retrofit services through a ServiceFactory. providerId 0 gives
 * CalendarApi, and any other id gives FirebirdHostApi at the Firebird base URL. Each get() asks
 * both providers again, so the factory and interceptor are new only if those providers make new
 * ones.
 */
package network.modules

import api.factory.ServiceFactory
import auth.interceptors.ApiTokenInterceptor
import net.evvotec.anymeeting.AppBuildInfo
import net.evvotec.calendar.data.datasource.rest.CalendarApi
import net.evvotec.calendar.data.datasource.rest.FirebirdHostApi
import javax.inject.Provider

class ServiceApiProvider(private val module: AuthModule,
                         private val serviceGeneratorProvider: Provider<ServiceFactory>,
                         private val authInterceptorProvider: Provider<ApiTokenInterceptor>,
                         val providerId: Int) :
    Provider<Any> {

    override fun get(): Any {
        return when (providerId) {
            0 -> serviceGeneratorProvider
                .get()
                .createService(
                    CalendarApi::class.java, "https://calendarservice.${AppBuildInfo.domain()}",
                    authInterceptorProvider.get(),
                )
            else -> serviceGeneratorProvider
                .get()
                .createService(
                    FirebirdHostApi::class.java,
                    AppBuildInfo.firebirdBaseUrl(),
                    authInterceptorProvider.get(),
                )
        }
    }
}
