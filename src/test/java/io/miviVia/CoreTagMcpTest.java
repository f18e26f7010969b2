/*
 * Runs only when the system property test.role is mcp, and checks what the node hands out in that
 * role: core tags and core sensors registered for an e-mail address before a federation claims it,
 * and feature star tags it signs for its own federation. Each address test registers an item for a
 * random address and reads it back as waiting. It then connects a federation with that address
 * through McpNodes.connect, checks that the item has gone to that federation, deletes the item and
 * checks that both views are empty. The feature test listens for subscription changes and polls
 * with TestNode.eventually, waiting for each change rather than expecting it at once.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.security.SecurityManager;
import io.miviVia.subscription.ApplicationType;
import io.miviVia.subscription.CoreTagContainer;
import io.miviVia.subscription.SubscriptionChangeListener;
import io.miviVia.subscription.SubscriptionFeature;
import io.miviVia.subscription.TokenType;
import io.miviVia.subscription.WellKnownFeatures;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagID;
import io.miviVia.thing.SensorSpec;
import io.miviVia.thing.SensorType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;

/** The star tags and core sensors the MCP gives to e-mail addresses, and to the federations that claim them. */
@EnabledIfSystemProperty(named = "test.role", matches = "mcp")
class CoreTagMcpTest {

	@Test
	void aCoreTagWaitsForItsAddressThenGoesToTheFederationThatClaimsIt() throws Exception {
		final MiviVia miviVia = TestNode.start();
		// A random address keeps this run's core tags and sensors apart from any others on the
		// same node.
		final String emailAddress = UUID.randomUUID() + "@example.org";
		final TagID first = TagID.fromString(UUID.randomUUID().toString());
		final TagID second = TagID.fromString(UUID.randomUUID().toString());
		// Added under the upper-case address but looked up with the original: the test expects the
		// address to match regardless of case.
		miviVia.addCoreTag(first, "first", emailAddress.toUpperCase(), Map.of("k", "v"));
		final List<CoreTagContainer> waiting = miviVia.getCoreTags(emailAddress, false);
		// The expected container is built from the ID alone; the name and attributes are checked
		// separately on the returned one.
		assertEquals(List.of(new CoreTagContainer(first)), waiting);
		assertEquals("first", waiting.get(0).tagName);
		assertEquals(Map.of("k", "v"), waiting.get(0).attributes);
		// Nothing is claimed until a federation connects with this address.
		assertTrue(miviVia.getClaimedCoreTags(emailAddress).isEmpty());

		// Connecting a federation with the address claims the waiting tag, which then shows as the
		// star tag of that ID.
		final FederationID federationID = McpNodes.connect(new EndpointID(), emailAddress).getFederationID();
		assertEquals(List.of(Tag.starTag(first)), miviVia.getClaimedCoreTags(emailAddress));
		// A tag added after the claim goes to the federation at once; the two are compared as a
		// set because their order is not fixed.
		miviVia.addCoreTag(second, "second", emailAddress, null);
		assertEquals(Set.of(Tag.starTag(first), Tag.starTag(second)), Set.copyOf(miviVia.getClaimedCoreTags(emailAddress)));
		// The address has 2.0 starTagCreated tokens, one for each star tag.
		assertEquals(Map.of(TokenType.starTagCreated, 2D), miviVia.getTokenCounts(Set.of(emailAddress)).get(emailAddress));
		final Tag claimed = miviVia.getFederationInformation(federationID).getPublicTags().get(0);
		assertTrue(miviVia.isStarTagValid(claimed, federationID));

		// Deleting by the hashed address with true, and by the plain address with false, both take
		// the tag out of the claimed and the waiting lists.
		miviVia.deleteCoreTag(first, SecurityManager.getInstance().hashEmailAddress(emailAddress), true);
		assertEquals(List.of(Tag.starTag(second)), miviVia.getClaimedCoreTags(emailAddress));
		assertEquals(List.of(new CoreTagContainer(second)), miviVia.getCoreTags(emailAddress, false));
		miviVia.deleteCoreTag(second, emailAddress, false);
		assertTrue(miviVia.getClaimedCoreTags(emailAddress).isEmpty());
		assertTrue(miviVia.getCoreTags(emailAddress, false).isEmpty());
	}

