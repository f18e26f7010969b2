/*
 * Keeps a record of tag additions and deletions, each stamped with a time, in which the newer
 * change wins. addTag and deleteTag compare a change's time with both maps under one lock, move
 * the tag between the active and deleted maps, and report whether anything changed.
 * applyJournalFrom replays another journal through them, and toJSON/fromJSON carry both maps with
 * their times.
 */
package io.miviVia.tag;

import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This journal holds the active tags and the deleted tags, each with the time of the latest change; the newest change wins.
 */
public final class TagJournal {

    private static final String ACTIVE_TAG_REFERENCES = "a";
    private static final String DELETED_TAG_REFERENCES = "b";
    private static final String TAG = "a";
    private static final String WHEN = "b";

    /**
     * Once there are more than 200 deletions, the deletion inserted earliest is evicted. After
     * that, an older addition of that tag is no longer rejected.
     */
    private static final int MAXIMUM_DELETED_TAGS = 200;

    /**
     * Taken by addTag and deleteTag so that checks and updates across both maps form one step; the
     * query methods do not take it.
     */
    private final ReentrantLock LOCK = new ReentrantLock();

    public final Map<Tag, Long> activeTagReferences = new ConcurrentHashMap<>();

    /**
     * Eviction follows insertion order (accessOrder false); overwriting an existing key keeps its
     * place.
     */
    public final Map<Tag, Long> deletedTagReferences = Collections.synchronizedMap(new LinkedHashMap<Tag, Long>(MAXIMUM_DELETED_TAGS, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Tag, Long> eldest) {
            return MAXIMUM_DELETED_TAGS < size();
        }
    });

    public TagJournal() {
    }

    public TagJournal(TagJournal other) {
        applyJournalFrom(other);
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(ACTIVE_TAG_REFERENCES, toJSONArray(activeTagReferences));
        // Iterating a Collections.synchronizedMap needs the map's own monitor; the
        // ConcurrentHashMap of active tags is iterated without one.
        synchronized (deletedTagReferences) {
            result.put(DELETED_TAG_REFERENCES, toJSONArray(deletedTagReferences));
        }
        return result;
    }

    private static JSONArray toJSONArray(Map<Tag, Long> map) {
        JSONArray array = new JSONArray();
        map.forEach((tag, when) -> array.put(new JSONObject().put(TAG, tag.toJSON()).put(WHEN, (long) when)));
        return array;
    }

    public static TagJournal fromJSON(JSONObject json) {
        TagJournal result = new TagJournal();
        // Unknown keys are ignored and a missing key leaves that map empty. Entries are put
        // straight into the maps, bypassing the time rules of addTag and deleteTag.
        json.keySet().forEach(key -> {
            switch (key) {
                case ACTIVE_TAG_REFERENCES:
                    fromJSONArray(json.getJSONArray(key), result.activeTagReferences);
                    break;
                case DELETED_TAG_REFERENCES:
                    fromJSONArray(json.getJSONArray(key), result.deletedTagReferences);
                    break;
            }
        });
        return result;
    }

    private static void fromJSONArray(JSONArray array, Map<Tag, Long> map) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            map.put(Tag.fromJSON(entry.getJSONObject(TAG)), entry.getLong(WHEN));
        }
    }

    public boolean addTags(List<Tag> tags, long when) {
        // reduce consumes the whole stream, so every tag is applied; the result is true if any one
        // of them changed the journal.
        return tags.stream().map(tag -> addTag(tag, when)).reduce(false, (accumulator, item) -> accumulator | item);
    }

    public boolean addTag(Tag tag, long when) {
        try {
            LOCK.lock();
            Long deleted = deletedTagReferences.get(tag);
            if (deleted != null) {
                // Only a strictly newer deletion blocks the addition. Example: deleted at 100,
                // added at 100 → the deletion is dropped and the tag is active at 100.
                if (deleted > when) {
                    return false;
                }
                deletedTagReferences.remove(tag);
            }
            Long active = activeTagReferences.get(tag);
            if (active != null && active >= when) {
                return false;
            }
            activeTagReferences.remove(tag); // keep the newest version of the tag as the key
            activeTagReferences.put(tag, when);
            return true;
        } finally {
            LOCK.unlock();
        }
    }

    public boolean deleteTag(Tag tag, long when) {
        try {
            LOCK.lock();
            Long active = activeTagReferences.get(tag);
            if (active != null) {
                // Only a strictly newer addition blocks the deletion, so on equal times the delete
                // wins here.
                if (active > when) {
                    return false;
                }
                activeTagReferences.remove(tag);
            }
            Long deleted = deletedTagReferences.get(tag);
            if (deleted != null && deleted >= when) {
                // A recorded deletion at least as new keeps its time; the call still reports true
                // if it just removed an active entry.
                return active != null;
            }
            deletedTagReferences.put(tag, when);
            return true;
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Merge another journal into this one, the newest change of each tag wins
     * @param other the journal to merge
     */
    public void applyJournalFrom(TagJournal other) {
        if (other == null) return;
        // Each entry goes through addTag or deleteTag with its recorded time, so anything older
        // than what this journal holds is ignored.
        other.activeTagReferences.forEach(this::addTag);
        other.deletedTagsSnapshot().forEach(this::deleteTag);
    }

    private Map<Tag, Long> deletedTagsSnapshot() {
        synchronized (deletedTagReferences) {
            return new LinkedHashMap<>(deletedTagReferences);
        }
    }

    public boolean containsTag(Tag tag) {
        return activeTagReferences.containsKey(tag);
    }

    public boolean containsTagOwner(FederationID ownerID) {
        // Objects.equals lets a null ownerID match active tags with no owner, such as those made
        // by Tag.starTag(TagID).
        return activeTagReferences.keySet().stream().anyMatch(tag -> Objects.equals(tag.ownerID, ownerID));
    }

    public List<Tag> getActiveTags() {
        return new ArrayList<>(activeTagReferences.keySet());
    }

    public boolean isEmpty() {
        // A journal holding only deletions has size 0 but is not empty.
        return activeTagReferences.isEmpty() && deletedTagReferences.isEmpty();
    }

    public int size() {
        return activeTagReferences.size();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TagJournal that = (TagJournal) o;
        // Tags compare by type and id, so the journals match when they hold the same tags with the
        // same times, whatever names or signatures the tags carry.
        return activeTagReferences.equals(that.activeTagReferences) && deletedTagReferences.equals(that.deletedTagReferences);
    }

    @Override
    public int hashCode() {
        return Objects.hash(activeTagReferences, deletedTagReferences);
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }
}
