package meeting3

import com.google.gson.annotations.SerializedName as b_2

/**
 * Every field defaults to null, so any of them may be left unset.
 */
data class MeetingParamsCalendarRequest(
    @b_2("externalEventId") val externalEventId: String? = null,
    @b_2("startTime") val startTime: String? = null,
    @b_2("endTime") val endTime: String? = null,
    @b_2("attendees") val attendees: List<MeetingParamsAttendeeRequest>? = null
)
