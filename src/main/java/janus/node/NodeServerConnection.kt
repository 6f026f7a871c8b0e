/*
 * Keeps one attendee's signaling session with the meeting server over the socket and mirrors the
 * server's state to a single ConnectionListener. connect() first joins through
 * belmeVanServerConnection, stores the meeting code and login info, and registers this object as
 * the socket's state observer. When the socket reports STARTED, onSocketStateChanged binds a
 * handler object to each server event and then sends "authenticate". The attendee, join-request
 * and chat collections are shared with those handlers and pushed to the listener by the sync
 * methods. Media-link reports from notifyAudioConnectionState and notifyVideoConnectionState
 * either run their socket work at once or park it in pendingActions until the connected flag is
 * set. getJanusConnectionInfo needs connect() to have run first, because it reads meetingCode and
 * attendantInfo.
 */
package janus.node

import android.os.Bundle
import app.belmevan.BelmeVanServerConnection
import app.janus.MeetingModelMapper
import app.logging.LogManager
import app.video.codec.CodecType
import app.janus.model.ConnectionState
import app.meeting.model.Attendant
import app.meeting.model.AttendantChatHistoryRequestInfo
import app.meeting.model.AttendantId
import app.meeting.model.AttendantLoginInfo
import app.meeting.model.AttendeeDevicePermissions
import app.meeting.model.AttendeeEvent
import app.meeting.model.AttendeeId
import app.meeting.model.AttendeeJoinAvatar
import app.meeting.model.AttendeeJoinRequest
import app.meeting.model.AttendeeJoinRequestsArray
import app.meeting.model.AttendeeMute
import app.meeting.model.AttendeePartialProperty
import app.meeting.model.AttendeeReconnect
import app.meeting.model.FirebaseInfo
import app.meeting.model.SessionEndReason
import app.meeting.model.AudioUpdated
import app.meeting.model.BroadcastOptions
import app.meeting.model.ChatMessage
import app.meeting.model.ChatMessageToSend
import app.meeting.model.Content
import app.meeting.model.ContentInfo
import app.meeting.model.ContentShortInfo
import app.meeting.model.RecordingStatus
import app.meeting.model.ContentStatus
import app.meeting.model.CryptoInfo
import app.meeting.model.DenoiseLevel
import app.meeting.model.DevicePermissions
import app.meeting.model.DisableJoinRequest
import app.meeting.model.EmojiReactionRequest
import app.meeting.model.EnableE2EERequest
import app.meeting.model.FeatureList
import app.meeting.model.IceConnectionState
import app.meeting.model.JanusConnectionInfo
import app.meeting.model.JoinRequestMessage
import app.meeting.model.LockHostInfo
import app.meeting.model.MaxVideoFeed
import app.meeting.model.MaxVideoLimitExceed
import app.meeting.model.MeetingFull
import app.meeting.model.MeetingLocked
import app.meeting.model.MeetingSecuritySettings
import app.meeting.model.SessionState as MeetingState
import app.meeting.model.MeetingTitle
import app.meeting.model.MessageToWaitingRoom
import app.meeting.model.MicVolume
import app.meeting.model.MuteState
import app.meeting.model.NodeInitialPayload
import app.meeting.model.PhoneInfo
import app.meeting.model.Result
import app.meeting.model.AttendantIdInt as SaConnectionRequest
import app.meeting.model.SelfMute
import app.meeting.model.SendVideoToFs
import app.meeting.model.SendingChatMessage
import app.meeting.model.ScreenShareStatus
import app.meeting.model.AttendeeEmoji
import app.meeting.model.OverwriteRecordingState as ToggleRecording
import app.meeting.model.RecordingState
import app.meeting.model.VideoUpdated
import app.meeting.rtc.ConnectionObserver
import app.meeting.rtc.MeetingAnalytics
import app.meeting.rtc.OnceContinuation
import app.meeting2.CallState
import app.stats.MediaStats
import app.stats.StatsAudioDeviceInfo
import app.stats.StatsVideoDeviceInfo
import annotation.signaling.AnnotationIceCandidate
import annotation.signaling.AnnotationOfferResponse
import annotation.signaling.AnnotationSupportsState
import annotation.signaling.AnnotationSuspendState
import meeting.error2.MeetingActionException
import meeting.error2.MeetingException
import meeting.error2.MessageException
import org.webrtc.PeerConnection
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * Implements ConnectionObserver, so once connect() has passed this instance to
 * socketIo.setStateListener, socket state changes arrive in onSocketStateChanged. The socket,
 * mapper and belmeVan connection are all supplied by the caller.
 */
