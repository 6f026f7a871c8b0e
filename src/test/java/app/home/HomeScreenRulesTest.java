/*
 * Drives HomeViewModel and HomeContentViewModel against interactors made by Fakes.fake, which all
 * share one answers map and one calls list. As the tests use them, answers supplies return values
 * keyed by method name, and calls records invocations as name(args). Live data taken from the
 * profile fake is cast to MutableLiveData so a test can push values into it. Events posted by the
 * view models are only visible after the main looper is idled, and getContentIfNotHandled consumes
 * each one as it is read.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import androidx.lifecycle.MutableLiveData;
import app.dialog.MeetingJoinData;
import app.domain.meeting.MeetingInteractor;
import app.domain.meeting.ProfileInteractor;
import app.domain.meeting.SettingsInteractor;
import app.meeting.code.StartMeetingData;
import app.meeting.dialogs.MeetingDialogMapper;
import app.screens.Fakes;
import app.util.ContextHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The home screen: meeting links, the own-meeting start and the meeting-room card's button. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenRulesTest {

    /**
     * JUnit builds a new instance for every test, so these fields, and the answers and calls they
     * collect, never carry over between tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    private final Map<String, Object> answers = new HashMap<>();
    private final ProfileInteractor profile = Fakes.fake(ProfileInteractor.class, answers, calls);

    private MeetingDialogMapper mapper() {
        return new MeetingDialogMapper(context, new ContextHelper(context));
    }

    /**
     * All three fakes share the same answers and calls, so one put in answers serves whichever
     * interactor asks for that method.
     */
    private HomeViewModel homeViewModel() {
        return new HomeViewModel(mapper(), profile,
                Fakes.fake(SettingsInteractor.class, answers, calls),
                Fakes.fake(MeetingInteractor.class, answers, calls));
    }

    @Test
    public void aStartLinkStartsTheMeetingItNamesAndOtherLinksAreOpened() {
        HomeViewModel viewModel = homeViewModel();

        // The first link has a start path carrying meeting code, email and name as query
        // parameters; the second is a plain join path.
        viewModel.handleDeepLink(Uri.parse("https://meet.example/start?meeting_code=123456789&email=ann@mail.example&name=Ann"));
        viewModel.handleDeepLink(Uri.parse("https://meet.example/join/123456789"));
        // Both links post their results to the main looper, which must run before the events can
        // be read.
        ShadowLooper.idleMainLooper();

        // The start link becomes StartMeetingData built from its three query values, while the
        // join link is passed on unchanged as an open-URI event.
        assertEquals(new StartMeetingData("123456789", "ann@mail.example", "Ann"),
                viewModel.getStartMeetingEvent().getValue().getContentIfNotHandled());
        assertEquals("/join/123456789", viewModel.getOpenUriEvent().getValue().getContentIfNotHandled().getPath());

        // A link without a path is opened too.
        viewModel.handleDeepLink(Uri.parse("https://meet.example"));
        ShadowLooper.idleMainLooper();
        assertEquals("meet.example", viewModel.getOpenUriEvent().getValue().getContentIfNotHandled().getHost());
    }

    @Test
    public void aStartNeedsANameAndAnEmailFromTheLinkOrSaved() {
        HomeViewModel viewModel = homeViewModel();

        // With no email given and none saved, the start is refused and no details event is posted.
        viewModel.startMeeting("123456789", null, "Ann");
        ShadowLooper.idleMainLooper();
        assertNull(viewModel.getMeetingDetailsEvent().getValue());

        // The fake now returns a saved email, which fills the missing one.
        answers.put("getSavedEmail", "ann@mail.example");
        viewModel.startMeeting("123456789", null, "Ann");
        ShadowLooper.idleMainLooper();
        assertEquals(new MeetingJoinData("123456789", "Ann", "ann@mail.example", null, false),
                viewModel.getMeetingDetailsEvent().getValue().getContentIfNotHandled());
        // Starting also stores the meeting code, which shows up in the call log.
        assertTrue(calls.contains("saveMeetingCode(123456789)"));
    }

    @Test
    public void aRunningMeetingIsEnteredUntilItIsTheOneJustFinished() {
        HomeContentViewModel viewModel = new HomeContentViewModel(profile, mapper());
        // An observer keeps the derived live data active; without one it would not recompute when
        // its source changes.
        viewModel.getHasActiveMeeting().observeForever(value -> { });
        // The active meeting code is pushed through the profile fake's getEmailLiveData.
        MutableLiveData<String> activeCode = (MutableLiveData<String>) profile.getEmailLiveData();

        activeCode.setValue("123456789");
        assertEquals(Boolean.TRUE, viewModel.getHasActiveMeeting().getValue());

        // Marking the same code as the one just finished turns the flag off once the looper runs.
        viewModel.setMeetingCode("123456789");
        ShadowLooper.idleMainLooper();
        assertEquals(Boolean.FALSE, viewModel.getHasActiveMeeting().getValue());
    }

    @Test
    public void aHostWhoCannotHostHereIsOfferedTheOldApp() {
        ((MutableLiveData<app.auth.UserInfo>) profile.getUserInfoLiveData()).setValue(new app.auth.UserInfo(
                null, "Ann", "ann@mail.example", null, null, null, null, null, null, false, false));
        // The user info, with its last two flags false, is already set when the view model is
        // built.
        HomeViewModel viewModel = homeViewModel();

        viewModel.startMeeting("123456789", "ann@mail.example", "Ann");
        ShadowLooper.idleMainLooper();

        // Starting gives the error with id MCU_MEETING and no meeting details.
        assertEquals("MCU_MEETING", viewModel.getErrorMessageState().getValue().getContentIfNotHandled().getId());
        assertNull(viewModel.getMeetingDetailsEvent().getValue());
    }
}
