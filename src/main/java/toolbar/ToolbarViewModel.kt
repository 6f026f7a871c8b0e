/*
 * Gathers meeting configuration streams into the LiveData the toolbar screen observes, and turns
 * toolbar taps into dialogs, one-shot events and analytics logs. Several wrappers share sources:
 * the device-ready stream feeds presenting, stateHolder and the coordinator, and the
 * dialog-visible stream feeds joinStatus and the coordinator. Click handlers read
 * meetingConfigInteractor.isCallActive at call time and send results through dialogEvents or
 * booleanEvents wrapped in Event.
 */
package toolbar

import androidx.lifecycle.LiveData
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
    internal val meetingConfigInteractor: MeetingConfigInteractor,
    private val dataMapper: MeetingDialogMapper
) : ViewModel() {

    /** True while the incoming videos are paused ("Turn off all videos", or low bandwidth). */
    private val videoOn = meetingConfigInteractor.observeAudioRoute().map2 { it.isVideoInPaused }
    private val encrypted = meetingConfigInteractor.observeBandwidth()
    /**
     * Starts as VIDEOS and is only read in onE2eeInfoClicked, where it picks the analytics screen
     * name.
     */
    private var viewMode: ContentPane = ContentPane.VIDEOS

    val controls = VideoModeIconLiveData(videoOn, encrypted)
    private val recordingAllowed = meetingInteractor.callRateEvent

    /**
     * Starts false, only setBusy changes it, and it reaches the coordinator as
     * isScreenShareVisible.
     */
    private val busy = MutableLiveData(false)

    private val isRecording = meetingConfigInteractor.observeRecording()
    private val isEncrypted = meetingConfigInteractor.observeLocalVideo()

    val indicatorState = EncryptionStatus(isRecording, isEncrypted)

    /** True while the meeting is encrypted (e2ee-enabled) and this phone has no valid key: the key screen opens. */
    val joinStatus = EncryptionStatus(meetingConfigInteractor.observeDialogVisible(), isEncrypted)

    val locked = meetingConfigInteractor.observeScreenShareActive()
    /** The meeting's lock state as the meeting server reports it (meeting-locked-updated). */
    @Suppress("UNCHECKED_CAST")
    val isMeetingLocked = meetingConfigInteractor.observeConnected() as LiveData<Boolean?>
    val presenting = meetingConfigInteractor.observeDeviceReady()

    val booleanEvents = MutableLiveData<Event<Boolean>>()

    /** True while a lock change is being sent. */
    val lockLoading = MutableLiveData(false)

    val stateHolder = MuteStatusMediator(meetingConfigInteractor.observeDeviceReady(), locked, 0)

    val dialogEvents = MutableLiveData<Event<AlertMessage>>()

    /**
     * hostStatus is a new MutableLiveData holding isCallActive as read at construction, so it does
     * not follow later changes, and the lock input maps a null lock state to false.
     */
    val toolbarCoordinator: MeetingOptionsMediator = MeetingOptionsMediator(
        scope = viewModelScope,
        lock = isMeetingLocked.map2 { it == true },
        recording = recordingAllowed,
        hostStatus = MutableLiveData(meetingConfigInteractor.isCallActive),
        connectingVisibility = meetingConfigInteractor.observeDeviceReady(),
        lockEnabled = stateHolder,
        isEndToEndEncryptionEnabled = meetingConfigInteractor.observeDialogVisible(),
        isScreenShareVisible = busy
    )

    /**
     * With isCallActive true and viewMode VIDEOS, posts true to booleanEvents and logs the screen
     * as marquee; otherwise it posts the not-allowed alert and logs the attendee alert.
     */
    fun onE2eeInfoClicked() {
        if (meetingConfigInteractor.isCallActive) {
            booleanEvents.postEvent(true)
            Analytics.logEvent("Mobile App - End-to-end encryption - Open E2EE Info") {
                putString("screen", when (viewMode) {
                    ContentPane.SCREEN_SHARE_IN -> "screenshare"
                    ContentPane.SCREEN_SHARE_OUT -> "screenshare_out"
                    ContentPane.VIDEOS -> "marquee"
                    ContentPane.ATTENDEE_LIST -> "attendees"
                })
            }
        } else {
            dialogEvents.postEvent(AlertMessage(id = "dialog_disable_e2ee_not_allowed", message = R.string.dialog_disable_e2ee_not_allowed_message, title = R.string.dialog_disable_e2ee_not_allowed_title, acceptButton = android.R.string.ok, resourcesProvider = resourcesProvider))
            Analytics.logEvent("Mobile App - End-to-end encryption - Open E2EE Attendee Alert in Toolbar")
        }

    }

    /**
     * A getter, so each read calls the mapper again with the current values of both sources.
     */
    val modeOptions get() = dataMapper.showModeOptions(
        videoOn.isTrue(), encrypted.isTrue())

    fun toggleRecording() {
        // The toggle runs off the main thread, and the work is cancelled when the ViewModel is
        // cleared.
        viewModelScope.launch(Dispatchers.IO) {
            meetingConfigInteractor.toggleVideoFilter()
        }
    }

    /**
     * With an active call and recordingAllowed true, posts the stop dialog; with an active call
     * and it false, starts the toggle; with no active call, posts the being-recorded alert
     * whatever recordingAllowed holds.
     */
    fun onRecordClicked() {
        if (meetingConfigInteractor.isCallActive) {
            if (recordingAllowed.isTrue()) {
                dialogEvents.postEvent(dataMapper.stopRecordingDialog())
            } else {
                toggleRecording()
            }
        } else {
            dialogEvents.postEvent(AlertMessage(message = R.string.dialog_meeting_is_being_recorded_text, title = R.string.dialog_meeting_is_being_recorded_title, acceptButton = android.R.string.ok, resourcesProvider = resourcesProvider))
        }

        // Runs after the branch above and apart from it, logging only when recordingAllowed is
        // true, with user host during an active call and attendee otherwise.
        if (recordingAllowed.isTrue()) {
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
        // Setting value directly means this must be called on the main thread.
        busy.value = value
    }

}
