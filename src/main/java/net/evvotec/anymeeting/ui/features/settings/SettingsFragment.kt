/*
 * Builds the settings screen by binding the view model's LiveData streams to the profile,
 * calendar, progress and dialog views, and by turning taps into view-model calls or navigation
 * actions. Dialog confirmations come back through onDialogPositive, keyed by the id each dialog
 * was created with. Both sign-out paths end by posting a navigation action id into
 * viewModel.count, whose observer hands it to navigateFromFragment. A NetworkChangeObserver
 * created in onAttach follows onResume and onPause and re-runs updateCalendarInfo on each network
 * change. The progress dialog and the message dialog are each held in a field, so a new one first
 * dismisses the one before it.
 */
package net.evvotec.anymeeting.ui.features.settings

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import analytics.Analytics
import androidx.annotation.IdRes
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewModelScope
import app.dialog2.MessageDialog
import app.dialog2.ProgressDialogFragment
import app.home.DispatchingClickListener
import app.domain.calendar.UserCalendarStatus
import extensions.ViewModelFactory
import app.email.domain.copyToClipboard
import app.email.domain.loadAvatar
import app.email.domain.navigateFromFragment
import app.email.domain.openUrl
import app.email.domain.shareText
import app.email.domain.showDialogFragment
import app.email.domain.showToast
import app.email.domain.showToastResource
import app.meeting.error.MeetingErrorException
import app.util.event.observeEvent
import app.util.event.postEvent
import app.util.event.toEvent
import bundle.BaseFragment
import com.necam.mobilemeetings.R
import kotlinx.coroutines.launch
import net.evvotec.anymeeting.ui.util.NetworkChangeObserver
import app.settings.ui2.SettingsViewModel

