// Stand-in for the maker's code server: code lookup (https://codes.example/v1/code/<code>) and code-scan tracking (https://api.example/code-administration/v1.0/tracking).
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The codes it knows are read from codes.json beside the sites folder (-Dstandin.sites): a list of codes, each
 * with the fields the lookup answers. GET /v1/code/&lt;code&gt; answers the code (case ignored) or 404.
 * POST /code-administration/v1.0/tracking takes {code, codeType, name, targetId, targetName} for a known code
 * and keeps it in the JVM-wide list {@link #TRACKING_KEY} (system properties, shared by every sandbox).
 */
final class CodesHandler implements HttpHandler {
    static final String TRACKING_KEY = "standin.codes.tracking";
    private static final Map<String, Map<String, Object>> CODES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    private static synchronized Map<String, Object> code(String code) {
        if (CODES.isEmpty()) {
            for (Object entry : (List<Object>) Sites.dataFile("codes.json")) {
                Map<String, Object> c = (Map<String, Object>) entry;
                CODES.put(((String) c.get("code")).toUpperCase(), c);
            }
        }
        return code == null ? null : CODES.get(code.toUpperCase());
    }

    /** The tracking entries received (JSON texts), oldest first. */
    @SuppressWarnings("unchecked")
    static List<String> tracking() {
        Properties properties = System.getProperties();
        synchronized (properties) {
            Object list = properties.get(TRACKING_KEY);
            if (list == null) {
                list = new CopyOnWriteArrayList<String>();
                properties.put(TRACKING_KEY, list);
            }
            return (List<String>) list;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if ("GET".equals(method) && path.startsWith("/v1/code/")) {
            Map<String, Object> code = code(path.substring("/v1/code/".length()));
            if (code == null) {
                StandInServer.sendJson(exchange, 404, Collections.singletonMap("message", "unknown code"));
            } else {
                StandInServer.sendJson(exchange, 200, code);
            }
        } else if ("POST".equals(method) && path.equals("/code-administration/v1.0/tracking")) {
            String body = StandInServer.body(exchange);
            Object parsed = StandInServer.GSON.fromJson(body, Object.class);
            Map<?, ?> entry = parsed instanceof Map ? (Map<?, ?>) parsed : null;
            if (entry == null || !(entry.get("code") instanceof String) || code((String) entry.get("code")) == null) {
                StandInServer.sendJson(exchange, 400, Collections.singletonMap("message", "unknown code"));
                return;
            }
            tracking().add(body);
            StandInServer.sendJson(exchange, 201, entry);
        } else {
            StandInServer.send(exchange, 405, "text/plain", "method not allowed");
        }
    }
}
