/*
 * Identifies a message by a random UUID plus the FederationID of its owner. It converts to compact
 * JSON, a string, bytes, or a file path whose parent directory names the owner and whose file name
 * is the UUID. Equality and hashing use only the UUID.
 */
package io.miviVia.message;

import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;
import io.miviVia.utils.Utils;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

public final class MessageID implements Serializable {

    /**
     * Single-letter JSON keys for the UUID and the owner.
     */
    private static final String MESSAGE_ID = "a";
    private static final String OWNER = "b";

    private UUID uuid;
    private FederationID owner;

    private MessageID() {
    }

    public MessageID(FederationID owner) {
        this.uuid = UUID.randomUUID();
        this.owner = owner;
    }

    /**
     * Reverses getFileName: the parent directory name is parsed as the owner and the file name as
     * the UUID.
     */
    public MessageID(File file) {
        owner = FederationID.fromString(file.getParentFile().getName());
        uuid = UUID.fromString(file.getName());
    }

    public long getLocalID() {
        return Utils.getLocalID(uuid);
    }

    @Override
    public String toString() {
        // Prints compact JSON, so fromString can parse the result back.
        return toJSON().toString(0);
    }

    public byte[] toByteArray() {
        return toString().getBytes();
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(MESSAGE_ID, uuid.toString());
        result.put(OWNER, owner.toString());
        return result;
    }

    public static MessageID fromString(String text) {
        return fromJSON(new JSONObject(text));
    }

    /**
     * Unknown keys are ignored. A missing key leaves that field null.
     */
    public static MessageID fromJSON(JSONObject json) {
        MessageID result = new MessageID();

        json.keySet().forEach(key -> {
            switch (key) {
                case MESSAGE_ID:
                    result.uuid = UUID.fromString(json.getString(key));
                    break;
                case OWNER:
                    result.owner = FederationID.fromString(json.getString(key));
                    break;
            }
        });

        return result;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getFileName() {
        return uuid.toString();
    }

    public boolean isOwner(FederationID owner) {
        return Objects.equals(this.owner, owner);
    }

    public FederationID getOwner() {
        return owner;
    }

    /**
     * Passes this ID's UUID to Utils.freeLocalID when the object is finalized. Any Throwable from
     * the superclass is swallowed.
     */
    @Override
    public void finalize() {
        Utils.freeLocalID(uuid);
        try {
            super.finalize();
        } catch (Throwable e) {
            // eat the exception
        }
    }

    /**
     * Uses only the UUID, so two IDs with the same UUID but different owners are equal.
     */
    @Override
    public int hashCode() {
      return uuid.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        return uuid.equals(((MessageID) obj).uuid);
    }
}
