/*
 * Logs the subscriber's attendee id, then connects it with a new IncomingConnectionListener, so
 * the owning client receives that connection's readiness and state changes.
 */
package net.evvotec.anymeeting.janus.janus.rtc

import app.call.SubscriberRtcPeerConnection

/**
 * Coroutine that calls subscriber's connect call
 */
internal class CreateIncomingConnectionCoroutine(
    private val owner: RtcConnectionClientE2EE,
    private val connection: SubscriberRtcPeerConnection
) {
    suspend operator fun invoke() {
        owner.logger.debug(
            "createIncomingConnection attendeeId = ${connection.attendeeId}"
        )
        val initialConnect = IncomingConnectionListener(owner, connection)
        connection.connect(initialConnect)
    }
}
