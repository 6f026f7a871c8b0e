/*
 * Computes the participant limit from three connection streams. An emission of attendees, camera
 * availability or participant count recomputes the whole value from the current values of all
 * three and posts it.
 */
package call.audio

import androidx.lifecycle.MediatorLiveData

import app.meeting.control.ParticipantLimit
import app.util.event.isTrue

class ParticipantLimitLiveData(
    private val meetingRepository: MeetingRepository
) : MediatorLiveData<ParticipantLimit>() {
    init {
        addSource(meetingRepository.meetingServerConnection.attendees) {
            postValue(computeLimit)
        }

        addSource(meetingRepository.meetingServerConnection.cameraAvailable) {
            postValue(computeLimit)
        }

        addSource(meetingRepository.meetingServerConnection.participantCount) {
            postValue(computeLimit)
        }
    }

    private val computeLimit: ParticipantLimit
        get() {
            val participantCounts =
                meetingRepository.meetingServerConnection.attendees.value?.count { it.supportsE2EE == true } ?: 0
            val speakerLimit = meetingRepository.meetingServerConnection.participantCount.value
            // Over the limit only when a limit exists and is strictly exceeded. Example: a limit
            // of 4 with 5 attendees reporting supportsE2EE is over, 4 attendees is not, and a null
            // limit is never over.
            val isOverLimit = speakerLimit != null && participantCounts > speakerLimit
            return ParticipantLimit(
                meetingRepository.meetingServerConnection.cameraAvailable.isTrue(),
                speakerLimit,
                isOverLimit
            )
        }
}
