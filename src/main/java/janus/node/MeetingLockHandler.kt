package janus.node

import app.meeting.model.LockHostInfo
import app.meeting.model.SessionState
import meeting.error2.MeetingException

// Meeting lock info: connect if join requests are allowed, else report the meeting as locked.
internal class MeetingLockHandler(
    private val meeting: NodeServerConnection,
) : (LockHostInfo) -> Unit {
    override fun invoke(info: LockHostInfo) {
        // When join requests are allowed, only connecting is signalled and no error is dispatched.
        if (info.allowJoinRequests) {
            meeting.listener?.onConnectingChanged(true)
        } else {
            // Reported as an ERROR state with MEETING_LOCKED, the same as LockedErrorHandler.
            meeting.updateMeetingState(
                SessionState.ERROR,
                MeetingException(MeetingException.ErrorType.MEETING_LOCKED),
            )
        }
    }
}
