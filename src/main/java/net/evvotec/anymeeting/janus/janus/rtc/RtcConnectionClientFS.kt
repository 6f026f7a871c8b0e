/*
 * Keeps the peer connections of one meeting client: one SIP audio connection, one camera
 * publisher, one content subscriber with its AnnotationTool, and a list of attendee video
 * subscribers. Calls from the base class and callers start, switch or stop these connections and
 * push codec or subscriber config changes into them. Each connection's state callback tells
 * connectionChangeListener, updates the base class restart timers and reports to MeetingAnalytics.
 * Publisher state feeds into the audio connection's room id, so the audio connection must exist
 * for that link to take effect. Slow disconnects, switches and codec changes run on
 * coroutineScope, so they can finish after the calling method returns.
 */
package net.evvotec.anymeeting.janus.janus.rtc

import android.annotation.SuppressLint
import app.rtc.connection.AnnotationStateListener
import app.rtc.connection.AnnotationTool
import app.call.PublisherRtcPeerConnection
import app.call.RtcPeerConnection
import app.call.SipRtcPeerConnection
import app.call.SubscriberRtcPeerConnection
import meeting.error2.PeerConnectionException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.logging.LogManager
import app.meeting.rtc.MeetingAnalytics
import app.meeting.rtc.RemoteConfig
import app.meeting.model.Attendee
import app.janus.model.AudioStatus
import app.janus.model.ConnectionState
import app.janus.model.PeerConfiguration
import app.rtc.model.VideoConfig
import janus.server.JanusWebSocket
import annotation.signaling.AnnotationIceCandidate
import annotation.signaling.AnnotationOfferResponse
import app.janus.RtcStatsMapper
import app.video2.FallbackVideoEncoderFactory
import java.util.concurrent.ConcurrentHashMap

/**
 * Client built on BaseRtcConnectionClient that owns each connection through a nullable field or a
 * list. It passes itself as the owner argument to every factory call and to AnnotationTool.
 */
