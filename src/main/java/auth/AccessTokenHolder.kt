package auth

/**
 * A stored token of one type (scope); [expireDate] is a UTC time in milliseconds.
 */
data class AccessTokenHolder(
    val tokenType: String,
    val accessToken: String,
    val refreshToken: String?,
    val idToken: String?,
    val expireDate: Long,
    var invalid: Boolean = false
) {
    /** Usable: not marked invalid and not yet expired. */
    val isValid: Boolean
        get() = !invalid && expireDate > System.currentTimeMillis()

    /** Tells only which tokens are present, so a log never prints token values. */
    override fun toString(): String =
        "AccessTokenHolder[$tokenType, has refreshToken = ${!refreshToken.isNullOrBlank()}, " +
            "expireDate: $expireDate, invalid: $invalid]"
}
