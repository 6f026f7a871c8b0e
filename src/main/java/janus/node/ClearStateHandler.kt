package janus.node

/**
 * Clears the host-inactive reason by passing null to the listener.
 */
class ClearStateHandler(
    private val connection: NodeServerConnection,
) : (Any) -> Unit {

    override fun invoke(it: Any) {
        connection.listener?.onAttendeeUpdated(null)
    }
}
