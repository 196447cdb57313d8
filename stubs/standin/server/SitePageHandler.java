// Stand-in for the maker's site web server (https://sites.example/<siteId>[/tapp/index/<tappId>]): a site's address and its tapp pages.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * GET or HEAD /<siteId>: 302 to the site's first tapp page (its first group's first tapp, as the site file lists it);
 * /<siteId>/tapp/index/<tappId>: 200 with a small page when the site has that tapp. An unknown site or tapp answers
 * 404, another method 405. HEAD answers carry no body.
 */
final class SitePageHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        boolean head = "HEAD".equals(method);
        if (!head && !"GET".equals(method)) {
            answer(exchange, false, 405, "method not allowed");
            return;
        }
        String[] parts = exchange.getRequestURI().getPath().split("/");
        // "", siteId [, "tapp", "index", tappId]
        Map<String, Object> site = parts.length >= 2 ? Sites.bySiteId(parts[1]) : null;
        if (site == null) {
            answer(exchange, head, 404, "no such site");
            return;
        }
        List<Map<String, Object>> tapps = Sites.tapps(site);
        if (parts.length == 2) {
            if (tapps.isEmpty()) {
                answer(exchange, head, 404, "the site has no tapps");
                return;
            }
            exchange.getResponseHeaders().set("Location", String.valueOf(tapps.get(0).get("url")));
            answer(exchange, head, 302, "moved");
            return;
        }
        if (parts.length == 5 && "tapp".equals(parts[2]) && "index".equals(parts[3])) {
            for (Map<String, Object> tapp : tapps) {
                if (String.valueOf(tapp.get("tappId")).equals(parts[4])) {
                    answer(exchange, head, 200, "<!DOCTYPE html><html><head><title>" + tapp.get("name")
                            + "</title></head><body></body></html>");
                    return;
                }
            }
        }
        answer(exchange, head, 404, "no such page");
    }

    private static void answer(HttpExchange exchange, boolean head, int code, String body) throws IOException {
        if (head) {
            exchange.getResponseHeaders().set("Content-Type", code == 200 ? "text/html; charset=utf-8" : "text/plain");
            exchange.sendResponseHeaders(code, -1);
        } else {
            StandInServer.send(exchange, code, code == 200 ? "text/html; charset=utf-8" : "text/plain", body.getBytes(StandardCharsets.UTF_8));
        }
    }
}
