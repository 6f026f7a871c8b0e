/*
 * Builds VideoViewModel over fake interactors with empty answers. The fakes record each call as a
 * string in the shared calls list, and the tests check that list and the grid LiveData.
 * Configuring a grid page is expected to record getEventsForDay with the page number. A size
 * change is expected to record setSpeakerVolume with the number of videos that fit the screen,
 * which Robolectric's configuration qualifiers set.
 */
package app.meeting.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.domain.meeting.MeetingConfigInteractor;
import app.domain.meeting.MeetingInteractor;
import app.meeting.dialogs.MeetingDialogMapper;
import app.meeting.observers.VideoLayoutMode;
import app.screens.Fakes;
import app.util.ContextHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.EglBase;
import resources.ResourcesProvider;

/** Video grid (job 20): which videos a page shows, and how many fit by screen size. */
@RunWith(RobolectricTestRunner.class)
public class VideoGridRulesTest {

    /**
     * Shared by both fakes, so a call on either interactor shows up here.
     */
    private final List<String> calls = new ArrayList<>();

    private VideoViewModel viewModel() {
        Context context = RuntimeEnvironment.getApplication();
        ResourcesProvider resources = new ContextHelper(context);
        return new VideoViewModel(Fakes.fake(MeetingInteractor.class, new HashMap<>(), calls),
            Fakes.fake(MeetingConfigInteractor.class, new HashMap<>(), calls),
            new MeetingDialogMapper(context, resources), EglBase.create());
    }

    @Test
    public void gridPageAsksForItsPageAndNoVideoShowsNothing() {
        VideoViewModel viewModel = viewModel();
        viewModel.configureGrid(2, VideoLayoutMode.GRID);
        // calls.toString() is the failure message, so a failing run prints every recorded call.
        assertTrue(calls.toString(), calls.contains("getEventsForDay(2)"));

        viewModel.configureGrid(0, VideoLayoutMode.NO_VIDEO);
        ShadowLooper.idleMainLooper();
        // NO_VIDEO with page 0 is expected to publish an empty list once the looper has run.
        assertEquals(Collections.emptyList(), viewModel.getGridDataSource().getValue());
    }

    @Test
    public void aPhoneFitsFourVideos() {
        // The argument is null; the expected count of 4 comes from Robolectric's default
        // phone-sized configuration.
        viewModel().fragmentSizeChanged(null);
        ShadowLooper.idleMainLooper();
        assertTrue(calls.toString(), calls.contains("setSpeakerVolume(4)"));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void aLargeTabletFitsSix() {
        viewModel().fragmentSizeChanged(null);
        ShadowLooper.idleMainLooper();
        assertTrue(calls.toString(), calls.contains("setSpeakerVolume(6)"));
    }
}
