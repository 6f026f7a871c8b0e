/*
 * Drives a SIP audio call over Janus WebRTC. connect builds the peer connection with a local audio
 * track and a disabled placeholder video track, registers the SIP identity and, on success,
 * creates an offer. Each local description is altered, then sent as the initial call with X-AM-SFU
 * headers or, once callHandler is set, as an update. ConnectResponseHandler applies the answer or
 * records errors, and clearing callHandler turns the next ICE restart into a full restart. Mute
 * and room id changes can send a video room attach.
 */
package app.call

import app.meeting.rtc.OnceContinuation
import app.meeting.rtc.addNackFeedback
import app.meeting.rtc.preferCodec
import app.meeting.rtc.prioritizeH264
import app.janus.model.AudioStatus
import app.video.codec.CodecType
import app.janus.model.ConnectionState
import app.janus.model.PeerConfiguration
import app.call.model.sipAccount
import janus.PluginData
import app.signaling.janus.CallMessage
import app.signaling.janus.RegisterMessage
import app.signaling.janus.UpdateMessage
import app.videoroom.message.AttachVideoRoomMessage
import janus.message.JanusMessage
import janus.plugin.SessionCandidateSender
import janus.response.ResultData
import janus.response.ResultException
import meeting.error2.PeerConnectionException
import meeting.error2.PeerConnectionException.PeerErrorType
import net.evvotec.anymeeting.janus.janus.rtc.JanusRtcClient
import net.evvotec.anymeeting.janus.janus.rtc.SdpLoggingObserver
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription
import sip.result.SipCallResult
import kotlin.coroutines.suspendCoroutine

