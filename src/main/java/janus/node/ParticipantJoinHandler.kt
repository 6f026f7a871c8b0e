package janus.node

import app.meeting.model.ChatMessage

// Chat message receipt; marks messages sent by the local user.
internal class ParticipantJoinHandler(
    private val meeting: NodeServerConnection,
) : (ChatMessage) -> Unit {
    override fun invoke(it: ChatMessage) {
        // A null attendantInfo compares against null, so messages without an email are marked as
        // the user's own.
        it.isUserMessage = it.email == meeting.attendantInfo?.attendantEmail
        // Stored and notified before the per-message callback fires.
        meeting.chatMessages.add(it)
        meeting.syncChatMessages()
        meeting.listener?.onChatMessageReceived(it)
    }
}
