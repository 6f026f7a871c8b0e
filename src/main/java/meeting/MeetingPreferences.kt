/*
 * One suspend query sits beside synchronous getters and setters for join, audio, layout, video
 * filter and quality preferences, so only isUpdateRequired needs a coroutine.
 */
package meeting

import app.meeting.model.VideoQuality
import app.meeting.settings.RalvoTor
import app.video.filter.VideoFilterType

/**
 * Persisted app and meeting preferences. Kotlin form of the Java interface, whose Continuation
 * member Kotlin can neither override nor call as a suspend function.
 */
interface MeetingPreferences {

    /** Whether the server marks this app version's update as mandatory. */
    suspend fun isUpdateRequired(): Boolean

    fun isAutoJoin(): Boolean

    fun setAutoJoin(value: Boolean)

    fun isCameraEnabled(): Boolean

    fun setAnimated(value: Boolean)

    fun isAnimated(): Boolean

    fun setShowNames(value: Boolean)

    fun isSpeakerMuted(): Boolean

    fun getLayoutType(): Int

    fun setMaxParticipants(value: Int)

    fun getMeetingMode(): RalvoTor

    fun getTileCount(): Int

    fun setPageSize(value: Int)

    fun setFrameRate(value: Int)

    /**
     * Noise suppression and echo cancellation are independent flags, each with its own setter and
     * getter.
     */
    fun setNoiseSuppression(value: Boolean)

    fun setEchoCancel(value: Boolean)

    fun isNoiseSuppression(): Boolean

    fun isEchoCancel(): Boolean

    fun setPreset(type: VideoFilterType)

    fun getSelectedPreset(): VideoFilterType

    /**
     * setDefaultSettings/getDefaultSettings and setSettingsItem/getSettingsItem are two separate
     * VideoQuality pairs, and nothing in this contract links them.
     */
    fun setDefaultSettings(videoQuality: VideoQuality)

    fun getDefaultSettings(): VideoQuality

    fun setSettingsItem(videoQuality: VideoQuality)

    fun getSettingsItem(): VideoQuality

    fun setPreferenceRecording(value: Boolean)

    fun setAutoMute(value: Boolean)

    fun isAutoMute(): Boolean
}
