/*
 * Exposes a filtered attendee list built from the meeting's attendees, a search query and the
 * attendant email, and forwards recipient choices to the interactor.
 */
package meeting.chat

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.attendees.filter.AttendeeListLiveData
import app.chat.ChatRecipient
import app.domain.meeting.MeetingInteractor
import app.meeting.dialogs.MeetingDialogMapper

class ChatViewModel(
    private val interactor: MeetingInteractor,
    mapper: MeetingDialogMapper
) : ViewModel() {

    /**
     * Starts empty, so the list is unfiltered until a query is set.
     */
    private val queryLiveData = MutableLiveData("")

    val attendees = AttendeeListLiveData(
        mapper,
        interactor.attendeeList,
        queryLiveData,
        interactor.meetingDetails?.attendantEmail
    )

    fun onAttendeeSelected(recipient: ChatRecipient?) {
        interactor.selectItem(recipient)
    }

    fun setSearchQuery(query: String) {
        // postValue lets callers on any thread set the query, and the value applies on the main
        // thread.
        queryLiveData.postValue(query)
    }
}
