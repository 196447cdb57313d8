// Stand-in for the maker's Airdentify setting of the site API (https://service.example/v0.5/<locationId>/User/Airdentify): keeps each user's range.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The user is the PersonID of the request's bearer token (as {@link UserSettingsHandler} reads it); without one
 * the answer is 401. GET answers {"range": metres} (0 for a user who never set it); PUT takes {"range": 0..1000},
 * keeps it and answers it (another range or body answers 400). Another method answers 405.
 */
final class AirdentifyHandler implements HttpHandler {
    private final Map<String, Integer> ranges = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String user = UserSettingsHandler.user(exchange.getRequestHeaders().getFirst("Authorization"));
        if (user == null) {
            StandInServer.send(exchange, 401, "text/plain", "no valid token");
            return;
        }
        String method = exchange.getRequestMethod();
        if ("PUT".equals(method)) {
            String body = StandInServer.body(exchange);
            Object sent = StandInServer.GSON.fromJson(body, Object.class);
            Object range = sent instanceof Map ? ((Map<?, ?>) sent).get("range") : null;
            if (!(range instanceof Number) || ((Number) range).intValue() < 0 || ((Number) range).intValue() > 1000) {
                StandInServer.send(exchange, 400, "text/plain", "range 0..1000 wanted");
                return;
            }
            ranges.put(user, ((Number) range).intValue());
        } else if (!"GET".equals(method)) {
            StandInServer.send(exchange, 405, "text/plain", method);
            return;
        }
        StandInServer.sendJson(exchange, 200, Collections.singletonMap("range", ranges.getOrDefault(user, 0)));
    }
}
