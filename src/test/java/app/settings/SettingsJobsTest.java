/*
 * Runs the settings features inside the whole app rather than against fakes. View models come from
 * one shared ViewModelStore, and other objects are read by reflection from the app's dependency
 * component. The feedback screen is opened in a real MainActivity, and the log upload runs through
 * WorkManager. Each test then checks where the app leaves its result: the next meeting's mode, the
 * mail intent the app starts with its zip, or a zip file in the temp directory. The upload test
 * prepares battery, clock, network and the androidx startup provider, and calls the app's
 * main-activity hook itself, before it ends any meeting.
 */
package app.settings;

import static auth.SignInOutJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.navigation.Navigation;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import app.domain.meeting.MeetingInteractor;
import app.domain.meeting.ProfileInteractor;
import app.logging.LogManager;
import app.meeting.rtc.RemoteConfig;
import app.meeting.settings.RalvoTor;
import app.settings.ui2.SettingsViewModel;
import com.necam.mobilemeetings.R;
import extensions.ViewModelFactory;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.zip.ZipFile;
import javax.inject.Provider;
import meeting.MeetingPreferences;
import net.evvotec.anymeeting.MeetingApp;
import net.evvotec.anymeeting.ui.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import settings.advanced.AdvancedSettingsViewModel;

