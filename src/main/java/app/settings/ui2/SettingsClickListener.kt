/*
 * Handles taps on the settings screen, one listener per action, with the integer id given at
 * construction choosing the action. Ids 0 to 9 each navigate, open a URL, show the logout dialog
 * or delegate to a static handler on the fragment, and any other id goes to the profile handler.
 * Only the navigation and URL branches log an analytics event here.
 */
package app.settings.ui2

import android.view.View
import analytics.Analytics
import app.dialog2.MessageDialog
import app.email.domain.navigateFromFragment
import app.email.domain.openUrl
import app.email.domain.showDialogFragment
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.BuildConfig
import net.evvotec.anymeeting.ui.features.settings.SettingsFragment

internal class SettingsClickListener(
        private val fragment: SettingsFragment,
        private val clickId: Int
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (clickId) {
            0 -> { fragment.navigateFromFragment(R.id.action_settingsFragment_to_advancedSettingsFragment); Analytics.logEvent("Mobile App - Settings - Tap Advanced Settings") }
            1 -> { fragment.navigateFromFragment(R.id.action_settingsFragment_to_bandwidthSettingsFragment); Analytics.logEvent("Mobile App - Settings - Tap Bandwidth Settings") }
            // Delegating branches pass the clicked view through as received, which may be null.
            2 -> SettingsFragment.onSendFeedbackClicked(fragment, view)
            // With no context the safe call skips opening the page, but the analytics event is
            // still logged.
            3 -> { fragment.context?.openUrl(BuildConfig.HELP_PAGE); Analytics.logEvent("Mobile App - Settings - Tap Help") }
            4 -> { fragment.context?.openUrl(fragment.getString(R.string.url_license_agreement)); Analytics.logEvent("Mobile App - Settings - Tap End User License Agreement") }
            5 -> { fragment.context?.openUrl(fragment.getString(R.string.url_privacy_policy)); Analytics.logEvent("Mobile App - Settings - Tap Privacy Policy") }
            // Uses requireContext, which throws when the fragment has no context, rather than
            // skipping like the URL branches. The dialog is tagged "logout" and has no title.
            6 -> MessageDialog.newInstance(
                    fragment.requireContext(), "logout",
                    message = R.string.settings_dialog_logout_message,
                    titleResId = null,
                    positiveButton = R.string.settings_dialog_logout_btn,
                    negativeButton = android.R.string.cancel).showDialogFragment(fragment)
            7 -> SettingsFragment.onCopyMeetingInfoClicked(fragment, view)
            8 -> SettingsFragment.onShareMeetingInfoClicked(fragment, view)
            9 -> SettingsFragment.onCalendarIntegrationClicked(fragment, view)
            else -> SettingsFragment.onProfileClicked(fragment, view)
        }
    }
}
