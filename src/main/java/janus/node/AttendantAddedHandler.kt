package janus.node

import app.meeting.model.AttendeeJoinRequest

// New join request: stored, listeners notified and the knock sound played.
internal class AttendantAddedHandler(
    private val meeting: NodeServerConnection,
) : (AttendeeJoinRequest) -> Unit {
    override fun invoke(request: AttendeeJoinRequest) {
        // Added before notifying and playing the sound, so listeners see the new request.
        meeting.joinRequests.add(request)
        meeting.syncJoinRequests()
        meeting.playKnockSound()
    }
}
