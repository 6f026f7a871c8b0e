/*
 * Applies one LiveData's values to the security settings fragment's views, with the constructor's
 * type code choosing what changes. Codes 0 and 1 show or hide the notes and private-message
 * switches, and code 2 copies a whole settings object onto eight switches. Code 3 and any other
 * code pass the flag to the fragment's enable methods.
 */
package ui.securitysettings

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Observer
import app.meeting.model.MeetingSecuritySettings
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.features.meeting.securitysettings.MeetingSecuritySettingsFragment

internal class SecuritySettingsObserver(
    private val fragment: MeetingSecuritySettingsFragment,
    private val type: Int
) : Observer<Any> {
    override fun onChanged(o: Any?) {
        when (type) {
            0 -> {
                // fragment.view!! throws while the fragment has no view, so this observer may run
                // only while the fragment's view exists.
                fragment.view!!.findViewById<View>(R.id.canUseNotes).visibility =
                    if (o as Boolean) View.VISIBLE else View.GONE
            }
            1 -> {
                fragment.view!!.findViewById<View>(R.id.canUsePrivateMessages).visibility =
                    if (o as Boolean) View.VISIBLE else View.GONE
            }
            2 -> {
                // Each switch mirrors one settings field; for example, canUseBralaNo drives the
                // chat switch. Setting isChecked also fires any checked-change listener already
                // attached to a switch.
                val settings = o as MeetingSecuritySettings
                fragment.view!!.findViewById<SwitchCompat>(R.id.muteOthers).isChecked =
                    settings.canMuteOthers
                fragment.view!!.findViewById<SwitchCompat>(R.id.unmuteSelf).isChecked =
                    settings.canUnmuteAudio
                fragment.view!!.findViewById<SwitchCompat>(R.id.unmuteCamera).isChecked =
                    settings.canUnmuteWebcam
                fragment.view!!.findViewById<SwitchCompat>(R.id.shareScreen).isChecked =
                    settings.canShareScreenOrVideo
                fragment.view!!.findViewById<SwitchCompat>(R.id.canUseChat).isChecked =
                    settings.canUseBralaNo
                fragment.view!!.findViewById<SwitchCompat>(R.id.canUseNotes).isChecked =
                    settings.canUseMeetingNotes
                fragment.view!!.findViewById<SwitchCompat>(R.id.autoLock).isChecked =
                    settings.autoLockMeeting
                fragment.view!!.findViewById<SwitchCompat>(R.id.canUsePrivateMessages).isChecked =
                    settings.canUseMeetingPrivateChat
            }
            3 -> fragment.updateSwitchesEnabled(o as Boolean)
            else -> fragment.updateChatSwitchesEnabled(o as Boolean)
        }
    }
}
