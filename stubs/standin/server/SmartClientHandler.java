// Stand-in for the maker's smart-client (mailbox) servers: a user's server list (https://webapi.example/Administration/WebAccess/all), the servers' mailboxes and the badge socket.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The data is smartclient.json beside the sites folder (-Dstandin.sites): "users" (PersonID, requestDavidWebAccess,
 * "servers": the user's list [{davidSiteId, endpoint, serverStatus}]) and "servers" (davidSiteId, online, "mailboxes":
 * PersonID -> folder name -> mails [{id, subject, read}]). A server's endpoint is https://smartclient.example/david/
 * &lt;davidSiteId&gt;/. The user is the PersonID of the request's bearer token; without one the answer is 401.
 * <ul>
 * <li>GET webapi.example/Administration/WebAccess/all: the user's server list (an unknown user has none: []).</li>
 * <li>GET &lt;endpoint&gt;v1.0/me: the user's mailbox on that server {PersonID, davidSiteId}; 503 while the server is
 *   offline, 403 when the user has no mailbox there.</li>
 * <li>GET &lt;endpoint&gt;v1.0/me/Folders/&lt;folder&gt;: {id, totalItemCount, unreadItemCount}, with
 *   ?Select=a,b only those fields; 404 for a folder the mailbox lacks.</li>
 * <li>GET &lt;endpoint&gt;v1.0/me/ws with "Upgrade: websocket": the badge socket; each change of a folder's unread
 *   count is sent to the user's sockets on that server as {"folder", "unreadItemCount"}. Opening and closing are
 *   noted in the JVM-wide list {@link #SOCKETS_KEY} ("open SERVER PERSON", "close SERVER PERSON CODE").</li>
 * <li>POST &lt;endpoint&gt;v1.0/users/&lt;PersonID&gt;/Folders/&lt;folder&gt;/Messages {"subject"}: delivers a mail
 *   (unread) to a mailbox of that server (no token: it comes from outside), answers 201 {"id"}; 404 without the
 *   mailbox.</li>
 * </ul>
 * {@link #user} answers the site API's /User: the stored user {PersonID, requestDavidWebAccess}.
 */
final class SmartClientHandler implements HttpHandler {
    static final String SOCKETS_KEY = "standin.smartclient.sockets";

    private static Map<String, Object> data;

    /** Open badge sockets by "SERVER PERSON". */
    private final Map<String, Set<WebSocket>> sockets = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    private static synchronized Map<String, Object> data() {
        if (data == null) {
            data = (Map<String, Object>) Sites.dataFile("smartclient.json");
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> find(String list, String key, String value) {
        for (Map<String, Object> entry : (List<Map<String, Object>>) data().get(list)) {
            if (value != null && value.equals(entry.get(key))) {
                return entry;
            }
        }
        return null;
    }

    /** The site API's /User for the bearer's user: {PersonID, requestDavidWebAccess}. */
    static void user(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().endsWith("/User")) {
            StandInServer.send(exchange, 404, "text/plain", "no such resource");
            return;
        }
        String person = UserSettingsHandler.user(exchange.getRequestHeaders().getFirst("Authorization"));
        if (person == null) {
            StandInServer.send(exchange, 401, "text/plain", "no valid token");
            return;
        }
        Map<String, Object> user = find("users", "PersonID", person);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("PersonID", person);
        answer.put("requestDavidWebAccess", user != null && Boolean.TRUE.equals(user.get("requestDavidWebAccess")));
        StandInServer.sendJson(exchange, 200, answer);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        String person = UserSettingsHandler.user(exchange.getRequestHeaders().getFirst("Authorization"));
        if (host != null && host.toLowerCase().startsWith("webapi.example")) {
            if (!path.equals("/Administration/WebAccess/all")) {
                StandInServer.send(exchange, 404, "text/plain", "no such resource");
            } else if (!"GET".equals(exchange.getRequestMethod())) {
                StandInServer.send(exchange, 405, "text/plain", "method not allowed");
            } else if (person == null) {
                StandInServer.send(exchange, 401, "text/plain", "no valid token");
            } else {
                Map<String, Object> user = find("users", "PersonID", person);
                StandInServer.sendJson(exchange, 200, user == null ? new ArrayList<>() : user.get("servers"));
            }
            return;
        }
        // /david/<davidSiteId>/v1.0/...
        String[] parts = path.split("/");
        Map<String, Object> server = parts.length >= 4 && "v1.0".equals(parts[3]) ? find("servers", "davidSiteId", parts[2]) : null;
        if (server == null) {
            StandInServer.send(exchange, 404, "text/plain", "no such server");
            return;
        }
        String serverId = parts[2];
        if (!Boolean.TRUE.equals(server.get("online"))) {
            StandInServer.send(exchange, 503, "text/plain", "server offline");
            return;
        }
        if (parts.length == 9 && "users".equals(parts[4]) && "Folders".equals(parts[6]) && "Messages".equals(parts[8])) {
            deliver(exchange, serverId, server, parts[5], parts[7]);
            return;
        }
        if (parts.length < 5 || !"me".equals(parts[4])) {
            StandInServer.send(exchange, 404, "text/plain", "no such resource");
            return;
        }
        if (person == null) {
            StandInServer.send(exchange, 401, "text/plain", "no valid token");
            return;
        }
        Map<String, Object> mailbox = mailbox(server, person);
        if (mailbox == null) {
            StandInServer.send(exchange, 403, "text/plain", "no mailbox for " + person);
            return;
        }
        if (!"GET".equals(exchange.getRequestMethod())) {
            StandInServer.send(exchange, 405, "text/plain", "method not allowed");
        } else if (parts.length == 5) {
            Map<String, Object> me = new LinkedHashMap<>();
            me.put("PersonID", person);
            me.put("davidSiteId", serverId);
            StandInServer.sendJson(exchange, 200, me);
        } else if (parts.length == 7 && "Folders".equals(parts[5])) {
            folder(exchange, mailbox, parts[6]);
        } else if (parts.length == 6 && "ws".equals(parts[5]) && WebSocket.isUpgrade(exchange)) {
            socket(exchange, serverId, person);
        } else {
            StandInServer.send(exchange, 404, "text/plain", "no such resource");
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> mailbox(Map<String, Object> server, String person) {
        return (Map<String, Object>) ((Map<String, Object>) server.get("mailboxes")).get(person);
    }

    @SuppressWarnings("unchecked")
    private static int unread(List<Object> mails) {
        int unread = 0;
        for (Object mail : mails) {
            if (!Boolean.TRUE.equals(((Map<String, Object>) mail).get("read"))) {
                unread++;
            }
        }
        return unread;
    }

    @SuppressWarnings("unchecked")
    private void folder(HttpExchange exchange, Map<String, Object> mailbox, String name) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        synchronized (mailbox) {
            List<Object> mails = (List<Object>) mailbox.get(name);
            if (mails == null) {
                StandInServer.send(exchange, 404, "text/plain", "no such folder: " + name);
                return;
            }
            answer.put("id", name);
            answer.put("totalItemCount", mails.size());
            answer.put("unreadItemCount", unread(mails));
        }
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("Select=")) {
                    List<String> fields = List.of(pair.substring(7).split(","));
                    answer.keySet().retainAll(fields);
                }
            }
        }
        StandInServer.sendJson(exchange, 200, answer);
    }

    @SuppressWarnings("unchecked")
    private void deliver(HttpExchange exchange, String serverId, Map<String, Object> server, String person, String name) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.send(exchange, 405, "text/plain", "method not allowed");
            return;
        }
        Map<String, Object> mailbox = mailbox(server, person);
        Object sent = StandInServer.GSON.fromJson(StandInServer.body(exchange), Object.class);
        if (mailbox == null) {
            StandInServer.send(exchange, 404, "text/plain", "no mailbox for " + person);
            return;
        }
        if (!(sent instanceof Map) || !(((Map<?, ?>) sent).get("subject") instanceof String)) {
            StandInServer.send(exchange, 400, "text/plain", "no subject");
            return;
        }
        Map<String, Object> mail = new LinkedHashMap<>();
        mail.put("id", "m-" + UUID.randomUUID());
        mail.put("subject", ((Map<?, ?>) sent).get("subject"));
        mail.put("read", false);
        int unread;
        synchronized (mailbox) {
            List<Object> mails = (List<Object>) mailbox.get(name);
            if (mails == null) {
                StandInServer.send(exchange, 404, "text/plain", "no such folder: " + name);
                return;
            }
            mails.add(mail);
            unread = unread(mails);
        }
        Map<String, Object> change = new LinkedHashMap<>();
        change.put("folder", name);
        change.put("unreadItemCount", unread);
        for (WebSocket socket : sockets.getOrDefault(serverId + " " + person, Set.of())) {
            socket.send(StandInServer.GSON.toJson(change));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("id", mail.get("id"));
        StandInServer.sendJson(exchange, 201, answer);
    }

    private void socket(HttpExchange exchange, String serverId, String person) throws IOException {
        String key = serverId + " " + person;
        WebSocket.accept(exchange, socket -> {
            sockets.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).add(socket);
            events().add("open " + key);
        }, new WebSocket.Listener() {
            @Override
            public void onText(WebSocket socket, String text) {
                // the client sends nothing the server acts on
            }

            @Override
            public void onClose(WebSocket socket, int code) {
                sockets.getOrDefault(key, ConcurrentHashMap.newKeySet()).remove(socket);
                events().add("close " + key + " " + code);
            }
        });
    }

    /** The JVM-wide list of socket openings and closings (system properties, shared by every sandbox). */
    @SuppressWarnings("unchecked")
    static List<String> events() {
        Properties properties = System.getProperties();
        synchronized (properties) {
            Object list = properties.get(SOCKETS_KEY);
            if (list == null) {
                list = new CopyOnWriteArrayList<String>();
                properties.put(SOCKETS_KEY, list);
            }
            return (List<String>) list;
        }
    }
}
