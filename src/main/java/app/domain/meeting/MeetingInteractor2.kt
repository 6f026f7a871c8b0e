/*
 * Runs one meeting session for the screens. A join goes from createAccount to connectAndJoin,
 * which calls getMeetingJoinInfo (startMeeting for a signed-in host, then getMeetingInfo2 for the
 * status), then the call connection, addAttendee and configureMeeting. A leave goes through
 * closeMeeting. Errors found on the way end in postMeetingError or in the status branch of
 * getMeetingJoinInfo, and both post an error event and move meetingStateLiveData to CLOSED, where
 * repository statuses can't move it until the next join posts CONNECTING. meetingJob is the shared
 * handle that lets closeMeeting cancel a join still running, and initialize separately queues an
 * upload of the app's log file with the session details as WorkManager input.
 */
package app.domain.meeting

import analytics.Analytics
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkRequest
import app.chat.ChatMessage
import app.chat.ChatRecipient
import app.chat.ChatRecipientLiveData
import app.chat.UndeliveredChatMessage
import app.dialog.Emoji
import app.email.domain.MeetingPatterns
import app.feedback.domain.CallRatingData
import app.firebase.FirebaseInfo
import app.logging.LogManager
import app.meeting.error.AttendantException
import app.meeting.error.MeetingError
import app.meeting.error.MeetingException
import app.meeting.error.MeetingFailureException
import app.meeting.model.AttendantLoginInfo
import app.meeting.model2.ConnectionState
import app.meeting.model2.MeetingJoinInfo
import app.meeting.model2.MeetingStatus
import app.meeting.model2.RecordingState
import app.meeting.model2.VideoData
import app.meeting2.AnnotationNotification
import app.notification.NotificationMapper
import app.notification.domain.NotificationEventsMediator
import app.stats.MediaStats
import app.util.event.Event
import app.util.event.map2
import app.util.event.postEvent
import app.util.event.toEventLiveData
import app.video.VideoMode
import app.video3.PauseState
import audio.AudioDevice
import repository.AuthRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import meeting.AudioDeviceController
import meeting.CallStateListener
import meeting.CalendarRepository
import meeting.MeetingPreferences
import meeting.MeetingViewModel
import model.AttendantConnectionInfo
import model.Attendee
import net.evvotec.anymeeting.MeetingApp
import net.evvotec.anymeeting.data.datasource.worker.LogsUploadWorker
import retrofit2.HttpException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

