/*
 * An observer that forwards every meeting connection state to the lobby view model's static
 * toggle.
 */
package app.lobby

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import app.meeting.model2.ConnectionState

/** Feeds each connection state of the meeting into the waiting room's leave-lobby flag. */
class ConnectionChangeListener(
    private val leaveLobby: MediatorLiveData<Boolean>,
    private val viewModel: LobbyLockViewModel
) : Observer<ConnectionState?> {
    override fun onChanged(state: ConnectionState?) {
        // The state is passed on as is, null included; every decision is made in
        // toggleLobbyOnIdle.
        LobbyLockViewModel.toggleLobbyOnIdle(leaveLobby, viewModel, state)
    }
}