@Suppress("unused")
class SettingsFragment :
    BaseFragment(R.layout.fragment_settings) {

    companion object {
        const val INITIAL_VALUE = 0
    }

    /**
     * The view model is scoped to this fragment and built by ViewModelFactory. Work launched in
     * its viewModelScope is tied to the view model, not to the view.
     */
    private val viewModel: SettingsViewModel by viewModels {
        ViewModelFactory
    }
    /**
     * Holds the progress dialog currently shown, so the next calendarConnecting value can dismiss
     * it before another is opened.
     */
    private var progressDialog: ProgressDialogFragment? = null
    private var networkObserver: NetworkChangeObserver? = null
    /**
     * Shared by the sign-out confirmation and by every alert from navigationEvent, so at most one
     * of these dialogs is held at a time.
     */
    private var infoDialog: MessageDialog? = null

    /**
     * Only the two ids below are handled; a positive tap on a dialog with any other id does
     * nothing here.
     */
    override fun onDialogPositive(id: String, data: Bundle) {
        when (id) {
            "logout" -> {
                Analytics.logEvent("logout") {
                    putString("method", "user")
                }
                Analytics.resetIdentity()
                // Runs in viewModelScope, so the logout outlives a destroyed view. The navigation
                // id is posted only after logout() returns.
                viewModel.viewModelScope.launch {
                    viewModel.settingsInteractor.logout()
                    viewModel.count.postValue(R.id.action_global_logout)
                }
            }

            "dialog_disconnect_calendar" -> {
                Analytics.logEvent("Mobile App - Settings - Tap Disconnect Calendar")
                viewModel.viewModelScope.launch {
                    // The progress bar shows and the force-refresh flag is set before the
                    // disconnect call. Both are reset after it, whether it succeeded or failed
                    // with a MeetingErrorException.
                    viewModel.loading.postValue(true)
                    viewModel.calendarState.setForceRefresh(true)
                    try {
                        viewModel.profileInteractor.disconnectCalendar()
                        // An empty UserCalendarStatus has no calendarProvider, so the toastEvent
                        // observer that fires next unchecks the switch.
                        viewModel.calendarLiveData.postValue(UserCalendarStatus())
                        viewModel.toastEvent
                            .postValue(R.string.toast_calendar_disconnected.toEvent())
                    } catch (e: MeetingErrorException) {
                        // On a MeetingErrorException no toast is posted; the generic error alert
                        // goes through navigationEvent instead.
                        viewModel.navigationEvent
                            .postEvent(viewModel.conferenceDataMapper.unknownErrorDialog())
                    }
                    viewModel.calendarState.setForceRefresh(false)
                    viewModel.loading.postValue(false)
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Built with the attach context; onResume and onPause below forward to it.
        networkObserver = NetworkChangeObserver(
            context,
            object : NetworkChangeObserver.Listener {
                override fun onNetworkChanged() {
                    viewModel.viewModelScope.launch {
                        // Each network change launches a new coroutine in viewModelScope to
                        // refresh the calendar info.
                        updateCalendarInfo(viewModel)
                    }
                }
            }
        )
    }

    override fun onPause() {
        super.onPause()
        networkObserver?.onPause()
    }

    override fun onResume() {
        super.onResume()
        networkObserver?.onResume()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, so returning to this screen logs the screen change again.
        Analytics.logScreenChange(this, "settings_screen")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // One coroutine keeps the order: user info has finished loading before the calendar info
        // is refreshed.
        viewModel.viewModelScope.launch {
            viewModel.profileInteractor.loadUserInfo()
            updateCalendarInfo(viewModel)
        }
        // The observers below look views up through requireView(). They are bound to
        // viewLifecycleOwner, so they only fire while the view exists.
        // The profile's avatar, name, meeting link and dial-in line; tapping the dial-in line
        // dials its number and PIN.
        viewModel.titleText.observe(viewLifecycleOwner) { title ->
            requireView().findViewById<ImageView>(R.id.attendeeAvatar).loadAvatar(title)
        }
        viewModel.subtitleText.observe(viewLifecycleOwner) { subtitle ->
            requireView().findViewById<TextView>(R.id.name).setTextOrHide(subtitle)
        }
        viewModel.accountEmail.observe(viewLifecycleOwner) { email ->
            requireView().findViewById<TextView>(R.id.meetingUrl).setTextOrHide(email)
        }
        viewModel.calendarStatusText.observe(viewLifecycleOwner) { calendar ->
            requireView().findViewById<TextView>(R.id.phone).setTextOrHide(calendar)
        }
        // A null account clears the phone line's click listener, so the line stops dialing.
        viewModel.calendarAccountText.observe(viewLifecycleOwner) { account ->
            requireView().findViewById<TextView>(R.id.phone)
                .setOnClickListener(account?.let { DispatchingClickListener(this, it) })
        }
        // The meeting info is copied to the clipboard, and the toast confirms the copy. Both are
        // skipped when the fragment is detached.
        viewModel.copyMeetingInfoEvent.observeEvent(viewLifecycleOwner) { url ->
            context?.copyToClipboard(getString(R.string.profile_meeting_info), url)
            context?.showToast(getString(R.string.profile_toast_copied))
        }
        viewModel.shareMeetingInfoEvent.observeEvent(viewLifecycleOwner) { url ->
            context?.shareText(
                getString(R.string.meeting_share_subject),
                url,
                getString(R.string.meeting_share_title)
            )
        }
        // The profile (with its share and copy icons) and sign-out show only when signed in; the
        // app bar only when signed out.
        viewModel.settingEnabled.observe(viewLifecycleOwner) { enabled ->
            requireView().findViewById<View>(R.id.profileBlock).isVisible = enabled
            requireView().findViewById<View>(R.id.signOutLabel).isVisible = enabled
            requireView().findViewById<View>(R.id.appbar).isVisible = !enabled
        }
        viewModel.helpPageAvailable.observe(viewLifecycleOwner) { available ->
            requireView().findViewById<TextView>(R.id.help).isVisible = available
        }
        // Each error message is shown once; observeEvent skips events that were already handled.
        viewModel.errorMessage.observeEvent(viewLifecycleOwner) { message ->
            context?.showToast(message)
        }
        // A server-required sign-out does what the confirmed sign-out does, but it logs method
        // "server" and does not call resetIdentity.
        viewModel.signInRequired.observeEvent(viewLifecycleOwner) {
            Analytics.logEvent("logout") {
                putString("method", "server")
            }
            viewModel.viewModelScope.launch {
                viewModel.settingsInteractor.logout()
                viewModel.count.postValue(R.id.action_global_logout)
            }
        }

        requireView().findViewById<ImageView>(R.id.copyIcon).setOnClickListener {
            viewModel.copyMeetingInfo()
            Analytics.logEvent("Mobile App - Settings - Tap Copy Meeting Info")
        }
        requireView().findViewById<ImageView>(R.id.shareIcon).setOnClickListener {
            viewModel.shareMeetingInfo()
            Analytics.logEvent("Mobile App - Settings - Tap Share Meeting Info")
        }
        // The version text is a fixed string formatted into the settings_version resource.
        requireView().findViewById<TextView>(R.id.versionLabel).text =
            getString(
                R.string.settings_version,
                "1.228.2"
            )
        // count carries navigation action ids, and both logout paths post
        // R.id.action_global_logout here.
        viewModel.count.observe(viewLifecycleOwner) { itemId ->
            navigateFromFragment(itemId)
        }
        // getContentIfNotHandled yields the message only the first time, so the toast is not
        // repeated. The switch below is re-synced on every delivery, handled or not.
        viewModel.toastEvent.observe(viewLifecycleOwner) { message ->
            message.getContentIfNotHandled()?.let { requireContext().showToastResource(it) }
            // The calendar connect and disconnect flows post their messages through this event;
            // the switch then shows whether a calendar is connected now.
            requireView().findViewById<Switch>(R.id.switchCalendar).isChecked =
                viewModel.calendarLiveData.value?.calendarProvider != null
        }

        viewModel.calendarUrlEvent.observeEvent(viewLifecycleOwner) { url ->
            context?.openUrl(url)
        }
        // The calendar state string becomes the comment text, and the switch is re-synced from
        // calendarLiveData, checked only when a provider is set.
        viewModel.calendarState.observe(viewLifecycleOwner) { state ->
            requireView().findViewById<TextView>(R.id.calendarComment).text = state
            requireView().findViewById<Switch>(R.id.switchCalendar).isChecked =
                viewModel.calendarLiveData.value?.calendarProvider != null
        }
        // Only the enabled state of the calendar settings row is driven here; no click listener is
        // attached to it.
        viewModel.calendarSettings.observe(viewLifecycleOwner) { state ->
            val viewCalendar = requireView().findViewById<TextView>(R.id.calendarSettings)
            viewCalendar.isEnabled = state
        }
        viewModel.loading.observe(viewLifecycleOwner) { isVisible ->
            requireView().findViewById<ProgressBar>(R.id.progressBar).isVisible = isVisible
        }
        // Any open message dialog is dismissed first. A null alert id is passed as an empty id,
        // and a null accept button falls back to the platform OK string.
        viewModel.navigationEvent.observeEvent(viewLifecycleOwner) { alert ->
            infoDialog?.dismiss()
            context?.let {
                infoDialog = MessageDialog.newInstance(
                    it,
                    alert.id ?: "",
                    alert.message,
                    styleResId = alert.style,
                    title = alert.title,
                    titleResId = null,
                    positiveButtonResId = alert.acceptButton ?: android.R.string.ok,
                    neutralButtonResId = alert.neutralButton,
                    negativeButtonResId = alert.cancelButton
                )
                infoDialog?.showDialogFragment(this, parentFragmentManager)
            }
        }
        // A null value leaves any current progress dialog as it is. With false, the current one is
        // dismissed. With true, it is replaced by a new dialog showing the loading text.
        viewModel.calendarConnecting.observe(viewLifecycleOwner) { isConnecting ->
            if (isConnecting != null) {
                progressDialog?.dismiss()
                if (isConnecting) {
                    val text = getString(R.string.dialog_progress_loading_text)
                    val dialog = ProgressDialogFragment()
                    // The loading text is passed to the dialog under the "ARG_TEXT" argument key.
                    dialog.arguments = Bundle().apply { putString("ARG_TEXT", text) }
                    progressDialog = dialog
                    dialog.show(parentFragmentManager, "DIALOG_TAG")
                }
            }
        }
        // Each navigation row gets its own listener bound to its own action id.
        requireView().findViewById<TextView>(R.id.advancedSettings)
            .setOnClickListener(onNavigationClickedListener(R.id.action_settingsFragment_to_advancedSettingsFragment))

        requireView().findViewById<TextView>(R.id.bandwidthSettings)
            .setOnClickListener(onNavigationClickedListener(R.id.action_settingsFragment_to_bandwidthSettingsFragment))

        requireView().findViewById<TextView>(R.id.sendReportLabel)
            .setOnClickListener(onSendFeedbackClickedListener)

        requireView().findViewById<TextView>(R.id.help)
            .setOnClickListener(
                onNavigationClickedListener(R.id.action_settingsFragment_to_helpFragment)
            )

        requireView().findViewById<TextView>(R.id.endUserLicense)
            .setOnClickListener(
                onNavigationClickedListener(R.id.action_settingsFragment_to_terms_of_use)
            )

        requireView().findViewById<TextView>(R.id.privacyPolicy)
            .setOnClickListener(
                onNavigationClickedListener(R.id.action_settingsFragment_to_privacyPolicyFragment)
            )

        requireView().findViewById<TextView>(R.id.signOutLabel)
            .setOnClickListener(logoutClickedListener)

        requireView().findViewById<TextView>(R.id.versionLabel)
            .setOnClickListener(onDebugClickedListener)
        // The calendar row and the switch both start viewModel.connectCalendar.
        requireView().findViewById<RelativeLayout>(R.id.calendarIntegration)
            .setOnClickListener(calendarIntegrationClickedListener)
        requireView().findViewById<Switch>(R.id.switchCalendar).setOnClickListener(onCalendarClickedListener)
    }

    /**
     * A null or empty value hides the view, while "abc" sets the text and shows it. A view hidden
     * earlier is shown again when a non-empty value arrives.
     */
    private fun TextView.setTextOrHide(text: String?) {
        if (!text.isNullOrEmpty()) {
            setText(text)
            isVisible = true
        } else {
            isVisible = false
        }
    }

    /**
     * The switch's checked state is set again from calendarLiveData when toastEvent or
     * calendarState next fires.
     */
    private val onCalendarClickedListener = View.OnClickListener {
        viewModel.connectCalendar()
    }

    private val calendarIntegrationClickedListener = View.OnClickListener {
        viewModel.connectCalendar()
    }
    /**
     * Tapping the version label is passed to the view model as a debug tap.
     */
    private val onDebugClickedListener = View.OnClickListener {
        viewModel.onDebugTapped()
    }
    /**
     * Navigates to the feedback screen first, then logs the open event.
     */
    private val onSendFeedbackClickedListener = View.OnClickListener {
        navigateFromFragment(R.id.action_sendFeedbackFragment)
        viewModel.logSendFeedbackOpenEvent()
    }
    /**
     * Each call returns a new listener that captures its own actionId.
     */
    private fun onNavigationClickedListener(@IdRes actionId: Int) = View.OnClickListener {
        navigateFromFragment(actionId)
    }
    /**
     * The confirmation dialog is given the id "logout", so its positive button is handled in
     * onDialogPositive. Without a context, infoDialog becomes null and nothing is shown.
     */
    private val logoutClickedListener = View.OnClickListener {
        infoDialog?.dismiss()
        infoDialog = context?.let {
            MessageDialog.newInstance(
                it,
                id = "logout",
                message = getString(R.string.profile_logout_dialog_message),
                titleResId = null,
                negativeButtonResId = R.string.stop_meeting_dialog_cancel_button,
                positiveButtonResId = R.string.profile_logout_dialog_confirm_button
            )
        }
        infoDialog?.showDialogFragment(this, parentFragmentManager)
    }
    /**
     * Navigates to the bug reporter only when checkCount passes, resetting the count first so the
     * next taps start over.
     */
    private val logoClickedListener = View.OnClickListener {
        if (viewModel.checkCount()) {
            viewModel.resetCount()
            navigateFromFragment(R.id.action_settingsFragment_to_bugReporterFragment)
        }
    }
}
