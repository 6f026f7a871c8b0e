package app.meeting.screenshareout

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.domain.meeting.MeetingConfigInteractor
import kotlinx.coroutines.launch

class ScreenShareOutViewModel(private val interactor: MeetingConfigInteractor) : ViewModel() {
    fun startScreenShare(intent: Intent?) {
        // A null result intent, such as a declined capture prompt, is ignored.
        intent ?: return
        viewModelScope.launch {
            interactor.handleIntent(intent)
        }
    }

    /**
     * Stopping goes through the interactor's video reset rather than a dedicated stop call.
     */
    fun stopScreenShare() {
        viewModelScope.launch {
            interactor.resetVideo()
        }
    }
}
