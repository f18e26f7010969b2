/*
 * Converts the UUID and owner to JSON and back, and to and from a file whose parent directory is
 * named after the owner and whose name is the UUID. Equality and hashing use the UUID alone.
 */
package io.miviVia.conversation;

import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;
import io.miviVia.utils.Utils;

import java.io.File;
import java.util.Objects;
import java.util.UUID;

/**
 * Identifies a conversation by a random UUID together with the owner's federationID. A local ID is derived
 * from the UUID and freed again when the conversationID is finalized.
 */
public final class ConversationID {
    private static final String CONVERSATION_ID = "a", OWNER = "b";
    private UUID uuid;
    private FederationID owner;

    private static final long C = 42;

    private ConversationID() {
    }

    public ConversationID(FederationID owner) {
        uuid = UUID.randomUUID();
        this.owner = owner;
    }

    /**
     * Inverse of getFileName: the file name must be a UUID string and the parent directory name a
     * FederationID string.
     */
    public ConversationID(File file) {
        this.owner = FederationID.fromString(file.getParentFile().getName());
        this.uuid = UUID.fromString(file.getName());
    }

    public long getLocalID() {
        return Utils.getLocalID(uuid);
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }

    /**
     * Bytes of the JSON text, not of the bare UUID.
     */
    public byte[] toByteArray() {
        return toString().getBytes();
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(CONVERSATION_ID, uuid.toString());
        result.put(OWNER, owner.toString());
        return result;
    }

    public static ConversationID fromString(String string) {
        return ConversationID.fromJSON(new JSONObject(string));
    }

    public static ConversationID fromJSON(JSONObject json) {
        ConversationID result = new ConversationID();
        // Unknown keys are ignored; a missing key leaves uuid or owner null.
        json.keySet().forEach(key -> {
            switch (key) {
                case CONVERSATION_ID:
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
     * Runs when the garbage collector reclaims the object and releases the local ID derived from
     * the UUID; anything thrown by super.finalize is swallowed.
     */
    @Override
    public void finalize() {
        Utils.freeLocalID(uuid);
        try {
            super.finalize();
        } catch (Throwable throwable) {
        }
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    /**
     * Polynomial hash of the UUID's text: the running value is multiplied by 42 before each byte
     * is added, so bytes 97 then 98 give 97 and then 97*42+98 = 4172; over 36 characters the long
     * wraps, and the absolute value is returned.
     */
    public long commonHashCode() {
        long result = 0;
        for (byte datum : uuid.toString().getBytes()) result = C * result + datum;
        return Math.abs(result);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // The owner is not compared, so the same UUID under different owners counts as equal.
        return uuid.equals(((ConversationID) obj).uuid);
    }
}
