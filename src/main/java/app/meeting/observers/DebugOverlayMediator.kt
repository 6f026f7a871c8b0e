/*
 * Publishes debug overlay data; only the debug flavor is marked enabled and gets a statistics
 * report rebuilt on every stats update, while toggleVisible flips whether the overlay is open.
 */
package app.meeting.observers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.meeting.dialogs.MeetingDialogMapper
import app.stats.MediaStats
import debugoverlay.DebugOverlayData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DebugOverlayMediator(mapper: MeetingDialogMapper, viewModelScope: CoroutineScope, isDebugFlavor: Boolean, stats: LiveData<MediaStats>) : MediatorLiveData<DebugOverlayData>() {

    private var visible = false

    init {
        if (isDebugFlavor) {
            value = DebugOverlayData(true, visible, null)
            addSource(stats) { mediaStats ->
                viewModelScope.launch {
                    // Built in a coroutine, so the result is posted and carries the visible flag
                    // current at that moment.
                    postValue(DebugOverlayData(true, visible, mapper.statisticsReport(mediaStats)))
                }
            }
        } else {
            value = DebugOverlayData(false, visible, null)
        }
    }

    fun toggleVisible() {
        visible = !visible
        // copy keeps the enabled flag and report, changing only isOpened.
        postValue(value?.copy(isOpened = visible))
    }

}