class NodeServerConnection(
    internal val socketIo: SocketIo,
    internal val socketMapper: MeetingModelMapper,
    private val belmeVanServerConnection: BelmeVanServerConnection,
) : ConnectionObserver {

    /**
     * Receives the state this connection reports. Every call is made through the nullable listener
     * field, so events raised while no listener is set are not delivered and are not replayed
     * later.
     */
    interface ConnectionListener {
        fun onStateChanged(state: CallState)
        fun onMeetingIdLoaded(url: String?)
        fun onServerInfoReceived(phoneInfo: PhoneInfo?)
        fun onMeetingStateChanged(state: MeetingState, error: MeetingException?)
        fun onAttendeeAdded(attendee: Attendant)
        fun onAttendeeRemoved(attendee: Attendant)
        fun onAudioStateChanged(reached: Boolean, limit: Int?)
        fun onDisconnected()
        fun onRetryRequested()
        fun onRecordingStatusChanged(state: RecordingState?)
        fun onChatMessagesChanged(messages: List<ChatMessage>)
        fun onChatMessageReceived(message: ChatMessage)
        fun onMeetingTitleChanged(title: MeetingTitle?)
        fun onSaSupportChanged(suspended: Boolean)
        fun onReset()
        fun onMeetingEnded()
        fun onSessionReset()
        fun onMeetingLockLoaded(enabled: Boolean)
        fun onMeetingLockedChanged(locked: MeetingLocked)
        fun onChatEnabledChanged(enabled: Boolean)
        fun onAttendeeLimitChanged(limit: Int?)
        fun onVideoPolicyChanged(enabled: Boolean)
        fun onFsDenoiseChanged(level: String?)
        fun onHostTokenChanged(token: String?)
        fun onAllowRecordingChanged(available: Boolean)
        fun onConnectingChanged(loading: Boolean)
        fun onEncryptionVerified(e2eeKey: String)
        fun onEncryptionEnabled(e2eeKey: String, salt: String)
        fun onAttendeesChanged(attendees: Set<Attendant>)
        fun onAttendeeUpdated(update: SessionEndReason?)
        fun onJoinRequestsChanged(requests: Set<AttendeeJoinRequest>)
        fun onConnectionReady(connected: Boolean)
        fun onJoinRequestDeclined(request: AttendeeJoinRequest)
        fun onUndeliveredChatMessages(messages: Collection<ChatMessageToSend>)
        fun onAttendeeLeft(message: String)
        fun onMuteStateChanged(muteState: MuteState)
        fun onJoinResult(success: Boolean)
        fun onSaOffer(offer: AnnotationOfferResponse)
        fun onNewIceCandidate(candidate: AnnotationIceCandidate)
        fun onMicEnabledChanged(enabled: Boolean)
        fun onContentChanged(content: Content?)
        fun onAttendeeRoleChanged(info: FirebaseInfo)
        fun onMeetingInfoLoaded(features: FeatureList?)
        fun onSecuritySettingsChanged(settings: MeetingSecuritySettings)
        fun onAttendeeLibraryListChanged(supported: Boolean)
        fun onAttendeeListRefreshed()
        fun onSessionInfoChanged(emoji: AttendeeEmoji)
        fun onError(error: MeetingActionException)
        fun onLatencyChanged(attendeeId: Long, slow: Boolean)
        fun onMeetingEvent(notice: ScreenShareStatus?)
    }

    /**
     * Replaced through setListener, or written directly by handlers in the same module.
     */
    internal var listener: ConnectionListener? = null
    /**
     * Set only through setConnectedState. While it is false, the jobs built in the notify methods
     * wait in pendingActions instead of emitting.
     */
    internal var connected = false
    /**
     * Set by suspendConnection and cleared by consumeReconnectPending, which makes it a one-shot
     * flag.
     */
    private var reconnectPending = false
    /**
     * Wall-clock milliseconds of the last DISCONNECTED or RECONNECTING socket state;
     * consumeReconnectPending compares it with a 20 s threshold.
     */
    private var lastDisconnectMillis: Long? = null
    /**
     * Assigned in connect(). Reading it earlier, as the STARTED branch and getJanusConnectionInfo
     * both do, throws UninitializedPropertyAccessException.
     */
    internal lateinit var meetingCode: String
    internal var attendantInfo: AttendantLoginInfo? = null
    /**
     * When null, neither initConnection nor reinitConnection asks the server for chat history.
     */
    private var chatHistoryRequest: AttendantChatHistoryRequestInfo? = null
    /**
     * The previous sample that sendStats sent, passed to the mapper's mergeStats together with the
     * next sample.
     */
    private var lastMediaStats: MediaStats? = null
    /**
     * The end time of the last sample sent. It starts at 0, so the first sample with end ≥ 10 000
     * is sent.
     */
    private var lastMediaStatsTime = 0L
    /**
     * When above zero, syncAttendees keeps this many generated copies of one attendee in the
     * attendee set.
     */
    private var expectedAttendeeCount = 0
    internal val logger = LogManager.getLogger("NodeServerConnection", "Node socket")
    internal var joinRequests = CopyOnWriteArraySet<AttendeeJoinRequest>()
    internal var attendees = CopyOnWriteArraySet<Attendant>()
    /**
     * Holds the generated copies that syncAttendees added to attendees, so it can find them and
     * remove them again.
     */
    private var pendingAttendees = CopyOnWriteArraySet<Attendant>()
    internal var chatMessages = CopyOnWriteArrayList<ChatMessage>()
    /**
     * Failed public chat messages wait here until sendUndeliveredChatMessages retries them in
     * order.
     */
    internal var undeliveredChatMessages = Collections.synchronizedList(mutableListOf<ChatMessageToSend>())
    /**
     * Deferred socket jobs, added only when connected is false.
     */
    internal val pendingActions = mutableListOf<() -> Unit>()
    /**
     * Default ack callback. Only a MessageException is turned into a USER_ACTION_FAILED error for
     * the listener. Other throwables and every result value are ignored.
     */
    internal val errorHandler: (Any?, Throwable?) -> Unit = { _, error ->
        if (error is MessageException) {
            listener?.onError(
                MeetingActionException(
                    MeetingActionException.ActionType.USER_ACTION_FAILED,
                    error,
                )
            )
        }
    }


    /**
     * Matches the string attendantId exactly, so callers that hold a numeric id convert it with
     * toString() first.
     */
    internal fun findAttendeeById(id: String): Attendant? {
        return attendees.find { it.attendantId == id }
    }

    /**
     * Marks the own entry, keeps the generated copies in line with expectedAttendeeCount, and then
     * pushes the whole set to the listener and to analytics.
     */
    internal fun syncAttendees() {
        val set = attendees
        // With no login info the key becomes the text "null", so no entry is marked unless an id
        // is literally "null".
        val currentId = attendantInfo?.attendantId.toString()
        val current = set.find { it.attendantId == currentId }
        // isCurrentUser is only ever set to true here, never reset to false.
        current?.isCurrentUser = true

        if (expectedAttendeeCount > 0) {
            // The set iterates in insertion order, so this is the first copy added. On the first
            // call the set is empty, lastId is null and the copies get built.
            val last = pendingAttendees.firstOrNull()
            val lastId = last?.numericId
            val found = if (lastId != null) {
                set.find { it.attendantId.toLongOrNull() == lastId }
            } else {
                null
            }

            // The copies are rebuilt when no attendee's parsed id equals the first copy's
            // numericId, when that attendee has video muted, when any copy has left the set, or
            // when the count changed. Otherwise the existing copies stay unchanged.
            if (found == null || found.isVideoMuted || !set.containsAll(pendingAttendees) || pendingAttendees.size != expectedAttendeeCount) {
                set.removeAll(pendingAttendees)
                pendingAttendees.clear()
                // Copies of another attendee fill the list up to the expected attendee count
                val template = set.find { !it.isCurrentUser && !it.isVideoMuted }
                if (template != null) {
                    for (i in 0 until expectedAttendeeCount) {
                        // attendantId is joined as a string, so template "42" with a count of 3
                        // yields "420", "421" and "422". Every copy keeps the template's numericId
                        // and maxPins.
                        val copy = template.copy(
                            attendantId = template.attendantId + i,
                            hasVideo = true,
                            hasAudio = false,
                        ).apply {
                            numericId = template.numericId
                            maxPins = template.maxPins
                        }
                        pendingAttendees.add(copy)
                    }
                    set.addAll(pendingAttendees)
                }
            }
        } else {
            // A count of zero removes every generated copy.
            attendees.removeAll(pendingAttendees)
            pendingAttendees.clear()
        }

        // The listener gets the live set, while analytics gets a list snapshot.
        listener?.onAttendeesChanged(set)
        MeetingAnalytics.listener?.onAttendeesUpdated(set.toList())
    }

    /**
     * The listener is notified on every call, even when the value does not change.
     */
    internal fun setConnectedState(value: Boolean) {
        connected = value
        listener?.onConnectionReady(value)
    }

    /**
     * INITIALIZING and UNKNOWN leave the connecting indicator as it is. Any other state reports
     * that connecting has ended.
     */
    internal fun updateMeetingState(state: MeetingState, error: MeetingException?) {
        if (state !in arrayOf(MeetingState.INITIALIZING, MeetingState.UNKNOWN)) {
            listener?.onConnectingChanged(false)
        }
        if (MeetingAnalytics.listener != null) {
            // Crash keys are written only while an analytics listener exists. A missing error is
            // stored as an empty string.
            MeetingAnalytics.setCrashKey("meeting_state", state.name)
            MeetingAnalytics.setCrashKey("meeting_state_error", error?.type?.name ?: "")
        }
        listener?.onMeetingStateChanged(state, error)
    }

    internal fun subscribeContentEvents(content: Content) {
        // Both handlers are bound to the given content, and each call registers them again.
        socketIo.on("content-playing", ContentShortInfo::class.java, RunningStateUpdater(this, content))
        socketIo.on("content-stopped", ContentShortInfo::class.java, StoppedStateUpdater(this, content))
    }

    internal fun syncJoinRequests() {
        listener?.onJoinRequestsChanged(joinRequests)
    }

    internal fun syncChatMessages() {
        listener?.onChatMessagesChanged(chatMessages)
    }

    internal fun updateContent(content: Content) {
        val state = content.status
        // A RUNNING or PAUSED status shows the content. Any other status clears it by passing
        // null.
        if (state == RecordingStatus.RUNNING || state == RecordingStatus.PAUSED) {
            listener?.onContentChanged(content)
        } else {
            listener?.onContentChanged(null)
        }
    }

    internal fun notifyServerNotice(notice: ScreenShareStatus) {
        listener?.onMeetingEvent(notice)
    }

    internal fun updateAttendee(attendant: Attendant) {
        // Removing first makes the new instance take the old one's place. CopyOnWriteArraySet.add
        // keeps the existing element when an equal one is already present.
        attendees.remove(attendant)
        attendees.add(attendant)
        syncAttendees()
    }

    /**
     * Asks the server for the annotation state. With a null reply nothing is reported.
     */
    fun subscribeSaEnabled() {
        socketIo.emitWithAck<AnnotationSuspendState>(
            "client-event",
            "sa-enabled",
            null,
            AnnotationSuspendState::class.java,
        ) { state, _ ->
            var enabled = true
            if (state != null && state.sharerSupportsAnnotation == true) {
                val flag = state.suspended
                if (flag != null) {
                    enabled = flag
                }
            }
            if (state != null) {
                listener?.onSaSupportChanged(enabled)
            }
        }
    }

    /**
     * Returns true when suspendConnection set the flag, or when the last recorded disconnect is
     * more than 20 s old. For a disconnect at time t, a call at t+25 000 ms returns true and a
     * call at t+5 000 ms returns false.
     */
    fun consumeReconnectPending(): Boolean {
        var result = reconnectPending
        if (!result) {
            val last = lastDisconnectMillis
            result = last != null && System.currentTimeMillis() - last > 20_000L
        }
        // Both markers are cleared, so a second call returns false until a new suspend or
        // disconnect happens.
        reconnectPending = false
        lastDisconnectMillis = null
        return result
    }

    /**
     * The listener is not notified here.
     */
    fun clearChatMessages() {
        chatMessages.clear()
        undeliveredChatMessages.clear()
    }

    fun connect(
        meetingUrl: String,
        meetingCode: String,
        attendantInfo: AttendantLoginInfo,
        attendantChatHistoryRequestInfo: AttendantChatHistoryRequestInfo,
    ) {
        // The joined state, STARTING and UNKNOWN are reported before the socket opens. The fields
        // are stored before socketIo.connect so that the STARTED branch can read meetingCode and
        // attendantInfo.
        belmeVanServerConnection.joinMeeting(meetingUrl, attendantInfo, meetingCode)
        listener?.onStateChanged(CallState.STARTING)
        updateMeetingState(MeetingState.UNKNOWN, null)
        this.meetingCode = meetingCode
        this.attendantInfo = attendantInfo
        this.chatHistoryRequest = attendantChatHistoryRequestInfo
        // Must come before socketIo.connect, or the early state changes would not reach
        // onSocketStateChanged.
        socketIo.setStateListener(this)
        socketIo.connect(meetingUrl)
    }

    /**
     * Sends the wanted state explicitly, whereas toggleRecording sends no payload.
     */
    fun setRecording(enabled: Boolean) {
        socketIo.emitWithAck<Any>(
            "client-event",
            "toggle-recording",
            ToggleRecording(enabled),
            Any::class.java,
            errorHandler,
        )
    }

    fun setJoinRequestsDisabled(disabled: Boolean) {
        // true asks the server to stop join requests. false instead sends join-requests-declined
        // for a snapshot of every request held now. In both cases joinRequests is not modified
        // here.
        if (disabled) {
            socketIo.emitWithAck<DisableJoinRequest>(
                "client-event",
                "disable-join-requests",
                DisableJoinRequest(true),
                DisableJoinRequest::class.java,
                UserActionResultCallback(this),
            )
        } else {
            val requests = joinRequests.toTypedArray()
            socketIo.emitWithAck<Result>(
                "client-event",
                "join-requests-declined",
                AttendeeJoinRequestsArray(requests),
                Result::class.java,
            ) { result, error ->
                errorHandler(result, error)
            }
        }
    }

    /**
     * On a successful ack, the held request with the same id and email is reported as declined
     * before it is removed. If no such request is held, the listener is not told.
     */
    fun declineJoinRequest(id: String?, email: String) {
        socketIo.emitWithAck<Result>(
            "client-event",
            "join-request-declined",
            AttendeeJoinRequest(id, email),
            Result::class.java,
        ) { result, error ->
            errorHandler(result, error)
            error?.printStackTrace()
            if (result != null && result.success) {
                val match = joinRequests.find { it.id == id && it.emailAddress == email }
                if (match != null) {
                    listener?.onJoinRequestDeclined(match)
                    joinRequests.remove(match)
                    syncJoinRequests()
                }
            }
        }
    }

    fun disableMeetingEncryption() {
        socketIo.emitWithAck<Result>(
            "client-event",
            "disable-meeting-encryption",
            null,
            Result::class.java,
        ) { result, error ->
            if (error != null || result?.success == false) {
                listener?.onError(with(socketMapper) { result.toValidationResult() })
            }
        }
    }

    /**
     * Optionally broadcasts end-meeting, sends client-end with the own id, and disconnects before
     * clearing local state.
     */
    fun endMeeting(notify: Boolean) {
        if (notify) {
            socketIo.emit("end-meeting")
        }
        attendantInfo?.let { info ->
            socketIo.emit("client-end", AttendeeId(info.attendantId))
        }
        socketIo.disconnect()
        listener?.onStateChanged(CallState.IDLE)
        updateMeetingState(MeetingState.UNKNOWN, null)
        attendees.clear()
        chatMessages.clear()
        undeliveredChatMessages.clear()
        joinRequests.clear()
        // With attendees cleared there is no template left, so the listener receives an empty set
        // even when expectedAttendeeCount is above zero.
        syncAttendees()
        setConnectedState(false)
        // Resetting the time lets the first stats sample of a later session be sent at once.
        lastMediaStatsTime = 0L
        lastMediaStats = null
        belmeVanServerConnection.disconnect()
    }

    /**
     * Sends the derived hash value and the salt, never e2eeKey itself. The key reaches only the
     * listener, and only on success.
     */
    fun enableMeetingEncryption(e2eeKey: String, salt: String) {
        val hash = socketMapper.deriveKey(e2eeKey, salt)
        val hashValue = hash?.hash
        // When the mapper returns no hash value, nothing is sent and the listener hears nothing.
        if (hashValue != null) {
            val request = EnableE2EERequest(hashValue, salt)
            socketIo.emitWithAck<Result>(
                "client-event",
                "enable-meeting-encryption",
                request,
                Result::class.java,
            ) { result, error ->
                if (error == null && result != null && result.success) {
                    listener?.onEncryptionEnabled(e2eeKey, salt)
                } else {
                    listener?.onError(with(socketMapper) { result.toValidationResult() })
                }
            }
        }
    }

    fun getListener(): ConnectionListener? = listener

    /**
     * Needs attendantInfo, which throws MessageException when missing, and meetingCode. It waits
     * at most 10 s for the initial-payload ack, and a TimeoutCancellationException propagates to
     * the caller.
     */
    suspend fun getJanusConnectionInfo(): JanusConnectionInfo {
        val info = attendantInfo ?: throw MessageException("empty attendantLoginInfo")
        val payload = withTimeout(10_000L) {
            suspendCancellableCoroutine<Any?> { cont ->
                val once = OnceContinuation(cont)
                val event = "initial-payload"
                val callback: (Any?, Throwable?) -> Unit = { result, error ->
                    if (result == null) {
                        once.resumeWithException(error ?: MessageException("empty $event result"))
                    } else {
                        once.resume(result)
                    }
                }
                if (event == null) {
                    callback(null, MessageException("Empty message"))
                } else {
                    socketIo.emitWithAck(
                        "client-event",
                        event,
                        null,
                        NodeInitialPayload::class.java,
                        callback,
                    )
                }
            }
        } as NodeInitialPayload

        // The payload fields reach the listener before the connection info is built. Missing
        // booleans default to true.
        MeetingAnalytics.listener?.setCodec(payload.sfuPayload?.videoCodec)
        listener?.onServerInfoReceived(payload.phoneInfo)
        listener?.onMeetingIdLoaded(payload.attendeeLoginUrl)
        listener?.onMeetingInfoLoaded(payload.featureList)
        listener?.onMeetingLockLoaded(payload.meetingReactionsOn ?: true)
        listener?.onFsDenoiseChanged(payload.denoiseSettingValue)
        listener?.onHostTokenChanged(payload.sfuPayload?.meetingCryptoKeySalt)
        listener?.onChatEnabledChanged(payload.meetingPrivateChatEnabled ?: true)
        listener?.onAttendeeLimitChanged(payload.e2eeMaxUsers)
        listener?.onAllowRecordingChanged(payload.e2eeAvailable ?: true)

        val meetingCode = this.meetingCode
        val email = info.attendantEmail.trim()
        val userName = info.attendantName.trim()
        val janusUrl = "wss://" + payload.phoneInfo.server + "/8188"
        val janusServer = payload.phoneInfo.server
        // For a conference user id 7 the callee becomes "1_firebird_7".
        val callee = "1_firebird_" + payload.phoneInfo.phoneConferenceUserID
        val conferenceUserId = payload.phoneInfo.phoneConferenceUserID
        val attendantId = info.attendantId
        val attendeeId = info.attendantLoginId
        // A missing pin becomes an empty string.
        val videoRoomPin = payload.sfuPayload?.videoRoomPin ?: ""

        // Missing credentials and usernames become empty strings, and a missing list becomes an
        // empty list.
        val iceServers = payload.iceServers?.let { servers ->
            servers.map { server ->
                PeerConnection.IceServer.builder(server.url)
                    .setPassword(server.credential ?: "")
                    .setUsername(server.username ?: "")
                    .createIceServer()
            }
        } ?: emptyList()

        val codec = payload.sfuPayload?.videoCodec?.let { raw ->
            try {
                // Uppercasing with Locale.ROOT keeps the match independent of the device locale.
                // An unknown name makes valueOf throw, the exception is caught, and the codec
                // falls back to VP8, as it does when no codec is given.
                CodecType.valueOf(raw.uppercase(Locale.ROOT))
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                null
            }
        } ?: CodecType.VP8

        // The same salt value is also passed to onHostTokenChanged above.
        val token = payload.sfuPayload?.meetingCryptoKeySalt
        // Only the exact value "host" counts as host.
        val host = info.attendantType == "host"
        val result = JanusConnectionInfo(
            email,
            userName,
            janusUrl,
            janusServer,
            callee,
            conferenceUserId,
            attendantId,
            attendeeId,
            videoRoomPin,
            iceServers,
            codec,
            meetingCode,
            token,
            host,
        )
        // Called only after the result is built. The URL passed can be null.
        belmeVanServerConnection.sendSdpOffer(payload.msgflowService?.url)
        return result
    }

    fun kickAttendee(id: String) {
        socketIo.emitWithAck<Any>(
            "client-event",
            "kick-attendee",
            AttendantId(id),
            Any::class.java,
            errorHandler,
        )
    }

    fun muteAllAudio() {
        socketIo.emitWithAck<Any>(
            "client-event",
            "audio-mute-all",
            null,
            Any::class.java,
            errorHandler,
        )
    }

    fun notifyAudioConnectionState(
        state: ConnectionState,
        isMicMuted: Boolean,
        isVideoMuted: Boolean,
        level: Int,
        flag: Boolean,
    ) {
        logger.debug(
            "notifyAudioConnectionState $state isMicMuted = $isMicMuted isVideoMuted = $isVideoMuted",
        )
        // Only connecting, connected and disconnected groups are reported to the server. Other
        // states send no connectivity update.
        val connectivity = when (state) {
            ConnectionState.CONNECTING, ConnectionState.RECONNECTING -> IceConnectionState.ConnectionState.CONNECTING
            ConnectionState.CONNECTED, ConnectionState.RECONNECTED -> IceConnectionState.ConnectionState.CONNECTED
            ConnectionState.DISCONNECTED -> IceConnectionState.ConnectionState.DISCONNECTED
            else -> null
        }
        if (connectivity != null) {
            socketIo.emit("attendee-connectivity-updated", IceConnectionState(connectivity))
        }

        when (state) {
            ConnectionState.CONNECTED -> {
                // initConnection runs first, followed by the own mute state, the mic volume and,
                // when video is on, a video unmute.
                val job: () -> Unit = {
                    initConnection()
                    updateLocalAudio(isMicMuted, flag)
                    setMicVolume(level)
                    if (!isVideoMuted) {
                        socketIo.emit("sfu-video-mute", false)
                    }
                }
                // Until connected is set, the whole job waits in pendingActions.
                if (connected) job() else pendingActions.add(job)
            }

            // A reconnect does not rerun initConnection. reinitConnection resends only part of it.
            ConnectionState.RECONNECTED -> {
                setConnectedState(true)
                reinitConnection(isMicMuted, isVideoMuted)
            }

            ConnectionState.DISCONNECTED, ConnectionState.ERROR -> setConnectedState(false)
            else -> {}
        }
    }

    fun sendStats(mediaStats: MediaStats) {
        // Samples come at most every 10 000 ms by end time. After one sent at 50 000, a sample
        // ending at 58 000 is dropped and one ending at 60 000 is sent. Dropped samples are not
        // merged.
        if (mediaStats.end - lastMediaStatsTime >= 10_000L) {
            socketIo.emit("attendee-mediastats", with(socketMapper) { lastMediaStats.mergeStats(mediaStats) })
            belmeVanServerConnection.sendStats(mediaStats)
            lastMediaStatsTime = mediaStats.end
            lastMediaStats = mediaStats
        }
    }

    /**
     * Sends one message per other attendee. Entries whose ids do not parse as Long are skipped.
     */
    fun sendOrientationChange() {
        attendees
            .filter { !it.isCurrentUser }
            .mapNotNull { it.attendantId.toLongOrNull() }
            .forEach { target ->
                socketIo.emit(
                    "attendee-message",
                    AttendeeEvent("orientationchange", target),
                )
            }
    }

    fun notifyVideoConnectionState(state: ConnectionState) {
        logger.debug("notifyVideoConnectionState $state")
        when (state) {
            // The unmute is deferred in pendingActions while connected is false.
            ConnectionState.CONNECTED, ConnectionState.RECONNECTED -> {
                val job: () -> Unit = {
                    logger.debug("updating video mute options in state $state")
                    socketIo.emit("sfu-video-mute", false)
                }
                if (connected) job() else pendingActions.add(job)
            }

            // Video is marked muted on the server whenever the video link drops, fails or closes
            // (a camera turned off disposes the publisher).
            ConnectionState.DISCONNECTED, ConnectionState.ERROR, ConnectionState.CLOSED, ConnectionState.DISPOSED -> {
                socketIo.emit("sfu-video-mute", true)
            }

            else -> {}
        }
    }

    fun notifySlowLink(latency: Long, level: Int) {
        // The attendee set includes the own entry and any generated copies, so two entries send
        // the event and three do not.
        if (attendees.size == 2) {
            socketIo.emit("attendee-message", AttendeeEvent("slowlink", latency, null, null, level))
        }
    }

    /**
     * Reports a lock wait that ran out as an ERROR meeting state with MEETING_LOCKED.
     */
    fun onUnlockTimeout() {
        logger.warn("Unlock await timed out")
        updateMeetingState(
            MeetingState.ERROR,
            MeetingException(MeetingException.ErrorType.MEETING_LOCKED),
        )
    }

    override fun onSocketStateChanged(state: CallState) {
        // The listener and analytics see every socket state before any state-specific handling.
        listener?.onStateChanged(state)
        MeetingAnalytics.listener?.onNodeStateChanged(state)
        when (state) {
            CallState.STARTED -> {
                // Each handler is registered before authenticate is emitted, so the events that
                // answer authentication already have a receiver. Each handler is built around this
                // instance.
                socketIo.on("fs-connection-complete", Any::class.java, CallbackFlushHandler(this))
                socketIo.on("send-video-to-fs", SendVideoToFs::class.java, ScreenShareHandler(this))
                socketIo.on("meeting-state", MeetingState::class.java, MeetingStateHandler(this))
                socketIo.on("user-already-exists", Any::class.java, UserExistsErrorHandler(this))
                socketIo.on("meeting-full", MeetingFull::class.java, MeetingFullHandler(this))
                socketIo.on("session-completed", String::class.java, MeetingEndedHandler(this))
                socketIo.on("meeting-locked-v2", LockHostInfo::class.java, MeetingLockHandler(this))
                socketIo.on("join-request-declined", String::class.java, LockedErrorHandler(this))
                socketIo.on("attendee-kicked", String::class.java, KickedHandler(this))
                socketIo.on("meeting-locked-updated", MeetingLocked::class.java, LockUpdateHandler(this))
                socketIo.on("recording-status", RecordingState::class.java, MediaEventHandler(this))
                socketIo.on("chat-message", ChatMessage::class.java, ParticipantJoinHandler(this))
                socketIo.on("mute-state-updated", MuteState::class.java, MessageHandler(this))
                socketIo.on("max-video-feed-reached", MaxVideoFeed::class.java, RoomStatusHandler(this))
                socketIo.on("below-max-video-feed", String::class.java, ConnectionLostHandler(this))
                socketIo.on("max-video-limit-reached", MaxVideoLimitExceed::class.java, SessionEndHandler(this))
                socketIo.on("meeting-title-updated", MeetingTitle::class.java, DeviceChangeHandler(this))
                socketIo.on("only-one-web-attendee", Any::class.java, SingleUserModeHandler(this))
                socketIo.on("reset-only-one-web-attendee", Any::class.java, ClearRoomModeHandler(this))
                socketIo.on("host-inactive", Any::class.java, HostInactiveHandler(this))
                socketIo.on("host-active", Any::class.java, ClearStateHandler(this))
                socketIo.on("security-settings-updated", MeetingSecuritySettings::class.java, ItemHandler(this))
                socketIo.on("muted-with-echo", Any::class.java, RefreshHandler(this))
                socketIo.on("firebase-info", Map::class.java, MeetingInfoHandler(this))
                socketIo.on("meetingReactionsOn-updated", Boolean::class.java, MuteStateHandler(this))
                socketIo.on("e2ee-enabled", CryptoInfo::class.java, HostStatusHandler(this))
                socketIo.on("e2ee-disabled", Any::class.java, ClearSelectionHandler(this))
                socketIo.on("notify-meeting-chat-messages-cleared", Any::class.java, ClearAttendantsHandler(this))
                socketIo.on("attendee-partial-property", AttendeePartialProperty::class.java, PropertyChangeHandler(this))
                socketIo.on("add-attendee", Attendant::class.java, AttendantUpdateHandler(this))
                socketIo.on("remove-attendee", Attendant::class.java, AttendantRemovedHandler(this))
                socketIo.on("attendee-partial", Attendant::class.java, AttendantRefreshHandler(this))
                socketIo.on("audio-updated", AudioUpdated::class.java, AttendantStateHandler(this))
                socketIo.on("video-updated", VideoUpdated::class.java, AttendantLevelHandler(this))
                socketIo.on("join-request", AttendeeJoinRequest::class.java, AttendantAddedHandler(this))
                socketIo.on("join-request-canceled", AttendeeJoinRequest::class.java, AttendantRemoveHandler(this))
                socketIo.on("message-to-waiting-room", MessageToWaitingRoom::class.java, ChatMessageHandler(this))
                socketIo.on("join-request-avatar", AttendeeJoinAvatar::class.java, JoinAvatarHandler(this))
                socketIo.on("content-initiating", ContentInfo::class.java, ContentInfoHandler(this))
                socketIo.on("content-status", ContentStatus::class.java, StatusUpdateHandler(this))
                socketIo.on("sa-suspend", String::class.java, OnDataTrueHandler(this))
                socketIo.on("sa-continue", String::class.java, OnDataFalseHandler(this))
                socketIo.on("sa-offer-created", AnnotationOfferResponse::class.java, ConfigHandler(this))
                socketIo.on("sa-new-ice-candidate", AnnotationIceCandidate::class.java, UpdateHandler(this))
                socketIo.on("sa-sharer-supports-annotation", AnnotationSupportsState::class.java, MuteHandler(this))
                socketIo.on("attendee-message", AttendeeEvent::class.java, CommandHandler(this))
                updateMeetingState(MeetingState.INITIALIZING, null)
                // Sends the code and login info stored by connect().
                socketIo.emitMessage("authenticate", meetingCode, attendantInfo)
            }

            CallState.DISCONNECTED -> {
                // DISCONNECTED also clears the connected flag. RECONNECTING only stamps the time,
                // so consumeReconnectPending measures from the later of the two.
                setConnectedState(false)
                lastDisconnectMillis = System.currentTimeMillis()
            }

            CallState.RECONNECTING -> {
                lastDisconnectMillis = System.currentTimeMillis()
            }

            else -> {}
        }
    }

    /**
     * Unlike acceptJoinRequest, this leaves joinRequests unchanged.
     */
    fun acceptAllJoinRequests() {
        val requests = joinRequests.toTypedArray()
        socketIo.emitWithAck<Result>(
            "client-event",
            "join-requests-accepted",
            AttendeeJoinRequestsArray(requests),
            Result::class.java,
        ) { result, error ->
            errorHandler(result, error)
        }
    }

    fun playKnockSound() {
        socketIo.emit("play-knock-sound")
    }

    /**
     * On success it removes the request equal to a new AttendeeJoinRequest(id, email), whereas
     * declineJoinRequest looks the request up field by field.
     */
    fun acceptJoinRequest(id: String?, email: String) {
        val request = AttendeeJoinRequest(id, email)
        socketIo.emitWithAck<Result>(
            "client-event",
            "join-request-accepted",
            request,
            Result::class.java,
        ) { result, error ->
            errorHandler(result, error)
            error?.printStackTrace()
            if (result != null && result.success) {
                joinRequests.remove(request)
                syncJoinRequests()
            }
        }
    }

    /**
     * Announces the reconnect with the own email, or an empty string when there is no login info,
     * and updates the own self-mute flag. It then re-requests content status, the attendee list,
     * chat history and security settings. Broadcast options, device permissions, recording status,
     * video-feed state and device stats are not resent.
     */
    fun reinitConnection(isAudioMuted: Boolean, isVideoMuted: Boolean) {
        logger.debug("reinit connection")
        val email = attendantInfo?.attendantEmail ?: ""
        socketIo.emit("attendee-socket-reconnected", AttendeeReconnect(email, isAudioMuted, isVideoMuted))
        attendantInfo?.let { info ->
            val key = info.attendantId.toString()
            findAttendeeById(key)?.let { attendant ->
                attendant.isSelfMuted = isAudioMuted
                syncAttendees()
            }
        }
        socketIo.emit("retrieve-content-status", null)
        socketIo.emitWithAck("client-event", "attendee-list", null, Array<Attendant>::class.java, AttendantListCallback(this))
        chatHistoryRequest?.let { request ->
            socketIo.emitWithAck<Array<ChatMessage>>("client-event", "chat-history", request, Array<ChatMessage>::class.java, RoomListLoadCallback(this))
        }
        socketIo.emitWithAck<MeetingSecuritySettings>("client-event", "retrieve-meeting-security-settings", null, MeetingSecuritySettings::class.java, StateUpdateErrorHandler(this))
    }

    /**
     * Sets the flag, so the next consumeReconnectPending returns true, and then restarts both the
     * socket and the belmeVan connection.
     */
    fun suspendConnection() {
        reconnectPending = true
        socketIo.reconnect()
        belmeVanServerConnection.connect()
    }

    /**
     * The id is wrapped in the type imported under the alias SaConnectionRequest.
     */
    fun requestSaConnection(attendeeId: Int) {
        socketIo.emitWithAck(
            "client-event",
            "sa-request-connection",
            SaConnectionRequest(attendeeId),
            Any::class.java,
            errorHandler,
        )
    }

    /**
     * Returns true whenever the message needs no retry: when it was sent, or when a private
     * message failed and was reported. It returns false only for a public message that was not
     * sent. A 10 s timeout counts as not sent, and an error resumed from the ack is thrown to the
     * caller.
     */
    suspend fun sendChatMessage(message: ChatMessageToSend, useUndeliveredQueue: Boolean): Boolean {
        val failureType = MeetingActionException.ActionType.PRIVATE_MESSAGE_SEND_FAILED
        val isPrivate = message.attendee != null
        // A private recipient must be found in attendees by string id, or the message is reported
        // as failed without being sent.
        if (isPrivate && findAttendeeById(message.attendee.toString()) == null) {
            listener?.onError(MeetingActionException(failureType, null, message.attendeeName))
            return true
        }
        val request = SendingChatMessage(
            false,
            isPrivate,
            message.message,
            message.attendee,
        )
        val sent = try {
            withTimeout(10_000L) {
                suspendCancellableCoroutine<Any?> { cont ->
                    val once = OnceContinuation(cont)
                    val event = "send-chat"
                    socketIo.emitWithAck(
                        "client-event",
                        event,
                        request,
                        Boolean::class.java,
                    ) { result, error ->
                        if (result == null) {
                            once.resumeWithException(error ?: MessageException("empty $event result"))
                        } else {
                            once.resume(result)
                        }
                    }
                }
            } as Boolean
        } catch (e: TimeoutCancellationException) {
            false
        }
        logger.info((if (sent) "Sent" else "Failed to send") + " " + message)
        if (!sent) {
            if (isPrivate) {
                listener?.onError(MeetingActionException(failureType, null, message.attendeeName))
                return true
            }
            // A failed public message is queued only when the caller asks for it. The listener
            // then receives the live queue.
            if (useUndeliveredQueue) {
                undeliveredChatMessages.add(message)
                listener?.onUndeliveredChatMessages(undeliveredChatMessages)
            }
        }
        return sent
    }

    /**
     * Emits any event name with any payload, with no ack.
     */
    fun sendRawEvent(request: String, data: Any?) {
        socketIo.emit(request, data)
    }

    fun updateAttendeeReaction(reaction: String) {
        socketIo.emitWithAck(
            "client-event",
            "attendee-reaction-updated",
            EmojiReactionRequest(reaction),
            EmojiReactionRequest::class.java,
            errorHandler,
        )
    }

    suspend fun sendJoinMessage(text: String?): Boolean {
        // Any exception, including the 10 s timeout, is turned into Result(false). The listener
        // hears the outcome either way.
        val response = try {
            withTimeout(10_000L) {
                suspendCancellableCoroutine<Any?> { cont ->
                    val once = OnceContinuation(cont)
                    val event = "message-to-waiting-room"
                    val callback: (Any?, Throwable?) -> Unit = { result, error ->
                        if (result == null) {
                            once.resumeWithException(error ?: MessageException("empty $event result"))
                        } else {
                            once.resume(result)
                        }
                    }
                    if (event == null) {
                        callback(null, MessageException("Empty message"))
                    } else {
                        socketIo.emitWithAck(
                            "client-event",
                            event,
                            JoinRequestMessage(text),
                            Result::class.java,
                            callback,
                        )
                    }
                }
            } as Result
        } catch (e: Exception) {
            e.printStackTrace()
            Result(false)
        }
        listener?.onJoinResult(response.success)
        return response.success
    }

    suspend fun sendUndeliveredChatMessages() {
        // Drains the queue from the head and returns at once when it is empty.
        var next = undeliveredChatMessages.firstOrNull() ?: return
        // Passes false so that a failed retry is not queued a second time. With queue [a, b]: a is
        // sent and removed; if b then fails, the loop ends and b stays at the head.
        while (sendChatMessage(next, false)) {
            MeetingAnalytics.logEvent("Mobile App - Meeting Chat - Send delayed message", Bundle())
            undeliveredChatMessages.remove(next)
            val following = undeliveredChatMessages.firstOrNull()
            listener?.onUndeliveredChatMessages(undeliveredChatMessages)
            next = following ?: return
        }
    }

    fun setAttendeeAudio(id: String) {
        socketIo.emitWithAck<Any>(
            "client-event",
            "set-attendee-audio",
            AttendeeMute(id),
            Any::class.java,
            errorHandler,
        )
    }

    /**
     * The listener is told the new level only when the ack has no error. Otherwise errorHandler
     * decides what to report.
     */
    fun setFsDenoise(level: String) {
        socketIo.emitWithAck<Any>(
            "client-event",
            "fs-denoise",
            DenoiseLevel(level),
            Any::class.java,
        ) { result, error ->
            if (error == null) {
                listener?.onFsDenoiseChanged(level)
            } else {
                errorHandler(result, error)
            }
        }
    }

    fun setListener(listener: ConnectionListener?) {
        this.listener = listener
    }

    fun setMeetingLocked(locked: Boolean) {
        socketIo.emitWithAck<Any>(
            "client-event",
            "set-meeting-locked",
            MeetingLocked(locked, true),
            Any::class.java,
        ) { result, error ->
            if (error != null) {
                // On error the opposite lock state is reported so that the listener can revert. A
                // success triggers no listener call here.
                listener?.onMeetingLockedChanged(MeetingLocked(!locked))
            }
            errorHandler(result, error)
        }
    }

    fun updateSecuritySettings(settings: MeetingSecuritySettings) {
        // Any error is reported, not only a MessageException, as SECURITY_SETTINGS_UPDATE.
        socketIo.emitWithAck<Any>(
            "client-event",
            "update-security-settings",
            settings,
            Any::class.java,
        ) { _, error ->
            if (error != null) {
                listener?.onError(
                    MeetingActionException(
                        MeetingActionException.ActionType.SECURITY_SETTINGS_UPDATE,
                        error,
                    )
                )
            }
        }
    }

    fun updateMeetingTitle(title: String) {
        socketIo.emitWithAck<Any>(
            "client-event",
            "meeting-title-updated",
            MeetingTitle(title),
            Any::class.java,
            errorHandler,
        )
    }

    /**
     * Tells the server the own mic's state also before the attendee list has arrived (the join's
     * first state comes then); the own list entry follows once it is there. Always returns true.
     */
    fun updateLocalAudio(isMuted: Boolean, flag: Boolean): Boolean {
        attendantInfo?.let { info ->
            val key = info.attendantId.toString()
            // A non-numeric own id is sent as null. The same event name is also used as a
            // client-event by setAttendeeAudio.
            socketIo.emit("set-attendee-audio", SelfMute(key.toIntOrNull(), isMuted, flag))
            findAttendeeById(key)?.let { attendant ->
                attendant.isSelfMuted = isMuted
                syncAttendees()
            }
        }
        return true
    }

    fun setMicVolume(level: Int) {
        socketIo.emit("fs-set-mic-volume", MicVolume(level))
    }

    /**
     * Applying the count calls syncAttendees at once.
     */
    fun setExpectedAttendeeCount(count: Int) {
        expectedAttendeeCount = count
        syncAttendees()
    }

    fun toggleRecording() {
        socketIo.emitWithAck<Any>(
            "client-event",
            "toggle-recording",
            null,
            Any::class.java,
            errorHandler,
        )
    }

    fun compareCryptoKeyHash(e2eeKey: String, salt: String?) {
        // Sends the whole derived hash object, unlike enableMeetingEncryption, which sends the
        // hash field and the salt. The salt may be null. A failed or null ack is mapped into an
        // error for the listener.
        val hash = socketMapper.deriveKey(e2eeKey, salt)
        if (hash != null) {
            socketIo.emitWithAck<Result>(
                "client-event",
                "compare-meeting-crypto-key-hash",
                hash,
                Result::class.java,
            ) { result, error ->
                if (error == null && result != null && result.success) {
                    listener?.onEncryptionVerified(e2eeKey)
                } else {
                    listener?.onError(with(socketMapper) { result.toValidationResult() })
                }
            }
        }
    }

    /**
     * Runs once per first connection, from the CONNECTED job in notifyAudioConnectionState.
     */
    private fun initConnection() {
        logger.debug("initConnection. updating broadcast options")
        socketIo.emit("set-broadcast-option", BroadcastOptions())
        // The permission values are fixed in the code and are not read from the device.
        socketIo.emit(
            "attendee-device-permissions-updated",
            AttendeeDevicePermissions(
                DevicePermissions(true, true),
                AttendeeDevicePermissions.Devices("mic", "camera"),
                true,
                true,
            ),
        )

        socketIo.emit("retrieve-content-status")
        // The reply is handled by RoomStatusCallback, while later pushes of the same event go to
        // the handler registered on STARTED.
        socketIo.emitWithAck(
            "client-event",
            "max-video-feed-reached",
            null,
            MaxVideoFeed::class.java,
            RoomStatusCallback(this),
        )

        // Recording status is queried only when login info is present.
        attendantInfo?.let { info ->
            val id = info.attendantId.toString()
            socketIo.emitWithAck(
                "client-event",
                "query-recording-status",
                AttendantId(id),
                RecordingState::class.java,
                ErrorHandler(this),
            )
        }

        // Sends two device-info objects on the stats event before any stats sample is sent.
        socketIo.emit("attendee-mediastats", StatsAudioDeviceInfo())
        socketIo.emit("attendee-mediastats", StatsVideoDeviceInfo())
        socketIo.emitWithAck(
            "client-event",
            "attendee-list",
            null,
            Array<Attendant>::class.java,
            AttendantListCallback(this),
        )

        chatHistoryRequest?.let { request ->
            socketIo.emitWithAck<Array<ChatMessage>>(
                "client-event",
                "chat-history",
                request,
                Array<ChatMessage>::class.java,
                RoomListLoadCallback(this),
            )
        }

        socketIo.emitWithAck<MeetingSecuritySettings>(
            "client-event",
            "retrieve-meeting-security-settings",
            null,
            MeetingSecuritySettings::class.java,
            StateUpdateErrorHandler(this),
        )
        // No payload is sent. A handler for the same event name was registered in
        // onSocketStateChanged.
        socketIo.emit("firebase-info")
    }
}
