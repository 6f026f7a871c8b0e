/*
 * Maps meetingInteractor.participant into two LiveData streams for the screen-share fragment:
 * videoTracks through stateMapper.toSessionInfo, and isSharing. eglBase is exposed so the fragment
 * can share its context with the renderer.
 */
package screenshare

import androidx.lifecycle.ViewModel
import app.domain.meeting.MeetingInteractor
import app.meeting.dialogs.MeetingDialogMapper
import app.util.event.map2
import org.webrtc.EglBase

class VideoViewModel(
        private val meetingInteractor: MeetingInteractor,
        private val stateMapper: MeetingDialogMapper,
        val eglBase: EglBase
) : ViewModel() {

    val videoTracks =
            meetingInteractor.participant
                    .map2 {stateMapper.toSessionInfo(it) }


    /**
     * True only for a participant that is enabled but not connected; a null participant gives
     * false.
     */
    val isSharing =
        meetingInteractor.participant
                .map2 { it!=null && !it.isConnected && it.isEnabled }
}
