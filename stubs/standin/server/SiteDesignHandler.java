// Stand-in for the maker's settings service by site id (https://service.app.example/redirect/v0.5/<siteId>/locationsettings/raw?fields=...).
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** GET .../<siteId>/locationsettings/raw?fields=a,b: the site's settings, only the fields named (all without "fields"). */
final class SiteDesignHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        // "", "redirect", "v0.5", siteId, "locationsettings", "raw"
        Map<String, Object> site = parts.length == 6 && "locationsettings".equals(parts[4]) && "raw".equals(parts[5])
                ? Sites.bySiteId(parts[3]) : null;
        if (site == null) {
            StandInServer.send(exchange, 404, "text/plain", "no such site");
            return;
        }
        Map<String, Object> settings = Sites.map(site, "settings");
        String fields = null;
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("fields=")) {
                    fields = pair.substring("fields=".length());
                }
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        if (fields == null) {
            answer.putAll(settings);
        } else {
            for (String field : fields.split(",")) {
                // field names are matched without regard to case (colormode = colorMode)
                for (Map.Entry<String, Object> e : settings.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(field.trim())) {
                        answer.put(e.getKey(), e.getValue());
                    }
                }
            }
        }
        StandInServer.sendJson(exchange, 200, answer);
    }
}
