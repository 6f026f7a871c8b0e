/*
 * Keeps the latest sizes of the join-request and attendee collections and publishes both together
 * as one AttendeeCountState whenever either changes; each count starts at 0 until its callback
 * runs.
 */
package app.meeting.observers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.attendee.AttendeeCountState
import model.Attendee
import model.AttendeeJoinRequest

class AttendeeCountMediator(
    attendeeJoinRequests: LiveData<Collection<AttendeeJoinRequest>>,
    attendeeList: LiveData<Collection<Attendee>>
) : MediatorLiveData<AttendeeCountState>() {

    private var joinRequestCount: Int = 0
    private var attendeeCount: Int = 0

    init {
        addSource(attendeeJoinRequests, CollectionSwitchObserver(this, 0))
        addSource(attendeeList, CollectionSwitchObserver(this, 1))
    }

    fun onJoinRequestsChanged(newValue: Collection<AttendeeJoinRequest>) {
        joinRequestCount = newValue.size
        // postValue delivers on the main thread later, and two quick posts may collapse into the
        // last one, which still holds both counts.
        postValue(AttendeeCountState(joinRequestCount, attendeeCount, false))
    }

    fun onAttendeeListChanged(newValue: Collection<Attendee>) {
        attendeeCount = newValue.size
        postValue(AttendeeCountState(joinRequestCount, attendeeCount, false))
    }
}
