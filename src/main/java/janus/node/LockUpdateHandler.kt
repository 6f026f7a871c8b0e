package janus.node

import app.meeting.model.MeetingLocked
import java.util.concurrent.CopyOnWriteArraySet

// Meeting lock state synced from server; join requests are reset to the server's list.
internal class LockUpdateHandler(
    private val meeting: NodeServerConnection,
) : (MeetingLocked) -> Unit {
    override fun invoke(lock: MeetingLocked) {
        // The listener sees the lock state before the join requests are replaced.
        meeting.listener?.onMeetingLockedChanged(lock)
        if (!lock.meetingLocked) {
            // Unlocking always discards every pending join request.
            meeting.joinRequests = CopyOnWriteArraySet()
        } else {
            // When locked with a null list, the current requests are kept as they are.
            lock.joinRequests?.let { meeting.joinRequests = CopyOnWriteArraySet(it) }
        }
        // Notified on every branch, including when nothing changed.
        meeting.syncJoinRequests()
    }
}
