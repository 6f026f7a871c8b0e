/*
 * Data sent to join a meeting, where only the email is required.
 */
package model

data class AttendeeJoinRequest(
    val id: String?,
    val email: String,
    val name: String?,
    val avatar: String?
)
