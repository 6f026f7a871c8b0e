/*
 * Bridges a Janus server connection, a node server connection and a BelmeVan connection to a set
 * of LiveData fields that a UI layer can observe, and forwards user actions back to those
 * connections. Node callbacks arrive through nodeListener. Most of them post their payload to one
 * field; heavier work is launched as a handler object on the current scope. joinMeeting must come
 * first: it replaces the scope, copies the caller's settings into config, and attaches the
 * listeners and connects only after any earlier teardown has finished. The mutable config holds
 * camera, mute, quality and pause-reason state, and most changes to it are followed by
 * applyConfiguration. quitMeeting tears the connection down in a non-cancellable job and resets
 * the observable fields.
 */
package app.janus.events

import android.util.Size
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.belmevan.BelmeVanServerConnection
import app.janus.MeetingModelMapper
import app.janus.RtcStatsMapper
import annotation.signaling.AnnotationIceCandidate
import annotation.signaling.AnnotationOfferResponse
import app.logging.LogManager
import app.util.event.map2
import app.meeting.model.AttendantChatHistoryRequestInfo
import app.meeting.model.AttendantLoginInfo
import app.meeting.model.AttendeeEmoji
import app.meeting.model.AttendeeId
import app.meeting.model.AttendeeJoinRequest
import app.meeting.model.Attendant
import app.meeting.model.ChatMessage
import app.meeting.model.ChatMessageToSend
import app.meeting.model.ScreenShareStatus
import app.meeting.model.MeetingLocked
import app.meeting.model.MeetingSecuritySettings
import app.meeting.model.MeetingTitle
import app.meeting.model.MuteState
import app.meeting.model.PhoneInfo
import app.meeting.model.RecordingState
import app.meeting.model.SessionEndReason
import app.meeting.model.SessionState
import app.meeting.model.FeatureList
import app.meeting.model.FirebaseInfo
import app.meeting.model.VideoQuality
import app.meeting.model.Content
import app.meeting2.AnnotationNotification
import app.meeting2.AttendeeNotification
import app.meeting2.AttendeeNotification.Type
import app.meeting2.CallState
import app.meeting.rtc.MeetingAnalytics
import app.meeting.rtc.SpeedTest
import app.stats.MediaStats
import app.video.filter.VideoFilterType
import app.video.paging.ActiveTalkerVideoManager
import app.video.paging.VideoPageController
import app.video3.ConnectionConfiguration
import app.video3.MediaConfigState
import app.video3.PauseReason
import app.video3.PauseState
import app.webrtc.WebRtcConfiguration
import app.video.codec.CodecType
import app.janus.model.ConnectionState
import janus.node.NodeServerConnection
import janus.server.JanusServerConnection
import meeting.error2.MeetingActionException
import meeting.error2.MeetingException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import android.os.Bundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The two server connections are internal, so code in the same module that is given this instance
 * can call them directly.
 */
