/*
 * Declares the meeting contract between the conference service and the screens. State flows out as
 * LiveData that screens observe, while plain and suspend functions carry commands and joins back
 * in. Most streams are read-only. The few typed MutableLiveData (showControls, rejoinParticipants,
 * connection, meetingError) can be set by any holder of the interface, so they work in both
 * directions. Several values arrive wrapped in Event, so each emission is its own object. The
 * suspend members must run inside a coroutine or another suspend function.
 */
package app.domain.meeting

import android.content.Context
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
import app.meeting.model2.ConnectionState
import app.meeting.model2.EmojiReaction
import app.meeting.model2.MeetingJoinInfo
import app.meeting.model2.RecordingState
import app.meeting.model2.VideoData
import app.notification.domain.MeetingNotification
import app.stats.MediaStats
import app.util.event.Event
import app.video.VideoMode
import app.video3.PauseState
import audio.AudioDevice
import model.Attendee

/**
 * The meeting as the screens and the conference service see it: joining, leaving, and the
 * meeting's state as LiveData. Kotlin form of the Java interface, whose Continuation members
 * Kotlin can neither override nor call as suspend functions.
 */
interface MeetingInteractor {

    /**
     * Each Boolean result arrives wrapped in an Event.
     */
    val loadResult: LiveData<Event<Boolean>>

    /** The in-meeting notifications, at most one pending per type. */
    val meetingControls: LiveData<List<Event<MeetingNotification>>>

    /**
     * Emits EmojiReaction values, each wrapped in an Event.
     */
    val networkStats: LiveData<Event<EmojiReaction>>

    val selectedItem: LiveData<ChatRecipient>

    val isUiReady: LiveData<Boolean>

    /**
     * Typed as MutableLiveData, so screens may set the value themselves as well as observe it.
     */
    val showControls: MutableLiveData<Boolean>

    val feedback: LiveData<FirebaseInfo>

    val roomState: LiveData<Boolean>

    /**
     * A Collection, not a List, so callers get no index access and should not rely on element
     * order.
     */
    val userMedia: LiveData<Collection<VideoData>>

    /**
     * Like userMedia, a Collection without index access.
     */
    val attendeeList: LiveData<Collection<Attendee>>

    /** The attendee flagged as the current user, null when there is none. */
    val calanderList: LiveData<Attendee?>

    val currentParticipant: LiveData<VideoData>

    val participant: LiveData<VideoData>

    val state: LiveData<List<UndeliveredChatMessage>>

    val callRateEvent: LiveData<Boolean>

    val messages: LiveData<List<ChatMessage>>

    fun addMessage(message: String, type: ChatRecipient?)

    fun onForegroundLayoutChange(layoutType: Int)

    val meetingState: LiveData<ConnectionState>

    /** Mutable, so callers can post values as well as observe them. */
    val rejoinParticipants: MutableLiveData<Event<CallRatingData>>

    val connecting: LiveData<Boolean>

    /** True while the user waits in the meeting's waiting room for the host to let them in. */
    fun getWaitingState(): LiveData<Boolean>

    /**
     * Failures travel as MeetingFailureException objects inside an Event; being mutable, callers
     * can post them too.
     */
    val connection: MutableLiveData<Event<MeetingFailureException>>

    val speakerStatus: LiveData<AudioDevice>

    fun selectItem(messageType: ChatRecipient?)

    fun openScreen(screenName: String)

    fun setHostSyncStatus(hostSyncEnabled: Boolean)

    val title: LiveData<String>

    /**
     * A plain nullable property, not LiveData: reading it gives only the current value, with no
     * change notifications, and callers must handle null.
     */
    val meetingDetails: AttendantLoginInfo?

    val meetingJoinInfo: LiveData<MeetingJoinInfo>

    /** The code of the meeting last closed with its calendar reconnected. */
    val meetingCode: LiveData<String>

    /**
     * The element type is nullable, so observers must handle a null MediaStats.
     */
    val profile: LiveData<MediaStats?>

    /** Mutable, so callers can post values as well as observe them. */
    val meetingError: MutableLiveData<Event<MeetingError>>

    /** Schedules the upload of the current log file. */
    fun initialize(appContext: Context)

    fun refresh()

    fun reset()

    fun setAutoSync(value: Boolean)

    fun setDialog(reaction: Emoji)

    /**
     * Takes any Throwable, not just MeetingFailureException.
     */
    fun postError(exception: Throwable)

    fun dismiss()

    /** Null when the meeting can't be joined; the error is posted to meetingError. */
    suspend fun getMeetingJoinInfo(code: String?, name: String?, email: String?): MeetingJoinInfo?

    suspend fun updateCalendarSettings(code: String?, title: String)

    /** Joins the meeting; returns once the join has finished or been cancelled. */
    suspend fun createAccount(
        code: String?,
        name: String?,
        email: String?,
        password: String?,
        connectAudio: Boolean
    )

    /** Closes the meeting; true also reconnects the calendar. */
    fun setVisible(value: Boolean)

    fun setLoading(value: Boolean)

    /**
     * Unlike setVisible this suspends, so it can only be called from a coroutine or another
     * suspend function.
     */
    suspend fun setAppVisible(isVisible: Boolean)

    /**
     * This and isHost answer synchronously with the current value; there is no stream to observe
     * their changes.
     */
    fun isSyncing(): Boolean

    fun isHost(): Boolean

    fun setTimestamp(time: Long)

    /** The speaker volume of the current audio route is at its minimum (or no longer is). */
    fun setVolumeMuted(muted: Boolean)

    fun getEventsForDay(day: Int): LiveData<Collection<VideoData>>

    // Read by the meeting screen (PagerMeetingViewModel).

    /** True when the camera turned on first faces the user, whose self view is then mirrored. */
    fun observeDefaultVideoMirrored(): LiveData<Boolean>

    /** Which videos the user or low bandwidth has paused (screen visibility is left out). */
    fun observeMediaPermissions(): LiveData<PauseState>

    /** The video mode low downlink bandwidth forces on the meeting, NONE when there is none. */
    fun observeLayoutRestriction(): LiveData<VideoMode>

    fun observeActiveTalkerMode(): LiveData<Boolean>

    fun setActiveTalkerMode(enabled: Boolean)

    /** True while more than one audio device can be chosen. */
    fun observeAudioSwitchAvailable(): LiveData<Boolean>

    /**
     * Emits RecordingState values.
     */
    fun observeMeetingEvents(): LiveData<RecordingState>

    /** True once the server reports the meeting's maximum of video feeds reached. */
    fun observeMaxVideoFeedsReached(): LiveData<Boolean>

    /** The maximum of video feeds the server last reported. */
    fun observeMaxVideoFeeds(): LiveData<Int>

    /** Turns the camera on with the given camera, or off with null. */
    fun setCamera(cameraId: String?)
}
