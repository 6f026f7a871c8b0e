package meeting3

import com.google.gson.annotations.SerializedName as b_2

/**
 * Only title is required; a new request is unscheduled and password-protected unless told
 * otherwise.
 */
data class MeetingParamsRequest(
    @b_2("title") val title: String,
    @b_2("scheduled") val scheduled: Boolean = false,
    @b_2("enableMeetingPassword") val enableMeetingPassword: Boolean = true,
    @b_2("calendar") val meetingParamsCalendarRequest: MeetingParamsCalendarRequest? = null
)
