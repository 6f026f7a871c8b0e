/*
 * Copies the self-mute flag from an audio update onto the stored attendee with that id, then
 * resyncs. An unknown id changes nothing.
 */
package janus.node

import app.meeting.model.AudioUpdated

// Audio mute state of an attendant.
internal class AttendantStateHandler(
    private val meeting: NodeServerConnection,
) : (AudioUpdated) -> Unit {
    override fun invoke(it: AudioUpdated) {
        meeting.findAttendeeById(it.attendantId)?.let { attendeeInfo ->
            attendeeInfo.isSelfMuted = it.isSelfMuted
            // onMicEnabledChanged fires only for the local user, and only while connected. Other
            // changes just resync.
            if (attendeeInfo.isCurrentUser && meeting.connected) {
                meeting.listener?.onMicEnabledChanged(attendeeInfo.isSelfMuted)
            }
            meeting.syncAttendees()
        }
    }
}
