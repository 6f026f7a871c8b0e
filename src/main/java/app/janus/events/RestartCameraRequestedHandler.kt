package app.janus.events

internal class RestartCameraRequestedHandler(
    private val connection: MeetingServerConnection
) {
    suspend operator fun invoke() {
        // Restarts the camera's publisher connection (restartAudioCapture's body), as the
        // server's restart-video-publish asks.
        connection.janusServer.restartAudioCapture()
    }
}
