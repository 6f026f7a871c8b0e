/*
 * Holds the form state for entering an end-to-end encryption key: loading, key-error and
 * submit-enabled flags, one-shot messages, and a mediator fed by two config streams. submitKey
 * checks the key's length and passes it to the config interactor, and onJoinError later restores
 * the form according to the failure type.
 */
package e2e

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.domain.meeting.MappedObserver
import app.domain.meeting.MeetingConfigInteractor
import app.domain.meeting.MeetingInteractor
import app.meeting.error.MeetingFailureException.FailureType as MeetingErrorType
import app.meeting.error.MeetingFailureException
import app.util.event.Event
import app.util.event.mapMutable
import com.necam.mobilemeetings.R

class EndToEndAttendeeViewModel(
    private val meetingInteractor: MeetingInteractor,
    private val meetingConfigInteractor: MeetingConfigInteractor,
) : ViewModel() {

    val joinState =
        meetingInteractor.connection.mapMutable { it }

    val message = MutableLiveData<Event<Int>>()
    val loading = MutableLiveData(false)

    val keyError = MutableLiveData(false)
    val submitEnabled = MutableLiveData(true)

    /**
     * Each emission wraps a Boolean in an Event, so a consumer can handle it once.
     */
    val mediator = MediatorLiveData<Event<Boolean>>()

    init {
        val configInteractor = meetingConfigInteractor
        // Both config streams feed the same mediator through MappedObserver; they differ only in
        // the number passed.
        mediator.addSource(
            configInteractor.observeLocalVideo(),
            MappedObserver(mediator as MediatorLiveData<Any?>, 3)
        )
        // Closed once the key is set (3) or the meeting's encryption is turned off (4).
        mediator.addSource(
            configInteractor.observeDialogVisible(),
            MappedObserver(mediator as MediatorLiveData<Any?>, 4)
        )
    }

    fun clearKeyError() = keyError.postValue(false)


    fun cancelMeetingJoin() {
        meetingInteractor.setVisible(false)
    }

    /**
     * loading is posted and applies later on the main thread, while the other fields are set at
     * once. Observers can therefore see submit re-enabled before loading clears. This requires a
     * main-thread caller.
     */
    fun onJoinError(meetingError: MeetingFailureException) {
        loading.postValue(false)

        when (meetingError.type) {
            // An unknown failure is shown as the no-internet message, and any earlier key error is
            // cleared.
            MeetingErrorType.UNKNOWN -> {
                submitEnabled.value = true
                keyError.value = false
                message.value = Event(R.string.error_no_internet)
            }

            // A rejected key re-enables submit and flags the input error, but shows no message.
            MeetingErrorType.KEY_VALIDATION -> {
                submitEnabled.value = true
                keyError.value = true
            }

            else -> {}
        }
    }

    fun submitKey(key: String) {
        // Keys shorter than 4 characters only raise the key error: "abc" (length 3) is rejected,
        // while "abcd" starts loading, disables submit and sets the key.
        if (key.length < 4) {
            keyError.postValue(true)
        } else {
            loading.postValue(true)
            submitEnabled.postValue(false)
            meetingConfigInteractor.setEncryptionKey(key)
        }
    }
}
