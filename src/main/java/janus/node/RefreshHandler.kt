/*
 * On any event payload, tells the connection's listener to reset its session.
 */
package janus.node

class RefreshHandler(
    private val connection: NodeServerConnection,
) : (Any) -> Unit {

    override fun invoke(it: Any) {
        connection.listener?.onSessionReset()
    }
}
