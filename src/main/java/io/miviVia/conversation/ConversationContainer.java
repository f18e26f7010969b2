/*
 * Pairs a conversation ID with a time and a left flag, and turns them into JSON and back.
 */
package io.miviVia.conversation;

import io.miviVia.json.JSONObject;

/**
 * Contains a conversationID, a time and whether the conversation was left. Containers are ordered by time.
 */
public class ConversationContainer implements Comparable<ConversationContainer> {
    private static final String CONVERSATION_ID = "a", TIME = "b", LEFT_CONVERSATION = "c";
    public long time;
    public ConversationID conversationID;
    public boolean leftConversation;

    /**
     * Used only by fromJSON, which fills every field.
     */
    private ConversationContainer() {

    }

    public ConversationContainer(ConversationID conversationID, boolean leftConversation, long time) {
        this.conversationID = conversationID;
        this.leftConversation = leftConversation;
        this.time = time;
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(CONVERSATION_ID, conversationID.toJSON());
        result.put(LEFT_CONVERSATION, leftConversation);
        result.put(TIME, time);
        return result;
    }

    /**
     * The ID and time keys are read unconditionally, while a missing left flag defaults to false.
     */
    public static ConversationContainer fromJSON(JSONObject json) {
        ConversationContainer result = new ConversationContainer();
        result.conversationID = ConversationID.fromJSON(json.getJSONObject(CONVERSATION_ID));
        result.time = json.getLong(TIME);
        result.leftConversation = json.optBoolean(LEFT_CONVERSATION, false);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConversationContainer that = (ConversationContainer) o;
        // Equality and hash use only conversationID, so a hash set keeps one container per
        // conversation whatever its time.
        return conversationID.equals(that.conversationID);
    }

    @Override
    public int hashCode() {
        return conversationID.hashCode();
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }

    @Override
    public int compareTo(ConversationContainer o) {
        // Orders by time only, so two containers for different conversations with the same time
        // compare as 0 although they are not equal.
        return Long.compare(time, o.time);
    }
}
