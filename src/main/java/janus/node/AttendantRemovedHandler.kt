package janus.node

import app.meeting.model.Attendant

// Attendant removed: dropped from the list, and reported unless it is the current user.
internal class AttendantRemovedHandler(
    private val meeting: NodeServerConnection,
) : (Attendant) -> Unit {
    override fun invoke(attendant: Attendant) {
        // Removal relies on Attendant equality; a non-matching instance leaves the list unchanged.
        meeting.attendees.remove(attendant)
        meeting.syncAttendees()
        // The list is refreshed even for the current user, but only others are reported.
        if (!attendant.isCurrentUser) {
            meeting.listener?.onAttendeeRemoved(attendant)
        }
    }
}
