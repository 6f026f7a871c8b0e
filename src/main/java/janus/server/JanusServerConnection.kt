/*
 * Bridges a Janus websocket signaling session and a WebRTC client built by RtcConnectionFactory,
 * and exposes remote stream, content and outgoing video state through LiveData and a Listener.
 * connectSocket stores the JanusConnectionInfo and opens or resumes the socket. startWebRtcSession
 * then creates a Janus session and a client from that info, and destroyWebRtcSession detaches it
 * and tears it down. A change of encryption salt drops the current client, so the next session is
 * built with the new crypto settings. connectionMutex guards the subscription and pause state that
 * updateVideosPauseState pushes to the client, and cameraMutex serializes camera publish changes.
 */
package janus.server

import android.util.Size
import androidx.lifecycle.MutableLiveData
import annotation.signaling.AnnotationIceCandidate
import annotation.signaling.AnnotationOfferResponse
import app.call.SubscriberRtcPeerConnection
import app.belmevan.BelmeVanServerConnection
import app.logging.LogManager
import app.meeting.model.Attendee
import app.video.codec.CodecType
import app.call.model.ConnectionInfo
import app.janus.model.ConnectionState
import app.janus.model.ConnectionType
import app.meeting.model.Content
import app.meeting.model.ContentShareType
import app.meeting.model.JanusConnectionInfo
import app.meeting.model.VideoQuality
import app.meeting.rtc.ConnectionObserver
import app.meeting.rtc.MeetingAnalytics
import app.video.filter.VideoFilterType
import app.meeting2.CallState
import app.stats.MediaStats
import app.webrtc.WebRtcConfiguration
import janus.message.JanusDetachMessage
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.evvotec.anymeeting.janus.janus.rtc.BaseRtcConnectionClient
import net.evvotec.anymeeting.janus.janus.rtc.JanusRtcListener
import net.evvotec.anymeeting.janus.janus.rtc.RtcConnectionFactory
import okhttp3.internal.toLongOrDefault

/**
 * Serves as the socket's state listener, registered in connectSocket, and as the RTC client's
 * callback target, passed to createClient.
 */
