/*
 * Checks the policy types and the delayed IDs. LifeCyclePolicy and DistributionPolicy must
 * round-trip through JSON and compare by all their fields, and WordPolicy must map unknown names
 * to unknown. The delayed IDs compute how long until a conversation or message ages out.
 * DelayedConversationID takes a policy, a last-change time and a promotion end; DelayedMessageID
 * takes a policy and a last-change time. getDelay is measured against the node's clock, so that
 * test starts a node first.
 */
package io.miviVia.policy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.MiviVia;
import io.miviVia.TestNode;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageID;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LifeCyclePolicyTest {

	@Test
	void aLifeCyclePolicySurvivesItsJSONAndComparesByEveryField() {
		// An empty policy is written and read back: birth and death stay null, while relative
		// death and persistence default to on.
		final LifeCyclePolicy empty = LifeCyclePolicy.fromJSON(new JSONObject(new LifeCyclePolicy().toJSON().toString(0)));
		assertNull(empty.getBirth());
		assertNull(empty.getDeath());
		assertTrue(empty.isEnableRelativeDeath());
		assertTrue(empty.isPersistent());
		assertEquals(new LifeCyclePolicy(), empty);
		// A new policy has a null death, but the shared default sets death to 60 days in
		// milliseconds.
		assertEquals(TimeUnit.DAYS.toMillis(60), LifeCyclePolicy.DEFAULT_LIFE_CYCLE_POLICY.getDeath());

		final LifeCyclePolicy policy = new LifeCyclePolicy().setBirth(10L).setEnableBirth(true).setDeath(20L).setEnableRelativeDeath(false)
				.setEnableDeathAfterViewed(true).setLocation(new Long[] {45L, -75L}).setWhenNearLocation(true).setPersistent(false);
		final LifeCyclePolicy read = LifeCyclePolicy.fromJSON(new JSONObject(policy.toString()));
		assertEquals(policy, read);
		// The hash codes must match as well as equals, and the location must match by content,
		// because read holds a different array.
		assertEquals(policy.hashCode(), read.hashCode());
		assertArrayEquals(new Long[] {45L, -75L}, read.getLocation());
		assertFalse(read.isPersistent());

		// setLocation returns the same object, so this clears read's location and then compares
		// the changed read.
		assertNotEquals(policy, read.setLocation(null));
		assertNotEquals(new LifeCyclePolicy().setLocation(new Long[] {1L}), new LifeCyclePolicy().setLocation(new Long[] {2L}));
		assertNotEquals(new LifeCyclePolicy().setDeath(1L), new LifeCyclePolicy().setDeath(2L));
		assertNotEquals(new LifeCyclePolicy(), new LifeCyclePolicy().setEnableDeathAfterViewed(true));
	}

	@Test
	void aDistributionPolicyWritesOnlyWhatDiffersFromTheDefault() {
		// A new policy writes no keys, and an empty object reads back as the shared default, so
		// only the fields that differ from the default are stored.
		assertTrue(new DistributionPolicy().toJSON().keySet().isEmpty());
		assertEquals(DistributionPolicy.DEFAULT_DISTRIBUTION_POLICY, DistributionPolicy.fromJSON(new JSONObject()));
		assertEquals(20_000L, DistributionPolicy.DEFAULT_DISTRIBUTION_POLICY.getIdleTime());
		assertTrue(DistributionPolicy.DEFAULT_DISTRIBUTION_POLICY.isEnableSendToAll());
		assertFalse(DistributionPolicy.DEFAULT_DISTRIBUTION_POLICY.isRightToExport());

		final DistributionPolicy policy = new DistributionPolicy().setEnableRedistribution(true).setMaxRedistributionDepth(3).setIdleTime(5_000L)
				.setEnableSendAfterIdle(false).setEnableSendToAll(false).setEnableSendToAny(true).setEnableReadyOnlyCopy(true).setEnableAnnotation(true);
		final DistributionPolicy read = DistributionPolicy.fromJSON(new JSONObject(policy.toString()));
		assertEquals(policy, read);
		assertEquals(policy.hashCode(), read.hashCode());
		assertEquals(3L, read.getMaxRedistributionDepth());
		assertEquals(5_000L, read.getIdleTime());
		assertTrue(read.isEnableSendToAny());
		assertFalse(read.isEnableSendAfterIdle());

		// isRightToExport is false by default, and turning on either a read-only copy or
		// redistribution makes it true.
		assertTrue(new DistributionPolicy().setEnableReadyOnlyCopy(true).isRightToExport());
		assertTrue(new DistributionPolicy().setEnableRedistribution(true).isRightToExport());
		assertNotEquals(new DistributionPolicy(), new DistributionPolicy().setIdleTime(1L));
	}

	@Test
	void aWordPolicySurvivesItsJSONAndReadsWhatItDoesNotKnowAsUnknown() {
		final WordPolicy policy = new WordPolicy(new ArrayList<>(List.of("spoiler", "secret")), WordMatcherType.similar, EnforcementAction.redact);
		final WordPolicy read = WordPolicy.fromJSON(new JSONObject(policy.toJSON().toString(0)));
		assertEquals(List.of("spoiler", "secret"), read.wordsToMatch);
		assertEquals(WordMatcherType.similar, read.wordMatcherType);
		assertEquals(EnforcementAction.redact, read.enforcementAction);

		// Names the enums don't know read as unknown, and an empty word array gives an empty list
		// rather than null.
		final WordPolicy odd = WordPolicy.fromJSON(new JSONObject("{\"a\":[],\"b\":\"phonetic\",\"c\":\"shout\"}"));
		assertEquals(WordMatcherType.unknown, odd.wordMatcherType);
		assertEquals(EnforcementAction.unknown, odd.enforcementAction);
		assertTrue(odd.wordsToMatch.isEmpty());
	}

	@Test
	void theAgeingDelayCountsFromTheLastChangeOrTheEndOfThePromotion() throws Exception {
		TestNode.start();
		final long now = MiviVia.getSystemCurrentTimeMillis();
		final ConversationID conversationID = new ConversationID(new FederationID());
		final LifeCyclePolicy oneHour = new LifeCyclePolicy().setDeath(TimeUnit.HOURS.toMillis(1));

		// With relative death, the delay counts from the last change. A one-hour life changed 20
		// minutes ago leaves about 40 minutes; a change two hours ago makes the delay negative.
		final long relative = new DelayedConversationID(conversationID, oneHour, now - TimeUnit.MINUTES.toMillis(20), 0).getDelay();
		// The 5-second margin covers the time between reading now and getDelay reading the clock
		// again.
		assertTrue(Math.abs(relative - TimeUnit.MINUTES.toMillis(40)) < 5_000, "delay " + relative);
		assertTrue(new DelayedConversationID(conversationID, oneHour, now - TimeUnit.HOURS.toMillis(2), 0).getDelay() < 0);

		// without relative death, death is the time to die at
		final LifeCyclePolicy inAnHour = new LifeCyclePolicy().setEnableRelativeDeath(false).setDeath(now + TimeUnit.HOURS.toMillis(1));
		// The last change two hours ago is ignored here: a death at now plus one hour gives a
		// delay of about one hour.
		final long absolute = new DelayedConversationID(conversationID, inAnHour, now - TimeUnit.HOURS.toMillis(2), 0).getDelay();
		assertTrue(Math.abs(absolute - TimeUnit.HOURS.toMillis(1)) < 5_000, "delay " + absolute);

		// With the last change at now and a promotion ending 60 seconds from now, the delay is
		// about 60 seconds, counted to the promotion's end.
		final DelayedConversationID promoted = new DelayedConversationID(conversationID, new LifeCyclePolicy(), now, now + 60_000);
		assertTrue(Math.abs(promoted.getDelay() - 60_000) < 5_000, "delay " + promoted.getDelay());
		assertFalse(promoted.isPromotionExpired());
		// A promotion that ended one millisecond ago is expired, while an end of 0 means no
		// promotion and is not expired.
		assertTrue(new DelayedConversationID(conversationID, new LifeCyclePolicy(), now, now - 1).isPromotionExpired());
		assertFalse(new DelayedConversationID(conversationID, new LifeCyclePolicy(), now, 0).isPromotionExpired());

		// the schedule is keyed by the conversation alone, and is saved and restored
		assertEquals(promoted, new DelayedConversationID(conversationID, null, 0, 0));
		// Restoring from JSON keeps the promotion end and the default policy, so a saved schedule
		// resumes with the same deadline.
		final DelayedConversationID restored = DelayedConversationID.fromJSON(new JSONObject(promoted.toJSON().toString(0)));
		assertEquals(conversationID, restored.conversationID);
		assertEquals(now + 60_000, restored.promotionExpires);
		assertEquals(new LifeCyclePolicy(), restored.lifeCyclePolicy);

		final MessageID messageID = new MessageID(new FederationID());
		// A message changed 50 minutes ago under a one-hour policy has about 10 minutes left, and
		// the absolute policy again gives about one hour.
		final DelayedMessageID message = new DelayedMessageID(conversationID, messageID, oneHour, now - TimeUnit.MINUTES.toMillis(50));
		assertTrue(Math.abs(message.getDelay() - TimeUnit.MINUTES.toMillis(10)) < 5_000, "delay " + message.getDelay());
		final long absoluteMessage = new DelayedMessageID(conversationID, messageID, inAnHour, now).getDelay();
		assertTrue(Math.abs(absoluteMessage - TimeUnit.HOURS.toMillis(1)) < 5_000, "delay " + absoluteMessage);
		// Message schedules compare by conversation ID and message ID together, not by policy or
		// time.
		assertEquals(message, new DelayedMessageID(conversationID, messageID, null, 0));
		assertNotEquals(message, new DelayedMessageID(new ConversationID(new FederationID()), messageID, null, 0));
		final DelayedMessageID restoredMessage = DelayedMessageID.fromJSON(new JSONObject(message.toJSON().toString(0)));
		assertEquals(message, restoredMessage);
		assertEquals(oneHour, restoredMessage.lifeCyclePolicy);
		// lastChanged is restored exactly from the JSON, not read again from the clock.
		assertEquals(message.lastChanged, restoredMessage.lastChanged);
	}
}
