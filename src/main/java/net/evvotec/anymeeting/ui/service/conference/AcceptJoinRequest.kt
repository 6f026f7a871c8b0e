/*
 * Accepts a pending join request taken from a notification by handing its user id and email to the
 * service's attendee handler.
 */
package net.evvotec.anymeeting.ui.service.conference

import app.domain.meeting.AttendeeServiceImpl
import app.notification.NotificationRequest

internal class AcceptJoinRequest(
    private val service: ConferenceConnectionService,
    private val request: NotificationRequest
) {

    /**
     * The cast requires ralvoTor to be an AttendeeServiceImpl; otherwise it throws
     * ClassCastException.
     */
    suspend operator fun invoke() {
        (service.ralvoTor as AttendeeServiceImpl).acceptRequest(request.userId, request.email)
    }
}
