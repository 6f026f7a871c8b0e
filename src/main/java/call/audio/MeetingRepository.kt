/*
 * Adapts a MeetingServerConnection to the MeetingViewModel interface the UI uses. Most members
 * either forward a UI action to the connection or expose one of its LiveData streams, often
 * remapped through the mapper classes into UI models. configureMeeting sets the shared join state:
 * meetingParams, the host flag in connectionStateLiveData, the join info and isJoined. It then
 * joins and starts the NetworkObserver, so join-dependent reads such as isHost, meetingDetails and
 * getHost only have data after it runs. setSpeakerOn reverses most of that state. NetworkObserver
 * callbacks and the mode-change methods turn network conditions into pause requests on the
 * connection.
 */
package call.audio

import analytics.Analytics
import android.content.Intent
import android.util.Size
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import app.events.AnnotationEvent
import app.events.StrokeRequest
import app.chat.ChatMessage
import app.chat.ChatRecipient
import app.meeting.model.IceConnectionState.ConnectionState as DrawConnectionState
import app.janus.model.ConnectionState as JanusConnectionState
import app.janus.events.MeetingServerConnection
import app.logging.LogManager
import app.media.CameraItem
import app.meeting.model3.MuteState as ParticipantMuteState
import app.video3.PauseState
import app.settings.DenoiseSetting
import app.meeting.control.ParticipantLimit
import app.meeting.settings.RalvoTor
import app.meeting.error.MeetingError
import app.meeting.error.MeetingFailureException
import app.meeting.rtc.MeetingStats
import app.meeting.rtc.MeetingAnalytics
import app.meeting.model2.MuteAction
import app.meeting.model2.VideoData
import app.network2.CameraDeviceList
import app.network2.NetworkObserver
import app.meeting2.AnnotationNotification
import app.meeting2.AttendeeNotification
import app.stats.MediaStats
import app.util.event.Event
import app.util.event.distinctUntilChanged2 as distinctUntilChanged
import app.util.event.isTrue
import app.util.event.map2 as map
import app.util.observer.ConnectionVisibilityMediator
import app.util.observer.ParticipantsHolder
import app.util.observer.VideoParticipantsLiveData
import app.video.VideoMode
import app.video.filter.VideoFilterType
import app.video3.ConnectionConfiguration
import app.video3.PauseReason
import app.webrtc.WebRtcConfiguration
import audio.AudioRouteResolver
import audio.EmojiConverter
import audio.EventMapper
import audio.MeetingMapper
import audio.ParticipantMapper
import app.meeting.model.FeatureList
import app.meeting.model2.EmojiReaction
import app.meeting.model2.ConnectionState as MeetingConnectionState
import app.meeting.model2.MeetingJoinInfo
import app.meeting.model2.ScreenShareInfo
import app.dialog.Emoji
import app.firebase.FirebaseInfo
import app.meeting.model.AttendantChatHistoryRequestInfo
import app.meeting.model.AttendantLoginInfo
import app.meeting.model.MeetingSecuritySettings
import app.meeting.model.MeetingTitle
import app.meeting.model.PhoneInfo
import app.meeting.model.RecordingState
import app.meeting.model.SessionEndReason
import app.meeting.model.VideoQuality
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import meeting.MeetingViewModel
import meeting.error2.MeetingActionException
import meeting.error2.MeetingException
import model.AttendantConnectionInfo
import model.Attendee
import app.feedback.domain.CallRatingData
import app.video.codec.CodecType

/**
 * The constructor is internal, so only this module creates instances. meetingServerConnection is
 * internal because ParticipantLimitLiveData and SettingsLiveData read its streams directly.
 */
