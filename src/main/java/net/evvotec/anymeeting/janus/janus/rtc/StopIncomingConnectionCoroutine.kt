/*
 * Disconnects the given subscriber connection when invoked and keeps no state of its own.
 */
package net.evvotec.anymeeting.janus.janus.rtc

import app.call.SubscriberRtcPeerConnection

/**
 * Coroutine that disconnects a subscriber connection
 */
internal class StopIncomingConnectionCoroutine(
    private val connection: SubscriberRtcPeerConnection
) {
    suspend operator fun invoke() {
        connection.disconnect()
    }
}
