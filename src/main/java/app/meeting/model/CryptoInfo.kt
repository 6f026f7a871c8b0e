package app.meeting.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Both fields are nullable with defaults, so either may be absent from the payload.
 */
data class CryptoInfo constructor(
    @b_2("attendantId")
    var attendantId: String? = null,
    @b_2("salt")
    var salt: String? = null
)
