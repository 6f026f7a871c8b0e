/*
 * Backs the pager meeting screen. It combines LiveData from the two interactors into state the
 * fragment observes, and it turns UI callbacks into interactor calls, one-shot Event posts, or
 * dialogs sent through eventDispatcher. Permission checks read the security settings in ralvoTor,
 * and the host passes the mic and webcam checks through meetingInteractor.isHost(). Visibility
 * callbacks drive delayed pause and resume jobs, and each pane keeps one pending job that is
 * cancelled before a new one starts. Later initialisers read several shared sources
 * (captionsSource, screenShareController, isAudioOnly, participantCount), so the order of the
 * declarations matters.
 */
package net.evvotec.anymeeting.ui.features.meeting.pager

import analytics.Analytics
import android.content.Intent
import android.graphics.RectF
import android.os.BatteryManager
import android.util.Size
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.necam.mobilemeetings.R
import app.dialog.AlertMessage
import app.dialog.Emoji
import app.domain.meeting.MeetingConfigInteractor
import app.domain.meeting.MeetingInteractor
import emoji.EmojiReactionLiveData
import meetingstate.JoinStatusProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.video.VideoMode as LayoutRestriction
import app.util.event.Event
import androidx.lifecycle.distinctUntilChanged
import app.util.event.isTrue
import app.event.map
import app.util.event.mapMutable
import app.util.event.postEvent
import app.logging.LogManager
import app.meeting.dialogs.MeetingDialogMapper
import audio.AudioDevice
import audio.AudioDeviceType
import app.media.MediaOption as AudioMenuItem
import app.notification.NotificationMapper
import app.meeting.observers.AttendeeCountMediator as AttendeeStatusMediator
import app.meeting.observers.ChatTabMediator
import app.meeting.observers.NotesTabMediator
import app.meeting.observers.ContentPane
import app.meeting.observers.LowLightVideoMediator
import app.meeting.observers.MuteStatusMediator as MediaMutedLiveData
import app.meeting.observers.MeetingNotificationsMediator
import app.meeting.observers.DebugOverlayMediator
import app.meeting.observers.MeetingFullscreenMediator
import app.meeting.observers.HostControlsMediator
import net.evvotec.anymeeting.BuildConfig
import app.meeting.observers.VideoLayoutModeMediator
import app.meeting.observers.VideoScreen
import app.meeting.observers.PagingIndicatorVisibilityMediator
import resources.ResourcesProvider
import app.meeting.rtc.MeetingAnalytics
import app.meeting.model.MeetingSecuritySettings
import app.meeting.model.SessionEndReason
import app.video3.PauseReason
import model.Attendee
import app.stats.MediaStats

