package meeting3

import com.google.gson.annotations.SerializedName as b_2

/**
 * meetingCode is nullable, so callers must handle a missing code.
 */
data class MeetingParamsResponse(
    @b_2("meetingCode") var meetingCode: String?
)
