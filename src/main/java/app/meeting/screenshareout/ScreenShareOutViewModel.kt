package app.meeting.screenshareout

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.domain.meeting.MeetingConfigInteractor
import kotlinx.coroutines.launch

class ScreenShareOutViewModel(private val interactor: MeetingConfigInteractor) : ViewModel() {
    /** Whether this phone shares its own screen (the pager then shows only the outgoing share's page). */
    val isSharing = MutableLiveData(false)

    fun startScreenShare(intent: Intent?) {
        // A null result intent, such as a declined capture prompt, is ignored.
        intent ?: return
        isSharing.value = true
        viewModelScope.launch {
            interactor.handleIntent(intent)
        }
    }

    /**
     * Stopping goes through the interactor's video reset rather than a dedicated stop call.
     */
    fun stopScreenShare() {
        isSharing.value = false
        viewModelScope.launch {
            interactor.resetVideo()
        }
    }
}
