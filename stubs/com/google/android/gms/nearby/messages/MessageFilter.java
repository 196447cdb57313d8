// Stand-in for Nearby Messages (com.google.android.gms:play-services-nearby, not served; it needs Play services and a BLE radio): which messages a subscription wants (given namespaced types).
package com.google.android.gms.nearby.messages;

import java.util.ArrayList;
import java.util.List;

public class MessageFilter {
    private interface Rule {
        boolean matches(Message message);
    }

    private final List<Rule> rules;

    private MessageFilter(List<Rule> rules) {
        this.rules = rules;
    }

    boolean matches(Message message) {
        for (Rule rule : rules) {
            if (rule.matches(message)) {
                return true;
            }
        }
        return false;
    }

    public static final class Builder {
        private final List<Rule> rules = new ArrayList<>();

        public Builder includeNamespacedType(final String namespace, final String type) {
            rules.add(m -> namespace.equals(m.getNamespace()) && (type == null || type.isEmpty() || type.equals(m.getType())));
            return this;
        }

        public MessageFilter build() {
            if (rules.isEmpty()) {
                throw new IllegalStateException("At least one of the include methods must be called.");
            }
            return new MessageFilter(new ArrayList<>(rules));
        }
    }
}
