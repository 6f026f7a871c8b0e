/*
 * Wires a real AttendeeViewModel and AttendeeServiceImpl over fakes that record their calls. It
 * then checks that the host's first mute asks for confirmation, and that once "don't show again"
 * is chosen the mute goes through directly. Work runs off the test thread, so the test polls the
 * recorded calls while idling the main looper.
 */
package attendeelist.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.attendee.AttendeeItem;
import app.dialog.AlertMessage;
import app.domain.meeting.AttendeeServiceImpl;
import app.domain.meeting.MeetingConfigInteractor;
import app.domain.meeting.MeetingInteractor;
import app.meeting.dialogs.MeetingDialogMapper;
import app.screens.Fakes;
import app.util.ContextHelper;
import app.util.event.Event;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import meeting.MeetingPreferences;
import meeting.MeetingViewModel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import resources.ResourcesProvider;

/** The attendee list's moderation (job 24): the host mutes an attendee, asked once until "don't show again". */
@RunWith(RobolectricTestRunner.class)
public class AttendeeModerationTest {

    /**
     * Copy-on-write because fakes can record from background threads while the test thread reads
     * the list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * Polls up to 100 times at 20 ms, about two seconds, idling the main looper each round. On
     * failure the message lists every recorded call.
     */
    private void await(String call) throws InterruptedException {
        for (int i = 0; i < 100 && !calls.contains(call); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(calls.toString(), calls.contains(call));
    }

    @Test
    public void theHostMutesAfterConfirmingAndIsNotAskedAgainOnceChosen() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        ResourcesProvider resources = new ContextHelper(context);
        Map<String, Object> repository = new HashMap<>();
        // The meeting view model fake answers isHost with true, which makes the caller the host.
        repository.put("isHost", true);
        AttendeeViewModel viewModel = new AttendeeViewModel(resources,
                new AttendeeServiceImpl(Fakes.fake(MeetingViewModel.class, repository, calls),
                        Fakes.fake(MeetingPreferences.class, new HashMap<>(), calls)),
                Fakes.fake(MeetingInteractor.class, new HashMap<>(), calls),
                Fakes.fake(MeetingConfigInteractor.class, new HashMap<>(), calls),
                new MeetingDialogMapper(context, resources));
        AttendeeItem bea = new AttendeeItem("1011", "Bea Guest", null, null, false, true, false, false, false, false, false, true);

        // The first toggle only publishes the confirm dialog; the mute, recorded as
        // setMeetingCode(1011), must not have happened yet.
        viewModel.toggleAttendeeMute(bea);
        Event<AlertMessage> asked = viewModel.getDialogs().getValue();
        assertEquals("dialog_confirm_mute", asked.getContent().getId());
        ShadowLooper.idleMainLooper();
        assertFalse(calls.contains("setMeetingCode(1011)"));

        // The second argument chooses "don't show again", and the mute follows.
        viewModel.muteAttendeeWithPreference("1011", true);
        await("setMeetingCode(1011)");
        calls.clear();
        // After clearing the calls, a new toggle mutes without asking: the dialog LiveData still
        // holds the very same event object.
        viewModel.toggleAttendeeMute(bea);
        await("setMeetingCode(1011)");
        assertSame(asked, viewModel.getDialogs().getValue());
    }
}
