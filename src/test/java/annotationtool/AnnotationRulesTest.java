package annotationtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.domain.meeting.MeetingConfigInteractor;
import app.domain.meeting.MeetingInteractor;
import app.events.AnnotationEvent;
import app.screens.Fakes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Annotation (job 31): strokes carry the viewer's attendant id; toggling while annotating suspends. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationRulesTest {

    @Test
    public void strokesCarryTheViewerIdAndToggleWhileAnnotatingSuspends() {
        List<String> calls = new ArrayList<>();
        MeetingConfigInteractor config = Fakes.fake(MeetingConfigInteractor.class, new HashMap<>(), calls);
        MeetingInteractor meeting = Fakes.fake(MeetingInteractor.class, new HashMap<>(), calls);
        AnnotationViewModel viewModel = new AnnotationViewModel(config, meeting);

        calls.clear();
        viewModel.sendEvent(new AnnotationEvent(1f, 2f, 100, 200, true, true, null, null, null));
        assertTrue(calls.get(0), calls.get(0).startsWith("sendEvent(") && calls.get(0).contains("viewerAttendantId=0)"));

        viewModel.setSelectedColor(42);
        calls.clear();
        viewModel.sendEvent(new AnnotationEvent(1f, 2f, 100, 200, true, false, true, null, null));
        assertTrue(calls.get(0), calls.get(0).contains("viewerAttendantId=42)"));

        viewModel.setAnnotating(true);
        ShadowLooper.idleMainLooper();
        calls.clear();
        viewModel.toggleAnnotation();
        assertEquals(Collections.singletonList("reset()"), calls);
    }
}
