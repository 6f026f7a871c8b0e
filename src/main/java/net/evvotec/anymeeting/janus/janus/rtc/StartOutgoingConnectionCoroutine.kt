package net.evvotec.anymeeting.janus.janus.rtc

/**
 * Coroutine that calls publisher's connect call
 */
internal class StartOutgoingConnectionCoroutine(
    private val owner: RtcConnectionClientE2EE
) {
    suspend operator fun invoke() {
        // Without a publisher connection there is nothing to start.
        val outgoingConnection = owner.getPublisherConnection() ?: return
        owner.logger.debug("startOutgoingConnection")
        val state = outgoingConnection.state
        // A connection already connecting or connected is left alone, so repeated calls do not
        // reconnect it.
        if (!state.isConnecting() &&
            !state.isConnected()
        ) {
            // A pending scheduled restart of the publisher is dropped before connecting, so it
            // cannot restart the connection while it connects.
            owner.restartTimers.stopAndRemove(outgoingConnection)
            val initialConnect = OutgoingConnectionListener(owner, outgoingConnection)
            outgoingConnection.connect(initialConnect)
        }
    }
}
