package standin;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the identity server (https://sts.meetings.example): the authorize page, a plain HTML login form
 * against the accounts of {@link World} that redirects to the app's redirect URI with a code and the app's state;
 * the token endpoint (code or refresh token for tokens), revocation and end of session.
 */
final class Sts {
    private static final String CLIENT = "YOUR_STS_CLIENT_ID", REDIRECT = "exampleapp://ststoken";
    private static final String BASIC = "Basic " + Base64.getEncoder()
            .encodeToString("YOUR_CLIENT_ID:YOUR_CLIENT_SECRET".getBytes(StandardCharsets.UTF_8));
    private static final long REFRESH_SECONDS = 30L * 24 * 3600, CODE_SECONDS = 300;

    static void handle(Rest.Call call, World world) throws IOException {
        switch (call.method + " " + call.path) {
            case "GET /connect/authorize" -> authorize(call, world, call.query);
            case "POST /connect/authorize" -> authorize(call, world, call.form);
            case "POST /connect/token" -> token(call, world);
            case "POST /connect/revocation" -> {
                if (!BASIC.equals(call.header("Authorization"))) {
                    call.empty(401);
                    return;
                }
                world.tokens.remove(String.valueOf(call.form.get("token")));
                call.empty(200);
            }
            case "GET /connect/endsession" -> {
                World.Token id = world.valid("id", call.query.get("id_token_hint"));
                if (id != null) world.tokens.values().removeIf(token -> token.email.equals(id.email) && token.kind.startsWith("sts"));
                world.tokens.remove(String.valueOf(call.query.get("id_token_hint")));
                // Always answers with a page and ignores any post_logout_redirect_uri, unlike
                // OpenID Connect RP-Initiated Logout, which redirects to that URI when it is
                // registered for the client.
                call.html(200, page("Signed out", "<p>You are signed out.</p>"));
            }
            default -> call.text(404, "no such page");
        }
    }

    /** The login form (GET, or POST with a wrong password), or the redirect to the app with a code (POST). */
    private static void authorize(Rest.Call call, World world, Map<String, String> in) throws IOException {
        // Refuses a request that carries no state with a 400 page, unlike OAuth 2.0 (RFC 6749),
        // where state is only recommended and the authorization server must still process a
        // request without it.
        if (!CLIENT.equals(in.get("client_id")) || !REDIRECT.equals(in.get("redirect_uri"))
                || !"code".equals(in.get("response_type")) || in.get("state") == null) {
            call.html(400, page("Sign-in error", "<p>Unknown client or redirect URI.</p>"));
            return;
        }
        String error = "";
        if (call.method.equals("POST")) {
            World.Account account = world.account(in.get("email"));
            if (account != null && account.password.equals(in.get("password"))) {
                World.Token code = world.issue("code", account.email, CODE_SECONDS);
                call.exchange.getResponseHeaders().set("Location", REDIRECT + "?code=" + code.value
                        + "&state=" + URLEncoder.encode(in.get("state"), StandardCharsets.UTF_8));
                call.empty(302);
                return;
            }
            error = "<p id=\"error\">Wrong e-mail or password.</p>";
        }
        StringBuilder form = new StringBuilder(error).append("<form method=\"post\" action=\"/connect/authorize\">");
        for (String name : new String[] {"response_type", "client_id", "redirect_uri", "state", "scope", "culture"}) {
            if (in.get(name) != null) form.append(hidden(name, in.get(name)));
        }
        String email = in.get("email") != null ? in.get("email") : in.getOrDefault("login_hint", "");
        form.append("<label>E-mail <input type=\"email\" name=\"email\" value=\"").append(escape(email)).append("\"></label>")
                .append("<label>Password <input type=\"password\" name=\"password\"></label>")
                .append("<input type=\"submit\" value=\"Sign in\"></form>");
        call.html(200, page("Sign in", form.toString()));
    }

    /** POST /connect/token: an authorization code or a refresh token for an access, refresh and id token. */
    private static void token(Rest.Call call, World world) throws IOException {
        if (!BASIC.equals(call.header("Authorization"))) {
            call.empty(401);
            return;
        }
        String grant = String.valueOf(call.form.get("grant_type")), refresh = null, email = null;
        if (grant.equals("authorization_code") && REDIRECT.equals(call.form.get("redirect_uri"))) {
            World.Token code = world.valid("code", call.form.get("code"));
            if (code != null) {
                world.tokens.remove(code.value);
                email = code.email;
                refresh = world.issue("sts-refresh", email, REFRESH_SECONDS).value;
            }
        } else if (grant.equals("refresh_token")) {
            World.Token token = world.valid("sts-refresh", call.form.get("refresh_token"));
            if (token != null) {
                email = token.email;
                refresh = token.value;
            }
        }
        if (email == null) {
            call.json(400, Map.of("error", "invalid_grant"));
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        // The id token here is 48 random hex characters, not the signed JWT that OpenID Connect
        // requires, so it carries no claims and is only useful as a lookup key in the token map.
        answer.put("id_token", world.issue("id", email, REFRESH_SECONDS).value);
        answer.put("access_token", world.issue("sts", email, world.settings.tokenSeconds).value);
        answer.put("refresh_token", refresh);
        answer.put("expires_in", world.settings.tokenSeconds);
        answer.put("token_type", "Bearer");
        call.json(200, answer);
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + escape(value) + "\">";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }
}
