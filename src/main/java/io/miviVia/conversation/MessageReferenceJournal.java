package io.miviVia.conversation;

import io.miviVia.MiviVia;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.message.Message;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Tracks each message ID as active or deleted with the time of its last accepted change, so that
 * conflicting changes are resolved by time. It also keeps a parent/child tree of the active
 * messages.
 */
public final class MessageReferenceJournal {

    /**
     * These short keys are the persisted JSON field names; renaming them stops fromJSON from
     * reading journals that were already saved.
     */
    private final static String ACTIVE_MESSAGE_REFERENCES = "a";
    private final static String DELETED_MESSAGE_REFERENCES = "b";
    private final static String PARENT_TO_CHILDREN_MAP = "c";

    /**
     * If using an MCP we track more deleted messages than a regular
     * endpoint.
     */
    private final static int MAXIMUM_DELETED_MESSAGES = EndpointType.mcp.equals(MiviVia.getEndpointType()) ? 1_000 : 200;

    private final ReentrantLock LOCK = new ReentrantLock();

    public final ConcurrentMap<MessageID, Long> activeMessageReferences = new ConcurrentHashMap<>();

    /**
     * Must only be read or written while holding LOCK, since a LinkedHashMap is not thread-safe.
     * When a deletion record is evicted after the cap of 1,000 or 200, an older add for that ID is
     * no longer blocked.
     */
    public final LinkedHashMap<MessageID, Long> deletedMessageReferences = new LinkedHashMap<MessageID, Long>(MAXIMUM_DELETED_MESSAGES, .75f, false) {
        @Override
        protected boolean removeEldestEntry (final Map.Entry<MessageID, Long> eldest) {
            return MAXIMUM_DELETED_MESSAGES < size();
        }
    };

    /**
     * This map tracks the children message IDs of each parent message ID.
     */
    public final ConcurrentMap<MessageID, Set<MessageID>> parentToChildrenMap = new ConcurrentHashMap<>();

    /**
     * Reverse lookup map from child to parent.
     */
    public final ConcurrentMap<MessageID, MessageID> childToParentMap = new ConcurrentHashMap<>();

    /**
     * Filled by deleteMessageReference so that getParentOf still answers after a message is
     * deleted. It is neither written by toJSON nor copied by the copy constructor.
     */
    public final ConcurrentMap<MessageID, MessageID> recentlyDeletedMessageToParentMap = new ConcurrentHashMap<>();

    public MessageReferenceJournal () {
    }

    /**
     * Returns -1 for a message that is not active, 0 for a root, and 1 for a direct child of a
     * root. The loop ends only if the parent chain contains no cycle.
     */
    public long getDepth (final MessageID messageID) {
        long depth = -1;

        if (activeMessageReferences.containsKey(messageID)) {
            MessageID parentMessageID = messageID;
            do {
                parentMessageID = childToParentMap.get(parentMessageID);
                depth += 1;
            } while (parentMessageID != null);
        }

        return depth;
    }

    /**
     * Only the deleted map needs the source lock; the other maps are concurrent. Each child set is
     * copied into a new set, so later changes to either journal do not affect the other.
     */
    public MessageReferenceJournal (final MessageReferenceJournal journal) {

        if (journal != null) {
            activeMessageReferences.putAll(journal.activeMessageReferences);
            journal.LOCK.lock();
            try {
                deletedMessageReferences.putAll(journal.deletedMessageReferences);
            } finally {
                journal.LOCK.unlock();
            }
            journal.parentToChildrenMap.forEach((parent, children) -> {
                final Set<MessageID> set = ConcurrentHashMap.newKeySet();
                set.addAll(children);
                parentToChildrenMap.put(parent, set);
            });
            childToParentMap.putAll(journal.childToParentMap);
        }
    }

    /**
     * childToParentMap is not written, because fromJSON rebuilds it from the parent-to-children
     * map.
     */
    public JSONObject toJSON () {
        final JSONObject result = new JSONObject();

        final JSONObject activityMap = new JSONObject();
        activeMessageReferences.forEach((messageID, when) -> activityMap.put(messageID.toString(), when));
        result.put(ACTIVE_MESSAGE_REFERENCES, activityMap);

        final JSONObject deletedMap = new JSONObject();
        LOCK.lock();
        try {
            deletedMessageReferences.forEach((messageID, when) -> deletedMap.put(messageID.toString(), when));
        } finally {
            LOCK.unlock();
        }
        result.put(DELETED_MESSAGE_REFERENCES, deletedMap);

        final JSONObject parentMap = new JSONObject();
        parentToChildrenMap.forEach((parentMessageID, set) -> {
            final JSONArray array = new JSONArray();
            set.forEach(messageID -> array.put(messageID.toJSON()));
            parentMap.put(parentMessageID.toString(), array);
        });

        result.put(PARENT_TO_CHILDREN_MAP, parentMap);

        return result;
    }

