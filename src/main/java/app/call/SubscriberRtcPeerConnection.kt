/*
 * Manages one videoroom subscription to a remote feed on top of RtcPeerConnection. connect runs
 * super.connect, builds the WebRTC peer connection, joins through JoinRoomCallback2 to obtain the
 * remote offer, configures through ConfigureRoomCallback2, then passes the offer to handleOffer
 * and starts RTP statistics; onLocalDescription sends the resulting local description in a
 * StartMessage. Mute, pause and config setters funnel into sendSubscriberConfig, which builds a
 * SubscribeConfigureMessage from the current audioState, isVideoEnabled and videoSubscribeConfig.
 * switchVideo moves the same handle to another feed, and PeerEventHandler feeds ICE state and
 * incoming tracks back into this object.
 */
package app.call

import app.janus.model.AudioStatus
import app.call.model.ConnectionInfo
import app.janus.model.ConnectionState
import app.janus.model.PeerConfiguration
import janus.PluginData
import janus.VideoSubscribeConfig
import app.meeting.rtc.OnceContinuation
import app.signaling.janus.JSEP as Jsep
import app.video.ResultConfigureRoom
import app.video.ResultJoinRoom
import app.video.ResultStartPause
import app.video.ResultSwitchRoom
import app.video.ResultVideoEvent
import app.videoroom.message.JoinSubscriberMessage
import app.videoroom.message.StartMessage
import app.videoroom.message.StartPauseMessage
import app.videoroom.message.SubscribeConfigureMessage
import app.videoroom.message.SwitchMessage
import app.webrtc.ForwardingVideoSink
import janus.message.JanusMessage
import janus.plugin.SessionCandidateSender
import meeting.error2.PeerConnectionException
import meeting.error2.PeerConnectionException.PeerErrorType
import net.evvotec.anymeeting.janus.janus.rtc.JanusRtcClient
import net.evvotec.anymeeting.janus.janus.rtc.RtpStatisticsObserver
import net.evvotec.anymeeting.janus.janus.rtc.RtpStatisticsObserver.RtpStatisticsListener
import net.evvotec.anymeeting.janus.janus.rtc.SdpLoggingObserver
import org.webrtc.AudioTrack
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.RTCFrameDecryptor
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.delay

