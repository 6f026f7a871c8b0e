/*
 * Handles the home fragment's permission callbacks for one pending meeting start. A grant replays
 * the stored StartMeetingData into the view model's startMeeting, and a denial shows an alert that
 * offers this app's system settings page.
 */
package app.home

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.email.domain.EmptyDialogClickListener
import app.meeting.code.StartMeetingData
import app.home.ui.HomeFragmentActions
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.features.home.HomeFragment
import net.evvotec.anymeeting.ui.features.home.IntentDialogClickListener

class SettingsRedirectDialog(
    private val fragment: Fragment,
    private val homeFragment: HomeFragment,
    private val meetingData: StartMeetingData
) : HomeFragmentActions {

    override fun onPermissionGranted() {
        // The view model's job guard still applies, so a grant that arrives during an active start
        // is ignored.
        homeFragment.viewModel.startMeeting(
            meetingIdentifier = meetingData.meetingIdentifier,
            email = meetingData.email,
            userName = meetingData.userName
        )    }

    override fun onPermissionDenied(@StringRes messageResId: Int) {
        // The message resource is formatted with the app name as its argument; with no attached
        // activity, nothing is shown.
        val appName = fragment.getString(R.string.app_name)
        val activity = fragment.activity
        if (activity != null) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // The package-scheme URI names this app so the details settings screen opens on its
            // own entry.
            intent.data = Uri.fromParts("package", activity.packageName, null)
            AlertDialog.Builder(activity, R.style.AlertDialogCustom).apply {
                setMessage(fragment.getString(messageResId, appName))
                setPositiveButton(R.string.dialog_settings_btn, IntentDialogClickListener(fragment, intent))
                setNegativeButton(R.string.cancel, EmptyDialogClickListener.INSTANCE)
            }.create().show()
        }
    }
}
