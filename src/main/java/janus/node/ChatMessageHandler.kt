package janus.node

import app.meeting.model.MessageToWaitingRoom

// Message to the waiting room; blank messages are ignored.
internal class ChatMessageHandler(
    private val meeting: NodeServerConnection,
) : (MessageToWaitingRoom) -> Unit {
    override fun invoke(message: MessageToWaitingRoom) {
        // Null, empty and whitespace-only messages are dropped.
        message.message?.takeIf { it.isNotBlank() }?.let {
            meeting.listener?.onAttendeeLeft(it)
        }
    }
}