class SubscriberRtcPeerConnection(
    val videoSink: ForwardingVideoSink,
    attendeeId: Long,
    feedId: Long,
    private val isScreenShare: Boolean,
    private val sendAudioAlways: Boolean,
    private var videoSubscribeConfig: VideoSubscribeConfig,
    private val config: PeerConfiguration,
    private val frameKey: ByteArray?,
    peerId: String,
    callback: JanusRtcClient
) : RtcPeerConnection(callback, "videoroom", peerId, config), RtpStatisticsListener {
    /**
     * Both ids change only in switchVideo, which also rewrites logger.tag so later log lines name
     * the new feed.
     */
    var attendeeId: Long = attendeeId
        private set
    var feedId: Long = feedId
        private set

    /**
     * Started at the end of connect and stopped in disconnect; it reports back through
     * onBitrateUpdated and onSendingChanged.
     */
    private val peerConnectionController = RtpStatisticsObserver(this)

    /**
     * The two receivers are filled by onAddTrack and cleared by disconnect; while null, pause and
     * mute changes skip the local track and only send signaling.
     */
    private var audioReceiver: RtpReceiver? = null
    private var videoReceiver: RtpReceiver? = null
    /**
     * Starts true and is only changed by onSendingChanged; buildConnectionInfo exposes it.
     */
    private var isReceiving = true

    init {
        logger.source = "SubscriberRtcPeerConnection"
    }

    /**
     * Yields -1 when peerInfo has no handleId yet.
     */
    val handleId: Long get() = peerInfo.handleId ?: -1
    /**
     * These getters read through to videoSubscribeConfig, so they follow every change made by
     * setVideoSubscribeConfig or switchVideo.
     */
    val videoWidth: Int get() = videoSubscribeConfig.temporal
    val videoHeight: Int get() = videoSubscribeConfig.substream
    val useSimulcast: Boolean get() = videoSubscribeConfig.useSimulcast
    val subscribeConfig: VideoSubscribeConfig get() = videoSubscribeConfig

    val isScreenSharePlugin: Boolean get() = isScreenShare

    override val logTag: String
        get() = "SubscriberRtcPeerConnection ${peerInfo.handleId} attendeeId:$attendeeId feedId:$feedId"

    /**
     * Audio is requested when sendAudioAlways is set even if audioState is disabled; video follows
     * isVideoEnabled.
     */
    override fun createMediaConstraints(isOffer: Boolean): MediaConstraints = MediaConstraints().apply {
        addOfferConstraints(
            isVideoEnabled,
            sendAudioAlways || audioState.isEnabled,
            false
        )
    }

    override suspend fun connect(listener: StateListener?) {
        // An existing peerInfo means the plugin is already registered, so a second connect returns
        // before anything is created or sent.
        if (hasPeerInfo()) {
            logger.debug("Refused to connect. Plugin already registered")
            return
        }
        super.connect(listener)

        logger.category = (
            (if (isScreenShare) "ScreenShare" else "Incoming video") + "-" + peerInfo.handleId
        )
        logger.tag = (
            "handleId:${peerInfo.handleId} attendeeId:$attendeeId feedId:$feedId"
        )

        logger.debug("connect")
        // super.connect may have left the connection in a non-active state, in which case no peer
        // connection is created.
        if (!isInActiveState()) {
            return
        }
        if (isConnectionAlive()) {
            logger.debug("initPeerConnection ")
            peerConnection = (
                config.factory.createPeerConnection(
                    config.rtcConfiguration,
                    PeerEventHandler("PeerConnectionVideoSubscriber $peerId", peerInfo)
                )
            )
        } else {
            logger.warn("initPeerConnection aborting operation. Connection already destroyed")
            return
        }

        // Suspends until JoinRoomCallback2 resumes; a null offer (error, non-offer jsep or
        // unexpected event) returns from connect without configuring or starting the peer
        // connection.
        val offer = suspendCoroutine<String?> { suspend ->
            val once = OnceContinuation(suspend)
            logger.debug("joinRoom")
            sendRequestWithResult(
                JoinSubscriberMessage(
                    config.connectionInfo.videoRoomPin,
                    config.connectionInfo.conferenceUserId,
                    feedId,
                    peerInfo,
                    audioState.isUnmuted,
                    !audioState.isEnabled || isVideoEnabled
                ),
                ResultJoinRoom::class.java,
                JoinRoomCallback2(this, once)
            )
        } ?: return
        logger.debug("configureRoom: $videoSubscribeConfig")
        // Configuring runs only after the join offer arrived, so the configure message targets an
        // already joined handle.
        val roomConfigured = suspendCoroutine<Boolean> { suspend ->
            val once = OnceContinuation(suspend)
            sendRequestWithResult(
                SubscribeConfigureMessage(
                    peerInfo,
                    videoSubscribeConfig,
                    audioState.isUnmuted,
                    isVideoEnabled
                ),
                ResultConfigureRoom::class.java,
                ConfigureRoomCallback2(this, once)
            )
        }
        // On a false result nothing more happens here, since ConfigureRoomCallback2 has already
        // set ERROR; the statistics observer starts only once the offer has been applied.
        if (roomConfigured) {
            handleOffer(offer, createMediaConstraints())
            peerConnection?.let { peerConnectionController.start(it) }
        }
    }

    /**
     * SWITCHING and every other state count as inactive, which PeerEventHandler relies on when
     * deciding whether a DISCONNECTED peer state becomes an ERROR.
     */
    override fun isActive(): Boolean {
        return state in listOf(ConnectionState.CONNECTED, ConnectionState.RECONNECTED)
    }

    /**
     * Snapshot for the UI: speaking is always false, receivers are left null and audio is reported
     * as unsupported, while state, isReceiving and isVideoEnabled are read at call time.
     */
    fun buildConnectionInfo() = ConnectionInfo(
        attendeeId,
        feedId,
        isSpeaking = false,
        sink = videoSink,
        state = this.state,
        isReceiving = isReceiving,
        isVideoEnabled = isVideoEnabled,
        audioReceiver = null,
        videoReceiver = null,
        isAudioSupported = false,
    )


    /**
     * The base disconnect runs first; afterwards statistics stop, both receivers are dropped and
     * the sink's target is cleared so no further frames are forwarded.
     */
    override suspend fun disconnect(disconnectState: ConnectionState, isConnectionError: Boolean) {
        super.disconnect(disconnectState, isConnectionError)
        logger.debug("disconnect disconnectState: $disconnectState")
        peerConnectionController.stop()
        videoReceiver = null
        audioReceiver = null
        videoSink.setTarget(null)
    }

    /**
     * Sets the description locally, then sends it to the room in a StartMessage whose reply
     * StartRoomResultCheck handles.
     */
    override fun onLocalDescription(sessionDescription: SessionDescription) {
        logger.debug("onOfferCreated")
        peerConnection?.setLocalDescription(
            SdpLoggingObserver(logger, "onOfferCreated"),
            sessionDescription
        )
        logger.debug("startRoom")
        sendRequestWithResult(
            StartMessage(
                config.connectionInfo.conferenceUserId,
                Jsep(sessionDescription),
                peerInfo
            ),
            ResultVideoEvent::class.java,
            StartRoomResultCheck(this)
        )
    }

    /**
     * Applies isVideoEnabled to the local video track first, then tells the server only if the
     * plugin is registered. With audio enabled a single configure message carries both audio and
     * video flags; otherwise a StartPauseMessage is sent, and once the reply reports started 'ok'
     * with video still enabled, the full configuration is resent.
     */
    private fun updateVideoPauseState() {
        val paused = !isVideoEnabled
        videoReceiver?.track()?.let {
            setTrackEnabled(it, !paused)
        }
        logger.debug("doSetPauseState $paused && isRegistered=${hasPeerInfo()}")
        if (hasPeerInfo()) {
            if (audioState.isEnabled) {
                sendSubscriberConfig()
            } else {
                sendRequestWithResult(
                    StartPauseMessage(paused, peerInfo),
                    ResultStartPause::class.java
                ) { resultData, response, _ ->
                    if (resultData?.result == "ack") {
                        // An 'ack' is interim and returns false; the later reply is the one
                        // inspected.
                        return@sendRequestWithResult false
                    }
                    if (response?.started == "ok") {
                        if (hasPeerInfo() && isVideoEnabled) {
                            sendSubscriberConfig()
                        }
                    }
                    true
                }
            }
        }
        // Listeners are notified even when nothing was sent because peerInfo is missing.
        notifyRestartListener()
    }

    override suspend fun iceRestart() {
        super.restart()
    }

    /**
     * Sent with sendRequest, so no reply is awaited or checked.
     */
    private fun sendSubscriberConfig() {
        logger.debug(
            "updateSubscriberConfiguration " +
                    "audio:${audioState.isUnmuted}, video:$isVideoEnabled " +
                    "video config = $videoSubscribeConfig"
        )
        sendRequest(
            SubscribeConfigureMessage(
                peerInfo,
                videoSubscribeConfig,
                audioState.isUnmuted,
                isVideoEnabled
            )
        )
    }

    override fun onBitrateUpdated(receivingMbPerSec: Double) {
        logger.info("stats: $receivingMbPerSec kb/s")
    }

    /**
     * Called by the statistics observer; the value is stored for buildConnectionInfo and listeners
     * are told.
     */
    override fun onSendingChanged(isReceiving: Boolean) {
        logger.debug("onReceivingStateChanged $isReceiving")
        this.isReceiving = isReceiving
        notifyRestartListener()
    }

    /**
     * Does nothing when audio is disabled. When the requested state already holds it returns
     * early: paused=true with isUnmuted=false matches and exits, while paused=true with
     * isUnmuted=true switches to MUTED, disables the track and sends the config.
     */
    fun setAudioPaused(paused: Boolean) {
        logger.debug("setAudioPaused: $paused && isEnabled: ${audioState.isEnabled}")
        if (audioState.isEnabled) {
            if (audioState.isUnmuted == !paused) {
                return
            }
            audioState = (if (paused) AudioStatus.MUTED else AudioStatus.UNMUTED)
            val track = audioReceiver?.track()
            track?.let { setTrackEnabled(it, !paused) }
            sendSubscriberConfig()
        }
    }

    /**
     * An equal config is ignored. A new one is always stored, but sent only when registered with
     * video enabled; otherwise it goes out with the next sendSubscriberConfig.
     */
    fun setVideoSubscribeConfig(config: VideoSubscribeConfig) {
        if (videoSubscribeConfig == config) {
            return
        }
        videoSubscribeConfig = config
        if (hasPeerInfo() && isVideoEnabled) {
            sendSubscriberConfig()
        }
    }

    fun setVideoPaused(paused: Boolean) {
        logger.debug("setVideoPaused: $paused")
        // Example: paused=false while isVideoEnabled is true returns at once; only a real change
        // reaches updateVideoPauseState.
        if (isVideoEnabled == !paused) {
            return
        }
        isVideoEnabled = !paused
        updateVideoPauseState()
    }

    /**
     * Ids, log tag and config are replaced before any request, so logs and getters already show
     * the new feed while the switch is pending.
     */
    suspend fun switchVideo(attendeeId: Long, feedId: Long, config: VideoSubscribeConfig) {
        this.attendeeId = attendeeId
        this.feedId = feedId
        logger.tag = (
            "handleId:${peerInfo.handleId} attendeeId:$attendeeId feedId:$feedId"
        )
        videoSubscribeConfig = config
        // An established or already switching connection keeps its handle and sends a
        // SwitchMessage; any other state restarts the connection instead, which then uses the new
        // feed and config.
        if (state.isEstablished || state == ConnectionState.SWITCHING) {
            setState(ConnectionState.SWITCHING, null)
            val result = suspendCoroutine<Boolean> {
                val once = OnceContinuation(it)
                logger.debug("switchRoom: $feedId")
                sendRequestWithResult(
                    SwitchMessage(
                        feedId, peerInfo
                    ),
                    ResultSwitchRoom::class.java,
                    SwitchRoomResultCheck(
                        this,
                        once
                    )
                )
            }
            // On success the state returns to CONNECTED after 500 ms; on failure it is left as
            // SwitchRoomResultCheck set it.
            if (result) {
                delay(500)
                setState(ConnectionState.CONNECTED, null)
            }
        } else {
            super.restart()
        }
    }

    /**
     * Sends signaling produced by SessionCandidateSender through this connection's sendRequest,
     * and turns peer and track events into state and receiver updates.
     */
    private inner class PeerEventHandler(
        tag: String,
        pluginData: PluginData
    ) : SessionCandidateSender(pluginData, tag, logger) {

        override fun sendEvent(request: JanusMessage) {
            logger.info("sendMessage $request")
            sendRequest(request)
        }

        override fun setPeerState(peerState: ConnectionState, error: PeerConnectionException?) {
            super.setPeerState(peerState, error)
            logger.debug("onPeerStateChange $peerState", error)
            // isActive is checked before setState, so it reflects the previous state: CONNECTED or
            // RECONNECTED followed by DISCONNECTED becomes ERROR with ICE_CONNECT_ERROR, while a
            // DISCONNECTED during SWITCHING is passed through unchanged.
            if (peerState == ConnectionState.DISCONNECTED && isActive()) {
                setState(
                    ConnectionState.ERROR,
                    PeerConnectionException(PeerErrorType.ICE_CONNECT_ERROR)
                )
            } else {
                setState(peerState, error)
            }
            if (!isVideoEnabled && peerState.isEstablished) {
                // connection is established, but video is still muted.
                // In that case we need to update mute state on remote user
                updateVideoPauseState()
            }
        }

        override fun onAddTrack(
            receiver: RtpReceiver?,
            mediaStreams: Array<out MediaStream>?
        ) {
            super.onAddTrack(receiver, mediaStreams)
            val kind = receiver?.track()?.kind()
            logger.debug("onAddTrack: $kind")
            // The decryptor is set on every receiver, audio or video, before the track is enabled,
            // whenever a frameKey was given.
            frameKey?.let {
                receiver?.setFrameDecryptor(RTCFrameDecryptor(it))
            }
            when (val track = receiver?.track()) {
                is VideoTrack -> {
                    // The video track starts enabled or disabled to match isVideoEnabled and feeds
                    // videoSink.
                    videoReceiver = receiver
                    setTrackEnabled(track, isVideoEnabled)
                    track.addSink(videoSink)
                }

                is AudioTrack -> {
                    audioReceiver = receiver
                    // Enabled unless muted, as setAudioPaused enables it from !paused.
                    setTrackEnabled(track, audioState.isUnmuted)
                }
            }
            // Runs after every added track, so once a video receiver exists an audio track
            // arriving later also sets a new FirstPacketObserver on it.
            videoReceiver?.SetObserver(FirstPacketObserver(this@SubscriberRtcPeerConnection))
        }
    }
}
