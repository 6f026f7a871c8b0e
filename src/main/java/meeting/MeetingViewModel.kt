/*
 * Contract for a single meeting session: LiveData streams report connection, participants, chat,
 * recording and settings, and plain methods send commands and settings back. Most members must be
 * implemented. Many Java-named members, though, have default bodies that only return another
 * property or forward to another method, so overriding the target also changes its alias.
 * setAppVisible, processIntent, leaveMeeting, checkPasscode and leave suspend and need a
 * coroutine. isProgress, isShowControls and getMediatorState hand out writable LiveData, so
 * callers outside the implementation can set their values.
 */
package meeting

import android.content.Intent
import android.util.Size
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.chat.ChatMessage
import app.events.AnnotationEvent
import app.events.StrokeRequest
import app.meeting.model.IceConnectionState
import app.media.CameraItem
import app.meeting.control.ParticipantLimit
import app.meeting.model.FeatureList
import app.meeting.model.SessionEndReason
import app.meeting.model.VideoQuality
import app.meeting.model.MuteState as SpeakerMuteState
import app.meeting.model2.RecordingState
import app.settings.DenoiseSetting
import app.video.codec.CodecType
import app.video.filter.VideoFilterType
import app.video.VideoMode
import app.video3.PauseReason
import app.video3.PauseState
import app.chat.ChatRecipient
import app.dialog.Emoji
import app.chat.UndeliveredChatMessage
import app.feedback.domain.CallRatingData
import app.firebase.FirebaseInfo
import app.meeting.error.MeetingError
import app.meeting.error.MeetingFailureException
import app.meeting.model.AttendantLoginInfo
import app.meeting.model.MeetingSecuritySettings
import app.meeting.model2.ConnectionState
import app.meeting.model2.EmojiReaction
import app.meeting.model2.MeetingJoinInfo
import app.meeting.model2.MuteAction
import app.meeting.model2.ScreenShareInfo
import app.meeting.model2.VideoData
import app.meeting.model3.MuteState
import app.meeting.settings.RalvoTor
import app.meeting2.AnnotationNotification
import app.meeting2.AttendeeNotification
import app.stats.MediaStats
import app.util.event.Event
import model.AttendantConnectionInfo
import model.Attendee
import model.AttendeeJoinRequest

/**
 * One meeting's connection and state (the "call service helper" the interactors drive). Kotlin
 * form of the Java interface, whose Continuation members Kotlin can neither override nor call as
 * suspend functions.
 */
interface MeetingViewModel {

    /**
     * getMeetingState returns the same type, but no default ties it to this property, so
     * implementations supply both.
     */
    val meetingStatus: LiveData<ConnectionState>

    /** Errors reported by the connection; null clears. */
    val meetingErrors: LiveData<MeetingError?>

    /** Emits once the signed-in user's data is known. */
    val userResult: LiveData<Unit>

    /**
     * Uses model3's MuteState; the model package's MuteState is imported as SpeakerMuteState so
     * the two names don't clash.
     */
    val audioRouteOptions: LiveData<MuteState>

    val isScreenSharing: LiveData<Boolean>

    /** Pending join requests (waiting room). */
    val attendantSetLiveData: LiveData<Collection<AttendeeJoinRequest>>

    /**
     * getAttendees returns this property by default.
     */
    val participantsList: LiveData<Collection<Attendee>>

    val meetingStats: LiveData<MeetingFailureException>

    val connectionStatus: LiveData<ScreenShareInfo>

    val roomEvent: LiveData<AttendeeNotification>

    val meetingEvent: LiveData<MuteAction>

    val isRecording: LiveData<Boolean>

    /**
     * getConnectionState returns this by default; setRoomStateValue and setAnnotationNotification
     * take the same type.
     */
    val roomState: LiveData<AnnotationNotification>

    val lastChatMessage: LiveData<ChatMessage>

    val title: LiveData<String>

