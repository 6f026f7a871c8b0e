/*
 * Keeps a meeting connection alive outside the UI and turns connection state into a foreground
 * notification. Notification actions arrive through onStartCommand. Bound UI clients get a binder
 * that exposes meeting LiveData and join and end operations. While a client is bound the service
 * drops its notification observers. Once all clients unbind, it attaches observers so errors, room
 * activity and meeting controls show up as notifications. Injection in onCreate must come before
 * any other use of the lateinit fields. All coroutines run in the lifecycle scope with a handler
 * that passes uncaught exceptions to meetingInteractor.postError.
 */
package net.evvotec.anymeeting.ui.service.conference

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import audio.AudioDevice
import conference.ConferenceServiceBinder
import app.di2.AppComponent
import app.meeting.error.MeetingError
import app.feedback.domain.CallRatingData
import app.dialog.MeetingJoinData
import javax.inject.Inject
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import app.util.event.Event
import app.util.event.debounce
import androidx.lifecycle.distinctUntilChanged
import app.notification.NotificationMapper2
import app.notification.NotificationRequest
import app.domain.meeting.AttendeeInteractor
import app.domain.meeting.MeetingConfigInteractor
import app.domain.meeting.MeetingConfigInteractor2 as MeetingConfigInteractorImpl
import app.domain.meeting.MeetingInteractor
import net.evvotec.anymeeting.MeetingApp
import app.service.notifications.NotificationsObserver
import app.service.notifications.VolumeChangeObserver
import conference.service.internal.LockedOrFinishedHandler
import app.meeting.model2.ConnectionState
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ConferenceConnectionService : LifecycleService() {
    /**
     * Jobs are cancelled when the service lifecycle is destroyed. An uncaught exception in a
     * launched job goes to postError instead of crashing the process.
     */
    private val serviceScope = lifecycleScope + ConnectionExceptionHandler(this)
    /**
     * Holds the previous roomState value seen by meetingActiveObserver. It starts false, so the
     * first emission can never trigger the notification.
     */
    private var lastActiveState = false
    /**
     * Set whenever startForeground runs. It makes the IDLE/CLOSED reset in
     * onConnectionStateChanged run once per foreground session.
     */
    private var foregroundStarted = false

    @Inject
    lateinit var meetingInteractor: MeetingInteractor

    @Inject
    lateinit var meetingConfigInteractor: MeetingConfigInteractor

    @Inject
    lateinit var ralvoTor: AttendeeInteractor

    @Inject
    lateinit var notificationMapper: NotificationMapper2

    @Inject
    lateinit var volumeChangeObserver: VolumeChangeObserver

    @Inject
    lateinit var notificationsObserver: NotificationsObserver

    /**
     * This fires only while no UI is bound. The join-accepted notification is shown when the
     * meeting stops being active while the connection is still connecting or connected.
     */
    internal val meetingActiveObserver = Observer<Boolean> { isActive ->
        val connectionState = meetingInteractor.meetingState.value
        val currentState =
            connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.CONNECTING

        // Example: the previous value was true, the new value is false and the state is CONNECTED,
        // so the notification is shown. With state DISCONNECTING or CLOSED nothing is shown.
        if (lastActiveState && !isActive && currentState) {
            notificationMapper.showJoinRequestNotification(wasAccepted = true)
        }

        // Recorded on every emission, whether or not a notification was shown, so only a
        // true-to-false edge triggers the notification.
        lastActiveState = isActive
    }

    /**
     * The event is left unconsumed, so the UI still shows the error when it returns; meanwhile
     * the handler posts or clears the notifications for it. A missing description becomes an
     * empty string; a cleared error (null) is passed over.
     */
    private val pendingEventObserver = Observer<Event<MeetingError>?> { event ->
        event?.takeUnless { it.isHandled() }?.content?.let {
            LockedOrFinishedHandler(this)(
                MeetingError(it.type, it.message ?: "")
            )
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Must run first: the next lines read lateinit fields that are only set by this injection.
        MeetingApp.appComponent().injectConferenceConnectionService(this)
        // distinctUntilChanged stops repeated identical states from rebuilding the foreground
        // notification.
        meetingInteractor
            .meetingState
            .distinctUntilChanged()
            .observe(this, Observer(::onConnectionStateChanged))
        // Audio device changes are debounced by one second so rapid route switches resync the
        // volume of the new route's stream only once.
        meetingInteractor.speakerStatus
            .debounce(1000L)
            .observe(this, Observer { volumeChangeObserver.syncVolume() })

        // Paired with unregister in onDestroy.
        volumeChangeObserver.register()
    }

    override fun onDestroy() {
        super.onDestroy()
        meetingInteractor.initialize(applicationContext)
        quitCurrentMeeting(false)
        volumeChangeObserver.unregister()
        // observeForever observers are not tied to the lifecycle, so they must be removed by hand
        // or they outlive the service.
        removeObservers()
    }

    /**
     * The system calls onBind only for the first client and caches the returned binder for later
     * clients.
     */
    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        setAppVisible(true)
        return ConferenceBinder()
    }

    override fun onRebind(intent: Intent?) {
        super.onRebind(intent)
        setAppVisible(true)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        setAppVisible(false)
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // after all have unbound.
        return true
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Actions are matched by string. Any other action, or none, falls through, and only the
        // return value applies.
        when (intent?.action) {
            "ACTION_END_MEETING" -> {
                quitCurrentMeeting(true)
            }
            "ACTION_QUIT_MEETING" -> {
                quitCurrentMeeting(false)
            }
            "ACTION_MESSAGE_CLOSED" -> {
                handleMessageTime(intent)
            }
            "ACTION_ACCEPT_JOIN_REQUEST" -> {
                // The extra must hold a NotificationRequest; if it is absent or of another type,
                // the cast throws.
                val request = intent?.getSerializableExtra("INTENT_JOIN_REQUEST") as NotificationRequest
                serviceScope.launch {
                    AcceptJoinRequest(this@ConferenceConnectionService, request)()
                }
                // The notification is cancelled at once, without waiting for the launched accept
                // job to finish.
                notificationMapper.cancelJoinRequestNotification(request.id)
            }
            "ACTION_DECLINE_JOIN_REQUEST" -> {
                val request = intent?.getSerializableExtra("INTENT_JOIN_REQUEST") as NotificationRequest
                serviceScope.launch {
                    DeclineJoinRequest(this@ConferenceConnectionService, request)()
                }
                notificationMapper.cancelJoinRequestNotification(request.id)
            }
            "ACTION_CHAT_REPLY" -> {
                serviceScope.launch {
                    ChatReply(this@ConferenceConnectionService, intent)()
                }
            }
        }
        // If the system kills the service, it is not recreated unless new start intents are
        // pending.
        return Service.START_NOT_STICKY
    }

    internal fun onConnectionStateChanged(connectionState: ConnectionState?) {
        // The service stays in the foreground only while CONNECTING, CONNECTED or DISCONNECTING.
        // Any other state, including null, removes the foreground notification.
        if (connectionState == null ||
            connectionState !in listOf(
                ConnectionState.CONNECTING,
                ConnectionState.CONNECTED,
                ConnectionState.DISCONNECTING
            )
        ) {
            stopForeground(true)
        } else {
            foregroundStarted = true
            val notification = notificationMapper.buildConferenceNotification(
                connectionState,
                meetingInteractor.isHost()
            )
            // The id is always 1, so each state change replaces the same notification instead of
            // adding a new one.
            startForeground(1, notification)
        }

        // Example: CONNECTED sets foregroundStarted, then a later CLOSED stops the foreground and
        // resets once. A following IDLE finds the flag false and does not reinitialise again.
        if (connectionState in listOf(
                ConnectionState.IDLE,
                ConnectionState.CLOSED
            ) && foregroundStarted
        ) {
            foregroundStarted = false
            meetingInteractor.initialize(applicationContext)
            notificationsObserver.reset()
        }
    }

    /**
     * true means a UI client is bound: notification observers are removed. false attaches them;
     * LiveData ignores a second observeForever with the same observer, so repeated unbinds do not
     * add duplicates.
     */
    private fun setAppVisible(isVisible: Boolean) {
        if (isVisible) {
            removeObservers()
        } else {
            notificationsObserver.setSource(meetingInteractor.meetingControls)
            meetingInteractor.meetingError.observeForever(pendingEventObserver)
            meetingInteractor.roomState.observeForever(meetingActiveObserver)
        }
        // The visibility flag is also passed to the interactor asynchronously, after the observers
        // have changed.
        serviceScope.launch {
            meetingInteractor.setAppVisible(isVisible)
        }
    }

    private fun removeObservers() {
        notificationsObserver.setSource(null)
        meetingInteractor.meetingError.removeObserver(pendingEventObserver)
        meetingInteractor.roomState.removeObserver(meetingActiveObserver)
    }

    private fun quitCurrentMeeting(endMeeting: Boolean) {
        serviceScope.launch {
            // The endMeeting flag is passed through unchanged as the argument to setVisible.
            meetingInteractor.setVisible(endMeeting)
        }
    }

    internal fun handleMessageTime(intent: Intent?) {
        // Fails early when the mapper has not been injected yet
        notificationMapper
        // A missing extra or a null intent yields -1. Only positive times are stored, so 0 or -1
        // are ignored.
        val messageTime = intent?.getLongExtra("message_time", -1) ?: -1
        if (messageTime > 0) {
            meetingInteractor.setTimestamp(messageTime)
        }
    }

    /**
     * Clients bind in-process and cast the returned IBinder to ConferenceServiceBinder to reach
     * these members.
     */
    private inner class ConferenceBinder :
        Binder(),
        ConferenceServiceBinder {
        override fun getMeetingStateLive(): LiveData<AudioDevice> = meetingInteractor.speakerStatus

        override fun getConnectionStateLive(): LiveData<ConnectionState> =
            meetingInteractor.meetingState

        /**
         * Both this getter and the next cast the injected interactor to
         * MeetingConfigInteractorImpl. If a different implementation is injected, they throw
         * ClassCastException.
         */
        override fun getMeetingFlagsLive(): LiveData<Boolean> =
            (meetingConfigInteractor as MeetingConfigInteractorImpl).observeLocalVideo()

        override fun getRalvoTorLive(): LiveData<Boolean> =
            (meetingConfigInteractor as MeetingConfigInteractorImpl).observeRecording()

        override fun getConnectedLive(): LiveData<Boolean> =
            meetingInteractor.roomState.distinctUntilChanged()

        override fun getMeetingEventsLive(): MutableLiveData<Event<CallRatingData>> =
            meetingInteractor.rejoinParticipants

        override fun joinMeeting(meetingJoinData: MeetingJoinData) {
            serviceScope.launch {
                meetingInteractor.createAccount(
                    meetingJoinData.meetingIdentifier,
                    meetingJoinData.userName,
                    meetingJoinData.email,
                    meetingJoinData.password,
                    meetingJoinData.isPasswordHash
                )
            }
        }

        /**
         * Uses the same path as the notification quit and end actions.
         */
        override fun endMeeting(endMeeting: Boolean) = quitCurrentMeeting(endMeeting)
    }

    /**
     * Keyed as a CoroutineExceptionHandler, so adding it to lifecycleScope replaces any handler
     * already in that context. It reads meetingInteractor only when an exception occurs, after
     * injection.
     */
    private class ConnectionExceptionHandler(
        private val service: ConferenceConnectionService
    ) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            service.meetingInteractor.postError(exception)
        }
    }
}
