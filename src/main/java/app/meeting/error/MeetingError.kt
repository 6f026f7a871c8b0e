/*
 * Pairs one error category with an optional message text. Because it is a data class, equality and
 * toString cover both the type and the message, so two errors with the same pair compare equal.
 */
package app.meeting.error

data class MeetingError(val type: MeetingErrorType, val message: String?) {
    enum class MeetingErrorType {
        EMAIL_LOGGED_IN,
        EMAIL_INVALID,
        NOT_FOUND,
        NOT_HOSTING,
        WRONG_MEETING_URL,
        WRONG_MEETING_CODE,
        NO_INTERNET,
        COMPLETED,
        KICKED,
        HOST_FINISHED_MEETING,
        ARCHIVED,
        NOT_STARTED,
        LOCKED,
        FULL,
        ALREADY_STARTED,
        STARTING_SECOND_MEETING,
        NOT_AUTHORIZED,
        SERVER_ERROR,
        MCU_MEETING,
        SECURED_MEETING,
        SECURED_MEETING_URL_INVALID,
        SECURED_MEETING_PASSWORD_INVALID
    }
}
