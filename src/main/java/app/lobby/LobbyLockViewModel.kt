package app.lobby

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import app.domain.meeting.MappedObserver
import app.domain.meeting.MeetingInteractor
import app.meeting.model2.ConnectionState
import app.notification.domain.MeetingNotification
import app.util.event.Event
import app.util.event.map2

class LobbyLockViewModel(meetingInteractor: MeetingInteractor) : ViewModel() {
    
    companion object {
        @JvmStatic
        fun toggleLobbyOnIdle(lobbyOpen: MediatorLiveData<Boolean>, 
                                     viewModel: LobbyLockViewModel, 
                                     state: ConnectionState?) {
            // Only CLOSED (the meeting ended, left or timed out) changes the flag; other states leave
            // lobbyOpen as it was. The wait itself is IDLE: the node server is connected, Janus not yet.
            if (state == ConnectionState.CLOSED) {
                // Open while not connected; a null connected value also counts as open.
                lobbyOpen.setValue(viewModel.connected.getValue() != true)
            }
        }
    }
    
    val meetingTitle: LiveData<String> = meetingInteractor.title
    val participants: LiveData<List<Event<MeetingNotification>>> = meetingInteractor.meetingControls
    val connected: MediatorLiveData<Boolean> = MediatorLiveData<Boolean>()
    val lobbyOpen: MediatorLiveData<Boolean> = MediatorLiveData<Boolean>()
    /**
     * True only for CONNECTED; every other state, including IDLE, maps to false.
     */
    val connectedLiveData: LiveData<Boolean> = meetingInteractor.meetingState.map2 { it == ConnectionState.CONNECTED }
    
    init {
        // Both mediators watch the same lobby state, each through its own mapping index.
        connected.addSource(meetingInteractor.meetingError, MappedObserver(connected as MediatorLiveData<Any?>, 1))
        lobbyOpen.addSource(meetingInteractor.meetingError, MappedObserver(lobbyOpen as MediatorLiveData<Any?>, 2))
        // Added after the lobby-state source, so connection changes can also update lobbyOpen.
        lobbyOpen.addSource(meetingInteractor.meetingState, ConnectionChangeListener(lobbyOpen, this))
    }
}
