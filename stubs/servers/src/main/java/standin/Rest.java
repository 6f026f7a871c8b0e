package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's three REST hosts on port 443, told apart by the Host header: the meeting server's API
 * (meeting.meetings.example, {@link MeetingApi}), the identity server (sts.meetings.example, {@link Sts}) and the
 * calendar service (calendarservice.meetings.example, {@link CalendarService}). Each works from {@link World}.
 */
final class Rest implements HttpHandler {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static void start(HttpsConfigurator https) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 50);
        server.setHttpsConfigurator(https);
        server.createContext("/", new Rest());
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in REST");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Call call = new Call(exchange);
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
            World world = World.get();
            synchronized (world) {
                switch (host) {
                    case "meeting.meetings.example" -> MeetingApi.handle(call, world);
                    case "sts.meetings.example" -> Sts.handle(call, world);
                    case "calendarservice.meetings.example" -> CalendarService.handle(call, world);
                    default -> call.text(404, "unknown host " + host);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** The answer shape {"message", "code", "data"} around data. */
    static Map<String, Object> result(Object data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("message", "OK");
        result.put("code", 200);
        result.put("data", data);
        return result;
    }

    /** The meeting server's error shape, {"message", "code"}. */
    static Map<String, Object> error(int code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("message", message);
        error.put("code", code);
        return error;
    }

    /** One request: its method, path, query and form or JSON body, and the answer's helpers. */
    static final class Call {
        final HttpExchange exchange;
        final String method, path, body;
        final Map<String, String> query, form;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            query = parse(exchange.getRequestURI().getRawQuery());
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            form = type.startsWith("application/x-www-form-urlencoded") ? parse(body) : Map.of();
        }

        static Map<String, String> parse(String text) {
            Map<String, String> values = new LinkedHashMap<>();
            if (text == null || text.isEmpty()) return values;
            for (String pair : text.split("&")) {
                int at = pair.indexOf('=');
                String name = at < 0 ? pair : pair.substring(0, at);
                String value = at < 0 ? "" : pair.substring(at + 1);
                values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            return values;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The account whose meeting-server token (issued by /ststoken) the request carries, null when none is valid. */
        World.Account bearer(World world) {
            String auth = String.valueOf(header("Authorization"));
            World.Token token = auth.startsWith("Bearer ") ? world.valid("firebird", auth.substring(7).trim()) : null;
            return token == null ? null : world.account(token.email);
        }

        <T> T json(Class<T> type) {
            return GSON.fromJson(body, type);
        }

        void send(int code, String type, String text) throws IOException {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }

        void json(int code, Object value) throws IOException {
            send(code, "application/json; charset=utf-8", GSON.toJson(value));
        }

        void text(int code, String text) throws IOException {
            send(code, "text/plain; charset=utf-8", text);
        }

        void html(int code, String html) throws IOException {
            send(code, "text/html; charset=utf-8", html);
        }

        /** An answer without a body (the app's token interceptor needs 401 and 403 empty). */
        void empty(int code) throws IOException {
            send(code, null, "");
        }
    }
}
