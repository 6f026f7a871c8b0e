/*
 * Carries one attendee or message event, with the person's name and phone-user flag.
 */
package app.meeting2

data class AttendeeNotification(val type: Type, val name: String, val isPhoneUser: Boolean) {
    enum class Type {
        ATTENDEE_LEFT,
        ATTENDEE_JOINED,
        JOIN_DECLINED,
        MESSAGE_SENT,
        MESSAGE_SEND_FAILED
    }
}
