/*
 * Gson-mapped calendar details whose fields all default to null, so any subset can be given;
 * attendees holds MeetingParamsAttendeeRequest entries.
 */
package meeting3

import com.google.gson.annotations.SerializedName

data class MeetingParamsCalendarRequest(
    @SerializedName("externalEventId") val externalEventId: String? = null,
    @SerializedName("startTime") val startTime: String? = null,
    @SerializedName("endTime") val endTime: String? = null,
    @SerializedName("attendees") val attendees: List<MeetingParamsAttendeeRequest>? = null
)