class SipRtcPeerConnection(
    private val config: PeerConfiguration,
    private var videoCodec: CodecType,
    peerId: String,
    callback: JanusRtcClient,
    private var muted: Boolean
) : RtcPeerConnection(callback, "sip", peerId, config) {

    /**
     * Built once in init as sip:user@domain from the SIP account; it is the call target.
     */
    private val sipUri: String
    /**
     * Non-null once the first call is sent; it chooses call versus update in onLocalDescription
     * and ICE versus full restart in iceRestart.
     */
    private var callHandler: ConnectResponseHandler? = null
    /**
     * Last room id given to setRoomId, reused by setMuted.
     */
    private var roomId: Long? = null

    override val logTag: String
        get() = "SipRtcPeerConnection ${peerInfo.handleId}"

    init {
        logger.source = "SipRtcPeerConnection"
        logger.category = "Audio"
        sipUri = with(config.sipAccount) { "sip:$user@$domain" }
    }

    override fun createMediaConstraints(isRestart: Boolean): MediaConstraints {
        return MediaConstraints().apply {
            // The restart flag does not change these constraints; only audioState does.
            addOfferConstraints(false, audioState.isEnabled)
        }
    }

    /**
     * Restarts ICE on the existing call, or restarts the whole connection when no call was placed yet.
     */
    override suspend fun iceRestart() {
        if (isInActiveState()) {
            logger.d("$this iceRestart cancelled. Already in progress")
            return
        }
        if (callHandler == null) {
            logger.d("$this no call handler. Triggering full restart")
            restart()
            return
        }
        // The new offer reaches onLocalDescription and, with callHandler set, goes out as an
        // UpdateMessage.
        super.iceRestart()
        val constraints = createMediaConstraints(true)
        createOffer(constraints)
    }

    override fun onLocalDescription(sdp: SessionDescription) {
        // The same altered SDP is set locally and sent, so both sides get the same codec
        // preferences.
        val offer = sdp.addNackFeedback()
            .preferCodec(videoCodec)
            .prioritizeH264()
        peerConnection?.setLocalDescription(SdpLoggingObserver(logger, "onOfferCreated"), offer)

        if (callHandler != null) { // call already placed: send the new offer as an update
            sendRequest(UpdateMessage(offer, peerInfo))
        } else {
            // Stored before sending, so any later offer goes out as an update instead of a second
            // call.
            val handler = ConnectResponseHandler()
            callHandler = handler
            sendRequestWithResult(
                CallMessage(
                    offer,
                    sipUri,
                    mutableMapOf<String, String>().apply {
                        // Space-separated flags, e.g. a host with audio muted sends "video host
                        // audio-mute video-mute"; video-mute is always present.
                        val sfuSettings = mutableListOf<String>().apply {
                            add("video")
                            if (config.sipAccount.isHost) {
                                add("host")
                            }
                            if (!audioState.isEnabled || !audioState.isUnmuted) {
                                add("audio-mute")
                            }
                            add("video-mute")
                        }
                        put("X-AM-SFU", sfuSettings.joinToString(" "))
                        // The ALID header is sent only when the account has one.
                        config.sipAccount.alid?.let { put("X-AM-SFU-ALID", it.toString()) }
                        put("X-AM-SFU-ATTID", config.sipAccount.attendeeId.toString())
                    },
                    peerInfo
                ),
                SipCallResult::class.java,
                handler
            )
        }

        // Sets networkPriority 3 on each encoding of each sender, then writes the parameters back.
        getSenders(null)
            ?.forEach {
                it.parameters?.let { params ->
                    params.encodings?.forEach { encoding ->
                        encoding.networkPriority = 3
                    }
                    it.setParameters(params)
                }
            }
    }

    fun setMuted(muted: Boolean) {
        // Only a real change resends; the attach goes out only when muted is now true.
        if (this.muted != muted) {
            this.muted = muted
            sendRoomUpdate(roomId)
        }
    }

    suspend fun setVideoCodec(codec: CodecType) {
        if (videoCodec != codec) {
            videoCodec = codec
            restart()
        }
    }

    fun setRoomId(roomId: Long?) {
        if (roomId != this.roomId) {
            // The new id is sent before it is stored; null sends nothing.
            sendRoomUpdate(roomId)
            this.roomId = roomId
        }
    }

    private fun sendRoomUpdate(roomId: Long?) {
        // Attach needs both a room id and muted true; unmuting sends no detach.
        if (roomId != null && muted) {
            sendRequest(AttachVideoRoomMessage(config.sipAccount.participantId, roomId, peerInfo))
        }
    }

    // Enables or disables every received audio track.
    fun setAudioMute(mute: Boolean) {
        logger.d("setAudioMute mute:$mute")
        getReceivers("audio")?.forEach { receiver ->
            receiver.track()?.let { track -> setTrackEnabled(track, !mute) }
        }
    }

    fun setMicMute(mute: Boolean) {
        // connect and the peer listener also read audioState to set track state.
        audioState = if (mute) AudioStatus.MUTED else AudioStatus.UNMUTED
        logger.d("setMicMute audioStatus:$audioState")
        getSenders("audio")?.forEach { sender ->
            sender.track()?.let { track -> setTrackEnabled(track, audioState.isUnmuted) }
        }
    }

    override suspend fun connect(listener: StateListener?) {
        super.connect(listener)
        logger.tag = ("handleId:${peerInfo.handleId}")
        logger.d("connect")

        // Gives up unless the base connect left the connection active.
        if (!isInActiveState()) {
            return
        }

        if (!isConnectionAlive()) {
            logger.w("initPeerConnection aborting operation. Connection already destroyed")
            return
        } else {
            config.factory.apply {
                peerConnection = createPeerConnection(
                    config.rtcConfiguration,
                    SipPeerEventListener(
                        "PeerConnectionAudio",
                        peerInfo
                    )
                )

                val audioSource = createAudioSource(MediaConstraints())
                val audioTrack = createAudioTrack("AUDIO_0", audioSource)
                peerConnection?.addTrack(audioTrack)
                // The audio track starts enabled only if audioState is unmuted.
                setTrackEnabled(audioTrack, audioState.isUnmuted)

                // placeholder video track, kept disabled
                val videoSourceFake = createVideoSource(false)
                val videoTrackFake = createVideoTrack("Video_fake_for_recorder", videoSourceFake)
                peerConnection?.addTrack(videoTrackFake)
                setTrackEnabled(videoTrackFake, false)
            }
        }

        // Suspends until ConnectResponseCallback resumes: false after an error, which already set
        // ERROR, and true for any non-ack reply.
        val success = suspendCoroutine<Boolean> {
            sendRequestWithResult(
                RegisterMessage(
                    "sip:${config.sipAccount.identity}",
                    peerInfo
                ),
                SipCallResult::class.java,
                ConnectResponseCallback(this, OnceContinuation(it))
            )
        }

        // On failure no offer is created.
        if (success) {
            val constraints = createMediaConstraints()
            createOffer(constraints)
        }
    }

    override suspend fun disconnect(disconnectState: ConnectionState, hangup: Boolean) {
        super.disconnect(disconnectState, hangup)
        logger.d("disconnect disconnectState: $disconnectState")
        // Makes the next offer a new call and the next iceRestart a full restart.
        callHandler = null
    }

    /**
     * Feeds peer state into the outer connection, sends its events through sendRequest, and
     * watches each added receiver for its first packet.
     */
    private inner class SipPeerEventListener(tag: String, peerInfo: PluginData) :
        SessionCandidateSender(peerInfo, tag, logger) {

        override fun setPeerState(
            peerState: ConnectionState,
            error: PeerConnectionException?
        ) {
            super.setPeerState(peerState, error)
            logger.d("onPeerStateChange $peerState", error)
            setState(peerState, error)

            // Reapplies mic mute once connected, disabling every audio sender track.
            if (!audioState.isUnmuted && peerState.isConnected()) {
                setMicMute(true)
            }
        }

        override fun sendEvent(request: JanusMessage) {
            sendRequest(request)
        }

        override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {
            super.onAddTrack(receiver, mediaStreams)
            receiver?.SetObserver(FirstPacketObserver(this@SipRtcPeerConnection))
        }
    }

    private inner class ConnectResponseHandler : (ResultData<SipCallResult>?, SipCallResult?, java.lang.Exception?) -> Boolean {
        override fun invoke(response: ResultData<SipCallResult>?, result: SipCallResult?, error: java.lang.Exception?): Boolean {
            // An ack is ignored before any error check.
            if (response?.result == "ack") return false
            when {
                // callHandler stays set after the answer is applied.
                response?.jsep?.type == "answer" -> handleAnswer(response.jsep!!)
                // Code -1 sets ERROR but, unlike the next branch, keeps callHandler and returns
                // false.
                error is ResultException && error.code == -1 -> setState(
                    ConnectionState.ERROR,
                    PeerConnectionException(PeerErrorType.SIP_CONNECT_ERROR, "Response: $result", error)
                )
                result?.result?.errorCode != null || error != null -> {
                    setState(
                        ConnectionState.ERROR,
                        PeerConnectionException(
                            PeerErrorType.SIP_CONNECT_ERROR,
                            "Response: $result",
                            error
                        )
                    )
                    // Cleared so the next offer places a new call.
                    callHandler = null
                    return true
                }
            }
            return false
        }
    }
}
