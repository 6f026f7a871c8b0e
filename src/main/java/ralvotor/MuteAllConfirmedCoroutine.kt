package ralvotor

import app.domain.meeting.MeetingConfigInteractor2

/**
 * Requires the config interactor to be a MeetingConfigInteractor2.
 */
suspend fun muteAllConfirmedCoroutine(viewModel: RalvoTorViewModel) {
    (getMeetingConfigInteractor(viewModel) as MeetingConfigInteractor2).muteAll()
}