class PagerMeetingViewModel(
    private val resourcesProvider: ResourcesProvider,
    internal val interactor: MeetingConfigInteractor,
    private val meetingInteractor: MeetingInteractor,
    private val dataMapper: MeetingDialogMapper,
    notificationsMapper: NotificationMapper,
) : ViewModel() {

    /**
     * Number of video panes currently reported visible. Each VIDEOS visibility change adds or
     * removes one, and videos count as shown while the number is above zero.
     */
    private var videoFragmentCount = 0
    /**
     * Null until the first report, so the first orientation is only recorded and never sent to
     * setOrientation.
     */
    private var lastOrientation: Int? = null
    /**
     * Pending delayed pause or resume for the VIDEOS pane. It is cancelled and replaced on every
     * VIDEOS visibility change.
     */
    private var videoVisibilityJob: Job? = null
    /**
     * Pending delayed pause or resume for the SCREEN_SHARE_IN pane. It is cancelled and replaced
     * on every change of that pane.
     */
    private var screenShareVisibilityJob: Job? = null

    private val logger = LogManager.createLogger("PagerMeetingFragmentViewModel", "UI")

    /**
     * True while videoFragmentCount is above zero. It is fed to screenShareController.
     */
    private val videoFragmentVisible = MutableLiveData(false)
    private val micState = interactor.observeMicMuted()
    private val defaultVideoMirrored: LiveData<Boolean> = meetingInteractor.observeDefaultVideoMirrored()
    private val isVideoBlocked: LiveData<Boolean> = meetingInteractor.observeMediaPermissions().map { it.isVideoOutPaused }
    /**
     * Paused incoming video is treated as audio-only by the mediators below.
     */
    private val isAudioOnly: LiveData<Boolean> = meetingInteractor.observeMediaPermissions().map { it.isVideoInPaused }
    private val isLowBandwidth: LiveData<Boolean> = interactor.observeBandwidth()
    private val layoutRestriction: LiveData<LayoutRestriction> = meetingInteractor.observeLayoutRestriction()
    private val isActiveTalkerMode: LiveData<Boolean> = meetingInteractor.observeActiveTalkerMode()
    private val isVideoLocked: MutableLiveData<Boolean> = MutableLiveData(false)
    /**
     * Written only through postLayoutLocked and read by videoStats.
     */
    private var layoutLocked: MutableLiveData<Boolean> = MutableLiveData(false)
    /**
     * Participant item built from the calanderList value, with null as the second argument. Equal
     * consecutive items are dropped before reactionSender sees them.
     */
    private val activeSpeaker = meetingInteractor.calanderList
        .map { dataMapper.participantItem(it, null) }
        .distinctUntilChanged()
    private val isE2eeEnabled: LiveData<Boolean> = interactor.observeRecording()
    val chatOpenRequest = MutableLiveData<Event<Boolean>>()
    val notesOpenRequest = MutableLiveData<Event<Boolean>>()
    val isScreenShareVisible = MutableLiveData(false)
    private val captionsSource: LiveData<Boolean> = interactor.observeCaptionsOn()
    val isLocalVideoOn: LiveData<Boolean> = interactor.observeLocalVideo()
    /**
     * Counts attendees who are neither phone users nor the current user. For example, the user,
     * one phone caller and two others give 2. An unchanged count is not re-emitted.
     */
    val participantCount: LiveData<Int> = meetingInteractor.attendeeList
        .map { list -> list.count { !it.isPhoneUser && !it.isCurrentUser } }
        .distinctUntilChanged()
    val screenShareState = NotesTabMediator(meetingInteractor.participant, isLowBandwidth, 0)
    val isAudioSwitchAvailable: LiveData<Boolean> = meetingInteractor.observeAudioSwitchAvailable()
    /**
     * Second element of the content pair in the size history, or null when there is no content.
     */
    val pageIndex: LiveData<Int?> = interactor.observeSizeHistory().map { it.content?.second }
    /**
     * Fullscreen overlay controller. toggleLayout flips it from its current isTrue() value, and
     * user interaction, layout changes and visibility changes restart its timer.
     */
    var screenShareController = MeetingFullscreenMediator(
        viewModelScope,
        captionsSource,
        videoFragmentVisible,
        isScreenShareVisible,
        meetingInteractor.attendeeList,
        isAudioOnly,
        meetingInteractor.participant,
    )
        private set
    /**
     * A getter rather than a stored value, because videoStats is declared further down and would
     * still be null during construction.
     */
    val pagingIndicatorVisible: LiveData<Boolean> get() = videoStats
    val isAudioMuted: LiveData<Boolean> = micState
    /**
     * Read by onSettingsChanged to decide whether the camera must be turned off.
     */
    val isCameraMuted = MediaMutedLiveData(interactor.observeCameraOn(), isVideoBlocked, 1)
    /**
     * Receives settings changes, active-talker flag changes and names from onSettingsChanged,
     * setActiveTalkerMode and setAttendeeName.
     */
    val notificationsController = MeetingNotificationsMediator(
        notificationsMapper,
        viewModelScope,
        meetingInteractor.meetingControls,
        captionsSource,
    )
    /**
     * onBatteryChanged feeds it the battery percentage through setBrightness.
     */
    val batteryMonitor = LowLightVideoMediator(
        meetingInteractor.userMedia,
        // null while no video connection is known (ParticipantsHolder maps it so)
        meetingInteractor.currentParticipant as LiveData<app.meeting.model2.VideoData?>,
        isAudioOnly,
    )
    /**
     * Locked for every restriction except NONE.
     */
    val isLayoutLocked: LiveData<Boolean> = layoutRestriction.map { it != LayoutRestriction.NONE }
    /**
     * Fires true only for ACTIVE_TALKER; every other restriction, NONE included, fires false.
     */
    val activeTalkerEvent: LiveData<Event<Boolean>> = layoutRestriction.map { Event(it == LayoutRestriction.ACTIVE_TALKER) }
    val meetingEvents = meetingInteractor.observeMeetingEvents().mapMutable { it }
    /**
     * A writable copy of the default, so setCameraEnabled can reset it each time the camera turns
     * on.
     */
    val isVideoMirrored: MutableLiveData<Boolean> = defaultVideoMirrored.mapMutable { it }
    val controlsVisible = NotesTabMediator(screenShareController, captionsSource, 1)
    val toastMessage = MutableLiveData<Event<String>>()
    val dialogMessage = MutableLiveData<Event<String>>()
    val cameraRequestEvent = MutableLiveData<Event<Boolean>>()
    val isPagingLocked = MutableLiveData(false)
    val shareEvent = MutableLiveData<Event<String>>()
    /**
     * Single outlet for dialogs, both the dialog models from dataMapper and the AlertMessage
     * instances built here.
     */
    val eventDispatcher = JoinStatusProvider(
        dataMapper,
        meetingInteractor.loadResult,
        meetingInteractor.connection,
    )
    /**
     * Security settings behind mic, webcam, chat and notes. The host passes the mic and webcam
     * checks, but chat and notes check the settings alone.
     */
    val ralvoTor: LiveData<MeetingSecuritySettings> = interactor.observeVideoLayout()
    /**
     * True when the security settings keep this attendee from unmuting the mic or the camera.
     */
    val actionsDisabled: LiveData<Boolean> = ralvoTor.map { !canUseBralaNoFromSettings(it) || !canUseVideoFromSettings(it) }
    /**
     * Why the meeting is about to end, as an event for the ending dialog; a null reason closes the
     * dialog.
     */
    val meetingEndingEvent: LiveData<Event<SessionEndReason>> = interactor.observeNetworkStatus().map { Event(it) }
    /**
     * The host may always use the mic; others follow canUnmuteAudio.
     */
    val canUseMic: LiveData<Boolean> = ralvoTor.map { meetingInteractor.isHost() || it.canUnmuteAudio }
    /**
     * The host flag is true only for the HOST attendee type; a null entry counts as not host.
     */
    val cameraToggleEnabled = HostControlsMediator(meetingInteractor.calanderList.map { it?.attendeeType == Attendee.AttendeeType.HOST }, ralvoTor.map { it }, isLocalVideoOn, 0)
    val emojiEnabled = HostControlsMediator(meetingInteractor.calanderList.map { it?.attendeeType == Attendee.AttendeeType.HOST }, ralvoTor.map { it }, isLocalVideoOn, 1)
    val reactionSender = EmojiReactionLiveData(meetingInteractor.networkStats, activeSpeaker)
    val attendeeStatus = AttendeeStatusMediator(interactor.observeParticipants(), meetingInteractor.attendeeList)
    val screenEvent = MutableLiveData<Event<ContentPane>>()
    val chatTab = ChatTabMediator(meetingInteractor.isUiReady, ralvoTor.map { it }, isE2eeEnabled.map { it })
    val notesTabState = NotesTabMediator(ralvoTor, isE2eeEnabled, 2)
    /**
     * Debug overlay shown or hidden by onRecordingIndicatorClick, given BuildConfig.DEBUG and the
     * stats source.
     */
    val recordingController = DebugOverlayMediator(
        dataMapper,
        viewModelScope,
        BuildConfig.DEBUG,
        @Suppress("UNCHECKED_CAST") (meetingInteractor.profile as LiveData<MediaStats>),
    )
    val videoLayoutMode = VideoLayoutModeMediator(isAudioOnly, isActiveTalkerMode)
    /**
     * Set only through postReactionCount.
     */
    private val reactionCount = MutableLiveData<Int>()
    /**
     * Paging indicator visibility, built from the overlay, the locks, the reaction count,
     * bandwidth and the participant count. onScreenVisibilityChanged refreshes it on every pane
     * change.
     */
    val videoStats = PagingIndicatorVisibilityMediator(
        viewModelScope,
        captionsSource,
        screenShareController,
        isVideoLocked,
        reactionCount,
        layoutLocked,
        meetingInteractor.participant.map { it },
        isAudioOnly,
        isLowBandwidth,
        participantCount,
    )

    /**
     * True for the host whatever the settings say. For anyone else, null settings deny.
     */
    private fun canUseVideoFromSettings(settings: MeetingSecuritySettings?): Boolean =
        meetingInteractor.isHost() || settings?.canUnmuteWebcam == true

    private fun canUseBralaNoFromSettings(settings: MeetingSecuritySettings?): Boolean =
        meetingInteractor.isHost() || settings?.canUnmuteAudio == true

    /**
     * A null reached flag counts as not reached. When the limit is reached, the dialog shows the
     * limit, or 0 when it is unknown, and no camera request is posted.
     */
    private fun requestCamera() {
        if (meetingInteractor.observeMaxVideoFeedsReached().value == true) {
            dialogMessage.postEvent(
                resourcesProvider.getString(
                    R.string.message_max_video_feeds,
                    meetingInteractor.observeMaxVideoFeeds().value ?: 0
                )
            )
        } else {
            cameraRequestEvent.postEvent(true)
        }
    }

    /**
     * Waits delay milliseconds on the IO dispatcher, then passes pause to setVideoEffectsEnabled
     * with the SCREEN_VISIBILITY reason. The returned Job lets a newer visibility change cancel it
     * before it runs.
     */
    private fun pauseContentVideo(
        pause: Boolean,
        delay: Long,
    ): Job = viewModelScope.launch(Dispatchers.IO) {
        delay(delay)
        interactor.setVideoEffectsEnabled(pause, PauseReason.SCREEN_VISIBILITY)
    }

    /**
     * Same timing as pauseContentVideo, but hands pause to setMicMuted with the SCREEN_VISIBILITY
     * reason.
     */
    private fun pauseIncomingVideo(
        pause: Boolean,
        delay: Long,
    ): Job = viewModelScope.launch(Dispatchers.IO) {
        delay(delay)
        interactor.setMicMuted(pause, PauseReason.SCREEN_VISIBILITY)
    }

    fun showScreen(screen: ContentPane) {
        screenEvent.postEvent(screen)
    }

    fun onRecordingIndicatorClick() {
        recordingController.toggleVisible()
    }

    /**
     * Passes true as the second argument, where setVideoEnabled passes false for the same call.
     */
    fun toggleLayout() {
        val controller = screenShareController
        controller.setOverlayVisible(!controller.isTrue(), true)
    }

    fun getAudioMenuItems(): List<AudioMenuItem> {
        isAudioSwitchAvailable.isTrue()
        return dataMapper.audioRouteItems(interactor.currentAudioDevice)
    }

    /**
     * Does nothing while the mute state is still null; otherwise it asks for the opposite state
     * off the main thread.
     */
    fun toggleMicMute() {
        val mic = isAudioMuted.value
        if (mic != null) {
            viewModelScope.launch(Dispatchers.IO) {
                interactor.setMicMuted(!mic)
            }
        }
    }

    fun onUserInteraction() {
        screenShareController.updateFullscreenTimer()
    }

    fun setControlsPinned(z: Boolean) {
        screenShareController.setOverlayEnabled(z)
    }

    /**
     * The ended dialog's visibility goes straight to setVolumeMuted, so volume is muted while the
     * dialog shows.
     */
    fun onEndedDialogVisible(z: Boolean) {
        meetingInteractor.setVolumeMuted(z)
    }

    /**
     * Lowercases the name, so ContentPane.VIDEOS opens as "videos".
     */
    fun onScreenSelectedName(screenName: String) {
        meetingInteractor.openScreen(screenName.lowercase())
    }

    fun setAttendeeName(name: String) {
        notificationsController.onNamedEvent(name)
    }

    /**
     * Only a real change after the first report is forwarded. For example, 0 then 0 does nothing,
     * while 0 then 1 calls setOrientation(1).
     */
    fun notifyNewOrientation(newOrientation: Int) {
        if (lastOrientation != null && newOrientation != lastOrientation) {
            viewModelScope.launch {
                interactor.setOrientation(newOrientation)
            }
        }
        lastOrientation = newOrientation
    }

    /**
     * The level is multiplied by 100 before the division, so integer extras still give a fraction.
     * Level 37 of scale 50 gives 3700/50 = 74.0, reported as 74.
     */
    fun onBatteryChanged(intent: Intent) {
        val percentage = (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100).toFloat() /
            intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        MeetingAnalytics.listener?.onBatteryLevel(percentage.toInt())
        batteryMonitor.setBrightness(percentage)
    }

    /**
     * Turning on shows the enable-video dialog when outgoing video is paused by permissions, and
     * otherwise goes through the feed-limit check. Turning off stops the camera at once.
     */
    fun onVideoToggled(z: Boolean) {
        if (z) {
            if (isVideoBlocked.isTrue()) {
                eventDispatcher.postEvent(dataMapper.enableVideoDialog())
            } else {
                requestCamera()
            }
        } else setCameraEnabled(enabled = false)
    }

    fun postReactionCount(count: Int) {
        reactionCount.postValue(count)
    }

    /**
     * The E2EE check comes first, so its dialog wins even when chat is also not allowed. Null
     * settings count as not allowed.
     */
    fun onChatClick() {
        if (isE2eeEnabled.value == true) {
            eventDispatcher.postEvent(
                AlertMessage(
                    resourcesProvider,
                    id = "dialog_chat_not_available_in_e2ee_mode",
                    message = R.string.dialog_chat_not_available_in_e2ee_mode_message,
                    acceptButton = android.R.string.ok,
                    title = R.string.dialog_chat_not_available_in_e2ee_mode_title,
                )
            )
        } else if (ralvoTor.value?.canUseBralaNo != true) {
            eventDispatcher.postEvent(
                AlertMessage(
                    resourcesProvider,
                    id = "dialog_chat_not_allowed",
                    message = R.string.dialog_chat_not_allowed_message,
                    acceptButton = android.R.string.ok,
                    title = R.string.dialog_chat_not_allowed_title,
                )
            )
        } else {
            chatOpenRequest.postValue(Event(true))
        }
    }

    fun onParticipantsClick() {
        val attendees = meetingInteractor.attendeeList.value
        // Counts attendees that share the current user's display name
        val attendeeName = attendees?.firstOrNull { it.isCurrentUser }?.displayName
        val duplicates = attendees?.count { it.displayName == attendeeName } ?: 0
        // A null attendee list gives 0 and takes the else branch.
        if (duplicates > 1) {
            eventDispatcher.postEvent(dataMapper.unknownErrorDialog())
        } else {
            onEndMeetingConfirmed(true)
        }
    }

    fun showSettings() {
        // The leave dialog is built differently for host and non-host.
        eventDispatcher.postEvent(dataMapper.leaveMeetingDialog(meetingInteractor.isHost()))
    }

    fun setVideoEnabled(enabled: Boolean) {
        screenShareController.setOverlayVisible(enabled, false)
    }

    fun onMaxVideoSizeChanged(size: Size) {
        viewModelScope.launch {
            interactor.setPreviewSize(size)
        }
    }

    /**
     * Same order as onChatClick, but gated on canUseMeetingNotes.
     */
    fun onNotesClick() {
        if (isE2eeEnabled.value == true) {
            eventDispatcher.postEvent(
                AlertMessage(
                    resourcesProvider,
                    id = "dialog_notes_not_available_in_e2ee_mode",
                    message = R.string.dialog_notes_not_available_in_e2ee_mode_message,
                    acceptButton = android.R.string.ok,
                    title = R.string.dialog_notes_not_available_in_e2ee_mode_title,
                )
            )
        } else if (ralvoTor.value?.canUseMeetingNotes != true) {
            eventDispatcher.postEvent(
                AlertMessage(
                    resourcesProvider,
                    id = "dialog_notes_not_allowed",
                    message = R.string.dialog_notes_not_allowed_message,
                    acceptButton = android.R.string.ok,
                    title = R.string.dialog_notes_not_allowed_title,
                )
            )
        } else {
            notesOpenRequest.postValue(Event(true))
        }
    }

    fun getSelectedAudioDevice(): AudioDevice = interactor.currentAudioDevice

    fun onNotifications() = requestCamera()

    fun onScreenVisibilityChanged(screen: ContentPane, visible: Boolean) {
        when (screen) {
            ContentPane.SCREEN_SHARE_IN -> {
                isScreenShareVisible.value = visible
                logger.log("ScreenShare visible: $visible")
                // Cancelling first means that a hide followed by a show within 3 s never pauses.
                screenShareVisibilityJob?.cancel()
                // Resume shortly after the pane appears, pause after a longer grace period once hidden
                screenShareVisibilityJob = if (visible) {
                    pauseContentVideo(false, 500L)
                } else {
                    pauseContentVideo(true, 3000L)
                }
            }
            ContentPane.VIDEOS -> {
                // A counter, not a flag, because several video pages report visibility. For
                // example, two shown and then one hidden leaves 1, which still counts as visible.
                videoFragmentCount = if (visible) videoFragmentCount + 1 else videoFragmentCount - 1
                val videoVisible = videoFragmentCount > 0
                logger.log("Video fragment visible: $videoVisible")
                videoFragmentVisible.value = videoVisible
                // Showing videos always releases the paging lock.
                if (videoVisible) setPagingLocked(false)
                // Shown means resume after 500 ms; hidden means pause after 3000 ms. A quick hide
                // and show leaves only the resume.
                videoVisibilityJob?.cancel()
                videoVisibilityJob = if (videoVisible) {
                    pauseIncomingVideo(false, 500L)
                } else {
                    pauseIncomingVideo(true, 3000L)
                }
            }
            else -> {
            }
        }
        // Runs for every pane, including those the when ignores.
        videoStats.refreshVisibility(true)
        screenShareController.updateFullscreenTimer()
        // Only panes being shown are reported, by their enum name.
        if (visible) {
            onScreenSelectedName(screen.name)
        }
    }

    /**
     * Only true posts the event; false is ignored.
     */
    fun onScreenShareIn(screenShareIn: Boolean) {
        if (screenShareIn) {
            screenEvent.postEvent(ContentPane.SCREEN_SHARE_IN)
        }
    }

    /**
     * Hands the flag to setVisible and logs which dialog button was pressed.
     */
    fun onEndMeetingConfirmed(endMeeting: Boolean) {
        logger.log("User confirmed meeting ${if (endMeeting) "end" else "quit"}")
        meetingInteractor.setVisible(endMeeting)
        if (endMeeting) {
            Analytics.logEvent("Press End meeting from dialog")
        } else {
            Analytics.logEvent("Press Leave meeting from dialog")
        }
    }

    fun getAudioDevices(): List<AudioDevice> = interactor.devices

    /**
     * A null state is ignored. VIDEOS passes its page, or -1 when the page is null, and every
     * other pane passes -1.
     */
    fun onScreenSelected(state: VideoScreen?) {
        if (state == null) return
        viewModelScope.launch {
            when (state.screen) {
                ContentPane.VIDEOS -> interactor.setZoomLevel(state.page ?: -1)
                else -> interactor.setZoomLevel(-1)
            }
        }
    }

    /**
     * Pauses (true) or resumes (false) the incoming videos and the shared content as the user's
     * choice: "Turn off all videos" and the low-battery dialog. A failure turns the camera off,
     * unless the videos were being paused.
     */
    fun setMediaState(videosOff: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The same flag is passed for both arguments. Exceptions are caught here and go to
                // a PauseVideoErrorHandler built with that flag.
                pauseVideo(this@PagerMeetingViewModel, videosOff, videosOff)
            } catch (e: Exception) {
                PauseVideoErrorHandler(videosOff, this@PagerMeetingViewModel)(e)
            }
        }
    }

    /**
     * The user agreed to turn video back on after tapping the camera while videos were paused:
     * the videos resume and the camera is requested.
     */
    fun onVideoAndCameraEnableConfirmed() {
        // The resume runs on IO, so the camera request can be posted before the resume completes.
        setMediaState(false)
        requestCamera()
    }

    /**
     * The host chose to end the meeting for everyone; the re-confirmation dialog follows, and its
     * positive answer ends the meeting.
     */
    fun onLeaveMeetingHostConfirmed() {
        eventDispatcher.postEvent(dataMapper.endMeetingDialog())
    }

    fun setVideoLocked(z: Boolean) {
        isVideoLocked.postValue(z)
    }

    override fun onCleared() {
        super.onCleared()
        // viewModelScope is already cancelled at this point, so a standalone scope is used
        CoroutineScope(Dispatchers.IO).launch {
            // Both screen-visibility flags are set to true on teardown.
            interactor.setMicMuted(true, PauseReason.SCREEN_VISIBILITY)
            interactor.setVideoEffectsEnabled(true, PauseReason.SCREEN_VISIBILITY)
        }
    }

    /**
     * Computed before the forced changes, so notificationsController learns what is about to be
     * forced. For example, a non-host whose settings deny audio while the mic is unmuted gets
     * chatDisabled true, and the mic is then muted on IO.
     */
    fun onSettingsChanged(securitySettings: MeetingSecuritySettings?) {
        val chatDisabled = !canUseBralaNoFromSettings(securitySettings) && isAudioMuted.value == false
        val videoLocked = !canUseVideoFromSettings(securitySettings) && isCameraMuted.value == false
        notificationsController.onStateChanged(chatDisabled, videoLocked)
        // Only an explicitly unmuted mic (false, not null) is forced to mute.
        if (!canUseBralaNoFromSettings(securitySettings) && isAudioMuted.value == false) {
            viewModelScope.launch(Dispatchers.IO) {
                interactor.setMicMuted(true)
            }
        }
        // Only a camera known to be on (mute state false) is turned off.
        if (!canUseVideoFromSettings(securitySettings) && isCameraMuted.value == false) {
            viewModelScope.launch(Dispatchers.IO) {
                meetingInteractor.setCamera(null)
            }
        }
    }

    fun onShareClick() {
        viewModelScope.launch {
            // The meeting info is read once. Nothing is posted if it is null.
            meetingInteractor.meetingJoinInfo.value?.let {
                shareEvent.postEvent(dataMapper.meetingShareTextFor(it))
            }
        }
    }

    fun sendEmojiReaction(reaction: Emoji, sourceRect: RectF?) {
        // Shows the reaction locally first, then sends it on IO through setDialog.
        reactionSender.postReaction(reaction, sourceRect)
        viewModelScope.launch(Dispatchers.IO) {
            meetingInteractor.setDialog(reaction)
        }
    }

    /**
     * Leaving active talker is refused with a dialog while any layout restriction applies.
     * Otherwise the layout is locked. The notification, the interactor call and analytics happen
     * only when z differs from the current mode, so asking for the current mode only re-locks the
     * layout.
     */
    fun setActiveTalkerMode(z: Boolean) {
        if (!z && layoutRestriction.value != LayoutRestriction.NONE) {
            eventDispatcher.postEvent(dataMapper.bandwidthGridDisabledDialog())
        } else {
            setLayoutEnabled(false)
            if (z != isActiveTalkerMode.isTrue()) {
                notificationsController.onFlagChanged(z)
                viewModelScope.launch {
                    meetingInteractor.setActiveTalkerMode(z)
                }
                Analytics.logVideoMode(if (z) "active_talker" else "grid")
            }
        }
    }

    fun selectAudioDevice(device: AudioDevice) {
        interactor.selectDevice(device)
        // The when is used as a value without an else, so it must cover every AudioDeviceType; a
        // new type stops compilation here.
        val tag = when (device.type) {
            AudioDeviceType.HANDSET -> "audio switch phone"
            AudioDeviceType.HEADPHONES -> "audio switch headphones"
            AudioDeviceType.SPEAKER -> "audio switch speaker"
            AudioDeviceType.BLUETOOTH -> "audio switch bluetooth"
        }
        Analytics.logEvent(tag)
    }

    fun setCameraEnabled(enabled: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            // maxByOrNull ranks true above false and keeps the first of equals, so the first front
            // camera wins. An empty camera list gives null, the same value that turns the camera
            // off.
            if (enabled) {
                isVideoMirrored.postValue(defaultVideoMirrored.isTrue())
                // Prefers a front-facing camera when one is available
                meetingInteractor.setCamera(interactor.cameras.maxByOrNull { it.isFront }?.deviceName)
            } else {
                meetingInteractor.setCamera(null)
            }
        }
    }

    fun postLayoutLocked(z: Boolean) {
        // Uses postValue, so any thread may call it; videoStats reads the value.
        layoutLocked.postValue(z)
    }

    fun setPagingLocked(z: Boolean) {
        logger.log("pagingLocked: $z")
        // Set with value, so the call must come from the main thread, unlike the postValue
        // setters.
        isPagingLocked.value = z
    }

    fun setLayoutEnabled(z: Boolean) {
        // The layout lock is set to the inverse of z. A change of view neither reconnects the
        // meeting (which dropped the incoming videos) nor pauses an annotation.
        postLayoutLocked(!z)
        // Also restarts the fullscreen timer, as user interaction does.
        screenShareController.updateFullscreenTimer()
    }
}
