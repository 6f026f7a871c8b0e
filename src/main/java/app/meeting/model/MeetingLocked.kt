/*
 * Gson payload with the lock flag, plus an optional join-request permission and
 * AttendeeJoinRequest entries, both defaulting to null.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

data class MeetingLocked(
    @SerializedName("meetingLocked") val meetingLocked: Boolean,
    @SerializedName("allowJoinRequests") val allowJoinRequests: Boolean? = null,
    @SerializedName("joinRequests") val joinRequests: Collection<AttendeeJoinRequest>? = null
)
