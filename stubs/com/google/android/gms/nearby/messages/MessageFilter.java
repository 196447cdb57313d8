// Stand-in for Nearby Messages (com.google.android.gms:play-services-nearby, not served; it needs Play services and a BLE radio): which messages a subscription wants (the app's own types, given namespaced types, iBeacon and Eddystone ids).
package com.google.android.gms.nearby.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MessageFilter {
    public static final MessageFilter INCLUDE_ALL_MY_TYPES = new Builder().includeAllMyTypes().build();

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

        public Builder includeAllMyTypes() {
            rules.add(m -> Message.APP_NAMESPACE.equals(m.getNamespace()));
            return this;
        }

        public Builder includeNamespacedType(final String namespace, final String type) {
            rules.add(m -> namespace.equals(m.getNamespace()) && (type == null || type.isEmpty() || type.equals(m.getType())));
            return this;
        }

        /** iBeacons of the proximity UUID; a null major or minor matches any. */
        public Builder includeIBeaconIds(final UUID proximityUuid, final Short major, final Short minor) {
            rules.add(m -> {
                if (!Message.MESSAGE_TYPE_I_BEACON_ID.equals(m.getType())) {
                    return false;
                }
                IBeaconId id = IBeaconId.from(m);
                return id.getProximityUuid().equals(proximityUuid)
                        && (major == null || major == id.getMajor()) && (minor == null || minor == id.getMinor());
            });
            return this;
        }

        /** Eddystone-UID beacons of the namespace; a null instance matches any. */
        public Builder includeEddystoneUids(final String hexNamespace, final String hexInstance) {
            rules.add(m -> {
                if (!Message.MESSAGE_TYPE_EDDYSTONE_UID.equals(m.getType())) {
                    return false;
                }
                EddystoneUid id = EddystoneUid.from(m);
                return id.getNamespace().equalsIgnoreCase(hexNamespace) && (hexInstance == null || id.getInstance().equalsIgnoreCase(hexInstance));
            });
            return this;
        }

        public Builder includeFilter(MessageFilter filter) {
            rules.addAll(filter.rules);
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
