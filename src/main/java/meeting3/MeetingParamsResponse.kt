/*
 * Gson-mapped response carrying only a meetingCode, which may be null.
 */
package meeting3

import com.google.gson.annotations.SerializedName

data class MeetingParamsResponse(
    @SerializedName("meetingCode") var meetingCode: String?
)
