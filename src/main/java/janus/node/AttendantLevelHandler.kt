/*
 * Copies the mute flag from a video update onto the stored attendee with that id, then resyncs the
 * attendee list. An unknown id changes nothing.
 */
package janus.node

import app.meeting.model.VideoUpdated

// Video mute state of an attendant.
internal class AttendantLevelHandler(
    private val meeting: NodeServerConnection,
) : (VideoUpdated) -> Unit {
    override fun invoke(it: VideoUpdated) {
        meeting.findAttendeeById(it.attendantId)?.let { attendeeInfo ->
            attendeeInfo.isVideoMuted = it.isMuted
            meeting.syncAttendees()
        }
    }
}
