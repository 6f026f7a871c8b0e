/*
 * Maps two Boolean sources to a VideoLayoutMode, recomputing from both current values whenever
 * either changes.
 */
package app.meeting.observers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.util.event.isTrue

/**
 * Decides webcam layout mode.
 */
class VideoLayoutModeMediator(
    private val isVideoDisabled: LiveData<Boolean>,
    private val isActiveTalkerEnabled: LiveData<Boolean>
) : MediatorLiveData<VideoLayoutMode>() {
    init {
        addSource(isVideoDisabled, GroupFlagObserver(this, 0))
        addSource(isActiveTalkerEnabled, GroupFlagObserver(this, 1))
    }

    private fun updateLayoutMode() {
        // Disabled video takes priority over active talker, so both true gives NO_VIDEO; otherwise
        // GRID.
        value = when {
            isVideoDisabled.isTrue() -> VideoLayoutMode.NO_VIDEO
            isActiveTalkerEnabled.isTrue() -> VideoLayoutMode.ACTIVE_TALKER
            else -> VideoLayoutMode.GRID
        }
    }

    /**
     * The argument is ignored; the mode is read from the stored sources.
     */
    fun onVideoDisabledChanged(isVideoDisabled: Boolean?) {
        updateLayoutMode()
    }

    fun onActiveTalkerChanged(isActiveTalkerEnabled: Boolean?) {
        updateLayoutMode()
    }
}
