package app.lobby

import analytics.Analytics
import androidx.lifecycle.Observer
import app.email.domain.navigateFromFragment
import app.email.domain.navigateUp
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.features.lobbylock.LobbyLockFragment

// kind selects which of the fragment's observed values this instance handles
internal class LobbyLockObserver(
        @JvmField val fragment: LobbyLockFragment,
        @JvmField val kind: Int
) : Observer<Any?> {
    /**
     * The value's runtime type depends on kind: Boolean for 0 to 2, String otherwise, so a wrong
     * cast throws.
     */
    override fun onChanged(aBoolean: Any?) {
        when (kind) {
            0 -> {
                val isConnected = aBoolean as Boolean
                // Only a true value navigates; false leaves the user on the lobby screen.
                if (isConnected) {
                    fragment.navigateFromFragment(R.id.action_lobbyLockFragment_to_meetingFragment)
                }
            }
            1 -> fragment.onDeclinedChanged(aBoolean as Boolean)
            2 -> {
                val quit = aBoolean as Boolean
                if (quit) {
                    // Tracked before navigating up so the event is sent even as the fragment
                    // leaves.
                    Analytics.logEvent("Mobile App - Lobby - Close Lobby")
                    fragment.navigateUp()
                }
            }
            else -> fragment.onHostMessageChanged(aBoolean as String?)
        }
    }
}
