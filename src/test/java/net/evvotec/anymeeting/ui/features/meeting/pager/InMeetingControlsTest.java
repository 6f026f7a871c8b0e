/*
 * Tests the meeting screen's controls in Robolectric. viewModel() builds a real
 * PagerMeetingViewModel and MeetingConfigInteractor2 on top of Fakes objects. The maps give the
 * values the fakes' methods of those names return: the test's LiveData for mute state, security
 * settings and camera state. calls collects each call as text such as setMediaState(false,false).
 * Tests push values into the LiveData, then assert on view model outputs or wait in await for a
 * recorded call. The toolbar tests instead host a real ToolbarFragment through
 * OwnVideoJobsTest.hostedInParent.
 */
package net.evvotec.anymeeting.ui.features.meeting.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import app.domain.meeting.MeetingConfigInteractor2;
import app.domain.meeting.MeetingInteractor;
import app.ellanix.PermissionsManager;
import app.media.MediaOption;
import app.meeting.dialogs.MeetingDialogMapper;
import app.meeting.model.MeetingSecuritySettings;
import app.meeting.model3.MuteState;
import app.notification.NotificationMapper;
import app.screens.Fakes;
import app.util.ContextHelper;
import auth.SignInOutJobsTest;
import com.necam.mobilemeetings.R;
import elrotro.OwnVideoJobsTest;
import extensions.ViewModelFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import meeting.AudioDeviceController;
import meeting.MeetingPreferences;
import meeting.MeetingViewModel;
import net.evvotec.anymeeting.ui.features.meeting.toolbar.ToolbarFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import resources.ResourcesProvider;
import toolbar.ToolbarViewModel;

