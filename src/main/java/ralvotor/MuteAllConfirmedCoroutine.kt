/*
 * Suspends while calling muteAll on the view model's meeting config interactor.
 */
package ralvotor

suspend fun muteAllConfirmedCoroutine(viewModel: RalvoTorViewModel) {
    viewModel.meetingConfigInteractor.muteAll()
}
