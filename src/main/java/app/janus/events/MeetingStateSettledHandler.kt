/*
 * Once the meeting state has settled, asks nodeServer to send any chat messages not yet delivered.
 */
package app.janus.events

internal class MeetingStateSettledHandler(
    private val connection: MeetingServerConnection
) {
    suspend operator fun invoke() {
        connection.nodeServer.sendUndeliveredChatMessages()
    }
}
