package app.meeting4

import com.google.gson.annotations.SerializedName as b_2

/**
 * Only accessToken and expiresIn are required; every other token field may be absent from the
 * response.
 */
data class AccessToken(
    @b_2("id_token") val idToken: String?,
    @b_2("access_token") val accessToken: String,
    @b_2("ipsToken") val ipsToken: String?,
    @b_2("ipsTokenTtl") val ipsTokenTtl: Long?,
    @b_2("refresh_token") val refreshToken: String?,
    @b_2("expires_in") val expiresIn: Long,
    @b_2("token_type") val tokenType: String?
)
