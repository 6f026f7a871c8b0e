package app.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import app.domain.meeting.MeetingInteractor;
import app.meeting.model2.ConnectionState;
import app.screens.Fakes;
import java.util.ArrayList;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The waiting room: when the lobby counts as open and when the meeting counts as joined. */
@RunWith(RobolectricTestRunner.class)
public class WaitingRoomRulesTest {

    private final MeetingInteractor meeting = Fakes.fake(MeetingInteractor.class, new HashMap<>(), new ArrayList<>());
    private final LobbyLockViewModel viewModel = new LobbyLockViewModel(meeting);

    @Test
    public void idleOpensTheLobbyUnlessConnected() {
        MediatorLiveData<Boolean> lobbyOpen = new MediatorLiveData<>();

        LobbyLockViewModel.toggleLobbyOnIdle(lobbyOpen, viewModel, ConnectionState.CONNECTED);
        assertNull(lobbyOpen.getValue());

        LobbyLockViewModel.toggleLobbyOnIdle(lobbyOpen, viewModel, ConnectionState.IDLE);
        assertEquals(Boolean.TRUE, lobbyOpen.getValue());

        viewModel.getConnected().setValue(true);
        LobbyLockViewModel.toggleLobbyOnIdle(lobbyOpen, viewModel, ConnectionState.IDLE);
        assertEquals(Boolean.FALSE, lobbyOpen.getValue());
    }

    @Test
    public void onlyAConnectedMeetingCountsAsJoined() {
        MutableLiveData<ConnectionState> state = (MutableLiveData<ConnectionState>) meeting.getMeetingState();
        viewModel.getConnectedLiveData().observeForever(value -> { });

        state.setValue(ConnectionState.IDLE);
        assertEquals(Boolean.FALSE, viewModel.getConnectedLiveData().getValue());
        state.setValue(ConnectionState.CONNECTED);
        assertEquals(Boolean.TRUE, viewModel.getConnectedLiveData().getValue());
    }
}
