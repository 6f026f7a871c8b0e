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
        owner.getLogger().debug("startOutgoingConnection")
        val state = outgoingConnection.getState()
        // A connection already connecting or connected is left alone, so repeated calls do not
        // reconnect it.
        if (!state.isConnecting() &&
            !state.isConnected()
        ) {
            // The publisher is removed from the subscriber set before connecting, so it is never
            // tracked as both.
            owner.getSubscriberConnections().remove(outgoingConnection)
            val initialConnect = OutgoingConnectionListener(owner, outgoingConnection)
            outgoingConnection.connect(initialConnect)
        }
    }
}
