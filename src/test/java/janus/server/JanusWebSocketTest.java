/*
 * Checks that JanusWebSocket pairs each reply with its request by transaction and mirrors both
 * onto a stats connection. FakeClient replaces OkHttp: its sockets open as soon as they are made
 * and record every text sent, and on the Janus side they answer each request with an ack, plus a
 * success with data id 77 for a create. setUp builds the stats socket and connection first, joins
 * a meeting on it, then builds and connects the Janus socket with that connection, so each test
 * starts with both sockets open. Tests run the suspend calls through runBlocking and read back
 * what each fake recorded.
 */
package janus.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.belmevan.BelmeVanServerConnection;
import app.belmevan.BelmeVanWebSocket;
import app.janus.JanusMessageBuilder;
import app.meeting.model.AttendantLoginInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import janus.message.CreateSessionEvent;
import java.util.ArrayList;
import java.util.List;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Janus requests and their replies (ack, success) and how the stats socket reports them. */
@RunWith(RobolectricTestRunner.class)
public class JanusWebSocketTest {

    /** A client whose sockets open at once and answer like a Janus gateway. */
    private static class FakeClient extends OkHttpClient {
        /**
         * Every text sent on any socket this client made, oldest first; lastSent searches it from
         * the end.
         */
        final List<String> sent = new ArrayList<>();
        /**
         * When false the sockets only record and never answer, which is all the stats side needs.
         */
        final boolean janus;

        FakeClient(boolean janus) {
            this.janus = janus;
        }

        @Override
        public WebSocket newWebSocket(Request request, WebSocketListener listener) {
            // An in-memory socket: nothing reaches a network, its queue is always empty and close
            // always reports success.
            WebSocket socket = new WebSocket() {
                @Override public Request request() { return request; }
                @Override public long queueSize() { return 0; }
                // Bytes are decoded as UTF-8 and take the text path, so they are recorded and
                // answered the same way.
                @Override public boolean send(ByteString bytes) { return send(bytes.utf8()); }
                @Override public boolean close(int code, String reason) { return true; }
                @Override public void cancel() { }

                @Override
                public boolean send(String text) {
                    sent.add(text);
                    // The answer is delivered synchronously inside send, so the listener has the
                    // ack (and any success) before send returns.
                    if (janus) answer(this, listener, text);
                    return true;
                }
            };
            // onOpen runs before the socket is returned, so the listener already holds an open
            // socket when connect finishes; the 101 response stands for the upgrade handshake.
            listener.onOpen(socket, new Response.Builder().request(request).protocol(Protocol.HTTP_1_1)
                    .code(101).message("Switching Protocols").build());
            return socket;
        }

        /**
         * Every request gets an ack echoing its transaction; only a create also gets a success
         * carrying id 77, so a keepalive ends with the ack alone.
         */
        private void answer(WebSocket socket, WebSocketListener listener, String text) {
            try {
                JSONObject request = new JSONObject(text);
                String transaction = request.getString("transaction");
                listener.onMessage(socket, "{\"janus\":\"ack\",\"transaction\":\"" + transaction + "\"}");
                if (request.getString("janus").equals("create")) {
                    listener.onMessage(socket, "{\"janus\":\"success\",\"transaction\":\"" + transaction
                            + "\",\"data\":{\"id\":77}}");
                }
            } catch (JSONException e) {
                // A text that is not JSON, or lacks transaction or janus, fails the test instead
                // of going unanswered.
                throw new AssertionError(e);
            }
        }
    }

    private final Gson gson = new Gson();
    /**
     * Answers as the gateway does, so the awaited replies arrive.
     */
    private final FakeClient janusClient = new FakeClient(true);
    /**
     * Records only, so the tests can inspect what was mirrored.
     */
    private final FakeClient statsClient = new FakeClient(false);
    private JanusWebSocket janus;

