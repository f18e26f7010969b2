/*
 * Checks that a tag journal keeps only the newest-timestamped change for each tag. An add or
 * delete at a time equal to or older than the stored one is refused and returns false. A newer
 * delete drops the tag from the active list and keeps a tombstone with its time. A newer add under
 * the same ID replaces that tombstone. Merging another journal and a JSON round trip must keep
 * those newest changes.
 */
package io.miviVia.tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.json.JSONObject;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TagJournalTest {

	/**
	 * Builds a tag from JSON with a chosen ID under key b and a chosen name under key e, so that
	 * two tags can share an ID but differ in name.
	 */
	private static Tag dotTag(String tagID, String name) {
		return Tag.fromJSON(new JSONObject().put("a", "dot").put("b", tagID).put("e", name));
	}

	@Test
	void theNewestTimestampWinsAndDeletionsLeaveTombstones() {
		final String id = UUID.randomUUID().toString();
		final Tag tag = dotTag(id, "first");
		final TagJournal journal = new TagJournal();

		assertTrue(journal.addTag(tag, 10));
		// The same tag at the same time 10 is not newer, so nothing changes and false comes back;
		// the delete at 5 is older and is refused the same way.
		assertFalse(journal.addTag(tag, 10));
		assertFalse(journal.deleteTag(tag, 5));
		assertTrue(journal.containsTag(tag));

		assertTrue(journal.deleteTag(tag, 20));
		assertFalse(journal.containsTag(tag));
		assertEquals(Long.valueOf(20), journal.deletedTagReferences.get(tag));
		// An add at 15 is older than the tombstone at 20, so the tag stays deleted.
		assertFalse(journal.addTag(tag, 15));
		assertFalse(journal.containsTag(tag));

		final Tag renamed = dotTag(id, "second");
		// The same ID under a new name at 30 beats the tombstone at 20, and the tombstone keyed by
		// the old tag is gone afterwards.
		assertTrue(journal.addTag(renamed, 30));
		assertFalse(journal.deletedTagReferences.containsKey(tag));
		assertEquals("second", journal.getActiveTags().get(0).tagName);

		final Tag unknown = Tag.starTag(TagID.fromString(UUID.randomUUID().toString()));
		// Deleting a tag never seen is accepted and leaves a tombstone at 1, so a later add at 0
		// is refused.
		assertTrue(journal.deleteTag(unknown, 1));
		assertFalse(journal.addTag(unknown, 0));
	}

	@Test
	void mergingAndJSONKeepTheNewestChangeOfEachTag() {
		final Tag kept = dotTag(UUID.randomUUID().toString(), "kept");
		final Tag dropped = dotTag(UUID.randomUUID().toString(), "dropped");
		final TagJournal mine = new TagJournal();
		mine.addTag(kept, 10);
		mine.addTag(dropped, 10);
		final TagJournal theirs = new TagJournal();
		// Their delete of kept at 5 is older than our add at 10, so kept stays active; their
		// delete of dropped at 20 beats our add at 10, so dropped ends as a tombstone at 20.
		theirs.deleteTag(kept, 5);
		theirs.addTag(dropped, 1);
		theirs.deleteTag(dropped, 20);

		mine.applyJournalFrom(theirs);
		assertEquals(List.of(kept), mine.getActiveTags());
		assertEquals(Long.valueOf(20), mine.deletedTagReferences.get(dropped));

		// The JSON round trip must give an equal journal with the tag names intact.
		final TagJournal copy = TagJournal.fromJSON(mine.toJSON());
		assertEquals(mine, copy);
		assertEquals("kept", copy.getActiveTags().get(0).tagName);
	}
}
