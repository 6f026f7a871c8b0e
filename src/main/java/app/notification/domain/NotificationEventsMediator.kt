/*
 * Merges many meeting LiveData sources into one list of pending notification events for the UI to
 * observe. Each source is attached in init with a NotificationObserver that carries an integer
 * code; onChanged uses that code to pick a companion handler, which builds a MeetingNotification,
 * mostly through NotificationMapper, and passes it to addNotification. addNotification keeps at
 * most one entry per notification type in the shared events list, drops handled entries and posts
 * the list. Handlers also share meetingState and connected, which the room-state source sets, and
 * joinRequests plus timerJob, which re-post join requests on a coroutine until the list is empty
 * or cancelJoinRequestsTimer is called.
 */
package app.notification.domain

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.chat.ChatMessage
import app.meeting.error.MeetingFailureException
import app.meeting.model2.ConnectionState
import app.meeting.model2.MuteAction
import app.meeting.model2.ScreenShareInfo
import app.meeting.model3.MuteState
import app.meeting2.AnnotationNotification
import app.meeting2.AttendeeNotification
import app.notification.NotificationMapper
import app.util.event.Event
import app.util.event.distinctUntilChanged2
import app.util.event.limitEvents
import app.util.event.map2
import com.necam.mobilemeetings.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import meeting.MeetingViewModel
import model.AttendeeJoinRequest

/**
 * Maps each mute state to its audio-muted flag, so the NOTIFY_MUTES observer receives a Boolean.
 */
private object MuteStatusSelector : (MuteState) -> Boolean {
    override fun invoke(p1: MuteState): Boolean {
        return p1.isAudioMuted
    }
}

/**
 * As a MediatorLiveData, this observes its sources only while it has an active observer; the view
 * model is used only to play the knock sound when the timer fires.
 */
