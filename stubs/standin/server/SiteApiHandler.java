// Stand-in for the maker's site API (https://service.example/v0.5/<locationId>/...): a site's settings, tapps and tapp preload.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GET /v0.5/<locationId>/LocationSettings and /DeviceSettings: {"success": true, "data": {...}};
 * /Tapps: {"titleImage", "groups"}; /TappPreload: the ids of the tapps marked "preload" ([id, ...]).
 * An unknown site or path answers 404, another method 405.
 */
final class SiteApiHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        // "", "v0.5", locationId, resource...
        Map<String, Object> site = null;
        if (parts.length >= 4 && parts[2].matches("\\d{1,18}")) {
            site = Sites.byLocationId(Long.parseLong(parts[2]));
        }
        if (site == null) {
            StandInServer.send(exchange, 404, "text/plain", "no such site");
            return;
        }
        if (!"GET".equals(exchange.getRequestMethod())) {
            StandInServer.send(exchange, 405, "text/plain", "method not allowed");
            return;
        }
        String resource = String.join("/", java.util.Arrays.copyOfRange(parts, 3, parts.length));
        switch (resource) {
            case "LocationSettings":
                StandInServer.sendJson(exchange, 200, answer(Sites.map(site, "settings")));
                break;
            case "DeviceSettings":
                StandInServer.sendJson(exchange, 200, answer(Sites.map(site, "deviceSettings")));
                break;
            case "Tapps": {
                Map<String, Object> tapps = new LinkedHashMap<>();
                tapps.put("titleImage", Boolean.TRUE.equals(site.get("titleImage")));
                tapps.put("groups", site.get("groups"));
                StandInServer.sendJson(exchange, 200, tapps);
                break;
            }
            case "TappPreload": {
                List<Object> ids = new ArrayList<>();
                for (Map<String, Object> tapp : Sites.tapps(site)) {
                    if (Boolean.TRUE.equals(tapp.get("preload"))) {
                        ids.add(tapp.get("tappId"));
                    }
                }
                StandInServer.sendJson(exchange, 200, ids);
                break;
            }
            default:
                StandInServer.send(exchange, 404, "text/plain", "no such resource: " + resource);
        }
    }

    private static Map<String, Object> answer(Map<String, Object> data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", data != null);
        answer.put("data", data);
        return answer;
    }
}
