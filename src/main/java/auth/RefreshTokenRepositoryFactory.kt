/*
 * Creates a RefreshTokenRepository2 on each get() call from the Firebird and STS APIs, the token
 * store and the token mapper, each read from its provider when get() runs.
 */
package auth

import audio.TokenMapper
import javax.inject.Provider
import net.evvotec.anymeeting.data.datasource.rest.FirebirdApi
import net.evvotec.anymeeting.data.datasource.rest.StsApi
import storage.TokenStore

/**
 * The token refresher over both REST APIs and the token store.
 */
class RefreshTokenRepositoryFactory(
    private val firebirdApiProvider: Provider<FirebirdApi>,
    private val stsApiProvider: Provider<StsApi>,
    private val tokenStoreProvider: Provider<TokenStore>,
    private val tokenMapperProvider: Provider<TokenMapper>
) : Provider<RefreshTokenRepository2> {
    /**
     * The argument order must match RefreshTokenRepository2's constructor: Firebird API, STS API,
     * store, mapper.
     */
    override fun get(): RefreshTokenRepository2 = RefreshTokenRepository2(
        firebirdApiProvider.get(), stsApiProvider.get(), tokenStoreProvider.get(), tokenMapperProvider.get()
    )
}
