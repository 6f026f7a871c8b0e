/*
 * Ignores its payload and reports SINGLE_USER as the attendee update reason.
 */
package janus.node

import app.meeting.model.SessionEndReason

class SingleUserModeHandler(
    private val owner: NodeServerConnection,
) : (Any) -> Unit {

    override fun invoke(it: Any) {
        owner.listener?.onAttendeeUpdated(SessionEndReason.SINGLE_USER)
    }
}
