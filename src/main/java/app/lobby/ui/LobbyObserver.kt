/*
 * One observer class serves four lobby streams, and the constructor's kind decides how each value
 * is cast and applied to the fragment's view or navigation. The cast throws if a stream's value
 * type does not match its kind. Each !! throws if the fragment has no view when a value arrives.
 */
package app.lobby.ui

import android.widget.TextView
import androidx.lifecycle.Observer
import app.email.domain.navigateFromFragment
import com.airbnb.lottie.LottieAnimationView
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.features.lobby.LobbyFragment

// kind: 0 = timer value, 1 = progress state, 2 = connected, anything else = waiting for host
class LobbyObserver(private val fragment: LobbyFragment, private val kind: Int) : Observer<Any> {
    override fun onChanged(data: Any) {
        when (kind) {
            0 -> {
                data as Int
                fragment.view?.findViewById<TextView>(R.id.descText)!!
                    .text = fragment.getString(R.string.lobby_description_refresh, data.toString())
                fragment.view?.findViewById<LottieAnimationView>(R.id.bellProgress)!!
                    .progress = 1 - data/10f
            }
            1 -> {
                data as Boolean
                if (data) {
                    fragment.view?.findViewById<LottieAnimationView>(R.id.bellProgress)!!
                        .playAnimation()
                } else {
                    fragment.view?.findViewById<LottieAnimationView>(R.id.bellProgress)!!
                        .cancelAnimation()
                }
            }
            2 -> {
                data as Boolean
                // Only true navigates; false leaves the lobby where it is.
                if (data) {
                    fragment.navigateFromFragment(R.id.action_lobbyFragment_to_meetingFragment)
                }
            }
            else -> {
                data as Boolean
                if (data) {
                    fragment.navigateFromFragment(R.id.action_lobbyFragment_to_lobbyLockFragment)
                }
            }
        }
    }
}
