/*
 * Manages one meeting's WebRTC peer connections: an audio connection, a publisher connection for
 * local media, one content-video subscriber with an annotation tool attached, and a subscriber
 * connection for each attendee, keyed by attendee id. startAudio creates the audio and publisher
 * connections but connects only the audio one. When audio reports connected, an
 * outgoing-connection coroutine is launched on coroutineScope. The audioMuted flag is shared
 * state: it is applied to subscriber connections created later and pushed to existing ones when it
 * changes. Connection state callbacks go to connectionChangeListener, the restart timers and
 * MeetingAnalytics.
 */
package net.evvotec.anymeeting.janus.janus.rtc

import annotation.signaling.AnnotationIceCandidate
import annotation.signaling.AnnotationOfferResponse
import app.call.PublisherRtcPeerConnection
import app.call.RtcPeerConnection
import app.call.SipRtcPeerConnection
import app.call.SubscriberRtcPeerConnection
import app.coroutines.AppDispatchers
import app.janus.RtcStatsMapper
import app.logging.LogManager
import app.meeting.rtc.MeetingAnalytics
import app.rtc.connection.AnnotationStateListener
import app.rtc.connection.AnnotationTool
import app.meeting.model.Attendee
import app.janus.model.AudioStatus
import app.janus.model.ConnectionState
import app.janus.model.PeerConfiguration
import app.rtc.model.VideoConfig
import app.video2.FallbackVideoEncoderFactory
import janus.server.JanusWebSocket
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import meeting.error2.PeerConnectionException
import java.util.concurrent.ConcurrentHashMap

/**
 * Rtc connection client that manages the audio, publisher, content video, annotation
 * and incoming subscriber connections of a meeting.
 */
