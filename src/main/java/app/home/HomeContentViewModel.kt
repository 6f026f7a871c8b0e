/*
 * Holds the home screen's state. Every displayed value is derived from the interactor's user-info
 * or email LiveData, or from the meeting code. checkActiveMeeting starts an interactor check in
 * the view-model scope. The copy and share methods both build the same share link from the current
 * user info, and deliver it as one-shot Event values on separate LiveData, so that each is handled
 * once.
 */
package app.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.auth.UserInfo
import app.domain.meeting.ProfileInteractor
import app.meeting.code.MeetingCodeLiveData
import app.meeting.dialogs.MeetingDialogMapper
import app.util.event.Event
import app.util.event.map2
import app.util.event.setEvent
import kotlinx.coroutines.launch

class HomeContentViewModel
internal constructor(
    private val interactor: ProfileInteractor,
    private val conferenceDataMapper: MeetingDialogMapper,
) : ViewModel() {

    private val meetingCodeInput = MutableLiveData<String?>()

    // The email and the entered code are combined by MeetingCodeLiveData. The result is true only
    // when the combined value is neither null nor blank; for example, " " maps to false.
    val hasActiveMeeting: LiveData<Boolean> = MeetingCodeLiveData(
        interactor.emailLiveData as LiveData<String?>,
        meetingCodeInput,
    )
        .map2(NonBlankFilter)
    val meetingUrl: LiveData<String?> = interactor.userInfoLiveData
        .map2(DialInDetailsMapper)
    val dialInNumber: LiveData<String?> = interactor.userInfoLiveData
        .map2(conferenceDataMapper::phoneInfoText)
    val dialInDetails: LiveData<String?> = interactor.userInfoLiveData
        .map2(conferenceDataMapper::dialInString)

    val copyEvents = MutableLiveData<Event<String>>()
    val shareEvents = MutableLiveData<Event<String>>()

    fun checkActiveMeeting() {
        viewModelScope.launch {
            interactor.checkActiveMeeting()
        }
    }

    // This reads the current user info, which is still null if it has not loaded yet. The mapper
    // receives that null.
    fun shareMeetingInfo() {
        shareEvents.setEvent(
            conferenceDataMapper.shareLink(interactor.userInfoLiveData.value)
        )
    }

    fun copyMeetingInfo() {
        copyEvents.setEvent(
            conferenceDataMapper.shareLink(interactor.userInfoLiveData.value)
        )
    }

    // postValue lets this be called from any thread. The new code is delivered to observers later,
    // on the main thread.
    fun setMeetingCode(meetingCode: String) = meetingCodeInput.postValue(meetingCode)

    // These are declared as function objects, so they can be passed to map2 like the mapper's
    // method references.
    private object NonBlankFilter : (String?) -> Boolean {
        override fun invoke(input: String?): Boolean {
            return !input.isNullOrBlank()
        }
    }

    private object DialInDetailsMapper : (UserInfo?) -> String? {
        override fun invoke(input: UserInfo?): String? {
            return input?.meetingUrl
        }
    }
}
