/*
 * Drives an end-to-end encryption dialog through the INFO, ENTER_KEY and SUCCESS states, using
 * LiveData that the dialog observes. onKeyAction gives the dialog's main button a different
 * meaning in each state: open key entry, check and submit a key, or share it. The state mediator
 * follows a flag from meetingConfigInteractor, and handleError turns connection failures into key
 * or connection feedback.
 */
package e2ee.dialog

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import analytics.Analytics
import app.domain.meeting.MeetingConfigInteractor
import app.domain.meeting.MeetingInteractor
import app.meeting.error.MeetingFailureException
import app.util.event.Event
import app.util.event.mapMutable
import app.util.event.postEvent
import com.necam.mobilemeetings.R
import resources.ResourcesProvider

class E2eeViewModel(
    private val meetingInteractor: MeetingInteractor,
    private val meetingConfigInteractor: MeetingConfigInteractor,
    resourcesProvider: ResourcesProvider,
) : ViewModel() {
    /**
     * Passes the interactor's connection stream through unchanged, because the mapping lambda
     * returns each value as it is.
     */
    val meetingErrors: MutableLiveData<Event<MeetingFailureException>> = meetingInteractor.connection.mapMutable { it }

    /**
     * The Event-wrapped fields carry one-shot signals, while keyTooShort, keyHint, applyEnabled
     * and keyApplied hold plain state that starts from their initial values.
     */
    val messageResId = MutableLiveData<Event<Int>>()
    val enableEvent = MutableLiveData<Event<Boolean>>()
    val keyTooShort = MutableLiveData(false)
    val keyHint = MutableLiveData(resourcesProvider.getString(R.string.dialog_e2ee_enter_key_symbols_hint))
    val applyEnabled = MutableLiveData(true)
    val keyApplied = MutableLiveData(false)
    val shareKey = MutableLiveData<Event<String>>()
    val copyKey = MutableLiveData<Event<String>>()

    /**
     * The state starts at INFO and then follows the meeting's encryption flag from the config
     * interactor.
     */
    val state = MediatorLiveData<E2eeState>().apply {
        addSource(meetingConfigInteractor.observeDialogVisible()) { isEnabled ->
            onConfigEnabled(isEnabled, this)
        }
        // postValue lands later on the main thread, so state.value is null at first, and
        // onKeyAction treats that null as INFO.
        postValue(E2eeState.INFO)
    }

    /**
     * When enabled with the own key set, the dialog moves to SUCCESS, resets keyApplied and enables
     * its button again (Share). Without it only fires enableEvent. When disabled, it fires only if
     * SUCCESS had already been reached.
     */
    private fun onConfigEnabled(isEnabled: Boolean, data: MediatorLiveData<E2eeState>) {
        if (isEnabled) {
            // A missing value (the own key set) counts as off.
            val isLocalVideoOn = meetingConfigInteractor.observeLocalVideo().value ?: false
            if (isLocalVideoOn) {
                data.postValue(E2eeState.SUCCESS)
                keyApplied.postValue(false)
                // The button Apply disabled now shares the key.
                applyEnabled.postValue(true)
            } else {
                enableEvent.postEvent(true)
            }
        } else if (state.value == E2eeState.SUCCESS) {
            enableEvent.postEvent(true)
        }
    }

    fun handleError(error: MeetingFailureException) {
        keyApplied.postValue(false)
        // Ordinal 0 flags the key as too short and ordinal 4 shows the no-connection message;
        // Apply is re-enabled in both cases, and any other ordinal only resets keyApplied.
        when (error.type.ordinal) {
            0 -> {
                // setValue applies at once and must run on the main thread, while the keyApplied
                // reset above is posted and arrives afterwards.
                applyEnabled.value = true
                keyTooShort.value = true
            }

            4 -> {
                applyEnabled.value = true
                keyTooShort.value = false
                messageResId.value = Event(R.string.error_no_connection)
            }

            else -> {}
        }
    }

    fun clearKeyError() {
        keyTooShort.postValue(false)
    }

    fun onCopyKey(key: String) {
        copyKey.postEvent(key)
        Analytics.logEvent("Mobile App - End-to-end encryption - Tap Copy on E2EE Modal Enabled")
    }

    fun onKeyAction(key: String) {
        when (state.value ?: E2eeState.INFO) {
            E2eeState.INFO -> {
                state.postValue(E2eeState.ENTER_KEY)
                Analytics.logEvent("Mobile App - End-to-end encryption - Tap Enable on E2EE Modal Enable Info")
            }

            E2eeState.ENTER_KEY -> {
                // A key of "abc" (length 3) only raises keyTooShort and nothing is sent, while
                // "abcd" (length 4) is submitted.
                if (key.length < 4) {
                    keyTooShort.postValue(true)
                } else {
                    // Apply stays disabled until handleError or onConfigEnabled sets it back to
                    // true.
                    applyEnabled.postValue(false)
                    meetingConfigInteractor.enableEncryption(key)
                    // The key is marked as applied right after the call, without waiting for a
                    // result; handleError sets it back to false on failure.
                    keyApplied.postValue(true)
                }
                Analytics.logEvent("Mobile App - End-to-end encryption - Tap Apply on E2EE Modal Create Key")
            }

            E2eeState.SUCCESS -> {
                shareKey.postEvent(key)
                Analytics.logEvent("Mobile App - End-to-end encryption - Tap Share on E2EE Modal Enabled")
            }
        }
    }
}
