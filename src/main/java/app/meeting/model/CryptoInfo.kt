/*
 * Gson model pairing an optional attendant id with an optional salt.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

data class CryptoInfo constructor(
    @SerializedName("attendantId")
    var attendantId: String? = null,
    @SerializedName("salt")
    var salt: String? = null
)
