/*
 * Binds the advanced settings screen's three switches to the view model in both directions, and
 * logs the screen on each start. Observers on the view model's values update the switches, and
 * each switch's change listener writes back through the matching setter. The debug entry's
 * visibility is read once, when the view is created.
 */
package net.evvotec.anymeeting.ui.features.settings.features.advancedsettings

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import com.necam.mobilemeetings.R
import settings.advanced.AdvancedSettingsViewModel
import settings.advanced.SwitchObserver
import analytics.Analytics
import bundle.BaseFragment
import extensions.viewModel
import kotlinx.android.synthetic.main.fragment_settings_advanced.*
import listeners.ClickListener

internal class AdvancedSettingsFragment : BaseFragment(
    R.layout.fragment_settings_advanced
) {

    private val viewModel by viewModel<AdvancedSettingsViewModel>()

    companion object {

        const val DEFAULT_VALUE = 0
    }

    override fun onStart() {
        super.onStart()
        Analytics.logScreenChange(this, "advanced_settings")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Captured once so all three observers attach to the same view lifecycle, which removes
        // them when the view is destroyed.
        val viewLifecycleOwner = viewLifecycleOwner

        with(viewModel) {
            dscpEnabled.observe(viewLifecycleOwner, SwitchObserver(this@AdvancedSettingsFragment, 0))
            turnEnabled.observe(
                viewLifecycleOwner,
                SwitchObserver(this@AdvancedSettingsFragment, 1)
            )
            aecEnabled.observe(
                viewLifecycleOwner,
                SwitchObserver(this@AdvancedSettingsFragment, 2)
            )
        }

        // Each switch forwards its new checked state to the matching view model setter.
        dscp.setOnCheckedChangeListener { _, isChecked -> viewModel.setDscpEnabled(isChecked) }
        iceTransports.setOnCheckedChangeListener { _, isChecked ->
            viewModel.setTurnEnabled(isChecked)
        }
        hardwareEchoCanceler.setOnCheckedChangeListener { _, isChecked ->
            viewModel.setAecEnabled(isChecked)
        }

        // The debug entry shows only when isDebugModeOn returns true.
        debugSettings.isVisible = viewModel.isDebugModeOn()
        debugSettings.setOnClickListener(ClickListener(this))
    }
}
