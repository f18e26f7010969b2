/*
 * Checks that a FlowID built from two endpoint UUIDs is equal, with the same hash, whichever UUID
 * comes first. Each FlowID made with no arguments is distinct, and FlowIDs and TransactionIDs
 * survive a round trip through toString. A Packet given no flow reports none, yet derives the flow
 * of its two ends.
 */
package io.miviVia.networking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import io.miviVia.endpoint.EndpointID;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class FlowIDTest {

	@Test
	void aFlowIsTheSameFromEitherEndAndIDsSurviveTheirText() {
		final EndpointID a = new EndpointID();
		final EndpointID b = new EndpointID();
		final FlowID flowID = new FlowID(a.uuid, b.uuid);
		assertEquals(flowID, new FlowID(b.uuid, a.uuid));
		assertEquals(flowID.hashCode(), new FlowID(b.uuid, a.uuid).hashCode());
		assertNotEquals(flowID, new FlowID(a.uuid, UUID.randomUUID()));
		// Each FlowID made with no arguments differs from every other.
		assertNotEquals(new FlowID(), new FlowID());
		assertEquals(flowID, FlowID.fromString(flowID.toString()));

		// a packet that names no flow belongs to the flow of its two ends, whichever way it goes
		final Packet there = new Packet(a, b, (PayloadContainer) null);
		// No flow was given, yet getFlowID still returns the flow derived from source and
		// destination.
		assertFalse(there.isFlowID());
		assertEquals(flowID, there.getFlowID());
		assertEquals(flowID, new Packet(b, a, (PayloadContainer) null).getFlowID());

		final TransactionID transactionID = new TransactionID();
		assertEquals(transactionID, TransactionID.fromString(transactionID.toString()));
		assertNotEquals(transactionID, new TransactionID());
	}
}
