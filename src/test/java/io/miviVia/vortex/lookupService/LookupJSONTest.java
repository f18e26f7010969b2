/*
 * Checks that lookup requests and replies survive being written as payload text and parsed back.
 * The request is a projection with two entries. One is paginated, with match-any and match-all
 * fields, ordered return fields, associated return values and a sort order. The other has only a
 * return field. Both must read back with every setting and every unset default kept. Lookup
 * results holding plain and associated return values must read back the same through both the
 * lookupResults and the fastLookupResults payloads.
 */
package io.miviVia.vortex.lookupService;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.json.JSONObject;
import io.miviVia.networking.Payload;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LookupJSONTest {

	/**
	 * Serializes the payload to text and parses it back, as a receiving node would.
	 */
	private static Payload carried(Payload payload) {
		return Payload.fromJSON(new JSONObject(payload.toString()));
	}

	@Test
	void aProjectionCrossesToAnotherNodeWhole() {
		final ProjectionEntry paged = new ProjectionEntry().setApplicationDefinedTag("paged")
				.addMatchAnyField(FieldType.conversationID, List.of("c1", "c2"))
				.addMatchAllField(FieldType.tagID, List.of("t1"))
				.addReturnField(FieldType.title).addReturnField(FieldType.conversation)
				.setAssociateReturnValues();
		paged.sortOrder = SortOrder.newToOld;
		paged.limit = 25L;
		paged.startPosition = 50;
		final ProjectionEntry whole = new ProjectionEntry().addReturnField(FieldType.signet);
		final Projection projection = new Projection().setApplicationDefinedTag("mine").addProjectionEntry(paged).addProjectionEntry(whole);
		projection.projectionScope = ProjectionScope.external;
		// Exclusions are kept per field type and must come back as the same map.
		projection.exclusions.put(FieldType.messageID, List.of("m1"));

		final Projection read = carried(Payload.lookup(null, projection)).getProjection();
		assertEquals("mine", read.applicationDefinedTag);
		assertEquals(ProjectionScope.external, read.projectionScope);
		assertEquals(Map.of(FieldType.messageID, List.of("m1")), read.exclusions);
		assertEquals(2, read.projectionEntries.size());

		final ProjectionEntry readPaged = read.projectionEntries.get(0);
		assertEquals("paged", readPaged.applicationDefinedTag);
		assertEquals(Map.of(FieldType.conversationID, List.of("c1", "c2")), readPaged.matchAnyFields);
		assertEquals(Map.of(FieldType.tagID, List.of("t1")), readPaged.matchAllFields);
		// The return fields are copied to a list so that their order, title then conversation, is
		// compared.
		assertEquals(List.of(FieldType.title, FieldType.conversation), List.copyOf(readPaged.returnFields));
		assertTrue(readPaged.associateReturnValues);
		assertEquals(SortOrder.newToOld, readPaged.sortOrder);
		// A limit and a start position make the entry paginated, and the entry without them is
		// not.
		assertTrue(readPaged.isPaginated());
		assertEquals(25L, readPaged.limit);
		assertEquals(50L, readPaged.startPosition);

		final ProjectionEntry readWhole = read.projectionEntries.get(1);
		// Unset fields read back as null, false or empty.
		assertNull(readWhole.applicationDefinedTag);
		assertFalse(readWhole.isPaginated());
		assertNull(readWhole.sortOrder);
		assertFalse(readWhole.associateReturnValues);
		assertTrue(readWhole.matchAnyFields.isEmpty());
		assertEquals(List.of(FieldType.signet), List.copyOf(readWhole.returnFields));
	}

	@Test
	void lookupResultsCrossBackWholeInBothReplyForms() {
		final LookupResult paged = new LookupResult();
		paged.applicationDefinedTag = "paged";
		// A title list may mix a value converted from a string with raw bytes, including a
		// negative byte, and both must survive the text form intact.
		paged.returnValues.put(FieldType.title, List.of(LookupResult.toFieldValue("first"), new byte[] {0, -1, 7}));
		// Next is set on the paged result only, so the other result must read it back as null.
		paged.next = 20L;
		final LookupResult associated = new LookupResult();
		// One associated row joins an online flag and a last-connected value in a single map.
		associated.associatedReturnValues.add(Map.of(FieldType.online, LookupResult.toFieldValue(true), FieldType.lastConnected, LookupResult.toFieldValue(123456789L)));
		final LookupResults lookupResults = new LookupResults();
		lookupResults.applicationDefinedTag = "answer";
		lookupResults.lookupResults.add(paged);
		lookupResults.lookupResults.add(associated);
		lookupResults.lookupResultsStatus = LookupResultsStatus.failedNoReplicator;

		// Runs every check once for each reply form.
		for (Payload reply : List.of(Payload.lookupResults(null, lookupResults), Payload.fastLookupResults(null, lookupResults, null))) {
			final LookupResults read = carried(reply).getLookupResults();
			assertEquals("answer", read.applicationDefinedTag);
			assertEquals(LookupResultsStatus.failedNoReplicator, read.lookupResultsStatus);
			assertEquals(2, read.lookupResults.size());

			final LookupResult readPaged = read.lookupResults.get(0);
			assertEquals("paged", readPaged.applicationDefinedTag);
			assertEquals(20L, readPaged.next);
			assertEquals("first", LookupResult.toStringValue(readPaged.getFieldValue(FieldType.title).get(0)));
			assertArrayEquals(new byte[] {0, -1, 7}, readPaged.getFieldValue(FieldType.title).get(1));

			final LookupResult readAssociated = read.lookupResults.get(1);
			assertNull(readAssociated.next);
			// HasResults is true even when only associated values are present.
			assertTrue(readAssociated.hasResults());
			assertTrue(LookupResult.getOnline(readAssociated.associatedReturnValues.get(0)));
			assertEquals(123456789L, LookupResult.getLastConnected(readAssociated.associatedReturnValues.get(0)));
		}
	}
}
