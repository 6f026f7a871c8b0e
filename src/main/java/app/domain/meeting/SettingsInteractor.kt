/*
 * Declares getter and setter pairs for camera, frame rate, video quality, audio processing and
 * speaker settings, plus session checks. The setters return nothing, so a changed value is seen
 * only by calling the matching getter again.
 */
package app.domain.meeting

import app.meeting.model.VideoQuality

/**
 * App settings as the settings screens read and write them. Kotlin form of the Java interface,
 * whose Continuation members Kotlin can neither override nor call as suspend functions.
 */
interface SettingsInteractor {

    fun setCameraIndex(index: Int)

    fun getCameraIndex(): Int

    fun setFrameRate(frameRate: Int)

    fun getFrameRate(): Int

    fun setVideoQuality(videoQuality: VideoQuality)

    fun getVideoQuality(): VideoQuality

    fun isMirrorEnabled(): Boolean

    fun isEchoCancellationEnabled(): Boolean

    fun isNoiseSuppressionEnabled(): Boolean

    fun isDebugModeOn(): Boolean

    fun isAutoAnswerEnabled(): Boolean

    fun isHdEnabled(): Boolean

    fun setHdEnabled(enabled: Boolean)

    fun setEchoCancellationEnabled(enabled: Boolean)

    fun setNoiseSuppressionEnabled(enabled: Boolean)

    fun setAutoAnswerEnabled(enabled: Boolean)

    fun setAudioEnabled(enabled: Boolean)

    fun setSpeakerphoneEnabled(enabled: Boolean)

    fun isSpeakerphoneEnabled(): Boolean

    fun setPreferredVideoQuality(videoQuality: VideoQuality)

    fun getPreferredVideoQuality(): VideoQuality

    fun setVolumeLevel(level: Int)

    /** Flips debug mode and returns the new state. */
    fun toggleDebugMode(): Boolean

    fun isLoggedIn(): Boolean

    /**
     * logout and isSessionActive suspend, so they must be called from a coroutine, unlike the
     * synchronous isLoggedIn.
     */
    suspend fun logout()

    suspend fun isSessionActive(): Boolean
}
