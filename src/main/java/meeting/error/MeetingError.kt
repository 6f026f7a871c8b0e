/*
 * Describes a meeting failure as a kind from a fixed enum plus an optional message.
 */
package meeting.error

data class MeetingError(val type: ErrorType, val message: String? = null) {
    /**
     * Ordinals follow declaration order, so inserting or reordering entries changes the result of
     * any check based on ordinals.
     */
    enum class ErrorType {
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
