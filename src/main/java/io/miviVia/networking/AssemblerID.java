/*
 * Identifies something by a random UUID, taking equality, hash code and string form all from that
 * UUID, so fromString applied to toString's output yields an equal ID.
 */
package io.miviVia.networking;

import java.io.Serializable;
import java.util.UUID;

final class AssemblerID implements Serializable {

    private final UUID uuid;

    AssemblerID() {
        this(UUID.randomUUID());
    }

    private AssemblerID(UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        return uuid.toString();
    }

    static AssemblerID fromString(String uuid) {
        return new AssemblerID(UUID.fromString(uuid));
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
        // Rejects null and any object not of exactly this class before the cast below.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return uuid.equals(((AssemblerID) obj).uuid);
    }
}
