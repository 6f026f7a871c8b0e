package meeting3

import p3.b_2

/**
 * meetingCode is nullable, so callers must handle a missing code.
 */
data class MeetingParamsResponse(
    @b_2("meetingCode") var meetingCode: String?
)
