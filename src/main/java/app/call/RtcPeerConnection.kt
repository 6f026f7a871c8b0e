/*
 * Wraps a WebRTC PeerConnection tied to a Janus plugin handle, tracks a ConnectionState and
 * reports each change to an optional StateListener. connect attaches the plugin through the
 * callback client and treats the attach as successful only if a handle id exists and the
 * connection is still alive afterwards. Remote offers from renegotiation events are set and
 * answered, and created local descriptions go to the subclass through onLocalDescription. Trickle
 * candidates that arrive before a remote description exists are queued and replayed after each
 * successful set. restart runs disconnect and then connect while keeping the listener, and most
 * SDP and request operations are skipped once the state is DISCONNECTED or DISPOSED.
 */
package app.call

import app.janus.event.JanusEvent
import app.janus.event.RenegotiationPluginEvent
import app.janus.event.TricklePluginEvent
import app.janus.model.AudioStatus
import app.janus.model.AudioStatus.DISABLED
import app.janus.model.ConnectionState
import app.janus.model.ConnectionState.CONNECTED
import app.janus.model.ConnectionState.CONNECTING
import app.janus.model.ConnectionState.DISCONNECTED
import app.janus.model.ConnectionState.DISPOSED
import app.janus.model.ConnectionState.ERROR
import app.janus.model.ConnectionState.RECONNECTED
import app.janus.model.PeerConfiguration
import janus.PluginData
import app.logging.LogManager
import app.signaling.janus.JSEP as Jsep
import janus.message.JanusMessage
import janus.response.ResultData
import kotlinx.coroutines.coroutineScope
import meeting.error2.PeerConnectionException
import net.evvotec.anymeeting.janus.janus.rtc.JanusRtcClient
import net.evvotec.anymeeting.janus.janus.rtc.RtcDataChannelListener
import net.evvotec.anymeeting.janus.janus.rtc.SdpLoggingObserver
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription

/**
 * Subclasses supply the log tag, the media constraints and the handling of local descriptions, and
 * this class drives attach, detach, SDP exchange and ICE candidate queuing.
 */
