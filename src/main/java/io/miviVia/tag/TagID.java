/*
 * Wraps a UUID as a tag id. The string form is the UUID's canonical text and the byte form is that
 * text's bytes; fromString and fromByteArray parse them back. Equality and hashing follow the UUID
 * alone.
 */
package io.miviVia.tag;

import java.io.Serializable;
import java.util.UUID;

public final class TagID implements Serializable {

    private final UUID uuid;

    private TagID(UUID uuid) {
        this.uuid = uuid;
    }

    public byte[] toByteArray() {
        return uuid.toString().getBytes();
    }

    public static TagID fromByteArray(byte[] byteArray) {
        return fromString(new String(byteArray));
    }

    @Override
    public String toString() {
        return uuid.toString();
    }

    public static TagID fromString(String uuid) {
        // UUID.fromString throws IllegalArgumentException when the text is not a valid UUID.
        return new TagID(UUID.fromString(uuid));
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
        return uuid.equals(((TagID) obj).uuid);
    }
}
