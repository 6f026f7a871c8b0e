package app.meeting.observers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.notification.NotificationMapper
import app.notification.domain.JoinRequestNotificationData
import app.notification.domain.MeetingNotification
import app.notification.domain.MeetingNotification.NotificationType
import app.util.event.Event
import app.util.event.isTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import model.AttendeeJoinRequest
import java.util.ArrayDeque
import java.util.concurrent.CopyOnWriteArraySet

/**
 * A MediatorLiveData that queues incoming meeting notifications and publishes them one at a time.
 */
class MeetingNotificationsMediator(
    private val mapper: NotificationMapper,
    private val scope: CoroutineScope,
    meetingNotifications: LiveData<List<Event<MeetingNotification>>>,
    private val connectingVisibility: LiveData<Boolean>
) : MediatorLiveData<MeetingNotification>() {

    /**
     * Type of the notification being shown, or null when nothing is shown; pushNotification and
     * removals compare against its type.
     */
    private var currentNotification: MeetingNotification? = null
    private var notificationJob: Job? = null
    private var isConnecting = false
    private var pendingNotification: MeetingNotification? = null
    private val queue: ArrayDeque<MeetingNotification> = ArrayDeque()
    /**
     * Join requests accumulated across snapshots; an incoming snapshot smaller than this set is
     * dropped, so the set is cleared when a join request removal arrives.
     */
    private val seenItems = CopyOnWriteArraySet<AttendeeJoinRequest>()

    init {
        addSource(connectingVisibility) { onConnectingChanged() }
        addSource(meetingNotifications) { onNotifications(it) }
    }

    private fun onNotifications(notifications: List<Event<MeetingNotification>>?) {
        notifications?.let {
            // contentIfNotHandled keeps each event from being processed twice when the source
            // re-emits the same list.
            notifications.mapNotNull { it.getContentIfNotHandled() }.forEach {
                if (it.remove) {
                    // Remove from queued notifications and immediately show next notification
                    // if current notification type is the same
                    queue.removeAll { queuedNotification -> queuedNotification.type == it.type }

                    // Cancelling first is required: showNextNotification returns early while the
                    // job is active, so the next item would otherwise wait out the delay.
                    if (currentNotification?.type == it.type) {
                        notificationJob?.cancel()
                        showNextNotification()
                    }
                    if (it.type == NotificationType.JOIN_REQUEST) {
                        seenItems.clear() // Forget the join requests seen so far
                    }
                } else if (it.type == NotificationType.JOIN_REQUEST && isConnecting) {
                    // Defer join request type notifications until reconnected
                    pendingNotification = it
                } else {
                    addNotification(it)
                }
            }
        }
    }

    private fun onConnectingChanged() {
        isConnecting = connectingVisibility.isTrue()
        if (!isConnecting) {
            // Add the notification that was deferred until reconnection
            pendingNotification?.let {
                addNotification(it)
                // Set the pending notification back to null
                pendingNotification = null
            }
        }
    }

    /**
     * Handle incoming notifications.
     *
     * (1) Update cached join requests
     * (2) Queue or immediately show notifications
     */
    private fun addNotification(notification: MeetingNotification) {
        when (notification.type) {
            NotificationType.JOIN_REQUEST -> {
                // A join request without JoinRequestNotificationData is silently dropped.
                val joinRequestNotificationData = notification.data as? JoinRequestNotificationData
                // Incoming join requests list is a snapshot of requestors waiting for admission.
                // Verify requesters in the incoming snapshot was >= number of requests seen by observer.
                if (joinRequestNotificationData != null && joinRequestNotificationData.joinRequests.size >= seenItems.size) {
                    seenItems.addAll(joinRequestNotificationData.joinRequests)

                    // Show or queue and show the join requests notification
                    pushNotification(notification)
                }
            }
            else -> pushNotification(notification)
        }
    }

    private fun pushNotification(notification: MeetingNotification) {
        // Same type as the one on screen: the new one replaces it at once by going to the head of
        // the queue and cancelling the display timer.
        if (currentNotification?.type == notification.type) {
            notificationJob?.cancel()
            queue.addFirst(notification)
        } else {
            // Swap old notification for new
            queue.removeAll { it.type == notification.type }
            queue.add(notification)
        }
        showNextNotification()
    }

    private fun showNextNotification() {
        // A notification is still within its display time; the loop in the job picks up the queue
        // when it ends.
        if (notificationJob?.isActive == true) return

        if (queue.isEmpty()) {
            currentNotification = null
            // Publishing null tells observers nothing is shown.
            postValue(null)
        } else {
            currentNotification = queue.removeFirst()
            notificationJob = scope.launch {
                postValue(currentNotification)
                // Join requests stay up 5 seconds, every other type 2 seconds; the job then clears
                // itself so the recursive call is not blocked by its own isActive check.
                delay(if (currentNotification?.type == NotificationType.JOIN_REQUEST) 5_000 else 2_000)
                notificationJob = null
                showNextNotification()
            }
        }
    }

    fun onFlagChanged(flag: Boolean) {
        addNotification(mapper.createActiveTalkerNotification(flag))
    }

    fun onStateChanged(first: Boolean, second: Boolean) {
        mapper.createSecurityRestrictionNotification(first, second)?.let {
            addNotification(it)
        }
    }

    fun onNamedEvent(name: String) {
        addNotification(mapper.createMuteErrorNotification(name))
    }
}
