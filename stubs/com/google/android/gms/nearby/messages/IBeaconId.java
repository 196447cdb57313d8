// Stand-in for Nearby Messages (com.google.android.gms:play-services-nearby, not served; it needs Play services and a BLE radio): the id of an iBeacon (proximity UUID, major, minor) and its message.
package com.google.android.gms.nearby.messages;

import java.nio.ByteBuffer;
import java.util.UUID;

public class IBeaconId {
    private final UUID proximityUuid;
    private final short major;
    private final short minor;

    public IBeaconId(UUID proximityUuid, short major, short minor) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    /** The id in an iBeacon message; IllegalArgumentException for another message. */
    public static IBeaconId from(Message message) {
        if (!Message.MESSAGE_TYPE_I_BEACON_ID.equals(message.getType()) || message.getContent().length != 20) {
            throw new IllegalArgumentException("Not an iBeacon message: " + message);
        }
        ByteBuffer buffer = ByteBuffer.wrap(message.getContent());
        return new IBeaconId(new UUID(buffer.getLong(), buffer.getLong()), buffer.getShort(), buffer.getShort());
    }

    public UUID getProximityUuid() {
        return proximityUuid;
    }

    public short getMajor() {
        return major;
    }

    public short getMinor() {
        return minor;
    }

    @Override
    public String toString() {
        return "IBeaconId{proximityUuid=" + proximityUuid + ", major=" + (major & 0xffff) + ", minor=" + (minor & 0xffff) + "}";
    }
}
