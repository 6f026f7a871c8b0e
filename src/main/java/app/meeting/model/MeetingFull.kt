package app.meeting.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Full-meeting notice; all fields nullable, so callers must handle absent seats or PIN.
 */
data class MeetingFull(
    @b_2("seats") val seats: Int?,
    @b_2("phoneNumber") val phoneNumber: String?,
    @b_2("attendeePIN") val attendeePIN: String?
)
