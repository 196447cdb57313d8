// Stand-in for the maker's beacon-action server (https://webapi.vendor.example/BeaconAdministration/v1/beaconaction): answers the actions its data assigns to the beacons found.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The actions are read from beacons.json beside the sites folder (-Dstandin.sites): a list of {beaconId, eventType
 * (0 enter, 1 range, 2 exit), cacheTime (s), action {type: 1 open location | 2 URL | 3 local push | 4 CC action, ...}}.
 * POST {trigger, beacons: [{beaconId, eventType, ...}]} with a user's bearer token answers, for each beacon whose id
 * (case ignored) and event have an action, {beaconId, eventType, actionType, type, action, cacheTime}; without a token
 * the auth server holds good ({@link AuthHandler#good}) 401, an unreadable body 400. Every request body taken is kept in the JVM-wide list {@link #POSTS_KEY}.
 */
final class BeaconActionHandler implements HttpHandler {
    static final String POSTS_KEY = "standin.beacons.posts";
    private static final List<Map<String, Object>> ACTIONS = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private static synchronized List<Map<String, Object>> actions() {
        if (ACTIONS.isEmpty()) {
            for (Object entry : (List<Object>) Sites.dataFile("beacons.json")) {
                ACTIONS.add((Map<String, Object>) entry);
            }
        }
        return ACTIONS;
    }

    @SuppressWarnings("unchecked")
    static List<String> posts() {
        Properties properties = System.getProperties();
        synchronized (properties) {
            Object list = properties.get(POSTS_KEY);
            if (list == null) {
                list = new CopyOnWriteArrayList<String>();
                properties.put(POSTS_KEY, list);
            }
            return (List<String>) list;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.send(exchange, 405, "text/plain", exchange.getRequestMethod());
            return;
        }
        if (AuthHandler.good(exchange.getRequestHeaders().getFirst("Authorization")) == null) {
            StandInServer.send(exchange, 401, "text/plain", "no valid token");
            return;
        }
        String body = StandInServer.body(exchange);
        Object request;
        try {
            request = StandInServer.GSON.fromJson(body, Object.class);
        } catch (RuntimeException e) {
            request = null;
        }
        Object beacons = request instanceof Map ? ((Map<?, ?>) request).get("beacons") : null;
        if (!(beacons instanceof List)) {
            StandInServer.sendJson(exchange, 400, Collections.singletonMap("message", "no beacons"));
            return;
        }
        posts().add(body);
        List<Object> answer = new ArrayList<>();
        for (Object b : (List<?>) beacons) {
            if (!(b instanceof Map)) {
                continue;
            }
            Object id = ((Map<?, ?>) b).get("beaconId");
            Object event = ((Map<?, ?>) b).get("eventType");
            for (Map<String, Object> entry : actions()) {
                if (id instanceof String && ((String) id).equalsIgnoreCase((String) entry.get("beaconId"))
                        && event instanceof Number && ((Number) entry.get("eventType")).intValue() == ((Number) event).intValue()) {
                    Map<?, ?> action = (Map<?, ?>) entry.get("action");
                    Map<String, Object> response = new LinkedHashMap<>();
                    response.put("beaconId", id);
                    response.put("eventType", event);
                    response.put("actionType", action.get("type"));
                    response.put("type", action.get("type"));
                    response.put("action", action);
                    response.put("cacheTime", entry.get("cacheTime"));
                    answer.add(response);
                }
            }
        }
        StandInServer.sendJson(exchange, 200, answer);
    }
}
