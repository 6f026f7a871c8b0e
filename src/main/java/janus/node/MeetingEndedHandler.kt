/*
 * Moves the meeting to ENDING, not ERROR, with a MEETING_COMPLETED exception that carries the
 * received string.
 */
package janus.node

import app.meeting.model.SessionState
import meeting.error2.MeetingException

// Meeting ended event.
internal class MeetingEndedHandler(
    private val meeting: NodeServerConnection,
) : (String) -> Unit {
    override fun invoke(it: String) {
        meeting.updateMeetingState(
            SessionState.ENDING,
            MeetingException(MeetingException.ErrorType.MEETING_COMPLETED, it),
        )
    }
}
