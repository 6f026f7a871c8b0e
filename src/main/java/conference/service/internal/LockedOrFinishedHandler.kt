/*
 * Decides which meeting errors the conference service handles itself. A locked meeting shows a
 * message built from a string resource. A meeting the host finished clears the join-request and
 * primary notifications. It returns true for those two types and false for every other type, and
 * that result goes back to the consumeIf call in ConferenceObserver.
 */
package conference.service.internal

import app.meeting.error.MeetingError
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.service.conference.ConferenceConnectionService

internal class LockedOrFinishedHandler(private val service: ConferenceConnectionService) : Function1<MeetingError, Boolean> {

    override fun invoke(error: MeetingError): Boolean {
        return when (error.type) {
            MeetingError.MeetingErrorType.LOCKED -> {
                service.notificationMapper.showMessage(service.getString(R.string.error_meeting_locked_title))
                true
            }
            MeetingError.MeetingErrorType.HOST_FINISHED_MEETING -> {
                service.notificationMapper.cancelJoinRequestNotification(0)
                service.notificationMapper.cancelPrimaryNotification()
                true
            }
            else -> false
        }
    }
}
