/*
 * Keeps, for each tag, the time of its latest trust change, with trusted and no-longer-trusted
 * tags in two separate maps. addTrustedTag and removeTrustedTag move a tag from one map to the
 * other under a shared lock. Each refuses a change whose timestamp is older than the time already
 * recorded on the other side. Changes made with iDidThis set are also flagged in dirtyMap, and
 * each flag stays until clearDirty removes it. toJSON and fromJSON round-trip all three maps, and
 * getCopy is built on that round-trip.
 */
package io.miviVia.vortex.agents;

import io.miviVia.json.JSONObject;
import io.miviVia.tag.TagID;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This journal holds information about which tags I trust and which tags have been trusted and are no longer trusted,
 * each with the time of the latest change.
 */
public final class TrustedTagsJournal {
	/**
	 * Short stored JSON keys. fromJSON ignores keys it does not know, so renaming one silently
	 * drops that section from previously written data.
	 */
	private static final String TRUSTED_TAGS = "a";
	private static final String NO_LONGER_TRUSTED_TAGS = "b";
	private static final String DIRTY_MAP = "c";

	/**
	 * Readers such as isTagTrusted and getTrustedTags read this map without the lock. The add and
	 * remove methods take the lock so that their check-then-update steps run as one unit.
	 */
	final ConcurrentMap<TagID, Long> trustedTags = new ConcurrentHashMap<>();
	/**
	 * Guards noLongerTrustedTags, which is a plain LinkedHashMap, and serialises addTrustedTag and
	 * removeTrustedTag against each other.
	 */
	private final ReentrantLock LOCK = new ReentrantLock();

