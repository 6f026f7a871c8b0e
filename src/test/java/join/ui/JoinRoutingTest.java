/*
 * Checks how JoinMeetingViewModel turns the meeting interactor's error and waiting LiveData into
 * navigation events. The tests set the fake interactor's LiveData directly, as server answers
 * would arrive. The lobby test validates a join first, so the view model holds the join data it
 * pairs with the host's name.
 */
package join.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import androidx.lifecycle.MutableLiveData;
import app.domain.meeting.MeetingInteractor;
import app.domain.meeting.ProfileInteractor;
import app.meeting.dialogs.ActivityDataMapper;
import app.meeting.dialogs.MeetingDialogMapper;
import app.meeting.error.MeetingError;
import app.meeting.error.MeetingError.MeetingErrorType;
import app.screens.Fakes;
import app.util.ContextHelper;
import app.util.event.Event;
import java.util.ArrayList;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Where a join goes: a meeting not started to the lobby with its host, a locked one to the waiting room. */
@RunWith(RobolectricTestRunner.class)
public class JoinRoutingTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContextHelper resources = new ContextHelper(context);
    /**
     * Kept in a field so the tests can push values into its LiveData.
     */
    private final MeetingInteractor meeting = Fakes.fake(MeetingInteractor.class, new HashMap<>(), new ArrayList<>());
    private final JoinMeetingViewModel viewModel = new JoinMeetingViewModel(
            Fakes.fake(ProfileInteractor.class, new HashMap<>(), new ArrayList<>()), meeting,
            new ActivityDataMapper(context), new MeetingDialogMapper(context, resources), resources);

    @Test
    public void notStartedOpensTheLobbyWithTheHostAndTheJoinData() {
        // Observers keep the derived LiveData active, so setting the source updates them.
        viewModel.getErrorState().observeForever(v -> { });
        viewModel.getCodeState().observeForever(v -> { });
        viewModel.validateAndJoin("444-555-666", "bea@guest.example", "Bea");
        MutableLiveData<Event<MeetingError>> errors = meeting.getMeetingError();

        // NOT_STARTED carries the host's name, which the lobby event pairs with the join data of
        // the validated form.
        errors.setValue(new Event<>(new MeetingError(MeetingErrorType.NOT_STARTED, "Bob Baker")));
        assertEquals("Bob Baker", viewModel.getErrorState().getValue().getContent().getFirst());
        assertEquals("444-555-666", viewModel.getErrorState().getValue().getContent().getSecond().getMeetingIdentifier());
        // A meeting not yet started is not reported as a code error.
        assertNull(viewModel.getCodeState().getValue());
    }

    @Test
    public void aJoinRequestAwaitingTheHostOpensTheWaitingRoom() {
        viewModel.getWaiting().observeForever(v -> { });
        ((MutableLiveData<Boolean>) meeting.getWaitingState()).setValue(true);
        // The waiting flag reaches the view as the content of a one-time event.
        assertEquals(Boolean.TRUE, viewModel.getWaiting().getValue().getContent());
    }
}
