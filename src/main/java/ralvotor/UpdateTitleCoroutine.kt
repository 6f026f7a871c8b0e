/*
 * Suspends while passing title and subject to the meeting interactor's updateCalendarSettings.
 */
package ralvotor

suspend fun updateTitleCoroutine(viewModel: RalvoTorViewModel, title: String, subject: String) {
    viewModel.meetingInteractor.updateCalendarSettings(title, subject)
}
