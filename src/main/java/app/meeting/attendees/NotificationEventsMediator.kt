/*
 * Forwards notification event lists to the shared ItemListObserver, which the mediator does only
 * while it is itself active.
 */
package app.meeting.attendees

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.notification.domain.MeetingNotification
import app.util.event.Event

class NotificationEventsMediator(
    notificationEvents: LiveData<List<Event<MeetingNotification>>>,
) : MediatorLiveData<Event<String>>() {
    init {
        addSource(notificationEvents, ItemListObserver)
    }
}
