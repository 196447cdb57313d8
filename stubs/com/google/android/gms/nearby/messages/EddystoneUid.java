// Stand-in for Nearby Messages (com.google.android.gms:play-services-nearby, not served; it needs Play services and a BLE radio): the id of an Eddystone-UID beacon (10-byte namespace, 6-byte instance) and its message.
package com.google.android.gms.nearby.messages;

import java.util.Locale;

public class EddystoneUid {
    private final String namespace;
    private final String instance;

    /** Namespace and instance as hex strings of 20 and 12 digits. */
    public EddystoneUid(String namespace, String instance) {
        if (namespace == null || !namespace.matches("[0-9a-fA-F]{20}") || instance == null || !instance.matches("[0-9a-fA-F]{12}")) {
            throw new IllegalArgumentException("Namespace must be 20 and instance 12 hex digits");
        }
        this.namespace = namespace.toLowerCase(Locale.ROOT);
        this.instance = instance.toLowerCase(Locale.ROOT);
    }

    /** The id in an Eddystone-UID message; IllegalArgumentException for another message. */
    public static EddystoneUid from(Message message) {
        if (!Message.MESSAGE_TYPE_EDDYSTONE_UID.equals(message.getType()) || message.getContent().length != 16) {
            throw new IllegalArgumentException("Not an Eddystone UID message: " + message);
        }
        String hex = toHex(message.getContent());
        return new EddystoneUid(hex.substring(0, 20), hex.substring(20));
    }

    Message toMessage() {
        String hex = namespace + instance;
        byte[] content = new byte[16];
        for (int i = 0; i < 16; i++) {
            content[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new Message(content, Message.MESSAGE_NAMESPACE_RESERVED, Message.MESSAGE_TYPE_EDDYSTONE_UID);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    public String getHex() {
        return namespace + instance;
    }

    @Override
    public String toString() {
        return "EddystoneUid{" + getHex() + "}";
    }
}
