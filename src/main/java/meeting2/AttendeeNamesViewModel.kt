/*
 * Turns the attendee list into one comma-separated line naming everyone talking with audio
 * unmuted, each shortened to first word plus initial.
 */
package meeting2

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import app.domain.meeting.MeetingInteractor
import app.util.event.map2

class AttendeeNamesViewModel(
	meetingInteractor: MeetingInteractor,
) : ViewModel() {

	val attendeeNames: LiveData<String> = meetingInteractor.attendeeList.map2 { attendees ->
		attendees.filter { it.isTalking && !it.isAudioMuted }.map { attendee ->
			(attendee.displayName ?: "").let {
				// Keeps the first word and the initial of the following one
				val spaceIndex = it.indexOf(" ")
				// For example, "Anna Smith" gives "Anna S"; names without an inner space stay
				// whole.
				if (spaceIndex > 0 && it.length > spaceIndex + 1) {
					it.substring(0, spaceIndex + 1 + 1)
				} else it
			}.trim()
		}.filter { it.isNotEmpty() }.joinToString(", ")
	}
}
