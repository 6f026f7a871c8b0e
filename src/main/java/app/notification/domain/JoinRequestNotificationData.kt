/*
 * Holds sender details, text and the pending join requests for a join-request notification
 * payload.
 */
package app.notification.domain

import model.AttendeeJoinRequest

data class JoinRequestNotificationData(
        val email: String?,
        val name: String?,
        val avatar: String?,
        val text: String?,
        val joinRequests: Collection<AttendeeJoinRequest>
)
