package app.notification.domain

import app.util.event.Event

// Selects events that have already been handled.
internal object EventValueSelector: (Event<MeetingNotification>) -> Boolean{
    /**
     * Returns true for events already handled, so removeAll with this drops them.
     */
    override fun invoke(p1: Event<MeetingNotification>): Boolean =
        p1.isHandled()
}
