/*
 * Ignores the message and reports audio state false with a null limit.
 */
package janus.node

class ConnectionLostHandler(
    private val owner: NodeServerConnection,
) : (String) -> Unit {

    override fun invoke(it: String) {
        owner.listener?.onAudioStateChanged(false, null)
    }
}
