/*
 * Checks, on the shared node from TestNode.start, what a thing is entitled to when no Core has
 * granted it anything. Subscriptions and feature subscriptions come only from star tags, so a
 * fresh node reports none, and a star tag assembled by hand must not unlock a feature. Calls
 * reserved for the Core must throw MiviViaException on a thing, and core sensors are kept one per
 * SensorType. Tests that add tags, listeners or sensors undo them in finally blocks because every
 * test in the JVM shares the one node.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.json.JSONObject;
import io.miviVia.subscription.ApplicationType;
import io.miviVia.subscription.SubscriptionFeature;
import io.miviVia.subscription.TokenType;
import io.miviVia.subscription.WellKnownFeatures;
import io.miviVia.tag.Tag;
import io.miviVia.thing.SensorSpec;
import io.miviVia.thing.SensorType;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** What a thing node is subscribed to, and what it may not do without the Core. */
class SubscriptionTest {

	@Test
	void withoutAStarTagFromTheCoreNothingIsSubscribed() throws Exception {
		// The node's Core URL points at an address where nothing answers, so no star tag arrives.
		// Every subscription query below stays false or empty, and so does the check of a signed
		// email address.
		final MiviVia miviVia = TestNode.start();
		assertFalse(miviVia.isSubscribed(ApplicationType.MiviViaChat));
		assertFalse(miviVia.isSubscribed(ApplicationType.TestClient));
		assertTrue(miviVia.getSubscriptions().isEmpty());
		assertFalse(miviVia.isFeatureSubscribed(SubscriptionFeature.administrator));
		assertTrue(miviVia.getFeatureSubscriptions().isEmpty());
		assertFalse(miviVia.isEmailValid(new SignedEmailAddress("someone@example.org")));
	}

	@Test
	void aFeatureStarTagItsOwnerDidNotSignIsRefused() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final FederationID mine = miviVia.getMyFederationID();
		// Hand-built star tag for the administrator feature: b is the feature's tag ID from
		// WellKnownFeatures and c a newly made FederationID, so no Core issued it.
		final Tag forged = Tag.fromJSON(new JSONObject()
				.put("a", "star")
				.put("b", WellKnownFeatures.featureToTagID.get(SubscriptionFeature.administrator).toString())
				.put("c", new FederationID().toString())
				.put("d", new byte[64]));
		// told of my tags after the subscription manager, which is told first: nothing changes, so no subscription listener is told
		final AtomicInteger updates = new AtomicInteger();
		// Counts tag changes of this node's own federation. A count above zero shows the change
		// has reached the listeners, and only after that is the subscription state checked.
		final EndpointChangeListener listener = new EndpointChangeListener() {
			public void endpointChanged(Endpoint endpoint, ChangeType changeType, ChangeTarget changeTarget) {
				if (ChangeTarget.tag.equals(changeTarget) && endpoint.getFederationID().equals(mine))
					updates.incrementAndGet();
			}
			public void endpointDeleted(Endpoint endpoint, ChangeTarget changeTarget) {}
		};
		miviVia.addEndpointChangeListener(listener);
		try {
			miviVia.addTag(forged, mine);
			// The tag is stored as a public tag, but storing it is not the same as honouring it.
			assertTrue(miviVia.getMyPublicTags().contains(forged));
			// the subscription manager has looked at the new tag
			assertTrue(TestNode.eventually(() -> updates.get() > 0));
			assertFalse(miviVia.isFeatureSubscribed(SubscriptionFeature.administrator));
			assertFalse(miviVia.isStarTagValid(forged, mine));
		} finally {
			miviVia.removeEndpointChangeListener(listener);
			// Removed so that later tests on the shared node do not see the tag.
			miviVia.deleteTag(forged, mine, false);
		}
	}

	@Test
	void aThingMayNotDoWhatOnlyTheCoreDoesAndConsumesOnlyRealTokens() throws Exception {
		final MiviVia miviVia = TestNode.start();
		// An empty or null token map is rejected, while one entry of a real TokenType is consumed
		// without error.
		assertThrows(MiviViaException.class, () -> miviVia.consumeTokens(Collections.emptyMap()));
		assertThrows(MiviViaException.class, () -> miviVia.consumeTokens(null));
		miviVia.consumeTokens(Map.of(TokenType.emailSent, 1D));

		// Each of these calls is Core-only and throws on a thing node.
		assertThrows(MiviViaException.class, miviVia::getSubscriberStatistics);
		assertThrows(MiviViaException.class, () -> miviVia.getTokenCounts(Set.of("someone@example.org")));
		assertThrows(MiviViaException.class, () -> miviVia.getFederationInformation(miviVia.getMyFederationID()));
		assertThrows(MiviViaException.class, () -> miviVia.getCoreSensors("someone@example.org"));
		assertThrows(MiviViaException.class, () -> miviVia.addCoreTag(WellKnownFeatures.featureToTagID.get(SubscriptionFeature.administrator),
				"administrator", "thing@example.org", null));
		assertThrows(MiviViaException.class, () -> miviVia.isBanned("someone@example.org", false));
	}

	@Test
	void aThingKeepsOneCoreSensorOfEachType() throws Exception {
		final MiviVia miviVia = TestNode.start();
		try {
			// A second sensor of the same type replaces the first instead of adding one, so the
			// list holds only the second token, with a null parameter spec.
			miviVia.addCoreSensor(SensorType.content, "first token");
			miviVia.addCoreSensor(SensorType.content, "second token");
			assertEquals(List.of(new SensorSpec(SensorType.content, null, "second token")), miviVia.getCoreSensors());
			assertTrue(miviVia.getCoreSensors().get(0).isValidCoreSensor());
		} finally {
			miviVia.removeCoreSensor(SensorType.content);
		}
		assertTrue(miviVia.getCoreSensors().isEmpty());
	}
}
