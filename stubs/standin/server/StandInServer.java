// Stand-in for the maker's servers the app calls (not reachable here): one HTTPS server on this machine (port 443) for all their hosts.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The app's URLs stay as written: the run maps their hosts to a loopback address (-Djdk.net.hosts.file: stubs/standin/hosts
 * as tools/standin-cert.sh writes it into the build folder)
 * and trusts this server's certificate (-Djavax.net.ssl.trustStore, made by tools/standin-cert.sh at build time;
 * the server reads the key from -Dstandin.keystore). Requests go to the handler registered for the request's
 * host and the longest matching path prefix ({@link #register}); {@link Handlers} lists the handlers of each area.
 * One server per JVM: it and its handlers are kept in the system properties, which every Robolectric sandbox shares.
 */
public final class StandInServer {
    public static final int PORT = Integer.getInteger("standin.port", 443);
    private static final String SERVER_KEY = "standin.server";
    private static final String HANDLERS_KEY = "standin.server.handlers";
    /** The handlers' JSON: objects as maps, whole numbers as Long, others as Double, nulls written. */
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .serializeNulls().disableHtmlEscaping().create();

    private StandInServer() {
    }

    /** Starts the server once per JVM (later calls return at once) with the handlers of {@link Handlers}. */
    public static synchronized void start() {
        Properties properties = System.getProperties();
        synchronized (properties) {
            if (properties.get(SERVER_KEY) != null) {
                return;
            }
            try {
                // the address the run's hosts file gives the maker's hosts (a loopback address)
                HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("service.example"), PORT), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "standin-server");
                    t.setDaemon(true);
                    return t;
                }));
                server.createContext("/", StandInServer::dispatch);
                properties.put(HANDLERS_KEY, new ConcurrentHashMap<String, HttpHandler>());
                Handlers.registerAll();
                server.start();
                properties.put(SERVER_KEY, server);
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server: " + e, e);
            }
        }
    }

    /** Serves requests to https://HOST/PATH_PREFIX... with the handler (a later registration of the same key wins). */
    public static void register(String host, String pathPrefix, HttpHandler handler) {
        handlers().put(host.toLowerCase() + pathPrefix, handler);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, HttpHandler> handlers() {
        Object map = System.getProperties().get(HANDLERS_KEY);
        if (map == null) {
            throw new IllegalStateException("stand-in server not started");
        }
        return (Map<String, HttpHandler>) map;
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("standin.keystore");
        if (path == null) {
            throw new IllegalStateException("-Dstandin.keystore is not set (see README: the settings of the run)");
        }
        char[] password = System.getProperty("standin.keystore.password", "standin").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.toLowerCase().replaceFirst(":\\d+$", "");
            String key = host + exchange.getRequestURI().getPath();
            HttpHandler best = null;
            int bestLength = -1;
            for (Map.Entry<String, HttpHandler> e : handlers().entrySet()) {
                if (key.startsWith(e.getKey()) && e.getKey().length() > bestLength) {
                    best = e.getValue();
                    bestLength = e.getKey().length();
                }
            }
            if (best == null) {
                send(exchange, 404, "text/plain", "no stand-in for " + key);
            } else {
                best.handle(exchange);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** Sends a whole answer. */
    public static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        // a request's body is read before the answer, as a server does (an answer with the body unread, e.g. a 401,
        // left the client's keep-alive connection in a state its next request on it waited on until its timeout)
        try {
            exchange.getRequestBody().readAllBytes();
        } catch (IOException alreadyRead) {
            // body() read and closed it
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        send(exchange, code, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void sendJson(HttpExchange exchange, int code, Object value) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", GSON.toJson(value));
    }

    public static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
