/*
 * Tests AnnotationViewModel against fake interactors made by Fakes.fake, which record every call
 * as a string in a shared list. The first test reads the recorded sendEvent text to find the
 * viewer id sent with each stroke, and checks that toggling while annotating only calls reset. The
 * second test passes the peer connection state and the shared video through LiveData. Maps keyed
 * by method name hold these values. The test then follows the overlay flag as the peer connects
 * and as the toolbar's ToggleObserver turns annotation off and on.
 */
package annotationtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.MutableLiveData;
import app.domain.meeting.MeetingConfigInteractor;
import app.domain.meeting.MeetingInteractor;
import app.events.AnnotationEvent;
import app.meeting.model.IceConnectionState.ConnectionState;
import app.meeting.model2.VideoData;
import app.screens.Fakes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import toolbar.ToggleObserver;

/**
 * Annotation (job 31): strokes carry the viewer's attendant id; toggling while annotating suspends; drawing only
 * while the annotation peer is connected to a shown share and the sharer has annotation on.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationRulesTest {

    @Test
    public void strokesCarryTheViewerIdAndToggleWhileAnnotatingSuspends() {
        // Both fakes write to this one list, so index 0 after a clear is the first call made on
        // either interactor.
        List<String> calls = new ArrayList<>();
        MeetingConfigInteractor config = Fakes.fake(MeetingConfigInteractor.class, new HashMap<>(), calls);
        MeetingInteractor meeting = Fakes.fake(MeetingInteractor.class, new HashMap<>(), calls);
        AnnotationViewModel viewModel = new AnnotationViewModel(config, meeting);

        // Clearing drops any calls made during construction, so the assertion sees the sendEvent
        // call first.
        calls.clear();
        viewModel.sendEvent(new AnnotationEvent(1f, 2f, 100, 200, true, true, null, null, null));
        // With no selected value set, the stroke goes out with viewerAttendantId=0. The recorded
        // call is also the assertion message, so a failure shows the actual text.
        assertTrue(calls.get(0), calls.get(0).startsWith("sendEvent(") && calls.get(0).contains("viewerAttendantId=0)"));

        // After setSelectedColor(42), the next stroke carries viewerAttendantId=42, so the id sent
        // follows the selected value.
        viewModel.setSelectedColor(42);
        calls.clear();
        viewModel.sendEvent(new AnnotationEvent(1f, 2f, 100, 200, true, false, true, null, null));
        assertTrue(calls.get(0), calls.get(0).contains("viewerAttendantId=42)"));

        // The looper is idled so that any work queued by setAnnotating has run before the toggle
        // reads the state.
        viewModel.setAnnotating(true);
        ShadowLooper.idleMainLooper();
        calls.clear();
        viewModel.toggleAnnotation();
        // While annotating, the toggle makes exactly one call on the fakes, reset(), and nothing
        // else.
        assertEquals(Collections.singletonList("reset()"), calls);
    }

    @Test
    public void drawingOnlyWhileThePeerIsConnectedAndTheSharerHasAnnotationOn() {
        // The peer starts disconnected and the share starts empty, so neither condition for
        // drawing holds yet.
        MutableLiveData<ConnectionState> peer = new MutableLiveData<>(ConnectionState.DISCONNECTED);
        MutableLiveData<VideoData> share = new MutableLiveData<>();
        Map<String, Object> config = new HashMap<>();
        config.put("observeUserStatus", peer);
        Map<String, Object> meeting = new HashMap<>();
        meeting.put("getParticipant", share);
        List<String> calls = new ArrayList<>();
        AnnotationViewModel viewModel = new AnnotationViewModel(Fakes.fake(MeetingConfigInteractor.class, config, calls),
                Fakes.fake(MeetingInteractor.class, meeting, calls));
        // An observer is attached so the overlay LiveData is active and follows its sources when
        // they change.
        viewModel.getShowOverlay().observeForever(shown -> { });
        // A connected share arrives, but the annotation peer is still disconnected, so the overlay
        // must stay hidden.
        share.setValue(new VideoData(7L, "Dana", "", 1_000_000_007L, false, null, true, false, true,
                app.janus.model.ConnectionState.CONNECTED, null, null));
        assertFalse(viewModel.getShowOverlay().getValue());
        // Once the peer connects as well, both conditions hold and the overlay shows.
        peer.setValue(ConnectionState.CONNECTED);
        assertTrue(viewModel.getShowOverlay().getValue());
        // The sharer turns annotation off (sa-suspend, or not supported): the toolbar's observer inverts its flag.
        new ToggleObserver(viewModel, 0).onChanged(false);
        // The looper is idled so the observer's change reaches the overlay before it is read.
        ShadowLooper.idleMainLooper();
        assertFalse(viewModel.getShowOverlay().getValue());
        // Reporting true turns annotation back on. The overlay shows again because the peer and
        // share are unchanged.
        new ToggleObserver(viewModel, 0).onChanged(true);
        ShadowLooper.idleMainLooper();
        assertTrue(viewModel.getShowOverlay().getValue());
    }
}
