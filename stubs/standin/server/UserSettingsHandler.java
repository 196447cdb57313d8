// Stand-in for the maker's user-settings server (https://auth.service.example/v2/usersettings): keeps each user's settings (the QR-code remote-login lifetime).
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The user is the PersonID of the request's bearer token (a JWT the auth server holds good); without one the answer is 401.
 * GET answers the user's settings {"remoteLoginLifetime": "hh:mm:ss" or null (no limit)}; POST takes the settings
 * sent ({"remoteLoginLifetime": ...}, a lifetime other than null or hh:mm:ss answers 400), keeps them and answers
 * the user's settings. Another method answers 405.
 */
final class UserSettingsHandler implements HttpHandler {
    private static final String LIFETIME = "remoteLoginLifetime";

    private final Map<String, Map<String, Object>> byUser = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String user = user(exchange.getRequestHeaders().getFirst("Authorization"));
        if (user == null) {
            StandInServer.send(exchange, 401, "text/plain", "no valid token");
            return;
        }
        Map<String, Object> settings = byUser.computeIfAbsent(user, u -> {
            Map<String, Object> fresh = new LinkedHashMap<>();
            fresh.put(LIFETIME, null);
            return fresh;
        });
        String method = exchange.getRequestMethod();
        if ("POST".equals(method)) {
            Object sent = StandInServer.GSON.fromJson(StandInServer.body(exchange), Object.class);
            if (!(sent instanceof Map) || !((Map<?, ?>) sent).containsKey(LIFETIME)) {
                StandInServer.send(exchange, 400, "text/plain", "no " + LIFETIME);
                return;
            }
            Object lifetime = ((Map<?, ?>) sent).get(LIFETIME);
            if (lifetime != null && !(lifetime instanceof String && ((String) lifetime).matches("\\d{2}:[0-5]\\d:[0-5]\\d"))) {
                StandInServer.send(exchange, 400, "text/plain", "bad " + LIFETIME + ": " + lifetime);
                return;
            }
            synchronized (settings) {
                settings.put(LIFETIME, lifetime);
            }
        } else if (!"GET".equals(method)) {
            StandInServer.send(exchange, 405, "text/plain", method);
            return;
        }
        synchronized (settings) {
            StandInServer.sendJson(exchange, 200, settings);
        }
    }

    /** The PersonID of a "Bearer <JWT>" header the auth server holds good ({@link AuthHandler#good}), null when there is none. */
    static String user(String authorization) {
        Map<String, Object> claims = AuthHandler.good(authorization);
        Object person = claims != null ? claims.get("PersonID") : null;
        return person instanceof String && !((String) person).isEmpty() ? (String) person : null;
    }
}
