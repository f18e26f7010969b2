/*
 * Holds the description of one stored file, with its name, rating, type, size, times, permissions
 * and list of chunk containers, and converts it to and from a compact JSON object with
 * single-letter keys. toJSON leaves out several fields that sit at their defaults, and fromJSON
 * starts from a fresh instance, so any key left out comes back as the field's default. toString
 * and toByteArray both go through toJSON. Identity rests on rootChunkID alone, so equals and
 * hashCode ignore every other field.
 */
package io.miviVia.content;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.ArrayList;

public final class RootChunk {
    /**
     * These keys are the names under which data is already stored; changing one breaks reading of
     * anything written with the old key.
     */
    private static final String FILE_NAME = "a", FILE_CONTENT_RATING = "b", FILE_TYPE = "c", WHEN_CREATED = "d", LAST_CHANGED = "e", THUMBNAIL_URI = "f", FILE_SIZE = "g", CHUNKS = "h", ROOT_CHUNK_ID = "i";
    private static final String ORIGIN_ID = "j", TO_MY_FEDERATION = "k", WRITE_PERMISSION = "l", EXECUTE_PERMISSION = "m", CREATION_TIME = "n", LAST_MODIFIED_TIME = "o", LAST_ACCESS_TIME = "p";
    public String fileName = "";
    public ContentRating fileContentRating = ContentRating.U;
    public FileType fileType;
    public long fileSize = 0, whenCreated = 0, lastChanged = 0;
    public String thumbnailURI = BodyPart.URI_THUMBNAIL;
    public ArrayList<ChunkContainer> chunkContainers = new ArrayList<>();
    public RootChunkID rootChunkID;
    public EndpointID originID;
    public boolean transferToMyFederation = false, writePermission = true, executePermission = false;
    public long creationTime;
    public long lastModifiedTime;
    public long lastAccessTime;

    /**
     * Creates a fresh RootChunkID; originID stays null and must be set before toJSON, which calls
     * originID.toString().
     */
    public RootChunk() {
        rootChunkID = new RootChunkID();
    }

    public RootChunk(RootChunkID rootChunkID) {
        this.rootChunkID = rootChunkID;
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(FILE_NAME, fileName);
        // The rating is written only when it is not U, and fromJSON keeps U in place when the key
        // is absent; the thumbnail URI below follows the same rule with its default.
        if (!ContentRating.U.equals(fileContentRating)) result.put(FILE_CONTENT_RATING, fileContentRating.name());
        if (fileType != null) result.put(FILE_TYPE, fileType.name());
        result.put(WHEN_CREATED, whenCreated);
        result.put(LAST_CHANGED, lastChanged);
        if (!BodyPart.URI_THUMBNAIL.equals(thumbnailURI)) result.put(THUMBNAIL_URI, thumbnailURI);
        result.put(FILE_SIZE, fileSize);
        JSONArray array = new JSONArray();
        // Each container serialises itself in list order, and fromJSON appends them back in that
        // same order.
        chunkContainers.forEach(chunkContainer -> array.put(chunkContainer.toJSON()));
        result.put(CHUNKS, array);
        result.put(ROOT_CHUNK_ID, rootChunkID.toString());
        result.put(ORIGIN_ID, originID.toString());
        // Only non-default flags are written, so a chunk that allows writing and has nothing else
        // set adds none of these three keys. Times are written only when above zero, so a negative
        // time is left out and reads back as 0.
        if (transferToMyFederation) result.put(TO_MY_FEDERATION, true);
        if (!writePermission) result.put(WRITE_PERMISSION, false);
        if (executePermission) result.put(EXECUTE_PERMISSION, true);
        if (creationTime > 0) result.put(CREATION_TIME, creationTime);
        if (lastAccessTime > 0) result.put(LAST_ACCESS_TIME, lastAccessTime);
        if (lastModifiedTime > 0) result.put(LAST_MODIFIED_TIME, lastModifiedTime);
        return result;
    }

    public byte[] toByteArray() {
        return toJSON().toString(0).getBytes();
    }

    public static RootChunk fromJSON(JSONObject json) {
        // The no-argument constructor assigns a fresh RootChunkID, which the ROOT_CHUNK_ID case
        // replaces when that key is present; keys matched by no case are ignored.
        RootChunk result = new RootChunk();
        json.keySet().forEach(key -> {
            switch (key) {
                case FILE_NAME:
                    result.fileName = json.getString(key);
                    break;
                case FILE_CONTENT_RATING:
                    // A name that matches no enum constant, or a value getString rejects, is
                    // swallowed here, leaving U for the rating and null for the type.
                    try {
                        result.fileContentRating = ContentRating.valueOf(json.getString(key));
                    } catch (Exception e) {
                    }
                    break;
                case FILE_TYPE:
                    try {
                        result.fileType = FileType.valueOf(json.getString(key));
                    } catch (Exception e) {
                    }
                    break;
                case WHEN_CREATED:
                    result.whenCreated = json.getLong(key);
                    break;
                case LAST_CHANGED:
                    result.lastChanged = json.getLong(key);
                    break;
                case THUMBNAIL_URI:
                    result.thumbnailURI = json.getString(key);
                    break;
                case FILE_SIZE:
                    result.fileSize = json.getLong(key);
                    break;
                case CHUNKS:
                    JSONArray array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++)
                        result.chunkContainers.add(ChunkContainer.fromJSON(array.getJSONObject(i)));
                    break;
                case ROOT_CHUNK_ID:
                    result.rootChunkID = RootChunkID.fromString(json.getString(key));
                    break;
                case ORIGIN_ID:
                    result.originID = EndpointID.fromString(json.getString(key));
                    break;
                case TO_MY_FEDERATION:
                    result.transferToMyFederation = json.getBoolean(key);
                    break;
                case WRITE_PERMISSION:
                    result.writePermission = json.getBoolean(key);
                    break;
                case EXECUTE_PERMISSION:
                    result.executePermission = json.getBoolean(key);
                    break;
                case CREATION_TIME:
                    result.creationTime = json.getLong(key);
                    break;
                case LAST_ACCESS_TIME:
                    result.lastAccessTime = json.getLong(key);
                    break;
                case LAST_MODIFIED_TIME:
                    result.lastModifiedTime = json.getLong(key);
                    break;
            }
        });
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RootChunk rootChunk = (RootChunk) o;
        // Two chunks with the same rootChunkID are equal even if their name, size or chunk list
        // differ.
        return rootChunkID.equals(rootChunk.rootChunkID);
    }

    @Override
    public int hashCode() {
        return rootChunkID.hashCode();
    }
}
