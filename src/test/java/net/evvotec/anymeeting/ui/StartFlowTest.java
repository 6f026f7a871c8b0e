/*
 * Runs the app's start as the launcher does: the main activity opens the consent screen, the
 * consent result comes back, and the start screen then shows. It also checks the back-press rules.
 * Each test first calls startMain, which sets the shared activity controller and returns the
 * consent intent; a test then hands that intent to a consent activity and its result back to the
 * main activity.
 */
package net.evvotec.anymeeting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CompoundButton;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import app.main.update.MainActivityViewModel;
import com.necam.mobilemeetings.R;
import net.evvotec.anymeeting.MeetingApp;
import net.evvotec.anymeeting.gdpr.ConsentActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start as the launcher runs it: consent first, then the start screen; and the main activity's back rules. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    /**
     * Set only by startMain, so every test must call it before reading main.
     */
    private ActivityController<MainActivity> main;

    private Intent startMain() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MeetingApp);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The consent launch is posted, so the main looper is idled before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The next started activity is the consent screen; its intent is returned so a test can
        // build that screen and pass the result back with it.
        Intent consent = shadowOf(main.get()).getNextStartedActivity();
        assertNotNull(consent);
        assertEquals(ConsentActivity.class.getName(), consent.getComponent().getClassName());
        return consent;
    }

    @Test
    public void acceptedConsentLeadsToTheStartScreen() {
        Intent intent = startMain();
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class, intent).setup().get();
        // The accept button stays disabled until the agreement switch is checked.
        assertFalse(consent.findViewById(R.id.agreement_accept_button).isEnabled());
        ((CompoundButton) consent.findViewById(R.id.agreement_switch)).setChecked(true);
        assertTrue(consent.findViewById(R.id.agreement_accept_button).performClick());
        assertTrue(consent.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());

        // The result is delivered by hand because the two activities are built separately.
        shadowOf(main.get()).receiveResult(intent, Activity.RESULT_OK, null);
        // Pausing and resuming makes the main activity check consent again; with consent now
        // given, it must not start a second consent screen.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no second consent", shadowOf(main.get()).getNextStartedActivity());
        assertEquals(R.id.startFragment,
                Navigation.findNavController(main.get(), R.id.navHostFragment).getCurrentDestination().getId());
        assertTrue(main.get().findViewById(R.id.startBtn).isShown());
        assertTrue(main.get().findViewById(R.id.joinBtn).isShown());

        // Outside the meeting screens a link is a deep link: a meeting code opens the join form.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://meeting.meetings.example/123456789")));
        shadowOf(Looper.getMainLooper()).idle();
        // A meeting code in the link navigates to the join form instead of the start screen.
        assertEquals(R.id.joinMeetingFragment,
                Navigation.findNavController(main.get(), R.id.navHostFragment).getCurrentDestination().getId());
    }

    @Test
    public void backOnConsentAsksForARestart() {
        Intent intent = startMain();
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class, intent).setup().get();
        // Backing out of consent finishes it with result code 222 rather than a cancel code.
        consent.onBackPressed();
        assertEquals(222, shadowOf(consent).getResultCode());
        shadowOf(main.get()).receiveResult(intent, 222, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The restart flag is read from the view model scoped to the main activity, which is where
        // the 222 result is expected to set it.
        MainActivityViewModel viewModel = new ViewModelProvider(main.get()).get(MainActivityViewModel.class);
        assertEquals(Boolean.TRUE, viewModel.getRestartRequired().getValue());
    }

    @Test
    public void backFollowsTheLastMeetingState() {
        startMain();
        MainActivity activity = main.get();
        // While the last reported meeting state is true, back does not finish the activity.
        MainActivity.Companion.onStatusChanged(activity, true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());

        // Once the state is reported false, the same back press finishes it.
        MainActivity.Companion.onStatusChanged(activity, false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
