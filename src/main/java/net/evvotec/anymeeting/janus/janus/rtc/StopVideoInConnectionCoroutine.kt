/*
 * Disconnects the given subscriber video connection when invoked from a coroutine.
 */
package net.evvotec.anymeeting.janus.janus.rtc

import app.call.SubscriberRtcPeerConnection

internal class StopVideoInConnectionCoroutine(private val videoInConnection: SubscriberRtcPeerConnection) {

    suspend operator fun invoke() {
        videoInConnection.disconnect()
    }
}
