/*
 * Each request is routed by its method and its path, with the meeting code or shortcut in the path
 * replaced by a star. Anything that no tokenless route matches falls through to the host's calls,
 * which need a bearer account and answer 401 without one. All state lives in the given World.
 */
package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import standin.World.Account;
import standin.World.Meeting;

/**
 * Stand-in for the meeting server's REST API (https://meeting.meetings.example): the meeting-server token for an
 * identity-server token, the host's profile and features, meeting details, attendee logins, the host's start, end
 * and rename of meetings, scheduled meetings, the app's minimum version and the notes page, all from {@link World}.
 */
final class MeetingApi {
    static final String SITE = "https://meeting.meetings.example/";
    private static final String NOT_FOUND_CODE = "The meeting associated with this meeting access code not found";
    /**
     * The notes page the meeting's notes tab loads: the global {@code notes} the app calls, init(config) with the
     * meeting server's firebase-info and toggleToolbar(show). No notes database stands behind it: the text stays in
     * the page.
     */
    private static final String NOTES_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Meeting notes</title>"
            + "<script>var notes = {init: function (config) { document.getElementById('path').textContent = config.notesPath; },"
            + " toggleToolbar: function (show) { document.getElementById('toolbar').hidden = !show; }};</script></head>"
            + "<body><div id=\"toolbar\" hidden><button type=\"button\">Bold</button><button type=\"button\">List</button></div>"
            + "<p id=\"path\">Connecting to the notes…</p><textarea name=\"notes\"></textarea></body></html>";

    static void handle(Rest.Call call, World world) throws IOException {
        String[] at = call.path.substring(1).split("/");
        for (int i = 0; i < at.length; i++) at[i] = URLDecoder.decode(at[i], StandardCharsets.UTF_8);
        String route = call.method + " " + call.path.replaceAll("^/api/meetings/(?!shortcutURL)[^/]+", "/api/meetings/*")
                .replaceAll("^/api/meetings/shortcutURL/.+", "/api/meetings/shortcutURL/*")
                .replaceAll("^/api/host/meetings/(?!active|scheduled)[^/]+$", "/api/host/meetings/*");
        switch (route) {
            case "POST /ststoken" -> token(call, world);
            case "GET /api/MobileVersion" -> {
                boolean old = older(String.valueOf(call.query.get("version")), world.settings.minimumAppVersion);
                Map<String, Object> update = new LinkedHashMap<>();
                update.put("updateAvailable", old);
                update.put("type", old ? "mandatory" : null);
                call.json(200, update);
            }
            case "GET /api/meetings/*/detail" -> {
                Meeting meeting = world.meeting(at[2]);
                if (meeting == null) call.json(404, Rest.error(404, NOT_FOUND_CODE));
                else call.json(200, Rest.result(info(world, meeting)));
            }
            case "GET /api/meetings/shortcutURL/*" -> {
                Meeting meeting = world.meetingByShortcut(at[3]);
                if (meeting == null) call.json(404, Rest.error(404, "There is no event associated with the given event key"));
                else call.json(200, info(world, meeting));
            }
            case "POST /api/meetings/*/attendees/login" -> login(call, world, world.meeting(at[2]), null);
            case "GET /notes.html" -> call.html(200, NOTES_PAGE);
            default -> host(call, world, route, at);
        }
    }

