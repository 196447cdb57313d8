// Stand-in for the maker's remote-lock backend (https://api.lockservice.example/RemoteLockBackend/v1.0/lock, and its QA host): the locks, who may open them, new locks.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The locks are read from locks.json beside the sites folder (-Dstandin.sites): a list of {lockId, lockName, lockType
 * (1 UAC, 2 sharing), authorizations: [{tobitUserId, authData, bookingEndsInSeconds (the booking ends that long after
 * the request; none: no booking end)}]}. The user is the TobitUserID of the request's bearer token (a JWT, refused unless
 * the auth server holds it good: {@link AuthHandler#good}). Every request needs a token (else 401); while the JVM-wide property {@link #DOWN_KEY} is "true"
 * the backend is down (503).
 * POST .../id/&lt;lockId&gt;/open or .../name/&lt;lockName&gt;/open (?lockType=1|2, setUnlockKey=true): 404 for a lock
 * unknown (or of another type), 403 when the user has no authorization for it, else {authData, bookingEndTimestamp}.
 * POST .../create {LockId, LockName, ShowName, CallingCode, DeviceType, PasswordSet}: creates the lock for the user (or
 * finds the one with that id) and answers {lockId, authKey (24 chars), unlockKey (6 digits)}; 400 without LockId or
 * LockName.
 */
final class LockBackendHandler implements HttpHandler {
    static final String DOWN_KEY = "standin.lockbackend.down";
    private static final String PREFIX = "/RemoteLockBackend/v1.0/lock";
    private static final List<Map<String, Object>> LOCKS = new CopyOnWriteArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    @SuppressWarnings("unchecked")
    private static synchronized List<Map<String, Object>> locks() {
        if (LOCKS.isEmpty()) {
            for (Object entry : (List<Object>) Sites.dataFile("locks.json")) {
                LOCKS.add((Map<String, Object>) entry);
            }
        }
        return LOCKS;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if ("true".equals(System.getProperty(DOWN_KEY))) {
            StandInServer.send(exchange, 503, "text/plain", "service unavailable");
            return;
        }
        Map<?, ?> claims = AuthHandler.good(exchange.getRequestHeaders().getFirst("Authorization"));
        Object user = claims != null ? claims.get("TobitUserID") : null;
        if (!(user instanceof Number)) {
            StandInServer.send(exchange, 401, "text/plain", "no valid token");
            return;
        }
        long userId = ((Number) user).longValue();
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.send(exchange, 405, "text/plain", exchange.getRequestMethod());
            return;
        }
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        if (path.equals("/create")) {
            create(exchange, userId);
            return;
        }
        String[] parts = path.split("/");
        if (parts.length != 4 || !parts[3].equals("open") || !(parts[1].equals("id") || parts[1].equals("name"))) {
            StandInServer.send(exchange, 404, "text/plain", "no such endpoint: " + path);
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        String lockType = null;
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("lockType=")) {
                    lockType = pair.substring("lockType=".length());
                }
            }
        }
        String key = URLDecoder.decode(parts[2], "UTF-8");
        Map<String, Object> lock = null;
        for (Map<String, Object> l : locks()) {
            if (key.equals(l.get(parts[1].equals("id") ? "lockId" : "lockName"))
                    && (lockType == null || lockType.equals(String.valueOf(l.get("lockType"))))) {
                lock = l;
            }
        }
        if (lock == null) {
            StandInServer.sendJson(exchange, 404, Collections.singletonMap("message", "unknown lock"));
            return;
        }
        for (Object a : (List<?>) lock.get("authorizations")) {
            Map<?, ?> authorization = (Map<?, ?>) a;
            if (((Number) authorization.get("tobitUserId")).longValue() == userId) {
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("authData", authorization.get("authData"));
                Object endsIn = authorization.get("bookingEndsInSeconds");
                if (endsIn instanceof Number) {
                    answer.put("bookingEndTimestamp", System.currentTimeMillis() / 1000 + ((Number) endsIn).longValue());
                }
                StandInServer.sendJson(exchange, 200, answer);
                return;
            }
        }
        StandInServer.send(exchange, 403, "text/plain", "no authorization for this lock");
    }

    private static void create(HttpExchange exchange, long userId) throws IOException {
        Object body;
        try {
            body = StandInServer.GSON.fromJson(StandInServer.body(exchange), Object.class);
        } catch (RuntimeException e) {
            body = null;
        }
        Map<?, ?> request = body instanceof Map ? (Map<?, ?>) body : Collections.emptyMap();
        if (!(request.get("LockId") instanceof String) || !(request.get("LockName") instanceof String)) {
            StandInServer.sendJson(exchange, 400, Collections.singletonMap("message", "LockId and LockName required"));
            return;
        }
        synchronized (LOCKS) {
            Map<String, Object> lock = null;
            for (Map<String, Object> l : locks()) {
                if (request.get("LockId").equals(l.get("lockId"))) {
                    lock = l;
                }
            }
            if (lock == null) {
                lock = new LinkedHashMap<>();
                lock.put("lockId", request.get("LockId"));
                lock.put("lockName", request.get("LockName"));
                lock.put("lockType", 1L);
                lock.put("authKey", randomText(24));
                lock.put("unlockKey", String.format("%06d", RANDOM.nextInt(1_000_000)));
                Map<String, Object> authorization = new LinkedHashMap<>();
                authorization.put("tobitUserId", userId);
                authorization.put("authData", Collections.singletonMap("unlockKey", lock.get("unlockKey")));
                lock.put("authorizations", new CopyOnWriteArrayList<>(Collections.singletonList(authorization)));
                LOCKS.add(lock);
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("lockId", lock.get("lockId"));
            answer.put("authKey", lock.get("authKey"));
            answer.put("unlockKey", lock.get("unlockKey"));
            StandInServer.sendJson(exchange, 200, answer);
        }
    }

    private static String randomText(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) {
            b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return b.toString();
    }
}
