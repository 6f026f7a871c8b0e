package standin;

import com.corundumstudio.socketio.AckMode;
import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the meeting (node) server the app reaches over Socket.IO at the meetings' meetingServerURI (not the
 * real server): netty-socketio speaks the protocol; this keeps per meeting the attendees connected, the waiting room,
 * chat, lock, recording, E2EE, security settings and title, from what the apps send, and sends each event to the
 * attendees it concerns. The Janus stand-in tells it when an attendee's audio call is up and when a camera publishes.
 */
public final class NodeServer {
    /** Past this many published cameras the meeting reports the video limit reached. */
    static final int MAX_VIDEO_FEEDS = 12;

    /** One attendee's connection: the Attendant the apps read, kept as its wire keys. */
    static final class Person {
        SocketIOClient client;
        String id, email, name;
        boolean host;
        final Map<String, Object> attendant = new LinkedHashMap<>();
        final Map<String, Object> connectivity = new LinkedHashMap<>();

        Map<String, Object> joinRequest() {
            return map("id", id, "emailAddress", email, "attendeeName", name, "imageURL", null);
        }
    }

    /** A started meeting's live state. */
    static final class Room {
        final World.Meeting meeting;
        final int session;
        final String pin = World.random(4);
        final Map<String, Person> attendees = new LinkedHashMap<>();
        final Map<String, Person> waiting = new LinkedHashMap<>();
        final List<Map<String, Object>> chat = new ArrayList<>();
        boolean recording, hasRecording;
        String hash, salt, hostId, denoise = "medium";
        /** The shared content's status as content-status gives it (null: none); its sharer's annotation state. */
        Map<String, Object> content;
        boolean annotation, suspended;
        Map<String, Object> security = map("canMuteOthers", false, "canUnmuteAudio", true, "canUnmuteWebcam", true,
                "canShareScreenOrVideo", true, "canUseBralaNo", true, "canUseMeetingNotes", true,
                "autoLockMeeting", false, "canUseMeetingPrivateChat", true);

        Room(World.Meeting meeting) {
            this.meeting = meeting;
            this.session = meeting.sessionID;
        }

        void send(Person to, String message, Object data) {
            if (to.client != null) to.client.sendEvent("client-event", map("message", message, "data", data));
        }

        void toAll(String message, Object data) {
            for (Person person : attendees.values()) send(person, message, data);
        }

        void toOthers(Person except, String message, Object data) {
            for (Person person : attendees.values()) if (person != except) send(person, message, data);
        }

        void toHosts(String message, Object data) {
            for (Person person : attendees.values()) if (person.host) send(person, message, data);
        }

        List<Map<String, Object>> joinRequests() {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Person person : waiting.values()) list.add(person.joinRequest());
            return list;
        }

        Map<String, Object> lockState() {
            return map("meetingLocked", meeting.locked, "allowJoinRequests", meeting.allowJoinRequests,
                    "joinRequests", joinRequests());
        }

