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
import layout.LayoutRestriction
import app.util.event.Event
import androidx.lifecycle.distinctUntilChanged
import app.util.event.isTrue
import app.event.map
import app.util.event.mapMutable
import app.util.event.postEvent
import livedata.toMutableLiveData
import app.logging.LogManager
import app.meeting.dialogs.MeetingDialogMapper
import media.AudioDevice
import media.AudioDeviceType
import menu.AudioMenuItem
import app.notification.NotificationMapper
import app.meeting.observers.AttendeeCountMediator as AttendeeStatusMediator
import app.meeting.observers.ChatTabMediator
import observers.CombinedLiveData
import app.meeting.observers.ContentPane
import observers.ContentVideoController
import app.meeting.observers.LowLightVideoMediator
import observers.MediaMutedLiveData
import app.meeting.observers.MeetingNotificationsMediator
import observers.RecordingIndicatorController
import observers.ScreenShareController
import observers.SelfViewLiveData
import app.meeting.observers.VideoLayoutModeMediator
import app.meeting.observers.VideoScreen
import app.meeting.observers.PagingIndicatorVisibilityMediator
import resources.ResourcesProvider
import app.meeting.rtc.MeetingAnalytics
import app.meeting.model.MeetingSecuritySettings
import app.video3.PauseReason