    /** The calls that carry the host's token. */
    private static void host(Rest.Call call, World world, String route, String[] at) throws IOException {
        Account me = call.bearer(world);
        if (me == null) {
            call.empty(401);
            return;
        }
        switch (route) {
            case "GET /api/host" -> call.json(200, user(world, me));
            case "GET /api/host/feature-list" -> {
                Map<String, Object> features = new HashMap<>();
                features.put("calendarIntegration", me.features.contains("calendarIntegration") ? "enabled" : "disabled");
                call.json(200, Rest.result(features));
            }
            case "GET /api/meetings/*/host" -> {
                Meeting meeting = world.meeting(at[2]);
                if (meeting == null) meeting = world.meetingByShortcut(at[2]);
                if (meeting == null) call.json(404, Rest.error(404, NOT_FOUND_CODE));
                else call.json(200, Rest.result(Map.of("isHost", meeting.host.equalsIgnoreCase(me.email))));
            }
            case "POST /api/meetings/*/attendees/hostlogin" -> login(call, world, world.meeting(at[2]), me);
            case "GET /api/host/meetings/active" -> {
                Meeting meeting = world.activeMeeting(me.email);
                if (meeting == null) call.text(404, "No active meeting found");
                else call.json(200, Rest.result(info(world, meeting)));
            }
            case "POST /api/host/meetings" -> {
                Meeting room = world.meeting(me.room);
                if (room != null && !room.started) world.start(room);
                else room = world.create(me, me.name + "'s meeting");
                call.json(200, Rest.result(room.code));
            }
            case "POST /api/host/meetings/*" -> {
                Meeting meeting = world.meeting(at[3]);
                if (meeting == null) call.json(404, Rest.error(404, NOT_FOUND_CODE));
                else if (!meeting.host.equalsIgnoreCase(me.email)) call.empty(403);
                else if (meeting.started) call.empty(302);
                else {
                    world.start(meeting);
                    call.empty(200);
                }
            }
            case "PUT /api/host/meetings" -> {
                Params params = call.json(Params.class);
                Meeting meeting = world.create(me, params.title == null || params.title.isEmpty() ? me.name + "'s meeting" : params.title);
                meeting.password = params.enableMeetingPassword ? World.random(3) : null;
                for (World.Scheduled event : world.scheduled) {
                    if (params.calendar != null && event.id.equals(params.calendar.externalEventId)) event.code = meeting.code;
                }
                call.json(200, Rest.result(Map.of("meetingCode", meeting.code)));
            }
            case "GET /api/host/meetings/scheduled" -> call.json(200, Rest.result(scheduled(call, world, me)));
            case "POST /api/meetings/*" -> {
                Meeting meeting = world.meeting(at[2]);
                if (meeting == null) call.json(404, Rest.error(404, NOT_FOUND_CODE));
                else if (!meeting.host.equalsIgnoreCase(me.email)) call.empty(403);
                else {
                    if ("3".equals(call.form.get("statusId")) && String.valueOf(meeting.sessionID).equals(call.form.get("sessionId"))) {
                        world.end(meeting);
                    }
                    if (call.form.get("title") != null) meeting.title = call.form.get("title");
                    call.empty(200);
                }
            }
            default -> call.text(404, "no such call: " + route);
        }
    }

    /** The body of PUT /api/host/meetings. */
    static final class Params {
        String title;
        boolean enableMeetingPassword;
        Event calendar;

        static final class Event {
            String externalEventId;
        }
    }

    /** POST /ststoken: a meeting-server token for a valid identity-server access token. */
    private static void token(Rest.Call call, World world) throws IOException {
        String grant = String.valueOf(call.form.get("grant_type"));
        World.Token sts = world.valid("sts", call.form.get("sts_token"));
        if (sts == null || !(grant.equals("AdStsUBMeet") || grant.equals("YOUR_CLIENT_ID"))) {
            call.json(400, Map.of("error", "invalid_grant"));
            return;
        }
        World.Token token = world.issue("firebird", sts.email, world.settings.tokenSeconds);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", token.value);
        answer.put("token_type", "Bearer");
        answer.put("expires_in", world.settings.tokenSeconds);
        call.json(200, answer);
    }

