/*
 * Drives LobbyLockViewModel by pushing values into the MeetingInteractor fake's meeting state and
 * meeting error live data, and reads its derived flags. Each derived value is observed first so it
 * recomputes on every change. The leave flag stays unset while the state is IDLE and turns TRUE on
 * CLOSED, but a LOCKED error beforehand makes a later CLOSED give FALSE. Clearing the error sets
 * getConnected back to FALSE, and only CONNECTED counts as joined.
 */
package app.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.lifecycle.MutableLiveData;
import app.domain.meeting.MeetingInteractor;
import app.meeting.error.MeetingError;
import app.meeting.error.MeetingError.MeetingErrorType;
import app.meeting.model2.ConnectionState;
import app.screens.Fakes;
import app.util.event.Event;
import java.util.ArrayList;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The waiting room: it stays while the request waits, shows a decline, leaves when the meeting closes, goes in when connected. */
@RunWith(RobolectricTestRunner.class)
public class WaitingRoomRulesTest {

    private final MeetingInteractor meeting = Fakes.fake(MeetingInteractor.class, new HashMap<>(), new ArrayList<>());
    private final LobbyLockViewModel viewModel = new LobbyLockViewModel(meeting);
    /**
     * The fake's meeting state is mutable, so each test sets connection states directly.
     */
    private final MutableLiveData<ConnectionState> state = (MutableLiveData<ConnectionState>) meeting.getMeetingState();

    @Test
    public void theWaitStaysAndAClosedMeetingLeavesUnlessDeclined() {
        // Observers keep both derived values active; without them they would not recompute.
        viewModel.getLeaveLobby().observeForever(v -> { });
        viewModel.getConnected().observeForever(v -> { });

        // IDLE leaves the leave flag unset, so the screen keeps waiting.
        state.setValue(ConnectionState.IDLE);
        assertNull(viewModel.getLeaveLobby().getValue());
        state.setValue(ConnectionState.CLOSED);
        assertEquals(Boolean.TRUE, viewModel.getLeaveLobby().getValue());

        MutableLiveData<Event<MeetingError>> errors = meeting.getMeetingError();
        // A LOCKED error sets getConnected to TRUE, and after it a CLOSED state gives FALSE for
        // leaving instead of TRUE.
        errors.setValue(new Event<>(new MeetingError(MeetingErrorType.LOCKED, null)));
        assertEquals(Boolean.TRUE, viewModel.getConnected().getValue());
        state.setValue(ConnectionState.CLOSED);
        assertEquals(Boolean.FALSE, viewModel.getLeaveLobby().getValue());
    }

    @Test
    public void onlyAConnectedMeetingCountsAsJoined() {
        viewModel.getConnectedLiveData().observeForever(value -> { });

        state.setValue(ConnectionState.IDLE);
        // Any state other than CONNECTED, IDLE included, reads as not joined.
        assertEquals(Boolean.FALSE, viewModel.getConnectedLiveData().getValue());
        state.setValue(ConnectionState.CONNECTED);
        assertEquals(Boolean.TRUE, viewModel.getConnectedLiveData().getValue());
    }

    @Test
    public void aNewRequestAfterADeclineWaitsAgain() {
        viewModel.getConnected().observeForever(v -> { });
        MutableLiveData<Event<MeetingError>> errors = meeting.getMeetingError();
        errors.setValue(new Event<>(new MeetingError(MeetingErrorType.LOCKED, null)));
        assertEquals(Boolean.TRUE, viewModel.getConnected().getValue());

        // Joining again clears the last attempt's error.
        errors.setValue(null);
        assertEquals(Boolean.FALSE, viewModel.getConnected().getValue());
    }
}
