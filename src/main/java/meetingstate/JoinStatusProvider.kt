/*
 * Merges mute-with-echo events and request failures into alert-message events. Each source is
 * observed by an ObserverAdapter whose integer selects the branch: 0 for the Boolean events, 1 for
 * failures.
 */
package meetingstate

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.dialog.AlertMessage
import app.meeting.dialogs.MeetingDialogMapper
import app.meeting.error.MeetingFailureException
import app.util.event.Event

class JoinStatusProvider(
    dataMapper: MeetingDialogMapper,
    mutedWithEchoEvent: LiveData<Event<Boolean>>,
    requestErrorEvents: LiveData<Event<MeetingFailureException>>
) : MediatorLiveData<Event<AlertMessage>>() {
    init {
        addSource(mutedWithEchoEvent, ObserverAdapter(
            this,
            dataMapper, 0
        )
        )
        addSource(requestErrorEvents, ObserverAdapter(
            this,
            dataMapper, 1
        )
        )
    }
}
