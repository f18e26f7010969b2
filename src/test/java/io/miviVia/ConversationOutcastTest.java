/*
 * Checks that an outcast conversation is gone from the node and listed among the outcast IDs, that
 * putting it again through ConversationFactory is refused, and that after restoring it the same
 * put brings it back.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;

import org.junit.jupiter.api.Test;

class ConversationOutcastTest {

	@Test
	void outcastsAConversationAndRefusesItUntilRestored() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final Conversation conversation = miviVia.createConversation("outcast", null);
		final ConversationID conversationID = conversation.getConversationID();

		miviVia.outcastConversation(conversationID);
		assertFalse(miviVia.isConversation(conversationID));
		assertTrue(miviVia.getOutcastConversationIDs().contains(conversationID));
		assertTrue(miviVia.getTotalOutcastConversations() > 0);
		ConversationFactory.handlePutConversation(conversation, miviVia.getMyEndpointID());
		assertFalse(miviVia.isConversation(conversationID));

		// The clock must move past the outcast moment first, so the restore lands in a later
		// millisecond than the outcast.
		final long outcastAt = System.currentTimeMillis();
		assertTrue(TestNode.eventually(() -> System.currentTimeMillis() > outcastAt));
		miviVia.restoreOutcastConversation(conversationID);
		assertFalse(miviVia.getOutcastConversationIDs().contains(conversationID));
		ConversationFactory.handlePutConversation(conversation, miviVia.getMyEndpointID());
		assertTrue(miviVia.isConversation(conversationID));
	}
}
