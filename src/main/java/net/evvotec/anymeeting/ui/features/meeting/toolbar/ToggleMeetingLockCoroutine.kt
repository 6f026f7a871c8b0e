package net.evvotec.anymeeting.ui.features.meeting.toolbar

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import toolbar.ToolbarViewModel

// Requests the inverse of the current lock state; an unknown state counts as unlocked.
fun ToolbarViewModel.toggleMeetingLock() {
    // Runs on the dispatcher from Dispatchers.IO inside viewModelScope, so the work is cancelled when the
    // view model is cleared.
    viewModelScope.launch(Dispatchers.IO) {
        // postValue is used because this may run off the main thread; a value posted this way is
        // only applied later on the main thread.
        lockLoading.postValue(true)
        val isLocked = isMeetingLocked.value ?: false
        // Passes the inverse of the lock state read just above: true when the meeting is unlocked
        // or unknown.
        meetingConfigInteractor.setLowPower(!isLocked)
        lockLoading.postValue(false)
    }
}
