/*
 * Pairs an attendee's email and name, either of which may be null.
 */
package app.meeting

data class AttendeeInfo(
    val email: String?,
    val name: String?
)