	@Test
	void aFeatureTheCoreGrantsOrCancelsBesideAnotherIsSeen() throws Exception {
		final MiviVia miviVia = TestNode.start();
		// the Core (this MCP) signs feature star tags for a federation: here its own, whose subscription manager it sees
		final FederationID mine = miviVia.getMyFederationID();
		final Tag twoFactor = Tag.starTag(WellKnownFeatures.featureToTagID.get(SubscriptionFeature.twoFactorAuthentication), "two factor", mine, null);
		final Tag noCopy = Tag.starTag(WellKnownFeatures.featureToTagID.get(SubscriptionFeature.prohibitCopyToLocal), "no copy", mine, null);
		// Each event's features are copied, so the history keeps the list as it was at that event.
		final List<List<SubscriptionFeature>> heard = new CopyOnWriteArrayList<>();
		final SubscriptionChangeListener listener = new SubscriptionChangeListener() {
			public void subscriptionsChanged(List<ApplicationType> subscriptions) {}
			public void featuresChanged(List<SubscriptionFeature> features) { heard.add(List.copyOf(features)); }
		};
		miviVia.addSubscriptionChangeListener(listener);
		try {
			miviVia.addTag(twoFactor, mine);
			assertTrue(TestNode.eventually(() -> !heard.isEmpty()));    // the tag's event first: the first look at the features then counts it once
			assertTrue(TestNode.eventually(() -> miviVia.getFeatureSubscriptions().equals(List.of(SubscriptionFeature.twoFactorAuthentication))));
			miviVia.addTag(noCopy, mine);
			final Set<SubscriptionFeature> both = Set.of(SubscriptionFeature.twoFactorAuthentication, SubscriptionFeature.prohibitCopyToLocal);
			// Both features must become active; they are compared as sets because their order is
			// not checked.
			assertTrue(TestNode.eventually(() -> Set.copyOf(miviVia.getFeatureSubscriptions()).equals(both)), "a second feature is not active");
			assertTrue(TestNode.eventually(() -> heard.stream().anyMatch(features -> Set.copyOf(features).equals(both))));
			// Deleting the two-factor tag cancels that feature; the last event heard must then
			// list only prohibitCopyToLocal.
			miviVia.deleteTag(twoFactor, mine, false);
			assertTrue(TestNode.eventually(() -> miviVia.getFeatureSubscriptions().equals(List.of(SubscriptionFeature.prohibitCopyToLocal))), "a cancelled feature is still active");
			assertFalse(miviVia.isFeatureSubscribed(SubscriptionFeature.twoFactorAuthentication));
			assertTrue(TestNode.eventually(() -> heard.get(heard.size() - 1).equals(List.of(SubscriptionFeature.prohibitCopyToLocal))));
		} finally {
			// The listener and the remaining tag are removed even on failure, so later tests on
			// this node start without the feature.
			miviVia.removeSubscriptionChangeListener(listener);
			miviVia.deleteTag(noCopy, mine, false);
		}
	}

	@Test
	void aCoreSensorOfAnAddressGoesToItsFederation() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final String emailAddress = UUID.randomUUID() + "@example.org";
		final SensorSpec log = new SensorSpec(SensorType.log, null, "log token");
		// Added for an address that no federation has claimed yet, the sensor waits under that
		// address.
		miviVia.addCoreSensor(emailAddress, SensorType.log, "log token");
		assertEquals(List.of(log), miviVia.getCoreSensors(emailAddress));

		final FederationID federationID = McpNodes.connect(new EndpointID(), emailAddress).getFederationID();
		// On connection the sensor is bound to the new federation.
		assertEquals(List.of(log), miviVia.getBoundFederationCoreSensors().get(federationID));
		miviVia.addCoreSensor(emailAddress, SensorType.cohort, "cohort token");
		// A sensor added after the connection goes straight into the federation's information,
		// with its write token.
		assertEquals("cohort token", miviVia.getFederationInformation(federationID).getCoreSensor(SensorType.cohort).writeToken);
		assertEquals(2, miviVia.getCoreSensors(emailAddress).size());

		// Removing a sensor takes it out of both the address list and the federation.
		miviVia.removeCoreSensor(emailAddress, SensorType.cohort);
		assertEquals(List.of(log), miviVia.getCoreSensors(emailAddress));
		assertEquals(null, miviVia.getFederationInformation(federationID).getCoreSensor(SensorType.cohort));
		miviVia.removeCoreSensor(emailAddress, SensorType.log);
		assertTrue(miviVia.getCoreSensors(emailAddress).isEmpty());
		// With the last sensor gone, the federation has no entry at all in the bound map, not an
		// empty list.
		assertEquals(null, miviVia.getBoundFederationCoreSensors().get(federationID));
	}
}
