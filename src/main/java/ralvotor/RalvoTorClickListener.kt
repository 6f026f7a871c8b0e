/*
 * Dispatches clicks on the settings screen by type. Codes 0 to 7 and 9 call the matching fragment
 * handler with the clicked view, 8 navigates to the security settings screen, and any other code
 * goes to the noise cancellation handler.
 */
package ralvotor

import android.view.View
import app.email.domain.navigateFromFragment
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.features.meeting.settings.RalvoTorFragment

// type selects which action a click on the view triggers
class RalvoTorClickListener(val fragment: RalvoTorFragment, val type: Int): View.OnClickListener {
    override fun onClick(view: View) {
        when(type){
            0 -> fragment.onEditTitleClick(view)
            1 -> fragment.onCopyInfoClick(view)
            2 -> fragment.onShareInfoClick(view)
            3 -> fragment.onLockClick(view)
            4 -> fragment.onRecordingClick(view)
            5 -> fragment.onE2EEClick(view)
            6 -> fragment.onVideoCodecClick(view)
            7 -> fragment.onMuteAllClick(view)
            // This is the only branch that ignores the clicked view and triggers a navigation
            // action directly.
            8 -> navigateFromFragment(fragment, R.id.action_ralvoTorFragment_to_meetingSecuritySettingsFragment)
            9 -> fragment.onInfoTitleEditClick(view)
            else -> fragment.onNoiseCancellationClick(view)
        }
    }
}
