/*
 * Turns a scheduled meeting into at most one event posted on the calendar view model. It either
 * forwards the meeting's own URL or builds a join URL from the meeting code.
 */
package calendar.ui.viewmodel

import app.util.event.postEvent
import app.meeting.ExternalMeetingType
import app.meeting3.ScheduledMeetingData

fun joinScheduledMeeting(
    viewModel: CalendarFragmentViewModel,
    meeting: ScheduledMeetingData
) {
    // A non-blank URL takes priority over a code; if both are missing, nothing is posted.
    when {
        !meeting.meetingUrl.isNullOrBlank() -> {
            // Only BLUE_MEET URLs go to the join event; any other external type goes to the
            // sign-up event.
            when (meeting.externalMeetingType) {
                ExternalMeetingType.BLUE_MEET ->
                    viewModel.joinMeetingEvent.postEvent(meeting.meetingUrl)
                else ->
                    viewModel.signUpUrlEvent.postEvent(meeting.meetingUrl)
            }
        }
        meeting.meetingCode != null -> {
            // The user's name and email may be null when userInfo has no value yet.
            viewModel.joinMeetingEvent.postEvent(
                viewModel.conferenceDataMapper.buildJoinUrl(
                    meeting.meetingCode,
                    viewModel.userInfo.value?.name,
                    viewModel.userInfo.value?.email,
                    meeting.meetingPassword
                )
            )
        }
    }
}
