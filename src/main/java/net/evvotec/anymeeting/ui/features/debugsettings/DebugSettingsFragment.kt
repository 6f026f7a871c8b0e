/*
 * Builds a debug settings screen with a toggle and a value field backed by the activity-scoped
 * view model. It also holds an environment chooser, a dialog listing Firebase Remote Config flags
 * that can be flipped, and a build info label that can be shared as text. An environment pick goes
 * from a single-choice dialog into onItemSelected and then to the view model. When the view model
 * later posts an unhandled true result, the hosting activity is recreated.
 */
package net.evvotec.anymeeting.ui.features.debugsettings

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bundle.BaseFragment
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.necam.mobilemeetings.R
import app.meeting.rtc.RemoteConfig
import app.settings.ui.RalvoTorViewModel as DebugSettingsViewModel
import extensions.activityViewModelsByFactory
import app.email.domain.shareText
import kotlinx.android.synthetic.main.fragment_settings_debug.*
import net.evvotec.anymeeting.AppBuildInfo
import net.evvotec.anymeeting.ui.common.widgets.dialogs.SingleChoiceDialogFragment
import okhttp3.internal.toLongOrDefault
import java.text.SimpleDateFormat
import java.util.Date

@SuppressLint("SetTextI18n")
class DebugSettingsFragment : BaseFragment(R.layout.fragment_settings_debug, navigationIcon = R.drawable.ic_toolbar_back),
    SingleChoiceDialogFragment.OnItemSelectedListener {
    companion object {
        private const val DIALOG_ENV_CHOOSER = "DIALOG_ENV_CHOOSER"
    }

    /**
     * No time zone is set, so the build time is formatted in the device's default zone, to the
     * minute, with a literal T between date and time.
     */
    @SuppressLint("SimpleDateFormat")
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm")

    private val viewModel: DebugSettingsViewModel by activityViewModelsByFactory()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.resultLiveData.observe(viewLifecycleOwner) { event ->
            if (event.getContentIfNotHandled() == true) {
                activity?.recreate()
            }
        }
        useHardwareCodecs.apply {
            isChecked = viewModel.isFeatureEnabled()
            setOnCheckedChangeListener { _, isChecked ->
                viewModel.setAutoJoinEnabled(isChecked)
            }
        }
        videoStreamsSettingView.apply {
            setValue(viewModel.getSelectedTab().toString())
            setChangeListener { value -> viewModel.selectTab(value) }
        }

        environmentChooser.apply {
            // Hidden when only one environment is defined, since a chooser would offer nothing to
            // pick.
            isVisible = AppBuildInfo.Analytics.values().size > 1
            setOnClickListener(this@DebugSettingsFragment::onEnvironmentChooserClicked)
        }
        environmentChooserComment.text = viewModel.getAnalytics().label
        debugFlags.setOnClickListener {
            // A new RecyclerView and adapter are built on every tap, so the flag keys are read
            // from Remote Config again each time the dialog opens.
            val recyclerView = RecyclerView(requireContext()).apply {
                layoutManager = LinearLayoutManager(requireContext())
                adapter = FlagsAdapter()
            }
            AlertDialog.Builder(context)
                .setTitle(R.string.debug_settings_flags_title)
                .setView(recyclerView)
                .create()
                .show()
        }

        buildInfo.text = "Branch: remotes/origin/master\nRevision: 440a3bb333ac45f94e6946491b967dc88fc84945\nTime: " +
            dateFormat.format(Date("1632205276775".toLongOrDefault(0L)))

        buildInfo.setOnClickListener {
            context?.shareText(
                "Build report",
                "\n\n${buildInfo.text}"
            )
        }
    }

    @Suppress("UNUSED_PARAMETER")
    internal fun onOptionToggled(button: android.widget.CompoundButton, isChecked: Boolean) = viewModel.setAutoJoinEnabled(isChecked)

    private fun onEnvironmentChooserClicked(view: View) {

        // Each environment's ordinal is used as its item index, so the selected index maps
        // straight back to the enum entry.
        val contents = AppBuildInfo.Analytics.values().map { env -> SingleChoiceDialogFragment.Item(env.ordinal, env.label) }

        val dialog = SingleChoiceDialogFragment.newInstance(
            R.string.debug_settings_env_config_chooser_title,
            null,
            contents,
            viewModel.getAnalytics().ordinal,
            DIALOG_ENV_CHOOSER,
            this
        )
        dialog.show(childFragmentManager, DIALOG_ENV_CHOOSER)
    }

    override fun onItemSelected(tag: String?, item: SingleChoiceDialogFragment.Item?) {
        when (tag) {
            DIALOG_ENV_CHOOSER -> {
                // A null item is passed on as -1, and any other tag is ignored.
                viewModel.setCurrentEnvironment(item?.index ?: -1)
            }
        }
    }

    private class FlagsAdapter : RecyclerView.Adapter<FlagsAdapter.FlagViewHolder>() {

        /**
         * A snapshot of all Remote Config keys is taken when the adapter is created, so a key
         * added while the dialog is open stays hidden until it is reopened.
         */
        private val flagKeys = Firebase.remoteConfig.all.keys.toTypedArray()

        override fun getItemCount(): Int {
            return flagKeys.size
        }

        override fun onBindViewHolder(holder: FlagViewHolder, position: Int) {
            val flagKey = flagKeys[position]
            holder.textView.apply {
                // Each row shows the key followed by its value as read through
                // RemoteConfig.getBoolean.
                text = "$flagKey = ${RemoteConfig.getBoolean(flagKey)}"
                setOnClickListener {
                    // The tap stores the opposite of the current boolean as an override, then
                    // rebinds every row so the new value appears. The key list itself does not
                    // change.
                    RemoteConfig.setOverride(flagKey, !RemoteConfig.getBoolean(flagKey))
                    notifyDataSetChanged()
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FlagViewHolder {
            return FlagViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    android.R.layout.simple_list_item_1,
                    parent,
                    false
                ) as TextView
            )
        }

        class FlagViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)
    }
}