abstract class RtcPeerConnection(
    internal val callback: JanusRtcClient,
    private val handleType: String,
    val peerId: String,
    peerConfig: PeerConfiguration,
) : RtcDataChannelListener {

    /**
     * Incremented by each restart that is not cancelled and reset to 0 by setState on CONNECTED or
     * RECONNECTED, so it counts restarts since the last successful connection.
     */
    var restartCount = 0
        private set

    /**
     * Starts as DISPOSED, so restart is refused before the first connect and disconnect is a
     * no-op.
     */
    var state: ConnectionState = DISPOSED
        private set(value) {
            field = value
        }

    /**
     * connect treats a non-null handleId after attachSession as proof that the plugin attached.
     */
    val peerInfo: PluginData = PluginData(peerConfig.pluginName, peerConfig.sessionId)
    var audioState = DISABLED
    internal val logger = LogManager.getLogger("RtcPeerConnection", "Meeting connection")
        get() = field

    // Trickle candidates received before the remote description was set
    private val delayedIceCandidates = ArrayList<TricklePluginEvent>()

    abstract val logTag: String

    /**
     * Every use goes through a safe call, so SDP, candidate, sender and receiver operations do
     * nothing while this is null.
     */
    var peerConnection: PeerConnection? = null

    var isVideoEnabled = false

    /**
     * Set by connect and cleared by disconnect unless clearListener is false, which is how restart
     * keeps the same listener.
     */
    protected var listener: StateListener? = null
        private set

    /**
     * notifyRestartListener calls onReady only when the registered listener implements this
     * interface.
     */
    interface AttachListener : StateListener {
        fun onReady()
    }

    interface StateListener {
        fun  onStateChanged(state: ConnectionState, audioState: AudioStatus, error: PeerConnectionException?)
    }

    protected fun isInActiveState(): Boolean {
        return state.isActive()
    }

    protected fun hasPeerInfo(): Boolean {
        return peerInfo.handleId != null
    }

    /**
     * CONNECTING, CONNECTED, RECONNECTED and ERROR all count as alive here, so operations are only
     * refused after a disconnect or dispose.
     */
    protected fun isConnectionAlive(): Boolean {
        return state != DISCONNECTED && state != DISPOSED
    }

    protected fun notifyStateListener(){
        listener?.onStateChanged(state, audioState, null)
    }

    protected fun notifyRestartListener() {
        (listener as? AttachListener)?.onReady()
    }

    open suspend fun connect(listener: StateListener?) {
        this.listener = listener
        setState(CONNECTING)

        // If the handle id is still null when this returns, or the state has meanwhile become
        // DISCONNECTED or DISPOSED, the attach counts as failed.
        callback.attachSession(peerInfo, handleType, this)

        if (hasPeerInfo() && isConnectionAlive()) {
            return
        }
        logger.warn("connect: Aborting operation. Connection already destroyed")
        // If the state is already DISPOSED, setState ignores this ERROR and the connection stays
        // disposed, but the plugin is still detached.
        setState(ERROR,
            PeerConnectionException(PeerConnectionException.PeerErrorType.ATTACH_PLUGIN_FAILED))

        callback.detachPlugin(peerInfo)
    }

    /**
     * The state passed in is what the listener sees last, because it is set before the listener is
     * cleared.
     */
    open suspend fun disconnect(
        state: ConnectionState = ConnectionState.DISPOSED,
        clearListener: Boolean = true
    ) {
        logger.debug("disconnect")
        // A second disconnect after disposal returns here, but restart's disconnect with
        // CONNECTING leaves the state alive, so a later disconnect still runs fully.
        if (this.state == DISPOSED) {
            return
        }

        setState(state)
        if (clearListener) {
            this.listener = null
        }
        callback.detachPlugin(peerInfo)

        // coroutineScope returns only after every child coroutine started inside it has finished,
        // so disconnect waits for the local peer disposal.
        coroutineScope { SafeDisposeLocalPeer(this, this@RtcPeerConnection).safeDisposeLocalPeer() }
    }

    open suspend fun restart() {
        if (state == DISPOSED) {
            logger.debug("full restart canceled. Requested while in $state state")
            return
        }

        logger.debug("full restart")
        // CONNECTING instead of DISPOSED keeps connect from being blocked, and false keeps the
        // listener so connect can register it again.
        disconnect(CONNECTING, false)
        connect(listener)
        restartCount++
    }

    abstract fun onLocalDescription(sdp: SessionDescription)

    fun handleAnswer(jsep: Jsep) {
        if (isConnectionAlive()) {
            // The JSEP type string is mapped through its canonical form, so "answer" becomes
            // SessionDescription.Type.ANSWER.
            val sessionDescription = SessionDescription(SessionDescription.Type.fromCanonicalForm(jsep.type), jsep.sdp)
            peerConnection?.setRemoteDescription(LocalSetObserver("localSetRemote"), sessionDescription)
        } else {
            logger.warn("onAnswerReceived Aborting operation. Connection already destroyed")
        }
    }

    /**
     * The base version only moves the state to CONNECTING and notifies the listener.
     */
    open suspend fun iceRestart() {
        logger.debug("iceRestart")
        setState(CONNECTING)
    }

    /**
     * On success, the answer created here reaches onLocalDescription through LocalCreateObserver,
     * and the successful set also flushes the queued candidates.
     */
    protected fun handleOffer(sdp: String, mediaConstraints: MediaConstraints) {
        if (isConnectionAlive()) {
            peerConnection?.setRemoteDescription(LocalSetObserver("localSetRemote"), SessionDescription(SessionDescription.Type.OFFER, sdp))
            peerConnection?.createAnswer(LocalCreateObserver("localCreateAnswer"), mediaConstraints)
        } else {
            logger.warn("onOfferReceived Aborting operation. Connection already destroyed")
        }
    }

    /**
     * An IllegalStateException from the track is logged and swallowed, so toggling never throws to
     * the caller.
     */
    protected fun setTrackEnabled(track: MediaStreamTrack, enabled: Boolean) {
        try {
            track.setEnabled(enabled)
        } catch (e: IllegalStateException) {
            logger.warn("Failed set enable=$enabled for $track", e)
        }
    }
    /**
     * Toggles both the outgoing and the incoming track of the transceiver, skipping whichever side
     * has no track.
     */
    protected fun setTransceiverEnabled(transceiver: RtpTransceiver, enabled: Boolean) {
        transceiver.sender?.track()?.let { track -> setTrackEnabled(track, enabled) }
        transceiver.receiver?.track()?.let { track -> setTrackEnabled(track, enabled) }
    }

    /**
     * Requests made after disconnect or dispose are dropped with a warning.
     */
    protected fun sendRequest(request: JanusMessage) {
        if (isConnectionAlive()) {
            callback.detach(request)
        } else {
            logger.warn("sendJanusRequest Connection already destroyed. Aborting operation $request")
        }
    }

    /**
     * If the connection is not alive, the listener is called at once with an UNKNOWN
     * PeerConnectionException and null data, and its Boolean result is ignored.
     */
    protected fun <T> sendRequestWithResult(request: JanusMessage, type: Class<T>,
                                            listener: (ResultData<T>?, T?, Exception?) -> Boolean) {
        if (isConnectionAlive()) {
            callback.subscribeToEvents(request, type, listener)
        } else {
            logger.debug("sendJanusRequest Connection already destroyed. Aborting operation $request")
            listener(null, null, PeerConnectionException(PeerConnectionException.PeerErrorType.UNKNOWN,
                "Connection already destroyed"))
        }
    }

    /**
     * The listener is told about every call, even when the state does not change, and an ERROR
     * arriving after disposal is dropped so a late failure cannot revive a disposed connection.
     */
    internal fun setState(state: ConnectionState, error: PeerConnectionException? = null) {
        if (state == ERROR && this.state == DISPOSED) {
            return
        }

        this.state = state
        logger.debug("setState $state", error)
        listener?.onStateChanged(state, audioState, error)
        if (state == CONNECTED || state == RECONNECTED) {
            restartCount = 0
        }
    }

    protected fun clearListener(listener: StateListener?){
        this.listener = null
    }

    /**
     * Create failures move the state to ERROR, and a successful description is passed on only
     * while the connection is alive.
     */
    private inner class LocalCreateObserver(tag: String): SdpLoggingObserver(logger, tag) {
        override fun onCreateFailure(error: String?) {
            super.onCreateFailure(error)
            setState(ERROR, PeerConnectionException(PeerConnectionException.PeerErrorType.UNKNOWN, "Sdp create fail: $error"))
        }

        override fun onCreateSuccess(sdp: SessionDescription) {
            super.onCreateSuccess(sdp)
            if (isConnectionAlive()) {
                onLocalDescription(sdp)
            }
        }
    }

    /**
     * A failed remote set moves the state to ERROR, and a successful one replays the candidates
     * that were queued before the remote description existed.
     */
    private inner class LocalSetObserver(tag: String) : SdpLoggingObserver(logger, tag) {
        override fun onSetFailure(error: String?) {
            super.onSetFailure(error)
            setState(ERROR, PeerConnectionException(PeerConnectionException.PeerErrorType.UNKNOWN, "Sdp set fail: $error"))
        }

        override fun onSetSuccess() {
            super.onSetSuccess()
            flushDelayedIceCandidates()
        }
    }

    /**
     * Candidates are replayed in arrival order, and because each one is handled while a remote
     * description exists, onDataChannelMessage adds it instead of queuing it again.
     */
    protected fun flushDelayedIceCandidates() {
        logger.debug("addDelayedIceCandidates size: ${delayedIceCandidates.size}")
        while (delayedIceCandidates.size > 0 && peerConnection?.remoteDescription != null) {
            onDataChannelMessage(delayedIceCandidates.removeAt(0))
        }
    }

    /**
     * Trickle events are queued or added as ICE candidates, offer-type renegotiation events are
     * answered, and other events are ignored.
     */
    override fun onDataChannelMessage(pluginEvent: JanusEvent) {
        if (pluginEvent is TricklePluginEvent) {
            if (peerConnection?.remoteDescription == null) {
                logger.debug("onPluginEvent delayed adding")
                delayedIceCandidates.add(pluginEvent)
                return
            }

            // A trickle event whose candidate string is null adds nothing.
            if (pluginEvent.candidate.candidate != null) {
                val iceCandidate = IceCandidate(pluginEvent.candidate.sdpMid,
                    pluginEvent.candidate.sdpMLineIndex ?: 0, pluginEvent.candidate.candidate)
                logger.debug("onPluginEvent added: ${peerConnection?.addIceCandidate(iceCandidate)} candidate: $iceCandidate")
            }
        } else if (pluginEvent is RenegotiationPluginEvent) {
            // Only JSEP offers are answered, always with constraints built with video enabled.
            pluginEvent.jsep?.takeIf { it.type == "offer" }?.let { offer ->
                logger.debug("onRenegotiationNeeded ${offer.sdp}")
                handleOffer(offer.sdp, createMediaConstraints(true))
            }
        }
    }

    abstract fun createMediaConstraints(withVideo: Boolean = false): MediaConstraints

    /**
     * Appends to the mandatory list, so calling it twice adds duplicate keys; for example
     * videoReceive=true and audioReceive=false give OfferToReceiveAudio "false",
     * OfferToReceiveVideo "true" and IceRestart "false".
     */
    protected fun MediaConstraints.addOfferConstraints(videoReceive: Boolean,
                                                       audioReceive: Boolean,
                                                       iceRestart: Boolean = false): MediaConstraints {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", audioReceive.toBoolString()))
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", videoReceive.toBoolString()))
        mandatory.add(MediaConstraints.KeyValuePair("IceRestart", iceRestart.toBoolString()))
        return this
    }

    private fun Boolean.toBoolString(): String {
        return if (this) "true" else "false"
    }
    
    protected fun createOffer(mediaConstraints: MediaConstraints) {
        if (isConnectionAlive()) {
            peerConnection?.createOffer(LocalCreateObserver("localCreateOffer"), mediaConstraints)
        } else {
            logger.warn("createOffer Aborting operation. Connection already destroyed")
        }
    }
    
    /**
     * Matches the id against each receiver's track kind, such as "audio", and drops receivers
     * without a track; it returns null in a wrong state, or an empty list if an
     * IllegalStateException is thrown.
     */
    protected fun getReceivers(id: String): List<RtpReceiver>? {
        return try {
            if (state.isConnected() || state.isActive()) {
                peerConnection?.receivers?.filter { rtpReceiver -> rtpReceiver.track()?.kind() == id }
            } else {
                logger.warn("failed to get receivers - wrong state $state")
                null
            }
        } catch (e: IllegalStateException) {
            logger.warn("failed to get receivers in state $state", e)
            emptyList()
        }
    }

    /**
     * A null kind returns all senders unfiltered, and failures are handled as in getReceivers.
     */
    protected fun getSenders(kind: String?): List<RtpSender>? {
        return try {
            if (state.isConnected() || state.isActive()) {
                if (kind == null) {
                    peerConnection?.senders
                } else {
                    peerConnection?.senders?.filter { sender -> sender.track()?.kind() == kind }
                }
            } else {
                logger.warn("failed to get senders - wrong state $state")
                null
            }
        } catch (e: IllegalStateException) {
            logger.warn("failed to get senders in state $state", e)
            emptyList()
        }
    }

    override fun toString(): String {
        return "$logTag: $peerInfo, state = $state, audioStatus = $audioState, isVideoEnabled = $isVideoEnabled"
    }
}
