package meeting

import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.chat.ChatMessage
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

    val meetingStatus: LiveData<ConnectionState>

    /** Errors reported by the connection; null clears. */
    val meetingErrors: LiveData<MeetingError?>

    /** Emits once the signed-in user's data is known. */
    val userResult: LiveData<Unit>

    val audioRouteOptions: LiveData<MuteState>

    val isScreenSharing: LiveData<Boolean>

    /** Pending join requests (waiting room). */
    val attendantSetLiveData: LiveData<Collection<AttendeeJoinRequest>>

    val participantsList: LiveData<Collection<Attendee>>

    val meetingStats: LiveData<MeetingFailureException>

    val connectionStatus: LiveData<ScreenShareInfo>

    val roomEvent: LiveData<AttendeeNotification>

    val meetingEvent: LiveData<MuteAction>

    val isRecording: LiveData<Boolean>

    val roomState: LiveData<AnnotationNotification>

    val lastChatMessage: LiveData<ChatMessage>

    val title: LiveData<String>

    val toastEvent: LiveData<Event<Boolean>>

    val meetingCreds: LiveData<EmojiReaction>

    val ralvoTor: LiveData<MeetingSecuritySettings>

    /** True while unread chat messages are pending. */
    val isUiReady: LiveData<Boolean>

    /** Mutable, so callers may write the controls' visibility directly. */
    val isProgress: MutableLiveData<Boolean>

    val feedback: LiveData<FirebaseInfo>

    val dialogState: LiveData<Boolean>

    /** True while the user waits in the waiting room. */
    fun isWaiting(): LiveData<Boolean>

    val allParticipants: LiveData<Collection<VideoData>>

    val currentParticipant: LiveData<VideoData>

    val participant: LiveData<VideoData>

    val chatEvents: LiveData<List<UndeliveredChatMessage>>

    val chatMessages: LiveData<List<ChatMessage>>

    /** The joined attendee's login, null before configureMeeting. */
    val meetingDetails: AttendantLoginInfo?

    val meetingInfo: LiveData<MeetingJoinInfo>

    val meetingStatistics: LiveData<MediaStats?>

    /** Data for the call rating after the meeting, null when no call was made. */
    val attendeeInfo: CallRatingData?

    fun isHost(): Boolean

    fun getParticipantsByRole(role: Int): LiveData<Collection<VideoData>>

    fun setLayoutMode(mode: Int)

    fun sendMessage(message: String, model: ChatRecipient?)

    fun setScreenName(screenName: String)

    fun setHostSyncStatus(hostSyncEnabled: Boolean)

    fun setRoomStateValue(notification: AnnotationNotification)

    fun setVideoEnabled(enabled: Boolean)

    fun setDialog(reaction: Emoji)

    fun setTitle(title: String)

    /** Tears the connection down; the flag is handed on to the disconnect. */
    fun setSpeakerOn(speakerOn: Boolean)

    fun setChatVisible(visible: Boolean)

    fun setTimeout(timeInSeconds: Long)

    fun startMeeting()

    suspend fun updateAudio(enabled: Boolean)

    suspend fun processIntent(intent: Intent?)

    suspend fun leaveMeeting()

    /** Joins with the join info, the attendee's connection and the meeting settings. */
    fun configureMeeting(
        meetingJoinInfo: MeetingJoinInfo,
        attendantInfo: AttendantConnectionInfo,
        settings: RalvoTor
    )
}
