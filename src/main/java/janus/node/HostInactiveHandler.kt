package janus.node

import app.meeting.model.SessionEndReason

/**
 * Reports that the host was inactive.
 */
class HostInactiveHandler(
    private val connection: NodeServerConnection,
) : (Any) -> Unit {

    override fun invoke(it: Any) {
        connection.listener?.onAttendeeUpdated(SessionEndReason.HOST_INACTIVE)
    }
}
