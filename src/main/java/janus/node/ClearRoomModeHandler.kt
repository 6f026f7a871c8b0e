/*
 * Ignores its payload and reports a null attendee update to any listener.
 */
package janus.node

class ClearRoomModeHandler(
    private val owner: NodeServerConnection,
) : (Any) -> Unit {

    override fun invoke(it: Any) {
        owner.listener?.onAttendeeUpdated(null)
    }
}
