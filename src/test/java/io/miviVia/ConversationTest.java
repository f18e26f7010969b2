package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.content.HyperContent;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationID;
import io.miviVia.message.Message;

import org.junit.jupiter.api.Test;

class ConversationTest {

	@Test
	void createsTitlesMessagesAndDeletesAConversation() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final Conversation conversation = miviVia.createConversation("first title", null);
		final ConversationID conversationID = conversation.getConversationID();
		assertTrue(miviVia.getAllConversationIDs().contains(conversationID));

		miviVia.putConversationTitle(conversationID, "second title");
		assertEquals("second title", miviVia.getConversation(conversationID).getTitle());

		final Message message = miviVia.createMessage(conversationID, new HyperContent("hello there"));
		assertTrue(TestNode.eventually(() -> miviVia.getRootMessageReferences(conversationID).contains(message.getMessageID())));
		assertEquals("hello there", miviVia.getMessage(message.getMessageID()).extractTextFromMessage());

		miviVia.deleteConversation(conversationID);
		assertTrue(TestNode.eventually(() -> !miviVia.getAllConversationIDs().contains(conversationID)));
		assertNull(miviVia.getConversation(conversationID));
		assertFalse(miviVia.isConversation(conversationID));
	}
}
