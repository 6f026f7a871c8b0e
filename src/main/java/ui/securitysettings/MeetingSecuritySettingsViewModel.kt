/*
 * Exposes the meeting's security settings and several related flags as LiveData from the config
 * interactor, and writes a new settings object back. sendSecuritySettings compares the requested
 * switches with the last observed settings, logs an analytics toggle event for each changed switch
 * it tracks, and launches a save only when the whole object differs. Until the settings stream has
 * a value, every tracked switch counts as changed.
 */
package ui.securitysettings

import analytics.Analytics
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.domain.meeting.MeetingConfigInteractor
import app.meeting.model.MeetingSecuritySettings
import app.util.event.map2
import kotlinx.coroutines.launch

internal class MeetingSecuritySettingsViewModel(
    private val meetingConfigInteractor: MeetingConfigInteractor
) : ViewModel() {
    private val notesEnabledLiveData: LiveData<Boolean> = meetingConfigInteractor.observeMuted()
    private val settingsLiveData: LiveData<MeetingSecuritySettings> = meetingConfigInteractor.observeVideoLayout()
    /**
     * Taken from the canUseBralaNo field of each settings value, not from its own interactor
     * stream.
     */
    private val chatEnabledLiveData: LiveData<Boolean> = settingsLiveData.map2 { it.canUseBralaNo }
    private val privateMessagesLiveData: LiveData<Boolean> = meetingConfigInteractor.observeCaptionsOn()
    private val autoLockLiveData: LiveData<Boolean> = meetingConfigInteractor.observeRecording()

    @Suppress("unused")
    fun getSettings(): LiveData<MeetingSecuritySettings> {
        return settingsLiveData
    }

    fun getChatEnabled(): LiveData<Boolean> {
        return chatEnabledLiveData
    }

    fun getPrivateMessagesEnabled(): LiveData<Boolean> {
        return privateMessagesLiveData
    }

    fun getNotesEnabled(): LiveData<Boolean> {
        return notesEnabledLiveData
    }

    fun getAutoLockEnabled(): LiveData<Boolean> {
        return autoLockLiveData
    }

    private fun logToggle(enabled: Boolean, analyticsEventName: String) {
        // Each event carries a single toggle_state parameter whose value is "on" or "off".
        val analyticsValue = if (enabled) "on" else "off"
        Analytics.logEvent(analyticsEventName) { putString("toggle_state", analyticsValue) }
    }

    fun sendSecuritySettings(canMuteOthers: Boolean,
                             canUnmuteAudio: Boolean,
                             canUnmuteWebcam: Boolean,
                             canShareScreenOrVideo: Boolean,
                             canUseBralaNo: Boolean,
                             canUseNotes: Boolean,
                             autoLockMeeting: Boolean,
                             canUsePrivateMessages:Boolean) {
        val settings =
            MeetingSecuritySettings(
                canMuteOthers,
                canUnmuteAudio,
                canUnmuteWebcam,
                canShareScreenOrVideo,
                canUseBralaNo,
                canUseNotes,
                autoLockMeeting,
                canUsePrivateMessages
            )
        // The current value is read once; null means nothing has been observed yet, so every
        // checked switch below is logged.
        val oldValue = settingsLiveData.value
        // Events are logged for five of the switches, each only when it differs from the stored
        // value; for example, changing canMuteOthers from false to true logs its event with "on".
        if (oldValue == null || canMuteOthers != oldValue.canMuteOthers) {
            logToggle(canMuteOthers, "Mobile App - Meeting Settings - Toggle Allow Attendees to Mute Others")
        }
        if (oldValue == null || canUnmuteAudio != oldValue.canUnmuteAudio) {
            logToggle(canUnmuteAudio, "Mobile App - Meeting Settings - Toggle Allow Attendees to Unmute Microphones")
        }
        if (oldValue == null || canUnmuteWebcam != oldValue.canUnmuteWebcam) {
            logToggle(canUnmuteWebcam, "Mobile App - Meeting Settings - Toggle Allow Attendees to Turn on Webcams")
        }
        if (oldValue == null || canShareScreenOrVideo != oldValue.canShareScreenOrVideo) {
            logToggle(canShareScreenOrVideo, "Mobile App - Meeting Settings - Toggle Allow Attendees to Share their screens")
        }
        if (oldValue == null || autoLockMeeting != oldValue.autoLockMeeting) {
            logToggle(autoLockMeeting, "Mobile App - Meeting Settings - Toggle Auto-lock Meeting")
        }
        // A null oldValue always differs from the new settings, so the first call always saves.
        // The save runs in viewModelScope and is cancelled if the ViewModel is cleared.
        if (settings != oldValue) {
            viewModelScope.launch { meetingConfigInteractor.setVideoLayout(settings) }
        }
    }

}
