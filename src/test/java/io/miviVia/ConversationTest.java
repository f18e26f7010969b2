/*
 * Covers the basic life of one conversation on a test node, from creation, retitling and a first
 * message to deletion. It also covers the content rating of a conversation and of a message whose
 * body parts carry different ratings.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.content.BodyPart;
import io.miviVia.content.ContentRating;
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
		// The message is waited for among the root references; once it is there, its text is read
		// back through getMessage.
		assertTrue(TestNode.eventually(() -> miviVia.getRootMessageReferences(conversationID).contains(message.getMessageID())));
		assertEquals("hello there", miviVia.getMessage(message.getMessageID()).extractTextFromMessage());

		miviVia.deleteConversation(conversationID);
		// Deletion is waited for in getAllConversationIDs; after that getConversation returns null
		// and isConversation is false.
		assertTrue(TestNode.eventually(() -> !miviVia.getAllConversationIDs().contains(conversationID)));
		assertNull(miviVia.getConversation(conversationID));
		assertFalse(miviVia.isConversation(conversationID));
	}

	@Test
	void keepsTheContentRatingOfAConversationAndRatesAMessageByItsHighestPart() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = miviVia.createConversation("ratings", null).getConversationID();
		// The conversation's PG13 does not cap the message rating, which comes out as R below.
		miviVia.setConversationContentRating(conversationID, ContentRating.PG13);
		assertEquals(ContentRating.PG13, miviVia.getConversationContentRating(conversationID));
		// Parts rated PG, R and unrated: the overall rating is the highest one given, R, and the
		// unrated part does not lower it.
		final HyperContent hyperContent = new HyperContent(new BodyPart("mild", ContentRating.PG)).add(new BodyPart("stronger", ContentRating.R)).add(new BodyPart("plain"));
		final Message message = miviVia.createMessage(conversationID, hyperContent);
		assertEquals(ContentRating.R, miviVia.getOverallMessageContentRating(message.getMessageID()));
	}
}
