/*
 * Joins the app's meeting service alongside a desktop attendee that the test drives by commands,
 * and checks how that attendee's screen share appears in the app. joinAndShare starts the share
 * either before the join or after the app is listed, then waits until the shared video is
 * connected. Meeting-control notices are collected as text in a copy-on-write list, because
 * observer callbacks and the waiting test both touch it. The @After method undoes only the steps
 * that setup actually reached.
 */
package app.service;

import static auth.SignInOutJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.startup.InitializationProvider;
import annotationtool.AnnotationViewModel;
import app.dialog.MeetingJoinData;
import app.events.AnnotationEvent;
import app.meeting.model2.ConnectionState;
import app.meeting.model2.VideoData;
import app.notification.domain.MeetingNotification;
import app.util.event.Event;
import conference.ConferenceServiceBinder;
import extensions.ViewModelFactory;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import model.Attendee;
import net.evvotec.anymeeting.ui.service.conference.ConferenceConnectionService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import standin.DesktopAttendee;
import standin.StandIns;

/**
 * Another attendee's screen share (jobs 33, 31), as the app joins 111-222-333 through its meeting service beside the
 * stand-in desktop attendee who shares: a share running when the app joins shows and goes with the app's words, one
 * started after shows with them, and a stroke drawn with a chosen colour leaves on the annotation data channel; the
 * close button ends the annotation, not the meeting's connection.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenShareJobsTest {
    /**
     * Holds the data of every notice as a string, in arrival order and never cleared, so a check
     * passes if the text appeared at any point.
     */
    private final List<String> notices = new CopyOnWriteArrayList<>();
    private ServiceController<ConferenceConnectionService> controller;
    private ConferenceConnectionService service;
    private ConferenceServiceBinder binder;
    private DesktopAttendee desktop;
    /**
     * Kept so that shownShare reads the same instance that is being observed.
     */
    private LiveData<VideoData> share;

    /** The app in the meeting and the desktop attendee sharing its screen (from before the app joins, or after), its video shown. */
    private void joinAndShare(boolean sharing) throws Exception {
        StandIns.startIfNeeded();
        // When sharing is true, the share is already running before the service exists, so the app
        // finds it at join.
        if (sharing) startSharing();
        Robolectric.setupContentProvider(InitializationProvider.class);
        controller = Robolectric.buildService(ConferenceConnectionService.class).create();
        service = controller.get();
        binder = (ConferenceServiceBinder) service.onBind(new Intent());
        // Each emitted list is added whole, so entries repeated across emissions are recorded
        // again.
        service.meetingInteractor.getMeetingControls().observeForever(list -> {
            for (Event<MeetingNotification> event : list) notices.add(String.valueOf(event.getContent().getData()));
        });
        share = service.meetingInteractor.getParticipant(); // a new mapping each time it is asked for
        // The no-op observer keeps the mapping active so that its value keeps updating.
        share.observeForever(video -> { });
        List<String> names = new CopyOnWriteArrayList<>();
        service.meetingInteractor.getAttendeeList().observeForever(list -> {
            for (Attendee attendee : (Collection<Attendee>) list) names.add(attendee.getDisplayName());
        });
        binder.joinMeeting(new MeetingJoinData("111-222-333", "Ann App", "ann@app.example", null, false));
        // Listed once its audio is up at Janus, where the share's video is then asked for
        until(() -> names.contains("Ann App"));
        // Otherwise the share starts only after the app is listed, so it reaches the app as a new
        // share and must also bring the started notice.
        if (!sharing) startSharing();
        // For a share that was found at join, only the connected video is required, not a started
        // notice.
        until(() -> shownShare() && (sharing || notices.contains("Dana Desk started sharing the screen")));
    }

    private void startSharing() throws Exception {
        desktop = DesktopAttendee.join("111-222-333", "Dana Desk");
        desktop.command("share");
    }

    /**
     * The share counts as shown only when the value is non-null and reports itself connected.
     */
    private boolean shownShare() {
        VideoData video = share.getValue();
        return video != null && video.isConnected();
    }

    @After
    public void leave() throws Exception {
        // The desktop attendee quits first, then the meeting ends, then the service is destroyed.
        // Each null check covers a setup that stopped early.
        if (desktop != null) desktop.quit();
        if (binder != null) binder.endMeeting(false);
        if (controller != null) controller.destroy();
    }

    @Test
    public void aShareRunningAtTheJoinShowsAndGoesWithTheAppsWords() throws Exception {
        joinAndShare(true);
        // Stopping must both disconnect the shown video and add the stopped notice.
        desktop.command("stop");
        until(() -> !shownShare() && notices.contains("Dana Desk stopped sharing the screen"));
    }

    @Test
    public void aStrokeLeavesOnTheAnnotationChannelWithItsColour() throws Exception {
        joinAndShare(false);
        // The view model comes from a fresh ViewModelStore with the app's factory, so it is not
        // tied to any activity.
        AnnotationViewModel annotation = new ViewModelProvider(ViewModelStore::new, ViewModelFactory.INSTANCE)
                .get(AnnotationViewModel.class);
        annotation.getShowOverlay().observeForever(shown -> { });
        // Toggling turns the overlay on asynchronously, so the test waits for it to show.
        annotation.toggleAnnotation(); // the pencil
        until(() -> annotation.getShowOverlay().getValue());
        // Standard output is captured because the channel's outgoing messages are seen only as
        // printed "sent: " lines. The original stream is restored in finally, even if the wait
        // fails.
        PrintStream out = System.out;
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        System.setOut(new PrintStream(sent, true));
        try {
            // The ARGB value 0xFF00FF00 must go out as the lowercase hex "#00ff00" in the
            // updatedColor field.
            annotation.setColor(0xFF00FF00);
            annotation.sendEvent(new AnnotationEvent(10f, 20f, 100, 200, true, true, null, null, null));
            // Waits until a printed message contains clientX, which is taken as the sign that the
            // stroke has gone out.
            until(() -> sent.toString().contains("clientX"));
        } finally {
            System.setOut(out);
        }
        // The colour must lead the sent JSON object, and the assertion message is the whole
        // captured output.
        assertTrue(sent.toString(), sent.toString().contains("sent: {\"updatedColor\":\"#00ff00\""));

        // The close button ends the annotation and leaves the meeting connected as it was.
        annotation.disconnect();
        // After the overlay goes, the test sleeps two seconds and idles the looper, so a late
        // re-show of the overlay or a drop of the meeting would show up in the final checks.
        until(() -> !annotation.getShowOverlay().getValue());
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(annotation.getShowOverlay().getValue());
        assertEquals(ConnectionState.CONNECTED, service.meetingInteractor.getMeetingState().getValue());
    }
}
