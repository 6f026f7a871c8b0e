/*
 * Builds the auth interceptor for providerId 0, or the FirebirdApi service at the Firebird base
 * URL for any other id. The one untyped source is cast per id, so it must yield a TokenRefresher
 * for 0 and a ServiceFactory otherwise, or get() throws ClassCastException.
 */
package network.modules

import api.factory.ServiceFactory
import auth.interceptors.TokenRefresher as ITokenProvider
import net.evvotec.anymeeting.AppBuildInfo
import net.evvotec.calendar.data.datasource.rest.FirebirdApi
import javax.inject.Provider

class FirebirdApiProvider(private val module: AuthModule,
                          private val tokenProviderSource: Provider<*>,
                          val providerId: Int) :
    Provider<Any> {

    override fun get(): Any {
        return when (providerId) {
            0 -> module.provideAuthInterceptor(tokenProviderSource.get() as ITokenProvider)
            else -> (tokenProviderSource.get() as ServiceFactory)
                .createService(
                    FirebirdApi::class.java,
                    AppBuildInfo.firebirdBaseUrl(),
                    null
                )
        }
    }
}
