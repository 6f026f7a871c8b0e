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
        fun toggleLobbyOnIdle(leaveLobby: MediatorLiveData<Boolean>, 
                                     viewModel: LobbyLockViewModel, 
                                     state: ConnectionState?) {
            // Only CLOSED (the meeting ended, left or timed out) changes the flag; other states leave
            // leaveLobby as it was. The wait itself is IDLE: the node server is connected, Janus not yet.
            if (state == ConnectionState.CLOSED) {
                // Leave while not connected; a null connected value also counts as not connected.
                leaveLobby.setValue(viewModel.connected.getValue() != true)
            }
        }
    }
    
    val meetingTitle: LiveData<String> = meetingInteractor.title
    val participants: LiveData<List<Event<MeetingNotification>>> = meetingInteractor.meetingControls
    val connected: MediatorLiveData<Boolean> = MediatorLiveData<Boolean>()
    val leaveLobby: MediatorLiveData<Boolean> = MediatorLiveData<Boolean>()
    /**
     * True only for CONNECTED; every other state, including IDLE, maps to false.
     */
    val connectedLiveData: LiveData<Boolean> = meetingInteractor.meetingState.map2 { it == ConnectionState.CONNECTED }
    
    init {
        // Both mediators watch the same lobby state, each through its own mapping index.
        connected.addSource(meetingInteractor.meetingError, MappedObserver(connected as MediatorLiveData<Any?>, 1))
        leaveLobby.addSource(meetingInteractor.meetingError, MappedObserver(leaveLobby as MediatorLiveData<Any?>, 2))
        // Added after the lobby-state source, so connection changes can also update leaveLobby.
        leaveLobby.addSource(meetingInteractor.meetingState, ConnectionChangeListener(leaveLobby, this))
    }
}
