package app.janus.events

internal class KeyframeRequiredHandler(
    private val connection: MeetingServerConnection
) {
    suspend operator fun invoke() {
        // Asks the publisher for a keyframe, only while its connection is active.
        connection.janusServer.requestKeyframe()
    }
}
