package calendar.ui.viewmodel

import app.util.event.postEvent
import app.meeting.ExternalMeetingType
import app.meeting3.ScheduledMeetingData

fun joinScheduledMeeting(
    viewModel: CalendarFragmentViewModel,
    meeting: ScheduledMeetingData
) {
    // A non-blank URL takes priority over the meeting code. If neither is present, no event is
    // posted.
    when {
        !meeting.getMeetingUrl().isNullOrBlank() -> {
            when (meeting.getExternalMeetingType()) {
                // Only BLUE_MEET URLs are joined directly. Any other type is sent to the sign-up
                // event instead.
                ExternalMeetingType.BLUE_MEET ->
                    viewModel.joinMeetingEvent.postEvent(meeting.getMeetingUrl())
                else ->
                    viewModel.signUpUrlEvent.postEvent(meeting.getMeetingUrl())
            }
        }
        meeting.getMeetingCode() != null -> {
            // The user's name and email may be null when userInfo has no value yet.
            viewModel.joinMeetingEvent.postEvent(
                viewModel.conferenceDataMapper.buildJoinUrl(
                    meeting.getMeetingCode(),
                    viewModel.userInfo.value?.name,
                    viewModel.userInfo.value?.email,
                    meeting.getMeetingPassword()
                )
            )
        }
    }
}
