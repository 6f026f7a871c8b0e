/*
 * Shows the Wi-Fi and cellular bandwidth settings, with an activity-scoped view model supplying
 * both the comment texts and the chooser contents. Tapping either row asks the view model to emit
 * a chooser message. The fragment turns that message into a single-choice dialog, and the dialog
 * sends its selection back to the view model. Updates to the comment LiveData rewrite the two
 * labels.
 */
package net.evvotec.anymeeting.ui.features.bandwidth

import android.os.Bundle
import android.view.View
import analytics.Analytics
import bandwidth.settings.BandwidthSettingsViewModel
import bundle.BaseFragment
import com.necam.mobilemeetings.R
import app.util.event.observeEvent
import extensions.activityViewModelsByFactory
import kotlinx.android.synthetic.main.fragment_settings_bandwidth.*
import net.evvotec.anymeeting.ui.common.widgets.dialogs.SingleChoiceDialogFragment

class BandwidthSettingsFragment : BaseFragment(R.layout.fragment_settings_bandwidth, navigationIcon = R.drawable.ic_toolbar_back) {

    private val viewModel: BandwidthSettingsViewModel by activityViewModelsByFactory()

    override fun onStart() {
        super.onStart()
        Analytics.logScreenChange(this, "settings_bandwidth")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.loadComments()

        viewModel.options.observeEvent(viewLifecycleOwner) { chooserMessage ->
            val dialog = SingleChoiceDialogFragment.newInstance(
                chooserMessage.title,
                null,
                chooserMessage.items.mapIndexed { index, value -> SingleChoiceDialogFragment.Item(index, value) },
                chooserMessage.selectedItem,
                chooserMessage.tag,
                viewModel
            )
            // The same tag is passed into the dialog, so the listener can match a selection to the
            // chooser that produced it.
            dialog.show(childFragmentManager, chooserMessage.tag)
        }

        viewModel.wifiComment.observe(viewLifecycleOwner) { comment ->
            meetingQualityComment.text = comment
        }
        viewModel.cellularComment.observe(viewLifecycleOwner) { comment ->
            cellularComment.text = comment
        }

        meetingQualityLayout.setOnClickListener { viewModel.showWifiChooser() }
        cellularLayout.setOnClickListener { viewModel.showCellularChooser() }
    }
}
