/*
 * Both methods suspend and key tokens by a scope string; a null result leaves the caller without a
 * token for that scope.
 */
package auth

/**
 * Hands out a valid token of a scope, refreshing it when it is missing, invalid or expired.
 */
interface RefreshTokenRepository {
    suspend fun getRefreshedApiToken(tokenScope: String): AccessTokenHolder?

    /** Refreshes the token even when the stored one still looks valid. */
    suspend fun forceRefreshedApiToken(tokenScope: String): AccessTokenHolder?
}
