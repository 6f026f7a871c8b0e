/*
 * Handles the outcome of a permission request made from the lobby. When permission is granted, it
 * starts joining the meeting whose data was given at construction. When it is denied, it returns
 * the lobby to its join state and shows a dialog. The dialog's message is the denial string
 * resource formatted with the app name, and its positive button opens this app's system settings
 * page.
 */
package app.lobby.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.dialog.MeetingJoinData
import app.email.domain.EmptyDialogClickListener
import app.home.ui.HomeFragmentActions
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.features.lobby.LobbyFragment

class LobbyDialogActions(
    private val fragment: Fragment,
    private val lobbyFragment: LobbyFragment,
    private val meetingJoinData: MeetingJoinData
) : HomeFragmentActions {
    override fun onPermissionGranted() {
        lobbyFragment.lobbyViewModel.joinMeeting(meetingJoinData)
    }

    override fun onPermissionDenied(permissionId: Int) {
        lobbyFragment.showJoinState()
        val appName = fragment.getString(R.string.app_name)
        // With no attached activity, no dialog appears, but the join state has already been
        // restored above.
        fragment.activity?.let { activity ->
            val settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", activity.packageName, null)
            }
            AlertDialog.Builder(activity, R.style.AlertDialogCustom)
                    .setMessage(fragment.getString(permissionId, appName))
                    .setPositiveButton(R.string.dialog_settings_btn, StartActivityClickListener(fragment, settingsIntent))
                    .setNegativeButton(R.string.cancel, EmptyDialogClickListener.INSTANCE)
                    .create()
                    .show()
        }
    }
}
