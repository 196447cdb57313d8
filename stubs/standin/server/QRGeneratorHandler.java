// Stand-in for the maker's QR-code generator (https://qr-generator.example/qrCodeGenerator/png): draws the QR code of a text as a PNG.
package standin.server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * GET /qrCodeGenerator/png?text=..&amp;width=..&amp;height=..&amp;color=RRGGBB[&amp;pseudo=1]: the QR code of the text
 * (zxing), drawn in the colour on white at the size asked. Without a text, or with a size outside 1..2000 or a
 * colour that is not RRGGBB, the answer is 400; another path or method answers 404/405.
 */
final class QRGeneratorHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            StandInServer.send(exchange, 405, "text/plain", "method not allowed");
            return;
        }
        if (!"/qrCodeGenerator/png".equals(exchange.getRequestURI().getPath())) {
            StandInServer.send(exchange, 404, "text/plain", "not found");
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String text = query.get("text");
        int width = number(query.get("width"));
        int height = number(query.get("height"));
        String color = query.getOrDefault("color", "000000");
        if (text == null || text.isEmpty() || width < 1 || width > 2000 || height < 1 || height > 2000 || !color.matches("[0-9A-Fa-f]{6}")) {
            StandInServer.send(exchange, 400, "text/plain", "text, width, height (1..2000) and color (RRGGBB) wanted");
            return;
        }
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        } catch (WriterException e) {
            StandInServer.send(exchange, 400, "text/plain", e.toString());
            return;
        }
        int ink = 0xFF000000 | Integer.parseInt(color, 16);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, matrix.get(x, y) ? ink : 0xFFFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        StandInServer.send(exchange, 200, "image/png", png.toByteArray());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) {
            return values;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static int number(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
