/*
 * Manages a WebRTC call whose peer connections are signalled over a Janus WebSocket session. It
 * attaches and detaches plugin handles, forwards requests, and reacts to slow-link, timeout and
 * error plugin events. A failed connection gets a restart on an exponential back-off, and
 * keep-alive and stats timers follow the call state. Subscriber connection info is reported after
 * a debounce. Shared state is the sessionAlive flag, which gates outgoing requests, plus the
 * per-connection restart timers, all run in one coroutine scope. Subclasses supply the connection
 * lists and media operations; start must run before events arrive, and destroy ends the client.
 */
package net.evvotec.anymeeting.janus.janus.rtc

import android.util.Size
import app.call.PublisherRtcPeerConnection
import app.call.RtcPeerConnection
import app.call.SubscriberRtcPeerConnection
import app.video2.FallbackVideoEncoderFactory
import meeting.error2.PeerConnectionException
import app.janus.event.ErrorPluginEvent
import app.janus.event.JanusEvent
import app.janus.event.SlowLinkEvent
import app.janus.event.TimeoutPluginEvent
import kotlin.math.pow
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import app.logging.LogManager
import app.janus.RtcStatsMapper
import app.meeting.model.VideoQuality
import net.evvotec.anymeeting.janus.janus.rtc.timers.CallStatsTimer
import net.evvotec.anymeeting.janus.janus.rtc.timers.KeepAliveTimer
import net.evvotec.anymeeting.janus.util.TimerStorage
import app.meeting.model.Attendee
import app.video.codec.CodecType
import app.call.model.ConnectionInfo
import app.janus.model.ConnectionState
import app.janus.model.PeerConfiguration
import janus.PluginData
import app.rtc.model.VideoConfig
import janus.message.JanusAttachMessage
import janus.message.JanusDetachMessage
import janus.message.JanusMessage
import janus.response.ResultData
import janus.response.ResultException
import janus.response.SessionResponse
import janus.server.JanusWebSocket
import app.meeting2.CallState
import annotation.signaling.AnnotationIceCandidate
import annotation.signaling.AnnotationOfferResponse
import app.stats.MediaStats
import app.meeting.rtc.CoroutineTimer
import app.meeting.rtc.debounce

