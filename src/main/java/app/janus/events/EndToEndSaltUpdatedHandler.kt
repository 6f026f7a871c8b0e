/*
 * Forwards a possibly null end-to-end salt to janusServer unchanged.
 */
package app.janus.events

internal class EndToEndSaltUpdatedHandler(
    private val connection: MeetingServerConnection,
    private val salt: String?
) {
    suspend operator fun invoke() {
        connection.janusServer.setE2EESalt(salt)
    }
}
