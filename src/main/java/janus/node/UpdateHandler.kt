/*
 * Passes each received annotation ICE candidate on to the connection's listener, when one is set.
 */
package janus.node

import annotation.signaling.AnnotationIceCandidate

class UpdateHandler(
    private val connection: NodeServerConnection,
) : (AnnotationIceCandidate) -> Unit {

    override fun invoke(it: AnnotationIceCandidate) {
        connection.listener?.onNewIceCandidate(it)
    }
}
