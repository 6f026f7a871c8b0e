/*
 * Ignores the string and reports support as false to the listener.
 */
package janus.node

class OnDataFalseHandler(
    private val connection: NodeServerConnection,
) : (String) -> Unit {

    override fun invoke(data: String) {
        connection.listener?.onSaSupportChanged(false)
    }
}
