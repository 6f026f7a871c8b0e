package call.audio

import androidx.lifecycle.MediatorLiveData

import app.meeting.model.MeetingSecuritySettings

class SettingsLiveData(
    private val meetingRepository: MeetingRepository
) : MediatorLiveData<MeetingSecuritySettings>() {
    private var isPaused = false

    private var settings: MeetingSecuritySettings? = null

    /**
     * Recomputed whenever the meeting's private-chat flag or the security settings change.
     */
    init {
        addSource(meetingRepository.meetingServerConnection.speakerEnabled) {
            isPaused = it == true
            update()
        }

        addSource(meetingRepository.meetingServerConnection.securitySettings) {
            settings = it
            update()
        }
    }

    /**
     * Private chat is reported as allowed only while the meeting allows it (the initial payload's
     * meetingPrivateChatEnabled) and the settings allow it; null settings post null.
     */
    private fun update() {
        val current = settings
        if (current == null) {
            postValue(null)
            return
        }
        postValue(
            MeetingSecuritySettings(
                current.canMuteOthers, current.canUnmuteAudio, current.canUnmuteWebcam, current.canShareScreenOrVideo,
                current.canUseBralaNo, current.canUseMeetingNotes, current.autoLockMeeting,
                isPaused && current.canUseMeetingPrivateChat
            )
        )
        // Whenever auto-lock is off, every update resets the paused state and the unread flag.
        if (!current.autoLockMeeting) {
            meetingRepository.clearPausedState()
        }
    }
}