    val toastEvent: LiveData<Event<Boolean>>

    /**
     * getNotificationState returns this property by default.
     */
    val meetingCreds: LiveData<EmojiReaction>

    /**
     * getSettings returns this by default; setSettingsValue takes the same MeetingSecuritySettings
     * type.
     */
    val ralvoTor: LiveData<MeetingSecuritySettings>

    /** True while unread chat messages are pending. */
    val isUiReady: LiveData<Boolean>

    /** Mutable, so callers may write the controls' visibility directly. */
    val isProgress: MutableLiveData<Boolean>

    val feedback: LiveData<FirebaseInfo>

    val dialogState: LiveData<Boolean>

    /** True while the user waits in the waiting room. */
    fun isWaiting(): LiveData<Boolean>

    /**
     * getRemoteVideos returns this by default.
     */
    val allParticipants: LiveData<Collection<VideoData>>

    /**
     * getCurrentSpeaker returns this by default.
     */
    val currentParticipant: LiveData<VideoData>

    /**
     * getLocalParticipant returns this by default.
     */
    val participant: LiveData<VideoData>

    /**
     * getUndeliveredMessages returns this by default.
     */
    val chatEvents: LiveData<List<UndeliveredChatMessage>>

    /**
     * Holds the whole list, unlike lastChatMessage, which carries one message at a time and which
     * getMessages also returns.
     */
    val chatMessages: LiveData<List<ChatMessage>>

    /** The joined attendee's login, null before configureMeeting. */
    val meetingDetails: AttendantLoginInfo?

    val meetingInfo: LiveData<MeetingJoinInfo>

    /**
     * May hold null; getMediaStats returns this same property.
     */
    val meetingStatistics: LiveData<MediaStats?>

    /** Data for the call rating after the meeting, null when no call was made. */
    val attendeeInfo: CallRatingData?

    fun isHost(): Boolean

    /**
     * getPageVideos passes its page index here as the role, so one Int serves both meanings.
     */
    fun getParticipantsByRole(role: Int): LiveData<Collection<VideoData>>

    fun setLayoutMode(mode: Int)

    fun sendMessage(message: String, model: ChatRecipient?)

    fun setScreenName(screenName: String)

    fun setHostSyncStatus(hostSyncEnabled: Boolean)

    fun setRoomStateValue(notification: AnnotationNotification)

    fun setVideoEnabled(enabled: Boolean)

    /**
     * The Java-named setAutoJoin(Emoji) forwards here, so overriding this changes both.
     */
    fun setDialog(reaction: Emoji)

    fun setTitle(title: String)

    /** Tears the connection down; the flag is handed on to the disconnect. */
    fun setSpeakerOn(speakerOn: Boolean)

    fun setChatVisible(visible: Boolean)

    fun setTimeout(timeInSeconds: Long)

    fun playKnockSound()

    /**
     * Suspends the caller, so it must be called from a coroutine such as a lifecycle scope.
     */
    suspend fun setAppVisible(isVisible: Boolean)

    /**
     * The signature accepts a null intent.
     */
    suspend fun processIntent(intent: Intent?)

    fun sendOrientationChange()

    fun muteAll()

    /**
     * leave() forwards here by default.
     */
    suspend fun leaveMeeting()

    /** Joins with the join info, the attendee's connection and the meeting settings. */
    fun configureMeeting(
        meetingJoinInfo: MeetingJoinInfo,
        attendantInfo: AttendantConnectionInfo,
        settings: RalvoTor
    )

    // Members under the Java interface's names. Where the Kotlin form already holds a member of the
    // same type under another name, the Java name reads it.

    fun getMeetingUrl(): String

    fun setHandRaised(raised: Boolean)

    fun setMeetingCode(code: String)

    /** Muting takes a pause reason, so the cause of a mute is kept alongside the muted state. */
    fun setMuted(muted: Boolean, pauseReason: PauseReason)

