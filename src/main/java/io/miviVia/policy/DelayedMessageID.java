/*
 * Pairs a message, identified by its conversation and message IDs, with a LifeCyclePolicy and the
 * time it was last changed. It computes the milliseconds remaining until the policy's death using
 * MiviVia's clock. Identity is the conversation and message pair, and toJSON and fromJSON
 * round-trip all four fields.
 */
package io.miviVia.policy;

import io.miviVia.MiviVia;
import io.miviVia.conversation.ConversationID;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageID;

import java.util.Objects;

final class DelayedMessageID {
    //JSON
    private static final String LIFE_CYCLE_POLICY = "a";
    private static final String MESSAGE_ID = "b";
    private static final String LAST_CHANGED = "c";
    private static final String CONVERSATION_ID = "d";



    LifeCyclePolicy lifeCyclePolicy;        // the life cycle policy set for this item
    ConversationID conversationID;       // the conversation the message is stored in
    MessageID messageID;                // the item id associated with the policy
    long lastChanged;                       // the last time this policy was updated

    private DelayedMessageID() { }

    public DelayedMessageID(ConversationID conversationID, MessageID messageID, LifeCyclePolicy lifeCyclePolicy, long lastChanged) {
        this.conversationID = conversationID;
        this.messageID = messageID;
        this.lifeCyclePolicy = lifeCyclePolicy;
        this.lastChanged = lastChanged;
    }

    /**
     * Same rule as DelayedConversationID but with no promotion fallback. A relative death adds to
     * lastChanged, e.g. lastChanged 2000, death 3000, now 4000 gives 1000. An absolute death of
     * 6000 at now 4000 gives 2000. A null or non-positive absolute death returns 0.
     */
    public long getDelay() {
        long now = MiviVia.getSystemCurrentTimeMillis();
        Long death = lifeCyclePolicy.getDeath();
        if (death != null) {
            if (lifeCyclePolicy.isEnableRelativeDeath()) {
                return lastChanged + death - now;
            } else {
                if (death > 0) {
                    return death - now;
                }
            }
        }
        return 0;
    }


    /**
     * Objects.equals tolerates null IDs, so two instances whose IDs are both null are equal;
     * policy and lastChanged are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DelayedMessageID that = (DelayedMessageID) o;
        return Objects.equals(conversationID, that.conversationID)
                && Objects.equals(messageID, that.messageID);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping hash and equality consistent.
        return Objects.hash(conversationID, messageID);
    }

    /**
     * Every field is written unconditionally, including a lastChanged of 0.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(LIFE_CYCLE_POLICY, lifeCyclePolicy.toJSON());
        result.put(CONVERSATION_ID, conversationID.toJSON());
        result.put(MESSAGE_ID, messageID.toJSON());
        result.put(LAST_CHANGED, lastChanged);
        return result;
    }

    /**
     * Keys absent from the JSON leave their fields null or 0, and unknown keys are ignored.
     */
    public static DelayedMessageID fromJSON(JSONObject json) {
        DelayedMessageID result = new DelayedMessageID();
        json.keySet().forEach(key -> {
            switch (key) {
                case LIFE_CYCLE_POLICY: {
                    result.lifeCyclePolicy = LifeCyclePolicy.fromJSON(json.getJSONObject(key));
                    break;
                }
                case CONVERSATION_ID: {
                    result.conversationID = ConversationID.fromJSON(json.getJSONObject(key));
                    break;
                }
                case MESSAGE_ID: {
                    result.messageID = MessageID.fromJSON(json.getJSONObject(key));
                    break;
                }
                case LAST_CHANGED: {
                    result.lastChanged = json.getLong(key);
                    break;
                }
            }
        });
        return result;
    }
}
