/*
 * Implements attendee moderation by delegating every call to the meeting repository; only
 * setMicMuted also reads the settings repository. Accepting a join request always goes through
 * setUserName with an id and an email, whether they come from a pending request or are supplied
 * directly.
 */
package app.domain.meeting

import androidx.lifecycle.LiveData
import app.meeting.model.MeetingSecuritySettings
import meeting.MeetingPreferences
import meeting.MeetingViewModel
import model.AttendeeJoinRequest

/**
 * Attendee moderation over the meeting repository. Join requests are answered by id and email, as
 * the meeting server matches them on both.
 */
class AttendeeServiceImpl(
    private val meetingRepository: MeetingViewModel,
    private val settingsRepository: MeetingPreferences
) : AttendeeInteractor {

    /** Pending join requests (waiting room). */
    fun getJoinRequests(): LiveData<Collection<AttendeeJoinRequest>> = meetingRepository.attendantSetLiveData

    override fun isHost(): Boolean = meetingRepository.isHost()

    override fun getSettings(): LiveData<MeetingSecuritySettings> = meetingRepository.getSettings()

    /**
     * Passes the text to checkPasscode and returns its answer unchanged.
     */
    override suspend fun sendJoinMessage(text: String): Boolean = meetingRepository.checkPasscode(text)

    /** Accepts the pending request with this id; an id no longer pending is ignored. */
    override fun acceptJoinRequest(id: String) {
        // Searches the current snapshot of pending requests. A null snapshot or no match returns
        // without any call, and if ids repeat the first match wins.
        val request = getJoinRequests().value?.firstOrNull { it.id == id } ?: return
        meetingRepository.setUserName(request.id, request.email)
    }

    /**
     * Accepting everyone is one refresh call on the repository, with no loop over the requests
     * here.
     */
    override fun acceptAllJoinRequests() {
        meetingRepository.refresh()
    }

    override suspend fun muteAttendee(id: String) {
        meetingRepository.setMeetingCode(id)
    }

    override suspend fun kickAttendee(id: String) {
        meetingRepository.setUserRole(id)
    }

    /** Mutes or unmutes the user's own microphone, as the user's choice. */
    override suspend fun setMicMuted(muted: Boolean) {
        // The second argument is the settings repository's isAnimated(), read at call time.
        meetingRepository.setMediaState(muted, settingsRepository.isAnimated())
    }

    /**
     * Makes the same repository call as acceptJoinRequest, but takes the id and email directly and
     * allows a null id.
     */
    suspend fun acceptRequest(userId: String?, email: String) {
        meetingRepository.setUserName(userId, email)
    }

    suspend fun declineRequest(userId: String?, email: String) {
        meetingRepository.setSelectedUser(userId, email)
    }

    /** Declines the request; the answer the attendee list gives a request it turns down. */
    suspend fun respondToJoinRequest(id: String?, email: String) {
        // Always declines, passing the id and email through declineRequest to setSelectedUser.
        declineRequest(id, email)
    }
}
