package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.Protocol;
import org.json.JSONObject;

/**
 * Stand-in for a desktop attendee who shares a screen (the desktop client can't be had here), run in a terminal of
 * its own beside the phones: it logs in to the meeting at the REST stand-in, joins it at the meeting server stand-in
 * over Socket.IO and, while sharing, publishes its screen at the Janus stand-in as the content feed (its attendee id +
 * 1 000 000 000). Typed commands: share, stop, annotation on|off, suspend, continue, quit. It answers a viewer's
 * annotation request with a data-channel offer and prints the answers and candidates that reach it; no media flows.
 */
public final class DesktopAttendee {
    private static final Gson GSON = new Gson();
    private final String code, name;
    private Socket socket;
    private long id;
    private final CompletableFuture<String> pin = new CompletableFuture<>();
    private boolean annotation = true;
    private WebSocketClient janus;
    private final Map<String, CompletableFuture<JsonObject>> pending = new ConcurrentHashMap<>();
    private final ScheduledExecutorService keepalive = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "janus-keepalive");
        thread.setDaemon(true);
        return thread;
    });
    private long session;

    private DesktopAttendee(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: DesktopAttendee <meeting code> <name>");
            return;
        }
        DesktopAttendee desktop;
        try {
            desktop = join(args[0], String.join(" ", List.of(args).subList(1, args.length)));
        } catch (Exception e) {
            print("could not join " + args[0] + ": " + e.getMessage());
            return;
        }
        print("in meeting " + desktop.code + " as " + desktop.name + " (attendee " + desktop.id + "); type share, stop, "
                + "annotation on|off, suspend, continue, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            try {
                desktop.command(line.trim());
            } catch (Exception e) {
                print("failed: " + e);
            }
        }
        desktop.quit();
        System.exit(0);
    }

    /** Stops sharing and leaves the meeting. */
    public void quit() throws Exception {
        if (janus != null) command("stop");
        socket.disconnect();
    }

    private static void print(String text) {
        System.out.println("[desktop stand-in] " + text);
    }

    /** Joins the meeting of this code under this name, once its video room's PIN is known. */
    public static DesktopAttendee join(String code, String name) throws Exception {
        DesktopAttendee desktop = new DesktopAttendee(code, name);
        desktop.connect();
        desktop.pin.get(20, TimeUnit.SECONDS);
        return desktop;
    }

    private void connect() throws Exception {
        String form = "name=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&email=";
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("https://meeting.meetings.example/api/meetings/" + code.replace("-", "") + "/attendees/login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) throw new IllegalStateException("login: " + response.body());
        JsonObject login = GSON.fromJson(response.body(), JsonObject.class);
        id = login.get("attendantID").getAsLong();
        Map<String, Object> me = NodeServer.map("attendantId", id, "attendantLoginId", id, "screenName", name,
                "email", "", "attendeeType", "attendee", "token", login.get("token").getAsString(), "hasWebRTC", true);
        socket = IO.socket("https://node.meetings.example:8443");
        socket.on(Socket.EVENT_CONNECT, args -> socket.emit("authenticate", code, json(me)));
        socket.on("client-event", args -> event(GSON.fromJson(args[0].toString(), JsonObject.class)));
        socket.connect();
        keepalive.scheduleAtFixedRate(() -> {
            WebSocketClient open = janus;
            if (open != null) open.send(GSON.toJson(NodeServer.map("janus", "keepalive", "session_id", session,
                    "transaction", World.random(8))));
        }, 25, 25, TimeUnit.SECONDS);
    }

    private void event(JsonObject event) {
        String message = event.get("message").getAsString();
        JsonElement data = event.get("data");
        switch (message) {
            case "meeting-state":
                socket.emit("client-event", "initial-payload", new JSONObject(), (Ack) args -> pin.complete(GSON.fromJson(
                        args[0].toString(), JsonObject.class).getAsJsonObject("sfuPayload").get("videoRoomPin").getAsString()));
                break;
            case "sa-request-connection":
                long viewer = data.getAsJsonObject().get("viewerAttendantId").getAsLong();
                print("annotation requested by attendee " + viewer + ": offer sent");
                emit("sa-offer-created", NodeServer.map("exchangeToken", World.random(8), "initiatorAttendantId", id,
                        "offer", NodeServer.map("sdp", Sdp.offer(true), "type", "offer"), "viewerAttendantId", viewer));
                break;
            case "sa-answer-created":
            case "sa-new-ice-candidate":
            case "add-attendee":
            case "remove-attendee":
            case "session-completed":
            case "attendee-kicked":
                print(message + ": " + data);
                break;
            default:
        }
    }

    /** One typed command: share, stop, annotation on|off, suspend, continue. */
    public void command(String line) throws Exception {
        Map<String, Object> share = NodeServer.map("type", "screenshare", "path", "", "isFilePlay", false);
        switch (line) {
            case "share":
                if (janus != null) {
                    print("already sharing");
                    return;
                }
                publish();
                emit("content-initiating", share);
                emit("sa-sharer-supports-annotation", NodeServer.map("screenShareType", "screenshare",
                        "sharerSupportsAnnotation", annotation));
                emit("content-playing", share);
                print("sharing the screen as feed " + (id + 1_000_000_000L));
                break;
            case "stop":
                if (janus == null) {
                    print("not sharing");
                    return;
                }
                emit("content-stopped", share);
                janus.closeBlocking();
                janus = null;
                print("sharing stopped");
                break;
            case "annotation on":
            case "annotation off":
                annotation = line.endsWith("on");
                emit("sa-sharer-supports-annotation", NodeServer.map("screenShareType", "screenshare",
                        "sharerSupportsAnnotation", annotation));
                print("annotation " + (annotation ? "supported" : "not supported"));
                break;
            case "suspend":
            case "continue":
                emit(line.equals("suspend") ? "sa-suspend" : "sa-continue", String.valueOf(id));
                print("annotation " + (line.equals("suspend") ? "suspended" : "continued"));
                break;
            default:
                print("unknown command: " + line + " (share, stop, annotation on|off, suspend, continue, quit)");
        }
    }

    private void emit(String event, Object data) {
        socket.emit(event, data instanceof String ? data : json(data));
    }

    private static JSONObject json(Object data) {
        try {
            return new JSONObject(GSON.toJson(data));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The screen's video, published in the meeting's video room as the content feed. */
    private void publish() throws Exception {
        janus = new WebSocketClient(URI.create("wss://" + JanusServer.ADDRESS + "/8188"),
                new Draft_6455(List.of(), List.of(new Protocol("janus-protocol")))) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String text) {
                JsonObject frame = GSON.fromJson(text, JsonObject.class);
                JsonElement transaction = frame.get("transaction");
                if (transaction != null && !transaction.isJsonNull() && !"ack".equals(frame.get("janus").getAsString())) {
                    CompletableFuture<JsonObject> waiting = pending.remove(transaction.getAsString());
                    if (waiting != null) waiting.complete(frame);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
                print("janus: " + e);
            }
        };
        if (!janus.connectBlocking(10, TimeUnit.SECONDS)) throw new IllegalStateException("janus did not connect");
        session = janus(NodeServer.map("janus", "create")).getAsJsonObject("data").get("id").getAsLong();
        long handle = janus(NodeServer.map("janus", "attach", "plugin", JanusServer.PLUGIN, "session_id", session))
                .getAsJsonObject("data").get("id").getAsLong();
        long room = Long.parseLong(code.replace("-", ""));
        Map<String, Object> join = NodeServer.map("request", "join", "room", room, "ptype", "publisher",
                "id", id + 1_000_000_000L, "display", name, "pin", pin.get());
        Map<String, Object> configure = NodeServer.map("request", "configure", "audio", false, "video", true);
        for (Map<String, Object> body : List.of(join, configure)) {
            Map<String, Object> frame = NodeServer.map("janus", "message", "session_id", session, "handle_id", handle, "body", body);
            if (body == configure) frame.put("jsep", NodeServer.map("type", "offer", "sdp", Sdp.offer(false)));
            JsonObject data = janus(frame).getAsJsonObject("plugindata").getAsJsonObject("data");
            if (data.has("error")) throw new IllegalStateException("janus: " + data.get("error").getAsString());
        }
    }

    private JsonObject janus(Map<String, Object> frame) throws Exception {
        String transaction = World.random(8);
        frame.put("transaction", transaction);
        CompletableFuture<JsonObject> reply = new CompletableFuture<>();
        pending.put(transaction, reply);
        janus.send(GSON.toJson(frame));
        JsonObject answer = reply.get(10, TimeUnit.SECONDS);
        if (answer.has("error")) throw new IllegalStateException("janus: " + answer.get("error"));
        return answer;
    }
}
