// Stand-in for the maker's file CDN (https://cdn.app.example/storage/<siteId>/Images/icon-57.png): a site's icon.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

/** GET /storage/<siteId>/Images/icon-<size>.png: a round icon in the site's design colour with the site name's initial. */
final class SiteIconHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        // "", "storage", siteId, "Images", "icon-57.png"
        Map<String, Object> site = parts.length == 5 && "Images".equals(parts[3]) && parts[4].matches("icon-\\d{1,3}\\.png")
                ? Sites.bySiteId(parts[2]) : null;
        if (site == null) {
            StandInServer.send(exchange, 404, "text/plain", "no such file");
            return;
        }
        int size = Integer.parseInt(parts[4].substring(5, parts[4].length() - 4));
        Map<String, Object> settings = Sites.map(site, "settings");
        Map<String, Object> design = Sites.map(settings, "design");
        String color = design == null ? null : (String) design.get("color");
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(color == null ? Color.GRAY : new Color(Integer.parseInt(color.replace("#", ""), 16)));
        g.fillOval(0, 0, size, size);
        String name = String.valueOf(settings.get("locationName"));
        g.setColor(Color.WHITE);
        g.setFont(g.getFont().deriveFont(size * 0.5f));
        String initial = name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase();
        int w = g.getFontMetrics().stringWidth(initial);
        g.drawString(initial, (size - w) / 2f, size * 0.68f);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        StandInServer.send(exchange, 200, "image/png", png.toByteArray());
    }
}
