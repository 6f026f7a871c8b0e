/*
 * Ignores the payload and reports a null host token to the listener.
 */
package janus.node

// Clears the host token.
internal class ClearSelectionHandler(
    private val meeting: NodeServerConnection,
) : (Any) -> Unit {
    override fun invoke(it: Any) {
        meeting.listener?.onHostTokenChanged(null)
    }
}
