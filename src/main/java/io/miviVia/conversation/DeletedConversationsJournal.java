/*
 * Keeps a bounded, insertion-ordered record of conversations the user deleted or left. Each entry
 * is a ConversationContainer carrying a leftConversation flag and a time. Recording a delete or a
 * leave replaces any earlier entry for that ID and, outside test mode, rewrites the whole journal
 * to the secure file deletedConversations. Queries split entries by the flag, and
 * recordJoinedConversation clears an entry only when the join is not older than the recorded
 * event. One reentrant lock guards the map, so the nested calls from the record methods into
 * addContainer, saveJournal and toJSON do not block themselves.
 */
package io.miviVia.conversation;

import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public final class DeletedConversationsJournal {

    /**
     * Capacity of the journal, fixed once at class load: 10,000 entries when this endpoint reports
     * isMCP, otherwise 64.
     */
    private final static int MAXIMUM_DELETED_CONVERSATIONS = EndpointFactory.getMyEndpoint().isMCP() ? 10_000 : 64;

    /**
     * Reentrant, so a thread already holding it can lock it again, as recordDeletedConversation
     * does when it calls addContainer and then toJSON.
     */
    private final ReentrantLock LOCK = new ReentrantLock();

    /**
     * Map of conversation IDs to conversation container. Since it is an insertion ordered LinkedHashMap, the
     * eldest entries are dropped once the maximum size is exceeded.
     */
    public final LinkedHashMap<ConversationID, ConversationContainer> conversationIDToContainerMap = new LinkedHashMap<ConversationID, ConversationContainer>(MAXIMUM_DELETED_CONVERSATIONS, .75f, false) {

        // LinkedHashMap calls this after each put, and returning true drops the oldest inserted
        // entry. With a cap of 64, adding a 65th distinct ID evicts the first one, while replacing
        // an existing key keeps its original position.
        @Override
        protected boolean removeEldestEntry(final Map.Entry<ConversationID, ConversationContainer> eldest) {
            return MAXIMUM_DELETED_CONVERSATIONS < size();
        }

    };

    /**
     * When true, addContainer skips writing the journal to the secure file.
     */
    private final boolean testMode;

    public DeletedConversationsJournal () {
        testMode = false;
    }

    public DeletedConversationsJournal (final boolean testMode) {
        this.testMode = testMode;
    }

    /**
     * Copies the source map while holding the source's lock, so the copy is a consistent snapshot;
     * the copy is never in test mode.
     */
    DeletedConversationsJournal (final DeletedConversationsJournal deletedConversationsJournal) {
        try {
            deletedConversationsJournal.LOCK.lock();
            testMode = false;
            conversationIDToContainerMap.putAll(deletedConversationsJournal.conversationIDToContainerMap);
        } finally {
            deletedConversationsJournal.LOCK.unlock();
        }
    }

    /**
     * Entries appear in map insertion order, oldest first, each serialized by its container.
     */
    public JSONArray toJSON () {
        final JSONArray result = new JSONArray();

        try {
            LOCK.lock();
            conversationIDToContainerMap.forEach((conversationID, container) -> result.put(container.toJSON()));
        } finally {
            LOCK.unlock();
        }


        return result;
    }

    /**
     * Rebuilds a non-test journal from serialized containers. A later element with the same ID
     * replaces an earlier one, and an array longer than the cap keeps only its last entries. No
     * lock is taken because the result is local until returned.
     */
    public static DeletedConversationsJournal fromJSON (final JSONArray json) {
        DeletedConversationsJournal result = new DeletedConversationsJournal();

        for (int i = 0; i < json.length(); i++) {
            final ConversationContainer conversationContainer = ConversationContainer.fromJSON(json.getJSONObject(i));
            result.conversationIDToContainerMap.put(conversationContainer.conversationID, conversationContainer);
        }

        return result;
    }

    /**
     * Returns a fresh set of the deleted containers, that is, those whose leftConversation flag is
     * false.
     */
    public HashSet<ConversationContainer> getDeleteConversationContainers () {
        try {
            LOCK.lock();
            final HashSet<ConversationContainer> result = new HashSet<>();
            conversationIDToContainerMap.values().forEach(container -> {
                if (!container.leftConversation) {
                    result.add(container);
                }
            });
            return result;
        } finally {
            LOCK.unlock();
        }
    }

    public HashSet<ConversationContainer> getLeftConversationContainers () {
        try {
            LOCK.lock();
            final HashSet<ConversationContainer> result = new HashSet<>();
            conversationIDToContainerMap.values().forEach(container -> {
                if (container.leftConversation) {
                    result.add(container);
                }
            });
            return result;
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Maps each deleted conversation ID to its recorded time, built as a new map under the lock.
     */
    public HashMap<ConversationID, Long> getDeletedConversations () {
        try {
            LOCK.lock();
            final HashMap<ConversationID, Long> result = new HashMap<>();
            conversationIDToContainerMap.values().forEach(container -> {
                if (!container.leftConversation) {
                    result.put(container.conversationID, container.time);
                }
            });
            return result;
        } finally {
            LOCK.unlock();
        }
    }

    public HashMap<ConversationID, Long> getLeftConversations () {
        try {
            LOCK.lock();
            final HashMap<ConversationID, Long> result = new HashMap<>();
            conversationIDToContainerMap.values().forEach(container -> {
                if (container.leftConversation) {
                    result.put(container.conversationID, container.time);
                }
            });
            return result;
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * The put replaces any existing container for the ID, so a leave overwrites an earlier delete
     * and vice versa, and the entry keeps its old eviction position.
     */
    private void addContainer (final ConversationContainer conversationContainer) {
        try {
            LOCK.lock();
            conversationIDToContainerMap.put(conversationContainer.conversationID, conversationContainer);

            if (!testMode) {
                saveJournal();
            }
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Writes the full current journal as JSON; callers hold the lock, so the snapshot cannot
     * change between serialization and save.
     */
    private void saveJournal () {
        final SecureFile secureFile = SecureFileSystem.getSecureFile("deletedConversations");
        secureFile.putJSON(toJSON());
        secureFile.save();
    }

    public void recordDeletedConversation (final ConversationID conversationID, final long time) {
        try {
            LOCK.lock();
            addContainer(new ConversationContainer(conversationID, false, time));
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * False both when the ID is absent and when its entry records a leave rather than a delete.
     */
    public boolean isDeleted (final ConversationID conversationID) {
        try {
            LOCK.lock();
            final ConversationContainer conversationContainer = conversationIDToContainerMap.get(conversationID);

            if (conversationContainer == null) {
                return false;
            }

            return !conversationContainer.leftConversation;

        } finally {
            LOCK.unlock();
        }
    }

    public boolean isLeft (final ConversationID conversationID) {
        try {
            LOCK.lock();
            final ConversationContainer conversationContainer = conversationIDToContainerMap.get(conversationID);

            if (conversationContainer == null) {
                return false;
            }

            return conversationContainer.leftConversation;

        } finally {
            LOCK.unlock();
        }
    }

    public boolean isDeletedOrLeft (final ConversationID conversationID) {
        try {
            LOCK.lock();
            return conversationIDToContainerMap.containsKey(conversationID);
        } finally {
            LOCK.unlock();
        }
    }

    public void recordLeftConversation (final ConversationID conversationID, final long time) {
        try {
            LOCK.lock();
            addContainer(new ConversationContainer(conversationID, true, time));
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Record the conversation joined or rejoined by the user.
     *
     * @param conversationID The conversation ID that is subject to be rejoined.
     * @param when The time in which the user re-joined the conversation.
     * @return True if it is safe to join conversation ~or~
     * false if the conversation was deleted or left after the given time.
     */
    public boolean recordJoinedConversation (final ConversationID conversationID, final long when) {
        try {
            LOCK.lock();
            final ConversationContainer conversationContainer = conversationIDToContainerMap.get(conversationID);

            // No delete or leave is recorded, so joining is allowed without touching the journal.
            if (conversationContainer == null) {
                return true;
            }

            // Prevent conversations from being resurrected (re-joined) unless
            // a more recent event occurs to justify resurrecting a previously
            // left or deleted conversation.
            if (when < conversationContainer.time) {
                return false;
            }

            // A join at or after the recorded time clears the entry and persists the change. For
            // example, with a delete recorded at 100, a join at 99 returns false and keeps the
            // entry, while a join at 100 removes it.
            conversationIDToContainerMap.remove(conversationID);
            saveJournal();
            return true;
        } finally {
            LOCK.unlock();
        }
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }
}
