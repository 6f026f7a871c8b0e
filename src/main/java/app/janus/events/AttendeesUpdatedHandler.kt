/*
 * Turns an updated attendant set into attendees and hands the whole list to janusServer's
 * onAttendeeListUpdated in one call.
 */
package app.janus.events

import app.meeting.model.Attendant
import app.meeting.model.Attendee

internal class AttendeesUpdatedHandler(
    private val connection: MeetingServerConnection,
    private val attendants: Set<Attendant>
) {
    suspend operator fun invoke() {
        connection.janusServer.onAttendeeListUpdated(
            attendants.mapNotNull { attendant ->
                if (!attendant.isCurrentUser && attendant.isConnected) {
                    // An attendant whose id isn't a whole number, or who has no maxPins, is
                    // skipped rather than sent with defaults.
                    Attendee(
                        id = parseId(attendant.attendantId) ?: return@mapNotNull null,
                        maxPins = attendant.maxPins ?: return@mapNotNull null,
                        audioEnabled = !attendant.isSelfMuted,
                        videoEnabled = !attendant.isVideoMuted,
                        name = attendant.email
                    )
                } else {
                    null
                }
            }
        )
    }

    /**
     * Gives null for a null id, a non-numeric one, or one outside the Long range, e.g. "42" gives
     * 42 but "user7" gives null.
     */
    private fun parseId(value: String?): Long? = value?.toLongOrNull()
}
