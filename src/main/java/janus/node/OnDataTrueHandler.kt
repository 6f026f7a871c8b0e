/*
 * Ignores the string and reports support as true to the listener.
 */
package janus.node

class OnDataTrueHandler(
    private val connection: NodeServerConnection,
) : (String) -> Unit {

    override fun invoke(data: String) {
        connection.listener?.onSaSupportChanged(true)
    }
}
