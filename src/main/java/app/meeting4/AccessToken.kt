/*
 * Gson-mapped token response whose snake_case JSON keys map to camelCase properties. Only
 * accessToken and expiresIn are declared non-nullable.
 */
package app.meeting4

import com.google.gson.annotations.SerializedName

data class AccessToken(
    @SerializedName("id_token") val idToken: String?,
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("ipsToken") val ipsToken: String?,
    @SerializedName("ipsTokenTtl") val ipsTokenTtl: Long?,
    @SerializedName("refresh_token") val refreshToken: String?,
    @SerializedName("expires_in") val expiresIn: Long,
    @SerializedName("token_type") val tokenType: String?
)