    /**
     * Unknown keys are ignored. Active and deleted entries are loaded without checking them
     * against each other. Deleted entries beyond the cap are evicted while loading.
     */
    public static MessageReferenceJournal fromJSON (final JSONObject json) {
        final MessageReferenceJournal result = new MessageReferenceJournal();

        json.keySet().forEach(key -> {
            switch (key) {
                case ACTIVE_MESSAGE_REFERENCES: {
                    final JSONObject map = json.getJSONObject(key);
                    // Keys are parsed as JSON object text, so toJSON's messageID.toString() must
                    // produce text that MessageID.fromJSON can read back.
                    map.keySet().forEach(k2 -> result.activeMessageReferences.put(MessageID.fromJSON(new JSONObject(k2)), map.getLong(k2)));
                    break;
                }

                case DELETED_MESSAGE_REFERENCES: {
                    final JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(k2 -> result.deletedMessageReferences.put(MessageID.fromJSON(new JSONObject(k2)), map.getLong(k2)));
                    break;
                }

                case PARENT_TO_CHILDREN_MAP: {
                    final JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(k2 -> {
                        final JSONArray array = map.getJSONArray(k2);
                        final Set<MessageID> set = ConcurrentHashMap.newKeySet();
                        final MessageID parentMessageID = MessageID.fromString(k2);

                        for (int i = 0; i < array.length(); i++) {
                            final MessageID childMessageID = MessageID.fromJSON(array.getJSONObject(i));
                            set.add(childMessageID);
                            result.childToParentMap.put(childMessageID, parentMessageID);
                        }
                        result.parentToChildrenMap.put(parentMessageID, set);
                    });
                    break;
                }
            }
        });

        return result;
    }

    /**
     * Only the two timestamp maps are checked; parent and child links are not considered.
     */
    public boolean isEmpty () {
        return activeMessageReferences.isEmpty() && deletedMessageReferences.isEmpty();
    }

    /**
     * Unlinking first guarantees that a child has at most one parent. A null parent leaves the
     * message as a root.
     */
    private void linkMessage (final MessageID parentMessageID, final MessageID childMessageID) {
        unlinkMessage(childMessageID);

        if (parentMessageID != null) {
            childToParentMap.put(childMessageID, parentMessageID);

            parentToChildrenMap
                    .computeIfAbsent(parentMessageID, k -> ConcurrentHashMap.newKeySet())
                    .add(childMessageID);
        }
    }

    /**
     * This method removes the child message ID from the parent message ID link
     * in the message references journal.
     * @param childMessageID Null or a message ID.
     */
    private void unlinkMessage (final MessageID childMessageID) {
        // Attempt at removing the link the child message ID to its parent.
        final MessageID parentMessageID = childToParentMap.get(childMessageID);

        if (parentMessageID != null) {
            childToParentMap.remove(childMessageID);

            // Removing the set once it is empty keeps hasChildren, which only checks whether the
            // key exists, accurate.
            parentToChildrenMap.computeIfPresent(parentMessageID,
                    (parent, children) -> {
                        children.remove(childMessageID);
                        if (children.isEmpty()) {
                            return null;
                        } else {
                            return children;
                        }
                    });
        }
    }

