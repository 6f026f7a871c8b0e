/*
 * Holds an access token, its type, expiry and mutable invalid flag.
 */
package auth3

data class ApplicationToken(
    val tokenType: String,
    val accessToken: String,
    val expireDate: Long,
    var invalid: Boolean
)