abstract class BaseRtcConnectionClient(
    private val peerConfig: PeerConfiguration,
    private val connectionChangeListener: JanusRtcListener,
    private val janus: JanusWebSocket,
    callStatsMapper: RtcStatsMapper,
    private val videoPublisherConfigManager: PublisherConfigManager,
    private val videoSubscriberConfigManager: SubscriberConfigManager,
    private val videoEncoderFactory: FallbackVideoEncoderFactory,
    dispatcher: CoroutineDispatcher
) : RtcDataChannelListener,
    JanusRtcClient,
    PublisherConfigManager.PublisherConfigListener,
    SubscriberConfigManager.SubscriberConfigListener {

    private val logger = LogManager.getLogger("BaseRtcConnectionClient", "Meeting connection")
    /**
     * Built from the injected dispatcher; the timers and every coroutine launched here run in it,
     * and destroy cancels it.
     */
    protected val coroutineScope: CoroutineScope = CoroutineScope(dispatcher)
    /**
     * Keyed by connection; updateRestartTimersForState stops and removes a connection's entry
     * before it may add a new one, so each connection keeps at most the latest scheduled restart.
     */
    internal val restartTimers: TimerStorage<RtcPeerConnection> = TimerStorage()

    /**
     * Bound to this session id; its callback reports onConnected to the listener, and
     * onConnectionStateChanged starts and stops it with the call state.
     */
    private val keepAliveTimer =
        KeepAliveTimer(coroutineScope, janus, peerConfig.sessionId) {
            connectionChangeListener.onConnected()
        }


    /**
     * Reads the current connections list on every tick, so connections added or removed by
     * subclasses are picked up, and delivers the collected stats through the listener's onError.
     */
    private val callStatsTimer = object : CallStatsTimer(coroutineScope, callStatsMapper) {

        override fun getConnectionsList(): List<RtcPeerConnection> = connections

        override fun onMediaStatsUpdated(stats: MediaStats) {
            this@BaseRtcConnectionClient.connectionChangeListener.onError(stats)
        }
    }

    /**
     * Cleared by destroy or by a 458 error event and never set back to true here; once false,
     * attach, detach, detachPlugin and subscribeToEvents return without sending.
     */
    private var sessionAlive = true

    /**
     * The previous debounced job, handed back to debounce on each scheduleConfigUpdate call.
     */
    private var updateTimerJob: Job? = null

    abstract fun getPublisherConnection(): PublisherRtcPeerConnection?
    abstract val connections: List<RtcPeerConnection>
    internal abstract val subscriberConnections: Collection<SubscriberRtcPeerConnection>

    protected val restartTimersStorage get() = restartTimers

    val sessionId: Long
        get() = peerConfig.sessionId

    /**
     * Returns null without sending when the session is dead, and null when the blocking send
     * throws; otherwise returns the handle id from the response.
     */
    override suspend fun attachSession(
        pluginData: PluginData, opaqueId: String, dataListener: RtcDataChannelListener
    ): Long? {
        if (!sessionAlive) {
            logger.w("Dead janus session. Cancelled sending attachPlugin")
            return null
        }

        return try  {
            val response: SessionResponse? = janus.sendMessageBlocking(
                message = JanusAttachMessage(
                    name = "janus.plugin.anymeeting",
                    handleType = opaqueId,
                    pluginData = pluginData
                ),
                responseType = SessionResponse::class.java
            )
            // The first also registers the data listener only for a non-null id, but the second
            // always runs, so pluginData.handleId becomes null when the response or its id is
            // missing.
            response?.id?.also { handleId ->
                janus.setHandleListener(handleId, dataListener)
            }.also { handleId ->
                pluginData.handleId = handleId
            }

        } catch (e: Exception) {
            null
        }
    }

    override suspend fun detachPlugin(pluginData: PluginData) {
        if (!sessionAlive) {
            logger.w("Dead janus session. Cancelled sending unregisterPlugin")
            return
        }
        // The handle's listener is cleared before the detach request; the request itself is sent
        // only while the socket is STARTED, and handleId is cleared in both cases.
        pluginData.handleId?.let { pluginHandle ->
            janus.setHandleListener(pluginHandle, null)
            if (janus.getState() == CallState.STARTED) {
                janus.sendEvent<Any>(JanusDetachMessage(pluginData), null, null)
            }
        }
        pluginData.handleId = null
    }

    /**
     * Nothing goes to the server here: the message and sender are handed straight to the
     * listener's onMessageReceived.
     */
    override fun sendMessage(message: String, sender: Any?) {
        connectionChangeListener.onMessageReceived(message, sender)
    }

    override fun detach(request: JanusMessage) {
        if (!sessionAlive) {
            logger.w("Dead janus session. Cancelled sending $request")
            return
        }
        janus.sendEvent<Any>(request, null, null)
    }

    override fun <T> subscribeToEvents(
        request: JanusMessage,
        type: Class<T>,
        resultListener: (obj: ResultData<T>?, message: T?, error: Exception?) -> Boolean
    ) {
        if (!sessionAlive) {
            logger.w("Dead janus session. Cancelled sending $request")
            // The callback is invoked at once with code -1 so callers still get a result; its
            // Boolean return is ignored.
            resultListener(null, null, ResultException(-1, "No session"))
            return
        }
        janus.sendEvent(request, type, resultListener)
    }

    /**
     * Slow-link events are split by media: video goes to handleVideoPluginEvent and audio to
     * refreshActiveSubscription, each in a new coroutine; any other media value is ignored.
     */
    override fun onDataChannelMessage(pluginEvent: JanusEvent) {
        when (pluginEvent) {
            is SlowLinkEvent -> {
                if (pluginEvent.media == "video") {
                    coroutineScope.launch {
                        handleVideoPluginEvent(pluginEvent)
                    }
                } else if (pluginEvent.media == "audio") {
                    coroutineScope.launch {
                        refreshActiveSubscription()
                    }
                }
            }

            is TimeoutPluginEvent -> {
                val sessionId = pluginEvent.sessionId
                // Events without a session id or for another session are ignored.
                if (sessionId != null && sessionId == this@BaseRtcConnectionClient.sessionId) {
                    connectionChangeListener.onConnected()
                }
            }

            is ErrorPluginEvent -> {
                val sessionId = pluginEvent.sessionId
                if (sessionId != null && sessionId == this@BaseRtcConnectionClient.sessionId) {
                    val error = pluginEvent.error
                    // 458: the server no longer knows this session
                    if (error?.code == 458) {
                        // Marking the session dead first blocks any further requests before the
                        // hangup is reported with this session id.
                        sessionAlive = false
                        connectionChangeListener.onHangupWithReason(sessionId)
                    }
                }
            }
        }
    }

    fun setSubscriberBitrate(subscribersCountWithGrid: Int) {
        videoSubscriberConfigManager.setVideoCount(subscribersCountWithGrid)
    }

    /**
     * Restarts only a publisher that has video enabled and is connected; otherwise does nothing.
     */
    suspend fun restartCamera() {
        getPublisherConnection()?.let { publisher ->
            if (publisher.isVideoEnabled && publisher.state.isConnected()) {
                publisher.restart()
            }
        }
    }

    fun setActiveTalkerVideoId(activeTalkerVideoId: Long?) {
        logger.d("setActiveTalkerVideoId: $activeTalkerVideoId")
        videoSubscriberConfigManager.setActiveTalker(activeTalkerVideoId)
    }

    fun applyPublisherConfig(codec: CodecType?) {
        videoPublisherConfigManager.setCodecType(codec)
    }

    fun setVideoQuality(videoQuality: VideoQuality) {
        videoPublisherConfigManager.setVideoQuality(videoQuality)
        videoSubscriberConfigManager.setVideoQuality(videoQuality)
    }

    fun resetPublisherVideo() {
        videoPublisherConfigManager.onSlowLinkStatusChanged()
    }

    /**
     * Registers for the same three plugin event names that destroy unregisters, and sets both
     * config listeners before startAudio so callbacks triggered by it are received.
     */
    suspend fun start(isMicMuted: Boolean) {
        logger.d("start, isMicMuted:$isMicMuted")
        janus.setPluginListener("slowlink", this)
        janus.setPluginListener("timeout", this)
        janus.setPluginListener("error", this)
        videoPublisherConfigManager.setListener(this)
        videoSubscriberConfigManager.setListener(this)
        startAudio(isMicMuted)
    }

    protected fun applyVideoEncoderConfig(config: VideoConfig) {
        videoEncoderFactory.setFallbackEnabled(config.encoderConfig.fallbackEnabled)
    }

    /**
     * Any call first cancels the connection's pending restart; a new one is scheduled only while
     * the socket is STARTED and the state is ERROR with an error type other than UNKNOWN.
     */
    internal fun updateRestartTimersForState(
        connection: RtcPeerConnection,
        state: ConnectionState,
        errorType: PeerConnectionException.PeerErrorType?
    ) {

        restartTimers.stopAndRemove(connection)

        if (janus.getState() != CallState.STARTED) {
            return
        }

        if (state == ConnectionState.ERROR &&
            errorType != PeerConnectionException.PeerErrorType.UNKNOWN
        ) {

            logger.i("Schedule full restart: $connection")
            // Exponential back-off before the full restart
            val restartTimer = CoroutineTimer(
                coroutineScope,
                (1000.0 * 2.0.pow(connection.restartCount + 1)).toLong().coerceAtMost(60000L),
                source = connection.logTag
            ).apply {
                start {
                    // The entry is removed before restarting so the storage no longer holds a
                    // timer that has already fired.
                    restartTimers.remove(connection)
                    logger.i("Execute scheduled fullRestart: $connection")
                    connection.restart()
                }
            }
            restartTimers.add(connection, restartTimer)
        }
    }

    /**
     * DISCONNECTED and ERROR stop keep-alive, all pending restarts and stats; STARTED starts stats
     * then keep-alive; other states leave the timers as they are.
     */
    fun onConnectionStateChanged(state: CallState) {
        when (state) {
            CallState.DISCONNECTED, CallState.ERROR -> {
                keepAliveTimer.onDisconnected()
                restartTimers.stopAll()
                callStatsTimer.onDisconnected()
            }

            CallState.STARTED -> {
                callStatsTimer.onConnected()
                keepAliveTimer.onConnected()
            }

            else -> Unit
        }
    }

    /**
     * Order matters: the session is marked dead first so no new requests go out, timers stop,
     * connections disconnect, plugin listeners are removed, and only then is the scope cancelled,
     * which ends any coroutine still running in it.
     */
    suspend fun destroy() {
        logger.d("destroy")
        sessionAlive = false
        onConnectionStateChanged(CallState.DISCONNECTED)
        connections.forEach {
            it.disconnect()
        }
        janus.setPluginListener("slowlink", null)
        janus.setPluginListener("timeout", null)
        janus.setPluginListener("error", null)
        coroutineScope.cancel()
    }

    /**
     * Scheduled full restarts are cancelled first so they do not race the ICE restarts; each
     * connection that is not connected, or every connection when force is true, gets its own
     * coroutine.
     */
    fun iceRestart(force: Boolean) {
        restartTimers.stopAll()
        connections.forEach { connection ->
            if (force || !connection.state.isConnected()) {
                coroutineScope.launch {
                    connection.iceRestart()
                }
            }
        }
    }

    /**
     * Each call passes the previous job and a 250 ms delay to debounce; the block collects
     * connection info from every subscriber connection and reports the whole list at once.
     */
    internal fun scheduleConfigUpdate() {
        updateTimerJob =
            debounce(coroutineScope, updateTimerJob, VIDEO_SUBSCRIBER_CONFIG_UPDATE_DELAY_MS) {
                val connectionInfos = mutableListOf<ConnectionInfo>()
                for (pc in subscriberConnections) {
                    connectionInfos.add(pc.buildConnectionInfo())
                }
                connectionChangeListener.onRemoteStreamsChanged(connectionInfos)
            }
    }

    fun setLocalVideoSize(size: Size) {
        videoSubscriberConfigManager.setVideoSize(size)
    }

    /**
     * Finds the connection whose handle id matches the event sender; an unmatched sender is
     * ignored.
     */
    private fun handleVideoPluginEvent(event: SlowLinkEvent) {
        val connection = connections.firstOrNull {
            it.peerInfo.handleId == event.sender
        }
        if (connection != null) {
            if (connection is PublisherRtcPeerConnection) {
                videoPublisherConfigManager.onSlowLinkStatusChanged()
            } else if (connection is SubscriberRtcPeerConnection) {
                // Only a connected subscriber is acted on: if the active subscriber uses simulcast
                // the listener is told the call disconnected, else this subscriber's config is
                // lowered and its lost count is reported, 0 when absent.
                if (connection.state.isConnected()) {
                    val activeConnection = findActiveConnection()
                    if (activeConnection?.useSimulcast == true) {
                        connectionChangeListener.onDisconnected()
                    } else {
                        videoSubscriberConfigManager.onSlowLinkStatusChanged(connection.attendeeId)
                        connectionChangeListener.onMediaStateChanged(
                            connection.attendeeId, event.lost ?: 0
                        )
                    }
                }
            }
        }
    }

    /**
     * Same decision as for video, but applied to the active subscriber rather than the event
     * sender; nothing happens when there is none.
     */
    private fun refreshActiveSubscription() {
        val activeConnection = findActiveConnection()
        if (activeConnection != null) {
            if (activeConnection.useSimulcast) {
                connectionChangeListener.onDisconnected()
            } else {
                videoSubscriberConfigManager.onSlowLinkStatusChanged(activeConnection.attendeeId)
            }
        }
    }

    /**
     * Picks, among video-enabled subscribers that are not DISPOSED, the one with the largest
     * height, ties going to the larger width, since negated keys sort descending; e.g. 720x1280
     * beats 720x960. Returns null when none qualify.
     */
    private fun findActiveConnection(): SubscriberRtcPeerConnection? {
        return subscriberConnections
            .filter { it.isVideoEnabled && it.state != ConnectionState.DISPOSED }
            .sortedWith(
                compareBy<SubscriberRtcPeerConnection>(
                    { -it.videoHeight },
                    { -it.videoWidth }
                )
            )
            .firstOrNull()
    }

    abstract fun setCameraMuted(muted: Boolean)

    abstract fun stopStream(message: String)

    abstract fun setCodecConfig(candidateResponse: AnnotationIceCandidate)

    abstract fun setVideoMuted(muted: Boolean)

    abstract suspend fun setContentPaused(paused: Boolean)

    abstract suspend fun subscribeToVideos(videoIds: Collection<Long>)

    abstract suspend fun startAnnotation(exchangeToken: String, offer: AnnotationOfferResponse)

    abstract suspend fun startAudio(micMuted: Boolean)

    abstract suspend fun startContentVideo(
        attendeeId: Long,
        feedId: Long,
        isScreenShare: Boolean,
        sendAudioAlways: Boolean
    )

    abstract suspend fun startVideoPublish(cameraId: String): Boolean

    abstract suspend fun restartPublisher()

    abstract suspend fun stopContentVideo()

    abstract suspend fun stopVideoPublish()

    abstract fun resetPeerState()

    abstract suspend fun updateVideoSources(attendees: Collection<Attendee>)

    abstract fun setSendVideoToFs(send: Boolean)

    companion object {

        // Delay passed to debounce before subscriber connection info is reported.
        private const val VIDEO_SUBSCRIBER_CONFIG_UPDATE_DELAY_MS = 250L
    }
}
