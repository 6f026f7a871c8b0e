package network.modules

import auth.interceptors.ApiTokenInterceptor
import auth.interceptors.TokenRefresher as ITokenProvider

class AuthModule(val iTokenProvider: ITokenProvider) {

    // The interceptor is always built with the module's own token provider.
    fun provideAuthInterceptor(tokenProvider: ITokenProvider) = ApiTokenInterceptor("scope.firebird", iTokenProvider)

}
