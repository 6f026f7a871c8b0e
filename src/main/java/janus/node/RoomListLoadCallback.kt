/*
 * Flags each fetched chat message as the user's own by email, then stores a concurrent copy on the
 * owner and syncs.
 */
package janus.node

import app.meeting.model.ChatMessage
import java.util.concurrent.CopyOnWriteArrayList

class RoomListLoadCallback(
    private val owner: NodeServerConnection,
) : (Array<ChatMessage>?, Throwable?) -> Unit {

    override fun invoke(data: Array<ChatMessage>?, throwable: Throwable?) {
        if (throwable != null) {
            throwable.printStackTrace()
        } else {
            data?.run {
                for (chatMessage in data) {
                    // With no attendantInfo, only messages whose email is null are flagged as own.
                    chatMessage.isUserMessage = chatMessage.email == owner.attendantInfo?.attendantEmail
                }
                owner.chatMessages = CopyOnWriteArrayList<ChatMessage>().apply{
                    addAll(data)
                }
            }

            // This also runs when data is null, keeping the earlier messages.
            owner.syncChatMessages()
        }
    }
}
