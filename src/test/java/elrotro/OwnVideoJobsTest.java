/*
 * Checks the self view's buttons and size, and the meeting pager's low-battery offer, under
 * Robolectric. Fragments are hosted in a real activity through a parent fragment, so their views
 * inflate and their view models come from the app's factory. The battery test reads the app
 * component's connection by reflection, reports the own video, then sends a low-battery broadcast
 * and looks for a TRUE offer. The other tests click the self view's buttons or toggle its
 * container's margins. They idle the main looper after each step, so queued work runs before state
 * is read.
 */
package elrotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import app.call.model.ConnectionInfo;
import app.janus.model.ConnectionState;
import app.webrtc.ForwardingVideoSink;
import com.necam.mobilemeetings.R;
import extensions.ViewModelFactory;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import javax.inject.Provider;
import janus.server.JanusServerConnection;
import net.evvotec.anymeeting.MeetingApp;
import net.evvotec.anymeeting.ui.features.meeting.pager.PagerMeetingViewModel;
import net.evvotec.anymeeting.ui.features.meeting.videoout.ElroTroFragment;
import net.evvotec.anymeeting.ui.features.meeting.videoout.view.DraggableViewContainer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The own video (jobs 19, 21): the low-battery offer while it is out, and the self view's buttons. */
@RunWith(RobolectricTestRunner.class)
public class OwnVideoJobsTest {

    /** The meeting screen the self view sits in. */
    public static class Parent extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // Gives the child fragment a container with the id R.id.content, which is where
            // hostedInParent adds it; without that view, the child transaction fails because it
            // finds no view for the id.
            FrameLayout view = new FrameLayout(inflater.getContext());
            view.setId(R.id.content);
            return view;
        }
    }

    /** A meeting screen's fragment (the self view, the toolbar) in a parent, which holds their view models as the meeting pager does. */
    public static <T extends Fragment> T hostedInParent(T child) {
        // setup() drives the activity to resumed, so fragments committed below get their views at
        // once.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Fragment parent = new Parent();
        // commitNow runs the transaction synchronously, so the parent's view exists before the
        // child is added into it.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, parent).commitNow();
        parent.getChildFragmentManager().beginTransaction().add(R.id.content, child).commitNow();
        return child;
    }

    @Test
    public void lowBatteryOffersToTurnOffTheVideoOnceTheOwnVideoIsOut() throws Exception {
        // A new store is supplied, so the factory builds a fresh view model here rather than
        // returning one held by a screen.
        PagerMeetingViewModel viewModel = new ViewModelProvider(ViewModelStore::new, ViewModelFactory.INSTANCE)
                .get(PagerMeetingViewModel.class);
        List<Boolean> offers = new ArrayList<>();
        // The content of every battery-monitor event is kept, so the assert can see each offer
        // made and not just the last one.
        viewModel.getBatteryMonitor().observeForever(event -> offers.add(event.getContent()));
        Object component = MeetingApp.Companion.appComponent();
        // roomControllerProvider is a private field of the app component, so it is made accessible
        // and read by reflection to get a JanusServerConnection.
        Field field = component.getClass().getDeclaredField("roomControllerProvider");
        field.setAccessible(true);
        JanusServerConnection janus = ((Provider<JanusServerConnection>) field.get(component)).get();

        // The publisher reports the own camera's video as published.
        janus.onRemoteTrackRemoved(new ConnectionInfo(1L, 1L, true, new ForwardingVideoSink(), ConnectionState.CONNECTED,
                false, true, null, null, true, false, null, null, false));
        shadowOf(Looper.getMainLooper()).idle();
        // Level 10 of scale 100 is a 10% battery, the low reading that should produce the offer
        // once the own video is out.
        viewModel.onBatteryChanged(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        // The list is also the failure message, so a miss shows which offers were made.
        assertTrue(offers.toString(), offers.contains(Boolean.TRUE));
    }

    @Test
    public void blurButtonTogglesTheBlurAndSwitchCameraDoesNot() {
        ElroTroFragment selfView = hostedInParent(new ElroTroFragment());
        // Requested from the fragment's own store through the app factory; the test reads the blur
        // state through its config interactor.
        ElroTroViewModel viewModel = new ViewModelProvider(selfView, ViewModelFactory.INSTANCE).get(ElroTroViewModel.class);
        // Each check compares against this starting value, so the test holds whether blur begins
        // on or off.
        boolean before = viewModel.getMeetingConfigInteractor().isBlurEnabled();

        selfView.requireView().findViewById(R.id.backgroundBlur).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(!before, viewModel.getMeetingConfigInteractor().isBlurEnabled());
        // Switching the camera between the two blur clicks must leave the blur as the first click
        // set it.
        selfView.requireView().findViewById(R.id.switchCamera).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(!before, viewModel.getMeetingConfigInteractor().isBlurEnabled());
        // A second blur click brings back the starting value.
        selfView.requireView().findViewById(R.id.backgroundBlur).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, viewModel.getMeetingConfigInteractor().isBlurEnabled());
    }

    @Test
    public void theSelfViewKeepsItsSizeAsTheMeetingsOverlayComesAndGoes() {
        ElroTroFragment selfView = hostedInParent(new ElroTroFragment());
        View video = selfView.requireView().findViewById(R.id.videoOutLayout);
        // Made visible and laid out first, so the width read next is a measured size.
        video.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        int width = video.getWidth();
        DraggableViewContainer container = selfView.requireView().findViewById(R.id.videoOutContainer);

        // Each tap on the meeting shows or hides its overlay, which the self view's container follows.
        for (int tap = 0; tap < 4; tap++) {
            // Taps 0 and 2 pass true and taps 1 and 3 pass false, so the margins are set and
            // cleared twice and end cleared.
            container.setStickyMargins(tap % 2 == 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A zero width would let the equality below pass trivially, so a real size is required.
        assertTrue(width > 0);
        assertEquals(width, video.getWidth());
    }
}
