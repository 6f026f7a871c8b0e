/*
 * Holds the state and one-shot events for a host dialog about end-to-end encryption: the session
 * key, share and copy events, a loading flag, toasts and connection errors. The UI observes these
 * LiveData fields and calls share, copy, disable and leave in response to taps. Share, copy and
 * disable each log an analytics event.
 */
package e2ee.dialog

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import analytics.Analytics
import app.domain.meeting.MeetingConfigInteractor
import app.domain.meeting.MeetingInteractor
import app.meeting.error.MeetingFailureException
import app.util.event.Event
import app.util.event.mapMutable
import app.util.event.postEvent
import com.necam.mobilemeetings.R
import kotlinx.coroutines.launch

class DisableEndToEndHostViewModel(
    private val meetingInteractor: MeetingInteractor,
    private val meetingConfigInteractor: MeetingConfigInteractor
) : ViewModel() {

    /**
     * Passes connection failure events through unchanged.
     */
    val errorEvent: MutableLiveData<Event<MeetingFailureException>> = meetingInteractor.connection.mapMutable { it }
    val toastEvent = MutableLiveData<Event<Int>>()

    val loadingState = MutableLiveData<Boolean>(false)
    val shareEvent = MutableLiveData<Event<String>>()
    val copyEvent = MutableLiveData<Event<String>>()
    /**
     * Read once at construction, so a session token that changes later is not reflected here.
     */
    val endToEndKey = MutableLiveData<String?>(meetingConfigInteractor.sessionToken)
    val endToEndEnabled: LiveData<Boolean> = meetingConfigInteractor.observeDialogVisible()

    /**
     * Any error clears the loading flag.
     */
    fun handleError(error: MeetingFailureException) {
        loadingState.postValue(false)
        when (error.type) {
            // Only UNKNOWN failures raise a toast. Setting value directly, rather than posting it,
            // requires the main thread.
            MeetingFailureException.FailureType.UNKNOWN -> toastEvent.value = Event(R.string.error_no_connection)
            else -> {
                // No action
            }
        }
    }

    fun shareEndToEndKey() {
        // Posts whatever key is currently held, which may be null.
        shareEvent.postEvent(endToEndKey.value)
        Analytics.logEvent("Mobile App - End-to-end encryption - Tap Share on E2EE Info")
    }

    fun copyEndToEndKey() {
        copyEvent.postEvent(endToEndKey.value)
        Analytics.logEvent("Mobile App - End-to-end encryption - Tap Copy on E2EE Info")
    }

    /**
     * In this class, only handleError sets loading back to false.
     */
    fun disableEndToEnd() {
        loadingState.postValue(true)
        viewModelScope.launch {
            meetingConfigInteractor.resetVideo()
        }
        // Logged right after launch returns, before resetVideo has finished.
        Analytics.logEvent("Mobile App - End-to-end encryption - Tap Disable on E2EE Info")
    }

    fun leaveMeeting() {
        meetingInteractor.setVisible(false)
    }

}
