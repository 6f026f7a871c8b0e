/*
 * Feeds node-server events to the meeting's handlers one at a time and checks what
 * NodeServerConnection reports to its listener. The listener is a dynamic proxy that logs each
 * call's name and arguments. last() returns the newest arguments for a name, so each assert reads
 * the latest state after a run of events. The connection is built from real SocketIo and BelmeVan
 * parts that stay unconnected, except in the mute test. That test connects briefly and reads the
 * sent event from the captured log.
 */
package janus.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.belmevan.BelmeVanServerConnection;
import app.belmevan.BelmeVanWebSocket;
import app.janus.JanusMessageBuilder;
import app.janus.MeetingModelMapper;
import app.janus.model.ConnectionState;
import app.meeting.model.Attendant;
import app.meeting.model.AttendeeJoinAvatar;
import app.meeting.model.AttendeeJoinRequest;
import app.meeting.model.AttendeePartialProperty;
import app.meeting.model.ChatMessage;
import app.meeting.model.SessionState;
import com.google.gson.Gson;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import kotlinx.coroutines.Dispatchers;
import meeting.error2.MeetingException;
import okhttp3.OkHttpClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The node server's events as the meeting sees them: attendee list, join requests, chat, meeting end. */
@RunWith(RobolectricTestRunner.class)
public class NodeEventHandlersTest {

    private final Gson gson = new Gson();
    private final List<String> calls = new ArrayList<>();
    /**
     * Runs parallel to calls: entry i holds the arguments of call i.
     */
    private final List<Object[]> args = new ArrayList<>();
    private NodeServerConnection node;
    private SocketIo socketIo;

    @Before
    public void setUp() {
        OkHttpClient client = new OkHttpClient();
        socketIo = new SocketIo(gson, client);
        // Dispatchers.Unconfined starts coroutines in the calling thread, so work launched by the
        // stats connection begins during the call.
        node = new NodeServerConnection(
                socketIo,
                new MeetingModelMapper(gson),
                new BelmeVanServerConnection(Dispatchers.getUnconfined(),
                        new JanusMessageBuilder(gson, "app", "https://stats.example"),
                        new BelmeVanWebSocket(gson, client)));
        // Every listener method returns null, so the connection's reports are only recorded.
        node.setListener((NodeServerConnection.ConnectionListener) Proxy.newProxyInstance(
                getClass().getClassLoader(),
                new Class<?>[] {NodeServerConnection.ConnectionListener.class},
                (proxy, method, a) -> {
                    calls.add(method.getName());
                    args.add(a);
                    return null;
                }));
    }

    private Object[] last(String name) {
        // lastIndexOf picks the most recent call, since several events report through the same
        // listener method.
        int i = calls.lastIndexOf(name);
        // The failure message lists every call made, to show what was reported instead.
        assertTrue(name + " not called in " + calls, i >= 0);
        return args.get(i);
    }

    private Attendant attendant(String id, String name) {
        // The values are pasted into the JSON unescaped, so ids and names must not contain quotes.
        return gson.fromJson("{\"attendantId\":\"" + id + "\",\"screenName\":\"" + name + "\"}", Attendant.class);
    }

    @Test
    public void addedAndRemovedAttendeesUpdateTheList() {
        Attendant ann = attendant("7", "Ann");
        new AttendantUpdateHandler(node).invoke(ann);
        assertEquals(ann, last("onAttendeeAdded")[0]);
        assertTrue(((Collection<?>) last("onAttendeesChanged")[0]).contains(ann));

        // A separately parsed attendant with the same id is enough to remove the one that was
        // added.
        new AttendantRemovedHandler(node).invoke(attendant("7", "Ann"));
        assertEquals("7", ((Attendant) last("onAttendeeRemoved")[0]).getAttendantId());
        assertTrue(((Collection<?>) last("onAttendeesChanged")[0]).isEmpty());
    }

    @Test
    public void talkingPropertyMarksTheAttendee() {
        new AttendantUpdateHandler(node).invoke(attendant("7", "Ann"));
        new PropertyChangeHandler(node).invoke(new AttendeePartialProperty("7", "isTalking", true, "Ann"));
        // Only one attendee is present, so the first element is the one marked as talking.
        assertTrue(((Attendant) ((Collection<?>) last("onAttendeesChanged")[0]).iterator().next()).isTalking());
    }

    @Test
    public void endedKickedAndLockedEndTheMeeting() {
        // A normal end sets ENDING with MEETING_COMPLETED and turns connecting off.
        new MeetingEndedHandler(node).invoke("done");
        Object[] ended = last("onMeetingStateChanged");
        assertEquals(SessionState.ENDING, ended[0]);
        assertEquals(MeetingException.ErrorType.MEETING_COMPLETED, ((MeetingException) ended[1]).getType());
        assertEquals(false, last("onConnectingChanged")[0]);

        new KickedHandler(node).invoke("by host");
        Object[] kicked = last("onMeetingStateChanged");
        // Being kicked is an ERROR, and the text the event carries becomes the exception's
        // details.
        assertEquals(SessionState.ERROR, kicked[0]);
        assertEquals(MeetingException.ErrorType.KICKED_FROM_MEETING, ((MeetingException) kicked[1]).getType());
        assertEquals("by host", ((MeetingException) kicked[1]).getDetails());

        new LockedErrorHandler(node).invoke("declined");
        assertEquals(MeetingException.ErrorType.MEETING_LOCKED,
                ((MeetingException) last("onMeetingStateChanged")[1]).getType());
    }

