// Stand-in for the maker's push server (https://push.example/v1/register and /v1/unregister): which device tokens get a person's mail pushes.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The person is the PersonID of the request's bearer token; without one the answer is 401. Only POST (else 405).
 * <ul>
 * <li>/v1/register {"token"}: the device token gets the person's mail pushes, 204.</li>
 * <li>/v1/unregister {"token", "personId"}: the personId must be the bearer's (else 403) and the token registered
 *   for them (else 404); it is removed, 204.</li>
 * </ul>
 * A body without a token (missing, empty or "null") answers 400. The registrations are kept in the JVM-wide map
 * {@link #REGISTRATIONS_KEY} (system properties, shared by every sandbox): PersonID -> device tokens.
 */
final class PushHandler implements HttpHandler {
    static final String REGISTRATIONS_KEY = "standin.push.registrations";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean register = path.equals("/v1/register");
        if (!register && !path.equals("/v1/unregister")) {
            StandInServer.send(exchange, 404, "text/plain", "no such resource");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.send(exchange, 405, "text/plain", "method not allowed");
            return;
        }
        String person = UserSettingsHandler.user(exchange.getRequestHeaders().getFirst("Authorization"));
        if (person == null) {
            StandInServer.send(exchange, 401, "text/plain", "no valid token");
            return;
        }
        Object sent;
        try {
            sent = StandInServer.GSON.fromJson(StandInServer.body(exchange), Object.class);
        } catch (RuntimeException e) {
            StandInServer.send(exchange, 400, "text/plain", "not JSON");
            return;
        }
        Object token = sent instanceof Map ? ((Map<?, ?>) sent).get("token") : null;
        if (!(token instanceof String) || ((String) token).isEmpty() || token.equals("null")) {
            StandInServer.send(exchange, 400, "text/plain", "no device token");
            return;
        }
        Set<String> tokens = registrations().computeIfAbsent(person, p -> ConcurrentHashMap.newKeySet());
        if (register) {
            tokens.add((String) token);
        } else if (!person.equals(((Map<?, ?>) sent).get("personId"))) {
            StandInServer.send(exchange, 403, "text/plain", "not the token's person");
            return;
        } else if (!tokens.remove(token)) {
            StandInServer.send(exchange, 404, "text/plain", "not registered");
            return;
        }
        StandInServer.send(exchange, 204, "text/plain", new byte[0]);
    }

    /** PersonID -> the device tokens registered for their mail pushes. */
    @SuppressWarnings("unchecked")
    static Map<String, Set<String>> registrations() {
        Properties properties = System.getProperties();
        synchronized (properties) {
            Object map = properties.get(REGISTRATIONS_KEY);
            if (map == null) {
                map = new ConcurrentHashMap<String, Set<String>>();
                properties.put(REGISTRATIONS_KEY, map);
            }
            return (Map<String, Set<String>>) map;
        }
    }
}
