/*
 * Logs the first RTP packet of each media type on a publisher, SIP or subscriber peer connection.
 * For SIP and subscriber owners it also stops a first-frame analytics trace. Each constructor sets
 * kind to match its owner's type, and onFirstPacketReceived casts owner back by that kind, so the
 * two must always agree.
 */
package app.call

import app.logging.Logger
import app.meeting.rtc.MeetingAnalytics
import org.webrtc.MediaStreamTrack
import org.webrtc.RtpReceiver

class FirstPacketObserver : RtpReceiver.Observer {
    /**
     * Set to 0 for a publisher owner, 1 for SIP and 2 for a subscriber.
     */
    @JvmField
    val kind: Int

    @JvmField
    val owner: Any

    constructor(owner: PublisherRtcPeerConnection) {
        kind = 0
        this.owner = owner
    }

    constructor(owner: SipRtcPeerConnection) {
        kind = 1
        this.owner = owner
    }

    internal constructor(owner: SubscriberRtcPeerConnection) {
        kind = 2
        this.owner = owner
    }

    override fun onFirstPacketReceived(mediaType: MediaStreamTrack.MediaType) {
        when (kind) {
            0 -> {
                val peer = owner as PublisherRtcPeerConnection
                peer.logger.log("First packet received: ${mediaType.name}")
            }
            1 -> {
                val sip = owner as SipRtcPeerConnection
                sip.logger.log("First packet received: ${mediaType.name}")
                // Traces are only stopped when an analytics listener is set.
                if (MeetingAnalytics.listener != null) {
                    MeetingAnalytics.stopTrace("audioConnectFirstFrame")
                }
            }
            else -> {
                val subscriber = owner as SubscriberRtcPeerConnection
                subscriber.logger.log("First packet received: ${mediaType.name}")
                if (MeetingAnalytics.listener != null) {
                    val feedIdValue = subscriber.feedId
                    // Screen-share subscribers stop one content trace, while other subscribers
                    // stop a video trace keyed by their feed id, so each feed's trace ends
                    // separately.
                    if (subscriber.isScreenSharePlugin) {
                        MeetingAnalytics.stopTrace("contentVideoConnectFirstFrame")
                    } else {
                        MeetingAnalytics.stopTrace("videoConnectFirstFrame", feedIdValue.toString())
                    }
                }
            }
        }
    }
}
