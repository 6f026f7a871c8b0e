/*
 * Outgoing chat text with its time and an optional attendee id and name.
 */
package app.meeting.model

data class ChatMessageToSend(
    val message: String,
    val time: Long,
    val attendee: Long?,
    val attendeeName: String?
)
