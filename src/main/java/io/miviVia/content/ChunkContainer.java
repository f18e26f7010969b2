package io.miviVia.content;

import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageID;

import java.util.Objects;

/**
 * Provides a way to get the offset of a chunk to the start of a file
 */
public final class ChunkContainer {
    /**
     * These single-letter keys must match those read in fromJSON, and JSON written with other keys
     * is not read back.
     */
    private static final String MESSAGE_ID = "a";
    private static final String OFFSET = "b";

    public MessageID messageID;
    public long offset;

    private ChunkContainer() {
    }

    public ChunkContainer(MessageID messageID, long offset) {
        this.messageID = messageID;
        this.offset = offset;
    }

    /**
     * Converts the ChunkContainer object to a JSONObject
     *
     * @return A JSONObject with all the properties of the ChunkContainer object
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        // messageID must be non-null here, because calling toJSON on a null messageID throws a
        // NullPointerException.
        result.put(MESSAGE_ID, messageID.toJSON());
        result.put(OFFSET, offset);
        return result;
    }

    /**
     * Reconstructs a ChunkContainer object from a JSONObject.
     * The JSONObject must be created using the toJSON method
     *
     * @param json The JSONObject the will be used to construct a ChunkContainer
     * @return The newly constructed ChunkContainer object
     */
    public static ChunkContainer fromJSON(JSONObject json) {
        ChunkContainer result = new ChunkContainer();
        // Unknown keys are ignored. A missing key leaves messageID null or offset 0.
        json.keySet().forEach(key -> {
            switch (key) {
                case MESSAGE_ID:
                    result.messageID = MessageID.fromJSON(json.getJSONObject(key));
                    break;
                case OFFSET:
                    result.offset = json.getLong(key);
                    break;
            }
        });
        return result;
    }

    @Override
    public String
    toString() {
        return toJSON().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChunkContainer that = (ChunkContainer) o;
        // Both fields take part, matching hashCode, so equal containers hash alike in sets and
        // maps.
        return offset == that.offset &&
                Objects.equals(messageID, that.messageID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(messageID, offset);
    }
}
