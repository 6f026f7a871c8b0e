package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.SSLContext;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the call-statistics socket (the app's BelmeVan client; not the real telemetry service), at the
 * msgflowService address the node stand-in hands out: it takes the app's frames (events, notes, the Janus relay,
 * peer creation and stats) and keeps, per meeting, how many of each kind came and the last stats of each peer; it
 * prints the notes and each peer's first stats. The app reads nothing back.
 */
public final class StatsServer extends WebSocketServer {
    static final String URL = "wss://stats.meetings.example:8190";
    private static final Gson GSON = new Gson();

    /** Per meeting code: frame counts by text, and the last "getstats" extra by peer. */
    final Map<String, Map<String, Integer>> counts = new LinkedHashMap<>();
    final Map<String, String> lastStats = new LinkedHashMap<>();

    private StatsServer() {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(URL).getPort()),
                List.of(new Draft_6455(Collections.emptyList(), List.of(new Protocol("janus-protocol"), new Protocol("")))));
    }

    public static StatsServer start(SSLContext tls) {
        StatsServer stats = new StatsServer();
        stats.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        stats.setReuseAddr(true);
        stats.start();
        return stats;
    }

    @Override
    public synchronized void onMessage(WebSocket socket, String text) {
        JsonObject frame = GSON.fromJson(text, JsonObject.class);
        String session = frame.has("session") ? frame.get("session").getAsString() : "";
        String kind = frame.has("text") ? frame.get("text").getAsString() : "";
        counts.computeIfAbsent(session, key -> new LinkedHashMap<>()).merge(kind, 1, Integer::sum);
        if (kind.equals("getstats") && frame.has("items")
                && lastStats.put(session + " " + frame.get("items"), frame.get("extra").getAsString()) == null) {
            System.out.println("[stats stand-in] " + session + ": stats of " + frame.get("items"));
        } else if (frame.has("note") && frame.get("note").getAsString().equals("over")) {
            System.out.println("[stats stand-in] " + session + ": " + kind);
        }
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().startsWith("/8188")) socket.close(1008, "no such path");
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        System.out.println("[stats stand-in] " + e);
    }

    @Override
    public void onStart() {
    }
}
