/*
 * Emits true while end-to-end encryption is on but no valid key is reported, and re-evaluates
 * whenever either source LiveData changes.
 */
package meetingstate

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.util.event.Event
import app.util.event.isTrue

class EncryptionStatus(
    private val isEndToEndEncryptionEnabled: LiveData<Boolean>,
    private val hasValidEndToEndEncryptionKey: LiveData<Boolean>
) : MediatorLiveData<Event<Boolean>>() {

    private fun update() {
        val value = isEndToEndEncryptionEnabled.isTrue() && hasValidEndToEndEncryptionKey.isTrue().not()
        // Skipping an unchanged value keeps observers from getting a new, unhandled Event for the
        // same state.
        if (getValue()?.content == value) return
        setValue(Event<Boolean>(value))
    }

    companion object {
        /**
         * Both handlers ignore the pushed value and recompute from the sources' current values.
         */
        private fun onEnabledChanged(status: EncryptionStatus, b: Boolean?) = status.update()

        private fun onKeyChanged(status: EncryptionStatus, b: Boolean?) = status.update()
    }

    init {
        addSource(isEndToEndEncryptionEnabled) { onEnabledChanged(this, it) }
        addSource(hasValidEndToEndEncryptionKey) { onKeyChanged(this, it) }
    }
}
