/*
 * Passes videoPaused to setMicMuted and audioPaused to setVideoEffectsEnabled on the meeting
 * interactor, both with the user pause reason.
 */
package net.evvotec.anymeeting.ui.features.meeting.pager

import kotlinx.coroutines.CoroutineScope
import app.video3.PauseReason

internal suspend fun CoroutineScope.pauseVideo(viewModel: PagerMeetingViewModel, videoPaused: Boolean, audioPaused: Boolean) {
    val reason = PauseReason.USER
    viewModel.interactor.setMicMuted(videoPaused, reason)
    viewModel.interactor.setVideoEffectsEnabled(audioPaused, reason)
}
