/*
 * Converts chat messages in both directions. An incoming wire message becomes a message the screen
 * can show. Typed text becomes an outgoing message stamped with the current time. Queued unsent
 * messages become the screen's list of undelivered messages. The three conversions are independent
 * and keep no state.
 */
package audio

import app.chat.ChatRecipient
import app.chat.UndeliveredChatMessage
import app.meeting.model.ChatMessageToSend
import com.google.gson.Gson
import app.chat.ChatMessage as UiChatMessage
import app.meeting.model.ChatMessage

/**
 * Maps chat messages between the meeting server's wire model and the chat screen's model.
 */
class EmojiConverter(@Suppress("UNUSED_PARAMETER") gson: Gson) {

    /** A wire message without text is dropped (null); missing flags read as false. */
    fun toChatMessage(message: ChatMessage): UiChatMessage? {
        // The text is the only required field: a message with null text returns null before any
        // other field is read, so callers must skip nulls.
        val text = message.message ?: return null
        // A null name becomes an empty string and a null time becomes 0L; isUserMessage is passed
        // through as it is, unlike the two nullable flags, which are compared with true.
        return UiChatMessage(
            email = message.email,
            attendantId = message.attendantId,
            imageUrl = message.imageUrl,
            message = text,
            attendantName = message.attendantName.orEmpty(),
            time = message.time ?: 0L,
            isUserMessage = message.isUserMessage,
            isNotification = message.isNotification == true,
            senderSupportsPrivateBralaNo = message.senderSupportsPrivateBralaNo == true,
            respondId = message.respondId,
            respondantName = message.respondantName
        )
    }

    /** A message to everyone has no recipient; a private one names the recipient's id and name. */
    fun toOutgoingMessage(message: String, recipient: ChatRecipient?): ChatMessageToSend =
        ChatMessageToSend(message, System.currentTimeMillis(), recipient?.id, recipient?.name)

    /** Messages queued after a failed send, as the chat screen lists them (text and send time). */
    fun toUndeliveredMessages(messages: List<ChatMessageToSend?>?): List<UndeliveredChatMessage> =
        messages.orEmpty().filterNotNull().map { UndeliveredChatMessage(it.message, it.time) }
}
