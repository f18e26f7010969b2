/*
 * Identifies a root chunk by a UUID. The public constructor draws a random one, fromString parses
 * the text that toString gives back, and equality and hashing depend on the UUID alone.
 */
package io.miviVia.content;

import java.io.Serializable;
import java.util.UUID;

public final class RootChunkID implements Serializable {

    private final UUID uuid;

    public RootChunkID() {
        this(UUID.randomUUID());
    }

    private RootChunkID(UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        return uuid.toString();
    }

    public static RootChunkID fromString(String uuid) {
        return new RootChunkID(UUID.fromString(uuid));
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
        // An object of any other class, such as a BodyPartID holding the same UUID, is never equal
        // to this one.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return uuid.equals(((RootChunkID) obj).uuid);
    }
}
