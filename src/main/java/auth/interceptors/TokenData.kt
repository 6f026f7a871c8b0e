package auth.interceptors

/**
 * A token as handed to the calendar client; [expireDate] is a UTC time in milliseconds.
 */
data class TokenData(
    val idToken: String?,
    val accessToken: String,
    val expireDate: Long,
    val tokenType: String
)
