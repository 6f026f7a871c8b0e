/*
 * Builds and posts the app's Android notifications for a meeting: the ongoing conference status,
 * plain and waiting-room messages, attendee join requests with accept and decline buttons, and a
 * chat conversation with inline reply. Each kind uses a fixed notification ID (2 messages, 3 join
 * summary or single join request, 4 chat, 5 waiting room, 6 the one cancelled by
 * cancelPrimaryNotification), while per-request join notifications use the hash of the requester's
 * email. Tap and button actions go through PendingIntents that either open MainActivity with
 * navigation extras or send an action string to ConferenceConnectionService. Shown join requests
 * are tracked in activeJoinRequests so later updates and cancels can find them, while chat history
 * lives only in the posted notification and is read back from the system whenever a message is
 * added.
 */
package app.notification

import analytics.Analytics
import app.email.domain.loadAvatarIcon
import app.logging.LogManager
import app.meeting.model2.ConnectionState
import app.notification.domain.ChatNotificationData
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.MessagingStyle
import androidx.core.app.NotificationCompat.MessagingStyle.Message
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import auth.AuthRepository
import com.necam.mobilemeetings.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.AttendeeJoinRequest
import net.evvotec.anymeeting.ui.MainActivity
import net.evvotec.anymeeting.ui.service.conference.ConferenceConnectionService
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Needs NotificationManagerCompat for posting and cancelling, and the platform
 * NotificationManager, whose activeNotifications list is what findActiveNotification reads.
 */
