package standin;

import com.google.gson.Gson;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in state shared by the server stand-ins (not the real services' data): the accounts, their meetings,
 * scheduled meetings and calendar connections, loaded from stubs/servers/data.json, and the tokens issued since.
 * One instance per JVM ({@link #get()}); every read or change of it holds its lock ({@code synchronized (world)}).
 */
public final class World {
    /** The folder of the data file, the hosts file and the key stores: -Dstandin.dir, else stubs/servers found from here up. */
    public static Path dir() {
        String set = System.getProperty("standin.dir");
        if (set != null) return Path.of(set);
        for (Path at = Path.of("").toAbsolutePath(); at != null; at = at.getParent()) {
            if (Files.isRegularFile(at.resolve("stubs/servers/data.json"))) return at.resolve("stubs/servers");
        }
        throw new IllegalStateException("stubs/servers not found; set -Dstandin.dir");
    }

    public static class Settings {
        /** Lifetime of the access tokens issued (-Dstandin.tokenSeconds overrides it). */
        public long tokenSeconds = 3600;
        /** Apps older than this get a mandatory update from /api/MobileVersion. */
        public String minimumAppVersion = "1.0.0";
        /** The meeting server's address that new meetings get as meetingServerURI. */
        public String meetingServerURI;
    }

    public static class Calendar {
        public String provider, email, status;
    }

    public static class Account {
        public String email, password, name, room, numberFree, numberToll, presenterPIN, attendeePIN;
        public String guid;
        public List<String> features = new ArrayList<>();
        /** Whether the calendar service may connect the calendar without the user's consent (impersonation). */
        public boolean impersonation;
        /** The connected calendar, null when none. */
        public Calendar calendar;
        /** An account on the old (MCU) conference system, which can't host in this app. */
        public boolean mcu;
    }

    public static class Attendee {
        public long id;
        public String name, email, token, type;
    }

    public static class Meeting {
        public String code, shortcut, title, password, host;
        public boolean started, locked, allowJoinRequests;
        /** A meeting on the old (MCU) conference system, which the app sends to the webinar app. */
        public boolean mcu;
        /** Emoji reactions turned off for the meeting (initial-payload meetingReactionsOn). */
        public boolean reactionsOff;
        /** 2 active, 3 completed (the meeting server's session status). */
        public int sessionStatus = 2;
        public int sessionID;
        public String meetingServerURI;
        public List<Attendee> attendees = new ArrayList<>();
    }

    public static class Person {
        public String email, name;
    }

    public static class Scheduled {
        public String id, host, title, provider, url, code;
        public long startsInMinutes, minutes;
        public List<Person> attendees = new ArrayList<>();
        /** Absolute times, set at load from the minutes above. */
        public long start, end;
    }

    public static class Token {
        /** "sts", "sts-refresh", "id", "firebird" or "code" (an authorization code). */
        public String kind, email, value;
        public long expires;
    }

    public Settings settings = new Settings();
    public List<Account> accounts = new ArrayList<>();
    public List<Meeting> meetings = new ArrayList<>();
    public List<Scheduled> scheduled = new ArrayList<>();
    public final transient Map<String, Token> tokens = new HashMap<>();
    private transient int nextId = 1000;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static World world;

    public static synchronized World get() {
        if (world == null) {
            try (Reader in = Files.newBufferedReader(dir().resolve("data.json"))) {
                world = new Gson().fromJson(in, World.class);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            world.loaded();
        }
        return world;
    }

    private void loaded() {
        settings.tokenSeconds = Long.getLong("standin.tokenSeconds", settings.tokenSeconds);
        for (Account account : accounts) {
            if (account.guid == null) account.guid = "guid-" + (nextId++);
        }
        for (Meeting meeting : meetings) {
            if (meeting.meetingServerURI == null) meeting.meetingServerURI = settings.meetingServerURI;
            if (meeting.started) meeting.sessionID = nextId++;
        }
        long now = System.currentTimeMillis();
        // the app lists today's meetings: one that would start after midnight starts in today's last minute
        long lastMinute = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 60_000;
        for (Scheduled event : scheduled) {
            if (event.id == null) event.id = "event-" + (nextId++);
            event.start = Math.max(now, Math.min(now + event.startsInMinutes * 60_000, lastMinute));
            event.end = event.start + event.minutes * 60_000;
        }
    }

    public synchronized int nextId() {
        return nextId++;
    }

    public static String random(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        StringBuilder text = new StringBuilder();
        for (byte b : data) text.append(String.format("%02x", b));
        return text.toString();
    }

    public synchronized Account account(String email) {
        for (Account account : accounts) {
            if (account.email.equalsIgnoreCase(email == null ? "" : email.trim())) return account;
        }
        return null;
    }

    /** The meeting with this code, dashes or not. */
    public synchronized Meeting meeting(String code) {
        String digits = code == null ? "" : code.replace("-", "");
        for (Meeting meeting : meetings) {
            if (meeting.code.replace("-", "").equals(digits)) return meeting;
        }
        return null;
    }

    public synchronized Meeting meetingByShortcut(String shortcut) {
        for (Meeting meeting : meetings) {
            if (shortcut != null && shortcut.equalsIgnoreCase(meeting.shortcut)) return meeting;
        }
        return null;
    }

    /** The host's started meeting, null when none. */
    public synchronized Meeting activeMeeting(String host) {
        for (Meeting meeting : meetings) {
            if (meeting.started && meeting.host.equalsIgnoreCase(host)) return meeting;
        }
        return null;
    }

    /** Starts the meeting as a new session. */
    public synchronized void start(Meeting meeting) {
        meeting.started = true;
        meeting.sessionStatus = 2;
        meeting.sessionID = nextId++;
        meeting.attendees.clear();
    }

    /** Ends the meeting's session. */
    public synchronized void end(Meeting meeting) {
        meeting.started = false;
        meeting.sessionStatus = 3;
        meeting.attendees.clear();
    }

    /** A new started meeting of the host, with a fresh code. */
    public synchronized Meeting create(Account host, String title) {
        Meeting meeting = new Meeting();
        do {
            meeting.code = String.format("%03d-%03d-%03d", RANDOM.nextInt(1000), RANDOM.nextInt(1000), RANDOM.nextInt(1000));
        } while (meeting(meeting.code) != null);
        meeting.title = title;
        meeting.host = host.email;
        meeting.allowJoinRequests = true;
        meeting.meetingServerURI = settings.meetingServerURI;
        meetings.add(meeting);
        start(meeting);
        return meeting;
    }

    /** Issues a token of this kind for the account, valid for the given seconds. */
    public synchronized Token issue(String kind, String email, long seconds) {
        Token token = new Token();
        token.kind = kind;
        token.email = email;
        token.value = random(24);
        token.expires = System.currentTimeMillis() + seconds * 1000;
        tokens.put(token.value, token);
        return token;
    }

    /** The unexpired token of this kind with this value, null when unknown, expired or revoked. */
    public synchronized Token valid(String kind, String value) {
        Token token = value == null ? null : tokens.get(value);
        if (token == null || !token.kind.equals(kind)) return null;
        if (token.expires < System.currentTimeMillis()) {
            tokens.remove(value);
            return null;
        }
        return token;
    }
}
