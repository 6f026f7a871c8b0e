/*
 * Bundles an account name and type with a token and its token type.
 */
package app.auth

data class LoginResult(
    val accountName: String,
    val accountType: String,
    val token: String,
    val tokenType: String,
)
