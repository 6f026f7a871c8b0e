/*
 * Moves the meeting to the ERROR state with a KICKED_FROM_MEETING exception that carries the
 * received string.
 */
package janus.node

import app.meeting.model.SessionState
import meeting.error2.MeetingException

// User kicked event.
internal class KickedHandler(
    private val meeting: NodeServerConnection,
) : (String) -> Unit {
    override fun invoke(it: String) {
        meeting.updateMeetingState(
            SessionState.ERROR,
            MeetingException(MeetingException.ErrorType.KICKED_FROM_MEETING, it),
        )
    }
}
