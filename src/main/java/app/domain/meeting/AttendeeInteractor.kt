/*
 * Declares the host-side moderation operations. Only the first two reads and the two accept calls
 * are plain functions; the rest suspend and must be called from a coroutine.
 */
package app.domain.meeting

import androidx.lifecycle.LiveData
import app.meeting.model.MeetingSecuritySettings

/**
 * The attendee list's moderation as the attendee screen sees it: the host's rights, the meeting's
 * security settings, and the calls on attendees and waiting-room join requests.
 */
interface AttendeeInteractor {

    fun isHost(): Boolean

    fun getSettings(): LiveData<MeetingSecuritySettings>

    /** Sends a message to everyone in the waiting room; true once the server has accepted it. */
    suspend fun sendJoinMessage(text: String): Boolean

    fun acceptJoinRequest(id: String)

    fun acceptAllJoinRequests()

    suspend fun muteAttendee(id: String)

    suspend fun kickAttendee(id: String)

    suspend fun setMicMuted(muted: Boolean)
}
