// Stand-in for Nearby Messages (com.google.android.gms:play-services-nearby, not served; it needs Play services and a BLE radio): a message a beacon or device publishes: content, namespace and type.
package com.google.android.gms.nearby.messages;

import java.util.Arrays;

public class Message {
    public static final String MESSAGE_NAMESPACE_RESERVED = "__reserved_namespace";
    public static final String MESSAGE_TYPE_EDDYSTONE_UID = "__eddystone_uid";
    public static final String MESSAGE_TYPE_I_BEACON_ID = "__i_beacon_id";

    private final byte[] content;
    private final String namespace;
    private final String type;

    /**
     * Package-private here, so app code gets messages only from placed beacons; the library's
     * Message has public constructors taking content and an optional type.
     */
    Message(byte[] content, String namespace, String type) {
        this.content = content != null ? content.clone() : new byte[0];
        this.namespace = namespace;
        this.type = type != null ? type : "";
    }

    public byte[] getContent() {
        return content.clone();
    }

    public String getNamespace() {
        return namespace;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Message)) {
            return false;
        }
        Message other = (Message) o;
        return namespace.equals(other.namespace) && type.equals(other.type) && Arrays.equals(content, other.content);
    }

    @Override
    public int hashCode() {
        return (namespace.hashCode() * 31 + type.hashCode()) * 31 + Arrays.hashCode(content);
    }

    @Override
    public String toString() {
        return "Message{namespace='" + namespace + "', type='" + type + "', content=[" + content.length + " bytes]}";
    }
}
