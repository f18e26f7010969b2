/*
 * Tests who belongs to a conversation and how conversations are joined, merged and split:
 * invitations, subscribers and moderators, accepting, leaving and rejecting, merging, forking and
 * moving subscribers. Helpers build a conversation with a non-moderator subscriber, fill it with
 * two root messages and a reply, and check that another conversation then holds those messages
 * with the reply still under its first root. Conversations of another federation are built with
 * noIntroduction, and refused ones are probed by putting them again through
 * ConversationFactory.handlePutConversation and checking they do not come back.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.content.HyperContent;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationFeature;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.ConversationType;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.FederationID;
import io.miviVia.message.MessageID;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConversationSubscriberTest {

	/**
	 * Setting moderation rights to false makes the federation a plain subscriber; the invitation
	 * test below shows that setting rights subscribes a peer and clears its invitation.
	 */
	private static ConversationID conversationWithSubscriber(MiviVia miviVia, String title, FederationID subscriberID) {
		final ConversationID conversationID = miviVia.createConversation(title, null).getConversationID();
		miviVia.setModerationRights(conversationID, subscriberID, false);
		return conversationID;
	}

	/** Its messages: two roots and a reply to the first. */
	private static List<MessageID> withMessages(MiviVia miviVia, ConversationID conversationID) {
		final MessageID first = miviVia.createMessage(conversationID, new HyperContent("first")).getMessageID();
		final MessageID second = miviVia.createMessage(conversationID, new HyperContent("second")).getMessageID();
		// The reply is the third element and its parent the first; assertHolds relies on this
		// order.
		return List.of(first, second, miviVia.createMessage(conversationID, new HyperContent("reply"), first).getMessageID());
	}

	/** The conversation holds the messages, the reply under the first. */
	private static void assertHolds(MiviVia miviVia, ConversationID conversationID, List<MessageID> messageIDs) {
		// Each message must be both referenced by the conversation and still stored as a message.
		messageIDs.forEach(messageID -> assertTrue(miviVia.referencesMessage(conversationID, messageID) && miviVia.getMessage(messageID, false) != null, messageID + " is not in " + conversationID));
		// The first root must have exactly one child, the reply, so the thread shape is checked as
		// well as the membership.
		assertEquals(List.of(messageIDs.get(2)), miviVia.getChildrenOf(conversationID, messageIDs.get(0)));
	}

	@Test
	void invitesSubscribersAndGrantsAndRevokesModeration() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = miviVia.createConversation("invitations", null).getConversationID();
		final FederationID me = miviVia.getMyFederationID();
		final FederationID peer = new FederationID();
		// The creator is subscriber and moderator of a new conversation.
		assertTrue(miviVia.isSubscriber(conversationID, me));
		assertTrue(miviVia.isModerator(conversationID, me));
		assertTrue(miviVia.doIHaveModeratorRightsTo(conversationID));

		// Inviting does not subscribe: the peer is listed and counted as invited, but isSubscriber
		// stays false.
		miviVia.inviteSubscribersToConversation(conversationID, List.of(peer));
		assertTrue(miviVia.isAlreadyInvited(conversationID, peer));
		assertEquals(List.of(peer), miviVia.getInvitedFederationIDs(conversationID));
		assertFalse(miviVia.isSubscriber(conversationID, peer));
		assertEquals(1, miviVia.getConversationMetaData(conversationID).getTotalInvited());

		// Granting moderation turns the invitation into a subscription: the peer becomes moderator
		// and subscriber, leaves the invited list, and the subscriber total goes from 1 to 2.
		miviVia.setModerationRights(conversationID, peer, true);
		assertTrue(miviVia.isModerator(conversationID, peer));
		assertTrue(miviVia.isSubscriber(conversationID, peer));
		assertFalse(miviVia.isAlreadyInvited(conversationID, peer));
		assertEquals(2, miviVia.getConversationMetaData(conversationID).getTotalSubscribers());
		assertEquals(0, miviVia.getConversationMetaData(conversationID).getTotalInvited());

		// Revoking moderation keeps the subscription.
		miviVia.setModerationRights(conversationID, peer, false);
		assertFalse(miviVia.isModerator(conversationID, peer));
		assertTrue(miviVia.isSubscriber(conversationID, peer));

		// Removing another federation leaves the conversation on this node, unlike removing this
		// node's own federation in the next test.
		miviVia.deleteSubscribersFromConversation(conversationID, List.of(peer));
		assertFalse(miviVia.isSubscriber(conversationID, peer));
		assertTrue(miviVia.isConversation(conversationID));

		// Creating with a subscriber list invites those federations rather than subscribing them.
		final ConversationID withPeer = miviVia.createConversation("with a peer", null, null, ConversationType.messaging, List.of(peer)).getConversationID();
		assertTrue(miviVia.isAlreadyInvited(withPeer, peer));
	}

	/** A conversation of another federation, without introductions: the test node has no replicator to look its subscribers up. */
	private static Conversation theirs(String title) {
		// The new Endpoint makes the conversation belong to someone else, which is why accepting
		// it gives this node no moderator rights.
		return new Conversation(new Endpoint(), title, null, null, ConversationType.messaging, List.of(ConversationFeature.noIntroduction));
	}

	@Test
	void joinsAcceptedInvitationsAndRefusesConversationsDeletedLeftOrRejected() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final FederationID me = miviVia.getMyFederationID();
		final Conversation accepted = theirs("accepted");
		final ConversationID acceptedID = accepted.getConversationID();
		// Accepting subscribes this federation without moderator rights.
		miviVia.acceptConversation(accepted);
		assertTrue(miviVia.isConversation(acceptedID));
		assertTrue(miviVia.isSubscriber(acceptedID, me));
		assertFalse(miviVia.doIHaveModeratorRightsTo(acceptedID));

		// After leaving, putting the conversation again must not bring it back.
		miviVia.leaveConversation(acceptedID);
		assertFalse(miviVia.isConversation(acceptedID));
		ConversationFactory.handlePutConversation(accepted, null);
		assertFalse(miviVia.isConversation(acceptedID));

		final Conversation rejected = theirs("rejected");
		// A rejected conversation is likewise refused when it is put.
		miviVia.rejectConversation(rejected);
		ConversationFactory.handlePutConversation(rejected, null);
		assertFalse(miviVia.isConversation(rejected.getConversationID()));

		final Conversation removed = theirs("removed");
		miviVia.acceptConversation(removed);
		// Removing this node's own federation from the subscribers drops the conversation from
		// this node.
		miviVia.deleteSubscribersFromConversation(removed.getConversationID(), List.of(me));
		assertFalse(miviVia.isConversation(removed.getConversationID()));

		final Conversation deleted = miviVia.createConversation("deleted", null);
		miviVia.deleteConversation(deleted.getConversationID());
		// A deleted conversation is refused when put again, even though this node created it.
		ConversationFactory.handlePutConversation(deleted, null);
		assertFalse(miviVia.isConversation(deleted.getConversationID()));
	}

	@Test
	void mergesConversationsInvitingAllTheirSubscribers() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final FederationID first = new FederationID(), second = new FederationID();
		final ConversationID kept = conversationWithSubscriber(miviVia, "kept", first);
		final ConversationID dropped = conversationWithSubscriber(miviVia, "dropped", second);
		final List<MessageID> keptMessages = withMessages(miviVia, kept), droppedMessages = withMessages(miviVia, dropped);

		// With the last argument false, both sources are gone after the merge, while both their
		// message trees end up in the merged conversation.
		final Conversation merged = miviVia.mergeConversations("merged", null, null, ConversationType.messaging, List.of(kept, dropped), false);
		final ConversationID mergedID = merged.getConversationID();
		assertHolds(miviVia, mergedID, keptMessages);
		assertHolds(miviVia, mergedID, droppedMessages);
		assertEquals("merged", miviVia.getConversation(mergedID).getTitle());
		// Subscribers of every source are invited to the merged conversation, but not this node's
		// own federation, which creates it.
		assertTrue(miviVia.isAlreadyInvited(mergedID, first));
		assertTrue(miviVia.isAlreadyInvited(mergedID, second));
		assertFalse(miviVia.isAlreadyInvited(mergedID, miviVia.getMyFederationID()));
		assertFalse(miviVia.isConversation(kept));
		assertFalse(miviVia.isConversation(dropped));

		final ConversationID other = conversationWithSubscriber(miviVia, "other", first);
		// With true, the source stays with its subscriber, who is still invited to the new
		// conversation.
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
		final List<MessageID> messages = withMessages(miviVia, from);

		// With true the peer is invited to the fork and stays subscribed to the source.
		final ConversationID keptFork = miviVia.forkConversation("kept fork", null, null, ConversationType.messaging, from, List.of(peer), true).getConversationID();
		assertTrue(miviVia.isAlreadyInvited(keptFork, peer));
		assertTrue(miviVia.isSubscriber(from, peer));

		// With false the peer is moved: invited to the fork and no longer a subscriber of the
		// source, which itself remains; the fork also holds the source's messages and reply tree.
		final ConversationID fork = miviVia.forkConversation("fork", null, null, ConversationType.messaging, from, List.of(peer), false).getConversationID();
		assertTrue(miviVia.isAlreadyInvited(fork, peer));
		assertHolds(miviVia, fork, messages);
		assertFalse(miviVia.isSubscriber(from, peer));
		assertTrue(miviVia.isConversation(from));

		final ConversationID source = conversationWithSubscriber(miviVia, "source", peer);
		final ConversationID target = miviVia.createConversation("target", null).getConversationID();
		// With false, moving works like the fork above: an invitation in the target and removal
		// from the source.
		miviVia.moveSubscribers(source, target, List.of(peer), false);
		assertTrue(miviVia.isAlreadyInvited(target, peer));
		assertFalse(miviVia.isSubscriber(source, peer));
	}
}
