package net.evvotec.anymeeting.ui.features.meeting.attendeelist

import app.domain.meeting.AttendeeServiceImpl
import attendeelist.ui.AttendeeViewModel
import model.AttendeeJoinRequest

// Declines the pending join request through the attendee service.
internal suspend fun onJoinDecline(viewModel: AttendeeViewModel, request: AttendeeJoinRequest) {
    (viewModel.attendeeInteractor as AttendeeServiceImpl).respondToJoinRequest(request.id, request.email)
}
