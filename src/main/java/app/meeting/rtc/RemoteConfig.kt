/*
 * Wraps the FirebaseRemoteConfig singleton. Defaults are set when the object initializes. fetch
 * starts an asynchronous fetchAndActivate whose completion RemoteConfigHelper routes back to
 * onActivated, which re-reads the calendar flag into a field and a LiveData. setOverride takes the
 * same route. Boolean reads check the override map first, while long, int and string reads go
 * straight to the config.
 */
package app.meeting.rtc

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.util.concurrent.ConcurrentHashMap

/**
 * Feature flags and tuning values from Firebase Remote Config. Every key the app reads has a
 * default here; flags overridden from the debug settings win over the fetched values.
 */
object RemoteConfig {
    private const val KEY_CALENDAR_INTEGRATION = "isCalendarIntegrationEnabled"
    private const val KEY_NOTES_WRITABLE = "isNotesWebViewWritable"
    private const val KEY_SURVEY_BASE_URL = "surveyBaseUrl"

    private val defaults: Map<String, Any> = mapOf(
        KEY_CALENDAR_INTEGRATION to true,
        KEY_NOTES_WRITABLE to true,
        KEY_SURVEY_BASE_URL to "",
        "isAnnotationToolEnabled" to true,
        "isVideoFeedSwitchingEnabled" to true,
        "uploadFireStoreLogs" to true,
        "enableDSCP" to false,
        "defaultMicVolume" to 100,
        "fpsH264" to 30,
        "fpsVP8" to 30,
        // seconds
        "nodeReconnectAwaitDuration" to 30,
        "delayBetweenLowBandwidthModes" to 30,
        // percent of lost audio packets; outside 1..99 the check is off
        "upLinkMaxPacketLoss" to 20,
        // number of stats updates averaged
        "upLinkPacketLossGatherDelay" to 5,
    )

    private val config: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance().apply {
        setDefaultsAsync(defaults)
    }

    /**
     * Must stay declared before isCalendarIntegrationEnabled, whose initializer calls getBoolean:
     * object properties initialize top to bottom, so moving this map below it leaves the map null
     * at that call. The map holds booleans only, so getLong, getInt and getString ignore
     * overrides.
     */
    private val overrides = ConcurrentHashMap<String, Boolean>()

    /**
     * Has no value until the first onActivated, so observers get nothing before a fetch completes
     * or an override is set.
     */
    private val calendarIntegration = MutableLiveData<Boolean>()

    /** Emits the calendar integration flag each time the config is activated. */
    val calendarIntegrationLiveData: LiveData<Boolean>
        get() = calendarIntegration

    /** The calendar integration flag as last read from the config. */
    var isCalendarIntegrationEnabled: Boolean = getBoolean(KEY_CALENDAR_INTEGRATION)
        private set

    /** Fetches and activates the latest values; the derived flags are refreshed when done. */
    fun fetch() {
        config.fetchAndActivate().addOnCompleteListener(RemoteConfigHelper::onFetchCompleted)
    }

    /** Re-reads the values that are kept outside the config after an activation. */
    internal fun onActivated() {
        isCalendarIntegrationEnabled = getBoolean(KEY_CALENDAR_INTEGRATION)
        // postValue lets this run from any thread; several posts made before the main thread picks
        // them up deliver only the last value.
        calendarIntegration.postValue(isCalendarIntegrationEnabled)
    }

    /**
     * An override wins: an override of false with a fetched true reads false.
     */
    fun getBoolean(key: String): Boolean = overrides[key] ?: config.getBoolean(key)

    fun getLong(key: String): Long = config.getLong(key)

    /** The value of [key] as an Int, or [defaultValue] when the config has no value for it. */
    fun getInt(key: String, defaultValue: Int): Int = config.all[key]?.asLong()?.toInt() ?: defaultValue

    fun getString(key: String): String = config.getString(key)

    /**
     * Read through getBoolean, so this flag can be overridden from the debug settings; the survey
     * URL below cannot be overridden.
     */
    fun isNotesWebViewWritable(): Boolean = getBoolean(KEY_NOTES_WRITABLE)

    fun getSurveyBaseUrl(): String = getString(KEY_SURVEY_BASE_URL)

    /** Debug settings: [key] reads as [value] from now on, whatever the config says. */
    fun setOverride(key: String, value: Boolean) {
        overrides[key] = value
        onActivated() // the flags kept outside the config follow, as after an activation
    }
}
