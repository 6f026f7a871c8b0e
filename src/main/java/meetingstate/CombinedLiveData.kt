package meetingstate

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import net.evvotec.anymeeting.domain.MeetingError
import net.evvotec.anymeeting.util.Event
import net.evvotec.anymeeting.util.setEvent

internal class CombinedLiveData<T>(
    sources: Array<LiveData<Event<MeetingError>>>,
    private val mapper: (MeetingError) -> T
) : MediatorLiveData<Event<T>>() {

    /**
     * The block returns true only when the mapper gave a non-null value. Errors mapped to null
     * emit nothing.
     */
    private fun onSourceChanged(errorEvent: Event<MeetingError>?) {
        errorEvent?.tryHandle {
            val mapped = mapper(errorEvent.content)
            if (mapped != null) this@CombinedLiveData.setEvent(mapped)
            mapped != null
        }
    }

    init {
        sources.forEach { addSource(it) { event -> onSourceChanged(event) } }
    }
}
