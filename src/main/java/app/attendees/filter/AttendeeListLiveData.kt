package app.attendees.filter

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.attendee.AttendeeItem
import app.meeting.dialogs.MeetingDialogMapper
import app.util.event.debounce
import app.util.text.StringUtils
import model.Attendee

class AttendeeListLiveData(
    mapper: MeetingDialogMapper,
    allAttendees: LiveData<Collection<Attendee>>,
    filter: LiveData<String>,
    private val selfId: String?
) : MediatorLiveData<List<AttendeeItem>>() {

    private var filterText: String = ""
    private var attendees: List<AttendeeItem> = emptyList()

    init {
        addSource(allAttendees) { onAttendeesChanged(it, mapper) }
        // Waits 200 ms of typing before filtering, so each keystroke does not rebuild the list.
        addSource(filter.debounce(200)) { onFilterTextChanged(it) }
    }

    private fun onFilterTextChanged(text: String) {
        filterText = text
        applyFilter()
    }

    private fun onAttendeesChanged(list: Collection<Attendee>, mapper: MeetingDialogMapper) {
        // Drops the current user, both by flag and by matching selfId against email, plus anyone
        // without private chat; duplicates are collapsed by email, keeping the first.
        attendees = list
                .filter { it.supportsPrivateChat && !it.isCurrentUser && selfId != it.email }
                .distinctBy { it.email }
                .mapNotNull { mapper.participantItem(it, null) }
        applyFilter()
    }

    private fun applyFilter() {
        // postValue is safe from any thread, but rapid changes may coalesce so that only the last
        // list is delivered.
        postValue(attendees.filter { StringUtils.matches(it.name, filterText, true) })
    }
}
