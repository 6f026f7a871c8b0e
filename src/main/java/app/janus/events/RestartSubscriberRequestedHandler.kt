/*
 * On a subscriber restart request, removes that user's video connection from janusServer, looked
 * up by user id.
 */
package app.janus.events

internal class RestartSubscriberRequestedHandler(
    private val connection: MeetingServerConnection,
    private val userId: Long
) {
    suspend operator fun invoke() {
        connection.janusServer.removeVideoConnection(userId)
    }
}
