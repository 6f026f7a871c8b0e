/*
 * Routes a LiveData value to one JoinMeetingFragment handler, picked by the mode fixed at
 * construction. Modes 0–2 show the code, email or name error as an Int. Modes 3 and 4 pass a
 * Boolean connection state. Any other mode opens the lobby lock screen only when the value is
 * true.
 */
package join.ui

import androidx.lifecycle.Observer
import app.email.domain.navigateFromFragment
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.features.join.JoinMeetingFragment

class JoinMeetingObserver(
    private val fragment: JoinMeetingFragment,
    private val mode: Int
) : Observer<Any> {
    override fun onChanged(value: Any) {
        when (mode) {
            // The cast is not checked against the mode, so each mode must observe data of the
            // matching type or the cast throws.
            0 -> fragment.showCodeError(
                value as Int
            )

            1 -> fragment.showEmailError(
                value as Int
            )

            2 -> fragment.showNameError(
                value as Int
            )

            3 -> fragment.onConnectingChanged(value as Boolean)
            4 -> fragment.onConnectedChanged(
                value as Boolean
            )

            else -> {
                val waiting = value as Boolean
                if (waiting) {
                    fragment.navigateFromFragment(R.id.action_joinMeetingFragment_to_lobbyLockFragment)
                }
            }
        }
    }

}
