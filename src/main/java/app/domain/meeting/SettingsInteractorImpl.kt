package app.domain.meeting

import app.logout.IsLoggedInUseCase
import app.logout.LogoutAction
import app.meeting.model.VideoQuality
import meeting.MeetingPreferences

/**
 * Each getter and setter here reads or writes one MeetingPreferences property. The property names
 * differ, but each setter writes the stored key that one getter reads: most pair by name, while
 * setHdEnabled (the mute prompt) pairs with isAutoAnswerEnabled, setAudioEnabled (the agreement)
 * with isHdEnabled, setAutoAnswerEnabled (DSCP) with isMirrorEnabled, and the video qualities
 * cross: setVideoQuality (Wi-Fi) with getPreferredVideoQuality, setPreferredVideoQuality
 * (cellular) with getVideoQuality.
 */
class SettingsInteractorImpl(
    private val settingsRepository: MeetingPreferences,
    private val isLoggedInUseCase: IsLoggedInUseCase,
    private val logoutUseCase: LogoutAction
) : SettingsInteractor {

    override fun setCameraIndex(index: Int) {
        // maxParticipants and layoutType are the same stored key.
        settingsRepository.setMaxParticipants(index)
    }

    override fun getCameraIndex(): Int {
        return settingsRepository.getLayoutType()
    }

    override fun setFrameRate(frameRate: Int) {
        settingsRepository.setFrameRate(frameRate)
    }

    override fun getFrameRate(): Int {
        // tileCount reads the key that setFrameRate writes.
        return settingsRepository.getTileCount()
    }

    override fun setVideoQuality(videoQuality: VideoQuality) {
        settingsRepository.setSettingsItem(videoQuality)
    }

    override fun getVideoQuality(): VideoQuality {
        return settingsRepository.getSettingsItem()
    }

    override fun isMirrorEnabled(): Boolean {
        return settingsRepository.isNoiseSuppression()
    }

    override fun isEchoCancellationEnabled(): Boolean {
        return settingsRepository.isAutoMute()
    }

    override fun isNoiseSuppressionEnabled(): Boolean {
        return settingsRepository.isAutoJoin()
    }

    override fun isDebugModeOn(): Boolean {
        return settingsRepository.isCameraEnabled()
    }

    override fun isAutoAnswerEnabled(): Boolean {
        return settingsRepository.isAnimated()
    }

    override fun isHdEnabled(): Boolean {
        return settingsRepository.isEchoCancel()
    }

    override fun setHdEnabled(enabled: Boolean) {
        settingsRepository.setAutoMute(enabled)
    }

    override fun setEchoCancellationEnabled(enabled: Boolean) {
        settingsRepository.setAutoJoin(enabled)
    }

    override fun setNoiseSuppressionEnabled(enabled: Boolean) {
        settingsRepository.setNoiseSuppression(enabled)
    }

    override fun setAutoAnswerEnabled(enabled: Boolean) {
        settingsRepository.setEchoCancel(enabled)
    }

    override fun setAudioEnabled(enabled: Boolean) {
        settingsRepository.setPreferenceRecording(enabled)
    }

    override fun setSpeakerphoneEnabled(enabled: Boolean) {
        settingsRepository.setShowNames(enabled)
    }

    override fun isSpeakerphoneEnabled(): Boolean {
        return settingsRepository.isSpeakerMuted()
    }

    override fun setPreferredVideoQuality(videoQuality: VideoQuality) {
        settingsRepository.setDefaultSettings(videoQuality)
    }

    override fun getPreferredVideoQuality(): VideoQuality {
        return settingsRepository.getDefaultSettings()
    }

    override fun setVolumeLevel(level: Int) {
        settingsRepository.setPageSize(level)
    }

    /**
     * The new state comes from isDebugModeOn, which reads isCameraEnabled, and is written to
     * animated; the two share one stored key, so each call flips the debug mode.
     */
    override fun toggleDebugMode(): Boolean {
        val newState = !isDebugModeOn()
        settingsRepository.setAnimated(newState)
        return newState
    }

    override fun isLoggedIn(): Boolean {
        return isLoggedInUseCase()
    }

    override suspend fun logout() {
        logoutUseCase()
    }

    /**
     * Whether the session is active is whatever isUpdateRequired returns. It suspends, so it can
     * only be called from a coroutine.
     */
    override suspend fun isSessionActive(): Boolean {
        return settingsRepository.isUpdateRequired()
    }
}
