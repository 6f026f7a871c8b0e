/*
 * Drives the meeting's settings and toolbar view models, the attendee key-screen and host
 * disable-dialog view models, and the settings fragment under Robolectric, with fakes from
 * Fakes.fake in place of the interactors. The config, meeting and settings fakes all write to the
 * one calls list, so a test can look for a recorded call such as "muteAll()" in a single place.
 * configAnswers feeds the config fake's plain return values. Each test pushes meeting state by
 * casting an observe method's LiveData to MutableLiveData and setting it. Outcomes are read from
 * LiveData the test observes forever, from prompt values after idling the main looper, or by
 * polling calls with awaitCall when the effect may land later.
 */
package ralvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;
import app.domain.meeting.MeetingConfigInteractor;
import app.domain.meeting.MeetingInteractor;
import app.domain.meeting.SettingsInteractor;
import app.meeting.dialogs.MeetingDialogMapper;
import app.meeting.model.VideoQuality;
import app.screens.Fakes;
import app.util.ContextHelper;
import app.util.event.Event;
import com.necam.mobilemeetings.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.evvotec.anymeeting.ui.features.meeting.settings.RalvoTorFragment;
import net.evvotec.anymeeting.ui.features.meeting.toolbar.ToggleMeetingLockCoroutineKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import resources.ResourcesProvider;
import toolbar.ToolbarViewModel;

