/*
 * Turns the lobby's error stream into a started flag. The two waiting-type errors set false and
 * are consumed; every other error passes through unconsumed and leaves the value as it was.
 */
package error.events

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.meeting.error.MeetingError
import app.util.event.Event

/**
 * Whether the meeting the lobby waits for has started. The lobby posts true once the meeting can be
 * joined; a "not started" or "host not there" error from the source sets false and is marked handled,
 * so the error dialogs do not show it as well.
 */
class HandledErrorLiveData(
    source: LiveData<out Event<MeetingError?>>
) : MediatorLiveData<Boolean>() {

    init {
        addSource(source) { event ->
            event?.consumeIf {
                val notStarted = it?.type == MeetingError.MeetingErrorType.NOT_STARTED ||
                    it?.type == MeetingError.MeetingErrorType.NOT_HOSTING
                if (notStarted) value = false
                // Returning true only for those two types marks just them as handled.
                notStarted
            }
        }
    }
}
