package toolbar

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import analytics.Analytics

import app.videomode.VideoModeIconLiveData
import app.dialog.AlertMessage
import app.meeting.dialogs.MeetingDialogMapper
import app.meeting.observers.ContentPane
import app.meeting.observers.MeetingOptionsMediator
import app.meeting.observers.MuteStatusMediator
import app.domain.meeting.MeetingConfigInteractor
import app.domain.meeting.MeetingInteractor
import app.util.event.Event
import app.util.event.isTrue
import app.util.event.map2
import app.util.event.postEvent

import resources.ResourcesProvider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import meetingstate.EncryptionStatus

import com.necam.mobilemeetings.R

class ToolbarViewModel (
    private val resourcesProvider: ResourcesProvider,
    meetingInteractor: MeetingInteractor,
    private val meetingConfigInteractor: MeetingConfigInteractor,
    private val dataMapper: MeetingDialogMapper
) : ViewModel() {

    private val videoOn = meetingConfigInteractor.meetingState.map2 { it.videoEnabled }
    private val encrypted = meetingConfigInteractor.observeBandwidth()
    private var viewMode: ContentPane = ContentPane.VIDEOS

    val controls = VideoModeIconLiveData(videoOn, encrypted)
    private val recordingAllowed = meetingInteractor.isBusy

    /**
     * Starts false and changes only through setBusy. It feeds the coordinator's isBusy input.
     */
    private val busy = MutableLiveData(false)

    private val isRecording = meetingConfigInteractor.observeRecording()
    private val isEncrypted = meetingConfigInteractor.observeLocalVideo()

    val indicatorState = EncryptionStatus(isRecording, isEncrypted)

    val locked = meetingConfigInteractor.observeScreenShareActive()
    val presenting = meetingConfigInteractor.observeDeviceReady()

    val booleanEvents = MutableLiveData<Event<Boolean>>()

    /**
     * locked is shared with the coordinator as isScreenShareEnabled, so both react to the same
     * source.
     */
    val stateHolder = MuteStatusMediator(meetingConfigInteractor.observeDeviceReady(), locked, 0)

    val dialogEvents = MutableLiveData<Event<AlertMessage>>()

    val toolbarCoordinator: MeetingOptionsMediator = MeetingOptionsMediator(
        scope = viewModelScope,
        isScreenShareEnabled = locked,
        isMeeting = recordingAllowed,
        isLocalAudio = meetingConfigInteractor.observeMicEnabled(),
        isLocalVideo = meetingConfigInteractor.observeDeviceReady(),
        stateHolder = stateHolder,
        isRecording = isRecording,
        isBusy = busy
    )

    fun onE2eeInfoClicked() {
        if (meetingConfigInteractor.isCallActive) {
            postEvent(booleanEvents, true)
            Analytics.logEvent("Mobile App - End-to-end encryption - Open E2EE Info") {
                // This when is an expression, so it must cover every ContentPane. Adding a pane
                // without a label here will not compile.
                putString("screen", when (viewMode) {
                    ContentPane.SCREEN_SHARE_IN -> "screenshare"
                    ContentPane.SCREEN_SHARE_OUT -> "screenshare_out"
                    ContentPane.VIDEOS -> "marquee"
                    ContentPane.ATTENDEE_LIST -> "attendees"
                })
            }
        } else {
            postEvent(dialogEvents, AlertMessage(id = "dialog_disable_e2ee_not_allowed", message = R.string.dialog_disable_e2ee_not_allowed_message, title = R.string.dialog_disable_e2ee_not_allowed_title, acceptButton = android.R.string.ok, resources = resourcesProvider))
            Analytics.logEvent("Mobile App - End-to-end encryption - Open E2EE Attendee Alert in Toolbar")
        }

    }

    /**
     * This is a getter, so it reads videoOn and encrypted at each access rather than once at
     * construction.
     */
    val modeOptions get() = dataMapper.showModeOptions(
        isTrue(videoOn), isTrue(encrypted))

    fun toggleRecording() {
        // clearHistory runs off the main thread, and the work is cancelled when the ViewModel is
        // cleared.
        viewModelScope.launch(Dispatchers.IO) {
            meetingConfigInteractor.clearHistory()
        }
    }

    fun onRecordClicked() {
        if (meetingConfigInteractor.isCallActive) {
            // While recordingAllowed is true, a stop confirmation is shown instead of toggling at
            // once.
            if (isTrue(recordingAllowed)) {
                postEvent(dialogEvents, dataMapper.stopRecordingDialog())
            } else {
                toggleRecording()
            }
        } else {
            postEvent(dialogEvents, AlertMessage(message = R.string.dialog_meeting_is_being_recorded_text, title = R.string.dialog_meeting_is_being_recorded_title, acceptButton = android.R.string.ok, resources = resourcesProvider))
        }

        // This check is separate from the dialog branch above, so the tap is logged whether or not
        // the call is active. The user label comes from isCallActive.
        if (isTrue(recordingAllowed)) {
            val user = if (meetingConfigInteractor.isCallActive) {
                "host"
            } else {
                "attendee"
            }

            Analytics.logEvent("Mobile App - Meeting Recording - Tap Stop Recording in Toolbar") {
                putString("user", user)
            }
        }
    }

    fun setBusy(value: Boolean) {
        // LiveData.setValue must be called on the main thread. Use postValue from a background
        // thread.
        busy.value = value
    }

}
