// Stand-in for the maker's media hosts (image host https://api.image-host.example/image, video-streaming host https://streaming.video-host.example/Video): stores what is uploaded and answers with its address; also a page's file-upload server (https://files.example/upload, multipart like the video host).
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POST to the host's path stores the upload: an image as the raw body (answer 200 {"base", "key"}; its address is
 * base/key), a video as the multipart part "files" (answer 202 [{"url"}]); an upload without a token the auth server
 * holds good ({@link AuthHandler#good}) answers 401. GET of an address serves what was stored.
 */
final class MediaUploadHandler implements HttpHandler {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final String host;
    private final String path;
    private final boolean video;
    private final Map<String, byte[]> stored = new ConcurrentHashMap<>();

    MediaUploadHandler(String host, String path, boolean video) {
        this.host = host;
        this.path = path;
        this.video = video;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String requestPath = exchange.getRequestURI().getPath();
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        if ("GET".equals(exchange.getRequestMethod())) {
            byte[] file = requestPath.startsWith(path + "/") ? stored.get(requestPath.substring(path.length() + 1)) : null;
            if (file == null) {
                StandInServer.send(exchange, 404, "text/plain", "no such file");
            } else {
                StandInServer.send(exchange, 200, video ? "video/mp4" : "image/jpeg", file);
            }
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod()) || !requestPath.equals(path)) {
            StandInServer.send(exchange, 404, "text/plain", "no such service");
            return;
        }
        if (AuthHandler.good(exchange.getRequestHeaders().getFirst("Authorization")) == null) {
            StandInServer.send(exchange, 401, "text/plain", "no valid token");
            return;
        }
        String base = "https://" + host + path;
        if (!video) {
            if (body.length == 0) {
                StandInServer.send(exchange, 400, "text/plain", "empty image");
                return;
            }
            String key = UUID.randomUUID() + ".jpeg";
            stored.put(key, body);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("base", base);
            answer.put("key", key);
            StandInServer.sendJson(exchange, 200, answer);
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        byte[] file = null;
        String name = null;
        if (boundary.find()) {
            for (Part part : parts(body, boundary.group(1))) {
                if (part.headers.contains("name=\"files\"")) {
                    file = part.content;
                    Matcher m = FILE_NAME.matcher(part.headers);
                    name = m.find() ? m.group(1) : null;
                }
            }
        }
        if (file == null) {
            StandInServer.send(exchange, 400, "text/plain", "no part \"files\"");
            return;
        }
        String key = UUID.randomUUID() + (name != null && name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
        stored.put(key, file);
        List<Map<String, Object>> answer = new ArrayList<>();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("url", base + "/" + key);
        answer.add(result);
        StandInServer.sendJson(exchange, 202, answer);
    }

    private static final class Part {
        final String headers;
        final byte[] content;

        Part(String headers, byte[] content) {
            this.headers = headers;
            this.content = content;
        }
    }

    /** The parts of a multipart body: the headers as text, the content as bytes. */
    private static List<Part> parts(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0 || headersStart > body.length) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd >= 0 && headersEnd < next) {
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
                int contentStart = headersEnd + 4;
                int contentEnd = next - 2; // the CRLF before the delimiter
                byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
                System.arraycopy(body, contentStart, content, 0, content.length);
                parts.add(new Part(headers, content));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
