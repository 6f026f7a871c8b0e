/*
 * Publishes the local camera and microphone to a Janus videoroom as a send-only WebRTC peer.
 * connect builds the peer connection with its transceivers, sends an exists request, joins as
 * publisher and, once a room id comes back, creates an offer. onLocalDescription then sets the
 * H264-prioritized SDP and sends it inside a configure request. videoSource, the transceivers,
 * cameraId, videoConfig and isVideoEnabled are shared with the later pause, camera and config
 * calls. Those calls either toggle a transceiver and renegotiate, or restart the whole connection.
 * cameraId must be set before video is attached, otherwise video track creation fails.
 */
package app.call

import android.util.Size
import app.camera.CameraStateListener
import app.camera.VideoCapturerProvider
import app.video.filter.VideoFilterType
import app.meeting.rtc.prioritizeH264
import app.video.codec.CodecType
import app.call.model.ConnectionInfo
import app.janus.model.ConnectionState
import app.janus.model.AudioStatus
import app.janus.model.PeerConfiguration
import janus.PluginData
import app.rtc.model.VideoConfig
import app.signaling.janus.JSEP as Jsep
import app.videoroom.message.ConfigureMessage
import app.videoroom.message.ExistsMessage
import app.videoroom.message.JoinPublisherMessage
import app.videoroom.message.KeyframeMessage
import app.webrtc.ForwardingVideoSink
import app.video.ResultConfigureRoom
import app.video.ResultAck
import app.video.ResultJoinRoom
import janus.message.JanusMessage
import janus.plugin.SessionCandidateSender
import meeting.error2.PeerConnectionException
import net.evvotec.anymeeting.janus.janus.rtc.JanusRtcClient
import net.evvotec.anymeeting.janus.janus.rtc.SdpLoggingObserver
import org.webrtc.AudioTrack
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.RTCFrameEncryptor
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import java.util.UUID
import app.meeting.rtc.OnceContinuation
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.delay

/**
 * Send-only publisher peer that also listens for camera state so it can report whether the camera
 * is on.
 */
