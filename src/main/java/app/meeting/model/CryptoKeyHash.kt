/*
 * Gson model holding one required hash string.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

data class CryptoKeyHash(
    @SerializedName("hash")
    val hash: String
)
