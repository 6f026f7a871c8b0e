/*
 * Holds the sender, text, time and privacy flag of a chat notification payload.
 */
package app.notification.domain

data class ChatNotificationData(
        val avatar: String?,
        val name: String,
        val text: String,
        val time: Long,
        val isPrivate: Boolean
)