    /**
     * Adds a message reference to the message references journal as long as a
     * more recent deletion does not exist for the same message.
     *
     * @param parentMessageID A null or a message ID of an existing active message.
     * @param childMessageID A message ID of the message being added.
     * @param when The time in which the addition occurred.
     * @return True if the message was added, restored or its time was updated
     * to a more recent one.
     */
    public boolean addMessageReference (final MessageID parentMessageID, final MessageID childMessageID, final long when) {
        try {
            LOCK.lock();

            // Drop invalid patterns.
            if (parentMessageID != null && !activeMessageReferences.containsKey(parentMessageID)) {
                // A parent that is unknown or deleted rejects the child, even when the child's own
                // time would win.
                return false;
            }

            // If the add time equals the deletion time, the deletion record stays and the active
            // check below still runs.
            Long currentTime = deletedMessageReferences.get(childMessageID);

            if (currentTime != null) {

                // Only remove the deleted message reference if the active
                // message reference time is greater than the deleted message
                // reference time. This allows a previously deleted message,
                // by virtue of an intentional deletion, to be  resurrected
                // from the delete pile of messages.
                if (when > currentTime) {
                    // Accept the challenge of resurrection.
                    deletedMessageReferences.remove(childMessageID);
                } else if (when < currentTime) {
                    // A more recent deletion has occurred.
                    return false;
                }
            }

            currentTime = activeMessageReferences.get(childMessageID);

            if (currentTime != null) {

                // The message is already referenced, so only a more recent
                // addition updates its time and link.
                if (when > currentTime) {
                    // Update to the latest time (potential conflict resolution).
                    activeMessageReferences.put(childMessageID, when);
                    // A newer add can move the message under a different parent, or make it a
                    // root.
                    linkMessage(parentMessageID, childMessageID);
                    return true;
                } else if (when < currentTime) {
                    // A more recent addition has occurred.
                    return false;
                } else {
                    // No conflicts and no net gain.
                    return false;
                }
            } else {
                activeMessageReferences.put(childMessageID, when);
                linkMessage(parentMessageID, childMessageID);
                return true;
            }
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Recursively gets the children of a parent message ID, including the
     * parent of course.
     * @param messageID A message ID.
     * @param listOfChildren A non-null list to populate.
     */
    public void recursivelyGetChildrenOf(final MessageID messageID,
                                         final List<MessageID> listOfChildren) {
        // Pre-order traversal with the starting message first. Nothing guards against a cycle in
        // the tree.
        listOfChildren.add(messageID);

        if (hasChildren(messageID)) {
            getChildrenOf(messageID).forEach(child -> recursivelyGetChildrenOf(child, listOfChildren));
        }
    }

    /**
     * Moves a message reference and its descendants from the active message
     * references to the deleted message references.
     *
     * @param childMessageID A message ID of the message being deleted.
     * @param when The time in which the deletion occurred.
     * @return A list of deleted items. If an empty list is returned it means
     * that the delete request should be aborted.
     */
    public List<MessageID> deleteMessageReference (final MessageID childMessageID, final long when) {
        try {
            LOCK.lock();

            final List<MessageID> result = new ArrayList<>();

            Long currentTime = activeMessageReferences.get(childMessageID);

            // A deletion whose time equals the add time goes ahead.
            if (currentTime != null) {

                // Only delete if the deletion is not older than the time at
                // which the message was added.
                if (when < currentTime) {
                    // A more recent addition has occurred.
                    return result;
                }
            }

            // For a message that is already deleted, only its own time is updated; its former
            // descendants are left as they are.
            currentTime = deletedMessageReferences.get(childMessageID);

            if (currentTime != null) {

                // The message is already deleted, so only a more recent
                // deletion updates its deletion time.
                if (when > currentTime) {
                    deletedMessageReferences.put(childMessageID, when);
                    result.add(childMessageID);
                    return result;
                } else if (when < currentTime) {
                    // A more recent deletion has occurred.
                    return result;
                } else {
                    // No conflicts and no net gain.
                    return result;
                }
            }

            // An ID that is neither active nor deleted still falls through to here and gets a
            // deletion record. It then blocks any later add with an earlier time.
            recursivelyGetChildrenOf(childMessageID, result);

            // The whole subtree is collected before any unlinking, so the traversal sees the
            // intact tree. getParentOf has to run before unlinkMessage, which removes the link it
            // reads.
            result.forEach(messageID -> {
                activeMessageReferences.remove(messageID);
                MessageID parentMessageID = getParentOf(messageID);

                if (parentMessageID != null) {
                    recentlyDeletedMessageToParentMap.put(messageID, parentMessageID);
                }

                unlinkMessage(messageID);
                deletedMessageReferences.put(messageID, when);

            });

            return result;
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Adds a set of message references to the message references journal
     * on a single parent.
     * @param parentMessageID A null or a message ID of an existing active message.
     * @param childrenMessageIDs A list of children message IDs.
     * @param time The time in which the addition occurred.
     * @return True if any of the messages were added, restored or updated.
     */
    public boolean addMessageReferences (final MessageID parentMessageID,
                                         final List<MessageID> childrenMessageIDs,
                                         final long time) {
        // The non-short-circuit | together with reduce ensures every child is attempted, even
        // after one has already returned true.
        return childrenMessageIDs.stream()
                .map(childMessageID -> addMessageReference(parentMessageID, childMessageID, time))
                .reduce(false, (accumulator, item) -> accumulator | item);
    }

    /**
     * Deletes a set of message references from the message references journal.
     * @param childrenMessageIDs A list of children message IDs.
     * @param time The time at which the deletions occurred.
     * @return A list of deleted messages (possibly with duplicates). If an empty
     * collection was returned the deletion must be aborted.
     */
    public List<MessageID> deleteMessageReferences (final List<MessageID> childrenMessageIDs, final long time) {
        final List<MessageID> result = new ArrayList<>();
        childrenMessageIDs.forEach(child -> result.addAll(deleteMessageReference(child, time)));
        return  result;
    }

    public boolean referencesMessage (final MessageID messageID) {
        return activeMessageReferences.containsKey(messageID);
    }

    /**
     * Only active messages are considered; deleted ones are never returned.
     */
    public List<MessageID> getMessagesOwnedBy (final FederationID subscriberID) {
        final ArrayList<MessageID> result = new ArrayList<>();
        activeMessageReferences.forEach((messageID, when) -> {
            if (messageID.isOwner(subscriberID)) {
                result.add(messageID);
            }
        });

        return result;
    }

    public long getTotalActiveMessages () {
        return activeMessageReferences.size();
    }

    /**
     * Returns the set of message references without a parent.
     * @return A non-null list of message references.
     */
    public List<MessageID> getRootMessageReferences () {
        // A root is an active message that has no parent link. Reads the concurrent maps without
        // LOCK, so the result may mix states during a concurrent change.
        final Set<MessageID> set = new HashSet<>(activeMessageReferences.keySet());
        set.removeAll(childToParentMap.keySet());
        return new ArrayList<>(set);
    }

    public List<MessageID> getAllMessageReferences () {
        return new ArrayList<>(activeMessageReferences.keySet());
    }

    /**
     * Gets the children of the specified parent message.
     * @param parentMessageID A non-null message ID (valid or invalid).
     * @return List of children.
     */
    public List<MessageID> getChildrenOf (final MessageID parentMessageID) {
        final Set<MessageID> set = parentToChildrenMap.get(parentMessageID);
        if (set != null) {
            return new ArrayList<>(set);
        }

        return new ArrayList<>();
    }

    /**
     * Unlike recursivelyGetChildrenOf, the starting message itself is left out of the result.
     */
    public List<MessageID> getDescendantsOf(final MessageID parentMessageID) {
        final List<MessageID> descendants = new ArrayList<>();
        recurseDescendants(parentMessageID, descendants);
        return descendants;
    }

    private void recurseDescendants(final MessageID parentMessageID, final List<MessageID> descendants) {
        getChildrenOf(parentMessageID).forEach(messageID -> {
            descendants.add(messageID);
            recurseDescendants(messageID, descendants);
        });
    }

    /**
     * Gets the parent message ID of a child message ID.
     * @param childMessageID A message ID.
     * @return Gets the parent message ID.
     */
    public MessageID getParentOf (final MessageID childMessageID) {
        // Falls back to the parent a message had when it was deleted.
        final MessageID parentMessageID = childToParentMap.get(childMessageID);
        if (parentMessageID == null) {
            return recentlyDeletedMessageToParentMap.get(childMessageID);
        } else {
            return parentMessageID;
        }
    }

    /**
     * Obtains the total number of children attached to the specified parent
     * message.
     * @param parentMessageID A non-null message ID (valid or invalid).
     * @return The total children of the specified parent message.
     */
    public long getTotalChildrenOf(final MessageID parentMessageID) {
        final Set<MessageID> set = parentToChildrenMap.get(parentMessageID);
        if (set != null) {
            return set.size();
        }

        return 0;
    }

    /**
     * Relies on unlinkMessage removing empty sets, so a parent whose children were all removed
     * returns false.
     */
    public boolean hasChildren(final MessageID parentMessageID) {
        return parentToChildrenMap.containsKey(parentMessageID);
    }

    /**
     * IDs for which MessageFactory returns null are skipped, so the result can be shorter than the
     * number of root references.
     */
    public List<Message> getRootMessages () {
        final ArrayList<Message> result = new ArrayList<>();
        getRootMessageReferences().forEach(messageID -> {
            final Message message = MessageFactory.getMessage(messageID);
            if (message != null) {
                result.add(message);
            }
        });

        return result;
    }

    public List<Message> getAllActiveMessages () {
        final ArrayList<Message> result = new ArrayList<>();
        activeMessageReferences.forEach((messageID, when) -> {
            final Message message = MessageFactory.getMessage(messageID);
            if (message != null) {
                result.add(message);
            }
        });

        return result;
    }

    @Override
    public String toString () {
        return "MessageReferenceJournal{" +
                "activeMessageReferences=" + activeMessageReferences +
                ", deletedMessageReferences=" + deletedMessageReferences +
                ", parentToChildrenMap=" + parentToChildrenMap +
                ", childToParentMap=" + childToParentMap +
                '}';
    }
}
