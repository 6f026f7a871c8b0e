/*
 * Reacts to the result of a permission request made before joining a meeting. When the permission
 * is granted, it starts the join through the join fragment's session view model, using the join
 * data given at construction. When it is denied, it resets the join UI. If the fragment still has
 * an activity, it also shows a dialog whose positive button opens this app's system settings page
 * and whose negative button does nothing.
 */
package join.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.dialog.MeetingJoinData
import app.email.domain.EmptyDialogClickListener
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.features.join.JoinMeetingFragment
import app.home.ui.HomeFragmentActions
import net.evvotec.anymeeting.ui.features.home.IntentDialogClickListener2

class JoinMeetingPermissionCallback constructor(
    private val fragment: Fragment,
    private val joinFragment: JoinMeetingFragment,
    private val joinInfo: MeetingJoinData
) : HomeFragmentActions {
    override fun onPermissionGranted() {
        joinFragment.sessionViewModel.joinMeeting(joinInfo)
    }

    override fun onPermissionDenied(permissionMessage: Int) {
        joinFragment.resetJoinUi()
        val appName = fragment.getString(R.string.app_name)
        val activity = fragment.activity
        activity?.let {
            val settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // The package URI with this app's package name points the settings intent at this
            // app's own details page.
            settingsIntent.data = Uri.fromParts("package", it.packageName, null)
            val dialog = AlertDialog.Builder(it, R.style.AlertDialogCustom)
            // The message resource is formatted with the app name as its argument.
            dialog.setMessage(fragment.getString(permissionMessage, appName))
            dialog.setPositiveButton(
                R.string.dialog_settings_btn,
                IntentDialogClickListener2(fragment, settingsIntent)
            )
            dialog.setNegativeButton(R.string.cancel, EmptyDialogClickListener.INSTANCE)
            dialog.create().show()
        }
    }
}
