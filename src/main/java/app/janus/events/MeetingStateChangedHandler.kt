package app.janus.events

internal class MeetingStateChangedHandler(
    private val connection: MeetingServerConnection
) {
    suspend operator fun invoke() {
        // A fast reconnect is requested only when one was pending; reading the flag consumes it.
        val connectionInfo = connection.janusServer.connectSocket(
            connectionInfo = connection.nodeServer.getJanusConnectionInfo(),
            withAudio = connection.nodeServer.consumeReconnectPending()
        )
        connection.nodeServer.subscribeSaEnabled()
        // A false result rebuilds the node connection; the second argument, video muted, is true
        // while no camera is on.
        if (!connectionInfo) {
            connection.nodeServer.reinitConnection(
                connection.config.micMute,
                connection.config.cameraId == null
            )
        }
    }
}
