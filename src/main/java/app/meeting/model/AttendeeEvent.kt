/*
 * Gson model of an event sent to the attendee in the JSON key to; the sender, the screen-share
 * flag and the lost count are optional and default to null.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

@Suppress("KDocMissingDocumentation")
data class AttendeeEvent (
    @SerializedName("type") val type: String,
    @SerializedName("to") val toAttendeeId: Long,
    @SerializedName("from") val fromAttendeeId: Long? = null,
    @SerializedName("screen") val isScreenShare: Boolean? = null,
    @SerializedName("lost") val lost: Int? = null
)
