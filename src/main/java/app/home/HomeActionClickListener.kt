/*
 * Handles the four action buttons on the home content screen, picking the behaviour from an
 * integer code. Codes 0 and 1 hand off to the fragment's static copy and share helpers. Any other
 * code looks for a HomeCallbacks handler, first among the ancestor fragments and then on the
 * activity. Code 2 asks that handler for permissions, and every other code asks it to open
 * join-meeting.
 */
package app.home

import android.view.View
import androidx.fragment.app.Fragment
import home.HomeCallbacks

/**
 * The action code is fixed when the listener is created. HomeContentFragment uses 0 for copy, 1
 * for share, 2 for start and 3 for join.
 */
class HomeActionClickListener(
    val fragment: HomeContentFragment,
    val action: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0 -> HomeContentFragment.copyMeetingInfo(fragment, view)

            1 -> HomeContentFragment.shareMeetingInfo(fragment, view)

            2 -> {
                // Nearest parent fragment handling home actions, else the activity
                var parent: Fragment? = fragment.parentFragment
                // This climbs one parent at a time and stops at the first ancestor that implements
                // HomeCallbacks, or at the top of the chain.
                while (parent != null && parent !is HomeCallbacks) {
                    parent = parent.parentFragment
                }
                val listener = parent as? HomeCallbacks
                    ?: fragment.activity as? HomeCallbacks
                // If neither an ancestor nor the activity implements HomeCallbacks, the click does
                // nothing.
                listener?.requestPermissions()
            }

            else -> {
                // Nearest parent fragment handling home actions, else the activity
                var parent: Fragment? = fragment.parentFragment
                while (parent != null && parent !is HomeCallbacks) {
                    parent = parent.parentFragment
                }
                val listener = parent as? HomeCallbacks
                    ?: fragment.activity as? HomeCallbacks
                listener?.navigateToJoinMeeting()
            }
        }
    }


}
