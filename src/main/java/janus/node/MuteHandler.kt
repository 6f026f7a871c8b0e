/*
 * Reports the negation of sharerSupportsAnnotation to the listener; a null flag counts as false,
 * so the listener gets true.
 */
package janus.node

import annotation.signaling.AnnotationSupportsState

class MuteHandler(
    private val connection: NodeServerConnection,
) : (AnnotationSupportsState) -> Unit {

    override fun invoke(state: AnnotationSupportsState) {
        val smtModule = state.sharerSupportsAnnotation ?: false
        connection.listener?.onSaSupportChanged(!smtModule)
    }
}
