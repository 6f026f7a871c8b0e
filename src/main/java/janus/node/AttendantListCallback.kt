/*
 * Replaces the owner's attendee set with a fresh concurrent set built from the fetched array; a
 * failure is only printed.
 */
package janus.node

import app.meeting.model.Attendant
import java.util.concurrent.CopyOnWriteArraySet

class AttendantListCallback(
    private val owner: NodeServerConnection,
) : (Array<Attendant>?, Throwable?) -> Unit {
    override fun invoke(data: Array<Attendant>?, throwable: Throwable?) {
        if (throwable != null) {
            throwable.printStackTrace()
        } else {
            owner.attendees =
                CopyOnWriteArraySet<Attendant>().apply {
                    addAll(data as Array<out Attendant>)
                }
            // The sync runs after the assignment, so it sees the new set.
            owner.syncAttendees()
        }
    }
}
