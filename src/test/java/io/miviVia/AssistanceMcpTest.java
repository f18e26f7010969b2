/*
 * Tests assistance requests on a node running as the MCP, and runs only when the system property
 * test.role is "mcp". The first test connects two endpoints under one e-mail address through one
 * replicator, then bans that address. Its listener blocks on a latch, which shows that assistance
 * events reach listeners one at a time through an event queue whose current and maximum depth the
 * node reports. It then checks that purging an endpoint reaches the same listener. The second test
 * sends an assist between two fresh endpoint IDs and expects the reply handler's nak.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.networking.AssistanceChangeListener;
import io.miviVia.networking.AssistanceType;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ReplyHandler;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;

/** The MCP's assistance requests: what its listeners hear, and the assists it sends. */
@EnabledIfSystemProperty(named = "test.role", matches = "mcp")
class AssistanceMcpTest {

	@Test
	void banningTheAddressOfAConnectedFederationAsksForFraudAssistanceForEachOfItsEndpoints() throws Exception {
		final MiviVia miviVia = TestNode.start();
		// The listener's thread writes to this list while the test polls it, so the list is
		// thread-safe. Each entry is "type destination", so the order of the whole list can be
		// checked with one equals.
		final List<String> heard = new CopyOnWriteArrayList<>();
		// Has one count: until the test counts it down, the first request the listener gets stays
		// blocked for up to ten seconds.
		final CountDownLatch release = new CountDownLatch(1);
		final AssistanceChangeListener listener = new AssistanceChangeListener() {
			public void addAssistanceRequest(AssistanceType assistanceType, EndpointID originID, EndpointID destinationID, List<EndpointID> counterPartyIDs,
					FederationID federationID, Boolean outcast, ConversationID conversationID, long when) {
				heard.add(assistanceType + " " + destinationID);
				try {
					release.await(10, TimeUnit.SECONDS);    // holds the event dispatcher
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			public void cancelAssistanceRequest(AssistanceType assistanceType, EndpointID originID, EndpointID destinationID, long when) {}
			public void purgeAllAssistanceRequestsFor(EndpointID destinationID) { heard.add("purge " + destinationID); }
			public void resolveAssistanceRequestsFor(EndpointID destinationID) {}
		};
		// A random address means the ban reaches only the two endpoints connected here, and
		// repeated runs don't share it.
		final String emailAddress = UUID.randomUUID() + "@example.org";
		final EndpointID replicatorID = new EndpointID();
		final Endpoint first = McpNodes.connect(replicatorID, emailAddress);
		final Endpoint second = McpNodes.connect(replicatorID, emailAddress);
		miviVia.addAssistanceChangeListener(listener);
		try {
			// Resets the high-water mark, so the check further down measures only the queuing this
			// ban causes.
			miviVia.clearMaximumEventQueueDepth();
			miviVia.banEmailAddress(emailAddress, false);
			// the second request waits in the event queue while the listener holds the first
			assertTrue(TestNode.eventually(() -> heard.size() == 1));
			// While the first callback is blocked, the second request is queued, so the depth is
			// exactly one.
			assertEquals(1, miviVia.getCurrentEventQueueDepth());
			// Lets the first callback return, so the dispatcher can deliver the queued second
			// request.
			release.countDown();
			assertTrue(TestNode.eventually(() -> heard.size() == 2));
			// The requests must arrive in the order the endpoints were connected, each named as a
			// fraud request.
			assertEquals(List.of("fraud " + first.getEndpointID(), "fraud " + second.getEndpointID()), heard);
			assertTrue(TestNode.eventually(() -> miviVia.getCurrentEventQueueDepth() == 0));
			// The queue has drained by now, but the maximum still records the one event that
			// waited.
			assertTrue(miviVia.getMaximumEventQueueDepth() >= 1);
			miviVia.clearMaximumEventQueueDepth();
			assertEquals(0, miviVia.getMaximumEventQueueDepth());

			// The latch is already open, so this purge passes straight through and becomes the
			// third entry.
			miviVia.purgeEndpointInformation(first.getEndpointID());
			assertTrue(TestNode.eventually(() -> heard.size() == 3));
			assertEquals("purge " + first.getEndpointID(), heard.get(2));
		} finally {
			// Runs even when an assertion fails, so neither the listener nor the ban is left on
			// the node.
			miviVia.removeAssistanceChangeListener(listener);
			miviVia.unBanEmailAddress(emailAddress, false);
		}
	}

	@Test
	void anAssistThatCanNotBeSentIsNakked() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final CountDownLatch nakked = new CountDownLatch(1);
		// Both endpoint IDs are new and belong to no connected endpoint, so the assist cannot be
		// delivered and only nak should be called.
		miviVia.sendAssist(AssistanceType.fraud, new EndpointID(), new EndpointID(), null, null, null, MiviVia.getSystemCurrentTimeMillis(), new ReplyHandler() {
			public void ack(Payload reply) {}
			public void nak() { nakked.countDown(); }
		});
		// await returns false on timeout, which fails the test if no nak comes within ten seconds.
		assertTrue(nakked.await(10, TimeUnit.SECONDS));
	}
}
