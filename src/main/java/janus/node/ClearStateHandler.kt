package janus.node

/**
 * Clears the host token by passing null to the listener.
 */
class ClearStateHandler(
    private val connection: NodeServerConnection,
) : (Any) -> Unit {

    override fun invoke(it: Any) {
        connection.listener?.onHostTokenChanged(null)
    }
}
