/*
 * Cancels any running annotation job, then sends the new annotation offer through janusServer with
 * the connection's current pen color.
 */
package app.janus.events

import annotation.signaling.AnnotationOfferResponse

internal class AnnotationOfferCreatedHandler(
    private val connection: MeetingServerConnection,
    private val offer: AnnotationOfferResponse
) {
    suspend operator fun invoke() {
        // If no annotation job is running, nothing is cancelled and the offer is still sent.
        connection.annotationJob?.cancel()
        connection.janusServer.sendMessage(connection.penColor, offer)
    }
}
