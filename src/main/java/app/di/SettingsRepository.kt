/*
 * Stores and reads meeting settings through two PreferenceStore instances, a regular one and a
 * debug one, and asks FirebirdApi whether an update is mandatory. Each getter and setter maps to
 * one string key, and several keys are shared, so a setter can change what another getter returns:
 * setShowNames writes ICE_TRANSPORTS, which isSpeakerMuted and getMeetingMode read. Enum settings
 * are saved as ordinals and read back with values()[...].
 */
package app.di

import app.meeting.model.VideoQuality
import app.meeting.rtc.RemoteConfig
import app.meeting.settings.RalvoTor
import app.video.filter.VideoFilterType
import meeting.MeetingPreferences
import net.evvotec.anymeeting.data.datasource.rest.FirebirdApi
import net.evvotec.anymeeting.data.datasource.rest.checkUpdateIsMandatory
import storage.PreferenceStore
import java.util.Locale

class SettingsRepository(
    private val prefsStorage: PreferenceStore,
    private val debugPrefsStorage: PreferenceStore,
    private val firebirdApi: FirebirdApi
) : MeetingPreferences {
    /**
     * Returns true only when the response reports an update that is both available and mandatory;
     * any Exception from the call is printed and gives false.
     */
    override suspend fun isUpdateRequired(): Boolean {
        return try {
            firebirdApi
                .checkUpdateIsMandatory(
                    "1.228.2",
                    "ubmeet",
                    "Android",
                    true
                )
                .let {
                    it.updateAvailable && it.isMandatory
                }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    // GENERAL
    override fun isAutoJoin(): Boolean = debugPrefsStorage.getBoolean("USE_HW_CODEC", true)
    override fun setAutoJoin(value: Boolean) {
        prefsStorage.putBoolean("HARDWARE_AEC_ENABLED", value)
    }

    override fun isCameraEnabled(): Boolean = prefsStorage.getBoolean("DEBUG_MODE", false)

    override fun setAnimated(value: Boolean) {
        prefsStorage.putBoolean("DEBUG_MODE", value)
    }

    /**
     * Defaults to true unless the default locale equals Locale.JAPAN exactly: ja_JP gives false,
     * en_US gives true, and a bare ja locale with no country also gives true.
     */
    override fun isAnimated(): Boolean =
        prefsStorage.getBoolean("PLAY_MUTE_AUDIO_PROMPT", Locale.getDefault() != Locale.JAPAN)

    override fun setShowNames(value: Boolean) {
        prefsStorage.putBoolean("ICE_TRANSPORTS", value)
    }

    override fun isSpeakerMuted(): Boolean = prefsStorage.getBoolean("ICE_TRANSPORTS", false)

    override fun getLayoutType(): Int = debugPrefsStorage.getInt("MULTIPLY_VIDEO_BY", 0)

    override fun setMaxParticipants(value: Int) {
        debugPrefsStorage.putInt("MULTIPLY_VIDEO_BY", value)
    }

    // MEETING SETTINGS
    override fun getMeetingMode(): RalvoTor = with(prefsStorage) {
        // Starts from the object saved under MEETING_SETTINGS, or a new RalvoTor if there is none,
        // then overwrites each field below from its own key, so the individual keys take
        // precedence over the saved object. Inside with, unqualified getBoolean and getInt go to
        // prefsStorage, while useHwCodec reads debugPrefsStorage.
        val ralvoTor = getObject("MEETING_SETTINGS", RalvoTor::class.java) ?: RalvoTor()
        ralvoTor.apply {
            noiseSuppression = getBoolean("DSCP", RemoteConfig.getBoolean("enableDSCP"))
            echoCancel = getBoolean("HARDWARE_AEC_ENABLED", true)
            useRelayOnlyTransports = prefsStorage.getBoolean("ICE_TRANSPORTS", false)
            useHwCodec = debugPrefsStorage.getBoolean("USE_HW_CODEC", true)
            // A stored ordinal must lie within the enum's range, otherwise values()[...] throws; a
            // missing key gives 0, the first constant.
            wifiVideoQuality = VideoQuality.values()[getInt("VIDEO_QUALITY_WIFI_2", 0)]
            cellularVideoQuality = VideoQuality.values()[getInt("VIDEO_QUALITY_CELLULAR_2", 0)]
            micVolume = getInt("MIC_VOLUME", RemoteConfig.getLong("defaultMicVolume").toInt())
            videoFilterType = VideoFilterType.values()[getInt("VIDEO_FILTER_TYPE", 0)]
            playMuteAudioPrompt = isAnimated()
        }
    }

    override fun getTileCount(): Int =
        prefsStorage.getInt("MIC_VOLUME", RemoteConfig.getLong("defaultMicVolume").toInt())

    /**
     * The only setter here that calls commit after writing.
     */
    override fun setPageSize(value: Int) {
        debugPrefsStorage.putInt("ENVIRONMENT_CONFIG", value)
        debugPrefsStorage.commit()
    }

    override fun setFrameRate(value: Int) {
        prefsStorage.putInt("MIC_VOLUME", value)
    }

    override fun setNoiseSuppression(value: Boolean) {
        debugPrefsStorage.putBoolean("USE_HW_CODEC", value)
    }

    override fun setEchoCancel(value: Boolean) {
        prefsStorage.putBoolean("DSCP", value)
    }

    override fun isNoiseSuppression(): Boolean = prefsStorage.getBoolean("DSCP", RemoteConfig.getBoolean("enableDSCP"))

    override fun isEchoCancel(): Boolean = prefsStorage.getBoolean("END_USER_AGREEMENT_CONFIRMED", false)

    // FILTERS
    override fun setPreset(type: VideoFilterType) {
        // Saved as an ordinal, so reordering the VideoFilterType constants changes which filter a
        // saved value selects.
        prefsStorage.putInt("VIDEO_FILTER_TYPE", type.ordinal)
    }

    override fun getSelectedPreset(): VideoFilterType = VideoFilterType.values()[prefsStorage.getInt("VIDEO_FILTER_TYPE", 0)]

    // BANDWIDTH
    override fun setDefaultSettings(videoQuality: VideoQuality) {
        prefsStorage.putInt("VIDEO_QUALITY_CELLULAR_2", videoQuality.ordinal)
    }

    /**
     * Reads the Wi-Fi key, which setSettingsItem writes; setDefaultSettings writes the cellular
     * key, which getSettingsItem reads.
     */
    override fun getDefaultSettings(): VideoQuality =
        VideoQuality.values()[prefsStorage.getInt("VIDEO_QUALITY_WIFI_2", 0)]

    override fun setSettingsItem(videoQuality: VideoQuality) {
        prefsStorage.putInt("VIDEO_QUALITY_WIFI_2", videoQuality.ordinal)
    }

    override fun getSettingsItem(): VideoQuality =
        VideoQuality.values()[prefsStorage.getInt("VIDEO_QUALITY_CELLULAR_2", 0)]

    override fun setPreferenceRecording(value: Boolean) {
        prefsStorage.putBoolean("END_USER_AGREEMENT_CONFIRMED", value)
    }

    override fun setAutoMute(value: Boolean) {
        prefsStorage.putBoolean("PLAY_MUTE_AUDIO_PROMPT", value)
    }

    /**
     * Shares HARDWARE_AEC_ENABLED with setAutoJoin and with echoCancel in getMeetingMode,
     * defaulting to true.
     */
    override fun isAutoMute(): Boolean = prefsStorage.getBoolean("HARDWARE_AEC_ENABLED", true)
}
