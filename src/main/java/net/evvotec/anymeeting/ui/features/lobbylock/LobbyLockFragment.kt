/*
 * Shows the waiting-room screen while a join request is pending, and switches it to a "declined"
 * or "message from host" state when onDeclinedChanged or onHostMessageChanged is called. Each of
 * those methods rewrites the views in place and stores the new analytics screen name in
 * joinRequestState, so a later onStart reports the latest state rather than the initial one.
 * onViewCreated subscribes observers to the shared view model's LiveData, all tied to the view
 * lifecycle.
 */
package net.evvotec.anymeeting.ui.features.lobbylock

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import analytics.Analytics
import bundle.BaseFragment
import com.airbnb.lottie.LottieAnimationView
import com.necam.mobilemeetings.R
import extensions.sharedViewModel
import app.lobby.LobbyLockObserver
import app.lobby.LobbyLockViewModel
import app.lobby.MessageToWaitingRoomObserver

class LobbyLockFragment: BaseFragment(R.layout.fragment_lock_await, navigationIcon = R.drawable.ic_toolbar_close) {

    private val viewModel: LobbyLockViewModel by sharedViewModel()

    // Screen name reported to analytics whenever the fragment starts
    private var joinRequestState: String = "waiting_room_join_request_sent"

    /**
     * Only a true value acts; null and false leave the screen unchanged. requireView throws if the
     * fragment has no view, so this must run while the view exists.
     */
    fun onDeclinedChanged(declined: Boolean?) {
        declined?.takeIf { it }?.let {
            // Set before logging so that, after the app returns to the foreground, onStart reports
            // the declined screen again instead of the request-sent one.
            joinRequestState = "waiting_room_join_request_declined"

            Analytics.logScreenChange(this, "waiting_room_join_request_declined")

            val progressAnimation: LottieAnimationView = requireView().findViewById(R.id.progressAnimation)
            // Paused before it is hidden.
            progressAnimation.pauseAnimation()
            // INVISIBLE rather than GONE keeps the animation's space in the layout.
            progressAnimation.visibility = View.INVISIBLE

            val mainIcon: ImageView = requireView().findViewById(R.id.mainIcon)
            mainIcon.setImageResource(R.drawable.ic_lobby_lock_declined)

            requireView().findViewById<TextView>(R.id.titleText).setText(R.string.join_request_declined_title)
            requireView().findViewById<TextView>(R.id.descText).setText(R.string.join_request_declined_subtitle)

            // Hides any host message shown earlier, since the declined state has none.
            requireView().findViewById<View>(R.id.messageText).visibility = View.GONE
        }
    }

    /**
     * Any non-null string, including an empty one, switches the screen to the host-message state;
     * null does nothing.
     */
    fun onHostMessageChanged(message: String?) {
        message?.let {
            joinRequestState = "waiting_room_message_from_host"

            Analytics.logScreenChange(this, "waiting_room_message_from_host")

            requireView().findViewById<TextView>(R.id.descText).setText(R.string.join_request_host_message_title)
            requireView().findViewById<TextView>(R.id.messageText).text = message
            requireView().findViewById<View>(R.id.messageText).visibility = View.VISIBLE
        }
    }

    override fun onStart() {
        super.onStart()
        Analytics.logScreenChange(this, joinRequestState)
        // This event is logged on every start, not only the first one.
        Analytics.logEvent("Mobile App - Lobby - Join Request Sent Shown")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The integer passed to LobbyLockObserver selects which update it performs (codes 0 to 3
        // here, one per LiveData). Using viewLifecycleOwner removes these observers when the view
        // is destroyed, and they are added again each time the view is recreated.
        viewModel.connectedLiveData.observe(
            viewLifecycleOwner,
            LobbyLockObserver(this, 0)
        )
        viewModel.connected.observe(
            viewLifecycleOwner,
            LobbyLockObserver(this, 1)
        )
        viewModel.leaveLobby.observe(
            viewLifecycleOwner,
            LobbyLockObserver(this, 2)
        )
        viewModel.meetingTitle.observe(
            viewLifecycleOwner,
            LobbyLockObserver(this, 3)
        )
        // This observer is passed as it is, with no reference to this fragment.
        viewModel.participants.observe(
            viewLifecycleOwner,
            MessageToWaitingRoomObserver
        )
    }
}
