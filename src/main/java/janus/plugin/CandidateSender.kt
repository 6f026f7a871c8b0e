/*
 * Turns the peer's ICE callbacks into Candidate events for a subclass to deliver through
 * sendEvent. Each gathered candidate is copied field by field, and the end of gathering is
 * signalled by sending a null candidate.
 */
package janus.plugin

import app.logging.Logger
import janus.plugin.Candidate
import net.evvotec.anymeeting.janus.janus.rtc.RtcPeerObserver
import org.webrtc.IceCandidate

internal abstract class CandidateSender(
    tag: String,
    sourceLogger: Logger
) : RtcPeerObserver(tag, sourceLogger) {

    override fun onGatheringComplete() {
        sendEvent(null)
    }

    override fun sendIceCandidate(iceCandidate: IceCandidate) {
        sendEvent(
            Candidate(
                iceCandidate.sdp,
                iceCandidate.sdpMid,
                iceCandidate.sdpMLineIndex,
                null
            )
        )
    }

    abstract fun sendEvent(candidate: Candidate?)
}
