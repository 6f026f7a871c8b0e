package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.JdkSslContext;
import io.netty.handler.ssl.SslContext;

/**
 * Stand-in for the meeting's Janus gateway (not Janus itself), at wss://janus.meetings.example:8189/8188 with the
 * janus-protocol subprotocol (netty's WebSocket server), which also serves the speed test's files there: sessions, handles of the janus.plugin.anymeeting plugin as the video room (publishers
 * by their attendee id, subscribers to a feed, switch, pause, start) or as the SIP peer (register, a call into the
 * meeting's conference, update, attachvideoroom), keepalive, trickle, detach, destroy and the 60-s session timeout.
 * Offers are answered, and subscribers offered, with session descriptions made here from the publishers' offers; no
 * media flows. Rooms are the meetings the node stand-in runs (room = the meeting code's digits); it hears of calls
 * and cameras from here.
 */
public final class JanusServer {
    static final String ADDRESS = "janus.meetings.example:8189";
    static final String PLUGIN = "janus.plugin.anymeeting";
    static final long SESSION_SECONDS = 60;
    static volatile JanusServer running;

    static final class Session {
        final long id = next();
        final Channel socket;
        final Map<Long, Handle> handles = new LinkedHashMap<>();
        long seen = System.currentTimeMillis();

        Session(Channel socket) {
            this.socket = socket;
        }
    }

    static final class Handle {
        final long id = next();
        final Session session;
        final String type;
        String role, sipUser, display, offer;
        /** The SIP caller's attendee id. */
        String attendee;
        long room;
        Long feed;
        boolean inCall;

        Handle(Session session, String type) {
            this.session = session;
            this.type = type;
        }
    }

    private static final Gson GSON = new Gson();
    private final Map<Long, Session> sessions = new LinkedHashMap<>();
    private final NodeServer node;

    private JanusServer(NodeServer node) {
        this.node = node;
    }