class NotificationMapper2(
    private val context: Context,
    private val authRepository: AuthRepository,
    private val notificationManagerCompat: NotificationManagerCompat,
    private val notificationManager: NotificationManager
) {

    private val logger = LogManager.createLogger("NotificationMapper", "Notification")
    /**
     * All activity PendingIntents here share the same Intent component and differ only in extras,
     * which Intent matching ignores, so the distinct request codes keep them apart;
     * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent under the same code so the current
     * extras apply.
     */
    private val openAppIntent = PendingIntent.getActivity(
        context,
        103,
        Intent(context, MainActivity::class.java),
        PendingIntent.FLAG_CANCEL_CURRENT
    )
    /**
     * Opens MainActivity aimed at the fragment stored under the navigation-target key; used as the
     * chat notification's tap action.
     */
    private val openChatIntent = PendingIntent.getActivity(
        context,
        106,
        Intent(context, MainActivity::class.java).apply {
            putExtra(
                context.getString(R.string.arg_navigation_target_fragment),
                R.id.bralaNoFragment
            )
        },
        PendingIntent.FLAG_CANCEL_CURRENT
    )
    /**
     * Targets meetingFragment with screen value 3; it is the tap action for join-request
     * notifications and their summary.
     */
    private val openWaitingRoomIntent = PendingIntent.getActivity(
        context,
        107,
        Intent(context, MainActivity::class.java).apply {
            putExtra(
                context.getString(R.string.arg_navigation_target_fragment),
                R.id.meetingFragment
            )
            putExtra(
                context.getString(R.string.arg_navigation_target_screen),
                3
            )
        },
        PendingIntent.FLAG_CANCEL_CURRENT
    )
    /**
     * Same fragment as the waiting-room intent but screen value 0; only showMessage uses it.
     */
    private val openMeetingIntent = PendingIntent.getActivity(
        context,
        108,
        Intent(context, MainActivity::class.java).apply {
            putExtra(
                context.getString(R.string.arg_navigation_target_fragment),
                R.id.meetingFragment
            )
            putExtra(
                context.getString(R.string.arg_navigation_target_screen),
                0
            )
        },
        PendingIntent.FLAG_CANCEL_CURRENT
    )

    /**
     * Join requests whose notifications are currently shown, matched by the type's equals.
     * Copy-on-write iteration runs over a snapshot, so showJoinRequests can remove elements while
     * looping without a ConcurrentModificationException.
     */
    private val activeJoinRequests: CopyOnWriteArraySet<AttendeeJoinRequest> =
        CopyOnWriteArraySet<AttendeeJoinRequest>()

    /**
     * Service PendingIntents come from createServiceIntent, so the action string is what
     * ConferenceConnectionService receives; this one backs the leave button on every conference
     * notification.
     */
    private val quitMeetingIntent: PendingIntent = PendingIntent.getService(
        context,
        101,
        createServiceIntent("ACTION_QUIT_MEETING"),
        PendingIntent.FLAG_CANCEL_CURRENT
    )
    /**
     * Backs the end-meeting button, which buildConferenceNotification adds only in some states.
     */
    private val endMeetingIntent: PendingIntent = PendingIntent.getService(
        context,
        102,
        createServiceIntent("ACTION_END_MEETING"),
        PendingIntent.FLAG_CANCEL_CURRENT
    )

    fun cancelPrimaryNotification() {
        notificationManagerCompat.cancel(6)
    }

    /**
     * Three paths: ID 0 with tracked requests cancels each per-email notification, clears the set
     * and removes 3; an empty set cancels the given non-zero ID plus 3; a non-zero ID with tracked
     * requests cancels it, drops the request whose email hash matches, and removes 3 only once
     * none remain. Example: two tracked requests, cancel one hash, one remains and 3 stays.
     */
    fun cancelJoinRequestNotification(notificationId: Int = 0) {
        if (notificationId == 0 || activeJoinRequests.isEmpty()) {
            if (activeJoinRequests.isNotEmpty()) {
                for (joinRequest in activeJoinRequests) {
                    notificationManagerCompat.cancel(joinRequest.email.hashCode())
                }
                activeJoinRequests.clear()
                notificationManagerCompat.cancel(3)
            } else {
                if (notificationId != 0) {
                    notificationManagerCompat.cancel(notificationId)
                }
                // With nothing tracked the summary is removed too, which also clears the single
                // ID-3 notification used on API 24 and lower.
                notificationManagerCompat.cancel(3)
            }
        } else {
            notificationManagerCompat.cancel(notificationId)
            val tempId = notificationId
            // Matching is by email hash, so a request is found only when the caller passed its
            // hash-based ID; passing 3 finds nothing and leaves the set unchanged.
            val request = activeJoinRequests.firstOrNull { it.email.hashCode() == tempId }
            request?.let {
                activeJoinRequests.remove(request)
            }
            if (activeJoinRequests.isEmpty()) {
                notificationManagerCompat.cancel(3)
            }
        }
    }

    fun cancelWaitingRoomNotification() {
        notificationManagerCompat.cancel(5)
    }

    fun cancelGeneralNotification() {
        notificationManagerCompat.cancel(2)
    }

    fun cancelChatNotification() {
        notificationManagerCompat.cancel(4)
    }

    fun showJoinRequests(joinRequests: Collection<AttendeeJoinRequest>) {
        // Requests missing from the incoming collection are removed from the set before the cancel
        // call, so that call cancels their ID and, if the set is now empty, the summary as well.
        for (existingRequest in activeJoinRequests) {
            if (!joinRequests.contains(existingRequest)) {
                activeJoinRequests.remove(existingRequest)
                cancelJoinRequestNotification(existingRequest.email.hashCode())
            }
        }
        // A group summary is built only for two or more requests; with one the child stands alone.
        // The summary is ongoing, so the user cannot swipe it away.
        val summary: NotificationCompat.Builder? = if (joinRequests.size > 1) {
            NotificationCompat.Builder(context, "important")
                .apply {
                    setContentTitle(context.getString(R.string.join_request_title))
                    setOngoing(true)
                    setSmallIcon(R.drawable.ic_notification)
                    setGroup("GROUP_JOIN_NOTIFICATIONS")
                    setContentIntent(openWaitingRoomIntent)
                }
        } else {
            null
        }
        for (request in joinRequests) {
            activeJoinRequests.add(request)
            // From API 25 each request gets its own notification keyed by its email hash and is
            // posted only when no notification with that ID is active, so already-shown requests
            // are not posted again and the summary is re-posted only alongside a new child.
            if (Build.VERSION.SDK_INT > 24) {
                if (!activeJoinRequests.contains(request) || findActiveNotification(request.email.hashCode()) == null) {
                    showJoinRequestNotification(
                        request,
                        request.email.hashCode(),
                        true,
                        summary
                    )
                }
            } else {
                // On API 24 and lower every request shares ID 3 with no summary, so each post
                // replaces the previous one and the last request in iteration order stays visible.
                showJoinRequestNotification(request, 3, true)
            }
        }
    }

    /**
     * Receives the Intent sent by the reply action; the key matches the RemoteInput built in
     * showChatNotification. The reply is appended silently as a message by the current user, and
     * null is returned when the Intent carries no reply, in which case the chat is only re-posted,
     * or cancelled if it holds no messages.
     */
    suspend fun processChatReply(intent: Intent?): String? {
        val replyText = android.app.RemoteInput.getResultsFromIntent(intent)?.getString("text_reply")
        showChatNotification(getCurrentUser(), replyText, System.currentTimeMillis(), true)
        return replyText
    }

    /**
     * Posts under ID 2, replacing any earlier message; sound and vibration make it alert, and
     * tapping opens the meeting screen and dismisses it.
     */
    fun showMessage(text: String) {
        val builder =
            NotificationCompat.Builder(context, "important").apply {
                setContentTitle(text)
                setAutoCancel(true)
                setSmallIcon(R.drawable.ic_notification)
                setColor(context.getColor(R.color.color_primary))
                setContentIntent(openMeetingIntent)
                priority = NotificationCompat.PRIORITY_HIGH
                setDefaults(
                    NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE
                )
            }

        NotificationManagerCompat.from(context).notify(2, builder.build())
    }

    /**
     * Builds but does not post the notification, leaving that to the caller. The primary channel
     * with defaults 0 keeps status updates from making sound or vibration.
     */
    fun buildConferenceNotification(
        conferenceState: ConnectionState,
        finished: Boolean
    ): Notification {
        // Every ConnectionState is mapped, so the when is exhaustive and a new enum value needs a
        // branch here before this compiles.
        val text = context.getString(
            when (conferenceState) {
                ConnectionState.CONNECTED -> R.string.state_connected
                ConnectionState.DISCONNECTING, ConnectionState.DISCONNECTED, ConnectionState.ENDING,
                ConnectionState.CLOSED, ConnectionState.IDLE -> R.string.state_finished
                ConnectionState.ERROR -> R.string.state_error
                ConnectionState.CONNECTING, ConnectionState.RECONNECTING -> R.string.state_loading
            }
        )
        val builder =
            NotificationCompat.Builder(context, "primary").apply {
                setContentTitle(text)
                addAction(
                    R.drawable.ic_meeting_room,
                    context.getString(R.string.leave_meeting),
                    quitMeetingIntent
                )
                setAutoCancel(false)
                setSmallIcon(R.drawable.ic_notification)
                setColor(context.getColor(R.color.color_primary))
                setContentIntent(openAppIntent)
                setDefaults(0)
                // End-meeting appears only when finished is true and the state is neither ERROR
                // nor CONNECTING; RECONNECTING is not excluded. Example: finished true with
                // CONNECTED gives leave and end buttons, with ERROR only leave.
                if (finished &&
                    (conferenceState != ConnectionState.ERROR)
                    &&
                    (conferenceState != ConnectionState.CONNECTING)
                ) {
                    addAction(
                        R.drawable.ic_clear,
                        context.getString(R.string.end_meeting),
                        endMeetingIntent
                    )
                }
            }

        return builder.build()
    }

    /**
     * Posts under ID 5, so each new waiting-room message replaces the previous one until
     * cancelWaitingRoomNotification removes it.
     */
    fun showWaitingRoomMessage(text: String) {
        val builder =
            NotificationCompat.Builder(context, "important").apply {
                setContentTitle(context.getString(R.string.message_to_waiting_room_notification_title))
                setContentText(text)
                setContentIntent(openAppIntent)
                setAutoCancel(true)
                setSmallIcon(R.drawable.ic_notification)
                setColor(context.getColor(R.color.color_primary))
                priority = NotificationCompat.PRIORITY_HIGH
                setDefaults(
                    NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE
                )
            }
        NotificationManagerCompat.from(context).notify(
            5,
            builder.build()
        )
    }

    /**
     * Searches this app's currently shown notifications by ID alone, ignoring any tag, and returns
     * the first matching Notification or null.
     */
    private fun findActiveNotification(id: Int): Notification? {
        val activeNotifications = notificationManager.activeNotifications
        for (notification in activeNotifications) {
            if (notification.id == id) {
                return notification.notification
            }
        }
        return null
    }

    /**
     * Serves three cases chosen by wasAccepted and whether the request has an email: a pending
     * request with accept and decline buttons, an accepted notice, or a declined notice. Every
     * variant carries the join-request group key, so it can be grouped under the summary posted
     * under ID 3.
     */
    fun showJoinRequestNotification(
        request: AttendeeJoinRequest? = null,
        id: Int = 3,
        wasAccepted: Boolean,
        summaryBuilder: NotificationCompat.Builder? = null
    ) {
        val builder =
            NotificationCompat.Builder(context, "meeting_messages").apply {
                setAutoCancel(true)
                setContentIntent(openWaitingRoomIntent)
                setSmallIcon(R.drawable.ic_notification)
                setColor(context.getColor(R.color.color_primary))
                setDefaults(
                    NotificationCompat.DEFAULT_SOUND
                            or NotificationCompat.DEFAULT_VIBRATE
                )
                setCategory(NotificationCompat.CATEGORY_MESSAGE)
                setGroup("GROUP_JOIN_NOTIFICATIONS")
                priority = NotificationCompat.PRIORITY_HIGH


                // Example: wasAccepted true with a request whose email is set gives the request
                // title and a subtitle with the name, or an empty name when name is null;
                // wasAccepted true with no request gives the accepted texts; wasAccepted false
                // always gives the declined texts.
                val title = when {
                    wasAccepted && request?.email != null -> R.string.join_request_title
                    wasAccepted -> R.string.join_notification_accepted_title
                    else -> R.string.join_notification_declined_title
                }
                val subtitle = when {
                    wasAccepted && request?.email != null -> {
                        context.getString(R.string.join_request_subtitle, request.name ?: "")
                    }

                    wasAccepted -> {
                        context.getString(R.string.join_notification_accepted_subtitle)
                    }

                    else -> {
                        context.getString(R.string.join_notification_declined_subtitle)
                    }
                }

                setContentTitle(context.getString(title))
                setContentText(subtitle)

                // Buttons are added only for a pending request with an email; smart casting makes
                // request non-null inside this block.
                if (wasAccepted && request?.email != null ||
                    wasAccepted && request?.email != null && activeJoinRequests.size <= 1
                ) {
                    // This object travels as an Intent extra, which requires its type to be
                    // Parcelable or Serializable for putExtra to accept it.
                    val notificationData = NotificationRequest(
                        id,
                        request.id,
                        request.email
                    )
                    val acceptText = context.getString(R.string.join_request_button_accept)

                    logger.log("Notification accept join request for ${notificationData.email}")
                    Analytics.logButtonClick("notifications - join accept")
                    val acceptIntent = createServiceIntent("ACTION_ACCEPT_JOIN_REQUEST")
                    acceptIntent.putExtra("INTENT_JOIN_REQUEST", notificationData)

                    // The request code comes from the data's id, so pending intents for different
                    // requests with the same action do not share extras; FLAG_UPDATE_CURRENT
                    // refreshes the extras when the same request is shown again. Example: id 7
                    // gives 107 here and 207 for decline.
                    val acceptPendingIntent = PendingIntent.getService(
                        context,
                        notificationData.id + 100,
                        acceptIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT,
                    )

                    addAction(R.drawable.ic_join_accept_notification, acceptText, acceptPendingIntent)

                    val declineText = context.getString(R.string.join_request_button_decline)

                    logger.log("Notification decline join request for ${notificationData.email}")
                    Analytics.logButtonClick("notifications - join decline")
                    val declineIntent = createServiceIntent("ACTION_DECLINE_JOIN_REQUEST")
                    declineIntent.putExtra("INTENT_JOIN_REQUEST", notificationData)

                    val declinePendingIntent = PendingIntent.getService(
                        context,
                        notificationData.id + 200,
                        declineIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT,
                    )

                    addAction(R.drawable.ic_clear, declineText, declinePendingIntent)
                }
            }

        val notificationManagerCompat = NotificationManagerCompat.from(context)
        // The summary is posted under the fixed ID 3 before the child and is re-posted with every
        // child that receives one.
        if (summaryBuilder != null) {
            notificationManagerCompat.notify(
                3,
                summaryBuilder.build()
            )
        }
        notificationManagerCompat.notify(id, builder.build())
    }

    /**
     * Builds the sender Person on the IO dispatcher, where the avatar is loaded, then appends the
     * message. Null data gives an unnamed sender, null text and time 0, and with null text no
     * message is added.
     */
    suspend fun displayChatNotification(data: ChatNotificationData?, silent: Boolean) {
        val avatarPersonIcon = withContext(Dispatchers.IO) {
            val builder = Person.Builder()
            val name = data?.name ?: ""

            // Private messages get a localized suffix after the sender's name so the conversation
            // shows they were sent only to this user.
            if (data?.isPrivate == true) {
                builder.setName("$name ${context.getString(R.string.meeting_chat_attendee_to_you)}")
            } else {
                builder.setName(name)
            }

            builder.setIcon(loadAvatarIcon(data?.avatar, context))
            builder.build()
        }

        showChatNotification(
            avatarPersonIcon,
            data?.text,
            data?.time ?: 0,
            silent
        )
    }

    /**
     * Chat history is not kept in memory: each call reads the MessagingStyle back from the active
     * ID-4 notification, adds the new message and re-posts the whole conversation, so once the
     * user dismisses it the history starts empty.
     */
    private suspend fun showChatNotification(
        messageAuthor: Person?,
        messageText: String?,
        messageTime: Long,
        silent: Boolean
    ) {
        val existingNotification: Notification? =
            findActiveNotification(4)
        // Continue the shown conversation, or start a new one if none can be extracted
        val messagingStyle = (if (existingNotification != null) {
            MessagingStyle.extractMessagingStyleFromNotification(existingNotification)
        } else {
            null
        }) ?: run {
            val currrntUserPerson = getCurrentUser()
            MessagingStyle(currrntUserPerson)
                .setGroupConversation(true)
        }

        if (messageText != null) {
            messagingStyle.addMessage(
                Message(
                    messageText,
                    messageTime,
                    messageAuthor
                )
            )
        }
        // When there is nothing to show, for example a null reply with no active chat, any
        // leftover chat notification is removed instead of posting an empty one.
        if (messagingStyle.messages.size > 0) {
            val style = messagingStyle
            val builder =
                NotificationCompat.Builder(context, "meeting_messages")
                    .apply {
                        setAutoCancel(true)
                        setContentIntent(openChatIntent)
                        setSmallIcon(R.drawable.ic_notification)
                        setColor(context.getColor(R.color.color_primary))
                        // Silent updates such as the user's own replies post with no sound,
                        // vibration or light; others use every default.
                        setDefaults(
                            if (silent) {
                                0
                            } else {
                                NotificationCompat.DEFAULT_ALL
                            }
                        )
                        setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        priority = NotificationCompat.PRIORITY_HIGH
                        setStyle(style)

                        // Latest message written by someone other than the current user
                        val lastReceivedMessage =
                            style.messages.lastOrNull { it.person?.key != "current_user" }
                        // Swiping the conversation away reports the timestamp of the last message
                        // from others; when only the user's own messages exist, no delete intent
                        // is set.
                        if (lastReceivedMessage != null) {
                            val intent = createServiceIntent("ACTION_MESSAGE_CLOSED").apply {
                                putExtra(
                                    "message_time",
                                    lastReceivedMessage.timestamp
                                )
                            }
                            setDeleteIntent(
                                PendingIntent.getService(
                                    context,
                                    105,
                                    intent,
                                    PendingIntent.FLAG_CANCEL_CURRENT
                                )
                            )
                        }

                        // The reply intent carries the same timestamp, or null when no one else
                        // has written; fixed code 104 with FLAG_CANCEL_CURRENT means only the
                        // newest reply intent stays valid.
                        val intent = createServiceIntent("ACTION_CHAT_REPLY").apply {
                            putExtra("message_time", lastReceivedMessage?.timestamp)
                        }
                        val replyPendingIntent = PendingIntent.getService(
                            context,
                            104,
                            intent,
                            PendingIntent.FLAG_CANCEL_CURRENT
                        )
                        val replyLabel =
                            context.getString(R.string.meeting_chat_reply_everyone)


                        // This key must match the one processChatReply reads from the results.
                        val remoteInput = RemoteInput.Builder("text_reply").run {
                            setLabel(replyLabel)
                            build()
                        }
                        // Generated replies are turned off, so only text the user types is sent
                        // back through the action.
                        val action =
                            NotificationCompat.Action.Builder(
                                R.drawable.ic_chat_send_blue,
                                replyLabel,
                                replyPendingIntent
                            )
                                .addRemoteInput(remoteInput)
                                .setAllowGeneratedReplies(false)
                                .build()

                        addAction(action)
                    }

            // Posted under the fixed ID 4 so that findActiveNotification(4) finds this
            // conversation on the next call.
            notificationManagerCompat.notify(
                4,
                builder.build()
            )
        } else {
            cancelChatNotification()
        }
    }

    /**
     * The key current_user is what the last-received filter in showChatNotification excludes, so
     * the user's own replies never become the delete-intent timestamp; the name is a fixed
     * localized label, while the avatar comes from the stored session's image URL.
     */
    private suspend fun getCurrentUser() = withContext(Dispatchers.IO) {
        val builder = Person.Builder()
        builder.setIcon(loadAvatarIcon(authRepository.getStoredSession()?.imageURL, context))
        builder.setName(context.getString(R.string.meeting_chat_reply_author))
        builder.setKey("current_user")
        builder.build()
    }

    /**
     * Explicit Intent to ConferenceConnectionService with the given action and no data URI; the
     * action string is what tells the service which button or event fired.
     */
    private fun createServiceIntent(action: String) =
        Intent(action, null, context, ConferenceConnectionService::class.java)
}
