/*
 * Turns the peer's ICE callbacks into Janus trickle messages tagged with the stored plugin data,
 * which a subclass delivers through sendEvent. The end of gathering becomes a completed-trickle
 * message rather than a null candidate.
 */
package janus.plugin

import app.logging.Logger
import janus.PluginData
import janus.message.JanusCompletedTrickleMessage
import janus.message.JanusMessage
import janus.message.JanusTrickleMessage
import net.evvotec.anymeeting.janus.janus.rtc.RtcPeerObserver
import org.webrtc.IceCandidate

internal abstract class SessionCandidateSender(
    private val pluginData: PluginData,
    tag: String,
    sourceLogger: Logger
) : RtcPeerObserver(tag, sourceLogger) {

    override fun onGatheringComplete() {
        sendEvent(JanusCompletedTrickleMessage(true, pluginData))
    }

    override fun sendIceCandidate(iceCandidate: IceCandidate) {
        // Every occurrence of "candidate:" is removed from the SDP line, not only a leading one,
        // before it goes into the trickle message.
        val candidate = iceCandidate.sdp.replace("candidate:", "")
        sendEvent(JanusTrickleMessage(candidate, iceCandidate.sdpMid, iceCandidate.sdpMLineIndex, pluginData))
    }

    abstract fun sendEvent(message: JanusMessage)
}
