/*
 * Gson-mapped request with a required title; scheduled defaults to false, enableMeetingPassword to
 * true, and the calendar part to null.
 */
package meeting3

import com.google.gson.annotations.SerializedName

data class MeetingParamsRequest(
    @SerializedName("title") val title: String,
    @SerializedName("scheduled") val scheduled: Boolean = false,
    @SerializedName("enableMeetingPassword") val enableMeetingPassword: Boolean = true,
    @SerializedName("calendar") val meetingParamsCalendarRequest: MeetingParamsCalendarRequest? = null
)
