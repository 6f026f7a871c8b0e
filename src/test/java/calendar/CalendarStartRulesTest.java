/*
 * Tests the decisions CalendarFragmentViewModel makes when a meeting is started from the calendar
 * list. A CalendarInteractor fake answers from the answers map and records its calls. viewModel
 * seeds a user with a phone number and a padded PIN, plus one scheduled meeting starting startIn
 * ms from now, then reloads and idles the main looper so the list has loaded before the action
 * under test. row builds the list item that a start acts on.
 */
package calendar;

import static org.junit.Assert.assertEquals;

import androidx.lifecycle.MutableLiveData;
import app.calendar.CalendarDialogs;
import app.meeting.ExternalMeetingType;
import app.meeting.ScheduledMeetingData;
import app.screens.Fakes;
import calendar.profile.CalendarInteractor;
import calendar.ui.viewmodel.CalendarFragmentViewModel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import user.UserInfo;

/** What a start from the calendar list does: dial a phone-only meeting, or ask first. */
@RunWith(RobolectricTestRunner.class)
public class CalendarStartRulesTest {

    private final Map<String, Object> answers = new HashMap<>();
    private final List<String> calls = new ArrayList<>();
    private final CalendarInteractor interactor = Fakes.fake(CalendarInteractor.class, answers, calls);

    private CalendarFragmentViewModel viewModel(long startIn) {
        // The PIN has spaces around it, which appear trimmed in the dial string.
        answers.put("getUserInfo", new UserInfo("guid-1", "Ann", "ann@meetings.example", null, "+1 212 555 0100",
                " 3333 ", null, null, null, true, true));
        answers.put("getScheduledMeetings", Collections.singletonList(new ScheduledMeetingData("Sync",
                System.currentTimeMillis() + startIn, 1_800_000L, null, true, false, null, null,
                ExternalMeetingType.BLUE_MEET, "222", null, null, null, null)));
        CalendarFragmentViewModel viewModel = new CalendarFragmentViewModel(
                new CalendarDialogs(RuntimeEnvironment.getApplication()), interactor);
        // The list is observed so that reloadData's result is actually computed.
        viewModel.getMeetingList().observeForever(list -> { });
        viewModel.reloadData();
        ShadowLooper.idleMainLooper();
        return viewModel;
    }

    private static app.meeting3.ScheduledMeetingData row(String code, boolean phone) {
        return new app.meeting3.ScheduledMeetingData(false, true, "Sync", System.currentTimeMillis(), 1_800_000L,
                "Ann", true, phone, null, null, ExternalMeetingType.BLUE_MEET, code, null, null, null, null);
    }

    @Test
    public void aPhoneOnlyMeetingDialsTheNumberPausesAndThePin() {
        CalendarFragmentViewModel viewModel = viewModel(3_600_000L);

        viewModel.onStartScheduledMeeting(row(null, true));
        ShadowLooper.idleMainLooper();

        // Worked example: the number "+1 212 555 0100" is followed by two commas as pauses, then
        // the trimmed PIN "3333" and a final "#".
        assertEquals("+1 212 555 0100,,3333#", viewModel.getPendingEvent().getValue().getContentIfNotHandled());
    }

    @Test
    public void startingAnotherMeetingWhileHostingAsksFirst() {
        CalendarFragmentViewModel viewModel = viewModel(3_600_000L);
        ((MutableLiveData<String>) interactor.getGetMeetingCode()).setValue("111");

        // With "111" already being hosted, starting "222" brings up a dialog instead of starting.
        viewModel.onStartScheduledMeeting(row("222", false));
        ShadowLooper.idleMainLooper();

        assertEquals("DIALOG_ALREADY_HOSTING", viewModel.getStartMeetingEvent().getValue().getContentIfNotHandled().getId());
    }

    @Test
    public void aNewMeetingWithOwnMeetingDueWithinFifteenMinutesAsksFirst() {
        // 600,000 ms is 10 minutes, which falls inside the 15-minute window; the other tests use
        // 3,600,000 ms, one hour, which falls outside it.
        CalendarFragmentViewModel viewModel = viewModel(600_000L);

        viewModel.onStartMeeting();
        ShadowLooper.idleMainLooper();

        assertEquals("DIALOG_ANOTHER_MEETING_SOON", viewModel.getStartMeetingEvent().getValue().getContentIfNotHandled().getId());
    }
}
