/*
 * Ignores the received string and moves the meeting to the ERROR state with a MEETING_LOCKED
 * exception that has no text.
 */
package janus.node

import app.meeting.model.SessionState
import meeting.error2.MeetingException

// Meeting is locked.
internal class LockedErrorHandler(
    private val meeting: NodeServerConnection,
) : (String) -> Unit {
    override fun invoke(it: String) {
        meeting.updateMeetingState(
            SessionState.ERROR,
            MeetingException(MeetingException.ErrorType.MEETING_LOCKED),
        )
    }
}
