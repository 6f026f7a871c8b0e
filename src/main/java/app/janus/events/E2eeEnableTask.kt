package app.janus.events

internal class E2eeEnableTask(
    private val connection: MeetingServerConnection,
    private val e2eeKey: String,
    private val salt: String
) {
    suspend operator fun invoke() {
        // The key and salt are passed on unchanged.
        connection.nodeServer.enableE2ee(e2eeKey, salt)
    }
}
