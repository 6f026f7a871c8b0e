/*
 * Turns video back on whenever the active-talker event reports fullscreen; a false value does
 * nothing.
 */
package net.evvotec.anymeeting.ui.features.meeting.pager

internal class FullscreenChangeHandler(
    private val viewModel: PagerMeetingViewModel,
) : (Boolean) -> Unit {

    override fun invoke(isFullscreen: Boolean) {
        if (isFullscreen) {
            viewModel.setVideoEnabled(true)
        }
    }
}
