/*
 * Publishes a drawable resource id picked from two Boolean LiveData sources, with mode choosing
 * between the E2EE button icons and the recording indicator icons. Each source change stores its
 * value in one of two Boolean fields and recomputes the icon from both fields. In both update
 * methods the first field is checked before the second, and the third icon is used when both are
 * false.
 */
package ui.e2ee

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.necam.mobilemeetings.R

/**
 * Icon resource for the E2EE button (mode other than 1) or for the recording indicator (mode 1).
 */
class EncryptionIconLiveData(e2eeEnabled: LiveData<Boolean>, e2eeUsersLimitReached: LiveData<Boolean>, mode: Int) : MediatorLiveData<Int?>() {
    /**
     * These fields default to false, so the icon stays unset until a source emits.
     */
    private var e2eeUsersLimitReached = false
    private var e2eeEnabled = false

    private fun updateE2eeIcon() {
        value = if (e2eeEnabled == java.lang.Boolean.TRUE) R.drawable.btn_e2ee_unavailable else if (e2eeUsersLimitReached) R.drawable.btn_e2ee_disable else R.drawable.btn_e2ee_enable
    }

    private fun updateRecordingIcon() {
        value = if (e2eeEnabled == java.lang.Boolean.TRUE) R.drawable.ic_recording_disabled else if (e2eeUsersLimitReached) R.drawable.ic_recording_active else R.drawable.ic_recording_inactive
    }

    internal fun onE2eeEnabledChanged(enabled: Boolean) {
        e2eeEnabled = enabled
        updateE2eeIcon()
    }

    internal fun onE2eeUsersLimitChanged(reached: Boolean) {
        e2eeUsersLimitReached = reached
        updateRecordingIcon()
    }

    internal fun onRecordingEnabledChanged(enabled: Boolean?) {
        // A null value counts as false.
        e2eeEnabled = enabled == true
        updateRecordingIcon()
    }

    internal fun onRecordingChanged(active: Boolean) {
        e2eeUsersLimitReached = active
        updateE2eeIcon()
    }

    /**
     * Inside init these names refer to the constructor's LiveData parameters, not to the Boolean
     * fields of the same name.
     */
    init {
        if (mode != 1) {
            addSource(e2eeEnabled) { onRecordingChanged(it) }
            addSource(e2eeUsersLimitReached) { onE2eeEnabledChanged(it) }
        } else {
            addSource(e2eeEnabled) { onE2eeUsersLimitChanged(it) }
            addSource(e2eeUsersLimitReached) { onRecordingEnabledChanged(it) }
        }
    }
}
