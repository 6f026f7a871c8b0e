package standin;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the calendar service (https://calendarservice.meetings.example): the host's calendar connection in
 * {@link World} (status, connect link, connect with state and code, impersonation, disconnect), reached with the
 * meeting server's token. No calendar provider stands behind it: the connect link it gives leads straight back to
 * the app's calendar_connect link with a fresh state and code, as a provider does once the user consents.
 */
final class CalendarService {
    private static final long CONNECT_SECONDS = 600;

    static void handle(Rest.Call call, World world) throws IOException {
        World.Account me = call.bearer(world);
        if (me == null) {
            call.empty(401);
            return;
        }
        switch (call.method + " " + call.path) {
            case "GET /api/v1/connection" -> call.json(200, status(me));
            case "GET /api/v1/connection/url" -> {
                String state = world.issue("calendar-state", me.email, CONNECT_SECONDS).value;
                String code = world.issue("calendar-code", me.email, CONNECT_SECONDS).value;
                call.json(200, Map.of("connectionUrl", MeetingApi.SITE + "m/calendar_connect?state=" + state + "&code=" + code));
            }
            case "POST /api/v1/connection" -> {
                Connect connect = call.json(Connect.class);
                World.Token state = connect == null ? null : world.valid("calendar-state", connect.state);
                World.Token code = connect == null ? null : world.valid("calendar-code", connect.code);
                if (state == null || code == null || !state.email.equals(me.email) || !code.email.equals(me.email)) {
                    call.json(400, Map.of("message", "invalid state or code"));
                    return;
                }
                world.tokens.remove(state.value);
                world.tokens.remove(code.value);
                me.calendar = calendar("Google", me.email);
                call.empty(200);
            }
            case "DELETE /api/v1/connection" -> {
                me.calendar = null;
                call.empty(200);
            }
            case "GET /api/v1/connection/impersonate" -> call.json(200, me.impersonation);
            case "POST /api/v1/connection/impersonate" -> {
                Connect connect = call.json(Connect.class);
                if (!me.impersonation) {
                    call.empty(403);
                    return;
                }
                String email = connect == null || connect.email == null || !connect.email.contains("@") ? me.email : connect.email;
                me.calendar = calendar("Exchange", email);
                call.json(200, status(me));
            }
            default -> call.text(404, "no such call");
        }
    }

    /** The bodies the app posts: {state, code} or {email}. */
    static final class Connect {
        String state, code, email;
    }

    private static World.Calendar calendar(String provider, String email) {
        World.Calendar calendar = new World.Calendar();
        calendar.provider = provider;
        calendar.email = email;
        calendar.status = "Connected";
        return calendar;
    }

    private static Map<String, Object> status(World.Account me) {
        Map<String, Object> status = new LinkedHashMap<>();
        if (me.calendar != null) {
            status.put("calendarEmail", me.calendar.email);
            status.put("calendarProvider", me.calendar.provider);
            status.put("externalAccountSyncStatus", me.calendar.status);
        }
        return status;
    }
}