/** The meeting's controls as the host and an attendee use them: settings (job 27), toolbar lock (29), E2EE key screen (30). */
@RunWith(RobolectricTestRunner.class)
public class MeetingControlsJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ResourcesProvider resources = new ContextHelper(context);
    /**
     * Shared by every fake in this class, including the one built in settings(); a test that
     * checks a second action clears it first so earlier entries cannot satisfy the check.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Answers for the config fake, keyed by method name such as isCallActive; tests set them
     * before building the view model they check.
     */
    private final Map<String, Object> configAnswers = new HashMap<>();
    /**
     * Each observe method of these fakes is expected to hand back the same MutableLiveData on
     * every call, since the tests cast it and set values that would otherwise never reach the view
     * models.
     */
    private final MeetingConfigInteractor config = Fakes.fake(MeetingConfigInteractor.class, configAnswers, calls);
    private final MeetingInteractor meeting = Fakes.fake(MeetingInteractor.class, new HashMap<>(), calls);
    private final MeetingDialogMapper mapper = new MeetingDialogMapper(context, resources);

    /**
     * Builds a fresh settings view model on each call, sharing the config and meeting fakes and
     * the calls list; its own fake answers both video-quality getters with
     * VideoQuality.values()[0], so no constant name is needed.
     */
    private RalvoTorViewModel settings() {
        Map<String, Object> answers = new HashMap<>();
        answers.put("getVideoQuality", VideoQuality.values()[0]);
        answers.put("getPreferredVideoQuality", VideoQuality.values()[0]);
        return new RalvoTorViewModel(Fakes.fake(SettingsInteractor.class, answers, calls), mapper, config, meeting);
    }

    /**
     * Polls for up to 100 rounds, each idling the main looper and then sleeping 20 ms, so about 2
     * seconds pass before failing. The sleep gives work on other threads time to record its call,
     * and the failure message lists every call seen.
     */
    private void awaitCall(String call) throws InterruptedException {
        for (int i = 0; i < 100 && !calls.contains(call); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(call + " not in " + calls, calls.contains(call));
    }

    /**
     * Expects isE2eeEnabled to follow the isCallActive answer, false then true, with a new view
     * model built after each change. The mute-all confirmation, delivered through onDialogAction
     * with its dialog tag and an empty Bundle, must then record muteAll() and must not record
     * clearErrors().
     */
    @Test
    public void muteEveryoneAsksTheMeetingToMuteAllAndHostControlsAreTheHosts() throws Exception {
        configAnswers.put("isCallActive", false);
        assertFalse(settings().isE2eeEnabled());
        configAnswers.put("isCallActive", true);
        RalvoTorViewModel viewModel = settings();
        assertTrue(viewModel.isE2eeEnabled());

        viewModel.onDialogAction("dialog_mute_all_confirmation", new Bundle());
        awaitCall("muteAll()");
        assertFalse(calls.contains("clearErrors()"));
    }

    /**
     * With observeRecording true and observeDialogVisible unset, onE2eeInfoClick must set the
     * settings prompt and leave the info prompt null. Once observeDialogVisible is true, the same
     * click must set the info prompt. Idling lets a posted prompt update land before the prompts
     * are read.
     */
    @Test
    public void e2eeButtonFollowsTheMeetingsEncryptionNotItsRecording() {
        RalvoTorViewModel viewModel = settings();
        ((MutableLiveData<Boolean>) config.observeRecording()).setValue(true);
        viewModel.onE2eeInfoClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(viewModel.getE2eeSettingsPrompt().getValue());
        assertNull(viewModel.getE2eeInfoPrompt().getValue());

        ((MutableLiveData<Boolean>) config.observeDialogVisible()).setValue(true);
        viewModel.onE2eeInfoClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(viewModel.getE2eeInfoPrompt().getValue());
    }

    /**
     * toggleMeetingLock is a top-level Kotlin function reached from Java through
     * ToggleMeetingLockCoroutineKt. With observeConnected false it must record setLowPower(true),
     * and with it true setLowPower(false), while observeScreenShareActive stays true. The result
     * is polled because it may be recorded after the call returns.
     */
    @Test
    public void toolbarLockAsksTheOppositeOfTheMeetingsLock() throws Exception {
        ToolbarViewModel toolbar = new ToolbarViewModel(resources, meeting, config, mapper);
        ((MutableLiveData<Boolean>) config.observeScreenShareActive()).setValue(true);
        ((MutableLiveData<Boolean>) config.observeConnected()).setValue(false);
        ToggleMeetingLockCoroutineKt.toggleMeetingLock(toolbar);
        awaitCall("setLowPower(true)");

        // Emptied so the next awaitCall sees only what the second toggle records.
        calls.clear();
        ((MutableLiveData<Boolean>) config.observeConnected()).setValue(true);
        ToggleMeetingLockCoroutineKt.toggleMeetingLock(toolbar);
        awaitCall("setLowPower(false)");
    }

    /**
     * observeForever is used because no lifecycle owner is active here; each emitted Event's
     * content is collected. Trace: observeLocalVideo false with observeRecording true gives FALSE,
     * adding observeDialogVisible true gives TRUE, and observeLocalVideo true gives FALSE again.
     * No looper is idled, so the status must follow each setValue at once, and only the latest
     * entry counts.
     */
    @Test
    public void anEncryptedMeetingWithoutAKeyOpensTheKeyScreenAndARecordingDoesNot() {
        ToolbarViewModel toolbar = new ToolbarViewModel(resources, meeting, config, mapper);
        List<Boolean> opened = new ArrayList<>();
        toolbar.getJoinStatus().observeForever(event -> opened.add(((Event<Boolean>) event).getContent()));
        ((MutableLiveData<Boolean>) config.observeLocalVideo()).setValue(false);
        ((MutableLiveData<Boolean>) config.observeRecording()).setValue(true);
        assertEquals(Boolean.FALSE, opened.get(opened.size() - 1));

        ((MutableLiveData<Boolean>) config.observeDialogVisible()).setValue(true);
        assertEquals(Boolean.TRUE, opened.get(opened.size() - 1));

        ((MutableLiveData<Boolean>) config.observeLocalVideo()).setValue(true);
        assertEquals(Boolean.FALSE, opened.get(opened.size() - 1));
    }

    /**
     * The mediator's observer must stay silent while observeDialogVisible is true, whatever
     * observeRecording does, and must fire exactly once when observeDialogVisible turns false. The
     * layout is inflated with a set-up AppCompatActivity as its context, and submitBtn is a
     * ViewGroup whose first child must read Apply.
     */
    @Test
    public void theAttendeesKeyScreenClosesWhenEncryptionEndsNotWhenRecordingDoes() {
        e2e.EndToEndAttendeeViewModel keyScreen = new e2e.EndToEndAttendeeViewModel(meeting, config);
        List<Object> closed = new ArrayList<>();
        keyScreen.getMediator().observeForever(closed::add);
        ((MutableLiveData<Boolean>) config.observeDialogVisible()).setValue(true);
        ((MutableLiveData<Boolean>) config.observeRecording()).setValue(false);
        ShadowLooper.idleMainLooper();
        assertTrue(closed.isEmpty());

        ((MutableLiveData<Boolean>) config.observeDialogVisible()).setValue(false);
        ShadowLooper.idleMainLooper();
        assertEquals(1, closed.size());

        // Its submit button says what it does.
        ViewGroup submit = LayoutInflater.from(Robolectric.buildActivity(AppCompatActivity.class).setup().get())
                .inflate(R.layout.fragment_end_to_end_attendee, null).findViewById(R.id.submitBtn);
        assertEquals("Apply", ((TextView) submit.getChildAt(0)).getText().toString());
    }

    /**
     * With observeRecording false and observeDialogVisible true, the dialog's enabled flag must
     * end TRUE. disableEndToEnd must then record resetVideo(), which is polled because it may
     * arrive later.
     */
    @Test
    public void theHostsDisableDialogStaysWhileEncryptedAndItsButtonTurnsEncryptionOff() throws Exception {
        e2ee.dialog.DisableEndToEndHostViewModel dialog = new e2ee.dialog.DisableEndToEndHostViewModel(meeting, config);
        List<Boolean> enabled = new ArrayList<>();
        dialog.getEndToEndEnabled().observeForever(enabled::add);
        ((MutableLiveData<Boolean>) config.observeRecording()).setValue(false);
        ((MutableLiveData<Boolean>) config.observeDialogVisible()).setValue(true);
        assertEquals(Boolean.TRUE, enabled.get(enabled.size() - 1));

        dialog.disableEndToEnd();
        awaitCall("resetVideo()");
    }

    /**
     * With isCallActive true, a RecordingState(true, false, false) set on the meeting fake's
     * observeMeetingEvents must make the recording value TRUE. onStartRecordingClick must then set
     * the start-recording prompt once the main looper is idled.
     */
    @Test
    public void theHostsRecordButtonShowsWhereTheMeetingRecordsAndAsksToStart() {
        configAnswers.put("isCallActive", true);
        RalvoTorViewModel viewModel = settings();
        List<Boolean> shown = new ArrayList<>();
        viewModel.getRecordingEnabled().observeForever(shown::add);
        ((MutableLiveData<app.meeting.model2.RecordingState>) meeting.observeMeetingEvents())
                .setValue(new app.meeting.model2.RecordingState(true, false, false));
        assertEquals(Boolean.TRUE, shown.get(shown.size() - 1));

        viewModel.onStartRecordingClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(viewModel.getStartRecordingPrompt().getValue());
    }

    /**
     * Trace for isCallActive false: observeConnected false gives getJoinEnabled TRUE, and true
     * gives FALSE. The second view model is built with isCallActive true while observeConnected
     * still holds true, and it reports TRUE, so that answer is not held back by the connected
     * value.
     */
    @Test
    public void anAttendeeSeesTheLockedLineWhileTheMeetingIsLockedAndTheHostNever() {
        configAnswers.put("isCallActive", false);
        List<Boolean> attendee = new ArrayList<>();
        settings().getJoinEnabled().observeForever(attendee::add);
        MutableLiveData<Boolean> locked = (MutableLiveData<Boolean>) config.observeConnected();
        locked.setValue(false);
        assertEquals(Boolean.TRUE, attendee.get(attendee.size() - 1));
        locked.setValue(true);
        assertEquals(Boolean.FALSE, attendee.get(attendee.size() - 1));

        configAnswers.put("isCallActive", true);
        List<Boolean> host = new ArrayList<>();
        settings().getJoinEnabled().observeForever(host::add);
        assertEquals(Boolean.TRUE, host.get(host.size() - 1));
    }

    /**
     * The fragment gets no fakes from this test. commitNow attaches it synchronously so
     * requireView works, and idling lets posted work settle. isShown is false when the view or any
     * ancestor is not visible, so keyInfoCopy must be visible all the way up to the window.
     */
    @Test
    public void anAttendeesSettingsOfferNeitherLockNorEncryptionAndCopyTheMeetingInfo() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RalvoTorFragment fragment = new RalvoTorFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();
        View screen = fragment.requireView();
        assertFalse(screen.findViewById(R.id.btnLock).isShown());
        assertFalse(screen.findViewById(R.id.btnE2EE).isShown());
        assertFalse(screen.findViewById(R.id.joinDisabled).isShown());
        assertTrue(screen.findViewById(R.id.keyInfoCopy).isShown());
    }
}
