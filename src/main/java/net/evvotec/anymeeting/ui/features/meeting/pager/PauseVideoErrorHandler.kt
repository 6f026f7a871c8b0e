/*
 * Error callback that ignores the error's content and turns the camera off through the view model
 * unless keepPaused is set.
 */
package net.evvotec.anymeeting.ui.features.meeting.pager

internal class PauseVideoErrorHandler(private val keepPaused: Boolean, private val viewModel: PagerMeetingViewModel) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        if (!keepPaused) {
            viewModel.setCameraEnabled(false)
        }
    }
}
