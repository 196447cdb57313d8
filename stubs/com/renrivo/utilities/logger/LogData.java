// Stand-in for the maker's logger library (com.renrivo.utilities.logger, not available): key/value data attached to a log line.
package com.renrivo.utilities.logger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ordered key/value pairs that {@link Log} appends to a message.
 */
public class LogData {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    /** Adds a value; a key that is already present keeps its first value. */
    public LogData add(String key, Object value) {
        if (!values.containsKey(key)) {
            values.put(key, value);
        }
        return this;
    }

    /** Adds a value or replaces the one stored under the key. */
    public LogData addOrUpdate(String key, Object value) {
        values.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.append('}').toString();
    }
}
