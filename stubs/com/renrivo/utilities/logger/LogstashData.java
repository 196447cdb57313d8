// Stand-in for the maker's logger library (com.renrivo.utilities.logger, not available): log data with the person, device and request ids of a log server entry.
package com.renrivo.utilities.logger;

import java.util.UUID;

/**
 * LogData that also carries the person id, the device identifier and the request id; they are
 * printed with the other values.
 */
public class LogstashData extends LogData {
    private String personId;

    @Override
    public LogstashData add(String key, Object value) {
        super.add(key, value);
        return this;
    }

    @Override
    public LogstashData addOrUpdate(String key, Object value) {
        super.addOrUpdate(key, value);
        return this;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
        values.put("PersonId", personId);
    }

    public void setIdentifier(String identifier) {
        values.put("Identifier", identifier);
    }

    public void setRequestUid(UUID requestUid) {
        values.put("RequestUid", requestUid);
    }
}
