// Stand-in for the maker's bike-sharing backend (https://live.sharing-api.example/eSharingBackend/v2.0/booking/validate, QA v1.0): checks a user's booking of a bike.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The bookings are read from bikes.json beside the sites folder (-Dstandin.sites): a list of bikes {bikeId, bookings:
 * [{tobitUserId, authTypes: [...], authData}]}. The user is the TobitUserID of the request's bearer token (a JWT,
 * refused unless the auth server holds it good: {@link AuthHandler#good}).
 * POST .../booking/validate/id/&lt;bikeId&gt;?authType=N: 401 without a valid token, 404 for a bike unknown, 409 when
 * the user has no booking of the bike for that auth type, else {authData}.
 */
final class SharingBackendHandler implements HttpHandler {
    private static final List<Map<String, Object>> BIKES = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private static synchronized List<Map<String, Object>> bikes() {
        if (BIKES.isEmpty()) {
            for (Object entry : (List<Object>) Sites.dataFile("bikes.json")) {
                BIKES.add((Map<String, Object>) entry);
            }
        }
        return BIKES;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<?, ?> claims = AuthHandler.good(exchange.getRequestHeaders().getFirst("Authorization"));
        Object user = claims != null ? claims.get("TobitUserID") : null;
        if (!(user instanceof Number)) {
            StandInServer.send(exchange, 401, "text/plain", "no valid token");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        int at = path.indexOf("/booking/validate/id/");
        if (!"POST".equals(exchange.getRequestMethod()) || at < 0) {
            StandInServer.send(exchange, 404, "text/plain", "no such endpoint: " + path);
            return;
        }
        String bikeId = URLDecoder.decode(path.substring(at + "/booking/validate/id/".length()), "UTF-8");
        String query = exchange.getRequestURI().getRawQuery();
        String authType = query != null && query.startsWith("authType=") ? query.substring("authType=".length()) : null;
        for (Map<String, Object> bike : bikes()) {
            if (!bikeId.equals(bike.get("bikeId"))) {
                continue;
            }
            for (Object b : (List<?>) bike.get("bookings")) {
                Map<?, ?> booking = (Map<?, ?>) b;
                if (((Number) booking.get("tobitUserId")).longValue() == ((Number) user).longValue()) {
                    for (Object type : (List<?>) booking.get("authTypes")) {
                        if (String.valueOf(type).equals(authType)) {
                            StandInServer.sendJson(exchange, 200, Collections.singletonMap("authData", booking.get("authData")));
                            return;
                        }
                    }
                }
            }
            StandInServer.send(exchange, 409, "text/plain", "no booking of this bike");
            return;
        }
        StandInServer.sendJson(exchange, 404, Collections.singletonMap("message", "unknown bike"));
    }
}
