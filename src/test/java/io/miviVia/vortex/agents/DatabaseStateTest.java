/*
 * Checks two parts of state synchronization between nodes. The first test starts a test node and
 * fills its database with a conversation, a message, an associated federation, an outcast
 * federation and a trusted tag. It then sends the node's own state as single-line JSON text in a
 * synchronizeState payload and checks that every part reads back equal. The second test feeds
 * computeStateChanges a hand-built owner state and checks which conversations are queued for
 * subscriber deletion and which for joining.
 */
package io.miviVia.vortex.agents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.MiviVia;
import io.miviVia.TestNode;
import io.miviVia.content.HyperContent;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.ConversationType;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.FederationJournal;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;
import io.miviVia.message.Message;
import io.miviVia.networking.Payload;
import io.miviVia.tag.TagID;

import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class DatabaseStateTest {

	@Test
	void myStateTravelsWholeInASynchronizeStatePayload() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final FederationID myFederationID = miviVia.getMyEndpoint().getFederationID();
		final ConversationID conversationID = miviVia.createConversation("state to synchronize", null).getConversationID();
		final Message message = miviVia.createMessage(conversationID, new HyperContent("in the state"));
		// Polls until the message appears among the conversation's root message references, so the
		// state taken below includes it.
		assertTrue(TestNode.eventually(() -> miviVia.getRootMessageReferences(conversationID).contains(message.getMessageID())));
		final FederationID associated = new FederationID();
		final FederationID outcast = new FederationID();
		// These entries make the federation journal and the trusted tag journal non-empty in the
		// state.
		EndpointFactory.associateWithFederation(associated, 1000L);
		EndpointFactory.outcastFederation(outcast, 2000L);
		final TagID trustedTagID = TagID.fromString(UUID.randomUUID().toString());
		miviVia.addTrustedTag(trustedTagID);

		// The state is taken for the node's own federation.
		final DatabaseState state = AutonomicSynchronizer.getInstance().getMyState(myFederationID);
		assertTrue(state.conversationStateMap.containsKey(conversationID));
		final String text = Payload.synchronizeState(myFederationID, miviVia.getMyEndpointID(), state).toString();
		// The payload text must fit on a single line.
		assertFalse(text.contains("\n"));
		final Payload read = Payload.fromJSON(new JSONObject(text));
		// org.json's similar compares the sent and re-serialized text regardless of key order, and
		// the supplier prints both texts if the check fails.
		assertTrue(new org.json.JSONObject(text).similar(new org.json.JSONObject(read.toString())), () -> text + "\n" + read);
		assertEquals(Payload.Command.synchronizeState, read.getCommand());
		assertEquals(miviVia.getMyEndpointID(), read.getOriginID());
		assertEquals(myFederationID, read.getFederationID());

		final DatabaseState readState = read.getDatabaseState();
		assertEquals(state.databaseVersion, readState.databaseVersion);
		assertEquals(state.conversationStateMap, readState.conversationStateMap);
		assertEquals(state.messageStateMap, readState.messageStateMap);
		assertTrue(readState.messageReferenceJournalMap.get(conversationID).activeMessageReferences.containsKey(message.getMessageID()));
		assertEquals(state.federationJournal, readState.federationJournal);
		assertTrue(readState.federationJournal.getAssociatedFederations().contains(associated));
		assertTrue(readState.federationJournal.isOutcast(outcast));
		assertFalse(readState.federationJournal.isOutcast(associated));
		assertEquals(state.trustedTagsJournal, readState.trustedTagsJournal);
		assertTrue(readState.trustedTagsJournal.trustedTags.containsKey(trustedTagID));
	}

	@Test
	void anInvitationTheOwnersStateStillRecordsKeepsTheInviteesConversation() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final Endpoint owner = new Endpoint();
		final Conversation accepted = new Conversation(owner, "accepted, the acceptance on its way", null, null, ConversationType.messaging, null);
		final Conversation left = new Conversation(owner, "left", null, null, ConversationType.messaging, null);
		// All three conversations share one owner: accepted is recorded here and still invited by
		// the owner, left is recorded here only, and notHeld is invited by the owner only.
		final Conversation notHeld = new Conversation(owner, "not held yet", null, null, ConversationType.messaging, null);
		final DatabaseState myState = AutonomicSynchronizer.getInstance().getMyState(owner.getFederationID());
		// Records accepted and left in this node's state under their last change times, and the
		// owner's invitations under their creation times.
		myState.conversationStateMap.put(accepted.getConversationID(), accepted.getLastChanged());
		myState.conversationStateMap.put(left.getConversationID(), left.getLastChanged());
		final DatabaseState ownersState = new DatabaseState();
		// The owner's state gets an empty federation journal.
		ownersState.federationJournal = new FederationJournal();
		ownersState.invitationMap.put(accepted, accepted.getCreated());
		ownersState.invitationMap.put(notHeld, notHeld.getCreated());
		final DatabaseChanges myChanges = new DatabaseChanges();

		// The last argument is an empty change set for the owner's side, and only this node's
		// changes are checked.
		AutonomicSynchronizer.getInstance().computeStateChanges(miviVia.getMyEndpoint(), myState, myChanges, owner, ownersState, new DatabaseChanges());
		// Left, recorded here but absent from the owner's invitations, is the only conversation
		// queued for subscriber deletion; accepted stays because the owner still lists its
		// invitation.
		assertEquals(Set.of(left.getConversationID()), myChanges.subscribersToDeleteFromAConversation.keySet());
		// NotHeld, invited but not recorded here, is the only conversation queued for joining.
		assertEquals(Set.of(notHeld), myChanges.conversationsInvitedToJoin.keySet());
	}
}