class NotificationEventsMediator(
        private val meetingRepository: MeetingViewModel,
        private val mapper: NotificationMapper,
        meetingStatus: LiveData<ConnectionState>,
        muteStatus: LiveData<MuteState>,
        meetingLocked: LiveData<Boolean>,
        attendeeJoinRequests: LiveData<Collection<AttendeeJoinRequest>>,
        requestError: LiveData<MeetingFailureException>,
        screenShareInfo: LiveData<ScreenShareInfo>,
        attendeeNotifications: LiveData<AttendeeNotification>,
        muteAction: LiveData<MuteAction>,
        recordStarted: LiveData<Boolean>,
        e2eeDisabled: MutableLiveData<Event<Boolean>>,
        annotationNotification: LiveData<AnnotationNotification>,
        lastReceivedChatMessage: LiveData<ChatMessage>,
        messageToWaitingRoom: LiveData<String>,
        clearChatNotifyEvent: LiveData<Event<Boolean>>
) : MediatorLiveData<List<Event<MeetingNotification>>>() {
    /**
     * Pending notifications in arrival order, changed by addNotification and reset;
     * addNotification is called both from observer callbacks and from the timer coroutine.
     */
    private val events: MutableList<Event<MeetingNotification>> = mutableListOf()
    /**
     * Kept so onMeetingStatus can read the current mute value when the connection is first
     * established.
     */
    private val muteStatus: LiveData<MuteState>
    /**
     * Last join-request list seen; each update is compared with it, and the timer re-sends it.
     */
    private var joinRequests: Collection<AttendeeJoinRequest> = emptyList()
    /**
     * Latest connection state, passed to the mapper when an error notification is built.
     */
    private var meetingState: ConnectionState = ConnectionState.IDLE
    /**
     * Set by the first CONNECTED status and cleared only by reset; volume notifications from the
     * mute source wait for it.
     */
    private var connected: Boolean = false
    /**
     * The running re-post coroutine, or null before any non-empty join-request list has arrived.
     */
    private var timerJob: Job? = null

    // Re-posts the join request notification every minute while requests are pending.
    private fun startJoinRequestsTimer() {
        // Cancelling first leaves only one pending timer when the requests change before the
        // minute has passed.
        timerJob?.cancel()
        timerJob = CoroutineScope(Dispatchers.Default).launch {
            // The delay is 60000 ms, one minute; the notification is then built from joinRequests
            // as they stand when the delay ends, not when the timer started.
            delay(60000L)
            addNotification(mapper.createJoinRequestNotification(joinRequests))
            meetingRepository.playKnockSound()
            // Re-arming from inside the coroutine repeats the re-post every minute until it is
            // cancelled.
            startJoinRequestsTimer()
        }
    }

    /**
     * Removes every event whose isHandled() is true, then any event of the same type, then appends
     * the new one. Example: with [LOCK handled, CHAT pending, VOLUME pending], adding a CHAT
     * leaves [VOLUME, new CHAT].
     */
    private fun addNotification(notification: MeetingNotification) {
        events.removeAll(EventValueSelector)
        events.removeAll { it.content?.type == notification.type }
        events.add(Event(notification))
        // postValue works off the main thread, which the timer coroutine needs; several posts made
        // before the main thread runs deliver only the last value.
        postValue(events)
    }

    /**
     * Drops all pending notifications and clears connected, so the next CONNECTED status checks
     * the mute state again; joinRequests, meetingState and the timer are left unchanged.
     */
    fun reset() {
        events.clear()
        postValue(emptyList())
        connected = false
    }

    /**
     * Stops the re-post coroutine; a later non-empty join-request update starts it again.
     */
    fun cancelJoinRequestsTimer() {
        timerJob?.cancel()
    }

    /**
     * Each source is paired with the code its observer dispatches on, and that code fixes the
     * value type onChanged casts to.
     */
    init {
        this.muteStatus = muteStatus
        addSource(meetingStatus, NotificationObserver<ConnectionState>(this, NOTIFY_ROOM_STATES))
        addSource(
                muteStatus.map2(MuteStatusSelector).distinctUntilChanged2(),
                NotificationObserver<Boolean>(this, NOTIFY_MUTES)
        )
        addSource(
                meetingLocked.limitEvents(),
                NotificationObserver<Boolean>(this, NOTIFY_LOCK)
        )
        addSource(
                attendeeJoinRequests.distinctUntilChanged2(),
                NotificationObserver<Collection<AttendeeJoinRequest>>(this, NOTIFY_JOIN_REQUESTS)
        )
        addSource(requestError, NotificationObserver<MeetingFailureException>(this, NOTIFY_ERROR))
        addSource(
                screenShareInfo.distinctUntilChanged2(),
                NotificationObserver<ScreenShareInfo>(this, NOTIFY_SCREEN_SHARE)
        )
        addSource(
                attendeeNotifications,
                NotificationObserver<AttendeeNotification>(this, NOTIFY_ATTENDEE_LIST)
        )
        addSource(muteAction, NotificationObserver<MuteAction>(this, NOTIFY_MUTE_ACTIONS))
        addSource(
                recordStarted.limitEvents(),
                NotificationObserver<Boolean>(this, NOTIFY_RECORD_STARTED)
        )
        addSource(lastReceivedChatMessage, NotificationObserver<ChatMessage>(this, NOTIFY_CHAT))
        addSource(messageToWaitingRoom, NotificationObserver<String>(this, NOTIFY_MESSAGE_TO_WR))
        // The e2eeDisabled source feeds NOTIFY_E2EE, whose handler posts the E2EE-disabled
        // notification.
        addSource(e2eeDisabled, NotificationObserver<Event<Boolean>>(this, NOTIFY_E2EE))
        addSource(
                annotationNotification,
                NotificationObserver<AnnotationNotification>(this, NOTIFY_ANNOTATION)
        )
        addSource(
                clearChatNotifyEvent,
                NotificationObserver<Event<Boolean>>(this, NOTIFY_CLEAR_CHAT_DIALOG)
        )
    }

    /**
     * Handlers live in the companion and take the mediator as a parameter; run lets them reach its
     * private members, which a companion object may access.
     */
    companion object {
        /**
         * @see NotificationObserver
         */
        private const val NOTIFY_ROOM_STATES = 0
        /**
         * Codes must stay distinct, because each one selects exactly one branch in
         * NotificationObserver.onChanged.
         */
        private const val NOTIFY_MESSAGE_TO_WR = 1
        private const val NOTIFY_E2EE = 2
        private const val NOTIFY_ANNOTATION = 3
        private const val NOTIFY_CLEAR_CHAT_DIALOG = 4
        private const val NOTIFY_MUTES = 5
        private const val NOTIFY_LOCK = 6
        private const val NOTIFY_JOIN_REQUESTS = 7
        private const val NOTIFY_ERROR = 8
        private const val NOTIFY_SCREEN_SHARE = 9
        private const val NOTIFY_ATTENDEE_LIST = 10
        private const val NOTIFY_MUTE_ACTIONS = 11
        private const val NOTIFY_RECORD_STARTED = 12
        private const val NOTIFY_CHAT = 13

        /**
         * Only when getContentIfNotHandled returns true does this post a CHAT_MESSAGE with remove
         * set, which also displaces any pending chat notification through addNotification.
         */
        fun onChatCleared(mediator: NotificationEventsMediator, event: Event<Boolean>) =
                mediator.run {
                    if (event.getContentIfNotHandled() == true)
                        addNotification(
                                MeetingNotification(
                                        MeetingNotification.NotificationType.CHAT_MESSAGE,
                                        remove = true
                                )
                        )
                }

        /**
         * A null message is ignored; otherwise the text itself becomes the notification data.
         */
        fun onMessageToWaitingRoom(mediator: NotificationEventsMediator, message: String?) =
                mediator.run {
                    if (message != null)
                        addNotification(
                                MeetingNotification(
                                        MeetingNotification.NotificationType.MESSAGE_TO_WAITING_ROOM,
                                        message
                                )
                        )
                }

        /**
         * Messages flagged as the user's own or as notifications are skipped. A message with a
         * respondId becomes private (isPrivate true), and notification_content is passed as the
         * clickable view id.
         */
        fun onChatMessage(mediator: NotificationEventsMediator, chatMessage: ChatMessage?) =
                mediator.run {
                    if (chatMessage != null && !chatMessage.isUserMessage && !chatMessage.isNotification) {
                        val notification = MeetingNotification(
                                MeetingNotification.NotificationType.CHAT_MESSAGE,
                                ChatNotificationData(
                                        chatMessage.imageUrl,
                                        chatMessage.attendantName,
                                        chatMessage.message,
                                        chatMessage.time,
                                        chatMessage.respondId != null
                                ),
                                arrayOf(R.id.notification_content)
                        )
                        addNotification(notification)
                    }
                }

        /**
         * A null annotation is ignored; the mapper builds the notification.
         */
        fun onAnnotation(
                mediator: NotificationEventsMediator,
                annotation: AnnotationNotification?
        ) =
                mediator.run {
                    if (annotation != null) addNotification(
                            mapper.createAnnotationNotification(
                                    annotation
                            )
                    )
                }

        /**
         * Fed by the e2eeDisabled source, this posts the mapper's E2EE-disabled notification only
         * when the event's content is true; a null event or false content does nothing.
         */
        fun onMeetingLocked(mediator: NotificationEventsMediator, event: Event<Boolean>?) {
            if (event?.content == true) {
                mediator.addNotification(mediator.mapper.createE2eeDisabledNotification())
            }
        }

        /**
         * The mapper gets the current meetingState and may return null, in which case nothing is
         * added.
         */
        fun onRequestError(mediator: NotificationEventsMediator, error: MeetingFailureException?) =
                mediator.run {
                    mapper.createPrivateChatErrorNotification(error, meetingState)
                        ?.let(::addNotification)
                }

        /**
         * A null attendee notification is ignored; the mapper builds the notification.
         */
        fun onAttendeeNotification(
                mediator: NotificationEventsMediator,
                attendee: AttendeeNotification?
        ) =
                mediator.run {
                    if (attendee != null) addNotification(
                            mapper.createAttendeeNotification(
                                    attendee
                            )
                    )
                }

        /**
         * A null action is ignored; the mapper turns the action into a mute-state notification.
         */
        fun onMuteAction(mediator: NotificationEventsMediator, action: MuteAction?) =
                mediator.run {
                    if (action != null) addNotification(mapper.createMuteStateNotification(action))
                }

        /**
         * The state is always recorded for onRequestError. Only the first CONNECTED since
         * construction or reset checks the mute state: IDLE, then CONNECTED while muted, posts one
         * volume notification with true; a later CONNECTED does nothing until reset clears
         * connected.
         */
        fun onMeetingStatus(mediator: NotificationEventsMediator, status: ConnectionState) =
                mediator.run {
                    meetingState = status
                    if (!connected && status == ConnectionState.CONNECTED) {
                        connected = true
                        if (muteStatus.value?.isAudioMuted == true) {
                            addNotification(mapper.createVolumeNotification(true))
                        }
                    }
                }

        /**
         * Example: with [A] stored, an update to [A, B] posts a notification and restarts the
         * timer. An update equal to the stored list, by the collections' equals, posts nothing but
         * still restarts the timer, pushing the next re-post a full minute later. An empty update
         * always posts and cancels the timer.
         */
        fun onJoinRequests(
                mediator: NotificationEventsMediator,
                updatedList: Collection<AttendeeJoinRequest>
        ) = mediator.run {
            if (updatedList.isEmpty() || mediator.joinRequests != updatedList) {
                addNotification(mapper.createJoinRequestNotification(updatedList))
            }
            joinRequests = updatedList
            if (updatedList.isNotEmpty()) startJoinRequestsTimer() else timerJob?.cancel()
        }

        /**
         * Fed by recordStarted, this turns each value into the mapper's recording notification,
         * with no null or connection check.
         */
        fun onLockChanged(mediator: NotificationEventsMediator, locked: Boolean) =
                mediator.addNotification(mediator.mapper.createRecordingNotification(locked))

        /**
         * Fed by the audio-muted flag, this posts a volume notification only once connected, so
         * mute changes before the first CONNECTED status are dropped; onMeetingStatus covers the
         * muted state at that moment.
         */
        fun onRecordStarted(mediator: NotificationEventsMediator, recordStarted: Boolean) =
                mediator.run {
                    if (connected) addNotification(mapper.createVolumeNotification(recordStarted))
                }

        /**
         * Fed by meetingLocked, this turns each non-null value into the mapper's lock
         * notification.
         */
        fun onRecordingChanged(mediator: NotificationEventsMediator, recording: Boolean?) =
                mediator.run {
                    if (recording != null) addNotification(
                            mapper.createLockNotification(
                                    recording
                            )
                    )
                }

        /**
         * Null screen-share info is ignored; the mapper builds the notification.
         */
        fun onScreenShareChanged(mediator: NotificationEventsMediator, info: ScreenShareInfo?) =
                mediator.run {
                    if (info != null) addNotification(mapper.createScreenshareNotification(info))
                }
    }

    /**
     * Hands each value of one source to the companion's handler selected by [code].
     */
    private class NotificationObserver<T>(
            private val mediator: NotificationEventsMediator,
            private val code: Int
    ) : Observer<T> {
        /**
         * The casts rely on init pairing each code with a source of the matching type. Casts to
         * non-null types (room state, muted flag, join requests, record started) throw on a null
         * value, while the clear-chat branch skips null; a code with no branch is ignored.
         */
        @Suppress("UNCHECKED_CAST")
        override fun onChanged(value: T) {
            when (code) {
                NOTIFY_ROOM_STATES -> onMeetingStatus(mediator, value as ConnectionState)
                NOTIFY_MESSAGE_TO_WR -> onMessageToWaitingRoom(mediator, value as String?)
                NOTIFY_E2EE -> onMeetingLocked(mediator, value as Event<Boolean>?)
                NOTIFY_ANNOTATION -> onAnnotation(mediator, value as AnnotationNotification?)
                NOTIFY_CLEAR_CHAT_DIALOG -> value?.let { onChatCleared(mediator, it as Event<Boolean>) }
                NOTIFY_MUTES -> onRecordStarted(mediator, value as Boolean)
                NOTIFY_LOCK -> onRecordingChanged(mediator, value as Boolean?)
                NOTIFY_JOIN_REQUESTS -> onJoinRequests(mediator, value as Collection<AttendeeJoinRequest>)
                NOTIFY_ERROR -> onRequestError(mediator, value as MeetingFailureException?)
                NOTIFY_SCREEN_SHARE -> onScreenShareChanged(mediator, value as ScreenShareInfo?)
                NOTIFY_ATTENDEE_LIST -> onAttendeeNotification(mediator, value as AttendeeNotification?)
                NOTIFY_MUTE_ACTIONS -> onMuteAction(mediator, value as MuteAction?)
                NOTIFY_RECORD_STARTED -> onLockChanged(mediator, value as Boolean)
                NOTIFY_CHAT -> onChatMessage(mediator, value as ChatMessage?)
            }
        }
    }
}
