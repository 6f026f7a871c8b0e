/*
 * Marks each waiting-room message notification in an observed list as handled; other notification
 * types stay untouched.
 */
package app.lobby

import androidx.lifecycle.Observer
import app.notification.domain.MeetingNotification
import app.util.event.Event
import net.evvotec.anymeeting.ui.features.lobbylock.LobbyLockFragment

object MessageToWaitingRoomObserver : Observer<Any?> {
    override fun onChanged(aBoolean: Any?) {
        // A null or non-list value makes this cast throw.
        val notifications = aBoolean as List<Event<MeetingNotification>>
        notifications.forEach { event ->
            if (event.content?.type == MeetingNotification.NotificationType.MESSAGE_TO_WAITING_ROOM) {
                event.setHandled(true)
            }
        }
    }
}
