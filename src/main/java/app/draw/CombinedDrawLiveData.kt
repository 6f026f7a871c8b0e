/*
 * Merges three boolean LiveData sources into one flag that is true only while screen share is
 * connected, drawing is enabled and drawing is not suspended. Each source callback stores its
 * latest value and recomputes the flag. When the flag rises to true, the meeting interactor is
 * refreshed.
 */
package app.draw

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.domain.meeting.MeetingInteractor

class CombinedDrawLiveData(
        drawEnabledData: LiveData<Boolean>,
        drawSuspendedData: LiveData<Boolean>,
        screenShareConnected: LiveData<Boolean>,
        private val meetingInteractor: MeetingInteractor
) : MediatorLiveData<Boolean>() {
    /**
     * All three flags start false, so the result stays false until every source has emitted true
     * at least once.
     */
    private var screenShareConnected = false
    private var drawSuspended = false
    private var drawEnabled = false

    private fun onDrawEnabledChanged(value: Boolean) {
        drawEnabled = value
        updateValue()
    }

    private fun onDrawSuspendedChanged(value: Boolean) {
        drawSuspended = value
        updateValue()
    }

    private fun onScreenShareChanged(value: Boolean) {
        screenShareConnected = value
        updateValue()
    }

    private fun updateValue() {
        // For example, screen share true, suspended false and enabled true gives true; if any one
        // of them flips, the result is false.
        val isAvailable: Boolean = if (screenShareConnected && !drawSuspended && drawEnabled) {
            true
        } else {
            false
        }
        // Notify the interactor only when drawing turns available (it posts the annotation start)
        if (isAvailable && (isAvailable != getValue())) {
            meetingInteractor.refresh()
        }
        value = isAvailable
    }

    init {
        addSource(drawEnabledData) { value-> onDrawEnabledChanged(value) }
        addSource(drawSuspendedData) { value-> onDrawSuspendedChanged(value) }
        addSource(screenShareConnected) { value-> onScreenShareChanged(value) }
    }
}
