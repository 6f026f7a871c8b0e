package repository

import android.accounts.Account
import app.auth.Token

/**
 * The Android account of the signed-in user and the tokens kept with it.
 */
interface AccountRepository {
    suspend fun deleteCurrentAccount(): Boolean
    fun saveToken(token: Token): Account?
    fun createAccount(userName: String): Account?
    suspend fun getToken(key: String): Token?
    fun getCurrentAccount(): Account?
}
