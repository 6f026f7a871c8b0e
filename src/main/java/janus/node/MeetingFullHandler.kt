/*
 * Moves the meeting to the ERROR state with a MEETING_FULL exception.
 */
package janus.node

import app.meeting.model.MeetingFull
import app.meeting.model.SessionState
import meeting.error2.MeetingException

// Meeting full: capacity reached.
internal class MeetingFullHandler(
    private val meeting: NodeServerConnection,
) : (MeetingFull) -> Unit {
    override fun invoke(meetingFull: MeetingFull) {
        // The payload object is passed in string form, built by string interpolation.
        meeting.updateMeetingState(
            SessionState.ERROR,
            MeetingException(MeetingException.ErrorType.MEETING_FULL, "$meetingFull"),
        )
    }
}