@SuppressLint("DefaultLocale")
class RtcConnectionClientFS(
    private val peerConfig: PeerConfiguration,
    private val connectionChangeListener: JanusRtcListener,
    private val rtcConnectionFactory: RtcConnectionFactory,
    private val videoPublisherConfigManager: PublisherConfigManager,
    internal val videoSubscriberConfigManager: SubscriberConfigManager,
    videoEncoderFactory: FallbackVideoEncoderFactory,
    janus: JanusWebSocket,
    callStatsMapper: RtcStatsMapper,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : BaseRtcConnectionClient(
    peerConfig,
    connectionChangeListener,
    janus,
    callStatsMapper,
    videoPublisherConfigManager,
    videoSubscriberConfigManager,
    videoEncoderFactory,
    dispatcher
) {
    /**
     * Last value given to setCameraMuted. It is applied to the audio and content connections at
     * once, and it is handed to any content connection created later so that connection starts
     * with the same state.
     */
    private var audioMuted = false
    /**
     * Set by startAudio and never cleared here. A null value turns codec, mute and room-id calls
     * into no-ops.
     */
    private var audioConnection: SipRtcPeerConnection? = null
    /**
     * Non-null only between createVideoConnection and stopVideoPublish. startVideoPublish reads
     * its camera id to choose between create, restart and re-notify.
     */
    private var publisherConnection: PublisherRtcPeerConnection? = null
    /**
     * At most one content stream, keyed by feedId. It is replaced by startContentVideo and cleared
     * by stopContentVideo together with annotationTool.
     */
    private var contentVideoConnection: SubscriberRtcPeerConnection? = null
    /**
     * Created and discarded in step with contentVideoConnection. The annotation methods do nothing
     * while it is null.
     */
    private var annotationTool: AnnotationTool? = null

    internal val logger = LogManager.createLogger("RtcConnectionClientFS", "Meeting connection")

    /**
     * Attendee video subscribers, one per subscribed attendeeId. subscribeToVideos keeps this list
     * in step with the requested ids.
     */
    private val videoSubscriberConnections = ArrayList<SubscriberRtcPeerConnection>()

    /**
     * Keyed by subscriber handleId. Holds the latest switch job for that handle, so a newer switch
     * or a stop can cancel one still in flight.
     */
    private val videoSinks = ConcurrentHashMap<Long, Job>()

    /**
     * Last attendee list from updateVideoSources. subscribeToVideos looks up Attendee objects
     * here, so an id missing from this list is never started.
     */
    private var availableFeeds: Collection<Attendee> = emptyList()

    /**
     * Re-sends the current audio and publisher states to the listener, then calls the base ICE
     * restart with false.
     */
    override fun resetPeerState() {
        audioConnection?.let {
            connectionChangeListener.onLocalTrackAdded(it.state)
            connectionChangeListener.onTrackMuteChanged(it.state, it.audioState.isMuted)
        }
        publisherConnection?.let {
            connectionChangeListener.onRemoteTrackRemoved(it.createPeerState())
        }
        iceRestart(false)
    }

    /**
     * Looks up the subscriber config for each connection's feedId again and applies it. This
     * covers the content stream and every attendee subscriber.
     */
    override fun onConfigChanged(manager: SubscriberConfigManager) {
        contentVideoConnection?.let { connection ->
            val config = manager.getSubscriberConfig(connection.feedId)
            connection.setVideoSubscribeConfig(config)
        }
        videoSubscriberConnections.forEach { connection ->
            val config = manager.getSubscriberConfig(connection.feedId)
            connection.setVideoSubscribeConfig(config)
        }
    }

    /**
     * The encoder config is applied right away. The codec change on the audio connection and the
     * publisher update run later in a coroutine, using whichever connections exist when it runs.
     */
    override fun onConfigChanged(config: VideoConfig) {
        applyVideoEncoderConfig(config)

        coroutineScope.launch {
            audioConnection?.setVideoCodec(config.codecType)
            publisherConnection?.onVideoConfigChanged(config)
        }
    }

    /**
     * Builds a new snapshot list each call: audio, publisher, content, then attendee subscribers,
     * with null fields skipped.
     */
    override val connections: List<RtcPeerConnection> get() {
        val connections = mutableListOf<RtcPeerConnection>()

        audioConnection?.let(connections::add)
        publisherConnection?.let(connections::add)
        contentVideoConnection?.let(connections::add)

        connections.addAll(videoSubscriberConnections)

        return connections
    }

    override fun getPublisherConnection(): PublisherRtcPeerConnection? = publisherConnection

    /**
     * Returns the backing list itself, so later changes by subscribeToVideos show through to the
     * caller.
     */
    override val subscriberConnections: Collection<SubscriberRtcPeerConnection> get() {
        return videoSubscriberConnections
    }

    /**
     * Only stores the list. Nothing is connected until the next subscribeToVideos call uses it.
     */
    override suspend fun updateVideoSources(attendees: Collection<Attendee>) {
        availableFeeds = attendees
    }

    /**
     * Pauses or resumes both audio and video of the content stream together.
     */
    override suspend fun setContentPaused(paused: Boolean) {
        contentVideoConnection?.setAudioPaused(paused)
        contentVideoConnection?.setVideoPaused(paused)
    }

    /**
     * Forwards the flag to the audio connection's setMuted.
     */
    override fun setSendVideoToFs(send: Boolean) {
        audioConnection?.setMuted(send)
    }

    /**
     * Sends the message through the annotation tool if one exists.
     */
    override fun stopStream(message: String) {
        annotationTool?.sendMessage(message)
    }

    /**
     * Adds the candidate to the annotation tool. The call is dropped when no content stream is
     * active.
     */
    override fun setCodecConfig(candidateResponse: AnnotationIceCandidate) {
        annotationTool?.addIceCandidate(candidateResponse.candidate)
    }

    /**
     * Sets the audio mute on the audio connection and pauses content audio with the same flag, and
     * records it in audioMuted.
     */
    override fun setCameraMuted(muted: Boolean) {
        logger.log("setAudioMute $muted")
        audioMuted = muted
        audioConnection?.setAudioMute(muted)
        contentVideoConnection?.setAudioPaused(muted)
    }

    /**
     * Forwards the flag to the audio connection's setMicMute.
     */
    override fun setVideoMuted(muted: Boolean) {
        logger.log("setMicMute $muted")
        audioConnection?.setMicMute(muted)
    }

    /**
     * Reconciles attendee subscribers with the requested ids in four steps: stop, switch, start,
     * then one scheduled config update. For example, with current [1,2,3] and requested [2,4,5],
     * ids 1 and 3 are to stop and 4 and 5 are to start. With switching enabled, the pairs become
     * 1→4 and 3→5, so nothing is stopped or created. With switching disabled, 1 and 3 disconnect
     * and two new connections start.
     */
    override suspend fun subscribeToVideos(videoId: Collection<Long>) {
        setSubscriberBitrate(videoId.size)

        logger.log("startVideos VideoId: $videoId")

        val originalIds = videoSubscriberConnections.map {
            it.attendeeId
        }

        // threads to be stopped
        val connectionsToStop = originalIds.filter { it !in videoId }.toMutableList()

        // threads to be started
        val feedsToStart = videoId.filterNot { it in originalIds }
            .mapNotNull { attendeeId ->
                availableFeeds.firstOrNull { it.id == attendeeId }
            }
            .toMutableList()

        // threads to be updated
        val connectionsToSwitch: Map<Long, Attendee>

        // Pairs leftovers in order, one stop with one start, until either list runs out. Paired
        // connections are reused, and any extra entries are left for the stop or start loops
        // below.
        if (RemoteConfig.getBoolean("isVideoFeedSwitchingEnabled")) {
            connectionsToSwitch = buildMap {
                while (
                    connectionsToStop.isNotEmpty() &&
                    feedsToStart.isNotEmpty()
                ) {
                    put(connectionsToStop.removeAt(0), feedsToStart.removeAt(0))
                }
            }
        } else {
            connectionsToSwitch = emptyMap()
        }

        // stop connections
        for (connectionId in connectionsToStop) {
            // The connection leaves the list and its restart timer before the disconnect is
            // launched. A later call then no longer counts it as subscribed.
            val connection = videoSubscriberConnections.find { it.attendeeId == connectionId } ?: continue

            videoSubscriberConnections.remove(connection)

            logger.log("stop VideoInConnection attendeeId = $connectionId")

            restartTimers.stopAndRemove(connection)

            // stop switching connection if any
            videoSinks[connection.handleId]?.cancel()

            coroutineScope.launch {
                connection.disconnect()
            }
        }

        // switch attendees
        for ((currentlySubscribedId, startedTarget) in connectionsToSwitch) {
            // Cancels any earlier switch on this handle before launching the new one, so only the
            // latest target is applied and stored.
            val switchTarget = videoSubscriberConnections.find { it.attendeeId == currentlySubscribedId } ?: continue

            // stop switch if any
            videoSinks[switchTarget.handleId]?.cancel()

            val switchJob = coroutineScope.launch {
                logger.log("switch VideoInConnection attendeeId = $currentlySubscribedId to ${startedTarget.id}")
                switchTarget.switchVideo(
                    startedTarget.attendeeId, startedTarget.feedId,
                    videoSubscriberConfigManager.startIncreaseCheck(startedTarget.id)
                )
            }

            videoSinks[switchTarget.handleId] = switchJob
        }

        // start connections
        for (attendee in feedsToStart) {
            // Subscriber created with audio disabled. The config comes from startIncreaseCheck for
            // this attendee's id.
            val connection = rtcConnectionFactory.createAttendeeConnection(
                peerConfig,
                attendee,
                videoSubscriberConfigManager.startIncreaseCheck(attendee.id),
                this,
                AudioStatus.DISABLED,
                true
            )

            // Added before connect is launched, so a repeated call already sees this attendeeId
            // and does not create a duplicate.
            videoSubscriberConnections.add(connection)

            coroutineScope.launch {
                logger.log("startVideoInConnection VideoId = ${attendee.id}")
                connection.connect(VideoConnectionCallback(connection))
            }
        }

        scheduleConfigUpdate()
    }

    /**
     * Disconnects the existing tool and then hands it the new offer and token. When no content
     * stream has created a tool, both calls do nothing.
     */
    override suspend fun startAnnotation(exchangeToken: String, annotationsDescription: AnnotationOfferResponse) {
        annotationTool?.disconnect()
        annotationTool?.handleOffer(annotationsDescription, exchangeToken)
    }

    /**
     * Mic state picks the initial AudioStatus, and the codec comes from the current publisher
     * config. Each state change reports the local track and its mute state.
     */
    override suspend fun startAudio(micMute: Boolean) {
        logger.log("startAudio micMute=$micMute")
        val connection = rtcConnectionFactory.createAudioConnection(
            peerConfig,
            videoPublisherConfigManager.config.codecType,
            false,
            if (micMute) AudioStatus.MUTED else AudioStatus.UNMUTED,
            this
        )
        connection.connect(object : RtcPeerConnection.StateListener {
            override fun onStateChanged(
                state: ConnectionState,
                audioStatus: AudioStatus,
                error: PeerConnectionException?
            ) {
                connectionChangeListener.onLocalTrackAdded(state)
                connectionChangeListener.onTrackMuteChanged(state, audioStatus.isMuted)

                updateRestartTimersForState(connection, state, error?.type)
                MeetingAnalytics.listener?.onAudioStateChanged(state, error)
            }
        })
        audioConnection = connection
    }

    override suspend fun startContentVideo(
        attendeeId: Long,
        feedId: Long,
        isScreenShare: Boolean,
        sendAudioAlways: Boolean
    ) {
        logger.log("startContentVideo attendeeId = $attendeeId, feedId = $feedId")
        // A request for the feed already shown changes nothing.
        if (contentVideoConnection?.feedId == feedId) {
            return
        }
        stopContentVideo()
        videoSubscriberConfigManager.setContentVideoId(feedId)
        val config = videoSubscriberConfigManager.getSubscriberConfig(feedId)
        // stopContentVideo cleared the field. If it is set again while this call was suspended,
        // this call leaves that connection in place.
        if (contentVideoConnection != null) {
            return
        }
        val connection = rtcConnectionFactory.createSubscriberConnection(
            peerConfig,
            attendeeId,
            feedId,
            isScreenShare,
            config,
            this,
            audioMuted,
            sendAudioAlways
        )
        // A new annotation tool comes with each content connection, and its state changes reach
        // the listener as local-track-removed events.
        annotationTool = AnnotationTool(
            peerConfig,
            this,
            object : AnnotationStateListener {
                override fun onStateChanged(state: ConnectionState, error: PeerConnectionException?) {
                    connectionChangeListener.onLocalTrackRemoved(state)
                }
            }
        )
        contentVideoConnection = connection
        // Both readiness and every state change re-send the content connection info to the
        // listener.
        connection.connect(object : RtcPeerConnection.AttachListener {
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
        })
    }

    /**
     * Returns false only when the camera is already being published, after re-sending the
     * publisher state. With no publisher, a connection is created. With a different camera, the
     * existing publisher switches cameras in place.
     */
    override suspend fun startVideoPublish(cameraId: String): Boolean {
        val currentCameraId = publisherConnection?.getCameraId()

        if (currentCameraId == cameraId) {
            connectionChangeListener.onRemoteTrackRemoved(publisherConnection?.createPeerState())
            return false
        } else if (currentCameraId == null) {
            logger.log("startVideoPublish $cameraId")

            createVideoConnection(cameraId)
        } else {
            logger.log("changeCamera $cameraId")

            publisherConnection?.restartCamera(cameraId)
        }

        return true
    }

    /**
     * Disconnects the annotation tool, if one exists.
     */
    override suspend fun restartPublisher() {
        annotationTool?.disconnect()
    }

    /**
     * Stops the restart timer before disconnecting. Both fields are cleared even when they were
     * already null.
     */
    override suspend fun stopContentVideo() {
        contentVideoConnection?.let {
            logger.log("stopContentVideo feedId = ${it.feedId}")

            restartTimers.stopAndRemove(it)

            it.disconnect()
        }
        contentVideoConnection = null

        annotationTool?.let { tool ->
            logger.log("stopAnnotationTool")
            tool.disconnect()
        }
        annotationTool = null
    }

    /**
     * The listener gets null as the publisher state only when a publisher existed.
     */
    override suspend fun stopVideoPublish() {
        publisherConnection?.let {
            logger.log("stopVideoPublish")

            restartTimers.stopAndRemove(it)

            it.disconnect()

            connectionChangeListener.onRemoteTrackRemoved(null)
        }
        publisherConnection = null
    }

    /**
     * Any existing publisher is torn down first, so at most one publisher exists at a time.
     */
    private suspend fun createVideoConnection(
        cameraId: String?
    ) {
        stopVideoPublish()

        val config = videoPublisherConfigManager.config

        applyVideoEncoderConfig(videoPublisherConfigManager.config)

        val connection = rtcConnectionFactory.createVideoConnection(
            peerConfig,
            config,
            this,
            AudioStatus.DISABLED,
            true,
            cameraId = cameraId
        )

        val callback = object : RtcPeerConnection.AttachListener {
            override fun onReady() {
                connectionChangeListener.onRemoteTrackRemoved(connection.createPeerState())
            }

            override fun onStateChanged(
                state: ConnectionState,
                audioStatus: AudioStatus,
                error: PeerConnectionException?
            ) {
                connectionChangeListener.onRemoteTrackRemoved(connection.createPeerState())

                updateRestartTimersForState(connection, state, error?.type)
                // The publishId reaches the audio connection as its room id while connected and is
                // cleared on dispose. Other states leave it unchanged.
                if (state == ConnectionState.CONNECTED) {
                    audioConnection?.setRoomId(connection.publishId)
                } else if (state == ConnectionState.DISPOSED) {
                    audioConnection?.setRoomId(null)
                }
                MeetingAnalytics.listener?.onPublisherStateChanged(state, error)
            }
        }

        connection.connect(callback)
        publisherConnection = connection
    }

    /**
     * Listener for each attendee subscriber. Readiness and every state change schedule a config
     * update, and state changes also drive the restart timers and analytics for that attendee.
     */
    internal inner class VideoConnectionCallback(
        private val videoConnection: SubscriberRtcPeerConnection
    ) : RtcPeerConnection.AttachListener {
        override fun onReady() {
            scheduleConfigUpdate()
        }

        override fun onStateChanged(
            state: ConnectionState,
            audioStatus: AudioStatus,
            error: PeerConnectionException?
        ) {
            scheduleConfigUpdate()

            updateRestartTimersForState(videoConnection, state, error?.type)
            MeetingAnalytics.listener?.onSubscriberStateChanged(videoConnection.attendeeId, state, error)
        }
    }
}
