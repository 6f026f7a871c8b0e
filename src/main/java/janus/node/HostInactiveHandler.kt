package janus.node

import app.meeting.model.SessionEndReason

/**
 * Reports that the host token ended because the host was inactive.
 */
class HostInactiveHandler(
    private val connection: NodeServerConnection,
) : (Any) -> Unit {

    override fun invoke(it: Any) {
        connection.listener?.onHostTokenChanged(SessionEndReason.HOST_INACTIVE)
    }
}
