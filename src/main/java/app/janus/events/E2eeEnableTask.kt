/*
 * Enables meeting encryption on the node server with the given key and salt.
 */
package app.janus.events

internal class E2eeEnableTask(
    private val connection: MeetingServerConnection,
    private val e2eeKey: String,
    private val salt: String
) {
    suspend operator fun invoke() {
        connection.nodeServer.enableMeetingEncryption(e2eeKey, salt)
    }
}
