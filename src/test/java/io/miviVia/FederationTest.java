/*
 * Checks that revoking a relationship with the outcast flag marks the federation as outcast in
 * three places: in the node, in the federation journal and, after a flush, in the
 * federationJournal secure file. Revoking without the flag must not mark it. Revoking the node's
 * own federation must throw and leave it unmarked.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.FederationJournal;

import org.junit.jupiter.api.Test;

class FederationTest {

	@Test
	void revokingWithOutcastKeepsTheFederationOutAndOnFile() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final FederationID stranger = new FederationID();
		assertFalse(miviVia.isFederationOutcast(stranger));

		miviVia.revokeRelationship(stranger, true);
		assertTrue(miviVia.isFederationOutcast(stranger));
		assertTrue(miviVia.getOutcastFederationIDs().contains(stranger));
		assertTrue(EndpointFactory.getFederationJournal().isOutcast(stranger));
		// The flush comes first so that the secure file holds the journal with the new outcast.
		miviVia.flushSecureFiles();
		assertTrue(FederationJournal.fromJSON(miviVia.getSecureFile("federationJournal").getJSONObject()).isOutcast(stranger));

		final FederationID other = new FederationID();
		miviVia.revokeRelationship(other, false);
		assertFalse(miviVia.isFederationOutcast(other));

		assertThrows(MiviViaException.class, () -> miviVia.revokeRelationship(miviVia.getMyFederationID(), true));
		assertFalse(miviVia.isFederationOutcast(miviVia.getMyFederationID()));
	}
}
