/*
 * Forwards each value of a watched LiveData into the given MediatorLiveData, and action chooses
 * the mapping: 0 passes a SessionState on, 1 and 2 turn error events into a Boolean flag, and 3 or
 * any other number turns a Boolean into a one-shot Event(true).
 */
package app.domain.meeting

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import app.meeting.error.MeetingError
import app.util.event.Event
import app.meeting.model.SessionState

class MappedObserver(private val observer: MediatorLiveData<Any?>, private val action: Int) : Observer<Any?> {

    override fun onChanged(value: Any?) {
        when (action) {
            0 -> {
                observer.postValue(value as SessionState)
            }
            1 -> {
                // Null content leaves errorType null, so nothing is set; a null event (the error
                // cleared as a new attempt starts) clears the flag.
                val event = value as Event<*>?
                val errorType = (event?.content as MeetingError?)?.type
                if (errorType == MeetingError.MeetingErrorType.LOCKED) {
                    observer.value = true
                    event?.setHandled(true)
                } else if (event == null) {
                    observer.value = false
                }
            }
            // Sets true for a non-null event whose error is not LOCKED; null and LOCKED events
            // leave the flag as it was, so this case never clears it.
            2 -> {
                val event = value as Event<*>?
                if (event != null && (event.content as MeetingError).type != MeetingError.MeetingErrorType.LOCKED) {
                    observer.value = true
                }
            }
            3 -> {
                // Case 3 fires on true and every other unlisted action fires on false.
                if (value as Boolean) {
                    observer.postValue(Event(true))
                }
            }
            else -> {
                if (!(value as Boolean)) {
                    observer.postValue(Event(true))
                }
            }
        }
    }
}
