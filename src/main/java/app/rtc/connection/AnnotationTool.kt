/*
 * Answers a remote annotation offer with a WebRTC peer connection and carries text messages to the
 * other side over a data channel. handleOffer builds the connection and channel, applies the offer
 * as the remote description and asks for an answer; SdpCreateObserver passes the answer to
 * handleAnswerCreated, which applies it locally, sends it through connectionListener and then
 * applies ICE candidates that arrived too early. Every state change goes through setState to
 * stateListener. CONNECTED comes only from DataChannelObserver once the channel opens, and
 * disconnect cancels that pending report, disposes the connection and ends in DISPOSED.
 */
package app.rtc.connection

import annotation.signaling.AnnotationIceCandidate
import annotation.signaling.AnnotationOffer
import annotation.signaling.AnnotationOfferAnswer
import annotation.signaling.AnnotationOfferResponse
import app.logging.LogManager
import app.logging.Logger
import janus.plugin.CandidateSender
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import meeting.error2.PeerConnectionException
import meeting.error2.PeerConnectionException.PeerErrorType
import net.evvotec.anymeeting.janus.janus.rtc.JanusRtcClient
import net.evvotec.anymeeting.janus.janus.rtc.RtpStatisticsObserver
import net.evvotec.anymeeting.janus.janus.rtc.SdpLoggingObserver
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import janus.plugin.Candidate
import app.janus.model.ConnectionState
import app.janus.model.PeerConfiguration
import java.nio.ByteBuffer
import java.util.Locale

/**
 * Implements RtpStatisticsListener; its bitrate and sending callbacks only write to the log.
 */
