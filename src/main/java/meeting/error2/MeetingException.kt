/*
 * Signals a meeting-level error by ErrorType; without details the message reads "Meeting error
 * MEETING_FULL: null".
 */
package meeting.error2

class MeetingException(
    val type: ErrorType,
    val details: String? = null,
    cause: Throwable? = null
) : Exception("Meeting error $type: $details", null) {
    enum class ErrorType {
        MEETING_FULL, MEETING_LOCKED, KICKED_FROM_MEETING, MEETING_COMPLETED, USER_ALREADY_EXISTS, UNKNOWN
    }
}
