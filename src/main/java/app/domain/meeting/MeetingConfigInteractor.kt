/*
 * Declares the meeting's media and settings surface in three shapes: observe functions returning
 * LiveData to watch, plain properties for one-off reads, and plain or suspend setters. Suspend
 * members must run in a coroutine. Several members share value types: observeAudioState and
 * observeParticipantLimit both deliver ParticipantLimit, and setLogLevel and observeStatusMessage
 * both use DenoiseSetting.
 */
package app.domain.meeting

import android.content.Intent
import android.util.Size
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.camera.CameraInfo
import app.events.AnnotationEvent
import app.events.StrokeRequest
import app.meeting.control.ParticipantLimit
import app.meeting.model.MeetingSecuritySettings
import app.meeting.model.RecordingState
import app.meeting.model.SessionEndReason
import app.meeting.model.VideoQuality
import app.meeting.model.IceConnectionState.ConnectionState
import app.meeting.model2.EmojiReaction
import app.meeting.model2.MeetingJoinInfo
import app.settings.DenoiseSetting
import app.util.event.Event
import app.video.codec.CodecType
import app.video3.PauseReason
import app.video3.PauseState
import audio.AudioDevice
import model.AttendeeJoinRequest

/**
 * The in-meeting settings and media controls as the meeting screens and the conference service
 * see them: what is on (mic, camera, sharing, recording, encryption) as LiveData, and the calls
 * that change it. The observe members are functions, as their callers call them.
 */
interface MeetingConfigInteractor {

    /** The participant cap state of an encrypted meeting. */
    fun observeAudioState(): LiveData<ParticipantLimit>

    /**
     * Like any LiveData, it holds null until a first value is set.
     */
    fun observeParticipantCount(): LiveData<Int>

    fun observeRecording(): LiveData<Boolean>

    /** Whether the own microphone is muted. */
    fun observeMicMuted(): LiveData<Boolean>

    /**
     * A plain property read at call time; screens that must react to changes use the observe
     * functions.
     */
    val isScreenShared: Boolean

    fun observeCameraOn(): LiveData<Boolean>

    /** True only when the stored filter preset is blur. */
    val isBlurEnabled: Boolean

    val isNoiseSuppressed: Boolean

    fun observeLocalVideo(): LiveData<Boolean>

    fun observeScreenShareActive(): LiveData<Boolean>

    val isCallActive: Boolean

    fun observeCaptionsOn(): LiveData<Boolean>

    fun observeWhiteboard(): LiveData<Boolean>

    fun observeDeviceReady(): LiveData<Boolean>

    fun observeMicEnabled(): LiveData<Boolean>

    fun observeDialogVisible(): LiveData<Boolean>

    suspend fun resetVideo()

    suspend fun setZoomLevel(level: Int)

    fun setPreviewSize(size: Size)

    /**
     * The second argument is a PauseReason.
     */
    suspend fun setVideoEffectsEnabled(enabled: Boolean, isClosing: PauseReason)

    /**
     * This overload takes a PauseReason. The one-argument setMicMuted further down is the one
     * documented as acting at Janus and the meeting server.
     */
    suspend fun setMicMuted(muted: Boolean, isClosing: PauseReason)

    /**
     * The colour is passed as a String and the width as an Int.
     */
    fun setPenColor(penColor: String, width: Int)

    fun sendEvent(event: AnnotationEvent)

    /**
     * Takes a StrokeRequest, while sendEvent takes an AnnotationEvent.
     */
    fun sendReaction(event: StrokeRequest)

    fun selectDevice(device: AudioDevice)

    /** Stores blur (or no filter) as the preset, then hands it to the meeting. */
    fun setBlurBackground(enabled: Boolean)

    fun observeConnected(): LiveData<Boolean>

    suspend fun selectCamera(cameraId: String)

    fun observeUserStatus(): LiveData<ConnectionState>

    /**
     * Accepts null, matching the nullable CodecType that observeSharedContent emits.
     */
    fun setSharedContent(content: CodecType?)

    suspend fun setAutoMute(muted: Boolean)

    fun setLogLevel(level: DenoiseSetting)

    fun clearErrors()

    /**
     * Takes the key alone; only enableEncryption is documented as adding a random salt.
     */
    fun setEncryptionKey(e2eeKey: String)

    suspend fun toggleVideoFilter()

    fun setSpeakerVolume(volume: Int)

    /**
     * Unlike the other observers it returns MediatorLiveData, so callers can add sources to it.
     */
    fun observeParticipantLimit(): MediatorLiveData<ParticipantLimit>

    fun setDroppedFrameRate(rate: Int)

    /** Turns end-to-end encryption on with the key and a fresh random salt. */
    fun enableEncryption(e2eeKey: String)

    fun setScreenLocked(locked: Boolean)

    /**
     * Non-null, so there is always an AudioDevice to report.
     */
    val currentAudioDevice: AudioDevice

    suspend fun setLowPower(enabled: Boolean)

    fun observeParticipants(): LiveData<Collection<AttendeeJoinRequest>>

    /**
     * Takes a MeetingSecuritySettings, the same type that observeVideoLayout emits.
     */
    suspend fun setVideoLayout(index: MeetingSecuritySettings)

    val devices: List<AudioDevice>

    /**
     * Takes a non-null quality, while the videoQuality property may read null.
     */
    fun setVideoQuality(videoQuality: VideoQuality)

    val cameras: List<CameraInfo>

    /** Mutes or unmutes the own microphone, at Janus and at the meeting server. */
    suspend fun setMicMuted(muted: Boolean)

    fun observeTranscription(): LiveData<Boolean>

    /** Tells the other attendees that the own video's orientation changed. */
    suspend fun setOrientation(orientation: Int)

    /** Asks the meeting server to mute every attendee. */
    suspend fun muteAll()

    fun observeMuted(): LiveData<Boolean>

    /**
     * Suspends while it handles an Android Intent.
     */
    suspend fun handleIntent(intent: Intent)

    fun observeSharedContent(): LiveData<CodecType?>

    suspend fun endMeeting()

    /**
     * Emits DenoiseSetting values, the type setLogLevel takes.
     */
    fun observeStatusMessage(): LiveData<DenoiseSetting>

    /** Switches to the first camera facing the other way, if there is one. */
    suspend fun toggleCamera()

    /**
     * Emits EmojiReaction values.
     */
    fun observeAlerts(): LiveData<EmojiReaction>

    suspend fun leaveMeeting()

    /**
     * A non-null String.
     */
    val sessionToken: String

    fun observeBandwidth(): LiveData<Boolean>

    /**
     * Emits SessionEndReason values.
     */
    fun observeNetworkStatus(): LiveData<SessionEndReason>

    fun observeLayoutMode(): LiveData<MeetingJoinInfo>

    /**
     * Emits RecordingState values.
     */
    fun observeFocusedSpeaker(): LiveData<RecordingState>

    fun observeWhiteboardActive(): LiveData<Boolean>

    fun observeVideoLayout(): LiveData<MeetingSecuritySettings>

    /** The quality chosen for this meeting; null while none has been chosen. */
    val videoQuality: VideoQuality?

    fun observeSizeHistory(): LiveData<Event<Pair<Int, Int>>>

    /** Which videos (shared content, incoming, own) are paused. */
    fun observeAudioRoute(): LiveData<PauseState>
}
