/*
 * Predicate that accepts a meeting notification only when its type equals the configured target
 * type.
 */
package app.meeting.observers

import app.notification.domain.MeetingNotification

class TargetTypeFilter(private val targetType: MeetingNotification.NotificationType) : Function1<MeetingNotification, Boolean> {

    override fun invoke(notification: MeetingNotification): Boolean {
        return notification.type == targetType
    }
}