internal class RtcConnectionClientE2EE(
    private val peerConfig: PeerConfiguration,
    internal val connectionChangeListener: JanusRtcListener,
    private val rtcConnectionFactory: RtcConnectionFactory,
    private val videoPublisherConfigManager: PublisherConfigManager,
    private val videoSubscriberConfigManager: SubscriberConfigManager,
    videoEncoderFactory: FallbackVideoEncoderFactory,
    janus: JanusWebSocket,
    callStatsMapper: RtcStatsMapper,
    dispatcher: CoroutineDispatcher = AppDispatchers.default(),
) : BaseRtcConnectionClient(
    peerConfig, connectionChangeListener, janus, callStatsMapper,
    videoPublisherConfigManager, videoSubscriberConfigManager, videoEncoderFactory, dispatcher
) {

    internal val logger = LogManager.createLogger(TAG, LOG_CATEGORY)

    //audio
    private var audioConnection: SipRtcPeerConnection? = null

    //video
    private var publisherConnection: PublisherRtcPeerConnection? = null
    /**
     * At most one content feed is held at a time. startContentVideo returns early when the same
     * feedId is already set, and otherwise replaces this connection.
     */
    private var contentVideoConnection: SubscriberRtcPeerConnection? = null
    /**
     * Created together with the content connection and cleared in stopContentVideo. While it is
     * null, every annotation call below does nothing.
     */
    private var annotationTool: AnnotationTool? = null

    //common
    private var audioMuted = false

    /**
     * Keyed by attendee id. updateVideoSources adds and removes entries, and onConfigChanged uses
     * the same key to look up each connection's subscriber config.
     */
    private val incomingConnections = ConcurrentHashMap<Long, SubscriberRtcPeerConnection>()
    /**
     * Holds the latest start or stop coroutine for each attendee id. Any new job for an id cancels
     * the previous one first, so a stop cancels a start that is still running. Entries are
     * replaced but never removed in this class.
     */
    private val incomingJobs = ConcurrentHashMap<Long, Job>()

    /**
     * Returns without action when there is no publisher connection yet, that is, before
     * startAudio. Video is paused while the current encoder config is applied and the camera is
     * switched, then resumed.
     */
    private suspend fun restartVideo(cameraId: String) {
        val publisherConnection = this.publisherConnection ?: return
        publisherConnection.setVideoPaused(true)
        applyVideoEncoderConfig(videoPublisherConfigManager.config)
        publisherConnection.setCameraId(cameraId)
        publisherConnection.setVideoPaused(false)
    }

    /**
     * Pauses or resumes both the audio and the video of the content feed. Nothing happens when no
     * content video is active.
     */
    override suspend fun setContentPaused(paused: Boolean) {
        contentVideoConnection?.setAudioPaused(paused)
        contentVideoConnection?.setVideoPaused(paused)
    }

    /**
     * Sends the message through the annotation tool. The message is dropped when no content video,
     * and so no tool, exists.
     */
    override fun stopStream(message: String) {
        annotationTool?.sendMessage(message)
    }

    /**
     * Passes the candidate from the annotation signaling to the annotation tool. It is ignored
     * when no tool exists.
     */
    override fun setCodecConfig(candidateResponse: AnnotationIceCandidate) {
        annotationTool?.addIceCandidate(candidateResponse.candidate)
    }

    /**
     * Stores the flag so that subscriber connections created later start in the same audio state.
     * It also pauses or resumes the audio of every attendee connection and of the content feed.
     * Publisher audio is not touched.
     */
    override fun setCameraMuted(muted: Boolean) {
        logger.log("setAudioMute $muted")
        audioMuted = muted
        incomingConnections.values.forEach { it.setAudioPaused(muted) }
        contentVideoConnection?.setAudioPaused(muted)
    }

    /**
     * Acts only on the publisher connection. Incoming connections are unaffected.
     */
    override fun setVideoMuted(muted: Boolean) {
        logger.log("setMicMute $muted")
        publisherConnection?.setMuted(muted)
    }

    /**
     * Reconciles existing attendee connections with the requested ids. A requested connection
     * whose video is off is resumed, and an unrequested connection whose video is on is paused.
     * For example, with requested {1,2}, connection 1 paused and connection 3 enabled, 1 is
     * resumed and 3 is paused. Requested ids without a connection are ignored.
     */
    override suspend fun subscribeToVideos(videoIds: Collection<Long>) {
        setSubscriberBitrate(videoIds.size)
        logger.log("startVideos VideoId: $videoIds")
        incomingConnections.forEach { (attendeeId, connection) ->
            val videoPresents = videoIds.contains(attendeeId)
            // A disposed connection counts as not enabled. If it is still requested, it therefore
            // receives setVideoPaused(false).
            val videoEnabled = connection.state != ConnectionState.DISPOSED && connection.isVideoEnabled
            if (videoPresents && !videoEnabled) {
                // Requested but not enabled: resume video
                incomingConnections[attendeeId]?.setVideoPaused(false)
            } else if (!videoPresents && videoEnabled) {
                // Enabled but no longer requested: pause video
                incomingConnections[attendeeId]?.setVideoPaused(true)
            }

        }
        // Runs after the pause and resume calls, so the update sees the new video states.
        scheduleConfigUpdate()
    }

    /**
     * Any running annotation session is disconnected before the new offer is handled with the
     * exchange token. With no tool, the offer is ignored.
     */
    override suspend fun startAnnotation(exchangeToken: String, offer: AnnotationOfferResponse) {
        annotationTool?.disconnect()
        annotationTool?.handleOffer(offer, exchangeToken)
    }


    /**
     * The audio connection is created with audio DISABLED, and the publisher carries the
     * microphone state taken from micMuted.
     */
    override suspend fun startAudio(micMuted: Boolean) {
        logger.log("startAudio micMute=$micMuted")

        audioConnection = rtcConnectionFactory.createAudioConnection(
            peerConfig,
            videoPublisherConfigManager.config.codecType,
            false,
            AudioStatus.DISABLED,
            this
        )

        publisherConnection = rtcConnectionFactory.createVideoConnection(
            peerConfig,
            videoPublisherConfigManager.config,
            this,
            if (micMuted) AudioStatus.MUTED else AudioStatus.UNMUTED,
            false,
            null
        )

        audioConnection?.let { connection ->
            connection.connect(object : RtcPeerConnection.StateListener {
                override fun onStateChanged(
                    state: ConnectionState,
                    audioStatus: AudioStatus,
                    error: PeerConnectionException?
                ) {
                    connectionChangeListener.onLocalTrackAdded(state)
                    updateRestartTimersForState(connection, state, error?.type)
                    MeetingAnalytics.listener?.onAudioStateChanged(state, error)
                    // Each state report that is connected launches the outgoing coroutine again.
                    if (state.isConnected()) {
                        coroutineScope.launch {
                            StartOutgoingConnectionCoroutine(this@RtcConnectionClientE2EE)()
                        }
                    }
                }
            })
        }
    }


    /**
     * Same feedId means no action. Otherwise the current content and annotation tool are stopped,
     * and the feed is registered with the subscriber config manager before its config is read. A
     * new subscriber and a new annotation tool are then created and connected.
     */
    override suspend fun startContentVideo(
        attendeeId: Long,
        feedId: Long,
        isScreenShare: Boolean,
        useSimulcast: Boolean
    ) {
        logger.log("start content attendeeId = $attendeeId, feedId = $feedId")
        if (contentVideoConnection?.feedId == feedId) {
            return
        }
        stopContentVideo()
        videoSubscriberConfigManager.setContentVideoId(feedId)
        val videoConfig = videoSubscriberConfigManager.getSubscriberConfig(feedId)
        if (contentVideoConnection != null) {
            return
        }
        val connection = rtcConnectionFactory.createSubscriberConnection(
            peerConfig,
            attendeeId,
            feedId,
            isScreenShare,
            videoConfig,
            this,
            audioMuted,
            useSimulcast
        )
        // The tool is bound to this content feed. Its state changes reach the listener through
        // ConnectionStateListener.
        annotationTool = AnnotationTool(peerConfig, this, ConnectionStateListener())
        contentVideoConnection = connection
        connection.connect(IncomingConnectionCallback(connection, feedId))
    }

    /**
     * Returns false only when no publisher connection exists. If the same camera is already
     * enabled, it does nothing. If a different camera is set and enabled, it calls restartCamera.
     * If video is off or no camera is set, it does a full restartVideo.
     */
    override suspend fun startVideoPublish(publishId: String): Boolean {
        val publisherConnection = this.publisherConnection ?: return false
        logger.log("startVideoPublish $publishId, isEnabled:${publisherConnection.isVideoEnabled}")
        return if (publishId == publisherConnection.getCameraId() && publisherConnection.isVideoEnabled) {
            true
        } else if (publisherConnection.getCameraId() != null && publisherConnection.isVideoEnabled) {
            this.publisherConnection?.restartCamera(publishId)
            true
        } else {
            restartVideo(publishId)
            true
        }
    }

    /**
     * Only disconnects the annotation tool; the publisher connection is left as it is.
     */
    override suspend fun restartPublisher() {
        annotationTool?.disconnect()
    }

    /**
     * The restart timer is stopped before the disconnect, so it is not left tracking the closed
     * connection. When nothing is active, both references simply end up null.
     */
    override suspend fun stopContentVideo() {
        contentVideoConnection?.let { contentVideoConnection ->
            logger.log("stop content video feedId = ${contentVideoConnection.feedId}")
            restartTimers.stopAndRemove(contentVideoConnection)
            contentVideoConnection.disconnect()
        }
        contentVideoConnection = null
        annotationTool?.let { tool ->
            logger.log("stopAnnotationTool")
            tool.disconnect()
        }
        annotationTool = null
    }

    /**
     * Only pauses the video; the publisher connection stays open and keeps its camera id.
     */
    override suspend fun stopVideoPublish() {
        publisherConnection?.let {
            it.setVideoPaused(true)
            logger.log("stopVideoPublish")
        }
    }

    /**
     * Re-reports the current states of the audio and publisher connections to the listener, then
     * calls iceRestart(false).
     */
    override fun resetPeerState() {
        audioConnection?.let {
            connectionChangeListener.onLocalTrackAdded(it.state)
        }
        publisherConnection?.let {
            connectionChangeListener.onTrackMuteChanged(it.state, it.audioState.isMuted)
            connectionChangeListener.onRemoteTrackRemoved(it.createPeerState())
        }

        iceRestart(false)
    }

    /**
     * Pushes fresh subscriber configs to the connections. The content connection is looked up by
     * its feedId and each attendee connection by its attendee id.
     */
    override fun onConfigChanged(manager: SubscriberConfigManager) {
        contentVideoConnection?.let { contentVideoConnection ->
            contentVideoConnection.setVideoSubscribeConfig(manager.getSubscriberConfig(contentVideoConnection.feedId))
        }
        incomingConnections.forEach { (attendeeId, incomingConnection) ->
            incomingConnection.setVideoSubscribeConfig(manager.getSubscriberConfig(attendeeId))
        }
    }

    /**
     * The encoder config is applied at once. The publisher update is launched as a coroutine, and
     * it does nothing if no publisher exists.
     */
    override fun onConfigChanged(config: VideoConfig) {
        applyVideoEncoderConfig(config)
        coroutineScope.launch {
            publisherConnection?.onVideoConfigChanged(config)
        }
    }

    /**
     * Builds a new list on each call, in the fixed order audio, publisher, content, then attendee
     * connections, skipping the null ones.
     */
    override val connections: List<RtcPeerConnection>
        get() {
            val list = arrayListOf<RtcPeerConnection>()
            audioConnection?.let {
                list.add(it)
            }
            publisherConnection?.let {
                list.add(it)
            }
            contentVideoConnection?.let {
                list.add(it)
            }

            list.addAll(incomingConnections.values)
            return list
        }

    override fun getPublisherConnection(): PublisherRtcPeerConnection? = publisherConnection

    /**
     * Only attendee connections whose video is enabled; the content connection is excluded.
     */
    override val subscriberConnections: Collection<SubscriberRtcPeerConnection>
        get() = incomingConnections.values.filter { it.isVideoEnabled }

    /**
     * Diffs the map keys against the attendee ids. For example, with map {1,2} and attendees
     * {2,3}, attendee 3 is started, 1 is stopped and 2 is left alone. Each new connection gets its
     * config from startIncreaseCheck and the current audioMuted state.
     */
    override suspend fun updateVideoSources(attendees: Collection<Attendee>) {
        val videoAttendeeIds = attendees.map { it.id }
        val subscribedAttendeeIds = incomingConnections.keys

        // Both lists are built before the map changes, so attendees added below are never taken as
        // ones to stop.
        val attendeesToStop = subscribedAttendeeIds.filter { !videoAttendeeIds.contains(it) }
        val attendeesToStart = attendees.filter { !subscribedAttendeeIds.contains(it.id) }

        attendeesToStart.sortedWith(IncomingConnectionComparator()).forEach { attendee ->
            val videoConfig = videoSubscriberConfigManager.startIncreaseCheck(attendee.id)
            val incomingConnection = rtcConnectionFactory.createAttendeeConnection(
                peerConfig,
                attendee,
                videoConfig,
                this,
                if (audioMuted) AudioStatus.MUTED else AudioStatus.UNMUTED, false
            )
            incomingJobs[incomingConnection.attendeeId]?.cancel()
            incomingJobs[incomingConnection.attendeeId] = coroutineScope.launch {
                CreateIncomingConnectionCoroutine(this@RtcConnectionClientE2EE, incomingConnection)()
            }
            incomingConnections[attendee.id] = incomingConnection
        }

        attendeesToStop.forEach { attendeeId ->
            val connection = incomingConnections[attendeeId]
            if (connection != null) {
                logger.log("stopIncomingConnection attendeeId = $attendeeId")
                restartTimers.stopAndRemove(connection)
                incomingJobs[attendeeId]?.cancel()
                incomingJobs[attendeeId] = coroutineScope.launch {
                    StopIncomingConnectionCoroutine(connection)()
                }
            }
            // The entry is removed even when no connection was found, keeping the map in line with
            // the attendee list.
            incomingConnections.remove(attendeeId)
        }
    }

    override fun setSendVideoToFs(send: Boolean) {
        // No-op for E2EE client
    }

    companion object {
        private const val LOG_CATEGORY = "Meeting connection"
        private const val TAG = "RtcConnectionClientE2EE"
    }

    /**
     * Forwards annotation tool states to onLocalTrackRemoved; the error is not used.
     */
    private inner class ConnectionStateListener : AnnotationStateListener {

        override fun onStateChanged(state: ConnectionState, error: PeerConnectionException?) {
            connectionChangeListener.onLocalTrackRemoved(state)
        }
    }

    /**
     * Sorts by joinOrder ascending, so connections for earlier joiners are created and started
     * first.
     */
    private class IncomingConnectionComparator : Comparator<Attendee> {
        override fun compare(a1: Attendee, a2: Attendee): Int {
            return compareValues(a1.joinOrder, a2.joinOrder)
        }
    }

    /**
     * Used for the content feed connection. Both onReady and every state change re-send the
     * connection info through onRemoteTrackAdded. State changes also update the restart timers and
     * report the feedId to analytics.
     */
    private inner class IncomingConnectionCallback(
        private val connection: SubscriberRtcPeerConnection,
        private val feedId: Long
    ) : RtcPeerConnection.AttachListener {

        override fun onReady() {
            connectionChangeListener.onRemoteTrackAdded(connection.buildConnectionInfo())
        }

        override fun onStateChanged(
            state: ConnectionState,
            audioStatus: AudioStatus,
            error: PeerConnectionException?
        ) {
            connectionChangeListener.onRemoteTrackAdded(connection.buildConnectionInfo())
            updateRestartTimersForState(connection, state, error?.type)
            MeetingAnalytics.listener?.onContentVideoStateChanged(feedId, state, error)
        }
    }
}
