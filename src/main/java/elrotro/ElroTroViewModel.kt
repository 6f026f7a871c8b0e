/*
 * Derives video-out state as LiveData chains from the interactor's current participant.
 * meetingState is deduplicated and cast, videoState maps it through the dialog mapper, and four
 * Boolean streams are derived from videoState by the private function objects. stateFlow is a
 * mediator over meetingState that toggleHidden flips. The blur setting is held in blurEnabled,
 * toggleBlur pushes it to MeetingConfigInteractor, and syncBlurState copies the interactor's value
 * back.
 */
package elrotro

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.domain.meeting.MeetingConfigInteractor
import app.domain.meeting.MeetingInteractor
import app.meeting.dialogs.MeetingDialogMapper
import app.meeting.observers.VideoOutAvailableMediator
import app.meeting.video2.VideoData
import app.util.event.distinctUntilChanged2
import app.util.event.isTrue
import app.util.event.map2
import kotlinx.coroutines.launch
import org.webrtc.EglBase

class ElroTroViewModel(
    interactor: MeetingInteractor,
    val meetingConfigInteractor: MeetingConfigInteractor,
    private val mapper: MeetingDialogMapper,
    val eglBase: EglBase
) : ViewModel() {

    @Suppress("UNCHECKED_CAST")
    val meetingState = interactor.currentParticipant.distinctUntilChanged2() as LiveData<app.meeting.model2.VideoData?>
    val videoState = meetingState.map2 { mapper.toSessionInfo(it) }
    val hasVideo = videoState.map2(HasVideoPredicate)
    val backgroundBlur = videoState.map2(BackgroundBlurMapper)
    val isHidden = videoState.map2(HiddenPredicate)
    val videoUnavailable = videoState.map2(VideoUnavailablePredicate)
    val stateFlow = VideoOutAvailableMediator(meetingState)
    val blurEnabled = MutableLiveData<Boolean>(false)

    // True only when the list holds both muted and unmuted entries.
    fun hasUnmutedVideo(): Boolean {
        // Returns true only when at least one camera has isFront set and at least one does not,
        // for example a front camera and a back camera.
        return meetingConfigInteractor.cameras.let { p -> p.any { it.isFront } && p.any { !it.isFront } }
    }

    fun toggleBlur() {
        // The new value is computed from blurEnabled before the coroutine starts. Posting it and
        // saving it to the interactor then run inside viewModelScope, which is cancelled with the
        // ViewModel.
        val newState = !blurEnabled.isTrue()
        viewModelScope.launch {
            blurEnabled.postValue(newState)
            meetingConfigInteractor.setBlurBackground(newState)
        }
    }

    fun toggleHidden() {
        stateFlow.postValue(!stateFlow.isTrue())
    }

    fun syncBlurState() {
        blurEnabled.postValue(meetingConfigInteractor.isBlurEnabled)
    }

    private object HasVideoPredicate : Function1<VideoData?, Boolean> {

        override fun invoke(value: VideoData?): Boolean {
            return value != null
        }
    }

    private object BackgroundBlurMapper : Function1<VideoData?, Boolean> {

        override fun invoke(value: VideoData?): Boolean {
            // A null value maps to true.
            return value?.isFrontFacing ?: true
        }
    }

    private object HiddenPredicate : Function1<VideoData?, Boolean> {

        override fun invoke(value: VideoData?): Boolean {
            return value == null || value.isCameraSwitching
        }
    }

    private object VideoUnavailablePredicate : Function1<VideoData?, Boolean> {

        override fun invoke(value: VideoData?): Boolean {
            // Unlike HiddenPredicate, this also counts a value that is not connected. A
            // disconnected, non-switching value is therefore unavailable but not hidden.
            return value == null || !value.isConnected || value.isCameraSwitching
        }
    }
}
