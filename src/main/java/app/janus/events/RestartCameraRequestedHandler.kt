package app.janus.events

internal class RestartCameraRequestedHandler(
    private val connection: MeetingServerConnection
) {
    suspend operator fun invoke() {
        // This handler restarts audio capture on the Janus server.
        connection.janusServer.restartAudioCapture()
    }
}
