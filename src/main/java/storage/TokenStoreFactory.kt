/*
 * Supplies a TokenStore on demand: each get() constructs a new AccountTokenStore from whatever
 * AccountManager and TokenMapper the two providers return at that moment.
 */
package storage

import android.accounts.AccountManager
import audio.TokenMapper
import javax.inject.Provider

/**
 * The token store kept in the system's accounts.
 */
class TokenStoreFactory(
    private val accountManagerProvider: Provider<AccountManager>,
    private val tokenMapperProvider: Provider<TokenMapper>
) : Provider<TokenStore> {
    override fun get(): TokenStore =
        AccountTokenStore(accountManagerProvider.get(), tokenMapperProvider.get())
}
