package janus.node

import app.meeting.model.AttendeeJoinAvatar

// Join avatar update: replaces the matching stored join request with one carrying the new image URL.
internal class JoinAvatarHandler(
    private val meeting: NodeServerConnection,
) : (AttendeeJoinAvatar) -> Unit {
    override fun invoke(joinAvatar: AttendeeJoinAvatar) {
        // Matches on email address only, so the first stored request with that address is the one
        // updated.
        val match = meeting.joinRequests.firstOrNull {
            it.emailAddress == joinAvatar.emailAddress
        }
        match?.let {
            val updated = it.copy(imageUrl = joinAvatar.imageUrl)
            meeting.joinRequests.remove(updated)
            meeting.joinRequests.add(updated)
            // Listeners are notified only when a matching request existed; an unknown address
            // changes nothing.
            meeting.syncJoinRequests()
        }
    }
}
