/*
 * Shows the meeting security switches and, when the screen stops, sends their positions to
 * MeetingSecuritySettingsViewModel. onViewCreated connects five view-model LiveData sources to
 * SecuritySettingsObserver instances, each tagged with its own index. The two update methods then
 * enable or disable groups of switches from a flag combined with the auto-lock or notes LiveData.
 * onStop reads every switch's checked state, so whatever the user toggled is sent however the
 * screen is left, whether by a back press or a tap on the auto-lock subtitle.
 */
package net.evvotec.anymeeting.ui.features.meeting.securitysettings

import analytics.Analytics
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.SwitchCompat
import bundle.BaseFragment
import com.necam.mobilemeetings.R
import app.email.domain.popBackStack
import extensions.viewModel
import app.util.event.isTrue
import ui.securitysettings.MeetingSecuritySettingsViewModel
import ui.securitysettings.SecuritySettingsObserver

class MeetingSecuritySettingsFragment : BaseFragment(
    R.layout.fragment_meeting_security_settings,
    navigationIcon = R.drawable.ic_toolbar_back
) {
    private val viewModel by viewModel<MeetingSecuritySettingsViewModel>()

    override fun onResume() {
        super.onResume()
        // The callback is tied to viewLifecycleOwner, so the dispatcher drops it when the
        // fragment's view is destroyed; while it is enabled, back presses call popBackStack()
        // instead of the activity's default handling.
        activity?.onBackPressedDispatcher?.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    popBackStack()
                }
            }
        )
    }

    override fun onStart() {
        super.onStart()
        Analytics.logScreenChange(this, "meeting_security_settings")
    }

    override fun onStop() {
        super.onStop()
        // The view is destroyed only after onStop, so requireView() still returns the layout here.
        // The values sent are the switches' current checked states, not the LiveData values, and
        // the chat switch feeds the canUseBralaNo argument.
        viewModel.sendSecuritySettings(
            canMuteOthers = requireView().findViewById<SwitchCompat>(R.id.muteOthers).isChecked,
            canUnmuteAudio = requireView().findViewById<SwitchCompat>(R.id.unmuteSelf).isChecked,
            canUnmuteWebcam = requireView().findViewById<SwitchCompat>(R.id.unmuteCamera).isChecked,
            canShareScreenOrVideo = requireView().findViewById<SwitchCompat>(R.id.shareScreen).isChecked,
            canUseBralaNo = requireView().findViewById<SwitchCompat>(R.id.canUseChat).isChecked,
            canUseNotes = requireView().findViewById<SwitchCompat>(R.id.canUseNotes).isChecked,
            autoLockMeeting = requireView().findViewById<SwitchCompat>(R.id.autoLock).isChecked,
            canUsePrivateMessages = requireView().findViewById<SwitchCompat>(
                R.id.canUsePrivateMessages
            ).isChecked
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each observer gets this fragment and a distinct index from 0 to 4, one for each LiveData
        // source observed here.
        viewModel.getChatEnabled().observe(viewLifecycleOwner, SecuritySettingsObserver(this, 0))
        viewModel.getPrivateMessagesEnabled().observe(viewLifecycleOwner, SecuritySettingsObserver(this, 1))
        viewModel.getSettings().observe(viewLifecycleOwner, SecuritySettingsObserver(this, 2))
        viewModel.getNotesEnabled().observe(viewLifecycleOwner, SecuritySettingsObserver(this, 3))
        viewModel.getAutoLockEnabled().observe(viewLifecycleOwner, SecuritySettingsObserver(this, 4))
        // Tapping the auto-lock subtitle makes the same popBackStack() call as the back callback.
        requireView().findViewById<TextView>(R.id.autoLockSubtitle).setOnClickListener {
            popBackStack()
        }
    }

    private fun onChatEnabledChanged(enabled: Boolean) {
    }

    private fun onPrivateMessagesEnabledChanged(enabled: Boolean) {
    }

    private fun updateSettings(settings: Any?) {
    }

    /**
     * Enables the four permission switches and autoLock exactly when autoLockEnabled is true;
     * chat, notes and private messages also need isTrue() to be false for the auto-lock LiveData.
     * Example: autoLockEnabled true with auto-lock true enables five switches and disables those
     * three, and autoLockEnabled false disables all eight.
     */
    fun updateSwitchesEnabled(autoLockEnabled: Boolean) {
        val isLocked = viewModel.getAutoLockEnabled().isTrue()
        requireView().findViewById<SwitchCompat>(R.id.muteOthers).isEnabled = autoLockEnabled
        requireView().findViewById<SwitchCompat>(R.id.unmuteSelf).isEnabled = autoLockEnabled
        requireView().findViewById<SwitchCompat>(R.id.unmuteCamera).isEnabled = autoLockEnabled
        requireView().findViewById<SwitchCompat>(R.id.shareScreen).isEnabled = autoLockEnabled
        requireView().findViewById<SwitchCompat>(R.id.canUseChat).isEnabled =
            autoLockEnabled && !isLocked
        requireView().findViewById<SwitchCompat>(R.id.canUseNotes).isEnabled =
            autoLockEnabled && !isLocked
        requireView().findViewById<SwitchCompat>(R.id.autoLock).isEnabled = autoLockEnabled
        requireView().findViewById<SwitchCompat>(
            R.id.canUsePrivateMessages
        ).isEnabled = autoLockEnabled && !isLocked
    }

    /**
     * Changes only the chat, notes and private-message switches. Each is enabled only when
     * autoLockEnabled is false and isTrue() holds for the notes LiveData, so a notes value that
     * isn't true disables all three whatever the flag.
     */
    fun updateChatSwitchesEnabled(autoLockEnabled: Boolean) {
        val isLocked = viewModel.getNotesEnabled().isTrue()
        requireView().findViewById<SwitchCompat>(R.id.canUseChat).isEnabled =
            !autoLockEnabled && isLocked
        requireView().findViewById<SwitchCompat>(R.id.canUseNotes).isEnabled =
            !autoLockEnabled && isLocked
        requireView().findViewById<SwitchCompat>(
            R.id.canUsePrivateMessages
        ).isEnabled = !autoLockEnabled && isLocked
    }
}