    /** An attendee's (host null) or the host's login to the meeting. */
    private static void login(Rest.Call call, World world, Meeting meeting, Account host) throws IOException {
        String name = call.form.getOrDefault("name", ""), email = call.form.getOrDefault("email", "").trim();
        if (meeting == null) {
            call.json(404, Rest.error(404, NOT_FOUND_CODE));
            return;
        }
        if (host != null && !meeting.host.equalsIgnoreCase(host.email)) {
            call.empty(403);
            return;
        }
        if (host == null && !meeting.started) {
            call.json(404, Rest.error(404, "Meeting session not found"));
            return;
        }
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            call.json(400, Rest.error(400, "email is invalid"));
            return;
        }
        if (host == null && meeting.password != null && !meeting.password.equals(call.form.get("password"))
                && !hash(meeting.password).equalsIgnoreCase(String.valueOf(call.form.get("hashedPassword")))) {
            call.json(400, Rest.error(400, "bad event password"));
            return;
        }
        if (!meeting.started) world.start(meeting);
        World.Attendee attendee = new World.Attendee();
        attendee.id = world.nextId();
        attendee.name = name;
        attendee.email = email;
        attendee.token = World.random(16);
        attendee.type = host != null ? "host" : "attendee";
        meeting.attendees.add(attendee);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("meetingCode", meeting.code);
        answer.put("attendantID", String.valueOf(attendee.id));
        answer.put("attendantLoginID", String.valueOf(attendee.id));
        answer.put("isPresenter", host != null);
        answer.put("attendantName", name);
        answer.put("attendantEmail", email);
        answer.put("attendantLocation", "");
        answer.put("attendantType", attendee.type);
        answer.put("token", attendee.token);
        call.json(200, answer);
    }

    /** The meeting_password_hash of a join link: the password's SHA-256 in hex. */
    static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder();
            for (byte b : digest) text.append(String.format("%02x", b));
            return text.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, Object> info(World world, Meeting meeting) {
        Account host = world.account(meeting.host);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("meetingCode", meeting.code);
        info.put("sessionID", meeting.sessionID);
        info.put("hostDisplayName", host == null ? meeting.host : host.name);
        info.put("hostEmail", meeting.host);
        info.put("title", meeting.title);
        info.put("meetingType", 1);
        info.put("meetingServerURI", meeting.meetingServerURI);
        info.put("requiresPassword", meeting.password != null);
        info.put("sessionStatusID", meeting.sessionStatus);
        info.put("attendeeLoginUrl", SITE + meeting.code);
        info.put("locked", meeting.locked);
        info.put("allowJoinRequests", meeting.allowJoinRequests);
        info.put("meetingStarted", meeting.started);
        info.put("sfuEnabled", !meeting.mcu);
        return info;
    }

    private static Map<String, Object> user(World world, Account me) {
        Meeting room = world.meeting(me.room);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("guid", me.guid);
        user.put("name", me.name);
        user.put("email", me.email);
        user.put("numberFree", me.numberFree);
        user.put("numberToll", me.numberToll);
        user.put("presenterPIN", me.presenterPIN);
        user.put("attendeePIN", me.attendeePIN);
        user.put("shortcutURL", room == null ? null : room.shortcut);
        user.put("sfuEnabled", !me.mcu);
        return user;
    }

    /** The scheduled meetings of the host's connected calendar (as host or attendee) between the query's times. */
    private static List<Object> scheduled(Rest.Call call, World world, Account me) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        long after = Long.MIN_VALUE, before = Long.MAX_VALUE;
        try {
            if (call.query.get("startsAfter") != null) after = format.parse(call.query.get("startsAfter")).getTime();
            if (call.query.get("startsBefore") != null) before = format.parse(call.query.get("startsBefore")).getTime();
        } catch (ParseException e) {
            // an unreadable bound leaves that side open
        }
        List<Object> list = new ArrayList<>();
        if (me.calendar == null) return list;
        for (World.Scheduled event : world.scheduled) {
            boolean isHost = event.host.equalsIgnoreCase(me.email);
            boolean invited = event.attendees.stream().anyMatch(person -> person.email.equalsIgnoreCase(me.email));
            if (!(isHost || invited) || event.start < after || event.start >= before) continue;
            Account host = world.account(event.host);
            Meeting room = host == null ? null : world.meeting(host.room);
            Meeting meeting = world.meeting(event.code);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("externalEventId", event.id);
            item.put("title", event.title);
            item.put("conferenceProvider", event.provider);
            item.put("conferenceUrl", event.url != null ? event.url
                    : meeting != null ? SITE + meeting.code : room != null ? SITE + room.shortcut : null);
            item.put("startTime", format.format(event.start));
            item.put("endTime", format.format(event.end));
            item.put("isHost", isHost);
            Map<String, Object> hostInfo = new LinkedHashMap<>();
            hostInfo.put("email", event.host);
            hostInfo.put("name", host == null ? null : host.name);
            hostInfo.put("shortcut", room == null ? null : room.shortcut);
            item.put("host", hostInfo);
            item.put("attendees", event.attendees);
            if (meeting != null) {
                Map<String, Object> properties = new LinkedHashMap<>();
                properties.put("accessCode", meeting.code);
                properties.put("type", "Meeting");
                properties.put("sessionStatus", meeting.started ? "Active" : "NotStarted");
                properties.put("password", meeting.password);
                item.put("meetingProperties", properties);
            }
            list.add(item);
        }
        return list;
    }

    /** Whether the dotted version is below the minimum. */
    static boolean older(String version, String minimum) {
        String[] have = version.split("\\."), need = minimum.split("\\.");
        for (int i = 0; i < Math.max(have.length, need.length); i++) {
            int a = i < have.length ? number(have[i]) : 0, b = i < need.length ? number(need[i]) : 0;
            if (a != b) return a < b;
        }
        return false;
    }

    private static int number(String part) {
        try {
            return Integer.parseInt(part.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
