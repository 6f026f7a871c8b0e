/*
 * Backs a meeting settings screen. It maps interactor streams into display LiveData, sends
 * one-shot Event values that ask the UI for dialogs, toasts and clipboard text, and turns user
 * actions and dialog results into interactor calls, mostly on coroutines. Chooser dialogs carry a
 * string tag, and the selection comes back through onItemSelected under that tag. Confirm dialogs
 * return through onDialogAction by id. Local state covers the chosen video quality, an optimistic
 * lock flag that onCleared syncs back, and two jobs that throttle the lock and mic volume actions.
 */
package ralvotor

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import analytics.Analytics
import com.necam.mobilemeetings.R
import app.dialog.ChooserMessage
import app.dialog.EditTextDialogData
import app.domain.meeting.MeetingConfigInteractor
import app.domain.meeting.MeetingInteractor
import app.domain.meeting.SettingsInteractor
import ui.e2ee.EncryptionIconLiveData
import app.util.event.Event
import app.util.event.isTrue
import app.event.map
import app.util.event.mapMutable
import app.util.event.postEvent
import app.util.event.setEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import app.meeting.dialogs.MeetingDialogMapper
import app.meeting.model.VideoQuality
import net.evvotec.anymeeting.ui.common.widgets.dialogs.SingleChoiceDialogFragment
import meetingstate.JoinStatusProvider
import java.util.Locale

/**
 * Acts as the chooser dialog's selection listener, so the tags set in showCodecChooser,
 * showVideoQualityChooser and showDenoiseChooser must match the cases in onItemSelected.
 */
