/*
 * Manages the device account and its stored token through AccountManager and a token store,
 * converting tokens with a mapper on save and load. The current account is the first account of
 * ACCOUNT_TYPE. Saving a token returns that account. Deletion clears the stored tokens before it
 * removes the account.
 */
package auth

import android.accounts.Account
import android.accounts.AccountManager
import app.auth.Token
import net.evvotec.anymeeting.AppBuildInfo.ACCOUNT_TYPE
import app.logging.LogManager
import audio.TokenMapper
import storage.TokenStore

class AccountRepository constructor(
    private val accountManager: AccountManager,
    private val tokenProvider: TokenStore,
    private val loginDataMapper: TokenMapper
) : repository.AccountRepository {

    private val logger = LogManager.getLogger("AccountRepository", "Auth")

    override suspend fun deleteCurrentAccount(): Boolean {
        logger.log("deleteCurrentAccount")
        // Tokens are cleared even if removing the account fails afterwards.
        tokenProvider.clear()
        return try {
            // Having no account counts as success, so this returns true when none exists; any
            // exception yields false.
            getCurrentAccount().let{ it == null || accountManager.removeAccountExplicitly(it)}
        } catch (e: Exception){
            e.printStackTrace()
            false
        }
    }

    override fun saveToken(token: Token): Account? {
        tokenProvider.save(loginDataMapper.mapFrom(token))
        return getCurrentAccount()
    }

    override fun createAccount(userName: String): Account? {
        logger.log("createAccount $userName")
        val newAccount = Account(userName, ACCOUNT_TYPE)
        // Returns null when AccountManager refuses the add, for example when the account already
        // exists.
        return if(accountManager.addAccountExplicitly(newAccount,null,null)) newAccount else null
    }

    override suspend fun getToken(key: String) = tokenProvider.load(key)?.let { loginDataMapper.mapTo(it) }

    override fun getCurrentAccount(): Account? {
        logger.log("getCurrentAccount $ACCOUNT_TYPE")
        return try {
            // Only the first matching account is used; any others of the same type are ignored.
            accountManager.getAccountsByType(ACCOUNT_TYPE).firstOrNull()
        } catch (e: SecurityException) {
            e.printStackTrace()
            null
        }
    }
}
