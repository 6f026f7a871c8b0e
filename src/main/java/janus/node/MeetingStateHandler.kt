/*
 * Passes a session state from the server on to updateMeetingState, adding an exception only for
 * ENDING.
 */
package janus.node

import app.meeting.model.SessionState
import meeting.error2.MeetingException

// Meeting state change; ENDING carries a completion error.
internal class MeetingStateHandler(
    private val meeting: NodeServerConnection,
) : (SessionState) -> Unit {
    override fun invoke(state: SessionState) {
        // ENDING gets a MEETING_COMPLETED exception with no text. Every other state, ERROR
        // included, passes a null exception.
        if (state == SessionState.ENDING) {
            meeting.updateMeetingState(
                SessionState.ENDING,
                MeetingException(MeetingException.ErrorType.MEETING_COMPLETED),
            )
        } else {
            meeting.updateMeetingState(state, null)
        }
    }
}