    @Before
    public void setUp() {
        // The stats socket is connected before its connection is built, so the connection's first
        // message goes out on an open socket.
        BelmeVanWebSocket statsSocket = new BelmeVanWebSocket(gson, statsClient);
        statsSocket.connect("wss://stats.test");
        BelmeVanServerConnection stats = new BelmeVanServerConnection(Dispatchers.getUnconfined(),
                new JanusMessageBuilder(gson, "app.test", "https://meeting.test"), statsSocket);
        // The attendant id 5 and meeting code given here come back in the mirrored messages as the
        // client C.5 and their session.
        stats.joinMeeting("https://node.test", new AttendantLoginInfo(5L, null, "Ann", "ann@test", null,
                "host", "token", true, true, true, true), "123-456");
        // The Janus socket gets the stats connection, so every request and reply it handles is
        // copied there.
        janus = new JanusWebSocket(gson, janusClient, stats);
        janus.connect("wss://janus.test/8188");
    }

    /**
     * Scans newest first and returns the first object whose janus field, or its text field when it
     * has no janus field, equals janusType; stats messages carry their type in text. With no match
     * it fails and prints the whole list. Example: searching create in the stats list finds the
     * mirrored request whose text is create.
     */
    private JsonObject lastSent(List<String> sent, String janusType) {
        for (int i = sent.size() - 1; i >= 0; i--) {
            JsonObject json = JsonParser.parseString(sent.get(i)).getAsJsonObject();
            String key = json.has("janus") ? "janus" : "text";
            if (json.has(key) && json.get(key).getAsString().equals(janusType)) return json;
        }
        throw new AssertionError(janusType + " not sent: " + sent);
    }

    @Test
    public void keepAliveIsAnsweredByTheAckAlone() throws Exception {
        // The suspend call gets runBlocking's continuation, so it finishes on this thread; the
        // event made with 42 goes out as a keepalive whose session_id is 42.
        Object reply = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> janus.sendMessageBlocking(new CreateSessionEvent(42L), Object.class, continuation));

        // Object.class takes any reply, so the raw ack comes back
        assertEquals("ack", ((JSONObject) reply).getString("janus"));
        // The transaction is only required to exist; the fake echoes whatever value it has.
        JsonObject keepAlive = lastSent(janusClient.sent, "keepalive");
        assertEquals(42L, keepAlive.get("session_id").getAsLong());
        assertTrue(keepAlive.has("transaction"));
    }

    @Test
    public void createWaitsPastTheAckForTheSessionId() throws InterruptedException {
        // The ack arrives first and must be skipped; the id comes from the success that follows
        // it, 77.
        Long session = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> janus.startJanusSession(continuation));

        assertEquals(77L, (long) session);
    }

    @Test
    public void statsSocketShowsRequestsFromTheClientAndRepliesFromJanus() throws InterruptedException {
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> janus.startJanusSession(continuation));
        // The transaction the gateway saw, read back so the mirrored request can be tied to it.
        String transaction = lastSent(janusClient.sent, "create").get("transaction").getAsString();

        // The stats connection opens with the client and node items and the environment given to
        // JanusMessageBuilder.
        JsonObject connect = lastSent(statsClient.sent, "initiate connection");
        assertEquals("[\"C.5\",\"NS.node\"]", connect.get("items").toString());
        assertEquals("app.test", connect.get("env").getAsString());

        // A request is mirrored from the client to JS.janus, related to its Janus transaction and
        // tagged with the meeting code.
        JsonObject request = lastSent(statsClient.sent, "create");
        assertEquals("C.5", request.get("src").getAsString());
        assertEquals("JS.janus", request.get("dest").getAsString());
        assertEquals(transaction, request.get("related").getAsString());
        assertEquals("123-456", request.get("session").getAsString());

        // A reply goes the other way, and its whole JSON travels in extra as a string, so the id
        // is found by substring.
        JsonObject reply = lastSent(statsClient.sent, "success");
        assertEquals("JS.janus", reply.get("src").getAsString());
        assertEquals("C.5", reply.get("dest").getAsString());
        assertTrue(reply.get("extra").getAsString().contains("\"id\":77"));
    }
}
