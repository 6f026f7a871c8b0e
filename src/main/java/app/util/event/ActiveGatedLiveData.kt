package app.util.event

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 *  Forwards the [Event]s of the source [LiveData] only while this LiveData is active.
 */
class ActiveGatedLiveData<T>(data: LiveData<Event<T>>) : MediatorLiveData<Event<T>>() {
    private var active = false

    init {
        addSource(data) { event -> onEvent(event) }
    }

    internal fun onEvent(event: Event<T>?) {
        if (active) {
            // Events that arrive while inactive are dropped, not queued, so they are lost
            // rather than delivered later.
            value = event
        }
    }

    override fun onActive() {
        super.onActive()
        // This flag follows the presence of active observers through the lifecycle callbacks.
        active = true
    }

    override fun onInactive() {
        super.onInactive()
        active = false
    }
}
