/*
 * Gson payload for a full meeting: seat count, phone number and attendee PIN, each nullable.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

data class MeetingFull(
    @SerializedName("seats") val seats: Int?,
    @SerializedName("phoneNumber") val phoneNumber: String?,
    @SerializedName("attendeePIN") val attendeePIN: String?
)
