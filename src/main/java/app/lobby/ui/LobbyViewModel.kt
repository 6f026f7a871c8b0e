/*
 * Holds the lobby's state, including a ten-second countdown followed by one check of whether the
 * meeting has begun. It also holds join data that a password dialog can amend, and three views
 * derived from the interactor's meeting error. startTimer, joinMeeting, setJoinData and
 * onDialogResult drive the changes.
 */
package app.lobby.ui

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.dialog.MeetingJoinData
import app.domain.meeting.MeetingInteractor
import app.meeting.dialogs.MeetingDialogMapper
import app.util.event.Event
import app.util.event.postEvent
import app.util.event.setEvent
import meetingstate.CombinedLiveData
import com.necam.mobilemeetings.R
import error.events.HandledErrorLiveData
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LobbyViewModel(
    internal val meetingInteractor: MeetingInteractor,
    private val mapper: MeetingDialogMapper,
) : ViewModel() {

    /**
     * Starts at 10 to match the countdown length in startTimer.
     */
    val timerValue = MutableLiveData(10)
    val inProgress = MutableLiveData(false)
    /**
     * Holds the handle returned by invokeOnCompletion, not the Job; disposing it detaches the
     * completion handler that would run the start check.
     */
    internal var joinTimer: DisposableHandle? = null
    val joinDataLiveData = MutableLiveData<Event<MeetingJoinData>>()
    val statusLiveData = MediatorLiveData<Event<Boolean>>()

    // The join form opens the lobby for a meeting not started, and takes that error itself.
    val meetingState = HandledErrorLiveData(meetingInteractor.meetingError).apply { value = false }

    /**
     * On each new meeting error, it first posts a false status event, then maps the error to a
     * password state using the current join data, or null if none was set.
     */
    val roomState = CombinedLiveData(
        arrayOf(
            meetingInteractor.meetingError,
        )
    ) {
        statusLiveData.postEvent(false)
        mapper.passwordErrorState(it, joinDataLiveData.value?.content)
    }

    val description = CombinedLiveData(arrayOf(
                    meetingInteractor.meetingError
                ),
                {
                    mapper.noInternetMessage(it)
                }
            )

    val errorState =
            CombinedLiveData(
                    arrayOf(
                        meetingInteractor.meetingError
                    ),
                    {
                        mapper.connectErrorDialog(it)
                    }
            )

    fun joinMeeting(joinData: MeetingJoinData) {
        viewModelScope.launch {
            // Launched in viewModelScope, so the join is cancelled when the view model is cleared.
            joinMeetingContinuation(this@LobbyViewModel, joinData)
        }
    }

    fun onDialogResult(activity: Activity?, dialogId: String, data: Bundle) {
        if (activity != null) {
            if (dialogId == "dialog_meeting_secured") {
                val password = data.getString("ARG_PASSWORD")
                // A blank or missing password posts a false status and shows an enter-password
                // error instead of changing the join data.
                if (password.isNullOrBlank()) {
                    statusLiveData.postEvent(false)
                    roomState.setEvent(
                        mapper.errorState(
                            R.string.dialog_error_enter_password,
                            joinDataLiveData.value?.content
                        )
                    )
                } else {
                    // Swaps in a copy holding the typed plain-text password; stays null if no join
                    // data was ever set.
                    joinDataLiveData.value = joinDataLiveData.value?.content?.let { joinData ->
                        Event(
                            joinData.copy(
                                password = password,
                                isPasswordHash = false
                            )
                        )
                    }
                }
            }
        }
    }

    fun setJoinData(meetingJoinData: MeetingJoinData) {
        joinDataLiveData.value = Event(meetingJoinData)
    }

    // Counts down from 10 once a second, then checks whether the meeting has started.
    fun startTimer(joinData: MeetingJoinData) {
        // Detaching the earlier handle stops a previous countdown's completion from also launching
        // a start check.
        joinTimer?.dispose()
        inProgress.postValue(true)
        joinTimer = viewModelScope.launch {
            for (i in 10 downTo 1) {
                timerValue.postValue(i)
                delay(1000)
            }
        }
        .invokeOnCompletion {
            // Runs when the countdown ends or is cancelled, clearing progress before the single
            // start check.
            inProgress.postValue(false)
            viewModelScope.launch {
                CheckMeetingStartedCoroutine(this@LobbyViewModel, joinData)
            }
        }
    }
}
