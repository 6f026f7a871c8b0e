package app.janus.events

internal class KeyframeRequiredHandler(
    private val connection: MeetingServerConnection
) {
    suspend operator fun invoke() {
        // Stops recording only when one is active.
        connection.janusServer.stopRecordingIfActive()
    }
}
