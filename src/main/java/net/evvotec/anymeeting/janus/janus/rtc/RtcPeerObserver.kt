/*
 * Maps WebRTC ICE connection and gathering states to the app's ConnectionState through
 * setPeerState. Subclasses may override setPeerState to react to changes, and they must call super
 * so that the stored state stays current for the duplicate check. Subclasses supply
 * onGatheringComplete and sendIceCandidate. The remaining callbacks only log.
 */
package net.evvotec.anymeeting.janus.janus.rtc

import meeting.error2.PeerConnectionException
import app.logging.LogManager
import app.logging.Logger
import app.janus.model.ConnectionState
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

abstract class RtcPeerObserver(
    tag: String,
    sourceLogger: Logger
) : PeerConnection.Observer {
    private val logger: Logger = LogManager.copyLogger(sourceLogger).apply {
        source = "PeerConnectionObserver"
        category = "Media connection $tag"
    }
    /**
     * Holds the last state given to setPeerState and is null before the first one. It serves only
     * to suppress a repeated CONNECTED or RECONNECTED report.
     */
    private var peerState: ConnectionState? = null
    /**
     * Set at the first CONNECTED or COMPLETED event and never cleared. Every later successful
     * connection therefore reports RECONNECTED.
     */
    private var connected = false

    open fun setPeerState(
        peerState: ConnectionState,
        exception: PeerConnectionException? = null
    ) {
        this.peerState = peerState
    }

    abstract fun onGatheringComplete()
    abstract fun sendIceCandidate(iceCandidate: IceCandidate)

    override fun onSignalingChange(p0: PeerConnection.SignalingState?) {
        logger.debug("onSignalingChange $p0")
    }

    override fun onIceConnectionChange(p0: PeerConnection.IceConnectionState?) {
        logger.debug("onIceConnectionChange $p0")
        when (p0) {
            PeerConnection.IceConnectionState.DISCONNECTED -> {
                setPeerState(ConnectionState.DISCONNECTED)
            }
            // Only this case passes an exception; the other states use the null default.
            PeerConnection.IceConnectionState.FAILED -> {
                setPeerState(
                    ConnectionState.ERROR,
                    PeerConnectionException(PeerConnectionException.PeerErrorType.ICE_CONNECT_ERROR)
                )
            }
            // CHECKING and gathering both map to CONNECTING, so CONNECTING can be set twice in a
            // row.
            PeerConnection.IceConnectionState.CHECKING -> {
                setPeerState(ConnectionState.CONNECTING)
            }
            PeerConnection.IceConnectionState.CONNECTED,
            PeerConnection.IceConnectionState.COMPLETED -> {
                // Example: CONNECTED followed by COMPLETED sets nothing the second time.
                // DISCONNECTED followed by CONNECTED, with connected already true, sets
                // RECONNECTED.
                if (peerState !in arrayOf(
                        ConnectionState.RECONNECTED,
                        ConnectionState.CONNECTED
                    )
                ) {
                    if (connected) setPeerState(ConnectionState.RECONNECTED) else setPeerState(
                        ConnectionState.CONNECTED
                    )
                }
                connected = true
            }
            else -> {
                // Ignore other states
            }
        }
    }

    override fun onIceConnectionReceivingChange(p0: Boolean) {
        logger.debug("onIceConnectionReceivingChange $p0")
    }

    override fun onIceGatheringChange(p0: PeerConnection.IceGatheringState?) {
        logger.debug("iceGatheringState $p0")
        when (p0) {
            // Completion of gathering leaves the peer state unchanged.
            PeerConnection.IceGatheringState.COMPLETE -> onGatheringComplete()
            PeerConnection.IceGatheringState.GATHERING -> {
                setPeerState(ConnectionState.CONNECTING)
            }
            else -> {
                // Ignore other states
            }
        }
    }

    override fun onIceCandidate(iceCandidate: IceCandidate) {
        logger.debug("iceCandidate $iceCandidate")
        // Each candidate is forwarded as soon as it arrives, without waiting for gathering to
        // finish.
        sendIceCandidate(iceCandidate)
    }

    override fun onIceCandidatesRemoved(p0: Array<out IceCandidate>?) {
        logger.debug("onIceCandidatesRemoved $p0")
    }

    override fun onAddStream(mediaStream: MediaStream) {
        logger.debug("onAddStream $mediaStream")
    }

    override fun onRemoveStream(p0: MediaStream?) {
        logger.debug("onRemoveStream $p0")
    }

    override fun onDataChannel(p0: DataChannel?) {
        logger.debug("onDataChannel ${p0?.state()}, ${p0?.label()}, $p0")
    }

    override fun onRenegotiationNeeded() {
        logger.debug("onRenegotiationNeeded")
    }

    override fun onAddTrack(p0: RtpReceiver?, p1: Array<out MediaStream>?) {
        logger.debug("onAddTrack $p1")
    }
}
