/*
 * The exception message is built only from the type, e.g. "Meeting error KEY_VALIDATION"; cause
 * and detail default to null and are carried separately.
 */
package app.meeting.error

class MeetingFailureException(val type: FailureType,
                              cause: Throwable? = null,
                              val detail: String? = null) : Exception("Meeting error $type", cause) {
    enum class FailureType {
        KEY_VALIDATION,
        PRIVATE_MESSAGE_SEND_FAILED,
        USER_ACTION_FAILED,
        SECURITY_SETTINGS_UPDATE,
        UNKNOWN;
    }
}
