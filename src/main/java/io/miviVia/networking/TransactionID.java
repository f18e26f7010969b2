/*
 * Wraps a UUID as a serializable transaction identifier. The public constructor picks a random
 * one, toString prints the UUID's text, fromString parses that text back, and equality and hashing
 * depend on the UUID alone.
 */
package io.miviVia.networking;

import java.io.Serializable;
import java.util.UUID;

public final class TransactionID implements Serializable {

    private final UUID uuid;

    public TransactionID() {
        this(UUID.randomUUID());
    }

    /**
     * Used by fromString to rebuild an identifier from its printed form.
     */
    private TransactionID(UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        return uuid.toString();
    }

    public static TransactionID fromString(String uuid) {
        return new TransactionID(UUID.fromString(uuid));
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
        return uuid.equals(((TransactionID) obj).uuid);
    }
}
