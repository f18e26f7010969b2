/*
 * Pairs a conversation with its LifeCyclePolicy and an optional promotion expiry, and computes how
 * many milliseconds remain until the conversation is due, using MiviVia's clock. Instances compare
 * and hash by conversation ID alone, and toJSON and fromJSON round-trip the four fields.
 */
package io.miviVia.policy;

import io.miviVia.MiviVia;
import io.miviVia.conversation.ConversationID;
import io.miviVia.json.JSONObject;

final class DelayedConversationID {
    // JSON
    private static final String LIFE_CYCLE_POLICY = "a";
    private static final String CONVERSATION_ID = "b";
    private static final String LAST_CHANGED = "c";
    private static final String PROMOTION_EXPIRES = "d";


    LifeCyclePolicy lifeCyclePolicy;        // the life cycle policy set for this item
    ConversationID conversationID;                // the item id associated with the policy
    long lastChanged;                       // the last time this policy was updated
    long promotionExpires;                  // when this item should be removed from the index

    private DelayedConversationID() { }

    public DelayedConversationID(ConversationID conversationID, LifeCyclePolicy lifeCyclePolicy, long lastChanged, long promotionExpires) {
        this.conversationID = conversationID;
        this.lifeCyclePolicy = lifeCyclePolicy;
        this.lastChanged = lastChanged;
        this.promotionExpires = promotionExpires;
    }

    /**
     * Zero means there is no promotion, which never expires. Otherwise the promotion counts as
     * expired once the clock reaches promotionExpires, e.g. an expiry of 5000 at now 5000 is
     * already expired.
     */
    public boolean isPromotionExpired() {
        return promotionExpires > 0 && promotionExpires - MiviVia.getSystemCurrentTimeMillis() <= 0;

    }

    /**
     * The policy's death wins when present. A relative death counts from lastChanged, e.g.
     * lastChanged 1000, death 5000, now 4000 gives 2000. An absolute death is a timestamp, e.g.
     * 9000 at now 4000 gives 5000. A null or non-positive absolute death falls through to
     * promotionExpires, and with neither the result is 0. A negative result means the moment has
     * passed.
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
        if (promotionExpires > 0) {
            return promotionExpires - now;
        }
        return 0;
    }

    /**
     * Only conversationID counts, so a set holds one entry per conversation regardless of policy
     * or times.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        DelayedConversationID that = (DelayedConversationID) other;
        return conversationID.equals(that.conversationID);
    }

    @Override
    public int hashCode() {
        return conversationID.hashCode();
    }
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(LIFE_CYCLE_POLICY, lifeCyclePolicy.toJSON());
        result.put(CONVERSATION_ID, conversationID.toJSON());
        result.put(LAST_CHANGED, lastChanged);
        // A zero expiry is omitted and reads back as 0, since the field defaults to it.
        if (promotionExpires > 0) {
            result.put(PROMOTION_EXPIRES, promotionExpires);
        }
        return result;
    }

    /**
     * Starts from the private no-arg constructor; a missing policy or conversation key leaves that
     * field null.
     */
    public static DelayedConversationID fromJSON(JSONObject json) {
        DelayedConversationID result = new DelayedConversationID();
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
                case LAST_CHANGED: {
                    result.lastChanged = json.getLong(key);
                    break;
                }
                case PROMOTION_EXPIRES: {
                    result.promotionExpires = json.getLong(key);
                    break;
                }
            }
        });
        return result;
    }

}
