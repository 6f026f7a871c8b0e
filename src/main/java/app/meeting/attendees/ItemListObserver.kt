/*
 * Shared stateless observer that hands each notification list to tryHandleEach with a predicate
 * that is true only for JOIN_REQUEST notifications.
 */
package app.meeting.attendees

import androidx.lifecycle.Observer
import app.notification.domain.MeetingNotification
import app.util.event.Event
import app.util.ext.tryHandleEach

object ItemListObserver : Observer<List<Event<MeetingNotification>>> {
    override fun onChanged(list: List<Event<MeetingNotification>>) {
        list.tryHandleEach { type == MeetingNotification.NotificationType.JOIN_REQUEST }
    }
}
