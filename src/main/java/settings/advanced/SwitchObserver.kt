/*
 * Copies a Boolean LiveData onto one switch in the fragment's layout. switchIndex 0 drives dscp, 1
 * drives iceTransports, and any other value drives hardwareEchoCanceler. The fragment's view must
 * exist when a change arrives, or the !! throws.
 */
package settings.advanced

import android.widget.Switch
import androidx.lifecycle.Observer
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.features.settings.features.advancedsettings.AdvancedSettingsFragment

internal class SwitchObserver(val fragment: AdvancedSettingsFragment, val switchIndex: Int) :
    Observer<Boolean> {
    override fun onChanged(isChecked: Boolean) {
        when (switchIndex) {
            0 -> fragment.view?.findViewById<Switch>(R.id.dscp)!!.isChecked = isChecked
            1 -> fragment.view?.findViewById<Switch>(R.id.iceTransports)!!.isChecked = isChecked
            else -> fragment.view?.findViewById<Switch>(R.id.hardwareEchoCanceler)!!.isChecked = isChecked
        }
    }
}