class RalvoTorViewModel(
    private val settingsInteractor: SettingsInteractor,
    private val dataMapper: MeetingDialogMapper,
    internal val meetingConfigInteractor: MeetingConfigInteractor,
    internal val meetingInteractor: MeetingInteractor
) : ViewModel(),
    SingleChoiceDialogFragment.OnItemSelectedListener {
    /**
     * Receives events from copyMeetingInfo, the dialog_disable_e2ee action and showE2eeFullToast.
     */
    val toastMessage: MediatorLiveData<Event<String>> = MediatorLiveData()
    /**
     * Built from the mapper plus the interactor's load result and connection. refreshJoinStatus
     * and onStartRecordingClick also post mapper-built dialogs into it.
     */
    val settingsStateHolder = JoinStatusProvider(
        dataMapper,
        meetingInteractor.loadResult,
        meetingInteractor.connection
    )

    val editTitleDialog = MutableLiveData<Event<EditTextDialogData>>()
    val chooserDialog = MutableLiveData<Event<ChooserMessage>>()
    val startRecordingPrompt = MutableLiveData<Event<Boolean>>()
    val continueRecordingPrompt = MutableLiveData<Event<Boolean>>()
    val e2eeSettingsPrompt = MutableLiveData<Event<Boolean>>()
    val e2eeInfoPrompt = MutableLiveData<Event<Boolean>>()

    val copyMeetingLinkEvent = MutableLiveData<Event<String>>()
    val copyMeetingInfoEvent = MutableLiveData<Event<String>>()
    /**
     * Starts from the interactor's stored quality. While it is null, resolveVideoQuality falls
     * back to the settings values.
     */
    private var selectedVideoQuality: VideoQuality? =
        meetingConfigInteractor.videoQuality

    /**
     * Computed once at construction. After that, only a video_quality_chooser selection changes
     * it.
     */
    val videoQualityLabel = MutableLiveData(dataMapper.qualityName(resolveVideoQuality()))
    /**
     * Enabled when isE2eeEnabled() is true or the observed value is not true, so a null value also
     * enables it. For example, false from isE2eeEnabled() and true from the stream gives false.
     */
    val joinEnabled: LiveData<Boolean> =
        meetingConfigInteractor.observeConnected().map {
            // Attendees can join unless the meeting is locked (the lock state, meeting-locked-updated);
            // for the host (isE2eeEnabled) the line never shows.
            isE2eeEnabled() || it != true
        }
    /**
     * Read once and kept, so onCleared can log only when the volume ends up different.
     */
    private val initialMicVolume = settingsInteractor.getFrameRate()
    var micVolume = MutableLiveData(initialMicVolume)
        private set
    var backgroundBlurEnabled = MutableLiveData(meetingConfigInteractor.isBlurEnabled)
        private set
    private val selectedCodec = meetingConfigInteractor.observeSharedContent()
    val codecName = selectedCodec.map { it?.name }
    private val meetingJoinInfo =
        meetingConfigInteractor.observeLayoutMode()
    val meetingTitle = meetingJoinInfo.map { it?.title }
    val hostSubtitle = meetingJoinInfo.map(dataMapper::hostNameText)
    val meetingUrl = meetingJoinInfo.map { it?.attendeeLoginUrl }

    /**
     * isNoiseSuppressed is read on each emission and is not observed, so a change to it alone does
     * not update this value.
     */
    val recordingAllowed = meetingConfigInteractor.observeFocusedSpeaker().map {
        it.isRecording && meetingConfigInteractor.isNoiseSuppressed
    }
    // The record button is the host's where the meeting server's feature list enables recording.
    val recordingEnabled = meetingInteractor.observeMeetingEvents().map { it.isRecordingEnabled && isE2eeEnabled() }
    /**
     * A mutable copy that onStartRecordingClick reads to choose between the start and stop flows.
     */
    private val recordingActive = meetingConfigInteractor.observeFocusedSpeaker().mapMutable { it.isRecording }
    /**
     * A mutable copy of the observed value. onLockClick writes it ahead of the interactor, and
     * onCleared compares it with the source.
     */
    val lockedState = meetingConfigInteractor.observeConnected().mapMutable { it }
    val playMutePromptEnabled = MutableLiveData(settingsInteractor.isAutoAnswerEnabled())
    private val denoiseSettings = meetingConfigInteractor.observeStatusMessage()

    val denoiseLabel = denoiseSettings.map { dataMapper.denoiseLevelText(it) }
    private val e2eeEnabled = meetingConfigInteractor.observeDialogVisible()

    private val participantLimitState = meetingConfigInteractor.observeAudioState()

    private val meetingFull = participantLimitState.map {
        it.meetingFull
    }
    private val encryptionAvailable = participantLimitState.map {
        it.encryptionAvailable
    }
    /**
     * isE2eeEnabled() is read on each emission. The result is exposed through getE2eeRequired.
     */
    private val lockedAndEnabled: LiveData<Boolean> =
        meetingConfigInteractor.observeRecording().map { it && isE2eeEnabled() }

    /**
     * Combines the running-recording state with the E2EE state for the recording controls.
     */
    val recordingControls =
        EncryptionIconLiveData(
            recordingActive,
            e2eeEnabled,
            1
        )
    val e2eeControls =
        EncryptionIconLiveData(
            e2eeEnabled,
            meetingFull,
            0
        )

    /**
     * Kept while a lock change runs, so onLockClick can drop repeated clicks.
     */
    private var lockJob: Job? = null
    private var micVolumeJob: Job? = null

    /**
     * Receives true from onRecordingDialogResult and false from the dialog_continue_recording
     * action.
     */
    private fun continueRecording(g: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            meetingConfigInteractor.setAutoMute(g)
        }
    }

    private fun toggleRecording() {
        viewModelScope.launch(Dispatchers.IO) {
            meetingConfigInteractor.toggleVideoFilter()
        }
    }

    /**
     * An explicit choice wins. Otherwise the preferred quality is used on Wi-Fi and the general
     * setting off it. For example, with null and no Wi-Fi, getVideoQuality() decides.
     */
    private fun resolveVideoQuality() = selectedVideoQuality ?: run {
        if (dataMapper.isWifiConnected()) {
            settingsInteractor.getPreferredVideoQuality()
        } else {
            settingsInteractor.getVideoQuality()
        }
    }

    /**
     * Returns the same interactor flag as isE2eeEnabled().
     */
    fun isCloudRecordingEnabled(): Boolean = run {
        meetingConfigInteractor.isCallActive
    }

    fun getEncryptionAvailable(): LiveData<Boolean> = encryptionAvailable

    fun getE2eeEnabled(): LiveData<Boolean> = e2eeEnabled

    fun getE2eeRequired(): LiveData<Boolean> = lockedAndEnabled

    fun getMeetingFull(): LiveData<Boolean> = meetingFull

    // Gates the host's controls (title, mute everyone, security settings): true for the host.
    fun isE2eeEnabled(): Boolean = run {
        meetingConfigInteractor.isCallActive
    }

    /**
     * The value is set right away so the switch updates at once, and the interactor is updated
     * afterwards. Setting value requires the main thread.
     */
    fun setBackgroundBlur(z: Boolean) {
        backgroundBlurEnabled.value = z
        viewModelScope.launch { meetingConfigInteractor.setBlurBackground(z) }
    }

    /**
     * The selected index is -1 when the mapper cannot find the current codec.
     */
    fun showCodecChooser() {
        val data = ChooserMessage(
            tag = "codec_chooser",
            title = R.string.dialog_choose_codec,
            items = dataMapper.qualityNames(),
            selectedItem = dataMapper.qualityToIndex(selectedCodec.value) ?: -1
        )
        chooserDialog.setEvent(data)
    }

    /**
     * The selected index is the enum ordinal, and onItemSelected maps the index back through
     * VideoQuality.values(). The option list therefore has to follow the enum order.
     */
    fun showVideoQualityChooser() {
        chooserDialog.setEvent(
            ChooserMessage(
                tag = "video_quality_chooser", title = R.string.dialog_meeting_video_quality, items = dataMapper.qualityOptionList(),
                selectedItem = resolveVideoQuality().ordinal
            )
        )
    }

    fun copyMeetingInfo() {
        // When the mapper returns null for the share text, the method returns before posting
        // either the copy event or the toast.
        copyMeetingInfoEvent.postEvent(dataMapper.meetingShareTextFor(meetingJoinInfo.value) ?: return)
        toastMessage.postEvent(dataMapper.getString(R.string.profile_toast_copied))
    }

    fun onRecordingDialogResult(id: String) {
        if (id == "dialog_continue_recording") continueRecording(true)
    }

    /**
     * Ids not listed here are ignored.
     */
    fun onDialogAction(id: String, data: Bundle) {
        when (id) {
            "dialog_edit_title" -> {
                val title = data.getString("edit_text")
                val meetingId = meetingJoinInfo.value?.meetingCode
                // A blank title or a missing meeting code skips the update, but the analytics
                // event below is still logged.
                if (!title.isNullOrBlank() && meetingId != null) {
                    viewModelScope.launch(Dispatchers.IO) {
                        meetingInteractor.updateCalendarSettings(meetingId, title)
                    }
                }
                Analytics.logEvent("Mobile App - Meeting Settings - Edit title") {
                    // Logs the text length, or 0 when the bundle has no text.
                    putInt("size", data.getString("edit_text")?.length ?: 0)
                }
            }

            "dialog_continue_recording" -> continueRecording(false)

            "dialog_disable_e2ee" -> toastMessage.postEvent(dataMapper.getString(R.string.toast_e2ee_disabled))

            "dialog_start_recording" -> toggleRecording()

            "dialog_stop_recording_confirmation" -> {
                Analytics.logEvent("Mobile App - Meeting Recording - Tap \u0421onfirm Stop recording")
                toggleRecording()
            }

            "dialog_mute_all_confirmation" -> {
                Analytics.logEvent("Mobile App - Meeting - Confirm Mute everyone")
                viewModelScope.launch(Dispatchers.IO) {
                    meetingConfigInteractor.muteAll()
                }
            }
        }
    }

    /**
     * Unknown or null tags are ignored.
     */
    override fun onItemSelected(id: String?, item: SingleChoiceDialogFragment.Item?) {
        when (id) {
            "video_quality_chooser" -> {
                // A null item falls back to index 0. An index outside the enum range would throw.
                val optionIndex = item?.index ?: 0
                val option = VideoQuality.values()[optionIndex]
                videoQualityLabel.postValue(dataMapper.qualityName(option))
                meetingConfigInteractor.setVideoQuality(option)
                selectedVideoQuality = option
                Analytics.logEvent("video quality ${option.name.lowercase(Locale.ROOT)}")
            }

            "codec_chooser" -> {
                // A null result from the mapper leaves the codec unchanged.
                val codecType = dataMapper.indexToQuality(item?.index)
                codecType?.let {
                    meetingConfigInteractor.setSharedContent(it)
                }
            }

            "denoise_chooser" -> {
                // Looks up the level against the current denoise value. A null result changes
                // nothing.
                val settings = dataMapper.levelAtIndex(denoiseSettings.value, item?.index)
                settings?.let {
                    meetingConfigInteractor.setLogLevel(it)
                }
            }
        }
    }

    /**
     * Checked in order: with E2EE on, the info prompt opens. Otherwise a full meeting shows a
     * toast. Otherwise the settings prompt opens.
     */
    fun onE2eeInfoClick() {
        when {
            e2eeEnabled.isTrue() -> {
                e2eeInfoPrompt.postEvent(true)
                Analytics.logEvent("Mobile App - End-to-end encryption - Open E2EE Info") {
                    putString("screen", "meeting_settings")
                }
            }

            meetingFull.isTrue() -> showE2eeFullToast()
            else -> {
                e2eeSettingsPrompt.postEvent(true)
                Analytics.logEvent("Mobile App - End-to-end encryption - Open E2EE in Meeting settings") {
                    with(Analytics) { putAttendeeCount(); putVideoFeedsCount() }
                }
            }
        }
    }

    // Clicks are ignored while the previous lock change (including its 500 ms pause) is still running
    fun onLockClick() {
        if (lockJob?.isActive == true) return
        // Null counts as unlocked, so the first click requests a lock.
        val locked = lockedState.value ?: false
        Analytics.logEvent(
            if (locked) "Mobile App - Meeting Settings - Unlock meeting"
            else "Mobile App - Meeting Settings - Lock meeting"
        )
        lockJob = viewModelScope.launch(Dispatchers.IO) {
            // The new state is posted before the interactor call. The 500 ms delay keeps the job
            // active so that further clicks are dropped.
            lockedState.postValue(!locked)
            meetingConfigInteractor.setLowPower(!locked)
            delay(500)
        }
    }

    fun onMicVolumeChange(h: Int) {
        // Each call cancels the pending one, so only the last value within 500 ms is applied. For
        // example, 3 and then 5 at 200 ms applies only 5, at about 700 ms.
        micVolumeJob?.cancel()
        micVolumeJob = viewModelScope.launch {
            delay(500)
            // Skips the writes when the coroutine was cancelled as the delay ended.
            if (isActive) {
                micVolume.postValue(h)
                settingsInteractor.setFrameRate(h)
                meetingConfigInteractor.setZoomLevel(h)
            }
        }
    }

    fun refreshJoinStatus() {
        settingsStateHolder.postEvent(dataMapper.muteAllDialog())
    }

    /**
     * Labels and the selected index both come from the current denoise value. The index is -1 when
     * none matches.
     */
    fun showDenoiseChooser() {
        val data = ChooserMessage(
            tag = "denoise_chooser",
            title = R.string.settings_denoise_title,
            subtitle = R.string.settings_denoise_subtitle,
            items = dataMapper.levelLabels(denoiseSettings.value),
            selectedItem = dataMapper.levelIndex(denoiseSettings.value) ?: -1
        )
        chooserDialog.setEvent(data)
    }

    /**
     * Updates the switch value at once, then stores the setting on a coroutine.
     */
    fun setPlayMutePromptEnabled(z: Boolean) {
        playMutePromptEnabled.value = z
        viewModelScope.launch { settingsInteractor.setHdEnabled(z) }
    }

    fun onStartRecordingClick() {
        val screenSharing = meetingConfigInteractor.isScreenShared
        val recording = recordingActive.isTrue()
        // When e2eeEnabled is true, the click does nothing and logs nothing.
        if (!e2eeEnabled.isTrue()) {
            Analytics.logEvent(
                if (recording) "Mobile App - Meeting Recording - Tap Stop recording in Meeting Settings"
                else "Mobile App - Meeting Recording - Tap Start recording in Meeting Settings"
            )
            // With no recording running, screen sharing picks the continue prompt and no sharing
            // picks the start prompt. A running recording asks to confirm the stop.
            when {
                !recording && screenSharing -> continueRecordingPrompt.postEvent(true)
                !recording && !screenSharing -> startRecordingPrompt.postEvent(true)
                else -> settingsStateHolder.postEvent(dataMapper.stopRecordingDialog())
            }
        }
    }

    fun copyMeetingLink() {
        // Posts nothing when the mapper returns no share text.
        copyMeetingLinkEvent.postEvent(dataMapper.meetingShareTextFor(meetingJoinInfo.value) ?: return)
    }

    fun showEditTitleDialog() {
        // Prefills the dialog with the current title. The dialog's id routes the result to the
        // dialog_edit_title case of onDialogAction.
        editTitleDialog.postEvent(
            EditTextDialogData(
                id = "dialog_edit_title",
                title = R.string.edit_title_dialog_title,
                initialText = meetingTitle.value,
                hint = R.string.edit_title_dialog_placeholder,
                positiveButton = R.string.button_save_title,
                negativeButton = android.R.string.cancel,
                maxTextLength = 100
            )
        )
    }

    /**
     * Writes the value to settings and forwards it to the meeting interactor synchronously.
     */
    fun onMicVolumeSet(i: Int) {
        settingsInteractor.setCameraIndex(i)
        meetingInteractor.onForegroundLayoutChange(i)
    }

    fun getMaxMicVolume(): Int = settingsInteractor.getCameraIndex()

    fun showE2eeFullToast() {
        toastMessage.postEvent(
            dataMapper.getString(
                R.string.toast_e2ee_meeting_full,
                participantLimitState.value?.limit ?: 30
            )
        )
    }

    override fun onCleared() {
        super.onCleared()
        // Writes back only when the local lock flag differs from the interactor's current value.
        // viewModelScope is cancelled on clear, so GlobalScope lets this write run after the
        // ViewModel is gone.
        if (lockedState.value != meetingConfigInteractor.observeConnected().value) {
            GlobalScope.launch(Dispatchers.IO) {
                meetingConfigInteractor.setLowPower(
                    lockedState.value ?: false
                )
            }
        }

        micVolume.value?.let { value ->
            if (initialMicVolume != value) {
                Analytics.logEvent("Mobile App - Meeting Settings - Set Microphone Volume") {
                    putInt("value", value)
                }
            }
        }
    }
}
