/*
 * Checks the subscription records. FederationInformation and EndpointInformation must round-trip
 * through JSON and must dedupe and sum what is added to them. ValidationRequest must open only
 * with the signet it was sealed for, and TrustedTagMember and CoreTagContainer must keep their
 * equality rules. Builders are chained and the getters are read from the parsed copy, so the tests
 * cover both the in-memory rules and the written form. The endpoint test starts a node for its
 * clock and signet, and the validation test starts one for its signet.
 */
package io.miviVia.subscription;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.MiviVia;
import io.miviVia.TestNode;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONObject;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagID;
import io.miviVia.thing.SensorSpec;
import io.miviVia.thing.SensorType;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class FederationInformationTest {

	@Test
	void federationInformationSurvivesItsJSONAndAddsUpTheTokensConsumed() {
		final FederationID federationID = new FederationID();
		final EndpointID endpointID = new EndpointID();
		final Tag tag = Tag.starTag(TagID.fromString(UUID.randomUUID().toString()));
		// The repeated endpoint ID and the repeated hash are each stored once, in insertion order,
		// giving hash1 then hash2.
		final FederationInformation information = new FederationInformation().setFederationID(federationID).setLocale(Locale.FRANCE)
				.addEndpointID(endpointID).addEndpointID(endpointID).addAllAbsentHashedEmailAddresses(List.of("hash1", "hash2", "hash1"))
				.addCurrencyType(CurrencyType.bitcoin, "wallet").addCoreSensor(new SensorSpec(SensorType.log, null, "token"));
		information.addPublicTag(tag, 5L);
		// Tokens add up across calls: 2 emails from the map plus 3 from the single-type call make
		// 5.
		information.consumeTokens(Map.of(TokenType.emailSent, 2D, TokenType.bytesTransferred, 1024D));
		information.consumeTokens(TokenType.emailSent, 3D);
		assertEquals(5D, information.tokensConsumed.get(TokenType.emailSent));

		final FederationInformation read = FederationInformation.fromJSON(new JSONObject(information.toString()));
		assertEquals(information, read);
		assertEquals(federationID, read.getFederationID());
		assertEquals(Locale.FRANCE, read.getLocale());
		assertEquals(List.of(endpointID), read.endpointIDs);
		assertEquals(List.of("hash1", "hash2"), read.getHashedEmailAddresses());
		assertEquals("wallet", read.getCurrencyTypeToAddressMap().get(CurrencyType.bitcoin));
		// With a bitcoin address set, isCanAcceptPayments reads true; the bare record further down
		// has no address and reads false.
		assertTrue(read.isCanAcceptPayments());
		assertEquals(5D, read.tokensConsumed.get(TokenType.emailSent));
		assertEquals(1024D, read.tokensConsumed.get(TokenType.bytesTransferred));
		assertEquals(List.of(tag), read.getPublicTags());
		assertEquals("token", read.getCoreSensor(SensorType.log).writeToken);
		// A sensor type that was never added returns null rather than a default spec.
		assertNull(read.getCoreSensor(SensorType.cohort));

		// a federation with only an ID writes only its ID, and reads back with the defaults
		final FederationInformation bare = FederationInformation.fromJSON(new JSONObject(new FederationInformation().setFederationID(federationID).toString()));
		// The locale defaults to US when none is written.
		assertEquals(Locale.US, bare.getLocale());
		assertFalse(bare.isCanAcceptPayments());
		assertTrue(bare.getPublicTags().isEmpty());
		assertTrue(bare.tokensConsumed.isEmpty());
	}

	@Test
	void endpointInformationCountsConnectionsAndTheTimeOnline() throws Exception {
		TestNode.start();
		final EndpointInformation information = new EndpointInformation();
		assertFalse(information.isConnected());
		final EndpointID replicator = new EndpointID();
		information.setNextHopID(replicator);
		// Setting the same next hop twice counts one connection, and a different hop counts
		// another.
		information.setNextHopID(replicator);
		assertTrue(information.isConnected());
		assertEquals(1, information.totalConnections);
		information.setNextHopID(new EndpointID());
		assertEquals(2, information.totalConnections);

		// The start is moved back by a minute, then the next hop is cleared. This disconnects,
		// adds at least 60 seconds to the online total and resets startTime to 0.
		information.setStartTime(MiviVia.getSystemCurrentTimeMillis() - 60_000);
		information.setNextHopID(null);
		assertFalse(information.isConnected());
		assertTrue(information.totalTimeOnline >= 60_000);
		assertEquals(0, information.startTime);

		final long lastConnected = information.lastConnected;
		// lastConnected is the boundary for both checks: the record is discoverable just below it
		// but not at it, and the grace period is expired just above it but not at it.
		assertTrue(information.isDiscoverable(lastConnected - 1));
		assertFalse(information.isDiscoverable(lastConnected));
		assertTrue(information.isGracePeriodExpired(lastConnected + 1));
		assertFalse(information.isGracePeriodExpired(lastConnected));

		final Signet signet = MiviVia.getInstance().getMySignet();
		information.setSignet(signet).setApiVersion(10000).addAllAbsentHashedEmailAddresses(List.of("hash"));
		// The counts, online time, lastConnected, API version and hashes are all restored, and the
		// federation ID comes from the signet; a record without a signet has no federation ID.
		final EndpointInformation read = EndpointInformation.fromJSON(new JSONObject(information.toJSON().toString(0)));
		assertEquals(information, read);
		assertEquals(signet.getFederationID(), read.getFederationID());
		assertEquals(2, read.totalConnections);
		assertEquals(information.totalTimeOnline, read.totalTimeOnline);
		assertEquals(lastConnected, read.lastConnected);
		assertEquals(10000, read.apiVersion);
		assertEquals(List.of("hash"), read.hashedEmailAddresses);
		assertNull(new EndpointInformation().getFederationID());
	}

	@Test
	void aValidationRequestOpensOnlyWithTheSignetItWasSealedFor() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final HashMap<String, String> parameters = new HashMap<>(Map.of("greeting", "Hello", "replyCode", "7623"));
		final ValidationRequest request = new ValidationRequest("https://example.org/validate", "test thing", parameters,
				"thing@example.org", 1665204393571L, Locale.CANADA_FRENCH);
		final Signet signet = miviVia.getMySignet();
		// The request is sealed for this node's signet, and the email address must not show in the
		// sealed text.
		final String sealed = request.toEncrypted(signet);
		assertFalse(sealed.contains("thing@example.org"));

		final ValidationRequest opened = ValidationRequest.fromEncrypted(sealed, signet);
		assertNotNull(opened);
		assertEquals("https://example.org/validate", opened.baseURL);
		assertEquals("test thing", opened.applicationName);
		assertEquals(parameters, opened.additionalParameters);
		assertEquals("thing@example.org", opened.signedEmailAddress.emailAddress);
		// The signed email address must compare equal as a whole object, not just by its text.
		assertEquals(request.signedEmailAddress, opened.signedEmailAddress);
		assertEquals(1665204393571L, opened.timeStamp);
		assertEquals(Locale.CANADA_FRENCH, opened.locale);

		final Signet other = signet.createCopy();
		// A copy whose alias is one higher can't open the request, and fromEncrypted returns null
		// rather than throwing; input that isn't Base64 also gives null.
		other.setAlias(signet.getAlias() + 1);
		assertNull(ValidationRequest.fromEncrypted(sealed, other));
		assertNull(ValidationRequest.fromEncrypted("not base64 at all!", signet));
	}
	@Test
	void aTrustedTagMemberIsOneMemberPerFederationAndACoreTagOneTagPerID() {
		final FederationID federationID = new FederationID();
		final TrustedTagMember member = new TrustedTagMember("thing", federationID, ApplicationType.MiviViaShell);
		final TrustedTagMember read = TrustedTagMember.fromByteArray(member.toByteArray());
		assertEquals("thing", read.name);
		assertEquals(ApplicationType.MiviViaShell, read.applicationType);
		// The equal sets show that hashCode agrees with equals after a byte-array round trip.
		assertEquals(Set.of(member), Set.of(read));
		// Members are equal by federation ID alone, whatever their name or application type.
		assertEquals(member, new TrustedTagMember("renamed", federationID, ApplicationType.unknown));
		// A member with an unknown application type writes no c key, and an unrecognized type name
		// reads back as unknown.
		assertFalse(new TrustedTagMember("thing", new FederationID(), ApplicationType.unknown).toJSON().containsKey("c"));
		assertEquals(ApplicationType.unknown, TrustedTagMember.fromJSON(new JSONObject()
				.put("a", "newer").put("b", federationID.toString()).put("c", "SomethingNew")).applicationType);

		final TagID tagID = TagID.fromString(UUID.randomUUID().toString());
		final CoreTagContainer container = new CoreTagContainer(tagID, "gold", Map.of("level", "3"), 42L);
		// The container round-trips its name, attributes and the long 42; a container built from
		// an ID alone reads back with null attributes, not empty ones.
		final CoreTagContainer readContainer = CoreTagContainer.fromJSON(new JSONObject(container.toString()));
		assertEquals(container, readContainer);
		assertEquals("gold", readContainer.tagName);
		assertEquals(Map.of("level", "3"), readContainer.attributes);
		assertEquals(42L, readContainer.when);
		assertNull(CoreTagContainer.fromJSON(new JSONObject(new CoreTagContainer(tagID).toString())).attributes);
	}
}
