/*
 * Persists access tokens as JSON auth tokens on the app's device account, with a thread-safe
 * in-memory cache in front. Reads check the cache first and fill it from the account on a miss.
 * Writes update the cache and then the account.
 */
package storage

import android.accounts.Account
import android.accounts.AccountManager
import audio.TokenMapper
import auth.AccessTokenHolder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class AccountTokenStore(
    private val accountManager: AccountManager,
    private val loginDataMapper: TokenMapper
) : TokenStore {

    private val tokenCache = ConcurrentHashMap<String, AccessTokenHolder>()

    /**
     * Picks the first account of the type. Errors are printed and treated as no account, which
     * turns save and load into no-ops.
     */
    private fun findAccount(): Account? {
        return try {
            accountManager.getAccountsByType("com.necam.mobilemeetings").firstOrNull()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * A null type yields no key, so each operation that uses it does nothing.
     */
    private fun tokenKey(tokenType: String?): String? {
        return tokenType?.let { "com.necam.mobilemeetings.hostpilot.$it" }
    }

    override fun invalidate(tokenType: String?) {
        // If nothing is stored, nothing changes. Otherwise the flag is persisted rather than the
        // token being deleted.
        load(tokenType)?.let {
            it.invalid = true
            save(it)
        }
    }

    override fun remove(tokenType: String?) {
        // The cache entry is dropped even when no account exists.
        tokenKey(tokenType)?.let { key ->
            tokenCache.remove(key)
            findAccount()?.let { account ->
                accountManager.setAuthToken(account, key, null)
            }
        }
    }

    override fun clear() {
        // Empties only the cache. Tokens stored on the account survive and are reloaded by the
        // next load.
        tokenCache.clear()
    }

    override fun save(xTokenHolder: AccessTokenHolder) {
        val account = findAccount() ?: return
        val key = tokenKey(xTokenHolder.tokenType) ?: return
        tokenCache[key] = xTokenHolder
        val json = JSONObject().apply {
            put("tokenType", xTokenHolder.tokenType)
            put("accessToken", xTokenHolder.accessToken)
            // putOpt omits null values, so a missing refresh or id token leaves no key in the
            // JSON.
            putOpt("refreshToken", xTokenHolder.refreshToken)
            putOpt("idToken", xTokenHolder.idToken)
            put("expireDate", xTokenHolder.expireDate)
            put("invalid", xTokenHolder.invalid)
        }
        accountManager.setAuthToken(account, key, json.toString())
    }

    override fun load(tokenType: String?): AccessTokenHolder? {
        val account = findAccount() ?: return null
        val key = tokenKey(tokenType) ?: return null
        // The cache is consulted only after an account is found, so with no account this returns
        // null even if a token is cached.
        tokenCache[key]?.let { return it }
        val tokenString = try {
            accountManager.peekAuthToken(account, key)
        } catch (e: Exception) {
            null
        }
        val holder = tokenString?.let { str ->
            val json = JSONObject(str)
            AccessTokenHolder(
                tokenType = json.getString("tokenType"),
                accessToken = json.getString("accessToken"),
                refreshToken = json.optString("refreshToken"),
                idToken = json.optString("idToken"),
                expireDate = json.getLong("expireDate"),
                invalid = json.getBoolean("invalid")
            )
        }
        holder?.let { tokenCache[key] = it }
        return holder
    }
}
