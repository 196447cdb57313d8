// Stand-in for the maker's auth server (https://auth.vendor.example/v2/token): logs the accounts of accounts.json in, issues, renews, checks and invalidates the JWTs it signs.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The accounts are read from accounts.json beside the sites folder (-Dstandin.sites): alias, password, PersonID,
 * TobitUserID, FirstName, LastName, FacebookUserID, the short token's lifetime (s) and, per sign-in provider, the
 * provider tokens or codes that stand for the account. Tokens are JWTs (HS256, a key of this server's own) with
 * the claims type (the token type), jti, iat, exp, LocationID, PersonID, TobitUserID, FirstName, LastName and
 * FacebookUserID. A token is good while its signature holds, it has not expired and it was not invalidated.
 * <ul>
 * <li>POST /v2/token, body {"locationId", "tokenType", "hash"}, answers {"token": JWT} with Cache-Control max-age:
 *   <ul>
 *   <li>tokenType 4 (login, long token): Authorization "Basic alias:password" (alias case ignored; with "hash": true
 *   the password sent is the SHA-256 hex of the password), or "Bearer" a good token of this server (types 1, 4) when
 *   X-Authorization-Provider is absent, Tobit or None, or "Bearer" a provider token/code of an account when the
 *   header names the provider (Facebook, Google, Azure or Microsoft, Amazon, Twitter, Instagram, PayPal, Apple; case
 *   ignored);</li>
 *   <li>tokenType 1 (short/user token, max-age = the account's shortTokenSeconds): Bearer a good long token (type 4)
 *   or device token (type 7);</li>
 *   <li>tokenType 5 (id token): Bearer a good short token (type 1).</li>
 *   </ul></li>
 * <li>GET /v2/token/renew: Bearer a good long token, answers a new long token.</li>
 * <li>DELETE /v2/token: Bearer a good token, invalidates it (204).</li>
 * </ul>
 * Refused credentials or tokens answer 401, a bad request 400, another method 405. Each request is noted in the
 * JVM-wide list {@link #REQUESTS_KEY} (system properties, shared by every sandbox) as
 * "METHOD path tokenType=N provider=P -> code".
 */
final class AuthHandler implements HttpHandler {
    static final String REQUESTS_KEY = "standin.auth.requests";
    static final int USER_TOKEN = 1;
    static final int RENEW_TOKEN = 4;
    static final int ID_TOKEN = 5;
    static final int DEVICE_TOKEN = 7;

    private static Map<String, Object> data;

    private static final byte[] key = new byte[32];
    private static final Set<String> invalidated = ConcurrentHashMap.newKeySet();

    static {
        new SecureRandom().nextBytes(key);
    }

    @SuppressWarnings("unchecked")
    private static synchronized Map<String, Object> data() {
        if (data == null) {
            data = (Map<String, Object>) Sites.dataFile("accounts.json");
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> accounts() {
        return (List<Map<String, Object>>) data().get("accounts");
    }

    /** The requests received, oldest first. */
    @SuppressWarnings("unchecked")
    static List<String> requests() {
        Properties properties = System.getProperties();
        synchronized (properties) {
            Object list = properties.get(REQUESTS_KEY);
            if (list == null) {
                list = new CopyOnWriteArrayList<String>();
                properties.put(REQUESTS_KEY, list);
            }
            return (List<String>) list;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String provider = exchange.getRequestHeaders().getFirst("X-Authorization-Provider");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        int tokenType = 0;
        int code;
        Object answer;
        if ("POST".equals(method) && path.equals("/v2/token")) {
            String body = StandInServer.body(exchange);
            Object parsed;
            try {
                parsed = StandInServer.GSON.fromJson(body, Object.class);
            } catch (RuntimeException e) {
                parsed = null;
            }
            Map<?, ?> request = parsed instanceof Map ? (Map<?, ?>) parsed : Collections.emptyMap();
            tokenType = request.get("tokenType") instanceof Number ? ((Number) request.get("tokenType")).intValue() : 0;
            int locationId = request.get("locationId") instanceof Number ? ((Number) request.get("locationId")).intValue() : 0;
            Map<String, Object> account = null;
            if (tokenType == RENEW_TOKEN) {
                account = login(authorization, provider, Boolean.TRUE.equals(request.get("hash")));
            } else if (tokenType == USER_TOKEN) {
                account = bearer(authorization, RENEW_TOKEN, DEVICE_TOKEN);
            } else if (tokenType == ID_TOKEN) {
                account = bearer(authorization, USER_TOKEN);
            }
            if (tokenType != RENEW_TOKEN && tokenType != USER_TOKEN && tokenType != ID_TOKEN) {
                code = 400;
                answer = Collections.singletonMap("message", "unknown tokenType " + tokenType);
            } else if (account == null) {
                code = 401;
                answer = Collections.singletonMap("message", "unauthorized");
            } else {
                int seconds = lifetime(account, tokenType);
                exchange.getResponseHeaders().set("Cache-Control", "private, max-age=" + seconds);
                code = 200;
                answer = Collections.singletonMap("token", sign(account, tokenType, locationId, seconds));
            }
        } else if ("GET".equals(method) && path.equals("/v2/token/renew")) {
            Map<String, Object> claims = good(authorization);
            Map<String, Object> account = claims != null && number(claims.get("type")) == RENEW_TOKEN ? account(claims) : null;
            if (account == null) {
                code = 401;
                answer = Collections.singletonMap("message", "unauthorized");
            } else {
                int seconds = lifetime(account, RENEW_TOKEN);
                exchange.getResponseHeaders().set("Cache-Control", "private, max-age=" + seconds);
                code = 200;
                answer = Collections.singletonMap("token", sign(account, RENEW_TOKEN, number(claims.get("LocationID")), seconds));
            }
        } else if ("DELETE".equals(method) && path.equals("/v2/token")) {
            Map<String, Object> claims = good(authorization);
            if (claims == null) {
                code = 401;
                answer = Collections.singletonMap("message", "unauthorized");
            } else {
                invalidated.add((String) claims.get("jti"));
                code = 204;
                answer = null;
            }
        } else {
            code = 405;
            answer = Collections.singletonMap("message", "method not allowed");
        }
        requests().add(method + " " + path + " tokenType=" + tokenType + " provider=" + provider + " -> " + code);
        if (answer == null) {
            StandInServer.send(exchange, code, "text/plain", new byte[0]);
        } else {
            StandInServer.sendJson(exchange, code, answer);
        }
    }

    /** The account a login (token type 4) names, null when its credentials are refused. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> login(String authorization, String provider, boolean hash) {
        if (authorization != null && authorization.startsWith("Basic ")) {
            String credentials;
            try {
                credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return null;
            }
            int colon = credentials.indexOf(':');
            if (colon < 0) {
                return null;
            }
            String alias = credentials.substring(0, colon);
            String password = credentials.substring(colon + 1);
            for (Map<String, Object> account : accounts()) {
                if (alias.equalsIgnoreCase((String) account.get("alias"))) {
                    String expected = (String) account.get("password");
                    return (hash ? sha256(expected) : expected).equals(password) ? account : null;
                }
            }
            return null;
        }
        if (provider == null || provider.equalsIgnoreCase("Tobit") || provider.equalsIgnoreCase("None")) {
            return bearer(authorization, USER_TOKEN, RENEW_TOKEN);
        }
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        String providerToken = authorization.substring(7).trim();
        String name = provider.equalsIgnoreCase("Microsoft") ? "Azure" : provider;
        for (Map<String, Object> account : accounts()) {
            Map<String, Object> providers = (Map<String, Object>) account.get("providers");
            for (Map.Entry<String, Object> e : providers == null ? Collections.<Map.Entry<String, Object>>emptySet() : providers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name) && ((List<Object>) e.getValue()).contains(providerToken)) {
                    return account;
                }
            }
        }
        return null;
    }

    /** The account of a "Bearer" good token of one of the types, else null. */
    private Map<String, Object> bearer(String authorization, int... types) {
        Map<String, Object> claims = good(authorization);
        if (claims == null) {
            return null;
        }
        for (int type : types) {
            if (number(claims.get("type")) == type) {
                return account(claims);
            }
        }
        return null;
    }

    private static Map<String, Object> account(Map<String, Object> claims) {
        for (Map<String, Object> account : accounts()) {
            if (account.get("PersonID").equals(claims.get("PersonID"))) {
                return account;
            }
        }
        return null;
    }

    private static int lifetime(Map<String, Object> account, int tokenType) {
        if (tokenType == USER_TOKEN) {
            return number(account.get("shortTokenSeconds"));
        }
        return number(data().get(tokenType == ID_TOKEN ? "idTokenSeconds" : "longTokenSeconds"));
    }

    private static int number(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private String sign(Map<String, Object> account, int tokenType, int locationId, int seconds) {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("jti", UUID.randomUUID().toString());
        claims.put("type", tokenType);
        claims.put("iat", now);
        claims.put("exp", now + seconds);
        claims.put("LocationID", locationId);
        for (String name : new String[]{"PersonID", "TobitUserID", "FirstName", "LastName", "FacebookUserID"}) {
            if (account.get(name) != null) {
                claims.put(name, account.get(name));
            }
        }
        String unsigned = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64(StandInServer.GSON.toJson(claims).getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + base64(mac(unsigned));
    }

    /**
     * The claims of a "Bearer" token this server signed, not expired nor invalidated; else null. The servers that
     * take the user's token (user settings, beacons, locks, ...) check it with this too.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> good(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        String[] parts = authorization.substring(7).trim().split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
            if (!MessageDigest.isEqual(signature, mac(parts[0] + "." + parts[1]))) {
                return null;
            }
            Map<String, Object> claims = (Map<String, Object>) StandInServer.GSON.fromJson(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8), Object.class);
            Object exp = claims.get("exp");
            if (!(exp instanceof Number) || ((Number) exp).longValue() * 1000 <= System.currentTimeMillis()
                    || invalidated.contains((String) claims.get("jti"))) {
                return null;
            }
            return claims;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] mac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
