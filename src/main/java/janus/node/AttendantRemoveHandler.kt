/*
 * Takes a cleared join request out of the connection's join request collection, then pushes the
 * updated collection out through syncJoinRequests.
 */
package janus.node

import app.meeting.model.AttendeeJoinRequest

// Join request cleared.
internal class AttendantRemoveHandler(
    private val meeting: NodeServerConnection,
) : (AttendeeJoinRequest) -> Unit {
    override fun invoke(request: AttendeeJoinRequest) {
        meeting.joinRequests.remove(request)
        meeting.syncJoinRequests()
    }
}
