package net.evvotec.anymeeting.ui.features.meeting.pager

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.necam.mobilemeetings.R
import app.home.ui.HomeFragmentActions
import app.email.domain.EmptyDialogClickListener

class SettingsPermissionDialog(private val fragment: Fragment, private val viewModel: PagerMeetingViewModel) : HomeFragmentActions {
    /**
     * With the camera permission granted the camera is turned on.
     */
    override fun onPermissionGranted() {
        viewModel.setCameraEnabled(true)
    }

    override fun onPermissionDenied(@StringRes messageId: Int) {
        // Returns without a dialog when the fragment is not attached to an activity (the meeting
        // was left while the prompt was open), before any string lookup needs its context.
        val activity = fragment.activity ?: return
        val appName = fragment.getString(R.string.app_name)
        val appSettingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The package URI opens this app's own details page in system settings.
        appSettingsIntent.data = Uri.fromParts("package", activity.packageName, null)
        // The message receives the app name as its format argument; cancel does nothing beyond
        // closing the dialog.
        AlertDialog.Builder(activity, R.style.AlertDialogCustom)
            .setMessage(fragment.getString(messageId, appName))
            .setPositiveButton(
                R.string.dialog_settings_btn,
                PagerDialogIntentClickListener(fragment, appSettingsIntent)
            )
            .setNegativeButton(R.string.cancel, EmptyDialogClickListener.INSTANCE).create().show()
    }
}
