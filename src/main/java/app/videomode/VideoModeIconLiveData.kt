/*
 * Exposes a drawable id for the video mode icon and recomputes it from two Boolean sources
 * whenever either one changes.
 */
package app.videomode

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

import com.necam.mobilemeetings.R

import app.util.event.isTrue

class VideoModeIconLiveData(
    private val isVideoDisabled: LiveData<Boolean>,
    private val isActiveTalkerEnabled: LiveData<Boolean>,
) : MediatorLiveData<Int>() {
    init {
        // Sets an initial value from the current source states before any observer fires.
        updateIcon()
        addSource(isVideoDisabled, ToggleObserver(this, 0))
        addSource(isActiveTalkerEnabled, ToggleObserver(this, 1))
    }

    fun updateIcon() {
        // Disabled video takes precedence over active talker: if both are true the result is
        // ic_mode_no_video, and if both are false it is the grid icon.
        value = when {
            isVideoDisabled.isTrue() -> R.drawable.ic_mode_no_video
            isActiveTalkerEnabled.isTrue() -> R.drawable.ic_mode_active_talker
            else -> R.drawable.ic_mode_video_grid
        }
    }
}