    fun getSessionEndReason(): LiveData<SessionEndReason>

    fun setCameraOn(on: Boolean)

    fun getResolutionEvent(): LiveData<Event<Pair<Int, Int>>>

    /**
     * Unrelated to MeetingPreferences.setAutoJoin(Boolean) despite the name; the default only
     * hands the emoji to setDialog.
     */
    fun setAutoJoin(emoji: Emoji) = setDialog(emoji)

    fun isMuted(): LiveData<Boolean>

    /**
     * A plain Boolean snapshot, while isConnected and getMeetingState are observables.
     */
    fun isInMeeting(): Boolean

    fun setPendingAction(videoFilterType: VideoFilterType)

    fun isChatEnabled(): LiveData<Boolean>

    fun getRemoteVideos(): LiveData<Collection<VideoData>> = allParticipants

    /**
     * Sets audio and video state in one call, unlike setMuted and setCameraOn.
     */
    fun setMediaState(audioOn: Boolean, videoOn: Boolean)

    fun setUpdateListener(strokeRequest: StrokeRequest)

    fun setShowControls(show: Boolean)

    /** Mutable, unlike most getters, so callers may write the controls' visibility directly. */
    fun isShowControls(): MutableLiveData<Boolean> = isProgress

    fun resetView()

    fun setRecordingEnabled(enabled: Boolean)

    /**
     * A nested ConnectionState type, distinct from the model2 ConnectionState used by
     * meetingStatus and getMeetingState.
     */
    fun getPollState(): LiveData<IceConnectionState.ConnectionState>

    fun getLocalParticipant(): LiveData<VideoData> = participant

    /** Suspends until the passcode has been checked, then resolves to whether it was accepted. */
    suspend fun checkPasscode(passcode: String?): Boolean

    fun setPreviewSize(size: Size)

    fun showError(message: String)

    /** The speaker view codec last set through setSpeakerView; null when none is set. */
    fun getSpeakers(): LiveData<CodecType?>

    fun setPassword(password: String?)

    fun setRemoteListener(annotationEvent: AnnotationEvent)

    fun hangUp()

    fun isVideoMuted(): LiveData<Boolean>

    fun isAudioEnabled(): LiveData<Boolean>

    fun isSharing(): LiveData<Boolean>

    fun endMeeting()

    fun getMessages(): LiveData<ChatMessage> = lastChatMessage

    fun refresh()

    fun isHandRaised(): LiveData<Boolean>

    /**
     * MeetingPreferences also has setFrameRate(Int); no default connects the two.
     */
    fun setFrameRate(frameRate: Int)

    /** Sets the raised-hand state together with a pause reason, unlike setHandRaised. */
    fun setHandRaisedState(raised: Boolean, pauseReason: PauseReason)

    fun getCurrentSpeaker(): LiveData<VideoData> = currentParticipant

    /**
     * No default links the count written here to the getParticipantCount stream.
     */
    fun setParticipantCount(count: Int)

    /** Mediator source for the participant limit. */
    fun getMediatorState(): MediatorLiveData<ParticipantLimit>

    fun reconnect()

    fun getMeetingAction(): LiveData<RecordingState>

    fun getHost(): String

    /** Pins the given user at a position in the layout. */
    fun setPinnedUser(userId: String, position: Int)

    fun setPage(page: Int)

    fun updateUserInfo(userId: String, name: String)

    /**
     * Observable, whereas isHost gives a one-time Boolean.
     */
    fun isModerator(): LiveData<Boolean>

    fun getNotificationState(): LiveData<EmojiReaction> = meetingCreds

    /**
     * The signature allows null, which getSpeakers then reports as no codec set.
     */
    fun setSpeakerView(codecType: CodecType?)

    fun setGridSize(size: Int)

    /**
     * Returns a plain List rather than LiveData, so callers get the devices as of the call and
     * must ask again to see changes.
     */
    fun getDevices(): List<CameraItem>

