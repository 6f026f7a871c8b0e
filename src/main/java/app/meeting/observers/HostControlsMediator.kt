/*
 * Publishes a single Boolean derived from the host flag, the meeting security settings and the
 * video-initialising flag, in one of two modes fixed at construction. The public callbacks ignore
 * their arguments and recompute from the current values of the stored sources. Host-control mode
 * yields whether controls are available; the other mode yields the value computed by
 * updateEmojiEnabled.
 */
package app.meeting.observers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.meeting.model.MeetingSecuritySettings
import app.util.event.isTrue

/**
 * Combines host state and security settings; emojiEntriesType 1 selects the emoji variant.
 */
class HostControlsMediator(
    isHostEntry: LiveData<Boolean>,
    securitySettingsEntry: LiveData<MeetingSecuritySettings?>,
    isVideoInitialisingEntry: LiveData<Boolean>,
    emojiEntriesType: Int
) : MediatorLiveData<Boolean>() {

    private val isHost: LiveData<Boolean>
    private val securitySettings: LiveData<MeetingSecuritySettings?>
    private val videoInitialising: LiveData<Boolean>

    init {
        isHost = isHostEntry
        securitySettings = securitySettingsEntry
        videoInitialising = isVideoInitialisingEntry
        when (emojiEntriesType) {
            // With type 1 and a host at construction, the value is fixed at false and no source is
            // attached, so later changes are not followed.
            1 -> if (isHost.isTrue()) {
                value = false
            } else {
                addSource(securitySettings, FlagCollectionObserver(this, 0))
                addSource(videoInitialising, FlagCollectionObserver(this, 1))
            }
            else -> {
                addSource(isHost, FlagObserver(this, 0))
                addSource(securitySettings, FlagObserver(this, 1))
                addSource(videoInitialising, FlagObserver(this, 2))
            }
        }
    }

    fun onSecuritySettingsUpdated(meetingSecuritySettings: MeetingSecuritySettings?) {
        updateHostControls()
    }

    fun onHostStatusUpdated(isCurrentUserHost: Boolean?) {
        updateHostControls()
    }

    fun onSecurityUpdatedForEmoji(meetingSecuritySettings: MeetingSecuritySettings?) {
        updateEmojiEnabled()
    }

    fun onVideoInitialisingUpdated(isVideoInitializing: Boolean?) {
        updateHostControls()
    }

    fun onEmojiFeatureUpdated(isEmojiFeatureEnabledLocally: Boolean?) {
        updateEmojiEnabled()
    }

    private fun updateHostControls() {
        val isVideoInitializing = videoInitialising.isTrue()
        // Example: not initialising and host gives true; not host with null settings gives false;
        // initialising gives false whatever the rest.
        var hostControls = !isVideoInitializing
        if (!isVideoInitializing && !isHost.isTrue()) {
            hostControls = securitySettings.value != null && securitySettings.value!!.canUnmuteWebcam
        }
        value = hostControls
    }

    private fun updateEmojiEnabled() {
        val isVideoInitializing = videoInitialising.isTrue()
        // Stays true unless video is initialising; then a host gets false, a non-host gets false
        // only when both canUnmuteWebcam and canUnmuteAudio are true, and true otherwise.
        var disabledTextInput = true
        if (isVideoInitializing) {
            disabledTextInput = !isHost.isTrue()
            if (disabledTextInput && securitySettings.value?.canUnmuteWebcam == true) {
                disabledTextInput = securitySettings.value?.canUnmuteAudio != true
            }
        }
        value = disabledTextInput
    }
}
