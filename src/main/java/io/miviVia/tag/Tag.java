package io.miviVia.tag;

import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;
import io.miviVia.security.SecurityManager;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * A tag put on a federation, a conversation or a message. A star tag is issued and signed by its owner (e.g. the core)
 * for the federation that holds it. Two tags are the same tag when their type and id match.
 */
public final class Tag {

    private static final String TAG_TYPE = "a";
    private static final String TAG_ID = "b";
    private static final String OWNER_ID = "c";
    private static final String SIGNATURE = "d";
    private static final String TAG_NAME = "e";
    private static final String ATTRIBUTES = "f";

    public final TagType tagType;
    public final TagID tagID;
    public final String tagName;
    public final FederationID ownerID;
    public final Map<String, String> attributes;
    public final byte[] signature;

    private Tag(TagType tagType, TagID tagID, String tagName, FederationID ownerID, Map<String, String> attributes, byte[] signature) {
        this.tagType = tagType;
        this.tagID = tagID;
        this.tagName = tagName;
        this.ownerID = ownerID;
        this.attributes = attributes == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
        this.signature = signature;
    }

    /**
     * Create a star tag granted to a federation, owned and signed by my federation (the core)
     * @param tagID the tag's id
     * @param tagName the tag's name
     * @param federationID the federation that will hold the tag
     * @param attributes the tag's attributes, may be null
     * @return the signed star tag
     */
    public static Tag starTag(TagID tagID, String tagName, FederationID federationID, Map<String, String> attributes) {
        Tag unsigned = new Tag(TagType.star, tagID, tagName, EndpointFactory.getMyFederationID(), attributes, null);
        byte[] signature = SecurityManager.getInstance().signDataWithMyKey(unsigned.getSigningData(federationID));
        return new Tag(TagType.star, tagID, tagName, unsigned.ownerID, attributes, signature);
    }

    /**
     * Create an unsigned star tag, only good as a key, e.g. to delete a star tag
     * @param tagID the tag's id
     * @return the star tag
     */
    public static Tag starTag(TagID tagID) {
        return new Tag(TagType.star, tagID, null, null, null, null);
    }

    public boolean isStarTag() {
        return TagType.star.equals(tagType);
    }

    /**
     * The data the owner signs for the federation that holds this tag
     * @param holderFederationID the federation holding the tag
     * @return the bytes to sign or verify
     */
    public byte[] getSigningData(FederationID holderFederationID) {
        StringBuilder data = new StringBuilder()
                .append(tagType).append('|').append(tagID).append('|').append(tagName).append('|')
                .append(ownerID).append('|').append(holderFederationID);
        new TreeMap<>(attributes).forEach((key, value) -> data.append('|').append(key).append('=').append(value));
        return data.toString().getBytes(StandardCharsets.UTF_8);
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(TAG_TYPE, tagType.name());
        result.put(TAG_ID, tagID.toString());
        if (tagName != null) result.put(TAG_NAME, tagName);
        if (ownerID != null) result.put(OWNER_ID, ownerID.toString());
        if (signature != null) result.put(SIGNATURE, signature);
        if (!attributes.isEmpty()) {
            JSONObject map = new JSONObject();
            attributes.forEach(map::put);
            result.put(ATTRIBUTES, map);
        }
        return result;
    }

    public static Tag fromJSON(JSONObject json) {
        Map<String, String> attributes = new LinkedHashMap<>();
        if (json.containsKey(ATTRIBUTES)) {
            JSONObject map = json.getJSONObject(ATTRIBUTES);
            map.keySet().forEach(key -> attributes.put(key, map.getString(key)));
        }
        return new Tag(
                TagType.valueOf(json.getString(TAG_TYPE)),
                TagID.fromString(json.getString(TAG_ID)),
                json.containsKey(TAG_NAME) ? json.getString(TAG_NAME) : null,
                json.containsKey(OWNER_ID) ? FederationID.fromString(json.getString(OWNER_ID)) : null,
                attributes,
                json.containsKey(SIGNATURE) ? json.getByteArray(SIGNATURE) : null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Tag that = (Tag) o;
        return tagType == that.tagType && Objects.equals(tagID, that.tagID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tagType, tagID);
    }

    @Override
    public String toString() {
        return (isStarTag() ? "*:" : ".:") + (tagName != null ? tagName : "") + " (" + tagID + ")";
    }
}