/** Advanced and debug settings, feedback and the log upload, as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * The test relies on this Robolectric application being a MeetingApp, because the upload test
     * casts it to one.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One store per test instance: every viewModel call asks this store, so the view models a test
     * touches live side by side for its whole run.
     */
    private final ViewModelStore store = new ViewModelStore();

    /**
     * ViewModelProvider caches by class in the store, so asking twice for one type returns the
     * same instance, built the first time by the app's ViewModelFactory.
     */
    private <T extends androidx.lifecycle.ViewModel> T viewModel(Class<T> type) {
        return new ViewModelProvider(() -> store, ViewModelFactory.INSTANCE).get(type);
    }

    @SuppressWarnings("unchecked")
    private static <T> T provided(String name) throws Exception {
        Object component = MeetingApp.Companion.appComponent();
        Field field = component.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return ((Provider<T>) field.get(component)).get();
    }

    @Test
    public void advancedAndDebugSettingsReachTheNextMeeting() throws Exception {
        AdvancedSettingsViewModel advanced = viewModel(AdvancedSettingsViewModel.class);
        // These toggles are written through the view model; the assertions below read them back
        // from the next meeting's mode, so they must reach storage, not just the view model's
        // LiveData.
        advanced.setDscpEnabled(true);
        advanced.setTurnEnabled(true);
        advanced.setAecEnabled(false);
        // The debug entry shows once the version label has been tapped seven times.
        assertFalse(advanced.isDebugModeOn());
        SettingsViewModel settings = viewModel(SettingsViewModel.class);
        // Taps go to SettingsViewModel while the check is on AdvancedSettingsViewModel, so the
        // debug flag has to pass through state both of them read.
        for (int i = 0; i < 7; i++) settings.onDebugTapped();
        assertTrue(advanced.isDebugModeOn());
        viewModel(app.settings.ui.RalvoTorViewModel.class).setAutoJoinEnabled(false);

        // The mode comes from the component's mediaControllerProvider field, used as
        // MeetingPreferences. It reflects whatever the view models above stored.
        RalvoTor next = this.<MeetingPreferences>provided("mediaControllerProvider").getMeetingMode();
        assertTrue(next.getNoiseSuppression());
        assertTrue(next.getUseRelayOnlyTransports());
        assertFalse(next.getEchoCancel());
        assertFalse(next.getUseHwCodec());
    }

    @Test
    public void feedbackIsSentOnlyWithTextAndGoesToTheMailAppWithTheLogs() throws Exception {
        // setup() takes the activity through create, start and resume, so the nav host fragment
        // exists before navigating.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Navigation.findNavController(main, R.id.navHostFragment).navigate(R.id.action_to_nav_settings);
        Navigation.findNavController(main, R.id.navHostFragment).navigate(R.id.action_sendFeedbackFragment);
        // Idling the main looper lets the pending fragment transactions commit, so the feedback
        // fragment has a view to search.
        shadowOf(Looper.getMainLooper()).idle();
        // The shown screen is the nav host's primary navigation fragment; requireView throws if
        // that fragment has no view yet.
        android.view.View screen = main.getSupportFragmentManager().findFragmentById(R.id.navHostFragment)
                .getChildFragmentManager().getPrimaryNavigationFragment().requireView();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        MenuItem send = toolbar.getMenu().findItem(R.id.send_feedback_item);
        EditText text = screen.findViewById(R.id.descriptionEditText);

        // Whitespace-only text must leave send disabled, so the check ignores blanks; any real
        // text enables it.
        text.setText("   ");
        assertFalse(send.isEnabled());
        text.setText("The audio drops");
        assertTrue(send.isEnabled());
        // The chosen category ends up in the mail subject, which the assertion below expects to
        // end in "- Idea".
        screen.findViewById(R.id.ideaChip).performClick();
        toolbar.getMenu().performIdentifierAction(R.id.send_feedback_item, 0);

        // until keeps polling until the lambda returns non-null. A started activity that isn't
        // ACTION_SEND is taken off the queue and skipped.
        Intent mail = until(() -> {
            Intent started = shadowOf(app).getNextStartedActivity();
            return started != null && Intent.ACTION_SEND.equals(started.getAction()) ? started : null;
        });
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("- Idea"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("The audio drops"));
        Uri logs = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI's path begins with /logs/, which maps onto the app's files directory.
        // Stripping that prefix gives the zip's path relative to getFilesDir, and a size above
        // zero means the archive holds at least one entry.
        File zip = new File(app.getFilesDir(), logs.getPath().replaceFirst("^/logs/", ""));
        try (ZipFile archive = new ZipFile(zip)) {
            assertTrue(archive.size() > 0);
        }
    }

    /** A meeting's end (the interactor's initialize) schedules the upload of the log written so far. */
    private File meetingEnds(String email) throws Exception {
        // The stored email and meeting code decide the upload's file name, and the logged line
        // gives the log some content before the interactor's initialize schedules the work.
        ProfileInteractor profile = provided("profileInteractorProvider");
        profile.saveEmail(email);
        profile.saveMeetingCode("111-222-333");
        LogManager.INSTANCE.getLogger("SettingsJobsTest", null).info("in the meeting");
        this.<MeetingInteractor>provided("conferenceUiProvider").initialize(app);
        // Only the expected path is returned here; the file appears there once the upload work
        // finishes, so callers poll for it.
        return new File(System.getProperty("java.io.tmpdir"), "firebase-storage/logs_v2/Android/" + email + "_111-222-333.zip");
    }

    /**
     * Returns null instead of an empty list so it can serve as an until condition, which waits for
     * a non-null value. get() blocks on WorkManager's future.
     */
    private List<WorkInfo> finished(WorkInfo.State state) throws Exception {
        List<WorkInfo> work = WorkManager.getInstance(app)
                .getWorkInfos(WorkQuery.Builder.fromStates(List.of(state)).build()).get();
        return work.isEmpty() ? null : work;
    }

    @Test
    public void logsReachTheStorageAfterAMeetingUnlessTheFlagIsOff() throws Exception {
        // A sticky battery broadcast at 80 of 100 is what later battery queries read.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Reports an active, connected Wi-Fi network. The capabilities set below mark that network
        // validated.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        // Installing the androidx startup provider runs the app's registered initializers before
        // the main-activity hook is called.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.necam.mobilemeetings.androidx-startup");
        ((MeetingApp) app).onMainActivityCreated();
        // nanoTime gives each run its own emails and therefore its own zip paths, so a file left
        // by an earlier run cannot satisfy the checks.
        String run = Long.toString(System.nanoTime());
        try {
            // With the flag off, the test waits until some work has ended FAILED and then expects
            // no zip. The finally block turns the flag back on even when an assertion fails, so
            // the second half sees it on.
            RemoteConfig.INSTANCE.setOverride("uploadFireStoreLogs", false);
            File off = meetingEnds("off" + run + "@meetings.example");
            until(() -> {
                try {
                    return finished(WorkInfo.State.FAILED);
                } catch (Exception e) {
                    // finished throws checked exceptions, which the lambda can't rethrow, so they
                    // surface as an AssertionError.
                    throw new AssertionError(e);
                }
            });
            assertFalse(off.exists());
        } finally {
            RemoteConfig.INSTANCE.setOverride("uploadFireStoreLogs", true);
        }

        File on = meetingEnds("on" + run + "@meetings.example");
        until(on::isFile);
        try (ZipFile archive = new ZipFile(on)) {
            // The archive must hold a non-empty entry named from the email and meeting code, with
            // a .json suffix.
            assertTrue(archive.getEntry("on" + run + "@meetings.example_111-222-333.json").getSize() > 0);
        }
        // Deleting the zip keeps the shared temp directory from filling up across runs.
        on.delete();
    }
}
