/*
 * Drives LobbyViewModel with a MeetingInteractor fake and a real MeetingDialogMapper. The meeting
 * state starts FALSE, meaning waiting. A NOT_STARTED error is consumed without reaching the error
 * state, while other errors such as FULL do reach it. The secured-meeting dialog result is read
 * from ARG_PASSWORD: a blank answer sets an error on the room state, and a typed one replaces the
 * stored hash in the join data.
 */
package app.lobby.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import androidx.lifecycle.MutableLiveData;
import app.dialog.MeetingJoinData;
import app.domain.meeting.MeetingInteractor;
import app.meeting.dialogs.MeetingDialogMapper;
import app.meeting.error.MeetingError;
import app.meeting.error.MeetingError.MeetingErrorType;
import app.screens.Fakes;
import app.util.ContextHelper;
import app.util.event.Event;
import com.necam.mobilemeetings.R;
import java.util.ArrayList;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lobby: a meeting that has not started keeps the lobby waiting; the password dialog's answers. */
@RunWith(RobolectricTestRunner.class)
public class LobbyRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final MeetingInteractor meeting = Fakes.fake(MeetingInteractor.class, new HashMap<>(), new ArrayList<>());
    /**
     * A new view model per test instance, so no state carries over between tests.
     */
    private final LobbyViewModel viewModel =
            new LobbyViewModel(meeting, new MeetingDialogMapper(context, new ContextHelper(context)));

    @Test
    public void aLobbyOpensWaitingForTheHostBeforeAnyErrorReachesIt() {
        viewModel.getMeetingState().observeForever(v -> { });
        // FALSE is already there before any error arrives, so the lobby opens waiting for the
        // host.
        assertEquals(Boolean.FALSE, viewModel.getMeetingState().getValue());
    }

    @Test
    public void notStartedKeepsTheLobbyWaitingAndShowsNoDialog() {
        MutableLiveData<Event<MeetingError>> errors = meeting.getMeetingError();
        viewModel.getMeetingState().observeForever(v -> { });
        viewModel.getErrorState().observeForever(v -> { });

        Event<MeetingError> notStarted = new Event<>(new MeetingError(MeetingErrorType.NOT_STARTED, null));
        // The view model marks the NOT_STARTED event handled, so nothing else shows it as a
        // dialog, and the error state stays null.
        errors.setValue(notStarted);
        assertEquals(Boolean.FALSE, viewModel.getMeetingState().getValue());
        assertTrue(notStarted.isHandled());
        assertNull(viewModel.getErrorState().getValue());

        // A FULL error does reach the error state, yet the meeting state stays FALSE.
        errors.setValue(new Event<>(new MeetingError(MeetingErrorType.FULL, null)));
        assertEquals(Boolean.FALSE, viewModel.getMeetingState().getValue());
        assertTrue(viewModel.getErrorState().getValue() != null);
    }

    @Test
    public void blankPasswordAsksAgainAndATypedOneReplacesTheHash() {
        // Only create() is run; the activity serves just as the argument to onDialogResult.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        viewModel.getRoomState().observeForever(v -> { });
        // The join data starts with a stored password hash, marked by the true flag.
        viewModel.setJoinData(new MeetingJoinData("123-456-789", "Ann", "ann@example.com", "hash", true));

        Bundle blank = new Bundle();
        // A password of only whitespace counts as blank.
        blank.putString("ARG_PASSWORD", " ");
        viewModel.onDialogResult(activity, "dialog_meeting_secured", blank);
        // A blank answer keeps the hash and puts the enter-password error on the room state.
        assertEquals((Integer) R.string.dialog_error_enter_password,
                viewModel.getRoomState().getValue().getContent().getError());

        Bundle typed = new Bundle();
        typed.putString("ARG_PASSWORD", "secret");
        viewModel.onDialogResult(activity, "dialog_meeting_secured", typed);
        MeetingJoinData data = viewModel.getJoinDataLiveData().getValue().getContent();
        assertEquals("secret", data.getPassword());
        // The typed password replaces the hash, and the flag turns false, so it is sent as plain
        // text.
        assertFalse(data.isPasswordHash());
    }
}