class AnnotationTool(
        private val config: PeerConfiguration,
        private val connectionListener: JanusRtcClient,
        private val stateListener: AnnotationStateListener
) : RtpStatisticsObserver.RtpStatisticsListener {

    /**
     * Internal so DataChannelObserver can log under the same tag.
     */
    internal val logger: Logger = LogManager.createLogger("AnnotationRtcPeerConnection", "Node socket")

    private var peerConnection: PeerConnection? = null
    /**
     * Read by DataChannelObserver to check the channel state; only this class assigns it.
     */
    internal var dataChannel: DataChannel? = null
        private set
    /**
     * Starts as DISPOSED, so isAlive is false until handleOffer sets CONNECTING.
     */
    private var peerState = ConnectionState.DISPOSED
    private var penColor = "#F00"
    private var offerResponse: AnnotationOfferResponse? = null
    /**
     * Holds the delayed CONNECTED report started by DataChannelObserver; disconnect cancels it so
     * it cannot fire after disposal.
     */
    internal var job: Job? = null

    /**
     * Candidates that arrive before a remote description exists, kept in arrival order.
     */
    private var pendingIceCandidates = mutableListOf<Candidate>()


    fun handleOffer(offerResponse: AnnotationOfferResponse, penColor: String) {
        this.penColor = penColor
        this.offerResponse = offerResponse
        // With a null offer only the color and response are stored; no connection is built and the
        // state stays unchanged.
        offerResponse.offer?.let {
            // Must come before the isAlive checks: the initial DISPOSED state would otherwise make
            // both checks skip all the work.
            setState(ConnectionState.CONNECTING, null)
            if (!isAlive()) {
                logger.warn("initPeerConnection aborting operation. Connection already destroyed")
            } else {
                logger.log("initPeerConnection")
                peerConnection = config.factory.createPeerConnection(config.rtcConfiguration, PeerStateListener("AnnotationRtcSubscriber", connectionListener))


                // The label includes the initiator attendant id, so a null id gives a label ending
                // in "null".
                dataChannel = peerConnection?.createDataChannel("annotationChannel${this.offerResponse?.initiatorAttendantId}", DataChannel.Init())
                dataChannel?.registerObserver(DataChannelObserver(this))
            }

            val sdpOffer = it.sdp

            // All three flags are "false": the answer receives no audio or video and asks for no
            // ICE restart, so only the data channel is negotiated.
            val sdpConstraints = MediaConstraints()
            sdpConstraints.mandatory.add(
                    MediaConstraints.KeyValuePair("OfferToReceiveAudio", false.toString().lowercase(Locale.ROOT))
            )
            sdpConstraints.mandatory.add(
                    MediaConstraints.KeyValuePair("OfferToReceiveVideo", false.toString().lowercase(Locale.ROOT))
            )
            sdpConstraints.mandatory.add(
                    MediaConstraints.KeyValuePair("IceRestart", false.toString().lowercase(Locale.ROOT))
            )

            if (isAlive()) {
                // The offer has to be the remote description before an answer can be created, so
                // this call comes first.
                peerConnection?.setRemoteDescription(SdpSetObserver("localSetRemote"),
                        SessionDescription(SessionDescription.Type.OFFER, sdpOffer))
                peerConnection?.createAnswer(SdpCreateObserver("localCreateAnswer"), sdpConstraints)
            } else {
                logger.warn("onOfferReceived Aborting operation. Connection already destroyed")
            }
        }

    }

    /**
     * Turns low-level peer states into this tool's states and sends local ICE candidates to the
     * remote side.
     */
    private inner class PeerStateListener(tag: String, private val callback: JanusRtcClient) : CandidateSender(tag, logger) {
        override fun setPeerState(peerState: ConnectionState, error: PeerConnectionException?) {
            super.setPeerState(peerState, error)
            logger.log("Annotation onPeerStateChange $peerState", error)
            when {
                // A drop while CONNECTED or RECONNECTED is reported as an ICE connect error
                // instead of a plain DISCONNECTED.
                peerState === ConnectionState.DISCONNECTED && isActive() -> {
                    setState(
                            ConnectionState.ERROR, PeerConnectionException(
                            PeerErrorType.ICE_CONNECT_ERROR
                    )
                    )
                }
                // CONNECTED from the peer is ignored, because DataChannelObserver reports it once
                // the channel is open; any other state, including DISCONNECTED while not active,
                // passes through as is.
                peerState !== ConnectionState.CONNECTED -> {
                    setState(peerState, error)
                }
            }
        }

        override fun sendEvent(candidate: Candidate?) {
            // Viewer id comes before initiator id here, the reverse of the order used in the
            // answer message; a null candidate is wrapped as it is.
            val data = AnnotationIceCandidate(candidate, offerResponse?.viewerAttendantId, offerResponse?.initiatorAttendantId)
            callback.sendMessage("sa-new-ice-candidate", data)
        }
    }

    /**
     * Any failure to apply a description moves the tool to ERROR with an UNKNOWN error type.
     */
    private inner class SdpSetObserver(tag: String) : SdpLoggingObserver(logger, tag) {
        override fun onSetFailure(error: String?) {
            super.onSetFailure(error)
            val peerError = PeerErrorType.UNKNOWN
            val msg = "Sdp set fail: $error"
            setState(
                    ConnectionState.ERROR,
                    PeerConnectionException(peerError, msg)
            )
        }
    }


    private inner class SdpCreateObserver(tag: String) : SdpLoggingObserver(logger, tag) {
        override fun onCreateFailure(error: String?) {
            super.onCreateFailure(error)
            val peerError = PeerErrorType.UNKNOWN
            val msg = "Sdp create fail: $error"
            setState(
                    ConnectionState.ERROR,
                    PeerConnectionException(peerError, msg)
            )
        }

        /**
         * An answer that arrives after DISCONNECTED or DISPOSED is dropped without being applied
         * or sent.
         */
        override fun onCreateSuccess(sdp: SessionDescription) {
            super.onCreateSuccess(sdp)
            if (isAlive()) {
                handleAnswerCreated(sdp)
            }
        }
    }

    private fun handleAnswerCreated(sdp: SessionDescription) {
        logger.log("onAnswerCreated")
        // Applying the answer is asynchronous; the answer is sent to the remote side without
        // waiting for it to finish.
        peerConnection?.setLocalDescription(SdpLoggingObserver(logger, "onAnswerCreated"), sdp)
        connectionListener.sendMessage("sa-answer-created",
                AnnotationOfferAnswer(penColor, AnnotationOffer(sdp.description, sdp.type.canonicalForm()),
                        offerResponse?.initiatorAttendantId, offerResponse?.viewerAttendantId))
        // Buffered candidates are applied only once both descriptions are present; each one goes
        // through addIceCandidate, which now applies it directly.
        if (peerConnection?.localDescription != null && peerConnection?.remoteDescription != null) {
            logger.log("addDelayedIceCandidates size: " + pendingIceCandidates.size)
            while (pendingIceCandidates.size > 0 && peerConnection?.remoteDescription != null) {
                addIceCandidate(pendingIceCandidates.removeAt(0))
            }
        }
    }


    /**
     * Only CONNECTED and RECONNECTED count as active; PeerStateListener uses this to decide
     * whether a drop is an error.
     */
    override fun isActive(): Boolean {
        val states = arrayOf(
                ConnectionState.CONNECTED,
                ConnectionState.RECONNECTED
        )
        return peerState in states
    }

    fun addIceCandidate(candidate: Candidate?) {
        // A null candidate is ignored.
        candidate ?: return
        if (peerConnection?.remoteDescription == null) {
            // No remote description yet: keep the candidate until the answer has been created.
            pendingIceCandidates.add(candidate)
            logger.log("Save delayed ice candidate rt: $candidate")
        } else {
            // A missing sdpMLineIndex defaults to 0.
            val iceCandidate = IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex ?: 0, candidate.candidate)
            val rt = peerConnection?.addIceCandidate(iceCandidate)
            logger.log("Adding ice candidate rt: $rt $iceCandidate")
        }
    }

    /**
     * Any other transition, including a repeat of the current state, is stored and forwarded to
     * stateListener.
     */
    internal fun setState(newState: ConnectionState, error: PeerConnectionException?) {
        // Errors arriving after disposal are not reported.
        if (newState == ConnectionState.ERROR && peerState == ConnectionState.DISPOSED) {
            return
        }
        peerState = newState
        logger.log("setState $peerState", error)
        stateListener.onStateChanged(newState, error)
    }

    override fun onBitrateUpdated(bitrate: Double) {
        logger.debug("stats: $bitrate kb/s")
    }

    override fun onSendingChanged(receiving: Boolean) {
        logger.log("onReceivingStateChanged $receiving")
    }

    /**
     * ERROR and CONNECTING still count as alive; only DISCONNECTED and DISPOSED stop further
     * setup.
     */
    private fun isAlive(): Boolean {
        return peerState != ConnectionState.DISCONNECTED && peerState != ConnectionState.DISPOSED
    }

    suspend fun disconnect() {
        // Without a connection nothing happens, so the state is not moved to DISPOSED.
        if (peerConnection == null) return
        job?.cancel()

        coroutineScope {
            peerConnection?.dispose()
            peerConnection = null
        }

        setState(ConnectionState.DISPOSED, null)
    }

    fun sendMessage(message: String) {
        if (peerConnection == null || dataChannel == null) return
        logger.log("Send message to data channel : $message")
        val data = message.toByteArray(Charsets.UTF_8)
        val buffer = ByteBuffer.wrap(data)
        // The UTF-8 bytes go out as a text frame (binary = false); with no connection or channel
        // the message is dropped silently.
        dataChannel?.send(DataChannel.Buffer(buffer, false))
    }


}
