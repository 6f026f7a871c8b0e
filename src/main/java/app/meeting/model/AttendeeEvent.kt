package app.meeting.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Only type and "to" are required; "from", "screen" and "lost" default to null when the key is
 * absent.
 */
@Suppress("KDocMissingDocumentation")
data class AttendeeEvent (
    @b_2("type") val type: String,
    @b_2("to") val toAttendeeId: Long,
    @b_2("from") val fromAttendeeId: Long? = null,
    @b_2("screen") val isScreenShare: Boolean? = null,
    @b_2("lost") val lost: Int? = null
)
