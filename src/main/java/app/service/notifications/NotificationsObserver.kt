/*
 * Turns meeting notification events into system notifications and messages through the mapper.
 * setSource moves this observer between LiveData sources, observing each new one forever and
 * creating a fresh coroutine scope for it; passing null clears every notification kind and drops
 * the scope. Each emitted list is walked event by event, and a null or empty list cancels all
 * notifications and any pending chat work.
 */
package app.service.notifications

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.domain.meeting.MeetingInteractor
import app.notification.NotificationMapper2
import app.notification.domain.ChatNotificationData
import app.notification.domain.JoinRequestNotificationData
import app.notification.domain.MeetingNotification
import app.notification.domain.MeetingNotification.NotificationType
import app.util.event.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class NotificationsObserver(
    private val notificationMapper: NotificationMapper2,
    private val meetingInteractor: MeetingInteractor,
) : Observer<List<Event<MeetingNotification>>> {
    private var scope: CoroutineScope? = null
    /**
     * The source currently observed forever; only setSource swaps or removes it.
     */
    private var source: LiveData<List<Event<MeetingNotification>>>? = null

    fun setSource(newSource: LiveData<List<Event<MeetingNotification>>>?) {
        // Passing the same source again changes nothing, so repeated calls neither re-register nor
        // replace the scope.
        if (source != newSource) {
            source?.removeObserver(this)
            if (newSource == null) {
                // reset runs before the scope is dropped so running chat work is cancelled; after
                // this, chat events launch nothing until a new source arrives.
                reset()
                notificationMapper.cancelPrimaryNotification()
                scope = null
            } else {
                // Each new source gets a fresh scope, separate from work started for the previous
                // one.
                scope = CoroutineScope(Dispatchers.Default)
                // observeForever is not tied to a lifecycle, and it delivers the source's current
                // value at once if it has one.
                newSource.observeForever(this)
            }
        }
        source = newSource
    }

    fun reset() {
        // Cancels only the children, so the scope itself stays usable for later chat
        // notifications.
        scope?.coroutineContext?.cancelChildren()
        notificationMapper.cancelJoinRequestNotification()
        notificationMapper.cancelGeneralNotification()
        notificationMapper.cancelChatNotification()
        notificationMapper.cancelWaitingRoomNotification()
    }

    override fun onChanged(value: List<Event<MeetingNotification>>?) {
        when {
            value.isNullOrEmpty() -> reset()
            else ->
                for (item in value) {
                    // Each block returns true for the types handled here and false for any other,
                    // and that result is what consumeIf receives.
                    item.tryHandle {
                        when (type) {
                            NotificationType.ERROR -> {
                                (data as? String)?.let { text ->
                                    notificationMapper.showMessage(text)
                                }
                                // Returns true even when the data is not a String and nothing is
                                // shown.
                                true
                            }

                            NotificationType.VOLUME -> {
                                notificationMapper.cancelGeneralNotification()
                                true
                            }

                            NotificationType.JOIN_REQUEST -> {
                                // A non-host still returns true, with no notification shown or
                                // cancelled.
                                if (meetingInteractor.isHost()) {
                                    if (data is JoinRequestNotificationData) {
                                        val joinRequests = (data as JoinRequestNotificationData).joinRequests
                                        // An empty request list leaves any existing join-request
                                        // notification in place.
                                        if (joinRequests.isNotEmpty()) {
                                            notificationMapper.showJoinRequests(joinRequests)
                                        }
                                    } else {
                                        // A host receiving a join-request event without request
                                        // data has the join-request notification cancelled.
                                        notificationMapper.cancelJoinRequestNotification()
                                    }
                                }
                                true
                            }

                            NotificationType.CHAT_MESSAGE -> {
                                if (remove) {
                                    notificationMapper.cancelChatNotification()
                                } else {
                                    (data as? ChatNotificationData)?.let { chatData ->
                                        scope?.launch {
                                            notificationMapper.displayChatNotification(
                                                chatData,
                                                false,
                                            )
                                        }
                                    }
                                }
                                true
                            }

                            NotificationType.MESSAGE_TO_WAITING_ROOM -> {
                                (data as? String)?.let { text ->
                                    notificationMapper.showWaitingRoomMessage(text)
                                }
                                true
                            }

                            else -> false
                        }
                    }
                }
        }
    }
}

/** consumeIf with the notification as the block's receiver. */
private fun <T> Event<T>.tryHandle(block: T.() -> Boolean) = consumeIf(block)
