/*
 * Handles a tap on one of the start screen's buttons: the clickType fixed at construction selects
 * an analytics event and a navigation action, either to the login screen or to the join-meeting
 * screen. Each tap logs the event first, then navigates through the given StartFragment.
 */
package start

import android.view.View
import androidx.navigation.ActionOnlyNavDirections
import app.email.domain.navigateWithDirections
import analytics.Analytics
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.features.start.StartFragment

class StartClickListener(private val fragment: StartFragment, private val clickType: Int) : View.OnClickListener {
    // 0 == start meeting (login)
    // anything else == join meeting
    override fun onClick(view: View) {
        when (clickType) {
            0 -> {
                Analytics.logEvent("Mobile App - Start screen - Tap Start Meeting")
                fragment.navigateWithDirections(ActionOnlyNavDirections(R.id.action_to_loginFragment))
            }
            else -> {
                Analytics.logEvent("Mobile App - Start screen - Tap Join Meeting")
                fragment.navigateWithDirections(ActionOnlyNavDirections(R.id.action_to_joinMeetingFragment))
            }
        }
    }
}
