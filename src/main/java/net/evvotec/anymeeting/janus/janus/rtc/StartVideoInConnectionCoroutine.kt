/*
 * Starts a subscriber video connection for an attendee, logging through the client and connecting
 * with a VideoConnectionCallback wrapped around that same connection.
 */
package net.evvotec.anymeeting.janus.janus.rtc

import app.call.SubscriberRtcPeerConnection
import app.meeting.model.Attendee

internal class StartVideoInConnectionCoroutine(
    private val connectionClient: RtcConnectionClientFS,
    private val attendee: Attendee,
    private val videoInConnection: SubscriberRtcPeerConnection
) {

    suspend operator fun invoke() {
        with(connectionClient) {
            logger.log("start VideoInConnection attendee = $attendee")
            videoInConnection.connect(VideoConnectionCallback(videoInConnection))
        }
    }
}
