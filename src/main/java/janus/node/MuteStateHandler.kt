package janus.node

// Forwards the received flag to the listener.
internal class MuteStateHandler(
    private val meeting: NodeServerConnection,
) : (Boolean) -> Unit {
    override fun invoke(booleanValue: Boolean) {
        // Passes the flag through unchanged to onMeetingLockLoaded.
        meeting.listener?.onMeetingLockLoaded(booleanValue)
    }
}