	private static final int MAXIMUM_NO_LONGER_TRUSTED_TAGS = 200;
	/**
	 * This map keeps insertion order (accessOrder is false) and is capped at 200 entries. The put
	 * that makes size 201 evicts the earliest-inserted tag. Once a removal is evicted, a later
	 * addTrustedTag with an older timestamp is no longer refused. Re-putting an existing tag
	 * updates its time but not its position.
	 */
	public final LinkedHashMap<TagID, Long> noLongerTrustedTags = new LinkedHashMap<TagID, Long>(MAXIMUM_NO_LONGER_TRUSTED_TAGS, 0.75f, false) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<TagID, Long> eldest) {
			return MAXIMUM_NO_LONGER_TRUSTED_TAGS < size();
		}
	};

	public enum DirtyFlavor{
		add,
		remove
	}

	/**
	 * This map tracks which tags I have added or removed myself and that have not yet been cleared.
	 */
	public final ConcurrentMap<TagID, DirtyFlavor> dirtyMap = new ConcurrentHashMap<>();

	/**
	 * Flags every trusted tag as add, replacing any remove flag on the same tag. Returns false
	 * only when nothing is trusted. This method does not take the lock.
	 */
	public boolean dirtyAllTrustedTeams() {
		if (trustedTags.isEmpty()) {
			return false;
		}

		trustedTags.forEach((tagID, when) -> dirtyMap.put(tagID, DirtyFlavor.add));

		return true;
	}

	/**
	 * Two-argument remove deletes the flag only if it still has this flavor. A flag that changed
	 * in the meantime, for example from add to remove, is kept.
	 */
	boolean clearDirty(final TagID tagID, final DirtyFlavor dirtyFlavor) {
		return dirtyMap.remove(tagID, dirtyFlavor);
	}

	/**
	 * Deep copy through JSON, so the copy has its own maps and its own lock.
	 */
	public TrustedTagsJournal getCopy() {
		return TrustedTagsJournal.fromJSON(toJSON());
	}

	/**
	 * Empty maps are left out. noLongerTrustedTags is iterated under the lock because
	 * LinkedHashMap is not thread-safe.
	 */
	public JSONObject toJSON() {
		final JSONObject result = new JSONObject();

		if (!trustedTags.isEmpty()) {
			final JSONObject map = new JSONObject();

			trustedTags.forEach((tagID, when) -> map.put(tagID.toString(), when));

			result.put(TRUSTED_TAGS, map);
		}

		if (!noLongerTrustedTags.isEmpty()) {
			final JSONObject map = new JSONObject();

			try {
				LOCK.lock();
				noLongerTrustedTags.forEach((tagID, when) -> map.put(tagID.toString(), when));
			} finally {
				LOCK.unlock();
			}

			result.put(NO_LONGER_TRUSTED_TAGS, map);
		}

		if (!dirtyMap.isEmpty()) {
			final JSONObject map = new JSONObject();

			dirtyMap.forEach((tagID, dirtyFlavor) -> map.put(tagID.toString(), dirtyFlavor.name()));

			result.put(DIRTY_MAP, map);
		}

		return result;
	}

	/**
	 * Fills the maps directly, with no timestamp checks, and creates no new dirty flags.
	 * DirtyFlavor.valueOf throws on an unknown flavor name.
	 */
	public static TrustedTagsJournal fromJSON(final JSONObject json) {
		final TrustedTagsJournal result = new TrustedTagsJournal();

		json.keySet().forEach(key -> {
			switch (key) {
				case TRUSTED_TAGS:
					final JSONObject map = json.getJSONObject(key);
					map.keySet().forEach(tagName -> result.trustedTags.put(TagID.fromString(tagName), map.getLong(tagName)));
					break;
				case NO_LONGER_TRUSTED_TAGS:
					final JSONObject map1 = json.getJSONObject(key);
					map1.keySet().forEach(tagName -> result.noLongerTrustedTags.put(TagID.fromString(tagName), map1.getLong(tagName)));
					break;
				case DIRTY_MAP:
					final JSONObject map2 = json.getJSONObject(key);
					map2.keySet().forEach(tagName -> result.dirtyMap.put(TagID.fromString(tagName), DirtyFlavor.valueOf(map2.getString(tagName))));
					break;
			}
		});

		return result;
	}

	@Override
	public String toString() {
		return toJSON().toString(0);
	}

	public List<TagID> getTrustedTags() {
		return new ArrayList<>(trustedTags.keySet());
	}

	public boolean isTagTrusted(final TagID tagID) {
		return trustedTags.containsKey(tagID);
	}

	/**
	 * Example: a tag removed at 100 and then added with when=90 returns false and stays removed.
	 * Adding it with when=100 clears the removal and succeeds. An already-trusted tag only gets
	 * its time moved forward, and its dirty flag is left unchanged.
	 */
	public boolean addTrustedTag(final TagID tagID, final long when, final boolean iDidThis) {
		try {
			LOCK.lock();

			if (noLongerTrustedTags.containsKey(tagID)) {
				final long lastTime = noLongerTrustedTags.get(tagID);
				if (lastTime > when) {
					return false;
				}
				noLongerTrustedTags.remove(tagID);
			}

			if (trustedTags.containsKey(tagID)) {
				final long lastTime = trustedTags.get(tagID);
				if (lastTime < when) {
					trustedTags.put(tagID, when);
					return true;
				}
				return false;

			} else {
				trustedTags.put(tagID, when);

				if (iDidThis) {
					dirtyMap.put(tagID, DirtyFlavor.add);
				}

				return true;
			}
		} finally {
			LOCK.unlock();
		}
	}

	/**
	 * Mirror of addTrustedTag. A removal older than the trusted time is refused, and a tag not yet
	 * in noLongerTrustedTags is flagged remove if iDidThis is set.
	 */
	public boolean removeTrustedTag(final TagID tagID, final long when, final boolean iDidThis) {
		try {
			LOCK.lock();

			if (trustedTags.containsKey(tagID)) {
				final long lastTime = trustedTags.get(tagID);
				if (lastTime > when) {
					return false;
				}
				trustedTags.remove(tagID);
			}

			if (noLongerTrustedTags.containsKey(tagID)) {
				final long lastTime = noLongerTrustedTags.get(tagID);
				if (lastTime < when) {
					noLongerTrustedTags.put(tagID, when);
					return true;
				}
				return false;

			} else {
				noLongerTrustedTags.put(tagID, when);

				if (iDidThis) {
					dirtyMap.put(tagID, DirtyFlavor.remove);
				}

				return true;
			}
		} finally {
			LOCK.unlock();
		}
	}

	/**
	 * dirtyMap is not part of equality or hashCode. Map equality ignores the order of
	 * noLongerTrustedTags.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		TrustedTagsJournal that = (TrustedTagsJournal) o;
		return Objects.equals(trustedTags, that.trustedTags) &&
				Objects.equals(noLongerTrustedTags, that.noLongerTrustedTags);
	}

	@Override
	public int hashCode() {
		return Objects.hash(trustedTags, noLongerTrustedTags);
	}
}