        long conference() {
            return Long.parseLong(meeting.code.replace("-", ""));
        }
    }

    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private SocketIOServer server;

    public static NodeServer start() throws Exception {
        NodeServer node = new NodeServer();
        URI address = URI.create(World.get().settings.meetingServerURI);
        Configuration config = new Configuration();
        config.setHostname(InetAddress.getLoopbackAddress().getHostAddress());
        config.setPort(address.getPort());
        config.getSocketConfig().setReuseAddress(true);
        // Acks go out only where this sends them.
        config.setAckMode(AckMode.MANUAL);
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStorePassword("standins");
        try (InputStream keys = Files.newInputStream(World.dir().resolve("standins.p12"))) {
            config.setKeyStore(new java.io.ByteArrayInputStream(keys.readAllBytes()));
        }
        node.server = new SocketIOServer(config);
        node.listen();
        try {
            node.server.startAsync().syncUninterruptibly();
        } catch (Exception e) {
            node.server.stop();
            throw e;
        }
        return node;
    }

    // Every event runs under this object's lock; netty-socketio sends without blocking.
    private void listen() {
        server.addMultiTypeEventListener("authenticate", (client, args, ack) -> {
            guard(() -> authenticate(client, String.valueOf((Object) args.get(0)), asMap((Object) args.get(1))));
        }, String.class, Object.class);
        server.addMultiTypeEventListener("client-event", (client, args, ack) -> {
            guard(() -> {
                Person person = client.get("person");
                Room room = client.get("room");
                if (person != null && room != null && room.session == room.meeting.sessionID) {
                    clientEvent(room, person, String.valueOf((Object) args.get(0)), args.size() > 1 ? (Object) args.get(1) : null, ack);
                }
            });
        }, String.class, Object.class);
        for (String name : List.of("attendee-connectivity-updated", "sfu-video-mute", "set-attendee-audio",
                "fs-set-mic-volume", "set-broadcast-option", "attendee-device-permissions-updated",
                "retrieve-content-status", "firebase-info", "attendee-mediastats", "attendee-socket-reconnected",
                "attendee-message", "play-knock-sound", "end-meeting", "client-end", "kick-from-videoroom",
                "sa-answer-created", "sa-new-ice-candidate", "sa-offer-created", "sa-sharer-supports-annotation",
                "sa-suspend", "sa-continue", "content-initiating", "content-playing", "content-stopped")) {
            server.addEventListener(name, Object.class, (client, data, ack) -> {
                guard(() -> {
                    Person person = client.get("person");
                    Room room = client.get("room");
                    if (person != null && room != null) raw(room, person, name, data);
                });
            });
        }
        server.addDisconnectListener(client -> {
            guard(() -> {
                Person person = client.get("person");
                Room room = client.get("room");
                if (person != null && room != null && person.client == client) leave(room, person);
            });
        });
    }

    private synchronized void guard(Runnable event) {
        try {
            event.run();
        } catch (RuntimeException e) {
            System.out.println("[node stand-in] " + e);
            e.printStackTrace(System.out);
        }
    }

    private void authenticate(SocketIOClient client, String code, Map<String, Object> login) {
        World world = World.get();
        World.Meeting meeting;
        World.Attendee signedIn = null;
        String id = text(login.get("attendantId"));
        synchronized (world) {
            meeting = world.meeting(code);
            if (meeting != null) {
                for (World.Attendee attendee : meeting.attendees) {
                    if (String.valueOf(attendee.id).equals(id) && Objects.equals(attendee.token, login.get("token"))) {
                        signedIn = attendee;
                    }
                }
            }
        }
        if (meeting == null || !meeting.started) {
            client.sendEvent("client-event", map("message", "session-completed", "data", "The meeting is not running"));
            return;
        }
        if (signedIn == null) {
            client.sendEvent("client-event", map("message", "attendee-kicked", "data", "Not signed in to this meeting"));
            return;
        }
        Room room = rooms.get(meeting.code);
        if (room == null || room.session != meeting.sessionID) {
            room = new Room(meeting);
            rooms.put(meeting.code, room);
        }
        for (Person other : room.attendees.values()) {
            if (!other.email.isEmpty() && other.email.equalsIgnoreCase(text(login.get("email"))) && !other.id.equals(id)) {
                client.sendEvent("client-event", map("message", "user-already-exists", "data", other.email));
                return;
            }
        }
        Person person = room.attendees.containsKey(id) ? room.attendees.get(id) : room.waiting.get(id);
        if (person == null) {
            person = new Person();
            person.id = id;
        }
        if (person.client != null && person.client != client) person.client.del("person");
        person.client = client;
        person.email = String.valueOf(login.getOrDefault("email", ""));
        person.name = text(login.get("screenName"));
        person.host = "host".equals(signedIn.type) && "host".equals(login.get("attendeeType"));
        if (person.connectivity.isEmpty()) {
            person.connectivity.putAll(map("iceConnectionState", "new", "fsState", "connecting", "pstnState", "none"));
        }
        person.connectivity.put("socketState", "connected");
        Map<String, Object> a = person.attendant;
        a.put("attendantId", id);
        a.put("attendantLoginId", login.get("attendantLoginId"));
        a.put("email", person.email);
        a.put("attendeeType", person.host ? "host" : "attendee");
        a.put("screenName", person.name);
        a.put("location", login.get("location"));
        a.put("supportsMeetingPrivateChat", login.get("supportsPrivateChat"));
        a.put("supportsE2EE", login.get("supportsE2EE"));
        a.put("connectivity", person.connectivity);
        a.putIfAbsent("isSelfMuted", false);
        a.putIfAbsent("isVideoMuted", true);
        a.putIfAbsent("isTalking", false);
        a.putIfAbsent("isIdle", false);
        a.putIfAbsent("isPhoneUser", false);
        client.set("person", person);
        client.set("room", room);
        if (person.host && room.hostId == null) room.hostId = id;
        if (room.attendees.containsKey(id) || person.host || !room.meeting.locked) {
            admit(room, person);
        } else {
            boolean asks = room.meeting.allowJoinRequests;
            World.Account host;
            synchronized (world) {
                host = world.account(room.meeting.host);
            }
            room.send(person, "meeting-locked-v2", map("hostDisplayName", host == null ? null : host.name,
                    "allowJoinRequests", asks));
            if (asks && room.waiting.put(id, person) == null) room.toHosts("join-request", person.joinRequest());
        }
    }

    private void admit(Room room, Person person) {
        room.waiting.remove(person.id);
        if (room.attendees.put(person.id, person) == null) {
            room.toOthers(person, "add-attendee", person.attendant);
        } else {
            room.toOthers(person, "attendee-partial", person.attendant);
        }
        room.send(person, "meeting-state", "running");
        if (person.host) room.send(person, "meeting-locked-updated", room.lockState());
    }

    private void leave(Room room, Person person) {
        person.client = null;
        if (room.waiting.remove(person.id) != null) {
            room.toHosts("join-request-canceled", person.joinRequest());
        } else if (room.attendees.remove(person.id) != null) {
            if (room.content != null && person.id.equals(room.content.get("ownerID"))) share(room, person, false);
            room.toAll("remove-attendee", person.attendant);
        }
    }

    private void clientEvent(Room room, Person person, String name, Object data, AckRequest ack) {
        Map<String, Object> body = asMap(data);
        Object answer = map("result", true);
        if (!room.attendees.containsKey(person.id)) return;
        switch (name) {
            case "initial-payload":
                answer = initialPayload(room, person);
                break;
            case "sa-enabled":
                answer = map("suspended", room.suspended, "sharerSupportsAnnotation", room.content != null && room.annotation);
                break;
            case "sa-request-connection":
                // To the sharer, who answers the viewer with sa-offer-created.
                Person sharer = room.content == null ? null : room.attendees.get(room.content.get("ownerID"));
                if (sharer != null) room.send(sharer, "sa-request-connection", map("viewerAttendantId", Long.parseLong(person.id)));
                answer = map("result", sharer != null);
                break;
            case "attendee-list":
                List<Object> list = new ArrayList<>();
                for (Person each : room.attendees.values()) list.add(each.attendant);
                answer = list;
                break;
            case "chat-history":
                List<Object> seen = new ArrayList<>();
                for (Map<String, Object> message : room.chat) {
                    if (visible(message, person.id)) seen.add(message);
                }
                answer = seen;
                break;
            case "retrieve-meeting-security-settings":
                answer = room.security;
                break;
            case "max-video-feed-reached":
                answer = List.of(published(room) >= MAX_VIDEO_FEEDS, MAX_VIDEO_FEEDS);
                break;
            case "query-recording-status":
                answer = recording(room);
                break;
            case "send-chat":
                answer = chat(room, person, body);
                break;
            case "attendee-reaction-updated":
                room.toAll("attendee-partial-property", map("attendantId", person.id, "propName", "currentReaction",
                        "propValue", body.get("reaction"), "screenName", person.name));
                break;
            case "fs-denoise":
                room.denoise = text(body.get("denoiseValue"));
                answer = map("denoiseValue", room.denoise);
                break;
            case "compare-meeting-crypto-key-hash":
                answer = map("result", room.hash != null && room.hash.equals(body.get("hash")));
                break;
            default:
                // Muting another attendee is the host's, or everyone's where the settings let attendees mute others.
                boolean allowed = person.host || name.equals("set-attendee-audio")
                        && Boolean.TRUE.equals(room.security.get("canMuteOthers"));
                answer = allowed ? hostEvent(room, person, name, body) : map("result", false);
        }
        if (ack.isAckRequested()) ack.sendAckData(answer);
    }

    private Object hostEvent(Room room, Person host, String name, Map<String, Object> body) {
        switch (name) {
            case "message-to-waiting-room":
                for (Person waiting : room.waiting.values()) {
                    room.send(waiting, "message-to-waiting-room", map("message", body.get("message")));
                }
                break;
            case "join-request-accepted":
            case "join-request-declined":
                answerRequest(room, text(body.get("id")), name.endsWith("accepted"));
                break;
            case "join-requests-accepted":
            case "join-requests-declined":
                for (Object request : (List<?>) body.getOrDefault("joinRequests", List.of())) {
                    answerRequest(room, text(asMap(request).get("id")), name.endsWith("accepted"));
                }
                break;
            case "disable-join-requests":
                room.meeting.allowJoinRequests = false;
                for (String id : new ArrayList<>(room.waiting.keySet())) answerRequest(room, id, false);
                break;
            case "set-meeting-locked":
                room.meeting.locked = Boolean.TRUE.equals(body.get("meetingLocked"));
                room.meeting.allowJoinRequests = !Boolean.FALSE.equals(body.get("allowJoinRequests"));
                if (!room.meeting.locked) {
                    for (Person waiting : new ArrayList<>(room.waiting.values())) admit(room, waiting);
                }
                room.toAll("meeting-locked-updated", room.lockState());
                break;
            case "enable-meeting-encryption":
                room.hash = text(body.get("hash"));
                room.salt = text(body.get("salt"));
                room.toAll("e2ee-enabled", map("attendantId", host.id, "salt", room.salt));
                break;
            case "disable-meeting-encryption":
                room.hash = room.salt = null;
                room.toAll("e2ee-disabled", map());
                break;
            case "update-security-settings":
                room.security = body;
                room.toAll("security-settings-updated", body);
                break;
            case "meeting-title-updated":
                room.meeting.title = text(body.get("newMeetingTitle"));
                room.toAll("meeting-title-updated", map("newMeetingTitle", room.meeting.title));
                break;
            case "toggle-recording":
                room.recording = !room.recording;
                room.hasRecording = true;
                room.toAll("recording-status", recording(room));
                break;
            case "kick-attendee":
                Person target = room.attendees.get(text(body.get("attendantId")));
                if (target == null || target == host) return map("result", false);
                SocketIOClient client = target.client;
                room.send(target, "attendee-kicked", host.name + " removed you from the meeting");
                leave(room, target);
                if (client != null) client.del("person");
                break;
            case "set-attendee-audio":
            case "audio-mute-all":
                boolean all = name.equals("audio-mute-all");
                for (Person each : new ArrayList<>(room.attendees.values())) {
                    if (each != host && (all || each.id.equals(text(body.get("attendantId"))))) {
                        muted(room, each, true);
                        room.toAll("mute-state-updated", map("requester", map("id", host.id, "name", host.name),
                                "updatedAttendee", map("id", each.id, "name", each.name, "isPhoneUser", false),
                                "action", all ? "muteAll" : "mute"));
                    }
                }
                break;
            default:
                return map("result", false);
        }
        return map("result", true);
    }

    private void answerRequest(Room room, String id, boolean accept) {
        Person waiting = room.waiting.remove(id);
        if (waiting == null) return;
        room.toHosts("join-request-canceled", waiting.joinRequest());
        if (accept) {
            admit(room, waiting);
        } else {
            room.send(waiting, "join-request-declined", "The host declined your request to join");
        }
    }

    private void raw(Room room, Person person, String name, Object data) {
        Map<String, Object> body = asMap(data);
        if (name.equals("client-end")) {
            leave(room, person);
            return;
        }
        if (!room.attendees.containsKey(person.id)) return;
        switch (name) {
            case "attendee-connectivity-updated":
                if (!Objects.equals(person.connectivity.put("iceConnectionState", body.get("iceConnectionState")),
                        body.get("iceConnectionState"))) {
                    connectivity(room, person);
                }
                break;
            case "sfu-video-mute":
                person.attendant.put("isVideoMuted", Boolean.TRUE.equals(data));
                room.toAll("video-updated", map("attendantId", person.id, "isMuted", Boolean.TRUE.equals(data)));
                break;
            case "set-attendee-audio":
                muted(room, person, Boolean.TRUE.equals(body.get("mute")));
                break;
            case "attendee-device-permissions-updated":
                person.attendant.put("devicePermissions", body.get("devicePermissions"));
                room.toOthers(person, "attendee-partial", person.attendant);
                break;
            case "firebase-info":
                room.send(person, "firebase-info", map("notesPath", "meetings/" + room.meeting.code + "/" + room.session,
                        "host", room.hostId));
                break;
            case "attendee-message":
                Person to = room.attendees.get(text(body.get("to")));
                body.put("from", person.id);
                if (to != null) room.send(to, "attendee-message", body);
                break;
            case "end-meeting":
                if (!person.host) return;
                for (Person each : room.attendees.values()) {
                    if (each != person) room.send(each, "session-completed", "The host ended the meeting");
                }
                for (Person each : room.waiting.values()) room.send(each, "session-completed", "The meeting has ended");
                World world = World.get();
                synchronized (world) {
                    world.end(room.meeting);
                }
                rooms.remove(room.meeting.code);
                break;
            case "retrieve-content-status":
                if (room.content != null) room.send(person, "content-status", room.content);
                break;
            case "content-initiating":
                boolean file = Boolean.TRUE.equals(body.get("isFilePlay"));
                room.content = map("currentPage", 0, "pageCount", 0, "ownerID", person.id, "requesterID", person.id,
                        "state", "initiating", "type", body.get("type"), "paused", false, "isFilePlay", file);
                room.toAll(name, map("ownerID", person.id, "type", body.get("type"), "path", body.get("path"), "isFilePlay", file));
                break;
            case "content-playing":
            case "content-stopped":
                if (room.content != null && person.id.equals(room.content.get("ownerID"))) share(room, person, name.equals("content-playing"));
                break;
            case "sa-sharer-supports-annotation":
                room.annotation = Boolean.TRUE.equals(body.get("sharerSupportsAnnotation"));
                room.toOthers(person, name, body);
                break;
            case "sa-suspend":
            case "sa-continue":
                room.suspended = name.equals("sa-suspend");
                room.toOthers(person, name, person.id);
                break;
            case "sa-offer-created":
                route(room, body.get("viewerAttendantId"), name, body);
                break;
            case "sa-answer-created":
                route(room, body.get("initiatorAttendantId"), name, body);
                break;
            case "sa-new-ice-candidate":
                route(room, body.get("toAttendantId"), name, body);
                break;
            case "kick-from-videoroom":
                // The app's camera id is taken in the video room by an earlier connection of its own: it goes.
                JanusServer janus = JanusServer.running;
                if (janus != null) new Thread(() -> janus.unpublish(room.conference(), Long.parseLong(person.id))).start();
                break;
            default:
                // The rest (media stats, device and broadcast options, mic volume, knock sound) changes nothing here.
        }
    }

    /** The sharer's content now plays, or stops (then no content is left, nor its annotation state). */
    private static void share(Room room, Person sharer, boolean playing) {
        Map<String, Object> content = room.content;
        content.put("state", playing ? "running" : "stopped");
        if (!playing) {
            room.content = null;
            room.annotation = room.suspended = false;
        }
        room.toAll(playing ? "content-playing" : "content-stopped", map("type", content.get("type"),
                "requesterName", sharer.name, "isFilePlay", content.get("isFilePlay")));
    }

    /** An annotation message between viewer and sharer, to the attendee of this id. */
    private static void route(Room room, Object to, String name, Map<String, Object> body) {
        Person person = room.attendees.get(text(to));
        if (person != null) room.send(person, name, body);
    }

    private void muted(Room room, Person person, boolean mute) {
        person.attendant.put("isSelfMuted", mute);
        room.toAll("audio-updated", map("attendantId", person.id, "isSelfMuted", mute));
        talking(room, person);
    }

    /** No media flows here: the conference counts as talking an attendee whose call is up and microphone on. */
    private void talking(Room room, Person person) {
        boolean talking = "connected".equals(person.connectivity.get("fsState"))
                && !Boolean.TRUE.equals(person.attendant.get("isSelfMuted"));
        if (!Objects.equals(person.attendant.put("isTalking", talking), talking)) {
            room.toAll("attendee-partial-property", map("attendantId", person.id, "propName", "isTalking",
                    "propValue", talking, "screenName", person.name));
        }
    }

    private void connectivity(Room room, Person person) {
        room.toAll("attendee-partial-property", map("attendantId", person.id, "propName", "connectivity",
                "propValue", person.connectivity, "screenName", person.name));
    }

    /** Whether the message went out: not to a recipient who left, nor from an attendee the settings keep from chat. */
    private boolean chat(Room room, Person from, Map<String, Object> body) {
        String to = body.get("respondId") == null ? null : text(body.get("respondId"));
        Person recipient = to == null ? null : room.attendees.get(to);
        if (Boolean.TRUE.equals(body.get("isPrivate")) && recipient == null) return false;
        if (!from.host && Boolean.FALSE.equals(room.security.get("canUseBralaNo"))) return false;
        Map<String, Object> message = map("email", from.email, "id", Long.parseLong(from.id), "imageURL", null,
                "message", body.get("message"), "name", from.name, "time", System.currentTimeMillis(),
                "notification", Boolean.TRUE.equals(body.get("autoGenerated")), "senderSupportsPrivateBralaNo", true);
        if (recipient != null) {
            message.put("respondId", Long.parseLong(recipient.id));
            message.put("respondantName", recipient.name);
        }
        room.chat.add(message);
        for (Person each : room.attendees.values()) {
            if (visible(message, each.id)) room.send(each, "chat-message", message);
        }
        return true;
    }

    private static boolean visible(Map<String, Object> message, String id) {
        Object to = message.get("respondId");
        return to == null || String.valueOf(to).equals(id) || String.valueOf(message.get("id")).equals(id);
    }

    private static Map<String, Object> recording(Room room) {
        return map("isRecording", room.recording, "hasRecording", room.hasRecording);
    }

    private static int published(Room room) {
        int count = 0;
        for (Person person : room.attendees.values()) if (person.attendant.get("maxPins") != null) count++;
        return count;
    }

    private Map<String, Object> initialPayload(Room room, Person person) {
        World.Account host;
        World world = World.get();
        synchronized (world) {
            host = world.account(room.meeting.host);
        }
        String janus = JanusServer.ADDRESS;
        Map<String, Object> phone = map("server", janus, "sipURI", "sip:1_firebird_" + room.conference() + "@" + janus,
                "conferenceUUID", room.session, "phoneConferenceUserID", room.conference(),
                "phoneNumberFree", host == null ? null : host.numberFree, "phoneNumberToll", host == null ? null : host.numberToll,
                "presenterPIN", host == null || !person.host ? null : host.presenterPIN,
                "attendeePIN", host == null ? null : host.attendeePIN);
        Map<String, Object> sfu = map("sfuEnabled", true, "videoRoomPin", room.pin, "videocodec", "vp8");
        if (room.salt != null) sfu.put("meetingCryptoKeySalt", room.salt);
        return map("phoneInfo", phone, "iceServers", List.of(), "sfuPayload", sfu,
                "featureList", map("recording", "enabled", "notes", "enabled", "denoise", "enabled"),
                "msgflowService", map("url", StatsServer.URL), "meetingReactionsOn", !room.meeting.reactionsOff,
                "meetingPrivateChatEnabled", room.security.get("canUseMeetingPrivateChat"),
                "denoiseSettingValue", room.denoise, "e2eeMaxUsers", 25, "e2eeAvailable", true);
    }

    /** The Janus stand-in: the attendee's audio call in the meeting's conference is up (or down). */
    synchronized void audio(long conference, String attendeeId, boolean up) {
        Room room = room(conference);
        Person person = room == null ? null : room.attendees.get(attendeeId);
        if (person == null) return;
        person.connectivity.put("fsState", up ? "connected" : "disconnected");
        if (up) room.send(person, "fs-connection-complete", map("conference", conference));
        connectivity(room, person);
        talking(room, person);
    }

    /** The Janus stand-in: the attendee's camera is published in the video room as this feed (null: no longer). */
    synchronized void camera(long conference, String attendeeId, Long feed) {
        Room room = room(conference);
        Person person = room == null ? null : room.attendees.get(attendeeId);
        if (person == null) return;
        boolean reached = published(room) >= MAX_VIDEO_FEEDS;
        person.attendant.put("maxPins", feed);
        person.attendant.put("hasVideo", feed != null);
        person.attendant.put("isBroadcastingVideo", feed != null);
        room.toAll("attendee-partial", person.attendant);
        if (reached != published(room) >= MAX_VIDEO_FEEDS) {
            if (reached) room.toAll("below-max-video-feed", "below");
            else room.toAll("max-video-feed-reached", MAX_VIDEO_FEEDS);
        }
    }

    /** The video room's PIN of the meeting running as this conference, null when none runs. */
    synchronized String pin(long conference) {
        Room room = room(conference);
        return room == null ? null : room.pin;
    }

    private Room room(long conference) {
        for (Room room : rooms.values()) {
            if (room.conference() == conference && room.session == room.meeting.sessionID && room.meeting.started) {
                return room;
            }
        }
        return null;
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object data) {
        return data instanceof Map ? (Map<String, Object>) data : new LinkedHashMap<>();
    }

    private static String text(Object value) {
        return value instanceof Number ? String.valueOf(((Number) value).longValue()) : value == null ? null : value.toString();
    }
}
