/*
 * Checks how life-cycle and distribution policies resolve and how the life-cycle manager acts on
 * them, using the node from TestNode.start. A conversation with no policy of its own reports the
 * endpoint's defaults, a message takes the defaults set on its conversation, and a policy of its
 * own overrides either. The deletion tests give a conversation or message a death of a few hundred
 * milliseconds and wait with TestNode.eventually, because deletion happens on the manager's
 * schedule rather than at the call. A test that changes endpoint defaults puts them back in
 * finally, and each test deletes whatever conversation the manager has not.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.content.HyperContent;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.message.Message;
import io.miviVia.message.MessageChangeListener;
import io.miviVia.message.MessageID;
import io.miviVia.policy.DistributionPolicy;
import io.miviVia.policy.LifeCyclePolicy;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The life-cycle and distribution policies of the endpoint, its conversations and messages, and the manager that ages them. */
class PolicyTest {

	@Test
	void aConversationWithoutItsOwnPolicyFollowsTheEndpointsDefault() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final LifeCyclePolicy before = miviVia.getDefaultLifeCyclePolicy();
		final DistributionPolicy beforeDistribution = miviVia.getDefaultDistributionPolicy();
		// 30 days is 2,592,000,000 ms; the non-persistent flag is checked below through the
		// endpoint's isPersistent.
		final LifeCyclePolicy thirtyDays = new LifeCyclePolicy().setDeath(TimeUnit.DAYS.toMillis(30)).setPersistent(false);
		final DistributionPolicy redistribute = new DistributionPolicy().setEnableRedistribution(true).setMaxRedistributionDepth(2);
		// Created with no policy of its own, so both of its policies are delegated to the
		// endpoint's defaults.
		final ConversationID conversationID = miviVia.createConversation("delegated", null).getConversationID();
		try {
			assertTrue(miviVia.isDelegatedLifeCyclePolicy(conversationID));
			assertTrue(miviVia.isDelegatedDistributionPolicy(conversationID));
			miviVia.setDefaultLifeCyclePolicy(thirtyDays);
			miviVia.setDefaultDistributionPolicy(redistribute);
			assertEquals(thirtyDays, miviVia.getDefaultLifeCyclePolicy());
			assertEquals(redistribute, miviVia.getDefaultDistributionPolicy());
			// The delegated conversation reports the new defaults without being changed itself.
			assertEquals(thirtyDays, miviVia.getLifeCyclePolicy(conversationID));
			assertEquals(redistribute, miviVia.getDistributionPolicy(conversationID));
			// the endpoint keeps them when it is stored and sent
			final Endpoint copy = Endpoint.fromJSON(miviVia.getMyEndpoint().toJSON());
			assertEquals(thirtyDays, copy.getLifeCyclePolicy());
			assertFalse(copy.isPersistent());
			assertEquals(redistribute, copy.getDistributionPolicy());

			// its own policy overrides the default
			final LifeCyclePolicy tenDays = new LifeCyclePolicy().setDeath(TimeUnit.DAYS.toMillis(10));
			miviVia.setLifeCyclePolicy(conversationID, tenDays);
			// Setting its own life-cycle policy ends that delegation; its distribution policy is
			// left as it was.
			assertFalse(miviVia.isDelegatedLifeCyclePolicy(conversationID));
			assertEquals(tenDays, miviVia.getLifeCyclePolicy(conversationID));
		} finally {
			// Puts back the defaults read at the start before the conversation is deleted.
			miviVia.setDefaultLifeCyclePolicy(before);
			miviVia.setDefaultDistributionPolicy(beforeDistribution);
			miviVia.deleteConversation(conversationID);
		}
		assertEquals(before, miviVia.getDefaultLifeCyclePolicy());
	}

	@Test
	void aMessageTakesTheDefaultPolicyOfItsConversation() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = miviVia.createConversation("defaults", null).getConversationID();
		final LifeCyclePolicy fiveDays = new LifeCyclePolicy().setDeath(TimeUnit.DAYS.toMillis(5));
		final DistributionPolicy readOnly = new DistributionPolicy().setEnableReadyOnlyCopy(true);
		// Both policies are set on the conversation before the message exists, so the message gets
		// them when it is created.
		miviVia.setDefaultLifeCyclePolicy(conversationID, fiveDays);
		miviVia.setPolicy(conversationID, null, fiveDays, null, readOnly);
		final Message message = miviVia.createMessage(conversationID, new HyperContent("with defaults"));
		assertEquals(fiveDays, miviVia.getLifeCyclePolicy(message.getMessageID()));
		assertEquals(readOnly, miviVia.getDistributionPolicy(message.getMessageID()));
		// Enabling read-only copies is expected to grant the right to export as well.
		assertTrue(miviVia.getDistributionPolicy(message.getMessageID()).isRightToExport());
		miviVia.deleteConversation(conversationID);
	}

	@Test
	void theLifeCycleManagerDeletesAConversationWhoseTimeIsUp() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = miviVia.createConversation("short lived", null).getConversationID();
		// A death of 300 ms; the manager removes the conversation later, so the test polls.
		miviVia.setLifeCyclePolicy(conversationID, new LifeCyclePolicy().setDeath(300L));
		assertTrue(TestNode.eventually(() -> !miviVia.isConversation(conversationID)));
	}

	@Test
	void theLifeCycleManagerDeletesAMessageWhoseTimeIsUp() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = miviVia.createConversation("short lived messages", null).getConversationID();
		final Set<MessageID> seen = ConcurrentHashMap.newKeySet();
		final MessageChangeListener listener = new MessageChangeListener() {
			public void messageChanged(Message message, ChangeType changeType, ChangeTarget changeTarget) { seen.add(message.getMessageID()); }
			public void messageDeleted(Message message, MessageID id, ChangeTarget changeTarget) {}
		};
		miviVia.addMessageChangeListener(listener, null);
		try {
			final Message keep = miviVia.createMessage(conversationID, new HyperContent("stays"));
			final Message message = miviVia.createMessage(conversationID, new HyperContent("goes"));
			// the manager has seen the new message (with the default policy) before its policy changes
			assertTrue(TestNode.eventually(() -> seen.contains(message.getMessageID())));
			// Only this message gets the short death; keep, still on the default policy, must
			// survive.
			miviVia.setLifeCyclePolicy(message.getMessageID(), new LifeCyclePolicy().setDeath(300L));
			assertTrue(TestNode.eventually(() -> !miviVia.getRootMessageReferences(conversationID).contains(message.getMessageID())));
			assertTrue(miviVia.getRootMessageReferences(conversationID).contains(keep.getMessageID()));
		} finally {
			miviVia.removeMessageChangeListener(listener, null);
			miviVia.deleteConversation(conversationID);
		}
	}

	@Test
	void aConversationGivenALongerLifeIsNoLongerDeletedOnTheOldSchedule() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID reprieved = miviVia.createConversation("reprieved", null).getConversationID();
		final ConversationID timer = miviVia.createConversation("timer", null).getConversationID();
		miviVia.setLifeCyclePolicy(reprieved, new LifeCyclePolicy().setDeath(300L));
		// The second policy replaces the first and turns relative death off; timer is due later,
		// at 600 ms.
		miviVia.setLifeCyclePolicy(reprieved, new LifeCyclePolicy().setEnableRelativeDeath(false));
		miviVia.setLifeCyclePolicy(timer, new LifeCyclePolicy().setDeath(600L));
		// the manager ages one conversation after the other: once the timer is gone, the old schedule has passed
		assertTrue(TestNode.eventually(() -> !miviVia.isConversation(timer)));
		// 600 ms lies past the old 300 ms, so reprieved would be gone by now if the first policy
		// still held.
		assertTrue(miviVia.isConversation(reprieved));
		miviVia.deleteConversation(reprieved);
	}

	@Test
	void theLifeCycleManagerDeletesAMessageOnceEverySubscriberHasViewedIt() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = miviVia.createConversation("read once", null).getConversationID();
		final Set<MessageID> seen = ConcurrentHashMap.newKeySet();
		final MessageChangeListener listener = new MessageChangeListener() {
			public void messageChanged(Message message, ChangeType changeType, ChangeTarget changeTarget) { seen.add(message.getMessageID()); }
			public void messageDeleted(Message message, MessageID id, ChangeTarget changeTarget) {}
		};
		miviVia.addMessageChangeListener(listener, null);
		try {
			final Message message = miviVia.createMessage(conversationID, new HyperContent("read me once"));
			// Waits, as the test above does, until the listener has seen the message before its
			// policy changes.
			assertTrue(TestNode.eventually(() -> seen.contains(message.getMessageID())));
			// With relative death off and death after viewing on, the message stays until it is
			// viewed.
			miviVia.setLifeCyclePolicy(message.getMessageID(), new LifeCyclePolicy().setEnableRelativeDeath(false).setEnableDeathAfterViewed(true));
			assertTrue(miviVia.getRootMessageReferences(conversationID).contains(message.getMessageID()));
			// My own view alone is expected to count as every subscriber having viewed it.
			miviVia.addViewedByMe(message.getMessageID());
			assertTrue(TestNode.eventually(() -> !miviVia.getRootMessageReferences(conversationID).contains(message.getMessageID())));
		} finally {
			miviVia.removeMessageChangeListener(listener, null);
			miviVia.deleteConversation(conversationID);
		}
	}
}
