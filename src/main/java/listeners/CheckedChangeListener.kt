/*
 * Routes a checkbox change either to the consent screen binding or to the debug settings fragment,
 * chosen by which constructor built the listener.
 */
package listeners

import android.widget.CompoundButton
import app.ui.consent.ActivityRequestConsentBinding
import net.evvotec.anymeeting.ui.features.debugsettings.DebugSettingsFragment

class CheckedChangeListener private constructor(
    @JvmField val kind: Int,
    @JvmField val target: Any
) : CompoundButton.OnCheckedChangeListener {

    constructor(binding: ActivityRequestConsentBinding) : this(kind = 0, target = binding)

    constructor(fragment: DebugSettingsFragment) : this(kind = 1, target = fragment)

    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // Only kinds 0 and 1 are ever set, so else handles kind 1; kind 0 enables accept only
        // while the box is checked.
        when (kind) {
            0 -> (target as ActivityRequestConsentBinding).let {
                it.acceptButton.isEnabled = isChecked
            }
            /*1*/ else -> (target as DebugSettingsFragment).onOptionToggled(button, isChecked)
        }
    }
}
