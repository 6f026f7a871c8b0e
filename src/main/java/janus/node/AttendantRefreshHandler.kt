/*
 * Hands each refreshed attendant straight to the connection's updateAttendee, with no separate
 * sync or listener call here.
 */
package janus.node

import app.meeting.model.Attendant

// Stores the updated attendant.
internal class AttendantRefreshHandler(
    private val meeting: NodeServerConnection,
) : (Attendant) -> Unit {
    override fun invoke(attendant: Attendant) {
        meeting.updateAttendee(attendant)
    }
}
