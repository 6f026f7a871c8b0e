/*
 * Moves the meeting to the ERROR state with a USER_ALREADY_EXISTS exception. The payload is turned
 * into text by string interpolation.
 */
package janus.node

import app.meeting.model.SessionState
import meeting.error2.MeetingException

// Duplicate user join error.
internal class UserExistsErrorHandler(
    private val meeting: NodeServerConnection,
) : (Any) -> Unit {
    override fun invoke(it: Any) {
        meeting.updateMeetingState(
            SessionState.ERROR,
            MeetingException(MeetingException.ErrorType.USER_ALREADY_EXISTS, "$it"),
        )
    }
}
