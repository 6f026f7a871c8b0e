/*
 * Checks JoinMeetingViewModel.validateAndJoin against fake interactors. An invalid form sets one
 * error resource per field and a focus event for the code field, and publishes no join data. A
 * valid form publishes MeetingJoinData and has the profile fake save the code, which the tests
 * find among its recorded calls. resolveMeetingId is also checked for the label it gives a dashed
 * code, a meeting link and a bare shortcut.
 */
package join.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import app.dialog.MeetingJoinData;
import app.domain.meeting.MeetingInteractor;
import app.domain.meeting.ProfileInteractor;
import app.meeting.dialogs.ActivityDataMapper;
import app.meeting.dialogs.MeetingDialogMapper;
import app.screens.Fakes;
import app.util.ContextHelper;
import com.necam.mobilemeetings.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The join form: which codes, names and addresses it accepts, and what a valid form sends on. */
@RunWith(RobolectricTestRunner.class)
public class JoinFormValidationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The profile fake records each call here as name(arguments), for example
     * saveMeetingCode(123-456-789).
     */
    private final List<String> calls = new ArrayList<>();
    private final ContextHelper resources = new ContextHelper(context);
    private final JoinMeetingViewModel viewModel = new JoinMeetingViewModel(
            Fakes.fake(ProfileInteractor.class, new HashMap<>(), calls),
            Fakes.fake(MeetingInteractor.class, new HashMap<>(), new ArrayList<>()),
            new ActivityDataMapper(context),
            new MeetingDialogMapper(context, resources),
            resources);

    @Test
    public void everyFieldErrorIsShownAndFocusGoesToTheCode() {
        // Observers keep these LiveData active so their values follow the input; the name error is
        // read without one.
        viewModel.getCodeError().observeForever(v -> { });
        viewModel.getEmailError().observeForever(v -> { });

        // A code with a space, an address with no @, and a blank name are each rejected.
        viewModel.validateAndJoin("12 34", "not-an-address", " ");
        // Values posted to the main thread land only once its looper idles.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals((Integer) R.string.validation_code_invalid, viewModel.getCodeError().getValue());
        assertEquals((Integer) R.string.validation_username_invalid, viewModel.getNameError().getValue());
        assertEquals((Integer) R.string.validation_email_invalid, viewModel.getEmailError().getValue());
        // The focus event carries the code field's view id, the first field in error.
        assertEquals((Integer) R.id.codeEditText, viewModel.getCodeErrorLiveData().getValue().getContent());
        // No join data goes out while any field fails.
        assertNull(viewModel.getMeetingLiveData().getValue());
    }

    @Test
    public void aDashedCodeOrAMeetingLinkJoins() {
        viewModel.validateAndJoin("123-456-789", "ann@example.com", "Ann");
        MeetingJoinData data = viewModel.getMeetingLiveData().getValue().getContent();
        assertEquals("123-456-789", data.getMeetingIdentifier());
        assertTrue(calls.contains("saveMeetingCode(123-456-789)"));
        // A dashed code is labelled as a meeting code.
        assertEquals("meeting_code", viewModel.resolveMeetingId("123-456-789"));

        String link = "https://meeting.meetings.example/join/ann.smith";
        viewModel.validateAndJoin(link, "ann@example.com", "Ann");
        // For a link, the last path segment becomes the identifier, which is then labelled as a
        // shortcut on its own.
        assertEquals("ann.smith", viewModel.getMeetingLiveData().getValue().getContent().getMeetingIdentifier());
        assertEquals("webURL_code", viewModel.resolveMeetingId(link));
        assertEquals("meeting_shortcut", viewModel.resolveMeetingId("ann.smith"));
    }
}
