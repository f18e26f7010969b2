/*
 * Tracks, per conversation ID, the latest time it was outcast or restored, in two bounded
 * insertion-ordered maps that evict their oldest entries past 10,000 and 1,000 entries.
 * outcastConversation and restoreConversation mirror each other as last-writer-wins updates. An
 * event removes the opposite entry only if it is strictly newer, is rejected if it is older, and
 * then sets or advances its own entry. A single lock guards both maps in every instance method.
 * toJSON and fromJSON convert both maps to and from a JSON object keyed by short names.
 */
package io.miviVia.conversation;

import io.miviVia.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public final class OutcastConversationJournal {

    /**
     * Short JSON keys for the two maps; fromJSON ignores any other key, and a missing key leaves
     * that map empty.
     */
    private final static String OUTCAST_CONVERSATIONS = "a";
    private final static String RESTORED_CONVERSATIONS = "b";

    private final static int MAXIMUM_OUTCAST_CONVERSATIONS = 10_000;
    private final static int MAXIMUM_RESTORED_CONVERSATIONS = 1_000;

    /**
     * Guards both maps together, so a check in one map and the update of the other happen as one
     * step.
     */
    private final ReentrantLock LOCK = new ReentrantLock();

    /**
     * LinkedHashMap calls this after each put; once the map holds 10,001 entries, the oldest
     * inserted one is dropped. Replacing an existing key keeps its original position.
     */
    public final LinkedHashMap<ConversationID, Long> outcastConversations = new LinkedHashMap<ConversationID, Long>(MAXIMUM_OUTCAST_CONVERSATIONS, .75f, false) {
        @Override
        protected boolean removeEldestEntry (final Map.Entry<ConversationID, Long> eldest) {
            return MAXIMUM_OUTCAST_CONVERSATIONS < size();
        }
    };

    public final LinkedHashMap<ConversationID, Long> restoredConversations = new LinkedHashMap<ConversationID, Long>(MAXIMUM_RESTORED_CONVERSATIONS, .75f, false) {
        @Override
        protected boolean removeEldestEntry (final Map.Entry<ConversationID, Long> eldest) {
            return MAXIMUM_RESTORED_CONVERSATIONS < size();
        }
    };

    public OutcastConversationJournal () {}

    /**
     * Copies both maps under the source's lock so they reflect the same moment.
     */
    public OutcastConversationJournal(final OutcastConversationJournal journal) {
        journal.LOCK.lock();
        try {
            outcastConversations.putAll(journal.outcastConversations);
            restoredConversations.putAll(journal.restoredConversations);
        } finally {
            journal.LOCK.unlock();
        }

    }

    /**
     * Both maps are read under one hold of the lock, so the two JSON objects describe the same
     * state.
     */
    public JSONObject toJSON () {
        final JSONObject result = new JSONObject();

        final JSONObject outcastMap = new JSONObject();
        final JSONObject restoredMap = new JSONObject();
        LOCK.lock();
        try {
            outcastConversations.forEach((key, value) -> outcastMap.put(key.toString(), value));
            restoredConversations.forEach((key, value) -> restoredMap.put(key.toString(), value));
        } finally {
            LOCK.unlock();
        }
        result.put(OUTCAST_CONVERSATIONS, outcastMap);
        result.put(RESTORED_CONVERSATIONS, restoredMap);

        return result;
    }

    /**
     * No lock is taken because the new journal is local until returned; entries beyond a map's cap
     * drop the oldest ones loaded.
     */
    public static OutcastConversationJournal fromJSON (final JSONObject json) {
        final OutcastConversationJournal result = new OutcastConversationJournal();

        json.keySet().forEach(key -> {
            switch (key) {
                case OUTCAST_CONVERSATIONS: {
                    final JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(conversationIDString -> result.outcastConversations.put(ConversationID.fromString(conversationIDString), map.getLong(conversationIDString)));
                    break;
                }

                case RESTORED_CONVERSATIONS: {
                    final JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(conversationIDString -> result.restoredConversations.put(ConversationID.fromString(conversationIDString), map.getLong(conversationIDString)));
                    break;
                }
            }
        });

        return result;
    }

    public boolean outcastConversation(final ConversationID conversationID, final long lastChanged) {
        try {
            LOCK.lock();
            Long currentTime = restoredConversations.get(conversationID);

            if (currentTime != null) {

                // A tie with the restore time removes nothing and falls through, so after a
                // restore at 50, an outcast at 50 leaves both maps holding the ID.
                if (lastChanged > currentTime) {
                    // Accept the challenge of outcasting after restoring.
                    restoredConversations.remove(conversationID);
                } else if (lastChanged < currentTime) {
                    // An event prior to the last restore time has occurred.
                    return false;
                }
            }

            // Example: an outcast at 40 and then one at 60 returns true and stores 60; a second
            // call at 60, or one at 30, returns false.
            currentTime = outcastConversations.get(conversationID);

            if (currentTime != null) {

                // The conversation is already outcast, so only a more recent
                // outcast operation updates its time.
                if (lastChanged > currentTime) {
                    // Update to the latest time (potential conflict resolution).
                    outcastConversations.put(conversationID, lastChanged);
                    return true;
                } else if (lastChanged < currentTime) {
                    // A more recent outcast operation has occurred.
                    return false;
                } else {
                    // No conflicts and no net gain.
                    return false;
                }
            } else {
                outcastConversations.put(conversationID, lastChanged);
                return true;
            }
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Mirror of outcastConversation with the maps swapped: a newer restore removes the outcast
     * entry, an older one is rejected, and a tie keeps it.
     */
    public boolean restoreConversation(final ConversationID conversationID, final long lastChanged) {
        try {
            LOCK.lock();

            Long currentTime = outcastConversations.get(conversationID);

            if (currentTime != null) {

                if (lastChanged > currentTime) {
                    // Accept the challenge of restoring a previously outcast
                    // only if a more recent action has occurred.
                    outcastConversations.remove(conversationID);
                } else if (lastChanged < currentTime) {
                    // A more recent outcast operation has occurred.
                    return false;
                }
            }

            currentTime = restoredConversations.get(conversationID);

            if (currentTime != null) {

                // The conversation is already restored, so only a more recent
                // restore operation updates its time.
                if (lastChanged > currentTime) {
                    restoredConversations.put(conversationID, lastChanged);
                    return true;
                } else if (lastChanged < currentTime) {
                    // A more recent restore operation has occurred.
                    return false;
                } else {
                    // No conflicts and no net gain.
                    return false;
                }
            }

            // Reached when no restore was recorded; returns true even if a tied outcast entry
            // remains.
            restoredConversations.put(conversationID, lastChanged);
            return true;
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Returns a copy in insertion order, so later changes to the journal do not affect it.
     */
    public Set<ConversationID> getOutcastConversationIDs () {
        LOCK.lock();
        try {
            return new LinkedHashSet<>(outcastConversations.keySet());
        } finally {
            LOCK.unlock();
        }
    }

    public Set<ConversationID> getRestoredConversationIDs () {
        LOCK.lock();
        try {
            return new LinkedHashSet<>(restoredConversations.keySet());
        } finally {
            LOCK.unlock();
        }
    }

    public boolean isOutcast (final ConversationID conversationID) {
        LOCK.lock();
        try {
            return outcastConversations.containsKey(conversationID);
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Counts outcast conversations only; restored entries are not included.
     */
    public long size () {
        LOCK.lock();
        try {
            return outcastConversations.size();
        } finally {
            LOCK.unlock();
        }
    }

}
