package io.miviVia.networking;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.UUID;

public final class FlowID implements Serializable {

    private final UUID uuid;

    public FlowID() {
        this(UUID.randomUUID());
    }

    /**
     * The flow between two endpoints: the same FlowID whichever of the two is the source, since a replicator switches
     * the replies of a flow along the same entry of its flow table.
     */
    public FlowID(UUID sourceUUID, UUID destinationUUID) {
        UUID low = sourceUUID.compareTo(destinationUUID) <= 0 ? sourceUUID : destinationUUID;
        UUID high = low == sourceUUID ? destinationUUID : sourceUUID;
        ByteBuffer bytes = ByteBuffer.allocate(32);
        bytes.putLong(low.getMostSignificantBits()).putLong(low.getLeastSignificantBits());
        bytes.putLong(high.getMostSignificantBits()).putLong(high.getLeastSignificantBits());
        this.uuid = UUID.nameUUIDFromBytes(bytes.array());
    }

    private FlowID(UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        return uuid.toString();
    }

    public static FlowID fromString(String uuid) {
        return new FlowID(UUID.fromString(uuid));
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return uuid.equals(((FlowID) obj).uuid);
    }
}
