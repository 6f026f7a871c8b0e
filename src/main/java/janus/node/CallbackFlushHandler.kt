package janus.node

/**
 * On this event the connection is marked connected, then the jobs queued while not connected run
 * in order and the queue is emptied.
 */
class CallbackFlushHandler(
    private val connection: NodeServerConnection,
) : (Any) -> Unit {

    override fun invoke(it: Any) {
        connection.setConnectedState(true)
        connection.pendingActions.forEach { callback -> callback() }
        connection.pendingActions.clear()
    }
}