    @Test
    public void joinRequestsAreKeptUntilCanceled() {
        // A join request with id 1 arrives without an image; the avatar event then adds its image
        // URL to it.
        new AttendantAddedHandler(node).invoke(new AttendeeJoinRequest("1", "bo@example.com", "Bo", null));
        AttendeeJoinAvatar avatar = new AttendeeJoinAvatar(1, "bo@example.com", "Bo", "https://img/bo.png");
        new JoinAvatarHandler(node).invoke(avatar);
        // There is still one request: the avatar updated the pending request instead of adding
        // another.
        Collection<?> requests = (Collection<?>) last("onJoinRequestsChanged")[0];
        assertEquals(1, requests.size());
        assertEquals("https://img/bo.png", ((AttendeeJoinRequest) requests.iterator().next()).getImageUrl());

        // Cancelling carries the id and email; the name is null here.
        new AttendantRemoveHandler(node).invoke(new AttendeeJoinRequest("1", "bo@example.com", null, null));
        assertTrue(((Collection<?>) last("onJoinRequestsChanged")[0]).isEmpty());
    }

    @Test
    public void chatMessagesAreStoredAndReported() {
        ChatMessage message = gson.fromJson("{\"email\":\"ann@example.com\",\"message\":\"hi\"}", ChatMessage.class);
        new ParticipantJoinHandler(node).invoke(message);
        assertEquals(message, last("onChatMessageReceived")[0]);
        assertEquals(1, ((List<?>) last("onChatMessagesChanged")[0]).size());
        // Parsed from JSON that holds only an email and a text, the message is not counted as the
        // user's own.
        assertFalse(message.isUserMessage());

        // This handler clears the stored chat messages, and an empty list is reported.
        new ClearAttendantsHandler(node).invoke(new Object());
        assertTrue(((List<?>) last("onChatMessagesChanged")[0]).isEmpty());
    }

    @Test
    public void connectionCompleteRunsTheQueuedSetupOnce() {
        // Reported before the connection is complete, the audio state is held back rather than
        // passed on.
        node.notifyAudioConnectionState(ConnectionState.CONNECTED, true, true, 5, false);
        assertFalse(calls.contains("onAudioStateChanged"));

        new CallbackFlushHandler(node).invoke(new Object());
        assertEquals(true, last("onConnectionReady")[0]);
        // The queued setup asks for the video-feed limit; unanswered, it reports no limit.
        Object[] feed = last("onAudioStateChanged");
        assertEquals(false, feed[0]);
        assertNull(feed[1]);

        // A second flush finds nothing queued, so the count over all calls stays at one.
        new CallbackFlushHandler(node).invoke(new Object());
        assertEquals(1, calls.stream().filter("onAudioStateChanged"::equals).count());
    }

    /** A camera turned off disposes the publisher: the meeting hears the video is muted, so the others' grids drop it. */
    @Test
    public void aDisposedOwnVideoIsSentAsMuted() {
        // The socket is connected so the mute event is logged as sent; it is disconnected at the
        // end so no socket outlives the test.
        socketIo.connect("https://node.meetings.example:8443");
        node.notifyVideoConnectionState(ConnectionState.DISPOSED);
        // Robolectric's ShadowLog captures android.util.Log output, so the emitted event is
        // checked by its log line.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Sent - event: sfu-video-mute - data: true")));
        socketIo.disconnect();
    }

    @Test
    public void aPrivateMessageToAnAttendeeWhoLeftNamesThem() {
        // The suspend function is called directly with a hand-made continuation. A call that does
        // not suspend returns its result, here TRUE, instead of resuming the continuation.
        Object sent = node.sendChatMessage(new app.meeting.model.ChatMessageToSend("Hi", 1797320726126L, 7L, "Ann Archer"), false,
                new kotlin.coroutines.Continuation<Boolean>() {
                    @Override
                    public kotlin.coroutines.CoroutineContext getContext() {
                        return kotlin.coroutines.EmptyCoroutineContext.INSTANCE;
                    }

                    // Left empty, because the assert relies only on the value returned directly.
                    @Override
                    public void resumeWith(Object result) {
                    }
                });
        assertEquals(Boolean.TRUE, sent);
        // This fresh connection has no attendee with id 7, and the error raised names the
        // recipient given in the message.
        assertEquals("Ann Archer", ((meeting.error2.MeetingActionException) last("onError")[0]).getDetails());
    }
}
