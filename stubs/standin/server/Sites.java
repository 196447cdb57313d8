// Stand-in server: the sites the maker's servers hold (their settings, design and tapps), read from sites/<locationId>.json.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A site file: {"locationId", "siteId", "settings": {location settings}, "deviceSettings": {...},
 * "titleImage": bool, "groups": [{"id", "name", "tapps": [{"tappId", "name", "url", "icon", "preload", ...}]}]}.
 * The folder is -Dstandin.sites (default stubs/standin/server/sites, from the project folder).
 */
final class Sites {
    private static final Map<Long, Map<String, Object>> BY_LOCATION = new ConcurrentHashMap<>();

    private Sites() {
    }

    private static synchronized void load() {
        if (!BY_LOCATION.isEmpty()) {
            return;
        }
        File dir = new File(System.getProperty("standin.sites", "stubs/standin/server/sites"));
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        if (files == null) {
            throw new IllegalStateException("no site data in " + dir.getAbsolutePath());
        }
        for (File file : files) {
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> site = (Map<String, Object>) StandInServer.GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Object.class);
                BY_LOCATION.put(((Number) site.get("locationId")).longValue(), site);
            } catch (IOException e) {
                throw new IllegalStateException(file + ": " + e, e);
            }
        }
    }

    /** Another data file of the server (accounts.json, codes.json ...), beside the sites folder, parsed. */
    static Object dataFile(String name) {
        File sites = new File(System.getProperty("standin.sites", "stubs/standin/server/sites"));
        File file = new File(sites.getAbsoluteFile().getParentFile(), name);
        try {
            return StandInServer.GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Object.class);
        } catch (IOException e) {
            throw new IllegalStateException(file + ": " + e, e);
        }
    }

    static Map<String, Object> byLocationId(long locationId) {
        load();
        return BY_LOCATION.get(locationId);
    }

    static Map<String, Object> bySiteId(String siteId) {
        load();
        for (Map<String, Object> site : BY_LOCATION.values()) {
            if (siteId.equalsIgnoreCase((String) site.get("siteId"))) {
                return site;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Map<String, Object> parent, String key) {
        return (Map<String, Object>) parent.get(key);
    }

    /** Every tapp of the site, group after group. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> tapps(Map<String, Object> site) {
        List<Map<String, Object>> tapps = new ArrayList<>();
        for (Object group : (List<Object>) site.get("groups")) {
            for (Object tapp : (List<Object>) ((Map<String, Object>) group).get("tapps")) {
                tapps.add((Map<String, Object>) tapp);
            }
        }
        return tapps;
    }
}
