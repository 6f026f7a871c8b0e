package app.meeting.model

import p3.b_2

/**
 * Both fields are nullable with defaults, so either may be absent from the payload.
 */
data class CryptoInfo constructor(
    @b_2("attendantId")
    var attendantId: String? = null,
    @b_2("salt")
    var salt: String? = null
)