class MeetingInteractor2(
    private val authRepository: AuthRepository,
    private val meetingApiRepository: CalendarRepository,
    private val callConnectionRepository: AudioDeviceController,
    private val meetingRepository: MeetingViewModel,
    private val settingsRepository: MeetingPreferences,
    notificationsMapper: NotificationMapper
) : MeetingInteractor {

    /**
     * Handle of the join launched by createAccount; closeMeeting cancels it, so a close during a
     * join stops that join at its next suspension point.
     */
    private var meetingJob: Job? = null

    init {
        // Applies the saved layout type once at construction; onForegroundLayoutChange later
        // passes choices to the repository without writing them back to settingsRepository.
        meetingRepository.setLayoutMode(settingsRepository.getLayoutType())
    }

    private val logger = LogManager.createLogger("MeetingInteractor", "Meeting connection")

    /**
     * Traced through the filter below: held CONNECTED with status IDLE keeps CONNECTED; held
     * CONNECTING with status IDLE becomes IDLE; held CLOSED ignores every status. The postValue
     * calls in this class bypass the filter, which is how CONNECTING, ERROR and CLOSED get set. As
     * a MediatorLiveData it follows meetingStatus only while it has an active observer.
     */
    private val meetingStateLiveData = MediatorLiveData<ConnectionState>().apply {
        addSource(meetingRepository.meetingStatus) { status ->
            // The connections going idle is no end: a meeting stays CONNECTED while its media
            // connection starts again (relay only, DSCP). An end stays CLOSED, whatever the
            // connections report on their way down, until a join posts CONNECTING, so a screen
            // that comes back from the background still sees the end.
            if (value != ConnectionState.CLOSED && (status != ConnectionState.IDLE || value != ConnectionState.CONNECTED)) {
                value = status
            }
        }
    }

    // Errors reported by the repository are handled like the interactor's own errors
    private val errorEvent = MutableLiveData<Event<MeetingError>>().also {
        // observeForever ties this to no lifecycle, so every non-null repository error goes
        // through postMeetingError and closes the meeting locally even with no screen showing;
        // LiveData needs observeForever on the main thread, so the interactor must be built there.
        meetingRepository.meetingErrors.observeForever { error ->
            if (error != null) {
                postMeetingError(error)
            }
        }
    }

    /**
     * Each userResult emission becomes Event(true) and its value is dropped, so this only signals
     * that a result arrived.
     */
    override val loadResult: LiveData<Event<Boolean>> = meetingRepository.userResult.map2 { Event(true) }

    /**
     * Given to the call connection in connectAndJoin. A held call sets the same repository flag as
     * setVolumeMuted, and an ended call closes with value false, so no endMeeting request is sent.
     */
    private val callStateListener: CallStateListener = object : CallStateListener {
        override fun onCallStarted() = Unit

        // A phone call pauses the meeting's audio; the meeting goes on.
        override fun onCallHeld(held: Boolean) = setHostSyncStatus(held)

        override fun onCallEnded() {
            closeMeeting(false)
        }
    }

    /**
     * Carries attendeeInfo out on each close for a rejoin or rating screen; initialize also reads
     * its last content as a fallback for the upload details.
     */
    private val attendeeInfoLiveData = MutableLiveData<Event<CallRatingData>>()
    /**
     * Set only by a close with value true, to the code of the meeting being ended, or null when no
     * meeting info was known.
     */
    private val meetingCodeLiveData = MutableLiveData<String>()
    /**
     * Posted false at the start of each startMeeting and true only when a host's shortcut source
     * leads to a new meeting code being created.
     */
    private val startingMeeting = MutableLiveData<Boolean>()
    /**
     * dismiss is its only writer; the controls mediator below reads it.
     */
    private val noticeEvent = MutableLiveData<Event<Boolean>>()

    /**
     * Gets the filtered meetingStateLiveData rather than the raw repository status, so the
     * controls also stay CLOSED after an end. connectAndJoin resets the mediator before each join,
     * and closeMeeting cancels its join-request timer.
     */
    override val meetingControls: NotificationEventsMediator = NotificationEventsMediator(
        meetingRepository,
        notificationsMapper,
        meetingStateLiveData,
        meetingRepository.audioRouteOptions,
        meetingRepository.isLocked() as LiveData<Boolean>,
        meetingRepository.attendantSetLiveData,
        meetingRepository.meetingStats,
        meetingRepository.connectionStatus,
        meetingRepository.roomEvent,
        meetingRepository.meetingEvent,
        meetingRepository.isRecording,
        noticeEvent,
        meetingRepository.roomState,
        meetingRepository.lastChatMessage,
        meetingRepository.title,
        meetingRepository.toastEvent
    )

    /**
     * updateCalendarSettings also posts a USER_ACTION_FAILED failure into this, so observers of
     * connection get both the converted stats and that error.
     */
    private val connectionStatus = meetingRepository.meetingStats.toEventLiveData()

    override val networkStats = meetingRepository.meetingCreds.toEventLiveData()

    override val selectedItem: ChatRecipientLiveData = ChatRecipientLiveData(meetingRepository.ralvoTor)

    override val isUiReady: LiveData<Boolean>
        get() = meetingRepository.isUiReady

    override val showControls: MutableLiveData<Boolean>
        get() = meetingRepository.isProgress

    override val feedback: LiveData<FirebaseInfo>
        get() = meetingRepository.feedback

    override val roomState: LiveData<Boolean>
        get() = meetingRepository.dialogState

    override val userMedia: LiveData<Collection<VideoData>>
        get() = meetingRepository.allParticipants

    override val attendeeList: LiveData<Collection<Attendee>>
        get() = meetingRepository.participantsList

    /**
     * Each read runs map2 again over participantsList. It yields the first attendee flagged
     * isCurrentUser, or null when none is.
     */
    override val calanderList: LiveData<Attendee?>
        get() = meetingRepository.participantsList.map2 { list ->
            list.firstOrNull { it.isCurrentUser }
        }

    override val currentParticipant: LiveData<VideoData>
        get() = meetingRepository.currentParticipant

    override val participant: LiveData<VideoData>
        get() = meetingRepository.participant

    override val state: LiveData<List<UndeliveredChatMessage>>
        get() = meetingRepository.chatEvents

    override val callRateEvent: LiveData<Boolean>
        get() = meetingRepository.isRecording

    override val messages: LiveData<List<ChatMessage>>
        get() = meetingRepository.chatMessages

    override fun addMessage(message: String, type: ChatRecipient?) {
        meetingRepository.sendMessage(message, type)
    }

    override fun onForegroundLayoutChange(layoutType: Int) {
        meetingRepository.setLayoutMode(layoutType)
    }

    override val meetingState: LiveData<ConnectionState>
        get() = meetingStateLiveData

    override val rejoinParticipants: MutableLiveData<Event<CallRatingData>>
        get() = attendeeInfoLiveData

    override val connecting: LiveData<Boolean>
        get() = startingMeeting

    override fun getWaitingState(): LiveData<Boolean> = meetingRepository.isWaiting()

    override val connection
        get() = connectionStatus

    override val speakerStatus: LiveData<AudioDevice>
        get() = callConnectionRepository.selectedDevice

    override fun selectItem(messageType: ChatRecipient?) {
        selectedItem.postValue(messageType)
    }

    override fun openScreen(screenName: String) {
        meetingRepository.setScreenName(screenName)
    }

    override fun setHostSyncStatus(hostSyncEnabled: Boolean) {
        meetingRepository.setHostSyncStatus(hostSyncEnabled)
    }

    /**
     * Goes through setHostSyncStatus, so muting and a held phone call set the same repository
     * flag.
     */
    override fun setVolumeMuted(muted: Boolean) = setHostSyncStatus(muted)

    override val title: LiveData<String>
        get() = meetingRepository.title

    override val meetingDetails: AttendantLoginInfo?
        get() = meetingRepository.meetingDetails

    override val meetingJoinInfo: LiveData<MeetingJoinInfo>
        get() = meetingRepository.meetingInfo

    override val meetingCode: LiveData<String>
        get() = meetingCodeLiveData

    override val profile: LiveData<MediaStats?>
        get() = meetingRepository.meetingStatistics

    override val meetingError
        get() = errorEvent

    /**
     * Queues the upload only when the context is a MeetingApp with a logFile set, and otherwise
     * returns doing nothing. enqueue is not unique work, so each call queues another request for
     * the same file.
     */
    override fun initialize(appContext: Context) {
        (appContext as? MeetingApp)?.let {
            val file = it.logFile ?: return
            logger.info("Schedule logs upload ${file.name}")
            WorkManager.getInstance(appContext).apply {
                // Prefers the repository's attendee, then the content of the last rejoin event.
                // The email and meeting code then fall back to the last values saved by
                // connectAndJoin.
                val data = meetingRepository.attendeeInfo ?: attendeeInfoLiveData
                    .value?.content
                val email = data?.email ?: authRepository.getLastEmail()
                val meetingCode = data?.meetingCode ?: authRepository.getLastMeetingCode()
                val name = data?.name
                val attendantId = data?.attendantId
                val ralvoTor = settingsRepository.getMeetingMode()
                val meetingSecuritySettings = meetingRepository.ralvoTor.value
                val isHost = isHost()
                // WorkManager keeps the request queued until a network is connected and the
                // battery isn't low.
                val constraintsUpload =
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED)
                        .setRequiresBatteryNotLow(true).build()

                // Qualities go in as their enum constant names in lowercase. The security flags
                // are null while ralvoTor has no value. KEY_INFO_MEETING appears twice with the
                // same code; the second put replaces the first, leaving one entry.
                val logsUploadData =
                    listOf<Pair<String, Any?>>(
                        KEY_FILE_TO_UPLOAD to file.absolutePath,
                        KEY_INFO_EMAIL to email,
                        KEY_INFO_MEETING to meetingCode,
                        KEY_INFO_ATTENDEE_NAME to name,
                        KEY_INFO_ATTENDEE_ID to attendantId,
                        KEY_INFO_DSCP_ENABLED to ralvoTor.noiseSuppression,
                        KEY_INFO_TRANSPORT_RELAY to ralvoTor.useRelayOnlyTransports,
                        KEY_INFO_CELL_QUALITY to ralvoTor.cellularVideoQuality.name.lowercase(),
                        KEY_INFO_WIFI_QUALITY to ralvoTor.wifiVideoQuality.name.lowercase(),
                        KEY_MUTE_OTHERS_ENABLED to meetingSecuritySettings?.canMuteOthers,
                        KEY_AUTO_LOCK_ENABLED to meetingSecuritySettings?.autoLockMeeting,
                        KEY_UNMUTE_AUDIO_ENABLED to meetingSecuritySettings?.canUnmuteAudio,
                        KEY_SHARE_SCREEN_VIDEO_ENABLED to meetingSecuritySettings?.canShareScreenOrVideo,
                        KEY_UNMUTE_WEBCAM_ENABLED to meetingSecuritySettings?.canUnmuteWebcam,
                        KEY_INFO_MEETING to meetingCode,
                        KEY_IS_HOST to isHost
                    )
                val dataBuilder = Data.Builder()
                // Data.Builder.put takes Any?, so each value keeps its own type, and a type Data
                // doesn't support makes put throw IllegalArgumentException.
                logsUploadData.forEach { dataBuilder.put(it.first, it.second) }
                val logUploadInputData = dataBuilder.build()
                // The tag is TAG_UPLOAD followed by the file name, so this file's upload can be
                // found or cancelled by tag.
                val uploadWorkRequest: WorkRequest =
                    OneTimeWorkRequestBuilder<LogsUploadWorker>().setConstraints(constraintsUpload)
                        .setInputData(logUploadInputData).addTag("$TAG_UPLOAD${file.name}").build()
                enqueue(uploadWorkRequest)
            }
        }
    }

    /**
     * refresh and reset only switch the repository room state between ANNOTATION_STARTED and
     * ANNOTATION_SUSPENDED.
     */
    override fun refresh() {
        meetingRepository.setRoomStateValue(AnnotationNotification.ANNOTATION_STARTED)
    }

    override fun reset() {
        meetingRepository.setRoomStateValue(AnnotationNotification.ANNOTATION_SUSPENDED)
    }

    override fun setAutoSync(value: Boolean) {
        meetingRepository.setVideoEnabled(value)
    }

    override fun setDialog(reaction: Emoji) {
        // The analytics event is logged before the repository call, so it is recorded even if
        // setDialog throws.
        Analytics.logEvent("Mobile App - Meeting - Send reaction") {
            putString("reaction", reaction.analyticsName)
        }
        meetingRepository.setDialog(reaction)
    }

    /**
     * Logs first, so cancellations are logged too. It then drops CancellationException, which
     * coroutine cancellation uses on the JVM, so a cancelled join posts no error. For example, an
     * HttpException from addAttendee matches none of the three types and becomes SERVER_ERROR.
     * Every mapped error goes through postMeetingError, which closes the meeting.
     */
    override fun postError(exception: Throwable) {
        logger.error("setMeetingError", exception)
        if (exception is CancellationException) return

        val error = when {
            exception is UnknownHostException -> MeetingError(
                MeetingError.MeetingErrorType.NO_INTERNET,
                null
            )
            exception is AttendantException -> exception.meetingError
            exception is MeetingException -> exception.meetingError
            else -> MeetingError(MeetingError.MeetingErrorType.SERVER_ERROR, null)
        }
        postMeetingError(error)
    }

    override fun dismiss() {
        noticeEvent.postEvent(true)
    }

    override suspend fun getMeetingJoinInfo(
        code: String?,
        name: String?,
        email: String?,
    ): MeetingJoinInfo? {
        // Host status needs both a non-null email and a session signed in as that email; without
        // them no host check is made.
        val isSignedIn = email != null && authRepository.isLoggedInAs(email)
        val isHost = if (isSignedIn) {
            meetingApiRepository.getIsMeetingHost(code)
        } else {
            false
        }
        if (isHost) {
            try {
                // A false result means startMeeting already posted its error. An exception from it
                // is only printed, and the join goes on to fetch the info.
                if (!startMeeting(code, isHost)) {
                    return null
                }
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }
        val info = getMeetingInfo2(code)
        // A null info (error already posted by getMeetingInfo2) falls to else and is returned as
        // null. For example, COMPLETED yields a COMPLETED error, and NOT_STARTED carries the
        // host's display name.
        val error = when (info?.status) {
            MeetingStatus.COMPLETED -> MeetingError(MeetingError.MeetingErrorType.COMPLETED, null)
            MeetingStatus.ARCHIVED -> MeetingError(MeetingError.MeetingErrorType.ARCHIVED, null)
            MeetingStatus.NOT_STARTED -> MeetingError(MeetingError.MeetingErrorType.NOT_STARTED, info?.hostDisplayName)
            else -> null
        }
        return if (error != null){
            // This path posts CLOSED directly instead of going through closeMeeting, so no
            // disconnect, rejoin event or timer cancel happens here.
            errorEvent.postEvent(error)
            meetingStateLiveData.postValue(ConnectionState.CLOSED)
            null
        } else {
            info
        }
    }

    /**
     * The local title changes only after the server call returns. On failure the title stays and a
     * USER_ACTION_FAILED event goes to connection.
     */
    override suspend fun updateCalendarSettings(code: String?, title: String) {
        try {
            meetingApiRepository.updateCalendarSettings(code, title)
            meetingRepository.setTitle(title)
        } catch(e : Exception) {
            e.printStackTrace()
            connectionStatus.postValue(Event(MeetingFailureException(MeetingFailureException.FailureType.USER_ACTION_FAILED, e)))
        }
    }

    /**
     * Starts a join on Dispatchers.IO. Any meeting whose state is set and not IDLE or CLOSED
     * (CONNECTING, CONNECTED, ERROR) is closed first. connectAndJoin is launched as a child of
     * withContext, so this call suspends until the join finishes or is cancelled.
     */
    override suspend fun createAccount(
        code: String?,
        name: String?,
        email: String?,
        password: String?,
        connectAudio: Boolean
    ) {
        withContext(Dispatchers.IO) {
            // value is read off the main thread, so a state still waiting in postValue is not seen
            // here.
            if (meetingStateLiveData.value.let { it != null && it != ConnectionState.IDLE && it != ConnectionState.CLOSED }) {
                logger.info("Meeting was ${meetingStateLiveData.value} when trying to start. Stopping previous instance")
                closeMeeting(false)
            }
            // Stored so closeMeeting, whether called from the call listener or an error, can
            // cancel it. Cancelling this child does not fail withContext, which then returns
            // normally.
            meetingJob = launch {
                connectAndJoin(code, name, email, password, connectAudio)
            }
        }
    }

    /**
     * Closes the meeting; true also ends it on the server, publishes its code and turns the
     * speaker on.
     */
    override fun setVisible(value: Boolean) {
        closeMeeting(value)
    }

    /**
     * Always disconnects, posts the rejoin event, posts CLOSED, clears the chat recipient and
     * cancels the join-request timer. When run inside the join through postMeetingError, the
     * cancel at its top marks that join cancelled, and it stops at its next suspension point.
     */
    private fun closeMeeting(value: Boolean) {
        meetingJob?.cancel(null)
        logger.info("stopping meeting")
        if (value) {
            val result = meetingRepository.meetingInfo.value?.meetingCode
            meetingCodeLiveData.postValue(result)
            result?.apply {
                // GlobalScope keeps the end request independent of meetingJob, which was just
                // cancelled, and of any screen's scope.
                GlobalScope.launch(Dispatchers.IO) {
                    meetingApiRepository.endMeeting(result)
                }
            }
        }
        callConnectionRepository.disconnect()
        // Posts the repository's attendeeInfo as it is, which may be null when no attendee was
        // added.
        attendeeInfoLiveData.postEvent(meetingRepository.attendeeInfo)
        meetingRepository.setSpeakerOn(value)
        // From here the state ignores repository statuses until connectAndJoin posts CONNECTING.
        meetingStateLiveData.postValue(ConnectionState.CLOSED)
        selectedItem.postValue(null)
        meetingControls.cancelJoinRequestsTimer()
    }

    override fun setLoading(value: Boolean) {
        meetingRepository.setChatVisible(value)
    }

    override suspend fun setAppVisible(isVisible: Boolean) {
        meetingRepository.setAppVisible(isVisible)
    }

    override fun isSyncing() = settingsRepository.isCameraEnabled()

    override fun isHost() = meetingRepository.isHost()

    override fun setTimestamp(time: Long) {
        meetingRepository.setTimeout(time)
    }

    /**
     * The day is passed unchanged as the role argument.
     */
    override fun getEventsForDay(day: Int): LiveData<Collection<VideoData>> {
        return meetingRepository.getParticipantsByRole(day)
    }

    private suspend fun connectAndJoin(
        meetingSource : String?,
        displayName : String?,
        email : String?,
        password : String?,
        connectAudio : Boolean
    ) {
        meetingControls.reset()
        // Posted straight to the mediator, which lifts a CLOSED latch so repository statuses flow
        // again.
        meetingStateLiveData.postValue(ConnectionState.CONNECTING)
        // Null means an error was already posted; the state is left where that path put it.
        val meetingDetails = getMeetingJoinInfo(meetingSource, displayName, email) ?: return
        val code = meetingDetails.meetingCode
        // Saves the server's meeting code, which differs from meetingSource when the join came
        // through a shortcut URL; initialize falls back to these values.
        authRepository.saveLastMeetingCode(code)
        authRepository.saveLastEmail(email)
        // Posts null so observers drop an earlier error before this join goes on.
        errorEvent.postEvent(null)
        // Checked again with the server's code, since the check in getMeetingJoinInfo used the
        // source as given.
        val isAuthorizedHost = if (email != null && authRepository.isLoggedInAs(email)) {
            meetingApiRepository.getIsMeetingHost(code)
        } else {
            false
        }
        when {
            // The first match wins. A non-host reaching a password meeting by anything other than
            // its code, such as a shortcut URL, gets SECURED_MEETING_URL_INVALID even with a
            // password. Reaching it by its code with a null or blank password gives
            // SECURED_MEETING. Hosts skip both checks.
            !isAuthorizedHost && meetingDetails.requiresPassword && meetingSource != meetingDetails.meetingCode -> {
                postMeetingError(MeetingError(MeetingError.MeetingErrorType.SECURED_MEETING_URL_INVALID, null))
            }
            !isAuthorizedHost && meetingDetails.requiresPassword && password.isNullOrBlank() -> {
                postMeetingError(MeetingError(MeetingError.MeetingErrorType.SECURED_MEETING, null))
            }
            else -> {
                // isSfu follows host status, not the meeting: a host connects with false and
                // anyone else with true.
                val settings = settingsRepository.getMeetingMode().apply {
                    isSfu = !isAuthorizedHost
                }
                // The call connection comes up before the attendee is added; if adding fails,
                // postError's closeMeeting disconnects it again.
                callConnectionRepository.connect(
                    code,
                    settings.isSfu,
                    callStateListener
                )
                val attendeeInfo = addAttendee(
                    code,
                    displayName,
                    email,
                    isAuthorizedHost,
                    password,
                    connectAudio
                )
                // Null means addAttendee already posted an error, and the meeting stays
                // unconfigured.
                if (attendeeInfo != null) {
                    meetingRepository.configureMeeting(
                        meetingDetails,
                        attendeeInfo,
                        settings
                    )
                }
            }
        }
    }

    /**
     * Posts the error, then ERROR, then CLOSED through closeMeeting with value false, so nothing
     * is ended on the server. Both states use postValue, so if the main thread hasn't run between
     * them, observers see only CLOSED.
     */
    internal fun postMeetingError(meetingError: MeetingError) {
        this.errorEvent.postEvent(meetingError)
        meetingStateLiveData.postValue(ConnectionState.ERROR)
        closeMeeting(value = false)
    }

    private suspend fun addAttendee(
        code: String,
        displayName: String?,
        email: String?,
        isAuthorizedHost: Boolean,
        password: String?,
        connectAudio: Boolean,
    ): AttendantConnectionInfo? {
        // Only an HttpException becomes a posted error and a null result. Any other exception
        // propagates into connectAndJoin and its job.
        return try {
            meetingApiRepository.addAttendee(
                code,
                displayName,
                email,
                isAuthorizedHost,
                password,
                connectAudio
            )
        } catch (e: HttpException) {
            postError(e)
            null
        }
    }

    private suspend fun getMeetingInfo2(meetingSource: String?): MeetingJoinInfo? {
        return try {
            // A source matching the meeting code pattern is looked up as a code; anything else is
            // looked up as a shortcut URL.
            val meetingDetails = if (MeetingPatterns.meetingCodePattern().matcher(meetingSource)
                    .matches()
            ) {
                meetingApiRepository.getMeetingInfoByCode(meetingSource)
            } else {
                meetingApiRepository.getMeetingInfoByShortcutUrl(meetingSource)
            }
            if (meetingDetails.isSfuMeeting) {
                meetingDetails
            } else {
                // A non-SFU meeting is refused with MCU_MEETING, which carries its code.
                postMeetingError(
                    MeetingError(
                        MeetingError.MeetingErrorType.MCU_MEETING,
                        meetingDetails.meetingCode
                    )
                )
                null
            }
        } catch (exception: Exception) {
            // Catching Exception also catches coroutine cancellation, which postError drops
            // without posting, so a cancelled join just returns null.
            postError(exception)
            null
        }
    }

    /**
     * @return Boolean success indicator
     */
    private suspend fun startMeeting(
        meetingSource: String?,
        isHostLogin: Boolean
    ): Boolean {
        // Clears connecting at the start of each attempt; only the shortcut branch below sets it
        // true.
        startingMeeting.postValue(false)
        val meetingCode = meetingApiRepository.getActiveMeetingCode()
        val isMeetingCodeSource =
            MeetingPatterns.meetingCodePattern().matcher(meetingSource).matches()
        // Example with code source A: with no active meeting, one starts under A; with A active,
        // the join goes on; with B active, STARTING_SECOND_MEETING is posted carrying B and false
        // is returned. With a shortcut source, a code is created only when nothing is active.
        if (isMeetingCodeSource) {
            if (meetingCode == null) {
                meetingApiRepository.startNewMeeting(meetingSource)
            } else if (meetingCode != meetingSource) {
                postMeetingError(
                    MeetingError(
                        MeetingError.MeetingErrorType.STARTING_SECOND_MEETING,
                        meetingCode
                    )
                )
                return false
            }
        } else if (meetingCode == null) {
            if (isHostLogin) {
                startingMeeting.postValue(true)
            }
            meetingApiRepository.createNewMeetingCode()
        }
        return true
    }

    // The meeting screen's members (PagerMeetingViewModel).

    /**
     * The chosen layout: active talker or the grid. Held here, so every screen reading it sees the
     * same choice for the time the interactor lives.
     */
    private val activeTalkerMode = MutableLiveData(false)

    /**
     * Read when asked: the camera turned on prefers a front camera, and a front camera's self view
     * is mirrored.
     */
    override fun observeDefaultVideoMirrored(): LiveData<Boolean> =
        MutableLiveData(meetingRepository.getDevices().any { it.isFront })

    override fun observeMediaPermissions(): LiveData<PauseState> = meetingRepository.getAudioRoute()

    override fun observeLayoutRestriction(): LiveData<VideoMode> = meetingRepository.getDownLinkMode()

    override fun observeActiveTalkerMode(): LiveData<Boolean> = activeTalkerMode

    /**
     * postValue means readers of observeActiveTalkerMode see the change only after main-thread
     * dispatch, while the repository video flag is set right away.
     */
    override fun setActiveTalkerMode(enabled: Boolean) {
        activeTalkerMode.postValue(enabled)
        // The meeting then pages the active talker's video instead of the grid page's.
        setAutoSync(enabled)
    }

    /**
     * Recomputed whenever the selected device changes, which a device connecting or going away
     * causes.
     */
    override fun observeAudioSwitchAvailable(): LiveData<Boolean> =
        callConnectionRepository.selectedDevice.map2 { callConnectionRepository.availableDevices.size > 1 }

    override fun observeMeetingEvents(): LiveData<RecordingState> = meetingRepository.getMeetingAction()

    override fun observeMaxVideoFeedsReached(): LiveData<Boolean> = meetingRepository.isScreenSharing

    override fun observeMaxVideoFeeds(): LiveData<Int> = meetingRepository.getMaxVideoFeeds()

    override fun setCamera(cameraId: String?) {
        // The camera id is passed unchanged to the repository's setPassword.
        meetingRepository.setPassword(cameraId)
    }

    /**
     * Keys of the Data built in initialize for the log upload request; TAG_UPLOAD begins that
     * request's tag, with the file name appended.
     */
    companion object {
        private const val KEY_FILE_TO_UPLOAD = "file"
        private const val KEY_INFO_EMAIL = "email"
        private const val KEY_INFO_MEETING = "code"
        private const val KEY_INFO_ATTENDEE_NAME = "name"
        private const val KEY_INFO_ATTENDEE_ID = "attendee_id"
        private const val KEY_INFO_DSCP_ENABLED = "enable_dscp"
        private const val KEY_INFO_TRANSPORT_RELAY = "ice_transports_relay"
        private const val KEY_INFO_CELL_QUALITY = "video_quality_cellular"
        private const val KEY_INFO_WIFI_QUALITY = "video_quality_wifi"
        private const val KEY_MUTE_OTHERS_ENABLED = "can_mute_others"
        private const val KEY_AUTO_LOCK_ENABLED = "auto_lock_meeting"
        private const val KEY_UNMUTE_AUDIO_ENABLED = "can_unmute_audio"
        private const val KEY_SHARE_SCREEN_VIDEO_ENABLED = "can_share_screen_or_video"
        private const val KEY_UNMUTE_WEBCAM_ENABLED = "can_unmute_webcam"
        private const val KEY_IS_HOST = "is_host"
        private const val TAG_UPLOAD = "upload_"
    }
}
