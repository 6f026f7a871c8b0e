package app.meeting.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Lock state; allowJoinRequests and joinRequests stay null when omitted.
 */
data class MeetingLocked(
    @b_2("meetingLocked") val meetingLocked: Boolean,
    @b_2("allowJoinRequests") val allowJoinRequests: Boolean? = null,
    @b_2("joinRequests") val joinRequests: Collection<AttendeeJoinRequest>? = null
)
