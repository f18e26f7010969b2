/*
 * Identifies a body part by a UUID. The public constructor draws a random one, fromString parses
 * the text that toString gives back, and equality and hashing depend on the UUID alone.
 */
package io.miviVia.content;

import java.io.Serializable;
import java.util.UUID;

public final class BodyPartID implements Serializable {

    private final UUID uuid;

    public BodyPartID() {
        this(UUID.randomUUID());
    }

    private BodyPartID(UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        return uuid.toString();
    }

    public static BodyPartID fromString(String uuid) {
        return new BodyPartID(UUID.fromString(uuid));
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
        // An object of any other class, such as a RootChunkID holding the same UUID, is never
        // equal to this one.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return uuid.equals(((BodyPartID) obj).uuid);
    }
}