class MeetingRepository internal constructor(
    internal val meetingServerConnection: MeetingServerConnection,
    private val cameraApi: CameraDeviceList,
    private val apiDataMapper: MeetingMapper,
    private val annotationDataMapper: EventMapper,
    private val hardwareDataMapper: AudioRouteResolver,
    private val networkObserver: NetworkObserver,
    private val socketMapper: ParticipantMapper,
    private val bralaNoDataMapper: EmojiConverter
) :
    MeetingViewModel, NetworkObserver.Listener {
    private val logger = LogManager.getLogger("MeetingRepository")
    /**
     * Holds isHost() as posted by configureMeeting. The attendee, join-event and mute-request
     * mappings read it at emission time, and isModerator exposes it.
     */
    private val connectionStateLiveData = MutableLiveData<Boolean>()
    /**
     * Last downlink mode reported to onDownLinkModeChanged. It starts at NONE and is exposed
     * through getDownLinkMode.
     */
    private val meetingModeLiveData = MutableLiveData(VideoMode.NONE)
    private val videoModeLiveData = MutableLiveData(VideoMode.NONE)
    /**
     * Login info built by configureMeeting and null before it runs. setSpeakerOn does not reset
     * it, so isHost and meetingDetails keep the last meeting's values after quitting.
     */
    private var meetingParams: AttendantLoginInfo? = null
    /**
     * Join info is first posted by configureMeeting. Each source then patches a copy of the
     * current value, so while the value is null (before configuring or after setSpeakerOn)
     * phone-info and title updates are dropped.
     */
    private val meetingInfoLiveData = MediatorLiveData<MeetingJoinInfo>().apply {
        addSource(meetingServerConnection.phoneInfo) {
            onUserInfoChanged(it)
        }
        // This stream goes to onTitleChanged, where MeetingMapper.withUrl decides the merged
        // value.
        addSource(meetingServerConnection.reactionName) {
            onTitleChanged(it)
        }
        addSource(meetingServerConnection.meetingTitle) {
            onSettingsChanged(it)
        }
    }
    /**
     * Every attendee emission reports the count to Analytics and then maps the list with the host
     * flag read at that moment. A later change of the host flag alone does not remap until
     * attendees emit again.
     */
    private val attendantsLiveData = meetingServerConnection.attendees.map {
        Analytics.setAttendeeCount(it.size)
        socketMapper.mapParticipantsToModels(it.orEmpty(), connectionStateLiveData.isTrue())
    }
    /**
     * Items the converter turns into null are dropped, so the list can be shorter than the raw
     * chat history.
     */
    private val chatMessagesLiveData =
        meetingServerConnection.chatMessages.map { it.orEmpty().mapNotNull { item -> bralaNoDataMapper.toChatMessage(item) } }
    override val chatEvents =
        meetingServerConnection.undeliveredMessages.map { bralaNoDataMapper.toUndeliveredMessages(it) }
    /**
     * Null entries are filtered out before the statuses are mapped to records.
     */
    override val attendantSetLiveData =
        meetingServerConnection.attendeeStatuses.map { socketMapper.mapParticipantsToRecords(it.orEmpty().filterNotNull()) }
    /**
     * A null recording state becomes RecordingState(false, false), so isWaitingRoom and
     * isTitleAnimated read false for it.
     */
    private val audioStateLiveData =
        meetingServerConnection.recordingState.map { it ?: RecordingState(false, false) }
    /**
     * Combines three connection states. The lambdas keep the latest value of each in captured
     * locals, seeded from the current values, and every change of any one posts mapConferenceState
     * over all three.
     */
    private val meetingStateLiveData = MediatorLiveData<MeetingConnectionState>().apply {
        var nodeSocket = meetingServerConnection.callState.value
        var nodeMeeting = meetingServerConnection.meetingState.value
        var janusSocket = meetingServerConnection.localCallState.value
        // Posts an initial state before any source emits. The argument order is local call state,
        // then call state, then meeting state, and it is the same in every call below.
        postValue(apiDataMapper.mapConferenceState(janusSocket, nodeSocket, nodeMeeting))
        addSource(meetingServerConnection.callState) {
            nodeSocket = it
            postValue(apiDataMapper.mapConferenceState(janusSocket, nodeSocket, nodeMeeting))
        }

        addSource(meetingServerConnection.meetingState) {
            nodeMeeting = it
            postValue(apiDataMapper.mapConferenceState(janusSocket, nodeSocket, nodeMeeting))
        }

        // Only a change of the local call state that yields CONNECTED resets the packet-loss
        // count. CONNECTED reached through the other two sources does not reset it.
        addSource(meetingServerConnection.localCallState) {
            janusSocket = it
            val meetingState = apiDataMapper.mapConferenceState(janusSocket, nodeSocket, nodeMeeting)
            postValue(meetingState)
            if (meetingState == MeetingConnectionState.CONNECTED)
                networkObserver.resetPacketLossCount()
        }

    }

    /**
     * True while the connection is either connecting or reconnecting, and false otherwise. It
     * starts false and is exposed as isLoading(). It uses setValue, so the source callbacks must
     * arrive on the main thread, as MediatorLiveData delivers them.
     */
    private val hostControlsLiveData = MediatorLiveData<Boolean>().apply {
        var isLoading = false
        var isReconnecting = false
        value = false
        addSource(meetingServerConnection.connecting) {
            isLoading = it
            value = isLoading || isReconnecting
        }

        addSource(meetingServerConnection.getReconnectingState()) {
            isReconnecting = it
            value = isReconnecting || isLoading
        }
    }
    /**
     * Built from the connection and call states and exposed through isReconnecting().
     */
    private val cameraRendererState =
        ConnectionVisibilityMediator(
            meetingServerConnection.connectionState,
            meetingServerConnection.callState
        )
    /**
     * Passing this during construction works for the reads SettingsLiveData makes, because
     * meetingServerConnection is a constructor property and is already set.
     */
    private val settingsLiveData = SettingsLiveData(this)
    /**
     * Last-read time posted by setTimeout. setSpeakerOn clears it to null, which isUiReady treats
     * as 0.
     */
    private val elapsedTimeLiveData = MutableLiveData<Long>()
    /**
     * True when any chat message is newer than the last-read time. Example: with lastReadTime 100
     * and message times [90, 120] it is true. After setTimeout(150) it turns false, and the next
     * chat emission with the same list keeps it false.
     */
    override val isUiReady = MediatorLiveData<Boolean>().apply {
        value = false
        // Time of the last read chat message, compared against incoming messages.
        var lastReadTime = 0L
        // A new last-read time forces false at once, before the messages are compared again.
        addSource(elapsedTimeLiveData) {
            lastReadTime = it ?: 0L
            value = false
        }

        addSource(chatMessagesLiveData) { messages ->
            value = messages.any { message -> message.time > lastReadTime }
        }
    }
    /**
     * Repeated page ranges are dropped, then each new one is wrapped in an Event so a consumer
     * handles it once. getResolutionEvent exposes it.
     */
    private val pagingLiveData = meetingServerConnection.pageRange.distinctUntilChanged().map { Event(it) }
    /**
     * An identity map that gives a read-only LiveData<FeatureList> view of meetingEvents.
     * getMeetingAction maps the same stream through mapStats instead.
     */
    private val featureListLiveData: LiveData<FeatureList> =
        Transformations.map(meetingServerConnection.meetingEvents) { it }
    /**
     * Each ended value is wrapped in an Event and exposed as toastEvent.
     */
    private val passwordDisabledLiveData = meetingServerConnection.ended.map { Event(it) }
    override val participantsList: LiveData<Collection<Attendee>> get() = attendantsLiveData
    /**
     * Getters built with Transformations.map or map, like this one, create a new LiveData on every
     * read, so a caller should observe the instance it got rather than reading the property again.
     */
    override val roomState: LiveData<AnnotationNotification> get() = Transformations.map(meetingServerConnection.startError) { it }
    override val isRecording: LiveData<Boolean> get() = audioStateLiveData.map { it.isRecording }
    // The host's message to the waiting room (message-to-waiting-room), which the waiting room and its
    // notification show under this name.
    @Suppress("UNCHECKED_CAST")
    override val title: LiveData<String> get() = meetingServerConnection.notice as LiveData<String>
    /**
     * Security settings whose private-chat flag SettingsLiveData combines with the connection's
     * speakerEnabled flag.
     */
    override val ralvoTor: LiveData<MeetingSecuritySettings> get() = settingsLiveData

    override val meetingDetails: AttendantLoginInfo? get() {
        return meetingParams
    }

    override val chatMessages: LiveData<List<ChatMessage>> get() = chatMessagesLiveData
    /**
     * Each remote participant is mapped against a snapshot of the current attendee models, not an
     * observed one. If attendees have not emitted yet, it is mapped against null.
     */
    override val participant: LiveData<VideoData> get() = Transformations.map(meetingServerConnection.remoteParticipant) {
        socketMapper.mapParticipant(it, attendantsLiveData.value)
    }

    override fun setVideoEnabled(enabled: Boolean) {
        meetingServerConnection.setConnecting(enabled)
    }

    /**
     * The notification is posted to startError, which roomState reads back, so the value reaches
     * the UI through the connection.
     */
    override fun setRoomStateValue(notification: AnnotationNotification) {
        meetingServerConnection.startError.postValue(notification)
    }

    override fun setUserName(userName: String?, email: String) {
        meetingServerConnection.inviteEmail(userName, email)
    }

    override fun setLayoutMode(mode: Int) {
        meetingServerConnection.setSpeakerVolume(mode)
    }

    override fun setTitle(title: String) {
        meetingServerConnection.setTitle(title)
    }

    override fun setScreenName(screenName: String) {
        meetingServerConnection.reportScreenName(screenName)
    }

    /**
     * A null message, or one the converter rejects, is emitted as null.
     */
    override val lastChatMessage: LiveData<ChatMessage> get() = Transformations.map(meetingServerConnection.newChatMessage) {
        it?.run {
            bralaNoDataMapper.toChatMessage(it)
        }
    }

    override fun playKnockSound() {
        meetingServerConnection.playKnockSound()
    }

    override fun isMuted(): LiveData<Boolean> = meetingServerConnection.audioMuted
    override val meetingStatus: LiveData<MeetingConnectionState> get() = meetingStateLiveData

    override fun isLoading(): LiveData<Boolean> = hostControlsLiveData
    /**
     * onDownLinkModeChanged calls this with the LOW_BANDWIDTH reason, so other callers should pass
     * their own reason.
     */
    override fun setMuted(mute: Boolean, pauseReason: PauseReason) {
        meetingServerConnection.pauseIncomingVideo(mute, pauseReason)
    }

    override fun setMeetingCode(id: String) {
        meetingServerConnection.deleteMessage(id)
    }

    /**
     * EventMapper serializes the request to JSON and sends it through sendNotice.
     * setRemoteListener uses the same path for AnnotationEvent.
     */
    override fun setUpdateListener(event: StrokeRequest) {
        val annotationEvent = annotationDataMapper.toJson(event)
        meetingServerConnection.sendNotice(annotationEvent)

    }

    override fun refresh() {
        meetingServerConnection.disconnectNode()
    }

    override fun getSpeakers() =
        meetingServerConnection.sessionInfo

    override fun getAudioRoute(): LiveData<PauseState> = meetingServerConnection.pauseState

    /**
     * The four flags are copied in this order: incoming video paused, camera off, audio muted, mic
     * muted.
     */
    override val audioRouteOptions: LiveData<ParticipantMuteState> get() =
        meetingServerConnection.mediaConfigState.map {
            ParticipantMuteState(
                it.isVideoInPaused,
                it.isCameraOff,
                it.isAudioMuted,
                it.isMicMuted
            )
        }

    override val meetingCreds: LiveData<EmojiReaction> get() = Transformations.map(meetingServerConnection.emojiReaction) { reaction ->
        val code = reaction?.reaction ?: return@map null
        // The code is matched against Emoji.values(). A null reaction or an unknown code emits
        // null, so observers must handle null.
        val emoji = Emoji.values().firstOrNull { it.code == code } ?: return@map null
        EmojiReaction(reaction.attendantId, reaction.attendantName, emoji)
    }

    override fun setParticipantFilter(videoQuality: VideoQuality) {
        meetingServerConnection.setVideoQuality(videoQuality)
    }

    override fun setChatVisible(visible: Boolean) {
        // chatEnabled is the same LiveData that isChatEnabled returns, so this value is read back
        // from there.
        meetingServerConnection.chatEnabled.postValue(visible)
    }

    override fun setPendingAction(type: VideoFilterType) {
        meetingServerConnection.setVideoFilter(type)
    }

    override fun setRecordingEnabled(enabled: Boolean) {
        meetingServerConnection.setNodeFlag(enabled)
    }

    /**
     * onUpLinkModeChanged reaches the same setCurrentCamera with null when switching to
     * AUDIO_ONLY.
     */
    override fun setPassword(password: String?) {
        meetingServerConnection.setCurrentCamera(password)
    }

    override fun setSearchQuery(e2eeKey: String) {
        meetingServerConnection.setE2EEKeyValue(e2eeKey)
    }

    /** The annotation peer's state as the annotation tool reads it: connecting, connected, or else disconnected. */
    override fun getPollState() = meetingServerConnection.connectionStatus.map {
        // Example: RECONNECTING is shown as CONNECTING, and RECONNECTED as CONNECTED.
        when (it) {
            JanusConnectionState.CONNECTING, JanusConnectionState.RECONNECTING -> DrawConnectionState.CONNECTING
            JanusConnectionState.CONNECTED, JanusConnectionState.RECONNECTED -> DrawConnectionState.CONNECTED
            else -> DrawConnectionState.DISCONNECTED
        }
    }

    override fun isChatEnabled() = meetingServerConnection.chatEnabled

    override fun setMediaState(isVideoPaused: Boolean, phoneInfo: Boolean) {
        meetingServerConnection.setAudioAndVideo(isVideoPaused, phoneInfo)
    }

    override val roomEvent: LiveData<AttendeeNotification> get() = Transformations.map(meetingServerConnection.joinEvents) { it }
    /**
     * getLevelName may return null for a level; then no log level is sent.
     */
    override fun setAction(level: DenoiseSetting) {
        val roomEvent = apiDataMapper.getLevelName(level)
        if (roomEvent != null) {
            meetingServerConnection.setLogLevel(roomEvent)
        }
    }

    /**
     * Reads the same camera-off flag that audioRouteOptions carries.
     */
    override fun isVideoMuted() = meetingServerConnection.mediaConfigState.map { it.isCameraOff }

    override suspend fun leaveMeeting() {
        meetingServerConnection.doDisconnectMeeting()
    }

    override fun reconnect() {
        meetingServerConnection.reconnect()
    }

    override fun muteAll() {
        meetingServerConnection.muteAll()
    }

    override fun setPage(page: Int) {
        meetingServerConnection.setPageIndex(page)
    }

    /**
     * Records the mode, then pauses incoming video and screenshare with the LOW_BANDWIDTH reason
     * exactly when the mode is AUDIO_ONLY. Every other mode sends false, which unpauses them.
     * Example: ACTIVE_TALKER sends false to both, then calls stopBelmeVan and logs the analytics
     * event.
     */
    override fun onDownLinkModeChanged(mode: VideoMode) {
        meetingModeLiveData.postValue(mode)
        setMuted(mode == VideoMode.AUDIO_ONLY, PauseReason.LOW_BANDWIDTH)
        setHandRaisedState(mode == VideoMode.AUDIO_ONLY, PauseReason.LOW_BANDWIDTH)
        if (mode == VideoMode.ACTIVE_TALKER) {
            meetingServerConnection.stopBelmeVan()
            Analytics.logEvent("Mobile App - Meeting Videogrid - Autochange to Active Talker")
        }
    }

    /**
     * AUDIO_ONLY clears the current camera and pauses outgoing video. Any other mode unpauses it
     * under LOW_BANDWIDTH. setAppVisible uses the same call with the SCREEN_VISIBILITY reason, so
     * the two reasons are tracked separately.
     */
    override fun onUpLinkModeChanged(mode: VideoMode) {
        videoModeLiveData.postValue(mode)
        if (mode == VideoMode.AUDIO_ONLY) {
            meetingServerConnection.setCurrentCamera(null)
        }
        meetingServerConnection.pauseElroTro(mode == VideoMode.AUDIO_ONLY, PauseReason.LOW_BANDWIDTH)

    }

    override fun getVideoQualityMeeting() = meetingServerConnection.videoQuality

    /**
     * setGridSize forwards to the same setPageSize call.
     */
    override fun setSelectedTab(tab: Int) {
        meetingServerConnection.setPageSize(tab)
    }

    /**
     * Reads the cached recording value without observing it. It is false while no recording state
     * has been emitted.
     */
    override fun isWaitingRoom(): Boolean {
        return audioStateLiveData.value?.hasRecording ?: false
    }

    override fun isHost(): Boolean {
        // An exact match on the string "host". It is false before configureMeeting, when
        // meetingParams is null.
        return meetingParams?.attendantType == "host"

    }

    override fun setHandRaised(raised: Boolean) {
        meetingServerConnection.setMuted(raised)
    }

    /**
     * Action types are mapped by ordinal: 0 to 3 map to the four failure types in order, and
     * anything higher is UNKNOWN. Example: ordinal 2 becomes USER_ACTION_FAILED. Reordering the
     * ActionType constants changes this mapping. showError feeds this stream too.
     */
    override val meetingStats: LiveData<MeetingFailureException> get() =
        Transformations.map(meetingServerConnection.errorEvents) { error: MeetingActionException? ->
            error?.run {
                MeetingFailureException(
                    when (type.ordinal) {
                        0 -> MeetingFailureException.FailureType.KEY_VALIDATION
                        1 -> MeetingFailureException.FailureType.PRIVATE_MESSAGE_SEND_FAILED
                        2 -> MeetingFailureException.FailureType.USER_ACTION_FAILED
                        3 -> MeetingFailureException.FailureType.SECURITY_SETTINGS_UPDATE
                        else -> MeetingFailureException.FailureType.UNKNOWN
                    },
                    cause,
                    details
                )
            }
        }

    /**
     * LOCKED carries no details, and the other listed types pass the event's details. A null event
     * or an unlisted type emits null.
     */
    override val meetingErrors get() = meetingServerConnection.stateError.map { event: MeetingException? ->
        when (event?.type) {
            MeetingException.ErrorType.MEETING_LOCKED -> MeetingError(MeetingError.MeetingErrorType.LOCKED, null)
            MeetingException.ErrorType.MEETING_FULL -> MeetingError(MeetingError.MeetingErrorType.FULL, event?.details)
            MeetingException.ErrorType.KICKED_FROM_MEETING -> MeetingError(MeetingError.MeetingErrorType.KICKED, event?.details)
            MeetingException.ErrorType.MEETING_COMPLETED ->
                MeetingError(MeetingError.MeetingErrorType.HOST_FINISHED_MEETING, event?.details)
            MeetingException.ErrorType.USER_ALREADY_EXISTS ->
                MeetingError(MeetingError.MeetingErrorType.EMAIL_LOGGED_IN, event?.details)
            MeetingException.ErrorType.UNKNOWN ->
                MeetingError(MeetingError.MeetingErrorType.SERVER_ERROR, event?.details)
            else -> null
        }
    }

    override fun resetView() {
        meetingServerConnection.resetNodeConnection()
    }

    /**
     * Null call info emits null. Otherwise its data is wrapped in FirebaseInfo.
     */
    override val feedback: LiveData<FirebaseInfo> get() = Transformations.map(meetingServerConnection.callInfo) {
        it?.run {
            FirebaseInfo(data)
        }
    }

    /**
     * Posted to screenshareEnabled, which isScreenSharing returns.
     */
    override fun setScreenShare(isScreenShare: Boolean) {
        meetingServerConnection.screenshareEnabled.postValue(isScreenShare)
    }

    override fun hangUp() {
        meetingServerConnection.disableMeetingEncryption()
    }

    /**
     * Remote video is paused at once. The outgoing pause is scheduled: immediately when visible,
     * after 3000 ms when hidden. Any pending job is cancelled first, so only the latest call takes
     * effect. Example: hiding and then showing within 3 s cancels the hidden-state pause, and the
     * visible call unpauses at once.
     */
    override suspend fun setAppVisible(isVisible: Boolean) {
        meetingServerConnection.setRemoteVideoPaused(isVisible)
        // Outgoing video is paused only after the app has stayed hidden for a while.
        val delay = if (isVisible) {
            0L
        } else {
            3000L
        }
        val currentJob = this@MeetingRepository.job
        if (currentJob != null) {
            currentJob.cancel(null)
        }
        // The job runs on a fresh IO scope rather than the caller's coroutine, so cancelling the
        // caller does not cancel it. Only the next call to this method does.
        this@MeetingRepository.job = CoroutineScope(Dispatchers.IO).launch {
            delay(delay)
            meetingServerConnection.pauseElroTro(!isVisible, PauseReason.SCREEN_VISIBILITY)
        }
    }

    /**
     * Returns the connection's MutableLiveData itself, so callers can write to it.
     */
    override fun isSharing(): MutableLiveData<Boolean> = meetingServerConnection.videoEnabled

    /**
     * Writes isProgress, which the UI observes.
     */
    override fun setShowControls(isVisible: Boolean) {
        isProgress.postValue(isVisible)
    }

    /**
     * Sends the same orientation change as sendOrientationChange.
     */
    override suspend fun processIntent(intent: Intent?) {
        meetingServerConnection.sendOrientationChange()
    }

    override fun sendOrientationChange() {
        meetingServerConnection.sendOrientationChange()
    }

    override fun setSelectedUser(userName: String?, email: String) {
        meetingServerConnection.declineJoinRequest(userName, email)
    }

    override fun isLocked(): LiveData<Boolean?> = meetingServerConnection.joining
    override fun setSpeakerView(update: CodecType?) {
        meetingServerConnection.updateSessionInfo(update)
    }


    /**
     * Like participant, this maps against the current attendee snapshot at each participant-list
     * emission.
     */
    override val allParticipants get() = meetingServerConnection.participantList.map {
        socketMapper.mapParticipants(it, attendantsLiveData.value)
    }

    override fun setDialog(reaction: Emoji) {
        meetingServerConnection.sendReaction(reaction.code)
    }

    override fun getResolutionEvent(): LiveData<Event<Pair<Int, Int>>> = pagingLiveData

    override fun getFeatureList(): LiveData<FeatureList> = featureListLiveData

    override val toastEvent: LiveData<Event<Boolean>> get() = passwordDisabledLiveData

    override fun sendMessage(message: String, model: ChatRecipient?) {
        meetingServerConnection.sendChatMessage(bralaNoDataMapper.toOutgoingMessage(message, model))
    }

    override fun setPinnedUser(penColor: String, penSize: Int) {
        meetingServerConnection.requestAnnotationConnection(penColor, penSize)
    }

    override fun getParticipantCount(): LiveData<Int> =
        meetingServerConnection.participantCount

    override fun setUserRole(id: String) {
        meetingServerConnection.kickAttendee(id)
    }

    override fun setSettingsValue(settings: MeetingSecuritySettings) {
        meetingServerConnection.setSecuritySettings(settings)
    }

    /**
     * Suspends until the connection's bandwidth estimate returns.
     */
    override suspend fun runSpeedTest(device: Boolean): Int = meetingServerConnection.estimateBandwidth(device)
    override fun isReconnecting(): LiveData<Boolean> = cameraRendererState
    /**
     * isWaitingForHost returns this same cameraOn LiveData.
     */
    override fun isWaiting(): LiveData<Boolean> = meetingServerConnection.cameraOn
    /**
     * The value becomes the last-read time that isUiReady compares message times against.
     */
    override fun setTimeout(timeInSeconds: Long) {
        elapsedTimeLiveData.postValue(timeInSeconds)
    }

    /**
     * setCredentials makes the same updateE2EEKey call.
     */
    override fun updateUserInfo(e2eeKey: String, salt: String) {
        meetingServerConnection.updateE2EEKey(e2eeKey, salt)
    }

    override fun setGridSize(size: Int) {
        meetingServerConnection.setPageSize(size)
    }

    /**
     * A new holder is built on every read. It combines the local participant with the mapped
     * attendees.
     */
    override val currentParticipant get() = ParticipantsHolder(
        meetingServerConnection.localParticipant,
        attendantsLiveData,
        socketMapper
    )

    /**
     * A new ParticipantLimitLiveData is created on every call.
     */
    override fun getMediatorState(): MediatorLiveData<ParticipantLimit> = ParticipantLimitLiveData(this)

    override fun getMeetingState() = meetingStateLiveData

    override val meetingInfo get() = meetingInfoLiveData

    override fun getDownLinkMode() = meetingModeLiveData

    /**
     * Unlike roomEvent, which passes joinEvents through unchanged, this applies the caller name
     * using the current host flag.
     */
    override fun getServerMessage(): LiveData<AttendeeNotification?> = meetingServerConnection.joinEvents.map {
        socketMapper.applyCallerName(it, connectionStateLiveData.isTrue())
    }

    override fun getMeetingAction() = meetingServerConnection.meetingEvents.map {
        apiDataMapper.mapStats(it)
    }

    /**
     * Mute requests are mapped with the host flag read at emission time.
     */
    override val meetingEvent: LiveData<MuteAction> get() = Transformations.map(meetingServerConnection.muteRequest) {
        apiDataMapper.mapParticipant(it, connectionStateLiveData.isTrue())
    }

    /**
     * isHandRaised and the NetworkObserver started in configureMeeting read this same stream.
     */
    fun getConnectionQuality() = meetingServerConnection.simulcastSlowLink

    override fun isWaitingForHost(): LiveData<Boolean> = meetingServerConnection.cameraOn

    override fun isAudioConnected(): LiveData<Boolean> = meetingServerConnection.micEnabled

    override val userResult: LiveData<Unit> get() = meetingServerConnection.leaveRequest

    /**
     * The controls' visibility; written by setShowControls and, through isShowControls, by callers.
     */
    override val isProgress = MutableLiveData<Boolean>()

    override val dialogState: LiveData<Boolean> get() = meetingServerConnection.dialogVisible

    override fun setHostSyncStatus(hostSyncEnabled: Boolean) {
        meetingServerConnection.setPreview(hostSyncEnabled)
    }

    override fun getSessionEndReason(): LiveData<SessionEndReason> =
        Transformations.map(meetingServerConnection.roomStats) { it }

    /**
     * True from configureMeeting until setSpeakerOn. It is set even when no server URL is present
     * and the join is skipped.
     */
    override fun isInMeeting(): Boolean = isJoined

    /**
     * Posts an UNKNOWN action error carrying the message, which meetingStats then maps like any
     * other action error.
     */
    override fun showError(message: String) {
        meetingServerConnection.errorEvents.postValue(
            MeetingActionException(MeetingActionException.ActionType.UNKNOWN, null, message)
        )
    }

    override fun isAudioEnabled(): LiveData<Boolean> = meetingServerConnection.speakerEnabled

    /**
     * An identity map of simulcastSlowLink, the stream that getConnectionQuality returns directly.
     */
    override fun isHandRaised(): LiveData<Boolean> =
        Transformations.map(meetingServerConnection.simulcastSlowLink) { it }

    override fun setFrameRate(frameRate: Int) {
        meetingServerConnection.setMicVolume(frameRate)
    }

    /**
     * setLayoutMode reaches the same setSpeakerVolume call.
     */
    override fun setParticipantCount(count: Int) {
        meetingServerConnection.setSpeakerVolume(count)
    }

    /**
     * The host's display name from the join info; empty before configureMeeting.
     */
    override fun getHost(): String = meetingInfoLiveData.value?.hostDisplayName.orEmpty()

    /**
     * Maps each status message to a DenoiseSetting through MeetingMapper.mapToLevel.
     */
    override fun getMeetingDetailsLive(): LiveData<DenoiseSetting> =
        meetingServerConnection.statusMessage.map { apiDataMapper.mapToLevel(it) }

    override fun isConnected(): LiveData<Boolean> = meetingServerConnection.cameraAvailable

    override fun isDeviceReady(): LiveData<Boolean> = meetingServerConnection.cameraEnabled

    /**
     * Reads the cached recording state, like isWaitingRoom; false until it has emitted.
     */
    override fun isTitleAnimated(): Boolean = audioStateLiveData.value?.isRecording ?: false

    /**
     * Same call as setTitle.
     */
    override fun setName(name: String) {
        meetingServerConnection.setTitle(name)
    }

    override fun setCredentials(first: String, second: String) {
        meetingServerConnection.updateE2EEKey(first, second)
    }

    /**
     * Holds the pending visibility pause started by setAppVisible.
     */
    private var job: Job? = null

    /**
     * Set by configureMeeting and cleared by setSpeakerOn. It answers isInMeeting and gates the
     * reset in onLowBandwidthChanged.
     */
    private var isJoined: Boolean = false

    /**
     * Tear-down runs in this order: end analytics, stop network observation, mark not joined,
     * quit, then clear the join info, last-read time and unread flag. meetingParams and the host
     * flag are left as they were.
     */
    override fun setSpeakerOn(speakerOn: Boolean) {
        MeetingAnalytics.listener?.endMeeting()
        networkObserver.stop()
        isJoined = false
        meetingServerConnection.quitMeeting(speakerOn)
        meetingInfoLiveData.postValue(null)
        elapsedTimeLiveData.postValue(null)
        isUiReady.postValue(false)
    }

    override fun setHandRaisedState(raised: Boolean, pauseReason: PauseReason) {
        meetingServerConnection.pauseScreenshare(raised, pauseReason)
    }

    /**
     * The same stream is passed to networkObserver.start in configureMeeting.
     */
    override val meetingStatistics: LiveData<MediaStats?> get() {
        return meetingServerConnection.reactionEvent
    }

    override val isScreenSharing: LiveData<Boolean> get() = meetingServerConnection.screenshareEnabled

    override fun getMaxVideoFeeds(): LiveData<Int> = meetingServerConnection.micVolume

    /**
     * A new LiveData is built on every call. It combines mapped attendees, the participant list
     * and the paged ids for the given role.
     */
    override fun getParticipantsByRole(role: Int) = VideoParticipantsLiveData(
        role,
        socketMapper,
        attendantsLiveData,
        meetingServerConnection.participantList,
        meetingServerConnection.pagedIds
    )

    override fun isRecordingStarted(): LiveData<Boolean> = meetingServerConnection.recordingAllowed

    /**
     * Does nothing when no analytics listener is set.
     */
    fun onNetworkChanged(types: Int) {
        MeetingAnalytics.listener?.onNetworkTypeChanged(types)
    }

    override fun setRemoteListener(event: AnnotationEvent) {
        val annotationEvent = annotationDataMapper.toJson(event)
        meetingServerConnection.sendNotice(annotationEvent)
    }

    override fun getSessionId(): String? = meetingServerConnection.meetingCode

    override fun getRecordingState(): LiveData<RecordingState> = audioStateLiveData

    override suspend fun checkPasscode(value: String?): Boolean {
        return meetingServerConnection.checkChatPermission(value)
    }

    override fun setPreviewSize(size: Size) {
        meetingServerConnection.setVideoSize(size)
    }

    /**
     * The NetworkObserver is told the camera state before the camera is switched.
     */
    override fun setCameraOn(cameraOn: Boolean) {
        networkObserver.setElroTroEnabled(cameraOn)
        if (cameraOn) meetingServerConnection.enableCamera() else meetingServerConnection.disableCamera()
    }

    /**
     * Must run before join-dependent reads. It posts the join info and builds meetingParams and
     * the host flag before joining, so the join can use them.
     */
    override fun configureMeeting(
        meetingJoinInfo: MeetingJoinInfo,
        attendantInfo: AttendantConnectionInfo,
        settings: RalvoTor
    ) {
        // Mic mute, audio mute and camera id come from the connection's current config, and the
        // rest from the supplied settings.
        val connectionSettings = ConnectionConfiguration(
            meetingServerConnection.config.micMute,
            meetingServerConnection.config.audioMute,
            meetingServerConnection.config.cameraId,
            settings.micVolume,
            settings.videoFilterType,
            settings.wifiVideoQuality,
            settings.cellularVideoQuality,
            playPrompt = settings.playMuteAudioPrompt
        )
        val webRtcConfig = WebRtcConfiguration(
            settings.noiseSuppression,
            settings.echoCancel,
            settings.useRelayOnlyTransports,
            settings.useHwCodec
        )
        meetingInfoLiveData.postValue(meetingJoinInfo)
        // A non-numeric attendantId becomes 0, and a non-numeric or null login id becomes null.
        // Each whitespace character in the token becomes "+"; example: "ab cd" becomes "ab+cd".
        meetingParams = AttendantLoginInfo(
            attendantId = attendantInfo.attendantId.toLongOrNull() ?: 0L,
            attendantLoginId = attendantInfo.attendantLoginId?.toLongOrNull(),
            attendantName = attendantInfo.attendantName,
            token = attendantInfo.token.replace("\\s".toRegex(), "+"),
            attendantEmail = attendantInfo.attendantEmail,
            attendantType = attendantInfo.attendantType,
            attendantLocation = attendantInfo.attendantLocation
        )
        // A new MeetingStats instance records the start with the WebRTC config and login info.
        MeetingStats().startMeeting(webRtcConfig, meetingParams!!, meetingJoinInfo.meetingCode)
        val chatHistory = AttendantChatHistoryRequestInfo(
            attendantInfo.attendantId,
            attendantInfo.isPresenter
        )
        // postValue is asynchronous, so mappings that run before it is dispatched still read the
        // previous host flag.
        connectionStateLiveData.postValue(isHost())
        isJoined = true
        // meetingParams was just assigned, so the server URL alone decides whether the meeting is
        // joined and the network observer started.
        if (meetingParams != null && meetingJoinInfo.meetingServerUrl != null) {
            meetingServerConnection.setWebRtcConfig(webRtcConfig)
            meetingServerConnection.joinMeeting(
                meetingJoinInfo.meetingServerUrl,
                meetingJoinInfo.meetingCode,
                meetingParams!!,
                chatHistory,
                connectionSettings,
                meetingJoinInfo.requiresPassword,
                isHost(),
                networkObserver.isConnectionAvailable()

            )
            // Registers this repository as the listener, which makes onLowBandwidthChanged fire
            // from here on.
            networkObserver.start(
                this, meetingServerConnection.simulcastSlowLink,
                Transformations.map(meetingServerConnection.reactionEvent) { it }
            )
        }
    }

    /**
     * A null PhoneInfo clears all four phone fields. Without current join info nothing changes.
     */
    private fun onUserInfoChanged(data: PhoneInfo?) {
        meetingInfoLiveData.value?.copy(
            phoneNumberFree = data?.phoneNumberFree,
            phoneNumberToll = data?.phoneNumberToll,
            presenterPIN = data?.presenterPIN,
            attendeePIN = data?.attendeePIN
        )?.let {
            meetingInfoLiveData.value = it
        }
    }

    /**
     * MeetingMapper builds the merged join info. A null result leaves the current value in place.
     */
    private fun onTitleChanged(data: String?) {
        val newData = apiDataMapper.withUrl(meetingInfoLiveData.value, data)
        if (newData != null) {
            meetingInfoLiveData.value = newData
        }
    }

    /**
     * A null title event is ignored. Otherwise only the title of the current join info is
     * replaced.
     */
    private fun onSettingsChanged(data: MeetingTitle?) {
        data ?: return
        meetingInfoLiveData.value?.copy(title = data.newMeetingTitle)?.let {
            meetingInfoLiveData.value = it
        }
    }

    /**
     * SettingsLiveData calls this whenever the settings have autoLockMeeting off. It resets the
     * pause state and clears the unread flag.
     */
    internal fun clearPausedState() {
        meetingServerConnection.resetPauseState()
        isUiReady.postValue(false)
    }

    /**
     * Example: with three devices a back camera is labelled "Back " plus its device name. With two
     * or fewer it is just "Back". Front cameras are always "Front".
     */
    override fun getDevices(): List<CameraItem> {
        val devices = cameraApi.devices
        // The camera id is appended to the back camera label only when there are several of them.
        return devices.map { camera ->
            CameraItem(
                camera.deviceName, camera.isFront, if (camera.isFront)
                    "Front" else
                    "Back" + (if (devices.size > 2) " ${camera.deviceName}" else "")
            )
        }
    }

    // Ends the meeting for everyone: the node server is told to end it, then this side is torn
    // down as a quit.
    override fun endMeeting() {
        // Unlike setSpeakerOn, this skips the analytics end, the observer stop, the isJoined reset
        // and the LiveData clearing.
        meetingServerConnection.quitMeeting(true)
    }

    /**
     * Null when no analytics listener is set or the snapshot lacks a meeting code or email. The
     * host flag is an exact match of role against "host".
     */
    override val attendeeInfo: CallRatingData? get() {
        val callState = MeetingAnalytics.listener?.getStateSnapshot() ?: return null
        val baseInfo = callState.meetingCode ?: return null
        val errorModel = callState.email ?: return null
        return CallRatingData(
            callState.wasConnected,
            baseInfo,
            callState.attendantId,
            errorModel,
            callState.name,
            callState.role == "host",
            callState.usedElroTro,
            callState.usedBlur,
            callState.usedScreenShare,
            callState.maxIncomingVideoCount
        )
    }

    /**
     * The low-quality preference always follows the flag. Annotations are reset only when
     * bandwidth is low and a meeting is configured.
     */
    override fun onLowBandwidthChanged(lowBandwidth: Boolean) {
        meetingServerConnection.setLowQualityPreferred(lowBandwidth)
        if (lowBandwidth && isJoined) {
            logger.log("Network changed requesting reconnect")
            meetingServerConnection.resetAnnotations()

        }
    }

    override fun isModerator(): LiveData<Boolean> = connectionStateLiveData

    /**
     * Empty when the connection has no server name.
     */
    override fun getMeetingUrl(): String {
        return meetingServerConnection.serverName.orEmpty()
    }

    /**
     * A null status emits null. Otherwise the requester name and the started flag are copied into
     * ScreenShareInfo.
     */
    override val connectionStatus get() = Transformations.map(meetingServerConnection.recordingStatus) { state ->
        state?.let { ScreenShareInfo(it.requesterName, it.screenShareStarted) }
    }
}
