/*
 * Listens to several error event streams at once and republishes a mapped event whenever the
 * mapper returns non-null for an error.
 */
package calendar.livedata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.util.event.Event
import meeting.error.MeetingError

/**
 * Turns the error events of [sources] into events of what [mapper] makes of them (e.g. true for an
 * authorization error). An error mapped to null is left unhandled for other observers.
 */
class AuthorizationLiveData<T>(
    sources: Array<out LiveData<Event<MeetingError>>>,
    private val mapper: MeetingError.() -> T?
) : MediatorLiveData<Event<T>>() {

    init {
        sources.forEach { source -> addSource(source, ::onError) }
    }

    private fun onError(errorEvent: Event<MeetingError>?) {
        // The lambda's result decides whether the event is consumed; the value is set first, so
        // the new event exists before the source event is marked handled.
        errorEvent?.consumeIf { error ->
            val mapped = error.mapper()
            if (mapped != null) value = Event(mapped)
            mapped != null
        }
    }
}
