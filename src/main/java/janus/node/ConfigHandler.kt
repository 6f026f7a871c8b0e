/*
 * Forwards each received annotation offer response to the connection's listener, if one is set.
 */
package janus.node

import annotation.signaling.AnnotationOfferResponse

class ConfigHandler(
    private val connection: NodeServerConnection,
) : (AnnotationOfferResponse) -> Unit {

    override fun invoke(it: AnnotationOfferResponse) {
        connection.listener?.onSaOffer(it)
    }
}