class PagerMeetingViewModel(
    private val resourcesProvider: ResourcesProvider,
    private val interactor: MeetingConfigInteractor,
    private val meetingInteractor: MeetingInteractor,
    private val dataMapper: MeetingDialogMapper,
    notificationsMapper: NotificationMapper,
) : ViewModel() {

    /**
     * Number of VIDEOS panes currently visible. It goes up on show and down on hide.
     */
    private var videoFragmentCount = 0
    /**
     * Stays null until the first orientation report, which serves only as the baseline.
     */
    private var lastOrientation: Int? = null
    private var videoVisibilityJob: Job? = null
    private var screenShareVisibilityJob: Job? = null

    private val logger = LogManager.createLogger("PagerMeetingFragmentViewModel", "UI")

    private val videoFragmentVisible = MutableLiveData(false)
    private val micState = interactor.observeMicMuted()
    private val defaultVideoMirrored: LiveData<Boolean> = interactor.observeDefaultVideoMirrored()
    private val isVideoBlocked: LiveData<Boolean> = interactor.observeMediaPermissions().map { it.isVideoBlocked }
    private val isAudioOnly: LiveData<Boolean> = interactor.observeMediaPermissions().map { it.isAudioOnly }
    private val isLowBandwidth: LiveData<Boolean> = interactor.observeMediaPermissions().map { it.isLowBandwidth }
    private val layoutRestriction: LiveData<LayoutRestriction> = interactor.observeLayoutRestriction()
    private val isActiveTalkerMode: LiveData<Boolean> = interactor.observeActiveTalkerMode()
    private val isVideoLocked: MutableLiveData<Boolean> = MutableLiveData(false)
    private var layoutLocked: MutableLiveData<Boolean> = MutableLiveData(false)
    private val activeSpeaker = meetingInteractor.observeActiveSpeaker()
        .map { dataMapper.toActiveSpeaker(it, null) }
        .distinctUntilChanged()
    private val isE2eeEnabled: LiveData<Boolean> = interactor.observeE2eeEnabled()
    val chatOpenRequest = MutableLiveData<Event<Boolean>>()
    val notesOpenRequest = MutableLiveData<Event<Boolean>>()
    val isScreenShareVisible = MutableLiveData(false)
    private val captionsSource: LiveData<Boolean> = interactor.observeCaptionsOn()
    val isLocalVideoOn: LiveData<Boolean> = interactor.observeLocalVideoOn()
    /**
     * Phone users and the current user are left out, so a meeting with only yourself and dial-in
     * users counts 0.
     */
    val participantCount: LiveData<Int> = meetingInteractor.observeAttendees()
        .map { list -> list.count { !it.isPhoneUser && !it.isCurrentUser } }
        .distinctUntilChanged()
    val screenShareState = CombinedLiveData(meetingInteractor.observeScreenShare(), isLowBandwidth, 0)
    val isAudioSwitchAvailable: LiveData<Boolean> = interactor.observeAudioSwitchAvailable()
    /**
     * peekContent reads the page without consuming the event, so other observers of the same event
     * still see it.
     */
    val pageIndex: LiveData<Int> = interactor.observePageEvents().map { it.peekContent().second }
    var screenShareController = ScreenShareController(
        viewModelScope,
        captionsSource,
        videoFragmentVisible,
        isScreenShareVisible,
        meetingInteractor.observeAttendees(),
        isAudioOnly,
        meetingInteractor.observeScreenShare(),
    )
        private set
    val pagingIndicatorVisible = PagingIndicatorVisibilityMediator(screenShareController, meetingInteractor.observeAttendees())
    val isAudioMuted: LiveData<Boolean> = micState.map { it.isMuted }
    val isCameraMuted = MediaMutedLiveData(micState, isVideoBlocked, 1)
    val notificationsController = MeetingNotificationsMediator(
        notificationsMapper,
        viewModelScope,
        meetingInteractor.observeNotifications(),
        captionsSource,
    )
    val batteryMonitor = LowLightVideoMediator(
        meetingInteractor.observeLowLightMode(),
        meetingInteractor.observeVideoQuality(),
        isAudioOnly,
    )
    val isLayoutLocked: LiveData<Boolean> = layoutRestriction.map { it.isLocked }
    val activeTalkerEvent: LiveData<Event<Boolean>> = layoutRestriction.map { Event(it == LayoutRestriction.ACTIVE_TALKER) }
    val meetingEvents = interactor.observeMeetingEvents().toMutableLiveData()
    val isVideoMirrored: MutableLiveData<Boolean> = interactor.observeVideoMirrored().mapMutable { it }
    val controlsVisible = CombinedLiveData(screenShareController, captionsSource, 1)
    val toastMessage = MutableLiveData<Event<String>>()
    val dialogMessage = MutableLiveData<Event<String>>()
    val cameraRequestEvent = MutableLiveData<Event<Boolean>>()
    val isPagingLocked = MutableLiveData(false)
    val shareEvent = MutableLiveData<Event<androidx.fragment.app.l_2>>()
    val eventDispatcher = JoinStatusProvider(
        dataMapper,
        meetingInteractor.observeHostActions(),
        meetingInteractor.observeMeetingWarnings(),
    )
    val ralvoTor: LiveData<MeetingSecuritySettings> = interactor.observeRalvoTor()
    /**
     * The host can always use the mic, whatever the settings say.
     */
    val canUseMic: LiveData<Boolean> = ralvoTor.map { interactor.isHost() || it.canUseMicrophone() }
    val selfViewMirror = SelfViewLiveData(interactor.observeLocalAttendee(), ralvoTor, isVideoMirrored, 0)
    val selfViewVideo = SelfViewLiveData(interactor.observeLocalAttendee(), ralvoTor, isLocalVideoOn, 1)
    val reactionSender = EmojiReactionLiveData(meetingInteractor.observeReactions(), activeSpeaker)
    val attendeeStatus = AttendeeStatusMediator(interactor.observeAttendeeStatus(), meetingInteractor.observeAttendees())
    val screenEvent = MutableLiveData<Event<ContentPane>>()
    val chatTab = ChatTabMediator(meetingInteractor.observeUnreadMessages(), ralvoTor, isE2eeEnabled)
    val notesTabState = CombinedLiveData(ralvoTor, isE2eeEnabled, 2)
    val recordingController = RecordingIndicatorController(
        dataMapper,
        viewModelScope,
        meetingInteractor.observeRecordingState(),
        meetingInteractor.observeTranscriptionState(),
    )
    val videoLayoutMode = VideoLayoutModeMediator(isAudioOnly, isActiveTalkerMode)
    private val reactionCount = MutableLiveData<Int>()
    val videoStats = ContentVideoController(
        viewModelScope,
        captionsSource,
        screenShareController,
        isVideoLocked,
        reactionCount,
        layoutLocked,
        meetingInteractor.observeScreenShare(),
        isAudioOnly,
        isLowBandwidth,
        participantCount,
    )

    /**
     * A null settings object denies non-hosts. Hosts are allowed regardless.
     */
    private fun canUseVideoFromSettings(settings: MeetingSecuritySettings?): Boolean =
        interactor.isHost() || settings?.canUseCamera() == true

    private fun canUseBralaNoFromSettings(settings: MeetingSecuritySettings?): Boolean =
        interactor.isHost() || settings?.canUseMicrophone() == true

    private fun requestCamera() {
        // Only a value of true blocks the camera request. Null or false falls through to the
        // request, and an unknown maximum shows as 0 in the message.
        if (interactor.observeMaxVideoFeedsReached().value == true) {
            dialogMessage.postEvent(
                resourcesProvider.getString(
                    R.string.message_max_video_feeds,
                    interactor.observeMaxVideoFeeds().value ?: 0
                )
            )
        } else {
            cameraRequestEvent.postEvent(true)
        }
    }

    /**
     * Returns the Job so the caller can cancel it while it is still waiting in delay, before the
     * pause state is applied.
     */
    private fun pauseContentVideo(
        pause: Boolean,
        delay: Long,
    ): Job = viewModelScope.launch(Dispatchers.IO) {
        delay(delay)
        interactor.setContentVideoPaused(pause, PauseReason.SCREEN_VISIBILITY)
    }

    private fun pauseIncomingVideo(
        pause: Boolean,
        delay: Long,
    ): Job = viewModelScope.launch(Dispatchers.IO) {
        delay(delay)
        interactor.setIncomingVideoPaused(pause, PauseReason.SCREEN_VISIBILITY)
    }

    fun showScreen(screen: ContentPane) {
        screenEvent.postEvent(screen)
    }

    fun onRecordingIndicatorClick() {
        recordingController.onClick()
    }

    fun toggleLayout() {
        val controller = screenShareController
        // Flips the expanded state from the controller's current value. A null value counts as not
        // expanded, so the first toggle expands.
        controller.setExpanded(!controller.isTrue(), true)
    }

    fun getAudioMenuItems(): List<AudioMenuItem> {
        // The result of this call is not used. The returned menu depends only on the selected
        // device.
        isAudioSwitchAvailable.isTrue()
        return dataMapper.toAudioMenuItems(interactor.getSelectedAudioDevice())
    }

    fun toggleMicMute() {
        val mic = isAudioMuted.value
        // A null value means the mic state is not known yet. Nothing is toggled in that case.
        if (mic != null) {
            viewModelScope.launch(Dispatchers.IO) {
                interactor.setMicMuted(!mic)
            }
        }
    }

    fun onUserInteraction() {
        screenShareController.resetTimer()
    }

    fun setControlsPinned(z: Boolean) {
        screenShareController.setPinned(z)
    }

    fun onEndedDialogVisible(z: Boolean) {
        meetingInteractor.setAudioAlert(z)
    }

    fun onScreenSelectedName(screenName: String) {
        meetingInteractor.setCurrentScreen(screenName.lowercase())
    }

    fun setAttendeeName(name: String) {
        notificationsController.setAttendeeName(name)
    }

    fun notifyNewOrientation(newOrientation: Int) {
        // The first call only records the orientation. setOrientation is sent only on a later call
        // whose value differs from the stored one.
        if (lastOrientation != null && newOrientation != lastOrientation) {
            viewModelScope.launch {
                interactor.setOrientation(newOrientation)
            }
        }
        lastOrientation = newOrientation
    }

    fun onBatteryChanged(intent: Intent) {
        // Multiplying by 100 before the float division keeps the integer product exact. For
        // example, level 45 and scale 50 give 4500 / 50 = 90.0.
        val percentage = (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100).toFloat() /
            intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        MeetingAnalytics.listener()?.setBatteryLevel(percentage.toInt())
        // The same value goes to analytics truncated to an Int, but the mediator receives the
        // unrounded Float.
        batteryMonitor.setBrightness(percentage)
    }

    fun onVideoToggled(z: Boolean) {
        if (z) {
            if (isVideoBlocked.isTrue()) {
                eventDispatcher.postEvent(dataMapper.joinErrorDialog())
            } else {
                requestCamera()
            }
        } else setCameraEnabled(enabled = false)
    }

    fun postReactionCount(count: Int) {
        reactionCount.postValue(count)
    }

    fun onChatClick() {
        if (isE2eeEnabled.value == true) {
            eventDispatcher.postEvent(
                AlertMessage(
                    resourcesProvider = resourcesProvider,
                    titleResKey = "dialog_chat_not_available_in_e2ee_mode",
                    messageResId = R.string.dialog_chat_not_available_in_e2ee_mode_message,
                    secondaryButtonResId = android.R.string.ok,
                    titleResId = R.string.dialog_chat_not_available_in_e2ee_mode_title,
                )
            )
        } else if (ralvoTor.value?.canUseBralaNo() != true) {
            eventDispatcher.postEvent(
                AlertMessage(
                    resourcesProvider = resourcesProvider,
                    titleResKey = "dialog_chat_not_allowed",
                    messageResId = R.string.dialog_chat_not_allowed_message,
                    secondaryButtonResId = android.R.string.ok,
                    titleResId = R.string.dialog_chat_not_allowed_title,
                )
            )
        } else {
            chatOpenRequest.postValue(Event(true))
        }
    }

    fun onParticipantsClick() {
        val attendees = meetingInteractor.observeAttendees().value
        // Counts attendees that share the current user's display name
        val attendeeName = attendees?.firstOrNull { it.isCurrentUser }?.displayName
        // If the attendee list is null, the count is 0. The current user matches their own name,
        // so a count above 1 means at least one other attendee shares it.
        val duplicates = attendees?.count { it.displayName == attendeeName } ?: 0
        if (duplicates > 1) {
            eventDispatcher.postEvent(dataMapper.errorDialog())
        } else {
            // With no duplicates, this calls the confirmation path with true, which leaves the
            // meeting as the "end" case.
            onEndMeetingConfirmed(true)
        }
    }

    fun showSettings() {
        eventDispatcher.postEvent(dataMapper.settingsDialog(interactor.isHost()))
    }

    fun setVideoEnabled(enabled: Boolean) {
        // Unlike toggleLayout, this passes false as the second argument.
        screenShareController.setExpanded(enabled, false)
    }

    fun onMaxVideoSizeChanged(size: Size) {
        viewModelScope.launch {
            interactor.setMaxVideoSize(size)
        }
    }

    fun onNotesClick() {
        if (isE2eeEnabled.value == true) {
            eventDispatcher.postEvent(
                AlertMessage(
                    resourcesProvider = resourcesProvider,
                    titleResKey = "dialog_notes_not_available_in_e2ee_mode",
                    messageResId = R.string.dialog_notes_not_available_in_e2ee_mode_message,
                    secondaryButtonResId = android.R.string.ok,
                    titleResId = R.string.dialog_notes_not_available_in_e2ee_mode_title,
                )
            )
        } else if (ralvoTor.value?.canUseMeetingNotes() != true) {
            eventDispatcher.postEvent(
                AlertMessage(
                    resourcesProvider = resourcesProvider,
                    titleResKey = "dialog_notes_not_allowed",
                    messageResId = R.string.dialog_notes_not_allowed_message,
                    secondaryButtonResId = android.R.string.ok,
                    titleResId = R.string.dialog_notes_not_allowed_title,
                )
            )
        } else {
            notesOpenRequest.postValue(Event(true))
        }
    }

    fun getSelectedAudioDevice(): AudioDevice = interactor.getSelectedAudioDevice()

    fun onNotifications() = requestCamera()

    fun onScreenVisibilityChanged(screen: ContentPane, visible: Boolean) {
        when (screen) {
            ContentPane.SCREEN_SHARE_IN -> {
                isScreenShareVisible.value = visible
                logger.log("ScreenShare visible: $visible")
                // Cancelling the pending job means only the latest visibility change takes effect.
                // Hiding and then showing again within 3000 ms cancels the pause before it runs.
                screenShareVisibilityJob?.cancel()
                // Resume shortly after the pane appears, pause after a longer grace period once hidden
                screenShareVisibilityJob = if (visible) {
                    pauseContentVideo(false, 500L)
                } else {
                    pauseContentVideo(true, 3000L)
                }
            }
            ContentPane.VIDEOS -> {
                // Several VIDEOS panes can report visibility on their own, so this counts them
                // rather than storing a flag. For example, shown, shown, hidden leaves the count
                // at 1, so videos still count as visible.
                videoFragmentCount = if (visible) videoFragmentCount + 1 else videoFragmentCount - 1
                val videoVisible = videoFragmentCount > 0
                logger.log("Video fragment visible: $videoVisible")
                videoFragmentVisible.value = videoVisible
                // A visible video pane always unlocks paging. Hiding one leaves the lock as it is.
                if (videoVisible) setPagingLocked(false)
                // Same rule as the screen-share job: a pane that comes back during the 3000 ms
                // grace period cancels the pending pause, so incoming video is not paused and then
                // resumed.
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
        // Runs for every pane, including those handled by the empty branch, and on both showing
        // and hiding.
        videoStats.update(true)
        screenShareController.resetTimer()
        if (visible) {
            // The pane name is reported lowercased, and only when a pane becomes visible.
            onScreenSelectedName(screen.name)
        }
    }

    fun onScreenShareIn(screenShareIn: Boolean) {
        if (screenShareIn) {
            screenEvent.postEvent(ContentPane.SCREEN_SHARE_IN)
        }
    }

    fun onEndMeetingConfirmed(endMeeting: Boolean) {
        logger.log("User confirmed meeting ${if (endMeeting) "end" else "quit"}")
        meetingInteractor.leaveMeeting(endMeeting)
        if (endMeeting) {
            Analytics.logEvent("Press End meeting from dialog")
        } else {
            Analytics.logEvent("Press Leave meeting from dialog")
        }
    }

    fun getAudioDevices(): List<AudioDevice> = interactor.getAudioDevices()

    fun onScreenSelected(state: VideoScreen?) {
        if (state == null) return
        viewModelScope.launch {
            when (state.page) {
                // -1 is passed whenever no specific video page applies, including a VIDEOS state
                // with a null screen.
                ContentPane.VIDEOS -> interactor.setVisibleVideoPage(state.screen ?: -1)
                else -> interactor.setVisibleVideoPage(-1)
            }
        }
    }

    fun setVideoLocked(z: Boolean) {
        isVideoLocked.postValue(z)
    }

    override fun onCleared() {
        super.onCleared()
        // viewModelScope is already cancelled at this point, so a standalone scope is used
        CoroutineScope(Dispatchers.IO).launch {
            interactor.setIncomingVideoPaused(true, PauseReason.SCREEN_VISIBILITY)
            interactor.setContentVideoPaused(true, PauseReason.SCREEN_VISIBILITY)
        }
    }

    fun onSettingsChanged(securitySettings: MeetingSecuritySettings?) {
        // These flags use the same conditions as the mute actions below, so the notification
        // matches what is actually applied.
        val chatDisabled = !canUseBralaNoFromSettings(securitySettings) && isAudioMuted.value == false
        val videoLocked = !canUseVideoFromSettings(securitySettings) && isCameraMuted.value == false
        notificationsController.onMediaRestricted(chatDisabled, videoLocked)
        // Muting happens only when the mic is known to be unmuted (false). A null mic state skips
        // it.
        if (!canUseBralaNoFromSettings(securitySettings) && isAudioMuted.value == false) {
            viewModelScope.launch(Dispatchers.IO) {
                interactor.setMicMuted(true)
            }
        }
        // Same rule for the camera: it is turned off only when isCameraMuted is known to be false.
        if (!canUseVideoFromSettings(securitySettings) && isCameraMuted.value == false) {
            viewModelScope.launch(Dispatchers.IO) {
                interactor.setCamera(null)
            }
        }
    }

    fun onShareClick() {
        viewModelScope.launch {
            // The meeting info is read once. Nothing is posted if it is null, and the title stands
            // in when there is no attendee login URL.
            interactor.observeMeetingInfo().value?.let {
                shareEvent.postEvent(
                    dataMapper.meetingShareText(
                        meetingCode = it.meetingCode,
                        attendeeUrl = it.attendeeLoginUrl ?: it.title,
                        presenterPIN = it.presenterPIN
                    )
                )
            }
        }
    }

    fun sendEmojiReaction(reaction: Emoji, sourceRect: RectF?) {
        // The local reaction is posted before the network send, so it shows even if sending is
        // slow.
        reactionSender.postReaction(reaction, sourceRect)
        viewModelScope.launch(Dispatchers.IO) {
            meetingInteractor.sendReaction(reaction)
        }
    }

    fun setActiveTalkerMode(z: Boolean) {
        // Leaving active-talker mode is refused while any layout restriction other than NONE
        // applies. Entering it is always allowed.
        if (!z && layoutRestriction.value != LayoutRestriction.NONE) {
            eventDispatcher.postEvent(dataMapper.layoutLockedDialog())
        } else {
            // Layout is disabled on every accepted call, even when the mode is already the
            // requested one.
            setLayoutEnabled(false)
            // The notification, the interactor update and the analytics event fire only when the
            // requested mode differs from the current one. This keeps them from repeating on a
            // redundant call.
            if (z != isActiveTalkerMode.isTrue()) {
                notificationsController.onActiveTalkerModeChanged(z)
                viewModelScope.launch {
                    interactor.setActiveTalkerMode(z)
                }
                Analytics.logVideoMode(if (z) "active_talker" else "grid")
            }
        }
    }

    fun selectAudioDevice(device: AudioDevice) {
        interactor.selectAudioDevice(device)
        val tag = when (device.type) {
            AudioDeviceType.PHONE -> "audio switch phone"
            AudioDeviceType.WIRED -> "audio switch headphones"
            AudioDeviceType.SPEAKER -> "audio switch speaker"
            AudioDeviceType.BLUETOOTH -> "audio switch bluetooth"
        }
        Analytics.identify(tag)
    }

    fun setCameraEnabled(enabled: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            if (enabled) {
                // The mirror flag is reset to the default each time the camera turns on, so any
                // earlier manual mirror change is dropped.
                isVideoMirrored.postValue(defaultVideoMirrored.isTrue())
                // Prefers a front-facing camera when one is available
                interactor.setCamera(interactor.getCameras().maxByOrNull { it.isFrontFacing }?.id)
            } else {
                interactor.setCamera(null)
            }
        }
    }

    fun postLayoutLocked(z: Boolean) {
        layoutLocked.postValue(z)
    }

    fun setPagingLocked(z: Boolean) {
        logger.log("pagingLocked: $z")
        isPagingLocked.value = z
    }

    fun setLayoutEnabled(z: Boolean) {
        val job = viewModelScope.launch(Dispatchers.IO) {
            interactor.applyLayout(z, false)
        }
        // invokeOnCompletion also runs when the job fails or is cancelled. The layout lock is set
        // to the inverse of z once applyLayout stops, not when the launch starts.
        job.invokeOnCompletion { postLayoutLocked(!z) }
        screenShareController.resetTimer()
        meetingInteractor.setLayoutEnabled(z)
    }
}