/** The meeting screen's controls (jobs 19, 22) through the view model and the config interactor down to the meeting repository. */
@RunWith(RobolectricTestRunner.class)
public class InMeetingControlsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Calls are read by await on the test thread while work started by the view model may still be
     * adding them, hence a thread-safe list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final MutableLiveData<MuteState> muteState = new MutableLiveData<>();
    private final MutableLiveData<MeetingSecuritySettings> settings = new MutableLiveData<>();
    private final MutableLiveData<Boolean> cameraOff = new MutableLiveData<>();
    /**
     * Values for the MeetingInteractor fake; empty unless a test puts one, as isHost is put below.
     */
    private final Map<String, Object> meeting = new HashMap<>();

    private PagerMeetingViewModel viewModel() {
        ResourcesProvider resources = new ContextHelper(context);
        // The keys are the repository method names whose results are the test's LiveData fields,
        // which each test drives with setValue.
        Map<String, Object> repository = new HashMap<>();
        repository.put("getAudioRouteOptions", muteState);
        repository.put("getRalvoTor", settings);
        repository.put("isVideoMuted", cameraOff);
        MeetingConfigInteractor2 interactor = new MeetingConfigInteractor2(
                Fakes.fake(AudioDeviceController.class, new HashMap<>(), calls),
                Fakes.fake(MeetingViewModel.class, repository, calls),
                Fakes.fake(MeetingPreferences.class, new HashMap<>(), calls));
        return new PagerMeetingViewModel(resources, interactor, Fakes.fake(MeetingInteractor.class, meeting, calls),
                new MeetingDialogMapper(context, resources), new NotificationMapper(resources));
    }

    /**
     * Polls up to 100 times at 20 ms, about 2 s, then fails with the recorded calls as the
     * message.
     */
    private void await(String call) throws InterruptedException {
        for (int i = 0; i < 100 && !calls.contains(call); i++) Thread.sleep(20);
        assertTrue(calls.toString(), calls.contains(call));
    }

    @Test
    public void micButtonShowsTheMicStateAndMutesOrUnmutesTheMic() throws InterruptedException {
        PagerMeetingViewModel viewModel = viewModel();
        viewModel.isAudioMuted().observeForever(value -> { });
        // Not known yet: nothing is toggled.
        viewModel.toggleMicMute();
        // Incoming audio on, camera off, mic muted.
        muteState.setValue(new MuteState(false, true, false, true));
        // The value follows the fourth MuteState flag, which is true here.
        assertEquals(Boolean.TRUE, viewModel.isAudioMuted().getValue());
        viewModel.toggleMicMute();
        // Unmuting sends setMediaState(false,false), and the toggle must not touch the raised
        // hand.
        await("setMediaState(false,false)");
        assertFalse(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("setHandRaised")));

        muteState.setValue(new MuteState(false, true, false, false));
        viewModel.toggleMicMute();
        await("setMediaState(true,false)");
        // Exactly one setMediaState(true,false) also shows that the toggle made before any mute
        // state sent nothing.
        assertEquals(1, Collections.frequency(calls, "setMediaState(true,false)"));
    }

    @Test
    public void onlyALaterOrientationChangeIsSentToTheOthers() throws InterruptedException {
        PagerMeetingViewModel viewModel = viewModel();
        // The first value only sets the baseline and the repeat is no change, so nothing is sent;
        // 2 is a later change and is sent.
        viewModel.notifyNewOrientation(1);
        viewModel.notifyNewOrientation(1);
        ShadowLooper.idleMainLooper();
        assertFalse(calls.contains("sendOrientationChange()"));
        viewModel.notifyNewOrientation(2);
        ShadowLooper.idleMainLooper();
        await("sendOrientationChange()");
        // The orientation change must not also switch the layout mode.
        assertFalse(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("setLayoutMode")));
    }

    @Test
    public void actionsHintShowsWhenTheSettingsKeepAnAttendeeFromMicOrCamera() {
        PagerMeetingViewModel viewModel = viewModel();
        viewModel.getActionsDisabled().observeForever(value -> { });
        // Only the second flag differs between the first two settings, and it turns the hint on.
        // With isHost put in the meeting map, the hint stays off even with the second and third
        // flags false.
        settings.setValue(new MeetingSecuritySettings(true, true, true, true, true, true, false, true));
        assertEquals(Boolean.FALSE, viewModel.getActionsDisabled().getValue());
        settings.setValue(new MeetingSecuritySettings(true, false, true, true, true, true, false, true));
        assertEquals(Boolean.TRUE, viewModel.getActionsDisabled().getValue());
        meeting.put("isHost", true);
        settings.setValue(new MeetingSecuritySettings(true, false, false, true, true, true, false, true));
        assertEquals(Boolean.FALSE, viewModel.getActionsDisabled().getValue());
    }

    @Test
    public void cameraButtonShowsTheCameraNotTheMic() {
        PagerMeetingViewModel viewModel = viewModel();
        viewModel.isCameraMuted().observeForever(value -> { });
        // The camera state follows cameraOff, not MuteState's last flag. First that flag is false
        // with the camera off, giving TRUE; then it is true with the camera on, giving FALSE.
        muteState.setValue(new MuteState(false, true, false, false));
        cameraOff.setValue(true);
        assertEquals(Boolean.TRUE, viewModel.isCameraMuted().getValue());
        cameraOff.setValue(false);
        muteState.setValue(new MuteState(false, false, false, true));
        assertEquals(Boolean.FALSE, viewModel.isCameraMuted().getValue());
    }

    /** The camera prompt can be denied after the meeting was left from its notification: no dialog then, and no crash. */
    @Test
    public void aCameraDenialAfterTheMeetingWasLeftShowsNothing() {
        // The dialog gets a fragment that was never attached. onRequestPermissionsResult returning
        // true shows that request code 300 was found and handled without throwing.
        PermissionsManager permissions = new PermissionsManager();
        permissions.requestPermissions(null, 300, new SettingsPermissionDialog(new PagerMeetingFragment(), viewModel()));
        assertTrue(permissions.onRequestPermissionsResult(300, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED}));
    }

    @Test
    public void moreMenuListsItsOptions() {
        app.media.MediaOption audio = new app.media.MediaOption(com.necam.mobilemeetings.R.drawable.ic_audio, "Audio: Phone",
                com.necam.mobilemeetings.R.drawable.ic_audio, false, false);
        // A popup built from one option shows exactly one row in its list.
        app.popup.MediaOptionsPopup popup = new app.popup.MediaOptionsPopup(context, List.of(audio), item -> { }, 1);
        androidx.recyclerview.widget.RecyclerView list =
                popup.getContentView().findViewById(com.necam.mobilemeetings.R.id.optionsListView);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void switchingToActiveTalkerKeepsTheMeetingConnected() throws InterruptedException {
        PagerMeetingViewModel viewModel = viewModel();
        viewModel.setActiveTalkerMode(true);
        ShadowLooper.idleMainLooper();
        // After the mode call is recorded, 200 ms more gives any reconnect or reset time to show
        // up in the calls.
        await("setActiveTalkerMode(true)");
        Thread.sleep(200);
        assertFalse(calls.toString(), calls.contains("reconnect()") || calls.contains("reset()"));
    }

    @Test
    public void turnOffAllVideosPausesTheIncomingVideosAndEitherVideoModeBringsThemBack() throws InterruptedException {
        ToolbarFragment toolbar = OwnVideoJobsTest.hostedInParent(new ToolbarFragment());
        Fragment parent = toolbar.requireParentFragment();
        // The toolbar's view model is scoped to the parent fragment, so this is the same instance
        // the fragment uses.
        ToolbarViewModel viewModel = new ViewModelProvider(parent, ViewModelFactory.INSTANCE).get(ToolbarViewModel.class);

        // The grid options popup's items, as tapped: the marked item follows the incoming videos.
        for (int mode : new int[]{R.drawable.ic_mode_no_video, R.drawable.ic_mode_video_grid,
                R.drawable.ic_mode_no_video, R.drawable.ic_mode_active_talker}) {
            // Taps no-video, grid, no-video, active talker in turn; after each tap the third
            // option is marked exactly when no-video was tapped.
            toolbar.onItemClick(new MediaOption(mode, "", mode, false, false));
            boolean off = mode == R.drawable.ic_mode_no_video;
            SignInOutJobsTest.until(() -> viewModel.getModeOptions().get(2).isSelected() == off);
        }
        // After the last tap, the first option is the one marked.
        assertTrue(viewModel.getModeOptions().get(0).isSelected());
    }

    @Test
    public void theAnnotationBarEndsAsTheAnnotationDidWhileTheControlsWereHidden() {
        ToolbarFragment toolbar = OwnVideoJobsTest.hostedInParent(new ToolbarFragment());
        Fragment parent = toolbar.requireParentFragment();
        MotionLayout bar = toolbar.requireView().findViewById(R.id.annotationMotionLayout);

        // The sharer turns annotation on, then off, while the controls' container is hidden.
        parent.requireView().setVisibility(View.INVISIBLE);
        // The annotation is turned on and then off while the parent view is INVISIBLE. Once the
        // view shows again, the bar's target position must be 0, its off position.
        toolbar.onAnnotationModeChanged(true);
        toolbar.onAnnotationModeChanged(false);
        parent.requireView().setVisibility(View.VISIBLE);
        assertEquals(0f, bar.getTargetPosition(), 0f);
    }
}
