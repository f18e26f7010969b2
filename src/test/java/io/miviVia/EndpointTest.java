/*
 * Exercises the node's own endpoint from a started TestNode: its name and description, its
 * features and accepted currencies, its mute state and decision policies in the metadata, its dot,
 * trusted and star tags, and the chain of remote command listeners. Several tests read back secure
 * virtual files to check that a change reached storage and not only memory. Settings that outlive
 * a test, such as decision policies and listeners, are put back in finally blocks.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.RemoteCommandResult;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointFeature;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.RemoteCommandListener;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.TransactionID;
import io.miviVia.subscription.CurrencyType;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagID;
import io.miviVia.tag.TagJournal;
import io.miviVia.vortex.agents.DecisionPolicy;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class EndpointTest {

	@Test
	void namesAndDescribesMyEndpointAndKeepsItOnFile() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final List<ChangeTarget> changes = new CopyOnWriteArrayList<>();
		// The listener records only changes to this node's own endpoint, since it may also hear
		// about other endpoints.
		final EndpointChangeListener listener = new EndpointChangeListener() {
			public void endpointChanged(Endpoint endpoint, ChangeType changeType, ChangeTarget changeTarget) {
				if (endpoint.getEndpointID().equals(miviVia.getMyEndpointID()))
					changes.add(changeTarget);
			}
			public void endpointDeleted(Endpoint endpoint, ChangeTarget changeTarget) {}
		};
		miviVia.addEndpointChangeListener(listener);
		try {
			final String name = "thing " + UUID.randomUUID();
			miviVia.putEndpointName(name);
			miviVia.putDeviceDescription("the test bench");
			assertEquals(name, miviVia.getMyEndpoint().getEndpointName());
			assertEquals("the test bench", miviVia.getDeviceDescription());
			// Change events can arrive later, so the test waits for at least one instead of
			// asserting at once.
			assertTrue(TestNode.eventually(() -> !changes.isEmpty()));

			final EndpointID myEndpointID = miviVia.getMyEndpointID();
			// The stored copy lives under endpoints, named by the endpoint ID's file name, and
			// must hold the same name and description as memory.
			final Endpoint onFile = SecureFileSystem.getPayloadFromVirtualFile("endpoints" + File.separator + myEndpointID.getFileName()).getEndpoint();
			assertEquals(name, onFile.getEndpointName());
			assertEquals("the test bench", onFile.getDeviceDescription());
		} finally {
			miviVia.removeEndpointChangeListener(listener);
		}
	}

	@Test
	void addsAndRemovesEndpointFeatures() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final FederationID myFederationID = miviVia.getMyFederationID();
		miviVia.addEndpointFeature(EndpointFeature.starDrop);
		// A feature added to my endpoint must show up both in the per-federation check and in the
		// list of federations that support it. Removing the feature must clear both.
		assertTrue(miviVia.doesAnyMemberSupport(myFederationID, EndpointFeature.starDrop));
		assertTrue(miviVia.getFederationIDsThatSupport(EndpointFeature.starDrop).contains(myFederationID));
		miviVia.removeEndpointFeature(EndpointFeature.starDrop);
		assertFalse(miviVia.doesAnyMemberSupport(myFederationID, EndpointFeature.starDrop));
		assertFalse(miviVia.getFederationIDsThatSupport(EndpointFeature.starDrop).contains(myFederationID));
	}

	@Test
	void addsAndRemovesTheCurrenciesItAccepts() throws Exception {
		final MiviVia miviVia = TestNode.start();
		// Payment support is expected to follow the currency map: false while the map is empty,
		// and true once a currency has an address.
		assertFalse(miviVia.isSupportsPayments());
		miviVia.addCurrency(CurrencyType.bitcoin, "bitcoin wallet");
		miviVia.addCurrency(CurrencyType.litecoin, "litecoin wallet");
		assertEquals(Map.of(CurrencyType.bitcoin, "bitcoin wallet", CurrencyType.litecoin, "litecoin wallet"), miviVia.getCurrencyTypeToAddressMap());
		assertTrue(miviVia.isSupportsPayments());
		miviVia.removeCurrency(CurrencyType.bitcoin);
		miviVia.removeCurrency(CurrencyType.litecoin);
		assertTrue(miviVia.getCurrencyTypeToAddressMap().isEmpty());
		assertFalse(miviVia.isSupportsPayments());
	}

	@Test
	void mutesAndSetsDecisionPoliciesInTheMetaData() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final EndpointID myEndpointID = miviVia.getMyEndpointID();
		assertNotNull(miviVia.getEndpointMetaData());
		// The metadata from the no-argument call and the metadata looked up by my endpoint ID must
		// be the same object.
		assertSame(miviVia.getEndpointMetaData(), miviVia.getEndpointMetaData(myEndpointID));

		miviVia.setEndpointMuted(myEndpointID, true);
		assertTrue(miviVia.isEndpointMuted(myEndpointID));
		assertTrue(miviVia.getEndpointMetaData().isMuted());
		// Unmuting the whole federation also unmutes my endpoint, which was muted on its own. An
		// endpoint ID the node has never seen is reported as not muted.
		miviVia.setFederationMuted(miviVia.getMyFederationID(), false);
		assertFalse(miviVia.isEndpointMuted(myEndpointID));
		assertFalse(miviVia.isEndpointMuted(new EndpointID()));

		// The current policies are saved first so that the finally block can restore them,
		// whatever the asserts do.
		final DecisionPolicy connection = miviVia.getConnectionDecisionPolicy();
		final DecisionPolicy conversation = miviVia.getConversationDecisionPolicy();
		try {
			miviVia.setConnectionDecisionPolicy(DecisionPolicy.acceptTrustedRelationships);
			miviVia.setConversationDecisionPolicy(DecisionPolicy.vortex);
			assertEquals(DecisionPolicy.acceptTrustedRelationships, miviVia.getConnectionDecisionPolicy());
			assertEquals(DecisionPolicy.vortex, miviVia.getConversationDecisionPolicy());
			// The connection policy set on the node must also be visible through the metadata.
			assertEquals(DecisionPolicy.acceptTrustedRelationships, miviVia.getEndpointMetaData().getConnectionDecisionPolicy());
		} finally {
			miviVia.setConnectionDecisionPolicy(connection);
			miviVia.setConversationDecisionPolicy(conversation);
		}
	}

	@Test
	void dotTagsOnMyFederationAreKeptOnFileAndTrustedTagsAreTracked() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final FederationID myFederationID = miviVia.getMyFederationID();
		// The tag is built from JSON with a fresh random value, so this run's tag differs from any
		// earlier one. getMyDotTags confirms that it counts as a dot tag.
		final Tag tag = Tag.fromJSON(new JSONObject().put("a", "dot").put("b", UUID.randomUUID().toString()).put("e", "family"));
		miviVia.addTag(tag, myFederationID);
		assertTrue(miviVia.getMyDotTags().contains(tag));
		final String virtualPath = "tags" + File.separator + "federation" + File.separator + myFederationID.getFileName();
		// The tag journal file for my federation must contain the tag right after addTag and must
		// lose it after deleteTag.
		assertTrue(TagJournal.fromJSON(SecureFileSystem.getPayloadFromVirtualFile(virtualPath).getJSONObject()).containsTag(tag));

		miviVia.deleteTag(tag, myFederationID, false);
		assertFalse(miviVia.getMyDotTags().contains(tag));
		assertFalse(TagJournal.fromJSON(SecureFileSystem.getPayloadFromVirtualFile(virtualPath).getJSONObject()).containsTag(tag));
		// A federation that was never tagged has an empty set of dot tags, not null.
		assertTrue(miviVia.getDotTags(new FederationID()).isEmpty());

		final TagID tagID = TagID.fromString(UUID.randomUUID().toString());
		miviVia.addTrustedTag(tagID);
		assertTrue(miviVia.isTagTrusted(tagID));
		assertTrue(miviVia.getTrustedTags().contains(tagID));
		// The trustedFederations secure file is read only after flushSecureFiles, so the read sees
		// the current trusted tags.
		miviVia.flushSecureFiles();
		assertTrue(miviVia.getSecureFile("trustedFederations").getString().contains(tagID.toString()));
		miviVia.removeTrustedTag(tagID);
		assertFalse(miviVia.isTagTrusted(tagID));
		assertFalse(miviVia.getTrustedTags().contains(tagID));
	}

	@Test
	void aStarTagIIssueIsValidOnlyForItsHolderAndAsSigned() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final FederationID holder = new FederationID();
		final Tag starTag = Tag.starTag(TagID.fromString(UUID.randomUUID().toString()), "member", holder, Map.of("level", "gold", "since", "2020"));
		// A star tag is valid only for the federation it names as holder, and it stays valid after
		// a JSON round trip. Rewriting one field or the attribute map in its JSON makes it
		// invalid; here the level goes from gold to platinum.
		assertTrue(miviVia.isStarTagValid(starTag, holder));
		assertTrue(miviVia.isStarTagValid(Tag.fromJSON(starTag.toJSON()), holder));
		assertFalse(miviVia.isStarTagValid(starTag, new FederationID()));
		assertFalse(miviVia.isStarTagValid(Tag.fromJSON(starTag.toJSON().put("e", "admin")), holder));
		final JSONObject attributes = new JSONObject().put("level", "platinum").put("since", "2020");
		assertFalse(miviVia.isStarTagValid(Tag.fromJSON(starTag.toJSON().put("f", attributes)), holder));
	}

	@Test
	void remoteCommandsGoDownTheListenersUntilOneProcessesThem() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final List<String> processed = new CopyOnWriteArrayList<>();
		final List<String> passedOn = new CopyOnWriteArrayList<>();
		final RemoteCommandListener processor = commandLine -> {
			processed.add(commandLine);
			return RemoteCommandResult.success("done");
		};
		final RemoteCommandListener witness = commandLine -> {
			passedOn.add(commandLine);
			return RemoteCommandResult.notProcessed();
		};
		// The witness is added first, so it is asked about uptime first. It declines with
		// notProcessed and the command goes on to the processor, so both lists then hold uptime.
		miviVia.addRemoteCommandListener(witness);
		miviVia.addRemoteCommandListener(processor);
		EndpointFactory.handleRemoteCommand("uptime", new TransactionID());
		assertTrue(TestNode.eventually(() -> processed.contains("uptime")));
		assertEquals(List.of("uptime"), passedOn);

		// Removing and re-adding the witness puts it after the processor. The processor then
		// handles status, and status never reaches the witness.
		miviVia.removeRemoteCommandListener(witness);
		miviVia.addRemoteCommandListener(witness);
		EndpointFactory.handleRemoteCommand("status", new TransactionID());
		assertTrue(TestNode.eventually(() -> processed.contains("status")));
		miviVia.removeRemoteCommandListener(processor);
		// With the processor gone, reboot reaches only the witness, which declines it. The final
		// lists show status missing from passedOn and reboot missing from processed.
		EndpointFactory.handleRemoteCommand("reboot", new TransactionID());
		assertTrue(TestNode.eventually(() -> passedOn.contains("reboot")));
		assertEquals(List.of("uptime", "status"), processed);
		assertEquals(List.of("uptime", "reboot"), passedOn);
		miviVia.removeRemoteCommandListener(witness);

		// Sending a remote command to this address is expected to throw MiviViaException in this
		// setup.
		assertThrows(MiviViaException.class, () -> miviVia.sendRemoteCommand("someone@example.org", 1000, "uptime"));
	}
}
