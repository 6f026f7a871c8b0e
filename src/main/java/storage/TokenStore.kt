/*
 * Declares how the signed-in account's tokens are kept by type: a token is saved, loaded (or
 * null), invalidated or removed, or all are cleared.
 */
package storage

import auth.AccessTokenHolder

/**
 * Keeps the tokens of the signed-in account, one per token type (scope).
 */
interface TokenStore {
    fun save(xTokenHolder: AccessTokenHolder)
    fun load(tokenType: String?): AccessTokenHolder?
    fun invalidate(tokenType: String?)
    fun remove(tokenType: String?)
    fun clear()
}
