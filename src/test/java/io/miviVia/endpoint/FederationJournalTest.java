/*
 * Tests FederationJournal: per-federation outcast, revoke and associate changes carry times, and
 * an older change cannot override a newer one. Each call reports whether it changed the state.
 * Deleted member endpoints are kept apart from the state machines, survive a JSON round trip, and
 * are dropped by purgeJournal.
 */
package io.miviVia.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class FederationJournalTest {

	@Test
	void theNewestChangeWinsAcrossOutcastRevokeAndAssociate() {
		final FederationJournal journal = new FederationJournal();
		final FederationID federationID = new FederationID();
		final FederationID friend = new FederationID();

		assertTrue(journal.outcast(federationID, 10));
		// Outcasting again at 20 reports no change, yet the map at the end of the block shows 20,
		// so the newer time is kept.
		assertFalse(journal.outcast(federationID, 20));
		// Time 5 is older than the outcast at 10, so the association loses and the federation
		// stays outcast.
		assertFalse(journal.associate(federationID, 5));
		assertTrue(journal.isOutcast(federationID));
		assertEquals(Collections.singletonMap(federationID, 20L), journal.getOutcastedFederationsMap());

		assertTrue(journal.associate(friend, 1));
		assertEquals(List.of(friend), List.copyOf(journal.getAssociatedFederations()));
		assertEquals(1, journal.getTotalOutcasted());

		// A revoke at 30 is newer than the outcast at 20, so it wins, and an association at 40
		// then succeeds.
		assertTrue(journal.revoke(federationID, 30));
		assertFalse(journal.isOutcast(federationID));
		assertEquals(0, journal.getTotalOutcasted());
		assertTrue(journal.associate(federationID, 40));
		assertTrue(journal.getAssociatedFederations().contains(federationID));
	}

	@Test
	void deletedMembersAreKeptApartFromTheStateMachinesAndSurviveJSON() {
		final FederationJournal journal = new FederationJournal();
		final FederationID mine = new FederationID();
		final FederationID outcast = new FederationID();
		final EndpointID myOldDevice = new EndpointID();
		final EndpointID outcastDevice = new EndpointID();

		assertTrue(journal.deleteFederationMember(mine, myOldDevice));
		// Deleting the same member endpoint twice reports a change only the first time.
		assertFalse(journal.deleteFederationMember(mine, myOldDevice));
		assertTrue(journal.deleteFederationMember(outcast, outcastDevice));
		assertFalse(journal.stateMachines.containsKey(mine));
		// A deleted member's endpoint counts as outcast only after its federation is outcast, and
		// never for a federation that was not outcast.
		assertFalse(journal.isOutcast(outcastDevice));
		journal.outcast(outcast, 10);
		assertTrue(journal.isOutcast(outcastDevice));
		assertFalse(journal.isOutcast(myOldDevice));

		final FederationJournal copy = FederationJournal.fromJSON(journal.toJSON());
		assertEquals(journal, copy);
		assertEquals(List.of(myOldDevice), copy.getDeletedFederationMemberIDs(mine));
		assertTrue(copy.isOutcast(outcast));

		// purgeJournal returns true when it removed something, and it clears the deleted member
		// IDs, so a second purge reports false.
		assertTrue(copy.purgeJournal());
		assertFalse(copy.purgeJournal());
		assertTrue(copy.getDeletedFederationMemberIDs(mine).isEmpty());
	}
}
