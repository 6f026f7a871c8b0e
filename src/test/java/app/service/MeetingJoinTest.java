/*
 * Drives the meeting service end to end in Robolectric. A second attendee logs in over REST and
 * joins the same meeting with its own Socket.IO client, while the app joins through
 * ConferenceConnectionService's binder. The test then waits until both names are in the attendee
 * list. That second client next sends a chat message and a security-settings change. After that
 * the app joins again while a background dispatcher thread is parked, and the test finally sends
 * the quit action and checks for CLOSED. LiveData observers copy values into plain lists, which
 * the loops poll while advancing the main looper.
 */
package app.service;

import static auth.SignInOutJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import androidx.startup.InitializationProvider;
import app.coroutines.AppDispatchers;
import app.dialog.MeetingJoinData;
import app.meeting.model2.ConnectionState;
import conference.ConferenceServiceBinder;
import io.socket.client.IO;
import io.socket.client.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import kotlin.coroutines.EmptyCoroutineContext;
import model.Attendee;
import net.evvotec.anymeeting.ui.service.conference.ConferenceConnectionService;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import standin.StandIns;

/**
 * The app joins an open meeting through its meeting service, as the join form does, against the server stand-ins,
 * and lists the attendee already there: a Socket.IO client of the test's own, signed in at the REST attendee login.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingJoinTest {

    @Test
    public void joinedMeetingListsTheOtherAttendee() throws Exception {
        // Starts the test servers only if they are not already running in this JVM.
        StandIns.startIfNeeded();
        Robolectric.setupContentProvider(InitializationProvider.class); // WorkManager's start, as Android creates it
        JSONObject login;
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url("https://meeting.meetings.example/api/meetings/111222333/attendees/login")
                .post(new FormBody.Builder().add("name", "Tess Socket").add("email", "tess@socket.example").build())
                .build()).execute()) {
            // The login answer carries attendantID and attendantLoginID as strings; they are
            // parsed to long for the authenticate payload below.
            login = new JSONObject(response.body().string());
        }
        // Authenticate payload for the second attendee, built from the REST login's ids and token.
        JSONObject me = new JSONObject()
                .put("attendantId", Long.parseLong(login.getString("attendantID")))
                .put("attendantLoginId", Long.parseLong(login.getString("attendantLoginID")))
                .put("screenName", "Tess Socket").put("email", "tess@socket.example")
                .put("attendeeType", "attendee").put("token", login.getString("token"))
                .put("hasWebRTC", true).put("isMobileAppUser", true);
        Socket other = IO.socket("https://node.meetings.example:8443");
        // Authenticates on every connect event, so a reconnect of this socket signs in again.
        other.on(Socket.EVENT_CONNECT, args -> other.emit("authenticate", "111-222-333", me));
        other.connect();
        try {
            ServiceController<ConferenceConnectionService> controller = Robolectric.buildService(ConferenceConnectionService.class).create();
            ConferenceConnectionService service = controller.get();
            // onBind returns a plain IBinder; the cast gives access to joinMeeting.
            ConferenceServiceBinder binder = (ConferenceServiceBinder) service.onBind(new Intent());
            List<String> names = new ArrayList<>();
            // observeForever because the test has no lifecycle owner; each emission replaces the
            // whole list of names.
            service.meetingInteractor.getAttendeeList().observeForever(list -> {
                names.clear();
                for (Attendee attendee : (Collection<Attendee>) list) names.add(attendee.getDisplayName());
            });
            binder.joinMeeting(new MeetingJoinData("111-222-333", "Ann App", "ann@app.example", null, false));
            // Up to 600 rounds of 50 ms real sleep plus 50 ms of main-looper time, about 30 s. The
            // sleep gives background threads time and idleFor delivers main-thread LiveData posts.
            for (int i = 0; i < 600 && !(names.contains("Tess Socket") && names.contains("Ann App")); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            // Checked after the loop even if it ran out; the assertTrue message then shows the
            // names actually seen.
            assertEquals(ConnectionState.CONNECTED, service.meetingInteractor.getMeetingState().getValue());
            assertTrue("attendees listed: " + names, names.contains("Tess Socket") && names.contains("Ann App"));

            // A change of the security settings keeps the chat.
            List<String> chat = new ArrayList<>();
            // Collects message texts from each chat list emission, replacing the previous copy.
            service.meetingInteractor.getMessages().observeForever(list -> {
                chat.clear();
                for (app.chat.ChatMessage message : list) chat.add(message.getMessage());
            });
            // An empty observer keeps the video layout LiveData active while the settings change
            // arrives.
            service.meetingConfigInteractor.observeVideoLayout().observeForever(settings -> { });
            other.emit("client-event", "send-chat", new JSONObject().put("message", "Hello from Tess").put("isPrivate", false));
            // Shared helper from SignInOutJobsTest: up to 400 polls with the main looper idled
            // each time.
            until(() -> chat.contains("Hello from Tess"));
            other.emit("client-event", "update-security-settings", new JSONObject().put("canUseChat", true));
            // A fixed wait, since the check is that the chat is not dropped and there is no event
            // to wait for.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue("chat kept: " + chat, chat.contains("Hello from Tess"));

            // A join while connected closes the meeting first, then joins again, also when the meeting
            // connection's event lane is still busy as the new join starts.
            List<ConnectionState> states = new ArrayList<>();
            // observeForever delivers the current value at once, so the list starts with CONNECTED
            // from the first join.
            service.meetingInteractor.getMeetingState().observeForever(states::add);
            // Parks one background dispatcher thread for 0.5 s, so the second join starts while
            // that lane is still busy.
            AppDispatchers.INSTANCE.background().dispatch(EmptyCoroutineContext.INSTANCE, () -> LockSupport.parkNanos(500_000_000L));
            binder.joinMeeting(new MeetingJoinData("111-222-333", "Ann App", "ann@app.example", null, false));
            // Done when some state other than CONNECTED has appeared since the rejoin began and
            // the latest state is CONNECTED again.
            until(() -> states.stream().anyMatch(state -> state != ConnectionState.CONNECTED)
                    && states.get(states.size() - 1) == ConnectionState.CONNECTED);

            // Same intent action as the notification's Leave, with flags 0 and start id 1.
            service.onStartCommand(new Intent("ACTION_QUIT_MEETING"), 0, 1); // the notification's Leave
            // Idle, sleep, idle: main-looper work runs, then background teardown gets time, then
            // its posted state changes are delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The connections going down after the leave leave it CLOSED, which pops the meeting screen.
            assertEquals(ConnectionState.CLOSED, service.meetingInteractor.getMeetingState().getValue());
            controller.destroy();
        } finally {
            // Runs even when an assertion fails, so the second client's socket does not outlive
            // the test.
            other.disconnect();
        }
    }
}
