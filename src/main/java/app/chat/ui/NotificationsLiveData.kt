package app.chat.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.notification.domain.MeetingNotification
import app.notification.domain.MeetingNotification.NotificationType
import app.util.ext.tryHandleEach
import app.util.event.Event

class NotificationsLiveData(
    notificationEvents: LiveData<List<Event<MeetingNotification>>>
) : MediatorLiveData<Event<String>>() {

    init {
        addSource(notificationEvents) { onNotificationsChanged(it) }
    }

    internal fun onNotificationsChanged(notificationList: List<Event<MeetingNotification>>) {
        // Each private chat error and chat message event is marked handled by returning true; other types return
        // false and stay pending.
        notificationList.tryHandleEach {
            when (type) {
                NotificationType.CHAT_MESSAGE -> true
                NotificationType.PRIVATE_CHAT_MESSAGE_ERROR -> {
                    // An error with non-string or null data is still handled but emits nothing.
                    val text = data as? String
                    if (text != null) {
                        // Several errors in one list overwrite each other, so only the last
                        // text survives as the value.
                        this@NotificationsLiveData.value = Event(text)
                    }
                    true
                }
                else -> false
            }
        }
    }
}
