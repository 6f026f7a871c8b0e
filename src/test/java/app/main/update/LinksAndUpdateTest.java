/*
 * Feeds parsed deep links to MainActivityViewModel and checks which navigation destination it
 * confirms, then runs the app-update check inside a bare Robolectric activity and checks the
 * restart flag. The view model is built once per test instance over a fake SettingsInteractor that
 * reads its answers from the shared answers map. A test can therefore add an answer, such as the
 * logged-in flag, between two links, and the later link sees it. Every step idles the main looper
 * before reading a result, since results are read back from the view model's LiveData.
 */
package app.main.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import app.domain.meeting.SettingsInteractor;
import app.meeting.dialogs.ActivityDataMapper;
import app.screens.Fakes;
import app.util.event.Event;
import com.necam.mobilemeetings.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import navigation.NavigationData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Links into the app open the screen their form names; the update check ends in the app's own handling of Play's failure. */
@RunWith(RobolectricTestRunner.class)
public class LinksAndUpdateTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept mutable because tests add keys after the view model exists; the fake reads this same
     * map, so later answers take effect.
     */
    private final Map<String, Object> answers = new HashMap<>();
    /**
     * Initialised after context and answers, which viewModel() needs; field initialisers run in
     * declaration order.
     */
    private final MainActivityViewModel viewModel = viewModel();

    private MainActivityViewModel viewModel() {
        answers.put("isHdEnabled", true);
        return new MainActivityViewModel(Fakes.fake(SettingsInteractor.class, answers, new ArrayList<>()),
                new ActivityDataMapper(context));
    }

    /**
     * Returns the confirmed destination for one link, or null when no navigation event was set, so
     * a caller's getId() then fails with a NullPointerException.
     */
    private NavigationData open(String link) {
        // A no-op observer keeps the LiveData active, so a value derived from other sources is
        // still computed.
        viewModel.getConfirmedNavigation().observeForever(v -> { });
        viewModel.handleDeepLink(Uri.parse(link), false);
        shadowOf(Looper.getMainLooper()).idle();
        Event<NavigationData> event = viewModel.getConfirmedNavigation().getValue();
        // getContentIfNotHandled hands the content out only once, so each call to open() reads
        // only the navigation its own link produced.
        return event == null ? null : event.getContentIfNotHandled();
    }

    @Test
    public void joinLinksShortcutsAndLoginLinksOpenTheirScreens() {
        NavigationData join = open("https://meeting.meetings.example/join/111-222-333?meeting_password_hash=ab");
        assertEquals(R.id.joinFlow, join.getId());
        // The code from the join path and the hash from the query are both expected in the
        // destination's bundle.
        assertEquals("111-222-333", join.getData().getString("meeting_code"));
        assertEquals("ab", join.getData().getString("meeting_password_hash"));

        // A single unknown path segment is expected to be treated as a meeting code and open the
        // join flow.
        NavigationData shortcut = open("https://meeting.meetings.example/alice");
        assertEquals(R.id.joinFlow, shortcut.getId());
        assertEquals("alice", shortcut.getData().getString("meeting_code"));

        assertEquals(R.id.loginFlow, open("https://meeting.meetings.example/login").getId());
        answers.put("isLoggedIn", true);
        // The same kind of login link goes to the main content instead of the login flow once the
        // fake answers that the user is logged in.
        assertEquals(R.id.mainContentFragment, open("https://meeting.meetings.example/login?email=a@b.c").getId());

        // A path that no rule opens is expected to come out as a path event carrying the whole
        // link, not as navigation.
        viewModel.handleDeepLink(Uri.parse("https://meeting.meetings.example/help"), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://meeting.meetings.example/help", viewModel.getUriPathEvents().getValue().getContent());
    }

    @Test
    public void aFailedPlayUpdateCheckLeavesTheAppRunningAndACancelledUpdateRestarts() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        viewModel.checkForAppUpdate(activity, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // assertFalse unboxes the value, so the flag must have been set to false; a null value
        // would throw instead.
        assertFalse(viewModel.getRestartRequired().getValue());

        // Request code 108 is passed as it stands; a cancelled result is expected to make a
        // restart required.
        viewModel.onAppUpdateResult(108, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(viewModel.getRestartRequired().getValue());
    }
}