    public static JanusServer start(NodeServer node, SSLContext tls) {
        JanusServer janus = new JanusServer(node);
        SslContext ssl = new JdkSslContext(tls, false, ClientAuth.NONE);
        NioEventLoopGroup group = new NioEventLoopGroup(2, runnable -> {
            Thread thread = new Thread(runnable, "janus-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        try {
            new ServerBootstrap().group(group).channel(NioServerSocketChannel.class).option(ChannelOption.SO_REUSEADDR, true)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel channel) {
                            channel.pipeline().addLast(ssl.newHandler(channel.alloc()), new HttpServerCodec(),
                                    new HttpObjectAggregator(1 << 20), new SpeedTest(),
                                    new WebSocketServerProtocolHandler("/8188", "janus-protocol", true, 1 << 20),
                                    janus.new Frames());
                        }
                    })
                    .bind(InetAddress.getLoopbackAddress(), Integer.parseInt(ADDRESS.split(":")[1])).syncUninterruptibly();
        } catch (Exception e) {
            group.shutdownGracefully();
            throw e;
        }
        group.scheduleAtFixedRate(janus::timeouts, 5, 5, TimeUnit.SECONDS);
        running = janus;
        return janus;
    }

    /** The Janus API's frames, one JSON request a text frame; a closed socket ends its sessions. */
    private final class Frames extends SimpleChannelInboundHandler<TextWebSocketFrame> {
        @Override
        protected void channelRead0(ChannelHandlerContext context, TextWebSocketFrame frame) {
            List<Runnable> after = new ArrayList<>();
            JsonObject request = GSON.fromJson(frame.text(), JsonObject.class);
            synchronized (JanusServer.this) {
                try {
                    request(context.channel(), request, after);
                } catch (RuntimeException e) {
                    send(context.channel(), error(string(request, "transaction"), null, 499, "Unexpected error: " + e));
                }
            }
            // The node stand-in hears of calls and cameras outside this lock.
            after.forEach(Runnable::run);
        }

        @Override
        public void channelInactive(ChannelHandlerContext context) {
            List<Runnable> after = new ArrayList<>();
            synchronized (JanusServer.this) {
                for (Session session : new ArrayList<>(sessions.values())) {
                    if (session.socket == context.channel()) destroy(session, after);
                }
            }
            after.forEach(Runnable::run);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext context, Throwable e) {
            System.out.println("[janus stand-in] " + e);
            context.close();
        }
    }

    /**
     * The speed test's files (SpeedTest in the app): GET /speedtest0.png and /speedtest.jpg give bytes to time,
     * POST /speedtest.bin takes them; other plain HTTP requests than the WebSocket's are not found.
     */
    private static final class SpeedTest extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext context, Object message) {
            if (!(message instanceof FullHttpRequest)) {
                context.fireChannelRead(message);
                return;
            }
            FullHttpRequest request = (FullHttpRequest) message;
            String path = request.uri().split("\\?")[0];
            if (path.equals("/8188") && request.headers().contains(HttpHeaderNames.UPGRADE)) {
                context.fireChannelRead(message);
                return;
            }
            int size = request.method() == HttpMethod.GET && path.equals("/speedtest0.png") ? 20_000
                    : request.method() == HttpMethod.GET && path.equals("/speedtest.jpg") ? 8_000_000 : 0;
            boolean upload = request.method() == HttpMethod.POST && path.equals("/speedtest.bin");
            byte[] body = new byte[size];
            ThreadLocalRandom.current().nextBytes(body);
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    size > 0 || upload ? HttpResponseStatus.OK : HttpResponseStatus.NOT_FOUND,
                    Unpooled.wrappedBuffer(upload ? String.valueOf(request.content().readableBytes()).getBytes() : body));
            HttpUtil.setContentLength(response, response.content().readableBytes());
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, path.endsWith(".png") ? "image/png"
                    : path.endsWith(".jpg") ? "image/jpeg" : "text/plain");
            request.release();
            context.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }
    }

    private void request(Channel socket, JsonObject frame, List<Runnable> after) {
        String janus = string(frame, "janus");
        String transaction = string(frame, "transaction");
        if ("create".equals(janus)) {
            Session session = new Session(socket);
            sessions.put(session.id, session);
            send(socket, reply("success", transaction, null, null, NodeServer.map("id", session.id)));
            return;
        }
        Session session = sessions.get(number(frame, "session_id"));
        if (session == null || session.socket != socket) {
            send(socket, error(transaction, number(frame, "session_id"), 458, "No such session"));
            return;
        }
        session.seen = System.currentTimeMillis();
        Handle handle = session.handles.get(number(frame, "handle_id"));
        switch (String.valueOf(janus)) {
            case "keepalive":
            // Trickled candidates are only acknowledged and then dropped, whereas Janus itself
            // passes them to the handle's ICE agent.
            case "trickle":
                send(socket, reply("ack", transaction, session, null, null));
                return;
            case "destroy":
                destroy(session, after);
                send(socket, reply("success", transaction, session, null, null));
                return;
            case "attach":
                if (!PLUGIN.equals(string(frame, "plugin"))) {
                    send(socket, error(transaction, session.id, 460, "No such plugin"));
                    return;
                }
                Handle attached = new Handle(session, string(frame, "handle_type"));
                session.handles.put(attached.id, attached);
                send(socket, reply("success", transaction, session, null, NodeServer.map("id", attached.id)));
                return;
            default:
        }
        if (handle == null) {
            send(socket, error(transaction, session.id, 459, "No such handle"));
            return;
        }
        if ("detach".equals(janus)) {
            detach(handle, after);
            send(socket, reply("success", transaction, session, null, null));
        } else if ("message".equals(janus)) {
            send(socket, reply("ack", transaction, session, null, null));
            JsonObject body = frame.getAsJsonObject("body");
            JsonObject jsep = frame.has("jsep") ? frame.getAsJsonObject("jsep") : null;
            String offer = jsep != null && "offer".equals(string(jsep, "type")) ? string(jsep, "sdp") : null;
            if ("sip".equals(handle.type)) {
                sip(handle, transaction, body, offer, after);
            } else {
                videoRoom(handle, transaction, body, offer, after);
            }
        } else {
            send(socket, error(transaction, session.id, 453, "Unknown request '" + janus + "'"));
        }
    }

    private void videoRoom(Handle handle, String transaction, JsonObject body, String offer, List<Runnable> after) {
        String request = string(body, "request");
        long room = body.has("room") ? body.get("room").getAsLong() : handle.room;
        Map<String, Object> data = NodeServer.map("videoroom", "event", "room", room);
        String answer = null;
        String pin = node.pin(room);
        if ("exists".equals(request)) {
            data = NodeServer.map("videoroom", "success", "room", room, "exists", pin != null);
        } else if ("join".equals(request)) {
            if (pin == null) {
                data.putAll(NodeServer.map("error_code", 426, "error", "No such room (" + room + ")"));
            } else if (!pin.equals(string(body, "pin"))) {
                data.putAll(NodeServer.map("error_code", 433, "error", "Unauthorized (wrong pin)"));
            } else if ("publisher".equals(string(body, "ptype"))) {
                long id = body.get("id").getAsLong();
                if (publisher(room, id) != null) {
                    data.putAll(NodeServer.map("error_code", 436, "error", "User ID " + id + " already exists"));
                } else {
                    handle.role = "publisher";
                    handle.room = room;
                    handle.feed = id;
                    handle.display = string(body, "display");
                    List<Object> publishers = new ArrayList<>();
                    for (Handle other : handles()) {
                        if (other != handle && other.room == room && other.offer != null && "publisher".equals(other.role)) {
                            publishers.add(NodeServer.map("id", other.feed, "display", other.display));
                        }
                    }
                    data = NodeServer.map("videoroom", "joined", "room", room, "id", id, "private_id",
                            handle.id & 0xffffffL, "publishers", publishers);
                }
            } else {
                Handle source = publisher(room, body.get("feed").getAsLong());
                if (source == null || source.offer == null) {
                    data.putAll(NodeServer.map("error_code", 428, "error", "No such feed"));
                } else {
                    handle.role = "subscriber";
                    handle.room = room;
                    handle.feed = source.feed;
                    data = NodeServer.map("videoroom", "attached", "room", room, "id", source.feed, "display", source.display);
                    answer = Sdp.offer(source.offer, source.feed, !body.has("audio") || body.get("audio").getAsBoolean(),
                            !body.has("video") || body.get("video").getAsBoolean());
                }
            }
        } else if ("configure".equals(request) && handle.role != null) {
            data.put("configured", "ok");
            if (offer != null && "publisher".equals(handle.role)) {
                boolean first = handle.offer == null;
                handle.offer = offer;
                answer = Sdp.answer(offer, string(body, "videocodec"));
                if (first) {
                    Handle publisher = handle;
                    after.add(() -> node.camera(publisher.room, String.valueOf(publisher.feed), publisher.feed));
                }
            }
        } else if ("start".equals(request) && "subscriber".equals(handle.role)) {
            data.put("started", "ok");
        } else if ("pause".equals(request) && "subscriber".equals(handle.role)) {
            data.put("paused", "ok");
        } else if ("switch".equals(request) && "subscriber".equals(handle.role)) {
            Handle source = publisher(handle.room, body.get("feed").getAsLong());
            if (source == null || source.offer == null) {
                data.putAll(NodeServer.map("error_code", 428, "error", "No such feed"));
            } else {
                handle.feed = source.feed;
                data.putAll(NodeServer.map("switched", "ok", "id", source.feed));
            }
        } else {
            data.putAll(NodeServer.map("error_code", 499, "error", "Invalid request " + request));
        }
        send(handle.session.socket, event(handle, transaction, data, answer));
    }

    private void sip(Handle handle, String transaction, JsonObject body, String offer, List<Runnable> after) {
        String request = string(body, "request");
        Map<String, Object> result;
        String answer = null;
        if ("register".equals(request)) {
            handle.sipUser = string(body, "username");
            result = NodeServer.map("event", "registered", "username", handle.sipUser);
        } else if ("call".equals(request) && handle.sipUser != null && offer != null) {
            Matcher callee = Pattern.compile("^sip:1_firebird_(\\d+)@").matcher(String.valueOf(string(body, "uri")));
            long conference = callee.find() ? Long.parseLong(callee.group(1)) : -1;
            JsonObject headers = body.has("headers") ? body.getAsJsonObject("headers") : new JsonObject();
            String attendee = string(headers, "X-AM-SFU-ATTID");
            if (node.pin(conference) == null || attendee == null) {
                result = NodeServer.map("event", "hangup", "error_code", 404, "reason", "No such conference");
            } else {
                send(handle.session.socket, event(handle, transaction,
                        NodeServer.map("sip", "event", "result", NodeServer.map("event", "calling")), null));
                handle.inCall = true;
                handle.room = conference;
                handle.attendee = attendee;
                answer = Sdp.answer(offer, null);
                result = NodeServer.map("event", "accepted", "username", string(body, "uri"));
                after.add(() -> node.audio(conference, attendee, true));
            }
        } else if ("update".equals(request) && handle.inCall && offer != null) {
            answer = Sdp.answer(offer, null);
            result = NodeServer.map("event", "updated");
        } else if ("attachvideoroom".equals(request) && handle.inCall) {
            result = NodeServer.map("event", "videoroomattached", "room", body.get("room").getAsLong());
        } else {
            result = NodeServer.map("event", "error", "error_code", 449, "reason", "Invalid request " + request);
        }
        send(handle.session.socket, event(handle, transaction, NodeServer.map("sip", "event", "result", result), answer));
    }

    /** Drops the publisher of this id from the room (the node stand-in, on the app's kick-from-videoroom). */
    void unpublish(long room, long id) {
        List<Runnable> after = new ArrayList<>();
        synchronized (this) {
            Handle publisher = publisher(room, id);
            if (publisher != null) detach(publisher, after);
        }
        after.forEach(Runnable::run);
    }

    private void detach(Handle handle, List<Runnable> after) {
        handle.session.handles.remove(handle.id);
        long room = handle.room;
        String who = handle.attendee;
        if (handle.inCall) after.add(() -> node.audio(room, who, false));
        if ("publisher".equals(handle.role) && handle.offer != null) {
            String id = String.valueOf(handle.feed);
            after.add(() -> node.camera(room, id, null));
        }
    }

    private void destroy(Session session, List<Runnable> after) {
        for (Handle handle : new ArrayList<>(session.handles.values())) detach(handle, after);
        sessions.remove(session.id);
    }

    private void timeouts() {
        List<Runnable> after = new ArrayList<>();
        synchronized (this) {
            long before = System.currentTimeMillis() - SESSION_SECONDS * 1000;
            for (Session session : new ArrayList<>(sessions.values())) {
                if (session.seen < before) {
                    destroy(session, after);
                    send(session.socket, NodeServer.map("janus", "timeout", "session_id", session.id));
                }
            }
        }
        after.forEach(Runnable::run);
    }

    private List<Handle> handles() {
        List<Handle> all = new ArrayList<>();
        for (Session session : sessions.values()) all.addAll(session.handles.values());
        return all;
    }

    private Handle publisher(long room, long id) {
        for (Handle handle : handles()) {
            if ("publisher".equals(handle.role) && handle.room == room && handle.feed == id) return handle;
        }
        return null;
    }

    private static Map<String, Object> reply(String janus, String transaction, Session session, Handle sender, Object data) {
        Map<String, Object> reply = NodeServer.map("janus", janus, "transaction", transaction);
        if (session != null) reply.put("session_id", session.id);
        if (sender != null) reply.put("sender", sender.id);
        if (data != null) reply.put("data", data);
        return reply;
    }

    private static Map<String, Object> event(Handle handle, String transaction, Map<String, Object> data, String sdp) {
        Map<String, Object> event = reply("event", transaction, handle.session, handle, null);
        event.put("plugindata", NodeServer.map("plugin", PLUGIN, "data", data));
        if (sdp != null) event.put("jsep", NodeServer.map("type", "attached".equals(data.get("videoroom")) ? "offer" : "answer",
                "sdp", sdp));
        return event;
    }

    private static Map<String, Object> error(String transaction, Long session, int code, String reason) {
        Map<String, Object> error = NodeServer.map("janus", "error", "transaction", transaction, "session_id", session);
        error.put("error", NodeServer.map("code", code, "reason", reason));
        return error;
    }

    private static void send(Channel socket, Map<String, Object> frame) {
        if (socket.isActive()) socket.writeAndFlush(new TextWebSocketFrame(GSON.toJson(frame)));
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Long number(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsLong();
    }

    private static long next() {
        return ThreadLocalRandom.current().nextLong(1L << 52);
    }
}
