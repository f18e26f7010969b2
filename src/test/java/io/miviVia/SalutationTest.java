/*
 * Tests introduction requests and self-identity on a single node. The first test gives one
 * conversation the moderatedIntroduction feature and another the noIntroduction feature. It then
 * checks that a request through the first is recorded both in memory and in the invitationCache
 * secure file. Requests through the second conversation, or through an unknown one, must throw.
 * The second test checks that the node's signet carries its own endpoint and federation IDs, and
 * that revoking its own federation throws.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.conversation.ConversationFeature;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.fileSystem.SecureFileSystem;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Salutations a single node can make: introductions, relationships with itself, its own signet. */
class SalutationTest {

	@Test
	void asksTheOwnerOfAModeratedConversationForIntroductionsAndRefusesWhereNoneAreAllowed() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID moderated = miviVia.createConversation("moderated", null).getConversationID();
		final ConversationID closed = miviVia.createConversation("closed", null).getConversationID();
		final FederationID stranger = new FederationID();
		try {
			miviVia.addConversationFeature(moderated, ConversationFeature.moderatedIntroduction);
			assertFalse(miviVia.isIntroductionRequested(stranger));
			miviVia.requestIntroduction(moderated, List.of(stranger));
			assertTrue(miviVia.isIntroductionRequested(stranger));
			// the request is kept for the next start
			assertTrue(SecureFileSystem.getSecureFile("invitationCache").getJSONObject().getJSONArray("a").toString().contains(stranger.toString()));

			miviVia.addConversationFeature(closed, ConversationFeature.noIntroduction);
			final FederationID other = new FederationID();
			assertThrows(MiviViaException.class, () -> miviVia.requestIntroduction(closed, List.of(other)));
			// A refused request leaves no trace, so other is not marked as requested.
			assertFalse(miviVia.isIntroductionRequested(other));
			// A conversation ID under a newly made federation names no known conversation, which
			// must also throw.
			assertThrows(MiviViaException.class, () -> miviVia.requestIntroduction(new ConversationID(new FederationID()), List.of(other)));
		} finally {
			miviVia.deleteConversation(moderated);
			miviVia.deleteConversation(closed);
		}
	}

	@Test
	void carriesItsOwnSignetAndMayNotRevokeItsOwnFederation() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final Signet signet = miviVia.getMySignet();
		assertEquals(miviVia.getMyEndpointID(), signet.getEndpointID());
		assertEquals(miviVia.getMyFederationID(), signet.getFederationID());
		// The signet held by the node's own endpoint is the same one getMySignet returns.
		assertEquals(signet, miviVia.getMyEndpoint().getSignet());

		assertThrows(MiviViaException.class, () -> miviVia.revokeRelationship(miviVia.getMyFederationID(), false));
	}
}
