/*
 * Immutable record of one chat entry: sender details, text, time, and flags for user messages and
 * notifications.
 */
package app.chat

data class ChatMessage(
  val email: String?,
  val attendantId: Long?,
  val imageUrl: String?,
  val message: String,
  val attendantName: String,
  val time: Long,
  val isUserMessage: Boolean,
  val isNotification: Boolean,
  val senderSupportsPrivateBralaNo: Boolean,
  val respondId: Long?,
  val respondantName: String?
)
