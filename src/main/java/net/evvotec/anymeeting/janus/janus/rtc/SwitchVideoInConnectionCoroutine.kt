/*
 * Reuses an existing subscriber connection for another attendee. The client's config manager moves
 * the subscription config from the old attendee id to the new one.
 */
package net.evvotec.anymeeting.janus.janus.rtc

import app.call.SubscriberRtcPeerConnection
import app.meeting.model.Attendee

internal class SwitchVideoInConnectionCoroutine(
    private val connectionClient: RtcConnectionClientFS,
    private val attendee: Attendee,
    private val fromAttendeeId: Long,
    private val videoInConnection: SubscriberRtcPeerConnection
) {

    suspend operator fun invoke() {
        with(connectionClient) {
            logger.log("switch VideoInConnection attendee = $attendee from = $fromAttendeeId")
            val newConfig =
                videoSubscriberConfigManager.migrateSubscriber(fromAttendeeId, attendee.attendeeId)
            // The connection switches to the new attendee's id and feed using the migrated config.
            videoInConnection.switchVideo(attendee.attendeeId, attendee.feedId, newConfig)
        }
    }
}
