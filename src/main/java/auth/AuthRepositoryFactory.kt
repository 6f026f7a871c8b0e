/*
 * Builds a new AuthRepository on each get() from six providers. Each provider is resolved only
 * when get() runs, so the repository gets whatever instances the providers return at that moment.
 */
package auth

import audio.TokenMapper
import javax.inject.Provider
import net.evvotec.anymeeting.data.datasource.rest.FirebirdApi
import net.evvotec.anymeeting.data.datasource.rest.FirebirdHostApi
import net.evvotec.anymeeting.data.datasource.rest.StsApi
import storage.PreferenceStore

/**
 * The login repository over the STS and Firebird APIs, the user and the auth preferences.
 */
class AuthRepositoryFactory(
    private val stsApiProvider: Provider<StsApi>,
    private val firebirdApiProvider: Provider<FirebirdApi>,
    private val firebirdHostApiProvider: Provider<FirebirdHostApi>,
    private val preferenceStoreProvider: Provider<PreferenceStore>,
    private val authPreferenceStoreProvider: Provider<*>,
    private val tokenMapperProvider: Provider<TokenMapper>
) : Provider<AuthRepository> {
    /**
     * The auth preference provider is untyped and its result is cast to PreferenceStore; if it
     * supplies anything else, this get() throws ClassCastException.
     */
    override fun get(): AuthRepository = AuthRepository(
        stsApiProvider.get(), firebirdApiProvider.get(), firebirdHostApiProvider.get(),
        preferenceStoreProvider.get(), authPreferenceStoreProvider.get() as PreferenceStore,
        tokenMapperProvider.get()
    )
}
