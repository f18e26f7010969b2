/*
 * Tests conversation settings that the creator can change: the life-cycle and distribution
 * policies with their delegated state, the feature list, and this node's vote. Each test starts a
 * node and creates one conversation, then changes a setting and reads it back through MiviVia and
 * through the Conversation object. Values are compared with the very policy objects that were set.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.common.Vote;
import io.miviVia.conversation.ConversationFeature;
import io.miviVia.conversation.ConversationID;
import io.miviVia.policy.DistributionPolicy;
import io.miviVia.policy.LifeCyclePolicy;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ConversationPolicyTest {

	@Test
	void setsAndDelegatesLifeCycleAndDistributionPolicies() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = miviVia.createConversation("policies", null).getConversationID();
		// A new conversation starts with both policies delegated; setting an explicit policy ends
		// that for the life-cycle policy.
		assertTrue(miviVia.isDelegatedLifeCyclePolicy(conversationID));
		assertTrue(miviVia.isDelegatedDistributionPolicy(conversationID));

		final LifeCyclePolicy lifeCyclePolicy = new LifeCyclePolicy().setDeath(TimeUnit.DAYS.toMillis(3));
		final DistributionPolicy distributionPolicy = new DistributionPolicy().setEnableRedistribution(true).setMaxRedistributionDepth(4);
		miviVia.setLifeCyclePolicy(conversationID, lifeCyclePolicy);
		miviVia.setDistributionPolicy(conversationID, distributionPolicy);
		assertFalse(miviVia.isDelegatedLifeCyclePolicy(conversationID));
		assertEquals(lifeCyclePolicy, miviVia.getLifeCyclePolicy(conversationID));
		assertEquals(distributionPolicy, miviVia.getDistributionPolicy(conversationID));

		final LifeCyclePolicy defaultLifeCyclePolicy = new LifeCyclePolicy().setDeath(TimeUnit.DAYS.toMillis(7));
		// Changing the default does not replace the explicit policy: getLifeCyclePolicy still
		// returns the 3-day policy while the conversation's default becomes the 7-day one.
		miviVia.setDefaultLifeCyclePolicy(conversationID, defaultLifeCyclePolicy);
		assertEquals(defaultLifeCyclePolicy, miviVia.getConversation(conversationID).getDefaultLifeCyclePolicy());
		assertEquals(lifeCyclePolicy, miviVia.getLifeCyclePolicy(conversationID));

		// With only the last argument given, both policies are expected to be delegated again and
		// this distribution policy to become the conversation's default.
		miviVia.setPolicy(conversationID, null, null, null, distributionPolicy);
		assertTrue(miviVia.isDelegatedLifeCyclePolicy(conversationID));
		assertTrue(miviVia.isDelegatedDistributionPolicy(conversationID));
		assertEquals(distributionPolicy, miviVia.getConversation(conversationID).getDefaultDistributionPolicy());
	}

	@Test
	void addsAndRemovesFeaturesKeepingOneIntroductionMode() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = miviVia.createConversation("features", null).getConversationID();
		// A new conversation has openIntroduction as its only feature.
		assertEquals(List.of(ConversationFeature.openIntroduction), miviVia.getConversationFeatures(conversationID));

		miviVia.addConversationFeature(conversationID, ConversationFeature.sticky);
		// Adding moderatedIntroduction takes openIntroduction out, so only one introduction mode
		// is kept; sticky stays ahead of it in the order the features were added.
		miviVia.addConversationFeature(conversationID, ConversationFeature.moderatedIntroduction);
		assertEquals(List.of(ConversationFeature.sticky, ConversationFeature.moderatedIntroduction), miviVia.getConversationFeatures(conversationID));
		assertTrue(miviVia.getConversation(conversationID).isModeratedIntroduction());

		miviVia.removeConversationFeature(conversationID, ConversationFeature.sticky);
		assertEquals(List.of(ConversationFeature.moderatedIntroduction), miviVia.getConversationFeatures(conversationID));
	}

	@Test
	void castsVotesOnMyConversationAndTalliesTheChange() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = miviVia.createConversation("votes", null).getConversationID();
		// No vote until this node casts one.
		assertEquals(Vote.none, miviVia.getMyVote(conversationID));

		miviVia.castMyVote(conversationID, Vote.up);
		assertEquals(Vote.up, miviVia.getMyVote(conversationID));
		// One up vote gives a tally of 1.
		assertEquals(1, miviVia.getConversation(conversationID).getVote());

		miviVia.castMyVote(conversationID, Vote.down);
		assertEquals(Vote.down, miviVia.getMyVote(conversationID));
		// Switching to down takes the up vote back: the tally moves from 1 to -1, a change of -2,
		// not to 0.
		assertEquals(-1, miviVia.getConversation(conversationID).getVote());

		// Casting none leaves the earlier down vote and the tally of -1 unchanged.
		miviVia.castMyVote(conversationID, Vote.none);
		assertEquals(Vote.down, miviVia.getMyVote(conversationID));
		assertEquals(-1, miviVia.getConversation(conversationID).getVote());
	}
}
