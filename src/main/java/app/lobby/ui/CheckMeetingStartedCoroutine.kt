package app.lobby.ui

import app.dialog.MeetingJoinData

// Once join info is available the meeting has started: report it and stop the lobby timer.
internal suspend fun CheckMeetingStartedCoroutine(
    viewModel: LobbyViewModel,
    joinData: MeetingJoinData
) {
    // A null result means the meeting has not started; the timer is left as is.
    val meetingJoinInfo = viewModel.meetingInteractor
        .getMeetingJoinInfo(joinData.meetingIdentifier, joinData.userName, joinData.email)
    if (meetingJoinInfo != null) {
        viewModel.meetingState.postValue(true)
        // Disposing here removes the completion handler so no further check is started.
        viewModel.joinTimer?.dispose()
    }
}
