/*
 * Passes home-screen LiveData values to HomeFragment methods. The integer code chosen when the
 * observer is created decides whether a value updates the calendar fragment, navigates by an id,
 * reports a finished meeting, or toggles the loading dialog.
 */
package app.home

import androidx.lifecycle.Observer
import app.email.domain.navigateFromFragment
import net.evvotec.anymeeting.ui.features.home.HomeFragment

class HomeObserver(
    val fragment: HomeFragment,
    val action: Int
) : Observer<Any?> {

    override fun onChanged(o: Any?) {
        when (action) {
            0 -> fragment.updateCalendarFragment(
                o as Boolean,
            )

            1 -> {
                // A null value would fail this cast to Int and throw.
                val id = o as Int
                fragment.navigateFromFragment(id)
            }

            2 -> fragment.handleMeetingFinished(
                o as String?,
            )

            else -> fragment.toggleLoadingDialog(
                o as Boolean,
            )
        }
    }

}
