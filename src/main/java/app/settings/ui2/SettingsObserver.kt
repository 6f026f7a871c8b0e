/*
 * Binds values from several observed sources onto views of the settings fragment, with the integer
 * id given at construction choosing how the untyped value is cast and which view it updates. Each
 * observer must be attached to a source whose value type matches its branch, or the cast throws.
 * Every branch reads the fragment's current view through a non-null assertion, so values must only
 * arrive while that view exists.
 */
package app.settings.ui2

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import app.email.domain.loadAvatar
import app.email.domain.navigateFromFragment
import app.email.domain.setVisible
import app.email.domain.showToastResource
import app.home.DispatchingClickListener
import app.meeting.rtc.RemoteConfig
import app.util.event.Event
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.features.settings.SettingsFragment

internal class SettingsObserver(
        private val fragment: SettingsFragment,
        private val observerId: Int
) : Observer<Any?> {
    override fun onChanged(it: Any?) {
        when (observerId) {
            0 -> fragment.view!!.findViewById<ImageView>(R.id.attendeeAvatar).loadAvatar(it as String?)
            // Shows a toast only when getContentIfNotHandled returns a non-null resource id, and
            // only while the fragment has a context.
            1 -> (it as Event<Int>).getContentIfNotHandled()?.let { fragment.context?.showToastResource(it) }
            2 -> fragment.view!!.findViewById<TextView>(R.id.calendarComment).text = it as String?
            3 -> fragment.view!!.findViewById<View>(R.id.calendarIntegration).visibility = if (it as (Boolean) && RemoteConfig.isCalendarIntegrationEnabled) View.VISIBLE else View.GONE
            // Disables the calendar row while the value is true.
            4 -> fragment.view!!.findViewById<RelativeLayout>(R.id.calendarIntegration).isEnabled = !(it as Boolean)
            5 -> it.let { SettingsFragment.handleLoadingChanged(fragment, it as Boolean?) }
            6 -> fragment.view!!.findViewById<TextView>(R.id.name).text = it as String?
            7 -> fragment.view!!.findViewById<TextView>(R.id.meetingUrl).text = it as String?
            8 -> fragment.view!!.findViewById<TextView>(R.id.phone).text = it as String?
            9 -> {
                // A non-null URL makes the phone text clickable through a dispatching listener,
                // and null clears any listener left by an earlier value.
                val url = it as String?
                if (url != null) fragment.view!!.findViewById<TextView>(R.id.phone).setOnClickListener(DispatchingClickListener(fragment, url))
                if (url == null) fragment.view!!.findViewById<TextView>(R.id.phone).setOnClickListener(null)
            }
            10 -> {
                // Logged in shows the profile block and sign-out label and hides the app bar, and
                // logged out does the reverse.
                val loggedIn: Boolean = it as Boolean
                fragment.view!!.findViewById<View>(R.id.profileBlock).setVisible(loggedIn)
                fragment.view!!.findViewById<View>(R.id.signOutLabel).setVisible(loggedIn)
                fragment.view!!.findViewById<View>(R.id.appbar).setVisible(!loggedIn)
            }
            11 -> fragment.view!!.findViewById<View>(R.id.help).visibility = if (it as Boolean) View.VISIBLE else View.GONE
            else -> fragment.navigateFromFragment(it as Int)
        }
    }
}
