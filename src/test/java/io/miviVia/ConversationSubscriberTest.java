package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.ConversationType;
import io.miviVia.endpoint.FederationID;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConversationSubscriberTest {

	private static ConversationID conversationWithSubscriber(MiviVia miviVia, String title, FederationID subscriberID) {
		final ConversationID conversationID = miviVia.createConversation(title, null).getConversationID();
		miviVia.setModerationRights(conversationID, subscriberID, false);
		return conversationID;
	}

	@Test
	void invitesSubscribersAndGrantsAndRevokesModeration() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = miviVia.createConversation("invitations", null).getConversationID();
		final FederationID me = miviVia.getMyFederationID();
		final FederationID peer = new FederationID();
		assertTrue(miviVia.isSubscriber(conversationID, me));
		assertTrue(miviVia.isModerator(conversationID, me));
		assertTrue(miviVia.doIHaveModeratorRightsTo(conversationID));

		miviVia.inviteSubscribersToConversation(conversationID, List.of(peer));
		assertTrue(miviVia.isAlreadyInvited(conversationID, peer));
		assertEquals(List.of(peer), miviVia.getInvitedFederationIDs(conversationID));
		assertFalse(miviVia.isSubscriber(conversationID, peer));

		miviVia.setModerationRights(conversationID, peer, true);
		assertTrue(miviVia.isModerator(conversationID, peer));
		assertTrue(miviVia.isSubscriber(conversationID, peer));
		assertFalse(miviVia.isAlreadyInvited(conversationID, peer));

		miviVia.setModerationRights(conversationID, peer, false);
		assertFalse(miviVia.isModerator(conversationID, peer));
		assertTrue(miviVia.isSubscriber(conversationID, peer));

		miviVia.deleteSubscribersFromConversation(conversationID, List.of(peer));
		assertFalse(miviVia.isSubscriber(conversationID, peer));
		assertTrue(miviVia.isConversation(conversationID));
	}

	@Test
	void mergesConversationsInvitingAllTheirSubscribers() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final FederationID first = new FederationID(), second = new FederationID();
		final ConversationID kept = conversationWithSubscriber(miviVia, "kept", first);
		final ConversationID dropped = conversationWithSubscriber(miviVia, "dropped", second);

		final Conversation merged = miviVia.mergeConversations("merged", null, null, ConversationType.messaging, List.of(kept, dropped), false);
		final ConversationID mergedID = merged.getConversationID();
		assertEquals("merged", miviVia.getConversation(mergedID).getTitle());
		assertTrue(miviVia.isAlreadyInvited(mergedID, first));
		assertTrue(miviVia.isAlreadyInvited(mergedID, second));
		assertFalse(miviVia.isAlreadyInvited(mergedID, miviVia.getMyFederationID()));
		assertFalse(miviVia.isConversation(kept));
		assertFalse(miviVia.isConversation(dropped));

		final ConversationID other = conversationWithSubscriber(miviVia, "other", first);
		final ConversationID keptToo = miviVia.mergeConversations("merged again", null, null, ConversationType.messaging, List.of(other), true).getConversationID();
		assertTrue(miviVia.isConversation(other));
		assertTrue(miviVia.isSubscriber(other, first));
		assertTrue(miviVia.isAlreadyInvited(keptToo, first));
	}

	@Test
	void forksAndMovesSubscribersOutOfAConversationUnlessTheyAreKept() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final FederationID peer = new FederationID();
		final ConversationID from = conversationWithSubscriber(miviVia, "from", peer);

		final ConversationID keptFork = miviVia.forkConversation("kept fork", null, null, ConversationType.messaging, from, List.of(peer), true).getConversationID();
		assertTrue(miviVia.isAlreadyInvited(keptFork, peer));
		assertTrue(miviVia.isSubscriber(from, peer));

		final ConversationID fork = miviVia.forkConversation("fork", null, null, ConversationType.messaging, from, List.of(peer), false).getConversationID();
		assertTrue(miviVia.isAlreadyInvited(fork, peer));
		assertFalse(miviVia.isSubscriber(from, peer));
		assertTrue(miviVia.isConversation(from));

		final ConversationID source = conversationWithSubscriber(miviVia, "source", peer);
		final ConversationID target = miviVia.createConversation("target", null).getConversationID();
		miviVia.moveSubscribers(source, target, List.of(peer), false);
		assertTrue(miviVia.isAlreadyInvited(target, peer));
		assertFalse(miviVia.isSubscriber(source, peer));
	}
}