class MeetingServerConnection(
    internal val janusServer: JanusServerConnection,
    internal val nodeServer: NodeServerConnection,
    private val socketMapper: MeetingModelMapper,
    private val callStatsMapper: RtcStatsMapper,
    private val defaultDispatcher: CoroutineDispatcher,
    private val belmeVanServerConnection: BelmeVanServerConnection
) {

    internal val logger = LogManager.createLogger(TAG, "Meeting connection")
    /**
     * Starts as UNKNOWN. Within this class it is posted only from onMeetingStateChanged, right
     * after stateError.
     */
    val meetingState = MutableLiveData(SessionState.UNKNOWN)
    /**
     * Posted on every meeting-state change, so a state that arrives without an error clears an
     * earlier error to null.
     */
    val stateError = MutableLiveData<MeetingException?>()
    /**
     * Carries node errors and the USER_ACTION_FAILED rejections raised by setCurrentCamera and
     * setAudioAndVideo. quitMeeting clears it to null.
     */
    val errorEvents = MutableLiveData<MeetingActionException?>()
    /**
     * Set from node onStateChanged. Its value gates setCurrentCamera, setAudioAndVideo and the
     * logout in doDisconnectMeeting. Reading .value does not yet show a postValue that is still
     * pending.
     */
    val callState = MutableLiveData(CallState.IDLE)
    val localCallState = MutableLiveData(CallState.IDLE)
    val micEnabled = MutableLiveData(false)
    val connectionState = MutableLiveData(ConnectionState.DISPOSED)
    val cameraEnabled = MutableLiveData(false)
    /**
     * These three fields are janusServer's own LiveData objects, exposed as they are, so their
     * values never pass through this class.
     */
    val localParticipant = janusServer.videoOutInfo
    val remoteParticipant = janusServer.contentInfoLiveData
    val participantList = janusServer.connectionsLiveData
    /**
     * Posted last in onAttendeesChanged, after both video managers have received the same set.
     * quitMeeting does not reset it.
     */
    val attendees = MutableLiveData<Set<Attendant>>()
    val chatEnabled = MutableLiveData(true)
    val chatMessages = MutableLiveData<List<ChatMessage>?>()
    val newChatMessage = MutableLiveData<ChatMessage?>()
    val notice = MutableLiveData<String?>()
    /**
     * Replaced by a copied list on each node report. quitMeeting resets it to an empty list.
     */
    val undeliveredMessages = MutableLiveData<List<ChatMessageToSend?>?>()
    val attendeeStatuses = MutableLiveData<Set<AttendeeJoinRequest?>?>()
    val joinEvents = MutableLiveData<AttendeeNotification?>()
    val startError = MutableLiveData<AnnotationNotification?>()
    val meetingTitle = MutableLiveData<MeetingTitle?>()
    val joining = MutableLiveData<Boolean?>()
    val recordingStatus = MutableLiveData<ScreenShareStatus?>()
    val recordingState = MutableLiveData<RecordingState?>()
    val muteRequest = MutableLiveData<MuteState?>()
    val phoneInfo = MutableLiveData<PhoneInfo?>()
    val callInfo = MutableLiveData<FirebaseInfo?>()
    val reactionName = MutableLiveData<String?>()
    val mediaConfigState = MutableLiveData(MediaConfigState())
    val pauseState = MutableLiveData(PauseState())
    val screenshareEnabled = MutableLiveData(false)
    /**
     * Starts at 12 and changes only when onAudioStateChanged carries a non-null level.
     */
    val micVolume = MutableLiveData(12)
    val reactionEvent = MutableLiveData<MediaStats?>()
    val roomStats = MutableLiveData<SessionEndReason?>()
    val securitySettings = MutableLiveData(MeetingSecuritySettings())
    val meetingEvents = MutableLiveData<FeatureList?>()
    val recordingAllowed = MutableLiveData(true)
    val dialogVisible = MutableLiveData(false)
    /**
     * Another janusServer LiveData, exposed directly.
     */
    val cameraAvailable = janusServer.e2eeKeySetLiveData
    val audioMuted = MutableLiveData(false)
    val cameraOn = MutableLiveData<Boolean>()
    val simulcastSlowLink = MutableLiveData<Boolean?>()
    val leaveRequest = MutableLiveData<Unit>()
    val emojiReaction = MutableLiveData<AttendeeEmoji?>()
    /**
     * Fed from the paging controller's current-page callback. It starts as (0, 0) until the
     * controller reports a page.
     */
    val pageRange = MutableLiveData(Pair(0, 0))
    /**
     * The grid split into pages of attendee ids, posted whenever the paging controller recomputes
     * them.
     */
    val pagedIds = MutableLiveData<List<List<Long>>>()
    val connecting = MutableLiveData(false)
    val sessionInfo = MutableLiveData<CodecType?>()
    val statusMessage = MutableLiveData<String?>()
    val participantCount = MutableLiveData<Int>()
    val speakerEnabled = MutableLiveData<Boolean>()
    val videoEnabled = MutableLiveData(true)
    val connectionStatus = MutableLiveData(ConnectionState.DISCONNECTED)
    val ended = MutableLiveData<Boolean>()

    /**
     * Set from the wifi flag in joinMeeting and from setLowQualityPreferred. refreshVideoQuality
     * reads it only when no meeting-level quality is set.
     */
    private var lowQualityPreferred = false
    /**
     * Null until the first joinMeeting, and every scope?.launch in this class does nothing while
     * it is null. joinMeeting replaces it; quitMeeting leaves it in place.
     */
    internal var scope: CoroutineScope? = null
    /**
     * The latest teardown job from quitMeeting. The coroutine launched by joinMeeting joins it
     * before it attaches any listener.
     */
    private var quitJob: Job? = null
    /**
     * Shared mutable media settings. They are reset to these same defaults in quitMeeting and
     * replaced through copy in joinMeeting.
     */
    internal var config = ConnectionConfiguration(
        micMute = true,
        audioMute = false,
        cameraId = null
    )
    /**
     * Holds the last color passed to requestAnnotationConnection. It starts as #fff.
     */
    internal var penColor = "#fff"

    /**
     * Holds the 5-second timeout from requestAnnotationConnection. Cancelling it before the delay
     * ends prevents the start error.
     */
    internal var annotationJob: Job? = null
    /**
     * Attached to janusServer inside joinMeeting's coroutine and detached in disconnectMeeting.
     */
    private val janusListener: JanusServerEventsListener =
        JanusServerEventsListener(this)
    /**
     * Enabled only while connecting is false (see setConnecting). It receives every attendee set
     * and is reset by quitMeeting.
     */
    private val pagingController = VideoPageController(object :
        VideoPageController.Listener {
        override fun onGridPagesChanged(pages: List<List<Long>>) {
            // postValue is allowed from any thread. Values reach observers on the main thread, and
            // several posts made before delivery arrive as the last one only.
            pagedIds.postValue(pages)
        }

        override fun onCurrentPageChanged(page: Pair<Int, Int>) {
            pageRange.postValue(page)
        }

        override fun onEnabledVideoIdsChanged(ids: List<Long>) {
            // Before the first join there is no scope, so the id change is dropped here, although
            // the controller still holds it.
            scope?.launch {
                GridVideoIdsUpdate(
                    this@MeetingServerConnection,
                    ids
                )()
            }
        }
    })

    /**
     * Enabled exactly when pagingController is disabled, so only one of the two managers drives
     * video subscriptions at a time.
     */
    internal val attendeeRequests = ActiveTalkerVideoManager(object :
        ActiveTalkerVideoManager.Listener {
        override fun onActiveTalkerChanged(id: String?) {
            scope?.launch {
                ActiveTalkerUpdate(
                    this@MeetingServerConnection,
                    id
                )()
            }
        }

        override fun onVideoUserIdsChanged(ids: Collection<Long>) {
            scope?.launch {
                ActiveTalkerVideoIdsUpdate(
                    this@MeetingServerConnection,
                    ids
                )()
            }
        }
    })

    /**
     * Passed to nodeServer in joinMeeting and removed in disconnectMeeting. Each callback either
     * posts a field or launches a handler on the scope that is current when the callback arrives.
     */
    private val nodeListener = object : NodeServerConnection.ConnectionListener {

        // Keeps the MeetingStateSettledHandler job across RUNNING events, so the activity check in
        // onMeetingStateChanged can see it.
        private var settledJob: Job? = null
        // Keeps at most one JoinRequestAwaitHandler running at a time.
        private var joinRequestJob: Job? = null

        override fun onHostTokenChanged(hostToken: String?) {
            // True whenever a host token is present. The handler below is launched for null tokens
            // as well.
            dialogVisible.postValue(hostToken != null)
            scope?.launch {
                EndToEndSaltUpdatedHandler(
                    this@MeetingServerConnection,
                    hostToken
                )()
            }
        }

        override fun onMeetingIdLoaded(id: String?) {
            reactionName.postValue(id)
        }

        override fun onNewIceCandidate(candidate: AnnotationIceCandidate) {
            janusServer.addIceCandidate(candidate)
        }

        override fun onContentChanged(content: Content?) {
            scope?.launch {
                ContentStatusChangedHandler(
                    this@MeetingServerConnection,
                    content
                )()
            }
        }

        override fun onMeetingTitleChanged(title: MeetingTitle?) {
            meetingTitle.postValue(title)
        }

        override fun onSecuritySettingsChanged(securitySettings: MeetingSecuritySettings) {
            this@MeetingServerConnection.securitySettings.postValue(securitySettings)
        }

        override fun onMeetingInfoLoaded(info: FeatureList?) {
            meetingEvents.postValue(info)
        }

        override fun onSaSupportChanged(enabled: Boolean) {
            // Posts the inverse of the flag, so enabled = true hides video. onMeetingEvent sets it
            // back to true once a screen-share status reports that sharing has not started.
            videoEnabled.postValue(!enabled)
        }

        override fun onConnectingChanged(enabled: Boolean) {
            cameraOn.postValue(enabled)
            if (enabled) {
                // Sequence true, true, false, true: the first true starts a job, the second sees
                // it active and does nothing, false cancels it, and the last true starts a new
                // one.
                if (joinRequestJob?.isActive != true) {
                    joinRequestJob =
                        scope?.launch { JoinRequestAwaitHandler(this@MeetingServerConnection)() }
                }
            } else {
                joinRequestJob?.cancel()
            }
        }

        override fun onStateChanged(state: CallState) {
            callState.postValue(state)
        }

        override fun onJoinResult(complete: Boolean) {
            // The notification always carries an empty name and isPhoneUser = false. Only the type
            // tells success from failure.
            val type = if (complete) Type.MESSAGE_SENT else Type.MESSAGE_SEND_FAILED
            joinEvents.postValue(AttendeeNotification(type, "", false))
        }

        override fun onFsDenoiseChanged(level: String?) {
            statusMessage.postValue(level)
        }

        override fun onJoinRequestDeclined(request: AttendeeJoinRequest) {
            joinEvents.postValue(
                AttendeeNotification(
                    Type.JOIN_DECLINED,
                    request.attendeeName ?: "",
                    false
                )
            )
        }

        override fun onJoinRequestsChanged(attendees: Set<AttendeeJoinRequest>) {
            attendeeStatuses.postValue(attendees)
        }

        override fun onMuteStateChanged(state: MuteState) {
            // A "mute" from requester "a" aimed at attendee "b" is posted, but a self-mute where
            // both ids match is dropped. With no attendee, the requester id is compared with null.
            // "muteAll" is always posted, and any other action is ignored.
            if (state.action == "mute" && state.requester.id != state.attendee?.id) {
                muteRequest.postValue(state)
            } else if (state.action == "muteAll") {
                muteRequest.postValue(state)
            }
        }

        override fun onAttendeeAdded(attendee: Attendant) {
            val name = attendee.screenName
            // An attendant with no screen name produces no join notification. The same rule
            // applies on removal.
            if (name != null) {
                joinEvents.postValue(
                    AttendeeNotification(
                        Type.ATTENDEE_JOINED,
                        name,
                        attendee.isPhoneUser
                    )
                )
            }
        }

        override fun onAttendeeRemoved(attendee: Attendant) {
            val name = attendee.screenName
            if (name != null) {
                joinEvents.postValue(
                    AttendeeNotification(
                        Type.ATTENDEE_LEFT,
                        name,
                        attendee.isPhoneUser
                    )
                )
            }
        }

        override fun onMeetingLockedChanged(lock: MeetingLocked) {
            joining.postValue(lock.meetingLocked)
        }

        override fun onDisconnected() {
            // Passing null skips the callState check in setCurrentCamera, so the camera is always
            // cleared here.
            setCurrentCamera(null)
        }

        override fun onAttendeeUpdated(stats: SessionEndReason?) {
            roomStats.postValue(stats)
        }

        override fun onRecordingStatusChanged(status: RecordingState?) {
            recordingState.postValue(status)
        }

        override fun onChatEnabledChanged(enabled: Boolean) {
            speakerEnabled.postValue(enabled)
        }

        override fun onChatMessagesChanged(chatMessages: List<ChatMessage>) {
            // chatEnabled turns false as soon as a message list arrives. quitMeeting sets it back
            // to true.
            chatEnabled.postValue(false)
            this@MeetingServerConnection.chatMessages.postValue(chatMessages)
        }

        override fun onAttendeesChanged(attendees: Set<Attendant>) {
            // The handler runs later on the scope, while both video managers and the attendees
            // field are updated at once in this call.
            scope?.launch { AttendeesUpdatedHandler(this@MeetingServerConnection, attendees)() }
            pagingController.setAttendees(attendees)
            attendeeRequests.setAttendees(attendees)
            this@MeetingServerConnection.attendees.postValue(attendees)
        }

        override fun onAllowRecordingChanged(enabled: Boolean) {
            audioMuted.postValue(enabled)
        }

        override fun onRetryRequested() {
            scope?.launch { KeyframeRequiredHandler(this@MeetingServerConnection)() }
        }

        override fun onReset() {
            scope?.launch { SlowlinkReceivedHandler(this@MeetingServerConnection)() }
        }

        override fun onChatMessageReceived(chatMessage: ChatMessage) {
            newChatMessage.postValue(chatMessage)
        }

        override fun onAttendeeLibraryListChanged(meetingStatus: Boolean) {
            // The flag is ignored. Every report simply clears the pending join-request set.
            attendeeStatuses.postValue(emptySet())
        }

        override fun onSaOffer(offerResponse: AnnotationOfferResponse) {
            scope?.launch {
                AnnotationOfferCreatedHandler(
                    this@MeetingServerConnection,
                    offerResponse
                )()
            }
        }

        override fun onSessionInfoChanged(emoji: AttendeeEmoji) {
            emojiReaction.postValue(emoji)
        }

        override fun onAudioStateChanged(isMuted: Boolean, level: Int?) {
            screenshareEnabled.postValue(isMuted)
            // A null level keeps the previous micVolume. Only the mute flag is posted.
            if (level != null) {
                micVolume.postValue(level)
            }
        }

        override fun onVideoPolicyChanged(enabled: Boolean) {
            janusServer.setSendVideoToFs(enabled)
        }

        override fun onUndeliveredChatMessages(undeliveredChatMessages: Collection<ChatMessageToSend>) {
            // The payload is copied into a new ArrayList, so later changes to the passed
            // collection do not alter the posted value.
            undeliveredMessages.postValue(ArrayList(undeliveredChatMessages))
        }

        override fun onServerInfoReceived(info: PhoneInfo?) {
            phoneInfo.postValue(info)
        }

        override fun onAttendeeLimitChanged(limit: Int?) {
            participantCount.postValue(limit)
        }

        override fun onAttendeeLeft(message: String) {
            notice.postValue(message)
        }

        override fun onError(error: MeetingActionException) {
            errorEvents.postValue(error)
        }

        override fun onMeetingEvent(screenShareStatus: ScreenShareStatus?) {
            recordingStatus.postValue(screenShareStatus)
            // A null status leaves videoEnabled as it was. A non-null status that says sharing has
            // started also leaves it as it was.
            if (screenShareStatus != null && !screenShareStatus.screenShareStarted) {
                videoEnabled.postValue(true)
            }
        }

        override fun onSessionReset() {
            leaveRequest.postValue(Unit)
        }

        override fun onMeetingEnded() {
            ended.postValue(true)
        }

        override fun onEncryptionEnabled(e2eeKey: String, salt: String) {
            scope?.launch { EndToEndKeyAppliedHandler(this@MeetingServerConnection, e2eeKey, salt)() }
        }

        override fun onLatencyChanged(time: Long, value: Boolean) {
            scope?.launch { RestartSubscriberRequestedHandler(this@MeetingServerConnection,time)() }
        }

        override fun onAttendeeListRefreshed() {
            scope?.launch { RestartCameraRequestedHandler(this@MeetingServerConnection)() }
        }

        override fun onEncryptionVerified(e2eeKey: String) {
            janusServer.onE2eeKeyChanged(e2eeKey)
        }

        override fun onAttendeeRoleChanged(info: FirebaseInfo) {
            callInfo.postValue(info)
        }

        override fun onMeetingStateChanged(state: SessionState, error: MeetingException?) {
            if (error != null) {
                logger.error("Meeting state: $state", error)
            } else {
                logger.debug("Meeting state: $state")
            }
            when (state) {
                SessionState.RUNNING -> {
                    scope?.launch { MeetingStateChangedHandler(this@MeetingServerConnection)() }
                    // The settled handler is launched only if no earlier one is still active. The
                    // state-changed handler runs on every RUNNING.
                    if (settledJob?.isActive != true) {
                        settledJob =
                            scope?.launch { MeetingStateSettledHandler(this@MeetingServerConnection)() }
                    }
                }

                // quitMeeting posts its resets before stateError and meetingState are posted
                // below, so observers receive the CLOSED state after the cleared fields.
                SessionState.CLOSED -> quitMeeting(false)
                else -> {}
            }
            stateError.postValue(error)
            meetingState.postValue(state)
        }

        override fun onMeetingLockLoaded(enabled: Boolean) {
            recordingAllowed.postValue(enabled)
        }

        override fun onMicEnabledChanged(enabled: Boolean) {
            // The condition is true only when enabled is true and micMute is false. For example,
            // micMute = false with enabled = true sets micMute to true. enabled = false never
            // acts.
            if (enabled != config.micMute && enabled) {
                janusServer.setVideoMuted(true)
                config.micMute = true
                applyConfiguration()
            }
        }

        override fun onConnectionReady(ready: Boolean) {
            micEnabled.postValue(ready)
        }
    }

    /**
     * Publishes a snapshot of config: whether any incoming-video pause reason exists, whether
     * there is no camera, audioMute and micMute. pauseState is then derived from the same config
     * by socketMapper. Call it after any config change that observers must see.
     */
    private fun applyConfiguration() {
        mediaConfigState.postValue(
            MediaConfigState(
                config.hasVideoInPauseReasons(),
                config.cameraId == null,
                config.audioMute,
                config.micMute
            )
        )
        pauseState.postValue(socketMapper.toFeatureFlags(config))
    }

    private suspend fun disconnectMeeting(isQuit: Boolean) {
        // Ends the meeting on the node and disconnects Janus before both listeners are removed.
        // joinMeeting re-attaches them only after this whole function has returned.
        nodeServer.endMeeting(isQuit)
        janusServer.disconnect(null)
        janusServer.setListener(null)
        nodeServer.setListener(null)
    }

    /**
     * Sends a null camera while any outgoing-video pause reason exists, and the configured
     * cameraId otherwise. It returns Janus's success flag, which setCurrentCamera uses to keep or
     * drop the camera.
     */
    internal suspend fun syncDisplayNameSuspend(): Boolean {
        return janusServer.setElroTroCameraId(if (config.hasVideoOutPauseReasons()) null else config.cameraId)
    }

    /**
     * Returns true only if the set actually changed. For example, adding USER to {USER} returns
     * false, so callers skip all side effects.
     */
    private fun updatePauseReasons(
        pauseReasons: MutableSet<PauseReason>,
        add: Boolean,
        reason: PauseReason
    ): Boolean {
        // Locks on the set itself, so concurrent updates to the same reason set are serialized.
        synchronized(pauseReasons) {
            val previousSize = pauseReasons.size
            if (add) {
                pauseReasons.add(reason)
            } else {
                // A user resume also clears a low-bandwidth pause
                if (reason == PauseReason.USER) {
                    // Example: {USER, LOW_BANDWIDTH} with a USER removal becomes {}. The size goes
                    // from 2 to 0, so the result is true.
                    pauseReasons.removeAll(
                        arrayOf(PauseReason.LOW_BANDWIDTH, reason)
                    )
                } else {
                    pauseReasons.remove(reason)
                }
            }
            return pauseReasons.size != previousSize
        }
    }

    internal fun refreshVideoQuality() {
        // A meeting-level quality always wins. Otherwise lowQualityPreferred picks the Wi-Fi
        // setting, and false picks the cellular one. For example, meeting quality null with the
        // flag true gives videoQualityWifi.
        val quality = config.videoQualityMeeting
            ?: if (lowQualityPreferred) config.videoQualityWifi else config.videoQualityCellular
        MeetingAnalytics.logEventWith("Mobile App - Update meeting video quality", qualityEventParams(quality))
        janusServer.setVideoQuality(quality)
        // The same quality value is logged and applied to both Janus and BelmeVan.
        belmeVanServerConnection.setMeetingVideoQuality(quality)
    }

    fun updateE2EEKey(e2eeKey: String, salt: String) {
        // Has no effect before joinMeeting has created a scope.
        scope?.launch { E2eeEnableTask(this@MeetingServerConnection, e2eeKey, salt)() }
    }

    fun stopBelmeVan() {
        belmeVanServerConnection.forceActiveTalker()
    }

    /**
     * Read live on each access and never cached here.
     */
    val serverName: String?
        get() = janusServer.e2eeKey

    /**
     * Reads config.cameraId, so it becomes null after quitMeeting or after a failed camera switch.
     */
    val meetingCode: String?
        get() = config.cameraId

    /**
     * Null until setVideoQuality runs for this configuration.
     */
    val videoQuality: VideoQuality?
        get() = config.videoQualityMeeting

    /**
     * True while the SIP audio connection is re-establishing itself.
     */
    fun getReconnectingState(): LiveData<Boolean> =
        connectionState.map2 { it == ConnectionState.RECONNECTING }

    fun inviteEmail(name: String?, email: String) {
        nodeServer.acceptJoinRequest(name, email)
    }

    fun declineJoinRequest(name: String?, email: String) {
        nodeServer.declineJoinRequest(name, email)
    }

    fun joinMeeting(
        meetingUrl: String,
        meetingCode: String,
        loginInfo: AttendantLoginInfo,
        attendantChatHistoryRequestInfo: AttendantChatHistoryRequestInfo,
        config: ConnectionConfiguration,
        host: Boolean,
        androidTv: Boolean,
        wifi: Boolean
    ) {
        if (!androidTv) {
            // A TV client never posts the host flag. For others, this field is later reused for
            // meeting-lock updates and cleared by quitMeeting.
            joining.postValue(host)
        }
        val janusClient = JanusClient(CoroutineExceptionHandler, this)
        val newScope = CoroutineScope(defaultDispatcher) + janusClient
        // The previous scope is cancelled only after the new one is built, so work launched for an
        // earlier meeting is dropped before the listeners are rebound; its teardown (quitMeeting)
        // still runs, and the new connection waits for it.
        scope?.cancel()
        // Replacing the scope before quitJob is joined means new work lands on the new scope even
        // while the old teardown is still running.
        scope = newScope
        lowQualityPreferred = wifi
        // micMute is forced to true on phones and false on TV, whatever the caller passed. Fields
        // not listed keep their current values, such as the pause reasons and videoQualityMeeting.
        this.config = this.config.copy(
            micMute = !androidTv,
            audioMute = config.audioMute,
            cameraId = config.cameraId,
            micVolume = config.micVolume,
            videoFilterType = config.videoFilterType,
            videoQualityWifi = config.videoQualityWifi,
            videoQualityCellular = config.videoQualityCellular,
            playPrompt = config.playPrompt
        )
        // Publishes the new config right away, before the connection attempt starts.
        applyConfiguration()
        scope?.launch {
            // Attached once an earlier meeting's teardown, which clears them, has finished.
            quitJob?.join()
            nodeServer.setListener(nodeListener)
            janusServer.setListener(janusListener)
            // Reads this.config, the copy just made, because the parameter named config would
            // shadow it.
            janusServer.setAttendeeListPaused(this@MeetingServerConnection.config.hasVideoInPauseReasons())
            nodeServer.connect(
                meetingUrl,
                meetingCode,
                loginInfo,
                attendantChatHistoryRequestInfo
            )
        }
        // Runs at once, without waiting for the connect call: grid paging is enabled and the
        // active-talker manager is disabled.
        setConnecting(false)
    }

    fun kickAttendee(id: String) {
        nodeServer.kickAttendee(id)
    }

    fun setNoiseSuppression(enabled: Boolean) {
        belmeVanServerConnection.setLowBattery(enabled)
    }

    fun setAudioMuted(muted: Boolean) {
        belmeVanServerConnection.logVideoDisabled(muted)
    }

    fun muteAll() {
        nodeServer.muteAllAudio()
    }

    fun setLowQualityPreferred(preferred: Boolean) {
        lowQualityPreferred = preferred
        // Applies the new network preference immediately, unless a meeting-level quality overrides
        // it.
        refreshVideoQuality()
        belmeVanServerConnection.onNetworkChanged(preferred)
    }

    fun sendOrientationChange() {
        nodeServer.sendOrientationChange()
    }

    fun setRemoteVideoPaused(paused: Boolean) {
        belmeVanServerConnection.onAppVisible(paused)
    }

    fun setVideoSize(size: Size) {
        janusServer.setVideoSize(size)
    }

    fun reportScreenName(screenName: String) {
        belmeVanServerConnection.onScreenChanged(screenName)
    }

    fun pauseScreenshare(pause: Boolean, pauseReason: PauseReason) {
        // Example: reasons {USER, LOW_BANDWIDTH} with LOW_BANDWIDTH removed leave {USER}. The set
        // changed, so Janus is told to pause because a reason remains.
        if (updatePauseReasons(config.videoContentPauseReasons, pause, pauseReason)) {
            logger.info(
                "pauseScreenshare: " + pause + " by " +
                        pauseReason.name + ", pauseReasons=" + config.videoContentPauseReasons
            )
            applyConfiguration()
            // The Janus call reads config when the coroutine runs, not when it is launched.
            scope?.launch { janusServer.pauseContentVideo(config.hasVideoContentPauseReasons()) }
        }
    }

    fun pauseIncomingVideo(enabled: Boolean, pauseReason: PauseReason) {
        if (updatePauseReasons(config.videoInPauseReasons, enabled, pauseReason)) {
            logger.info(
                "pauseIncomingVideo: " + enabled + " by " +
                        pauseReason.name + ", pauseReasons=" + config.videoInPauseReasons
            )
            applyConfiguration()
            scope?.launch { janusServer.setAttendeeListPaused(config.hasVideoInPauseReasons()) }
            // BelmeVan is called synchronously with the raw arguments, while Janus is updated in
            // the coroutine.
            belmeVanServerConnection.pauseIncomingVideo(enabled, pauseReason)
        }
    }

    fun pauseElroTro(enabled: Boolean, pauseReason: PauseReason) {
        if (updatePauseReasons(config.videoOutPauseReasons, enabled, pauseReason)) {
            logger.info(
                "pauseElroTro: " + enabled + " by " +
                        pauseReason.name + ", pauseReasons=" + config.videoOutPauseReasons
            )
            applyConfiguration()
            scope?.launch {
                // Recomputes the camera from the updated reasons. Any remaining outgoing reason
                // sends null, and an empty set restores config.cameraId.
                syncDisplayNameSuspend()
                belmeVanServerConnection.pauseElroTro(enabled, pauseReason)
            }
        }
    }

    suspend fun estimateBandwidth(upload: Boolean): Int {
        // Passes a null server when no phoneInfo has been received yet.
        return SpeedTest().doTest(phoneInfo.value?.server, upload)
    }

    fun playKnockSound() {
        nodeServer.playKnockSound()
    }

    /**
     * Disconnect runs on the current scope's dispatcher but outside its job, so a join that cancels
     * the scope at once does not drop it; that join's connection waits for it. The scope field is
     * not cleared here.
     */
    fun quitMeeting(isQuit: Boolean) {
        if (scope != null) {
            // Launched only when a scope exists. The field resets below run in either case, right
            // away, without waiting for the disconnect.
            quitJob = scope?.launch(NonCancellable) {
                disconnectMeeting(isQuit)
                cancel()
            }
        }
        joining.postValue(null)
        recordingState.postValue(null)
        recordingStatus.postValue(null)
        muteRequest.postValue(null)
        meetingTitle.postValue(null)
        roomStats.postValue(null)
        securitySettings.postValue(MeetingSecuritySettings())
        // Resets the whole config, including camera, pause reasons and meeting-level quality. The
        // teardown job does not read config.
        config = ConnectionConfiguration(
            micMute = true,
            audioMute = false,
            cameraId = null
        )
        errorEvents.postValue(null)
        cameraOn.postValue(false)
        joinEvents.postValue(null)
        attendeeStatuses.postValue(emptySet())
        newChatMessage.postValue(null)
        // Both video managers drop their state. attendees, callState and meetingState are not
        // reset here.
        pagingController.reset()
        attendeeRequests.reset()
        undeliveredMessages.postValue(emptyList())
        chatMessages.postValue(emptyList())
        emojiReaction.postValue(null)
        chatEnabled.postValue(true)
        notice.postValue(null)
        sessionInfo.postValue(null)
        dialogVisible.postValue(false)
        // Publishes the default config so observers see nothing selected and nothing paused.
        applyConfiguration()
    }

    fun resetAnnotations() {
        scope?.launch { janusServer.reconnectSocket() }
    }

    fun requestAnnotationConnection(penColor: String, fps: Int) {
        this.penColor = penColor
        // Moves to CONNECTING before the node request is sent.
        connectionStatus.postValue(ConnectionState.CONNECTING)
        nodeServer.requestSaConnection(fps)
        // Reports a start error unless this job is cancelled within 5 seconds
        annotationJob = scope?.launch {
            // After 5000 ms without a cancel, it reports the start error, goes back to
            // DISCONNECTED and updates the RTC session.
            delay(5000)
            startError.postValue(AnnotationNotification.ANNOTATION_STOPPED_WITH_ERROR)
            connectionStatus.postValue(ConnectionState.DISCONNECTED)
            janusServer.updateRtcSession()
        }
    }

    fun disconnectNode() {
        nodeServer.acceptAllJoinRequests()
    }

    fun sendNotice(message: String) {
        janusServer.sendStatusMessage(message)
    }

    fun sendChatMessage(message: ChatMessageToSend) {
        // The node call runs in the scope, so nothing is sent before joinMeeting.
        scope?.launch { nodeServer.sendChatMessage(message, true) }
    }

    fun sendReaction(reaction: String) {
        nodeServer.updateAttendeeReaction(reaction)
    }

    suspend fun checkChatPermission(id: String?): Boolean {
        return nodeServer.sendJoinMessage(id)
    }

    fun deleteMessage(id: String) {
        nodeServer.setAttendeeAudio(id)
    }

    fun setPreview(muted: Boolean) {
        // Acts only on a real change. config is updated right away, while Janus is told inside the
        // coroutine.
        if (muted != config.audioMute) {
            scope?.launch { janusServer.setCameraMuted(muted) }
            config.audioMute = muted
            applyConfiguration()
        }
    }

    fun setCurrentCamera(cameraId: String?) {
        // A non-null camera is refused unless callState is STARTED at that moment. null is always
        // accepted.
        if (cameraId != null && callState.value != CallState.STARTED) {
            errorEvents.postValue(MeetingActionException(MeetingActionException.ActionType.USER_ACTION_FAILED))
        } else {
            // The camera is set optimistically and published, then confirmed or cleared once Janus
            // answers.
            config.cameraId = cameraId
            applyConfiguration()
            scope?.launch {
                val success = syncDisplayNameSuspend()
                janusServer.setLocalCallType(config.videoFilterType)
                // Example: cameraId "x" with a failed sync gives config.cameraId null, and the
                // second snapshot reports no camera.
                config.cameraId = if (success) cameraId else null
                applyConfiguration()
            }
        }
    }

    fun updateSessionInfo(sessionInfo: CodecType?) {
        this.sessionInfo.postValue(sessionInfo)
        // The value is posted for observers and passed to Janus in the same call.
        janusServer.setMediaConfig(sessionInfo)
    }

    fun setLogLevel(level: String) {
        nodeServer.setFsDenoise(level)
    }

    fun setE2EEKeyValue(e2eeKey: String) {
        scope?.launch { nodeServer.compareCryptoKeyHash(e2eeKey, janusServer.salt) }
    }

    fun setPageIndex(index: Int) {
        pagingController.setPageIndex(index)
    }

    fun setPageSize(size: Int) {
        // Forwarded to the paging controller, which owns how pages are split.
        pagingController.pageSize = size
    }

    fun setConnecting(connecting: Boolean) {
        this.connecting.postValue(connecting)
        // The flag is inverted here: connecting = true disables grid paging and enables the
        // active-talker manager. BelmeVan receives the raw flag.
        pagingController.isEnabled = !connecting
        attendeeRequests.isEnabled = connecting
        belmeVanServerConnection.setActiveTalkerVideo(connecting)
    }

    fun setNodeFlag(flag: Boolean) {
        nodeServer.setMeetingLocked(flag)
    }

    fun setSecuritySettings(settings: MeetingSecuritySettings) {
        nodeServer.updateSecuritySettings(settings)
    }

    fun setTitle(title: String) {
        nodeServer.updateMeetingTitle(title)
    }

    fun setVideoQuality(videoQuality: VideoQuality) {
        // A meeting-level quality overrides the network-based choice in refreshVideoQuality until
        // quitMeeting resets config.
        config.videoQualityMeeting = videoQuality
        refreshVideoQuality()
        // The crash key is written only while an analytics listener is registered. The quality
        // itself is applied in any case.
        if (MeetingAnalytics.listener != null) {
            MeetingAnalytics.setCrashKey(
                "video_quality", videoQuality.name.lowercase()
            )
        }
    }

    fun setAudioAndVideo(enableAudio: Boolean, enableVideo: Boolean) {
        // (false, x) is refused unless callState is STARTED, while (true, x) always goes through.
        if (!enableAudio && callState.value != CallState.STARTED) {
            errorEvents.postValue(MeetingActionException(MeetingActionException.ActionType.USER_ACTION_FAILED))
        } else {
            // The same flag goes to Janus setVideoMuted and to config.micMute before the snapshot
            // is published and the node is told.
            janusServer.setVideoMuted(enableAudio)
            config.micMute = enableAudio
            config.playPrompt = enableVideo
            applyConfiguration()
            nodeServer.updateLocalAudio(enableAudio, enableVideo)
        }
    }

    fun setMicVolume(volume: Int) {
        scope?.launch {
            // config.micVolume changes only after the node call returns, and only when a scope
            // exists.
            nodeServer.setMicVolume(volume)
            config.micVolume = volume
        }
    }

    /** Back to nothing paused; the chat and its undelivered messages stay. */
    fun resetPauseState() {
        // The pause reasons in config stay as they are, so the next applyConfiguration recomputes
        // this value from them.
        pauseState.postValue(PauseState())
    }

    fun setSpeakerVolume(targetFrameSizePercent: Int) {
        nodeServer.setExpectedAttendeeCount(targetFrameSizePercent)
    }

    fun setWebRtcConfig(webRtcConfiguration: WebRtcConfiguration) {
        janusServer.setWebRtcConfiguration(webRtcConfiguration)
    }

    fun setVideoFilter(type: VideoFilterType) {
        scope?.launch {
            // config is updated inside the coroutine, so without a scope the filter is not stored
            // either.
            config.videoFilterType = type
            janusServer.setLocalCallType(type)
        }
    }

    fun setMuted(recording: Boolean) {
        nodeServer.setRecording(recording)
    }

    fun enableCamera() {
        cameraEnabled.postValue(true)
    }

    fun setEchoCancellation(echoCancellation: Boolean) {
        nodeServer.setJoinRequestsDisabled(echoCancellation)
    }

    fun disableCamera() {
        cameraEnabled.postValue(false)
    }

    fun resetNodeConnection() {
        nodeServer.toggleRecording()
    }

    fun disableAnnotationJob(): Job? {
        // Returns null when there is no scope, otherwise the launched job.
        return scope?.launch { janusServer.updateRtcSession() }
    }

    fun disableMeetingEncryption() {
        nodeServer.disableMeetingEncryption()
    }

    /**
     * Uses a new main-thread scope that nothing keeps or cancels. The returned job completes once
     * the inner launch has been made, not when updateRtcSession ends.
     */
    fun reconnect() = CoroutineScope(Dispatchers.Main).launch {
        disableAnnotationJob()
    }

    /**
     * Logout is sent only when the node call is not already DISCONNECTED, clean is true and
     * login info exists.
     */
    internal suspend fun doDisconnectMeeting(clean: Boolean = true) {
        if (callState.value != CallState.DISCONNECTED) {
            // The client-end event is skipped when clean is false or no attendantInfo exists. The
            // disconnects below run regardless.
            if (clean) nodeServer.attendantInfo?.let {
                nodeServer.sendRawEvent("client-end", AttendeeId(it.attendantId))
            }
        }
        janusServer.disconnect(null)
        // Janus is disconnected first, then the node socket, and only then is the final state
        // reported.
        nodeServer.socketIo.disconnect()
        // A clean disconnect ends CLOSED, a failure-driven one in ERROR.
        nodeServer.updateMeetingState(
            if (clean) SessionState.CLOSED else SessionState.ERROR,
            if (clean) null else MeetingException(MeetingException.ErrorType.UNKNOWN)
        )
    }

    /**
     * Unlike setPreview, this leaves config.audioMute untouched and always calls Janus, on a new
     * main-thread scope.
     */
    fun setAudioMute(isMuted: Boolean) = CoroutineScope(Dispatchers.Main).launch {
        janusServer.setCameraMuted(isMuted)
    }

    // A failure in any coroutine of the scope disconnects the meeting without a clean logout.
    private fun createScope(): CoroutineScope {
        // lateinit lets the exception handler refer to the scope it is part of.
        lateinit var scope: CoroutineScope
        // SupervisorJob keeps the other coroutines running when one fails. The handler then
        // launches the failure disconnect in that same scope.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + CoroutineExceptionHandler { _, _ ->
            scope.launch { doDisconnectMeeting(false) }
        })
        return scope
    }

    // Event parameters carrying the given video quality.
    private fun qualityEventParams(quality: VideoQuality): Bundle.() -> Unit = {
        putString("value_string", quality.name.lowercase())
    }

    companion object {
        private const val TAG = "MeetingServerConnection"
    }
}
