/*
 * Holds three advanced on/off settings as LiveData for the screen and reads each one's first value
 * from SettingsInteractor when the view model is created. The three setters share one path: they
 * ignore a value equal to the current one, then update the LiveData, write through
 * SettingsInteractor and log a "setting_change" analytics event.
 */
package settings.advanced

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import analytics.Analytics
import app.domain.meeting.SettingsInteractor

class AdvancedSettingsViewModel(private val settingsInteractor: SettingsInteractor) :
    ViewModel() {
    val dscpEnabled = MutableLiveData(settingsInteractor.isMirrorEnabled())
    val turnEnabled = MutableLiveData(settingsInteractor.isSpeakerphoneEnabled())
    val aecEnabled = MutableLiveData(settingsInteractor.isEchoCancellationEnabled())

    fun setAecEnabled(value: Boolean) {
        // The equality guard keeps repeated switch callbacks from rewriting the setting and
        // logging duplicate events.
        if (aecEnabled.value != value) {
            aecEnabled.value = value
            settingsInteractor.setEchoCancellationEnabled(value)
            Analytics.logEvent("setting_change") {
                putString("type", "use aec")
                // The event records the new state as 1 for on and 0 for off, with "type" naming
                // the setting.
                putInt("value_number", if (value) 1 else 0)
            }
        }
    }

    fun isDebugModeOn(): Boolean {
        // It reads the interactor on every call rather than caching, so the result follows the
        // current mode.
        return settingsInteractor.isDebugModeOn()
    }

    fun setDscpEnabled(value: Boolean) {
        if (dscpEnabled.value != value) {
            dscpEnabled.value = value;
            settingsInteractor.setAutoAnswerEnabled(value);
            Analytics.logEvent("setting_change") {
                putString("type", "use dscp")
                putInt("value_number", if (value) 1 else 0)
            }
        }
    }

    fun setTurnEnabled(value: Boolean) {
        if (turnEnabled.value != value) {
            turnEnabled.value = value;
            settingsInteractor.setSpeakerphoneEnabled(value);
            Analytics.logEvent("setting_change") {
                putString("type", "use turn")
                putInt("value_number", if (value) 1 else 0)
            }
        }
    }
}
