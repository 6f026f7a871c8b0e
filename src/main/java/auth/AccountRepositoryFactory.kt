/*
 * Supplies an AccountRepository on every get(), taking the account manager, token store and token
 * mapper from their providers at that moment.
 */
package auth

import android.accounts.AccountManager
import audio.TokenMapper
import javax.inject.Provider
import storage.TokenStore

/**
 * The account repository over the system's accounts and the token store.
 */
class AccountRepositoryFactory(
    private val accountManagerProvider: Provider<AccountManager>,
    private val tokenStoreProvider: Provider<TokenStore>,
    private val tokenMapperProvider: Provider<TokenMapper>
) : Provider<AccountRepository> {
    /**
     * Nothing is cached, so each call builds a new repository and looks up its dependencies again.
     */
    override fun get(): AccountRepository = AccountRepository(
        accountManagerProvider.get(), tokenStoreProvider.get(), tokenMapperProvider.get()
    )
}