class JanusServerConnection(
    private val janus: JanusWebSocket,
    private val rtcConnectionFactory: RtcConnectionFactory,
    private val belmeVanServerConnection: BelmeVanServerConnection,
) : ConnectionObserver, JanusRtcListener {

    private val logger = LogManager.createLogger("JanusServerConnection", "Meeting connection")

    /**
     * Held while changing video sources, content pause or enabledVideoIds, while pushing
     * subscriptions, and while clearing content and outgoing LiveData on teardown.
     */
    private val connectionMutex = Mutex()
    /**
     * Makes setElroTroCameraId run one request at a time, so start and stop publish calls cannot
     * interleave.
     */
    private val cameraMutex = Mutex()

    /**
     * Null until startWebRtcSession creates a client, and null again after destroyWebRtcSession.
     * Most public methods do nothing while it is null.
     */
    private var rtcClient: BaseRtcConnectionClient? = null

    /**
     * When true, no videos are subscribed and onRemoteStreamsChanged posts an empty list, whatever
     * enabledVideoIds holds.
     */
    private var attendeeListPaused = false

    /**
     * When set, onRemoteStreamsChanged posts only the stream with this id instead of the enabled
     * set.
     */
    private var selectedConnectionId: Long? = null
    private var listener: Listener? = null

    /**
     * Last info passed to connectSocket. Its salt decides whether startWebRtcSession needs a key
     * and is compared on every salt change.
     */
    private var connectionInfo: JanusConnectionInfo? = null

    private var enabledVideoIds: Set<Long> = emptySet()

    /**
     * Outgoing video info, or null when it is unpublished, disposed or torn down.
     */
    val videoOutInfo = MutableLiveData<ConnectionInfo?>()
    val contentInfoLiveData = MutableLiveData<ConnectionInfo?>()
    val connectionsLiveData = MutableLiveData<List<ConnectionInfo>>()
    val e2eeKeySetLiveData = MutableLiveData<Boolean>()

    /**
     * The key lives on the factory so clients created later pick it up, while the salt lives on
     * connectionInfo.
     */
    val e2eeKey get() = rtcConnectionFactory.encryptionPassword
    val salt get() = connectionInfo?.salt

    fun addIceCandidate(candidate: AnnotationIceCandidate) {
        rtcClient?.setCodecConfig(candidate)
    }

    suspend fun sendMessage(offer: String, ice: AnnotationOfferResponse) {
        rtcClient?.startAnnotation(offer, ice)
    }

    /**
     * The source update holds connectionMutex, but the pause refresh runs after the lock is
     * released, because updateVideosPauseState takes the same Mutex, which is not reentrant.
     */
    suspend fun onAttendeeListUpdated(attendees: List<Attendee>) = coroutineScope {
        val rtc = rtcClient ?: return@coroutineScope
        connectionMutex.withLock {
            rtc.updateVideoSources(attendees)
        }
        updateVideosPauseState()
    }

    suspend fun onContentStatusChanged(content: Content?, isActive: Boolean) {
        val rtc = rtcClient ?: return
        // A null content, or one without a contentId, stops the content video instead.
        if (content?.contentId != null) {
            // An ownerID that is not a valid long becomes source 0. For example, "42" gives 42.
            val sourceId = content.ownerID.toLongOrDefault(0L)
            val isFileShare = content.type == ContentShareType.FILESHARE
            rtc.startContentVideo(sourceId, content.contentId!!, isFileShare, isActive)
        } else {
            rtc.stopContentVideo()
        }
    }

    fun requestKeyframe() {
        rtcClient?.getPublisherConnection()?.let {
            // The keyframe request is dropped unless the publisher connection's state is active.
            if (it.state.isActive()) it.sendKeyframeRequest()
        }
    }

    fun setVideoSize(size: Size) {
        rtcClient?.setLocalVideoSize(size)
    }

    suspend fun restartAudioCapture() {
        rtcClient?.restartCamera()
    }

    suspend fun removeVideoConnection(id: Long) {
        // Only subscriber connections can match. The first with a matching feedId is restarted,
        // and if none matches nothing happens.
        val connection = rtcClient?.connections?.firstOrNull { it is SubscriberRtcPeerConnection && it.feedId == id }
        connection?.restart()
    }

    fun setSendVideoToFs(send: Boolean) {
        rtcClient?.setSendVideoToFs(send)
    }

    fun releaseRtc() {
        rtcClient?.resetPublisherVideo()
    }

    suspend fun pauseContentVideo(pause: Boolean) {
        connectionMutex.withLock {
            rtcClient?.setContentPaused(pause)
        }
    }

    suspend fun setAttendeeListPaused(value: Boolean) {
        attendeeListPaused = value
        updateVideosPauseState()
    }

    suspend fun reconnectSocket() {
        val info = connectionInfo
        // Reuses the stored info with audio enabled. Without stored info it disconnects, passing a
        // NullPointerException as the reason.
        if (info != null) {
            connectSocket(info, true)
        } else {
            disconnect(NullPointerException("Empty connection info"))
        }
    }

    fun sendStatusMessage(status: String) {
        rtcClient?.stopStream(status)
    }

    fun setSelectedConnectionId(connectionInfoId: Long?) {
        selectedConnectionId = connectionInfoId
        rtcClient?.setActiveTalkerVideoId(connectionInfoId)
    }

    fun setCameraMuted(muted: Boolean) {
        rtcClient?.setCameraMuted(muted)
    }

    fun setMediaConfig(codec: CodecType?) {
        rtcClient?.applyPublisherConfig(codec)
    }

    fun onE2eeKeyChanged(key: String?) {
        // Posts whether a key exists and stores it on the factory for future clients. It then
        // re-reports the socket's current state, so the listener can react to the key change.
        logger.debug("e2ee key updated. Is empty: ${key == null}")
        e2eeKeySetLiveData.postValue(key != null)
        rtcConnectionFactory.encryptionPassword = key
        listener?.onCallStateChanged(janus.getState())
    }

    suspend fun setE2EEKeyWithSalt(password: String, salt: String) {
        // Does nothing when the salt is unchanged, even if the password differs. Otherwise the
        // client is destroyed before the new password is stored, so the next session uses both.
        if (connectionInfo?.salt != salt) {
            // With a null connectionInfo the copy yields null, so the salt is not kept until
            // connectSocket stores info.
            connectionInfo = connectionInfo?.copy(salt = salt)
            destroyWebRtcSession()
            e2eeKeySetLiveData.postValue(true)
            rtcConnectionFactory.encryptionPassword = password
            listener?.onCallStateChanged(janus.getState())
        }
    }

    suspend fun setE2EESalt(salt: String?) {
        // A salt change also discards the key: onE2eeKeyChanged(null) clears the password and
        // posts false.
        if (connectionInfo?.salt != salt) {
            logger.debug("crypto salt updated")
            connectionInfo = connectionInfo?.copy(salt = salt)
            destroyWebRtcSession()
            onE2eeKeyChanged(null)
        }
    }

    suspend fun setEnabledVideoIds(connectionIds: Collection<Long>) {
        // Stores a set copy, so later changes to the caller's collection don't affect the
        // subscriptions.
        connectionMutex.withLock { this.enabledVideoIds = connectionIds.toSet() }
        updateVideosPauseState()
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setVideoMuted(isMuted: Boolean) {
        rtcClient?.setVideoMuted(isMuted)
    }

    suspend fun setElroTroCameraId(cameraId: String?): Boolean = cameraMutex.withLock {
        if (cameraId != null) {
            belmeVanServerConnection.onCameraEnabled(true)
            // Returns the client's publish result, or false with no client. Disabling always
            // returns false after notifying the other server connection.
            rtcClient?.startVideoPublish(cameraId) ?: false
        } else {
            belmeVanServerConnection.onCameraEnabled(false)
            rtcClient?.stopVideoPublish()
            false
        }
    }

    /**
     * Analytics hears about the state first, then the listener, then the RTC client.
     */
    override fun onSocketStateChanged(state: CallState) {
        MeetingAnalytics.listener?.onJanusStateChanged(state)
        listener?.onCallStateChanged(state)
        rtcClient?.onConnectionStateChanged(state)
    }

    fun setLocalCallType(cameraType: VideoFilterType) {
        val rtc = rtcClient ?: return
        rtc.getPublisherConnection()?.setCameraType(cameraType)
        MeetingAnalytics.listener?.setVideoFilterType(cameraType)
    }

    override fun onMediaStateChanged(index: Long, mediaIndex: Int) {
        listener?.onStatsUpdated(index, mediaIndex)
    }

    fun setVideoQuality(quality: VideoQuality) {
        rtcClient?.setVideoQuality(quality)
    }

    override fun onMessageReceived(tag: String, message: Any?) {
        listener?.onEvent(tag, message)
    }

    suspend fun startWebRtcSession(isAudioEnabled: Boolean) {
        val currentSession = rtcClient?.sessionId
        // Refuses to start when a salt exists but no key is set. It logs and returns without
        // touching the existing client.
        if (connectionInfo?.salt != null && rtcConnectionFactory.encryptionPassword == null) {
            logger.w("No crypto key specified")
            return
        }

        val needRestart = false
        if (needRestart) {
            logger.info("Restarting previous janus session $currentSession")
            rtcClient?.iceRestart(true)
            return
        }

        // Any existing client is detached and destroyed before a new session is requested, so at
        // most one client is held.
        destroyWebRtcSession()

        val session = janus.startJanusSession()
        logger.info("Creating new janus session $session")
        // Throws if connectSocket never stored info. The new session id is bound to this client.
        val client = rtcConnectionFactory.createClient(
            this@JanusServerConnection,
            connectionInfo ?: throw NullPointerException("Empty connection info"),
            session
        )
        // Assigned before start, so calls made while start runs reach this client.
        rtcClient = client
        client.start(isAudioEnabled)
    }

    /**
     * Subscriptions are pushed under the lock. setLocalVideoActive runs after the lock is released
     * and follows enabledVideoIds even while the attendee list is paused.
     */
    private suspend fun updateVideosPauseState() {
        connectionMutex.withLock {
            rtcClient?.apply {
                if (attendeeListPaused) subscribeToVideos(emptyList())
                else subscribeToVideos(enabledVideoIds)
            }
        }
        belmeVanServerConnection.setLocalVideoActive(enabledVideoIds.isNotEmpty())
    }

    /**
     * Synchronized on the LiveData object, so concurrent callbacks post one at a time. The
     * listener gets the unfiltered list. Example: for streams 1, 2, 3 with enabled {2,3} and no
     * selection, 2 and 3 are posted; with selection 1, only 1 is posted.
     */
    override fun onRemoteStreamsChanged(streams: List<ConnectionInfo>) = synchronized(connectionsLiveData) {
        listener?.onConnectionsUpdated(streams)
        val connectionsList = when {
            attendeeListPaused -> emptyList()
            selectedConnectionId != null -> streams.filter { it.id == selectedConnectionId }
            else -> streams.filter { it.id in enabledVideoIds }
        }
        logger.debug("connectionsList: ${connectionsList.joinToString { it.id.toString() }}")
        connectionsLiveData.postValue(connectionsList)
    }

    override fun onRemoteTrackAdded(info: ConnectionInfo) {
        // Disposed content clears the LiveData; any other state publishes the info.
        if (info.state == ConnectionState.DISPOSED) contentInfoLiveData.postValue(null)
        else contentInfoLiveData.postValue(info)
    }

    override fun onLocalTrackAdded(state: ConnectionState) {
        listener?.onMediaStateChanged(ConnectionType.SIP, state, true)
    }

    override fun onConnected() {
        // Reconnects the socket only once connectSocket has stored info.
        if (connectionInfo != null) {
            janus.reconnect()
        }
    }

    override fun onHangupWithReason(reason: Long) {
        listener?.onJanusSessionDead(reason)
    }

    override fun onDisconnected() {
        listener?.onSessionReset()
    }

    override fun onTrackMuteChanged(info: ConnectionState, mute: Boolean) {
        listener?.onMediaStateChanged(ConnectionType.AUDIO, info, mute)
        // Records the mute flag as a crash key.
        MeetingAnalytics.setCrashKey("is_audio_enabled", mute)
    }

    override fun onLocalTrackRemoved(state: ConnectionState) {
        listener?.onConnectionStateChanged(state)
    }

    override fun onRemoteTrackRemoved(mediaInfo: ConnectionInfo?) {
        // Counts as published only when info is present and not DISPOSED. Null info is reported as
        // DISPOSED with false.
        val isPublished = mediaInfo != null && mediaInfo.state != ConnectionState.DISPOSED
        val state = mediaInfo?.state
        if (isPublished) videoOutInfo.postValue(mediaInfo) else videoOutInfo.postValue(null)
        listener?.onMediaStateChanged(ConnectionType.VIDEO_OUT, state ?: ConnectionState.DISPOSED, isPublished)
        MeetingAnalytics.setCrashKey("is_video_out_enabled",  isPublished)
    }

    override fun onError(stats: MediaStats) {
        listener?.onStatsReceived(stats)
    }

    fun setWebRtcConfiguration(config: WebRtcConfiguration) {
        rtcConnectionFactory.rtcSettings = config
    }

    suspend fun connectSocket(connectionInfo: JanusConnectionInfo, withAudio: Boolean): Boolean {
        // A different salt, including null versus non-null, destroys the client and clears the key
        // before the new info is stored. For example, a stored "a" and a new null drop the key.
        if (connectionInfo.salt != this.connectionInfo?.salt) {
            logger.debug("reconnecting with new salt. Key dropped")
            destroyWebRtcSession()
            e2eeKeySetLiveData.postValue(false)
            rtcConnectionFactory.encryptionPassword = null
        }

        this.connectionInfo = connectionInfo

        // Registers as the state listener on every call, before connecting, so the connect's state
        // changes reach onSocketStateChanged.
        janus.setStateListener(this)
        // Branches on the ordinal position of the current CallState
        when (janus.getState().ordinal) {
            // Ordinals 0 and 4 open a new connection to janusServer. Ordinal 3 reconnects only
            // with audio, and otherwise resets the peer state and returns false. Ordinal 5
            // reconnects. Any other ordinal returns false without acting.
            0, 4 -> janus.connect(connectionInfo.janusServer)
            3 -> {
                if (withAudio) janus.reconnect()
                else {
                    rtcClient?.resetPeerState()
                    return false
                }
            }
            5 -> janus.reconnect()
            else -> return false
        }
        // True only when connect or reconnect was issued.
        return true
    }

    suspend fun destroyWebRtcSession(session: Long? = null): Boolean {
        val client = rtcClient ?: return false
        // A null session destroys whatever client exists. A given id destroys only a matching
        // client and otherwise returns false. rtcClient is cleared first, so other calls stop
        // reaching the client during detach.
        if (session == null || session == client.sessionId) {
            rtcClient = null
        } else {
            return false
        }
        logger.debug("Destroying janus session ${client.sessionId}. Requested $session")
        // The detach message is sent before client.destroy(), using the old client's session id.
        janus.sendMessageBlocking(JanusDetachMessage(client.sessionId), Any::class.java)
        client.destroy()
        connectionMutex.withLock {
            contentInfoLiveData.postValue(null)
            videoOutInfo.postValue(null)
        }
        return true
    }

    suspend fun updateRtcSession() {
        rtcClient?.restartPublisher()
    }

    suspend fun disconnect(e: Throwable?) {
        // Acts only outside ERROR, DISCONNECTED and IDLE, so repeated calls do nothing. The key is
        // cleared, the socket closed and the listener told IDLE and DISCONNECTED before the client
        // is destroyed.
        if (janus.getState() !in arrayOf(CallState.ERROR, CallState.DISCONNECTED, CallState.IDLE)) {
            e?.printStackTrace()
            rtcConnectionFactory.encryptionPassword = null
            janus.disconnect()
            listener?.onCallStateChanged(CallState.IDLE)
            onLocalTrackRemoved(ConnectionState.DISCONNECTED)
            destroyWebRtcSession()
            e2eeKeySetLiveData.postValue(false)
        }
    }

    /**
     * Receives socket state, stats, events, stream lists and media state forwarded by this class.
     */
    interface Listener {
        fun onCallStateChanged(state: CallState)
        fun onStatsUpdated(index: Long, mediaIndex: Int)
        fun onEvent(tag: String, message: Any?)
        fun onConnectionsUpdated(connections: List<ConnectionInfo>)
        fun onMediaStateChanged(
            connectionType: ConnectionType,
            connectionState: ConnectionState,
            isMediaEnabled: Boolean
        )
        fun onStatsReceived(stats: MediaStats)
        fun onConnectionStateChanged(state: ConnectionState)
        fun onSessionReset()
        /**
         * Receives the reason value from onHangupWithReason.
         */
        fun onJanusSessionDead(sessionId: Long)
    }
}