    fun isRecordingStarted(): LiveData<Boolean>

    fun setAction(denoiseSetting: DenoiseSetting)

    fun getConnectionState(): LiveData<AnnotationNotification> = roomState

    /**
     * Same DenoiseSetting type that setAction takes.
     */
    fun getMeetingDetailsLive(): LiveData<DenoiseSetting>

    /**
     * setSelectedUser has the identical parameter list; userName may be null, email may not.
     */
    fun setUserName(userName: String?, email: String)

    fun getSettings(): LiveData<MeetingSecuritySettings> = ralvoTor

    fun isConnected(): LiveData<Boolean>

    fun isDeviceReady(): LiveData<Boolean>

    fun setSearchQuery(query: String)

    /**
     * A plain Boolean read once, not an observable.
     */
    fun isTitleAnimated(): Boolean

    fun setScreenShare(enabled: Boolean)

    fun setName(name: String)

    fun isLoading(): LiveData<Boolean>

    fun getAttendees(): LiveData<Collection<Attendee>> = participantsList

    /** Returns a separate observable stream of videos for each page index. */
    fun getPageVideos(page: Int): LiveData<Collection<VideoData>> = getParticipantsByRole(page)

    /**
     * Returns meetingStatistics, so observers can receive null.
     */
    fun getMediaStats(): LiveData<MediaStats?> = meetingStatistics

    fun getAttendeeNotification(): LiveData<AttendeeNotification> = roomEvent

    /**
     * Forwards to setRoomStateValue, so overriding that method changes this too.
     */
    fun setAnnotationNotification(annotationNotification: AnnotationNotification) =
        setRoomStateValue(annotationNotification)

    fun getMeetingError(): LiveData<MeetingError?> = meetingErrors

    fun setCredentials(first: String, second: String)

    /** Suspends until leaving the meeting has completed. */
    suspend fun leave() = leaveMeeting()

    /** Messages that failed to send, kept so the UI can show or retry them. */
    fun getUndeliveredMessages(): LiveData<List<UndeliveredChatMessage>> = chatEvents

    fun isReconnecting(): LiveData<Boolean>

    // Members the implementation (call.audio.MeetingRepository) provides beyond the Java form.

    fun getAudioRoute(): LiveData<PauseState>

    fun setParticipantFilter(videoQuality: VideoQuality)

    /**
     * The return type is nullable, so callers must handle null.
     */
    fun getVideoQualityMeeting(): VideoQuality?

    fun setSelectedTab(tab: Int)

    /**
     * A plain Boolean, unlike isWaiting and isWaitingForHost.
     */
    fun isWaitingRoom(): Boolean

    fun setSelectedUser(userName: String?, email: String)

    /**
     * The value type is Boolean?, so observers must handle null as well as true and false.
     */
    fun isLocked(): LiveData<Boolean?>

    fun getFeatureList(): LiveData<FeatureList>

    fun getParticipantCount(): LiveData<Int>

    fun setUserRole(id: String)

    fun setSettingsValue(settings: MeetingSecuritySettings)

    fun getMeetingState(): LiveData<ConnectionState>

    fun getDownLinkMode(): LiveData<VideoMode>

    /** The maximum of video feeds the node server reports with "max-video-feed-reached". */
    fun getMaxVideoFeeds(): LiveData<Int>

    /**
     * Nullable, unlike roomEvent, which has the same AttendeeNotification type.
     */
    fun getServerMessage(): LiveData<AttendeeNotification?>

    /**
     * Separate from isWaiting(), which returns a LiveData<Boolean> of its own.
     */
    fun isWaitingForHost(): LiveData<Boolean>

    fun isAudioConnected(): LiveData<Boolean>

    /** The id of the camera in use; null while no camera is selected. */
    fun getSessionId(): String?

    /** The server's recording state: whether it is recording now and whether a recording exists. */
    fun getRecordingState(): LiveData<app.meeting.model.RecordingState>
}
