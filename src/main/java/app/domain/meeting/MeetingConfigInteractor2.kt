package app.domain.meeting

import android.content.Intent
import android.util.Size
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import annotation.AnnotationEvent
import annotation.StrokeRequest
import codec.CodecType
import devices.AudioDevice
import devices.AudioDeviceType
import devices.AudioRoute
import devices.AudioState
import devices.CameraInfo
import app.util.event.Event
import filters.VideoFilterType
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import meeting.AudioDeviceController
import meeting.MeetingPreferences
import meeting.MeetingViewModel
import app.meeting.model.MeetingSecuritySettings
import app.meeting.model.SessionEndReason
import model.VideoQuality
import notifications.NotificationState
import model.AttendeeJoinRequest
import app.meeting.model2.MeetingJoinInfo
import app.meeting.model2.RecordingState
import app.settings.DenoiseSetting
import app.meeting.control.ParticipantLimit
import status.ConnectionState
import app.video3.PauseReason

class MeetingConfigInteractor2(
    private val callConnectionRepository: AudioDeviceController,
    private val meetingRepository: MeetingViewModel,
    private val settingsRepository: MeetingPreferences
) : MeetingConfigInteractor {

    override val observeAudioState: LiveData<AudioState>
        get() = meetingRepository.audioState

    override val observeParticipantCount: LiveData<Int>
        get() = meetingRepository.participantCount

    override val observeRecording: LiveData<Boolean>
        get() = meetingRepository.isRecording

    override val observeMicMuted: LiveData<Boolean>
        get() = meetingRepository.isMicMuted

    override val isScreenShared: Boolean
        get() = meetingRepository.isScreenShared

    override val observeCameraOn: LiveData<Boolean>
        get() = meetingRepository.isCameraOn

    /**
     * True only when the stored preset is exactly BLUR; any other filter counts as not blurred.
     */
    override val isBlurEnabled: Boolean
        get() = settingsRepository.getSelectedPreset() == VideoFilterType.BLUR

    /**
     * Reads the same isCameraEnabled setting that gates setSharedContent.
     */
    override val isNoiseSuppressed: Boolean
        get() = settingsRepository.isCameraEnabled()

    override val observeLocalVideo: LiveData<Boolean>
        get() = meetingRepository.isLocalVideoOn

    override val observeScreenShareActive: LiveData<Boolean>
        get() = meetingRepository.isScreenShareActive

    override val isCallActive: Boolean
        get() = meetingRepository.isCallActive

    override val observeCaptionsOn: LiveData<Boolean>
        get() = meetingRepository.isCaptionsOn

    override val observeWhiteboard: LiveData<Boolean>
        get() = meetingRepository.isWhiteboardOn

    override val observeDeviceReady: LiveData<Boolean>
        get() = meetingRepository.isDeviceReady

    override val observeMicEnabled: LiveData<Boolean>
        get() = meetingRepository.isMicEnabled

    override val observeDialogVisible: LiveData<Boolean>
        get() = meetingRepository.isDialogVisible

    override suspend fun resetVideo() {
        meetingRepository.hangUp()
    }

    override suspend fun setZoomLevel(level: Int) {
        meetingRepository.setPage(level)
    }

    override fun setPreviewSize(size: Size) {
        meetingRepository.setPreviewSize(size)
    }

    override suspend fun setVideoEffectsEnabled(enabled: Boolean, isClosing: PauseReason) {
        meetingRepository.setHandRaisedState(enabled, isClosing)
    }

    override suspend fun setMicMuted(muted: Boolean, isClosing: PauseReason) {
        meetingRepository.setMuted(muted, isClosing)
    }

    override fun setPenColor(penColor: String, width: Int) {
        meetingRepository.setPenColor(penColor, width)
    }

    override fun sendEvent(event: AnnotationEvent) {
        meetingRepository.sendAnnotationEvent(event)
    }

    override fun sendReaction(event: StrokeRequest) {
        meetingRepository.sendStroke(event)
    }

    override fun selectDevice(device: AudioDevice) {
        callConnectionRepository.selectDevice(device)
    }

    override fun setBlurBackground(enabled: Boolean) {
        // Only BLUR and NONE come from here; disabling blur sets NONE rather than restoring an
        // earlier preset.
        val target = if (enabled) VideoFilterType.BLUR else VideoFilterType.NONE
        // The preset is stored in settings before the repository is told, so isBlurEnabled already
        // reads the new value when the pending action is handled.
        settingsRepository.setPreset(target)
        meetingRepository.setPendingAction(target)
    }

    override val observeConnected: LiveData<Boolean>
        get() = meetingRepository.isConnected

    override suspend fun selectCamera(cameraId: String) {
        meetingRepository.switchCamera(cameraId)
    }

    override val observeUserStatus: LiveData<ConnectionState>
        get() = meetingRepository.connectionState

    override fun setSharedContent(content: CodecType?) {
        // Content is passed through only while settingsRepository.isCameraEnabled() is true.
        // Otherwise null is set, clearing the speaker view whatever the caller passed.
        if (settingsRepository.isCameraEnabled()) {
            meetingRepository.setSpeakerView(content)
        } else {
            meetingRepository.setSpeakerView(null)
        }
    }

    override suspend fun setAutoMute(muted: Boolean) {
        meetingRepository.setHandRaised(muted)
    }

    override fun setLogLevel(level: DenoiseSetting) {
        meetingRepository.setAction(level)
    }

    override fun clearErrors() {
        meetingRepository.reconnect()
    }

    override fun setEncryptionKey(e2eeKey: String) {
        meetingRepository.setEncryptionKey(e2eeKey)
    }

    override suspend fun toggleVideoFilter() {
        meetingRepository.toggleVideoQuality()
    }

    override fun setSpeakerVolume(volume: Int) {
        meetingRepository.setSelectedTab(volume)
    }

    override val observeParticipantLimit: MediatorLiveData<ParticipantLimit>
        get() = meetingRepository.participantLimit

    override fun setDroppedFrameRate(rate: Int) {
        meetingRepository.setDroppedFrameRate(rate)
    }

    override fun enableEncryption(e2eeKey: String) {
        // Salt: 16 random values in [-32768, 32768), comma separated
        val random = SecureRandom().asKotlinRandom()
        // Each value comes from a fresh SecureRandom, and nextInt excludes the upper bound, so the
        // range is -32768 through 32767. Joined with commas, the salt holds 16 numbers and 15
        // separators, and its string length varies with how many digits and minus signs come up.
        val salt = (1..16).map { random.nextInt(-32768, 32768) }.joinToString(",")
        meetingRepository.enableEncryption(e2eeKey, salt)
    }

    override fun setScreenLocked(locked: Boolean) {
        meetingRepository.setScreenLocked(locked)
    }

    override val currentAudioDevice: AudioDevice
        get() = callConnectionRepository.selectedDevice.value ?: AudioDevice(AudioDeviceType.HANDSET)

    override suspend fun setLowPower(enabled: Boolean) {
        meetingRepository.setRecordingEnabled(enabled)
    }

    override val observeParticipants: LiveData<Collection<AttendeeJoinRequest>>
        get() = meetingRepository.participantsList

    override suspend fun setVideoLayout(index: MeetingSecuritySettings) {
        meetingRepository.setSettingsValue(index)
    }

    override val devices: List<AudioDevice>
        get() = callConnectionRepository.availableDevices

    override fun setVideoQuality(videoQuality: VideoQuality) {
        meetingRepository.setVideoQuality(videoQuality)
    }

    override val cameras: List<CameraInfo>
        get() = meetingRepository.cameras

    override suspend fun setVirtualBackgroundEnabled(enabled: Boolean) {
        // The enabled flag goes together with the background currently held in settings, read at
        // call time.
        meetingRepository.setVirtualBackground(enabled, settingsRepository.virtualBackground)
    }

    override val observeTranscription: LiveData<Boolean>
        get() = meetingRepository.isTranscribing

    override suspend fun setWhiteboard(page: Int) {
        meetingRepository.setLayoutMode(page)
    }

    override val observeMuted: LiveData<Boolean>
        get() = meetingRepository.isMuted

    override suspend fun handleIntent(intent: Intent) {
        meetingRepository.processIntent(intent)
    }

    override val observeSharedContent: LiveData<CodecType?>
        get() = meetingRepository.speakers

    override suspend fun endMeeting() {
        meetingRepository.endMeeting()
    }

    override val observeStatusMessage: LiveData<DenoiseSetting>
        get() = meetingRepository.meetingAction

    override suspend fun toggleCamera() {
        // Toggling needs a known current camera; with no current id the call returns without
        // switching.
        val currentCameraId = meetingRepository.currentCameraId ?: return
        val cameras = cameras
        // If the current id is absent from the camera list, its facing is unknown and nothing is
        // switched.
        val isFrontFacing = cameras.firstOrNull { it.id == currentCameraId }?.isFrontFacing ?: return
        // Switch to the first camera facing the other way
        val otherCamera = cameras.firstOrNull { it.isFrontFacing != isFrontFacing }
        // With every camera facing the same way, there is no other side and the toggle has no
        // effect.
        val otherCameraId = otherCamera?.id ?: return
        // This goes through selectCamera, so a toggle reaches the repository the same way as an
        // explicit camera choice.
        selectCamera(otherCameraId)
    }

    override val observeAlerts: LiveData<NotificationState>
        get() = meetingRepository.notificationState

    override suspend fun leaveMeeting() {
        meetingRepository.leaveMeeting()
    }

    override val sessionToken: String
        get() = meetingRepository.getMeetingUrl()

    override val observeBandwidth: LiveData<Boolean>
        get() = meetingRepository.isLowBandwidth

    override val observeNetworkStatus: LiveData<SessionEndReason>
        get() = meetingRepository.sessionEndReason

    override val observeLayoutMode: LiveData<MeetingJoinInfo>
        get() = meetingRepository.meetingDetailsLive

    override val observeFocusedSpeaker: LiveData<RecordingState>
        get() = meetingRepository.meetingDetails

    /**
     * Returns the same LiveData as observeWhiteboard.
     */
    override val observeWhiteboardActive: LiveData<Boolean>
        get() = meetingRepository.isWhiteboardOn

    override val observeVideoLayout: LiveData<MeetingSecuritySettings>
        get() = meetingRepository.ralvoTor

    override val videoQuality: VideoQuality
        get() = meetingRepository.videoQuality

    override val observeAudioRoute: LiveData<AudioRoute>
        get() = meetingRepository.audioRoute

    override val observeSizeHistory: LiveData<Event<Pair<Int, Int>>>
        get() = meetingRepository.resolutionEvent

}