class PublisherRtcPeerConnection(
    private val videoSink: ForwardingVideoSink,
    private var videoConfig: VideoConfig,
    private val cameraCapturerManager: VideoCapturerProvider,
    private val peerConfig: PeerConfiguration,
    callback: JanusRtcClient,
    private val encryptionKey: ByteArray?,
    peerId: String
) : RtcPeerConnection(
    callback,
    "videoroom",
    peerId,
    peerConfig
), CameraStateListener {

    companion object {
        /**
         * Simulcast layers keyed by rid, scaled down by 1, 2 and 4: a 1280x720 source gives
         * 1280x720, 640x360 and 320x180 layers, capped at 900k, 500k and 300k bps.
         */
        private val SIMULCAST_ENCODINGS = listOf(
            RtpParameters.Encoding("h", true, 1.0).apply {
                maxBitrateBps = 900_000
            },
            RtpParameters.Encoding("m", true, 2.0).apply {
                maxBitrateBps = 500_000
            },
            RtpParameters.Encoding("l", true, 4.0).apply {
                maxBitrateBps = 300_000
            },
        )
    }

    /**
     * Created lazily once and reused across pauses and camera switches, so restartCamera can
     * reattach a different camera to the same source.
     */
    private var videoSource: VideoSource? = null
    private var sendTransceiver: RtpTransceiver? = null
    private var audioTransceiver: RtpTransceiver? = null
    private var cameraId: String? = null
    /**
     * Set from the join result at the end of connect; it becomes null again if a later join
     * returns no room id.
     */
    var publishId: Long? = null
        private set
    val maxFrameRate: Int
        get() = videoConfig.maxFrameRate
    private var cameraOn: Boolean = false
    private val callback2: JanusRtcClient = callback

    init {
        logger.source = "PublisherRtcPeerConnection"
        logger.category = "Outgoing video"
        // Registration makes setCameraActive receive camera on/off changes from the capturer
        // provider.
        cameraCapturerManager.registerListener(this)
    }

    /**
     * Returns false only when no track could be made; it still returns true if peerConnection is
     * null and no transceiver was added.
     */
    private suspend fun addVideoTransceiver(): Boolean {
        val videoTrack = createVideoTrack() ?: return false
        sendTransceiver = peerConnection?.addTransceiver(
            videoTrack,
            RtpTransceiver.RtpTransceiverInit(
                RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
                listOf(UUID.randomUUID().toString()),
                if (videoConfig.codecType.isEnabled) {
                    // H264 publishes only the h and m layers and other codecs all three. When the
                    // codec type is not enabled, no encodings are passed and the sender uses a
                    // single default encoding.
                    val size = if (videoConfig.codecType == CodecType.H264) {
                        2
                    } else {
                        3
                    }
                    SIMULCAST_ENCODINGS.subList(0, size)
                } else {
                    emptyList()
                },
            )
        )
        // Each sender gets its own encryptor built from the same key, so audio and video frames
        // are both encrypted when a key is present.
        encryptionKey?.let {
            sendTransceiver?.sender?.setFrameEncryptor(RTCFrameEncryptor(it))
        }
        return true
    }

    /**
     * Yields null when the connection is gone or no camera source could be attached. The track
     * starts enabled only if video is enabled and is also fed to videoSink for local preview.
     */
    private suspend fun createVideoTrack(): VideoTrack? {
        return if (isConnectionAlive() && attachVideoSource()) {
            peerConfig.factory.createVideoTrack(UUID.randomUUID().toString(), videoSource).apply {
                setTrackEnabled(this, isVideoEnabled)
                addSink(videoSink)
            }
        } else null
    }

    /**
     * Must run before the exists and join requests in connect, because the offer made after a
     * successful join needs the peer connection and its transceivers.
     */
    private suspend fun initPeerConnection() {
        if (!isConnectionAlive()) {
            logger.warn("initPeerConnection aborting operation. Connection already destroyed")
            return
        }
        peerConnection = (peerConfig.factory.createPeerConnection(
            peerConfig.rtcConfiguration,
            PeerObserver("PeerConnectionVideoPublisher", peerInfo)
        ))
        if (audioState.isEnabled) {
            // The audio track is only created while the connection is in the active state;
            // otherwise audio is skipped even though audio is enabled.
            val track: AudioTrack? = if (isInActiveState()) {
                peerConfig.factory.createAudioTrack(
                    "AUDIO_1", peerConfig.factory.createAudioSource(
                        MediaConstraints()
                    )
                )
            } else null
            track?.let { audioTrack ->
                setTrackEnabled(audioTrack, !audioState.isMuted)
                audioTransceiver = peerConnection?.addTransceiver(
                    audioTrack,
                    RtpTransceiver.RtpTransceiverInit(
                        RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
                        listOf(UUID.randomUUID().toString())
                    )
                )
                encryptionKey?.let {
                    audioTransceiver?.sender?.setFrameEncryptor(RTCFrameEncryptor(it))
                }
            }
        }
        // Bitrate limits are applied before the video transceiver is added, so the first offer
        // already carries them.
        if (isVideoEnabled) {
            applyBitrate()
            if (!addVideoTransceiver()) {
                logger.warn("Create video track failed")
                cameraCapturerManager.stopCapture()
                // When video fails but audio exists, the publisher degrades to audio-only. With no
                // audio there is nothing left to publish, so the connection goes to ERROR with
                // CONFIGURE_ROOM_FAILED.
                if (audioState.isEnabled) {
                    isVideoEnabled = false
                    notifyStateListener()
                } else {
                    setState(
                        ConnectionState.ERROR,
                        PeerConnectionException(PeerConnectionException.PeerErrorType.CONFIGURE_ROOM_FAILED)
                    )
                }
            }
        }
    }

    /**
     * Returns false whenever cameraId is null, even though the source itself is still created.
     */
    private suspend fun attachVideoSource(): Boolean
    {
        if (videoSource == null) {
            videoSource = peerConfig.factory.createVideoSource(false)
        }
        return cameraId?.let {
            cameraCapturerManager.attachSource(
                videoSource!!,
                it,
                videoConfig
            )
        } ?: false
    }

    /**
     * Does nothing when no peer connection exists yet.
     */
    private fun applyBitrate() {
        peerConnection?.setBitrate(
            videoConfig.minBitrate,
            videoConfig.startBitrate,
            videoConfig.maxBitrate
        )
    }

    /**
     * An active state is treated as a restart already in progress. With peer info and a live
     * connection, ICE is restarted and a new offer is made; otherwise the whole connection is
     * rebuilt.
     */
    override suspend fun iceRestart() {
        if (isInActiveState()) {
            logger.debug("iceRestart cancelled. Already in progress")
            return
        }
        if (hasPeerInfo() && peerConnection != null) {
            super.iceRestart()
            createOffer(createMediaConstraints(true))
        } else {
            restart()
        }
    }

    /**
     * The H264-prioritized description is the one both set locally and sent to the server, so the
     * local and remote sides agree on codec order.
     */
    override fun onLocalDescription(sdp: SessionDescription) {
        val description = sdp.prioritizeH264()
        peerConnection?.setLocalDescription(
            SdpLoggingObserver(logger, "onOfferCreated"),
            description
        )
        sendRequestWithResult(
            ConfigureMessage(
                Jsep(description),
                peerInfo,
                videoConfig.codecType,
                audioState.isEnabled,
                isVideoEnabled,
                videoConfig.maxFrameRate
            ),
            ResultConfigureRoom::class.java,
            ConfigureRoomCallback(this),
        )
    }

    /**
     * Stores the camera state for createPeerState and tells restart listeners about the change.
     */
    override fun setCameraActive(on: Boolean) {
        cameraOn = on
        notifyRestartListener()
    }

    fun getCameraId(): String? {
        return cameraId
    }

    /**
     * Video state is reported as DISPOSED whenever video is disabled, so observers treat the
     * outgoing video as gone even while audio stays connected.
     */
    fun createPeerState(): ConnectionInfo {
        return ConnectionInfo(
            peerConfig.connectionInfo.attendeeId,
            publishId,
            true,
            videoSink,
            if (isVideoEnabled) {
                state
            } else {
                ConnectionState.DISPOSED
            },
            true,
            isVideoEnabled,
            Size(videoConfig.width, videoConfig.height),
            cameraCapturerManager.getCameraType(),
            cameraOn
        )
    }

    override suspend fun connect(listener: StateListener?) {
        // The camera is assumed on exactly when video is enabled at connect time; later camera
        // events update it.
        cameraOn = isVideoEnabled
        super.connect(listener)
        logger.tag = ("handleId:${peerInfo.handleId}")
        logger.debug("connect")
        // With neither audio nor video there is nothing to publish, so the connection is closed
        // instead of joined.
        if (audioState.isEnabled || isVideoEnabled) {
            // Stops here when super.connect left the connection outside the active state.
            if (!isInActiveState()) {
                return
            }
            initPeerConnection()
        } else {
            disconnect(ConnectionState.DISCONNECTED, force = false)
            return
        }
        // Each request is bridged into the coroutine through a OnceContinuation, so the coroutine
        // is resumed at most once per request.
        val exists = suspendCoroutine { continuation ->
            sendRequestWithResult(ExistsMessage(
                peerConfig.connectionInfo.conferenceUserId,
                peerInfo
            ),
                ResultAck::class.java,
                AckCallback(OnceContinuation(continuation))
            )
        }
        // When the user is not found yet, the join waits three seconds before going ahead.
        if (!exists) {
            delay(3000)
        }
        val roomId = suspendCoroutine { continuation ->
            val data = peerConfig.connectionInfo
            sendRequestWithResult(
                JoinPublisherMessage(
                    data.videoRoomPin,
                    data.conferenceUserId,
                    data.attendeeId,
                    data.displayName,
                    peerInfo
                ),
                ResultJoinRoom::class.java,
                JoinRoomCallback(OnceContinuation(continuation), this)
            )
        }
        // No offer is made if the join produced no room id, and publishId then stays null.
        if (roomId != null) {
            createOffer(createMediaConstraints())
        }
        publishId = roomId
    }

    /**
     * After the base teardown, capture stops, the preview sink is detached and the transceiver
     * references are dropped, so a later connect builds fresh ones.
     */
    override suspend fun disconnect(newState: ConnectionState, force: Boolean) {
        super.disconnect(newState, force)
        cameraCapturerManager.stopCapture()
        clearListener(null)
        videoSink.setTarget(null)
        audioTransceiver = null
        sendTransceiver = null
    }

    /**
     * Does nothing, not even storing the new id, when no video source exists yet.
     */
    suspend fun restartCamera(cameraId: String) {
        videoSource?.let { videoSource ->
            this.cameraId = cameraId
            cameraCapturerManager.attachSource(videoSource, cameraId, videoConfig)
        }
    }

    fun sendKeyframeRequest() {
        sendRequest(KeyframeMessage(peerInfo))
    }

    /**
     * Ignored when audio is disabled for this publisher.
     */
    fun setMuted(muted: Boolean) {
        if (audioState.isEnabled) {
            // The audio state and the track are only changed when the muted flag changes.
            if (audioState.isMuted != muted) {
                audioState = (if (muted) AudioStatus.MUTED else AudioStatus.UNMUTED)
                audioTransceiver?.sender?.track()?.let {
                    setTrackEnabled(it, !muted)
                }
            }
        }
    }

    fun setCameraId(cameraId: String?) {
        this.cameraId = cameraId
    }

    override val logTag: String
        get() = "PublisherRtcPeerConnection ${peerInfo.handleId}"

    fun setCameraType(type: VideoFilterType) {
        cameraCapturerManager.filterManager.outputType = type
    }

    /**
     * Both audio and video receive are off because this peer only sends; the restart argument
     * doesn't change the result.
     */
    override fun createMediaConstraints(restart: Boolean): MediaConstraints {
        return MediaConstraints().apply {
            addOfferConstraints(videoReceive = false, audioReceive = false)
        }
    }

    /**
     * With the same codec and width, only bitrate is reapplied: a new maxBitrate takes effect
     * without renegotiating. A change of codec or width rebuilds the connection, while a change of
     * height alone does not.
     */
    suspend fun onVideoConfigChanged(newConfig: VideoConfig) {
        logger.debug("onVideoConfigChanged $newConfig")
        if (videoConfig.codecType == newConfig.codecType && videoConfig.width == newConfig.width) {
            if (videoConfig != newConfig) {
                videoConfig = newConfig
                applyBitrate()
            }
        } else {
            videoConfig = newConfig
            restart()
        }
    }

    suspend fun setVideoPaused(paused: Boolean) {
        // Equality here means the request really changes state: enabled true with paused true goes
        // ahead, while paused false with video already on is ignored.
        if (isVideoEnabled == paused) {
            isVideoEnabled = !paused
            // Without audio the video is the whole connection, so pausing disconnects it and
            // resuming reconnects it.
            if (!audioState.isEnabled) {
                if (paused) {
                    disconnect(ConnectionState.DISCONNECTED, false)
                } else {
                    connect(listener)
                }
            } else {
                if (paused) {
                    // Pausing disables the existing transceiver, stops capture and renegotiates;
                    // with no transceiver nothing else happens.
                    sendTransceiver?.let {
                        setTransceiverEnabled(it, !paused)
                        cameraCapturerManager.stopCapture()
                        createOffer(
                            createMediaConstraints()
                        )
                    }
                } else {
                    sendTransceiver?.let {
                        // Resuming renegotiates only if the camera source could be reattached.
                        if (attachVideoSource()) {
                            setTransceiverEnabled(it, !paused)
                            createOffer(
                                createMediaConstraints()
                            )
                        }
                    } ?: run {
                        // No transceiver exists when video started disabled, so one is created
                        // now; if that fails, video is marked disabled again.
                        applyBitrate()
                        if (addVideoTransceiver()) {
                            createOffer(
                                createMediaConstraints()
                            )
                        } else {
                            isVideoEnabled = false
                        }
                    }
                }
                // Listeners are told of every real pause change made while audio is active,
                // including a failed resume.
                notifyStateListener()
            }
        }
    }

    /**
     * Bridges peer connection events: state changes feed setState, signaling events go out as
     * requests, and received tracks get a FirstPacketObserver.
     */
    private inner class PeerObserver(tag: String, pluginData: PluginData) :
        SessionCandidateSender(pluginData, tag, logger) {
        override fun setPeerState(peerState: ConnectionState, exception: PeerConnectionException?) {
            super.setPeerState(peerState, exception)
            logger.debug("onPeerStateChange $peerState $exception")
            setState(peerState, exception)
        }

        override fun sendEvent(request: JanusMessage) {
            sendRequest(request)
        }

        override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
            super.onAddTrack(receiver, streams)
            receiver?.SetObserver(
                FirstPacketObserver(
                    this@PublisherRtcPeerConnection
                )
            )
        }
    }

}
