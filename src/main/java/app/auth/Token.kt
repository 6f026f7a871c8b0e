/*
 * Holds access, refresh and id tokens with their type and expiry date.
 */
package app.auth

data class Token(
    val tokenType: String,
    val accessToken: String,
    val refreshToken: String?,
    val idToken: String?,
    val expireDate: Long,
) {
    /**
     * Prints presence flags instead of token values, so a null or blank refresh or id token shows
     * false.
     */
    override fun toString(): String {
        return "Token[" +
            "$tokenType, " +
            "has accessToken = ${!accessToken.isBlank()}, " +
            "has refreshToken = ${!refreshToken.isNullOrBlank()}, " +
            "has idToken = ${!idToken.isNullOrBlank()}, " +
            "expireDate: $expireDate" +
            "]"
    }
}
