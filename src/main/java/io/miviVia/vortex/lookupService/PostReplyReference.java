/*
 * Holds a post ID and an optional parent message ID, and converts them to and from a compact JSON
 * object keyed by single letters.
 */
package io.miviVia.vortex.lookupService;

import io.miviVia.conversation.ConversationID;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageID;

/**
 * The replies to look up in a post: those under parentID, or all of the post's replies when parentID is null.
 */
public final class PostReplyReference {

    /**
     * fromJSON reads back the same short keys that toJSON writes, so the two must change together.
     */
    private static final String POST_ID = "a";
    private static final String PARENT_ID = "b";

    public final ConversationID postID;
    public final MessageID parentID;

    public PostReplyReference(ConversationID postID, MessageID parentID) {
        this.postID = postID;
        this.parentID = parentID;
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(POST_ID, postID.toJSON());
        // The parent key is left out when parentID is null, so fromJSON can restore null just by
        // checking that the key is absent.
        if (parentID != null) {
            result.put(PARENT_ID, parentID.toJSON());
        }
        return result;
    }

    public static PostReplyReference fromJSON(JSONObject json) {
        // A missing key gives a null parentID, which is the all-replies case; a present key must
        // hold an object for MessageID.fromJSON.
        MessageID parentID = json.keySet().contains(PARENT_ID) ? MessageID.fromJSON(json.getJSONObject(PARENT_ID)) : null;
        return new PostReplyReference(ConversationID.fromJSON(json.getJSONObject(POST_ID)), parentID);
    }
}
