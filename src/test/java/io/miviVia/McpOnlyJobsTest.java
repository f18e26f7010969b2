/*
 * Starts one test node and checks that each of a fixed set of MCP jobs, called through its MiviVia
 * facade, throws MiviViaException. The jobs cover banned e-mail addresses, subscriber statistics,
 * endpoint and federation information, core tags and sensors, publishers, remote commands,
 * assistance and the event queue depth. The arguments are fresh random IDs, an example.org address
 * and nulls; the test checks only that each call throws, not why.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertThrows;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.tag.TagID;
import io.miviVia.thing.SensorType;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** What only the MCP does is refused to a thing node (the *McpTest classes run these jobs on an MCP node). */
class McpOnlyJobsTest {

	@Test
	void aThingMayDoNoneOfTheJobsOfTheMCP() throws Exception {
		// The class comment has this node run as a thing node, so every MCP job below is expected
		// to be refused.
		final MiviVia miviVia = TestNode.start();
		final String emailAddress = "someone@example.org";
		final FederationID federationID = new FederationID();
		final EndpointID endpointID = new EndpointID();
		// Built from a random UUID string, so the tag ID is new to this node.
		final TagID tagID = TagID.fromString(UUID.randomUUID().toString());
		assertThrows(MiviViaException.class, () -> miviVia.banEmailAddress(emailAddress, false));
		assertThrows(MiviViaException.class, () -> miviVia.unBanEmailAddress(emailAddress, false));
		assertThrows(MiviViaException.class, miviVia::clearAllBannedEmailAddresses);
		assertThrows(MiviViaException.class, miviVia::getBannedEmailAddresses);
		assertThrows(MiviViaException.class, miviVia::getTotalBannedEmailAddresses);
		assertThrows(MiviViaException.class, miviVia::clearSubscriberStatistics);
		assertThrows(MiviViaException.class, () -> miviVia.getEndpointInformation(endpointID));
		assertThrows(MiviViaException.class, miviVia::getAllFederationInformation);
		assertThrows(MiviViaException.class, () -> miviVia.purgeFederationInformation(federationID));
		assertThrows(MiviViaException.class, () -> miviVia.purgeEndpointInformation(endpointID));
		assertThrows(MiviViaException.class, miviVia::getEmailAddressToEndpointID);
		assertThrows(MiviViaException.class, () -> miviVia.getCoreTags(emailAddress, false));
		assertThrows(MiviViaException.class, () -> miviVia.getClaimedCoreTags(emailAddress));
		assertThrows(MiviViaException.class, () -> miviVia.deleteCoreTag(tagID, emailAddress, false));
		assertThrows(MiviViaException.class, () -> miviVia.addCoreSensor(emailAddress, SensorType.log, "token"));
		assertThrows(MiviViaException.class, () -> miviVia.removeCoreSensor(emailAddress, SensorType.log));
		assertThrows(MiviViaException.class, miviVia::getBoundFederationCoreSensors);
		assertThrows(MiviViaException.class, miviVia::getPublishers);
		assertThrows(MiviViaException.class, () -> miviVia.sendRemoteCommand(emailAddress, 100, "status"));
		// assertThrows passes for MiviViaException or a subclass, so a NullPointerException from
		// the null listener would fail the test, not pass it.
		assertThrows(MiviViaException.class, () -> miviVia.addAssistanceChangeListener(null));
		assertThrows(MiviViaException.class, () -> miviVia.sendAssist(null, endpointID, endpointID, null, null, null, 0, null));
		assertThrows(MiviViaException.class, miviVia::getCurrentEventQueueDepth);
		assertThrows(MiviViaException.class, miviVia::getMaximumEventQueueDepth);
		assertThrows(MiviViaException.class, miviVia::clearMaximumEventQueueDepth);
	}
}
