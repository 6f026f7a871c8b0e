/*
 * Both calls block the calling thread, so they suit an interceptor that runs on a worker thread.
 */
package auth.interceptors

/**
 * Blocking token source for the calendar's interceptor; null when no token can be had.
 */
interface TokenRefresher {
    fun getApiToken(tokenScope: String): TokenData?

    fun forceRefreshApiToken(tokenScope: String): TokenData?
}
