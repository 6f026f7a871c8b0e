package calendar.ui.viewmodel

import app.util.event.postEvent
import app.meeting3.ScheduledMeetingData

suspend fun startScheduledMeeting(
    viewModel: CalendarFragmentViewModel,
    meeting: ScheduledMeetingData
) {
    // The early-start check comes first. Starting goes ahead only if nothing is being hosted or
    // the same code is already hosted.
    when {
        !meeting.isCanBeStarted() -> viewModel.startMeetingEvent.postEvent(
            viewModel.conferenceDataMapper.earlyStartDialog()
        )
        viewModel.meetingCode.value == null || viewModel.meetingCode.value == meeting.getMeetingCode() ->
            viewModel.doStartScheduledMeeting(meeting)
        else -> viewModel.startMeetingEvent.postEvent(
            viewModel.conferenceDataMapper.alreadyHostingDialog(
                meeting
            )
        )
    }
}
