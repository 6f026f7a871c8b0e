/*
 * Signals a failed meeting action by ActionType; the message names only the type, while details
 * and cause are held apart.
 */
package meeting.error2

class MeetingActionException(
    val type: ActionType,
    cause: Throwable? = null,
    val details: String? = null
) : Exception("Meeting error $type", cause) {
    enum class ActionType {
        KEY_VALIDATION,
        PRIVATE_MESSAGE_SEND_FAILED,
        USER_ACTION_FAILED,
        SECURITY_SETTINGS_UPDATE,
        UNKNOWN
    }
}
