package janus.node

import app.meeting.model.Attendant

// Attendant added: stored, and reported to the listener unless it is the current user.
internal class AttendantUpdateHandler(
    private val meeting: NodeServerConnection,
) : (Attendant) -> Unit {
    override fun invoke(attendant: Attendant) {
        // Stored before notifying, so the listener sees the list already updated.
        meeting.updateAttendee(attendant)
        // The local user is stored but not reported as added.
        if (!attendant.isCurrentUser) {
            meeting.listener?.onAttendeeAdded(attendant)
        }
    }
}
