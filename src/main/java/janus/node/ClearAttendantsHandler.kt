package janus.node

// Clears the chat messages and notifies the listener.
internal class ClearAttendantsHandler(
    private val meeting: NodeServerConnection,
) : (Any) -> Unit {
    override fun invoke(it: Any) {
        // Clears before notifying, so listeners receive the empty list, then onMeetingEnded.
        meeting.chatMessages.clear()
        meeting.syncChatMessages()
        meeting.listener?.onMeetingEnded()
    }
}
