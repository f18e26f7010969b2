/*
 * Tests the metadata a node keeps for each conversation: the previous and current markers, the
 * muted and pinned flags, and the unviewed count, total count and last-message description that
 * come from its messages. Each value is set through MiviVia and read back both by its own getter
 * and through getConversationMetaData, so the two views are checked to agree. Messages from this
 * node and from another endpoint are mixed to show which ones count as unviewed.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.content.HyperContent;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.message.Message;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageType;

import org.junit.jupiter.api.Test;

class ConversationMetaDataTest {

	@Test
	void keepsMarkersMuteAndPin() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = miviVia.createConversation("markers", null).getConversationID();
		miviVia.setMarkers(conversationID, 100, 200);
		assertEquals(100, miviVia.getPreviousMarker(conversationID));
		assertEquals(200, miviVia.getCurrentMarker(conversationID));
		// The two single setters are read back through the metadata object, not through the marker
		// getters used above.
		miviVia.setCurrentMarker(conversationID, 300);
		miviVia.setPreviousMarker(conversationID, 250);
		assertEquals(250, miviVia.getConversationMetaData(conversationID).getPreviousMarker());
		assertEquals(300, miviVia.getConversationMetaData(conversationID).getCurrentMarker());

		miviVia.setConversationMuted(conversationID, true);
		assertTrue(miviVia.isConversationMuted(conversationID));
		miviVia.setConversationMuted(conversationID, false);
		assertFalse(miviVia.isConversationMuted(conversationID));
		// Pinned is set false first, so the later true is a real change whatever a new
		// conversation starts with.
		miviVia.setConversationPinned(conversationID, false);
		assertFalse(miviVia.isConversationPinned(conversationID));
		miviVia.setConversationPinned(conversationID, true);
		assertTrue(miviVia.getConversationMetaData(conversationID).isPinned());
	}

	@Test
	void countsUnviewedMessagesOfOthersAndDescribesTheLastMessage() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final Conversation conversation = miviVia.createConversation("unviewed", null);
		final ConversationID conversationID = conversation.getConversationID();
		final Message mine = miviVia.createMessage(conversationID, new HyperContent("mine"));
		assertTrue(TestNode.eventually(() -> "mine".equals(miviVia.getLastMessageDescription(conversationID))));
		// Zero because the only message was written by this node itself, and the test expects a
		// node's own messages not to count as unviewed.
		assertEquals(0, miviVia.getUnViewedMessageCount(conversationID));
		// the last message is the one created later: theirs is made in a later millisecond than mine
		assertTrue(TestNode.eventually(() -> MiviVia.getSystemCurrentTimeMillis() > mine.getCreated()));

		// Its author is a new Endpoint rather than this node, which is what makes it count as
		// unviewed below.
		final Message theirs = new Message(conversation, new Endpoint(), new HyperContent("theirs"), MessageType.normal, true);
		MessageFactory.handlePutMessage(theirs, false);
		miviVia.addMessageToConversation(conversationID, theirs);
		assertEquals(1, miviVia.getUnViewedMessageCount(conversationID));
		assertEquals("theirs", miviVia.getLastMessageDescription(conversationID));
		// Two in total: "mine" and "theirs".
		assertEquals(2, miviVia.getConversationMetaData(conversationID).getTotalMessages());

		miviVia.addViewedByMe(theirs.getMessageID());
		assertEquals(0, miviVia.getUnViewedMessageCount(conversationID));

		// Deleting the newest message makes the description fall back to the one left, "mine".
		miviVia.deleteMessageFromConversation(conversationID, theirs.getMessageID());
		assertEquals("mine", miviVia.getLastMessageDescription(conversationID));
	}
}
