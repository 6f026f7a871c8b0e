/*
 * Recomputes a loaded flag from both sources whenever either one emits, starting from false.
 */
package calendar.livedata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * True once both sources hold a value (the user's info and the calendar status are loaded), false
 * before.
 */
class CombinedLiveData(
    private val first: LiveData<*>,
    private val second: LiveData<*>
) : MediatorLiveData<Boolean>() {

    init {
        value = false
        addSource(first) { update() }
        addSource(second) { update() }
    }

    private fun update() {
        val loaded = first.value != null && second.value != null
        // Emits only on a change, so repeated updates of a source that is already loaded do not
        // notify observers again.
        if (value != loaded) value = loaded
    }
}
