/*
 * Fans in several error-event sources: a source event whose error the mapper turns into a non-null
 * value is republished as a new Event.
 */
package meetingstate

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.meeting.error.MeetingError
import app.util.event.Event

class CombinedLiveData<T : Any>(
    sources: Array<out LiveData<out Event<MeetingError?>>>,
    private val mapper: (MeetingError) -> T?
) : MediatorLiveData<Event<T>>() {

    internal fun onSourceChanged(errorEvent: Event<MeetingError?>?) {
        errorEvent?.consumeIf {
            val mapped = it?.let(mapper)
            if (mapped != null) this@CombinedLiveData.value = Event(mapped)
            // This result decides whether consumeIf treats the event as handled; it is false for
            // null errors and for unmapped ones.
            mapped != null
        }
    }

    init {
        sources.forEach { addSource(it) { event -> onSourceChanged(event) } }
    }
}
