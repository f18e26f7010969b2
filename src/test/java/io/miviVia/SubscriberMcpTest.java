/*
 * Tests the MCP's subscriber records, e-mail bans, token counts and remote commands, using
 * endpoints that McpNodes connects through a replicator ID. Addresses are passed with true when
 * they are already hashed by SecurityManager.hashEmailAddress and false when plain. Connecting an
 * endpoint creates or extends the federation for its address, records its next hop in the RIB, and
 * updates subscriber totals and statistics; purging undoes this. A remote command gets a distinct
 * result code for an unknown address, an unreachable replicator, a disconnected endpoint and an
 * address with two endpoints.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.common.RemoteCommandResult;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.security.SecurityManager;
import io.miviVia.subscription.EndpointInformation;
import io.miviVia.subscription.FederationInformation;
import io.miviVia.subscription.SubscriptionManager;
import io.miviVia.subscription.TokenType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;

/** What only the MCP keeps: the subscribers (federations and their endpoints), banned e-mail addresses and tokens. */
@EnabledIfSystemProperty(named = "test.role", matches = "mcp")
class SubscriberMcpTest {

	/**
	 * A new random address per call keeps each test clear of federations and bans left by earlier
	 * tests.
	 */
	private static String newEmailAddress() {
		return UUID.randomUUID() + "@example.org";
	}

	@Test
	void bansAndUnbansEmailAddressesByTheirHash() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final String emailAddress = newEmailAddress();
		final String hashed = SecurityManager.getInstance().hashEmailAddress(emailAddress);
		final long before = miviVia.getTotalBannedEmailAddresses();
		// Banning the upper-cased plain address and then its hash raises the total by only 1, and
		// the lower-case address is then found banned.
		miviVia.banEmailAddress(emailAddress.toUpperCase(), false);
		miviVia.banEmailAddress(hashed, true);
		assertTrue(miviVia.isBanned(emailAddress, false));
		assertTrue(miviVia.isBanned(hashed, true));
		assertTrue(miviVia.getBannedEmailAddresses().contains(hashed));
		assertEquals(before + 1, miviVia.getTotalBannedEmailAddresses());
		// Unbanning by hash also clears the plain-address lookup.
		miviVia.unBanEmailAddress(hashed, true);
		assertFalse(miviVia.isBanned(emailAddress, false));
		// An empty address is refused.
		assertThrows(MiviViaException.class, () -> miviVia.banEmailAddress("", false));

		miviVia.banEmailAddress(emailAddress, false);
		miviVia.clearAllBannedEmailAddresses();
		assertEquals(0, miviVia.getTotalBannedEmailAddresses());
		assertTrue(miviVia.getBannedEmailAddresses().isEmpty());
	}

	@Test
	void registersTheFederationsOfTheEndpointsThatConnect() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final String emailAddress = newEmailAddress();
		final EndpointID replicatorID = new EndpointID();
		// Statistics are cleared so the packet count is exactly 1 after one connection.
		miviVia.clearSubscriberStatistics();
		final long subscribers = miviVia.getTotalSubscribers();

		final Endpoint first = McpNodes.connect(replicatorID, emailAddress);
		final FederationID federationID = first.getFederationID();
		assertEquals(federationID, miviVia.findFederationID(emailAddress, false));
		final FederationInformation federation = miviVia.getFederationInformation(federationID);
		assertEquals(List.of(first.getEndpointID()), federation.endpointIDs);
		assertEquals(federation, miviVia.findFederationInformation(SecurityManager.getInstance().hashEmailAddress(emailAddress), true));
		assertTrue(miviVia.getAllFederationInformation().contains(federation));
		final EndpointInformation endpoint = miviVia.getEndpointInformation(first.getEndpointID());
		// The endpoint's next hop is the replicator it connected through, and the RIB lists it
		// under that replicator.
		assertEquals(replicatorID, endpoint.getNextHopID());
		assertEquals(List.of(endpoint), miviVia.getAllEndpointInformation(federationID));
		assertTrue(miviVia.getRIB().get(replicatorID).contains(first.getEndpointID()));
		assertEquals(subscribers + 1, miviVia.getTotalSubscribers());
		assertEquals(1, miviVia.getSubscriberStatistics().getTotalPacketsProcessed());

		// a second endpoint with the same address joins the federation
		final Endpoint second = McpNodes.connect(replicatorID, emailAddress);
		assertEquals(federationID, second.getFederationID());
		assertEquals(List.of(first.getEndpointID(), second.getEndpointID()), miviVia.getFederationInformation(federationID).endpointIDs);
		assertEquals(List.of(first.getEndpointID(), second.getEndpointID()),
				miviVia.getEmailAddressToEndpointID().get(SecurityManager.getInstance().hashEmailAddress(emailAddress)));
		// A second endpoint joins the existing federation, so the subscriber total stays at its
		// earlier value plus 1.
		assertEquals(subscribers + 1, miviVia.getTotalSubscribers());
		miviVia.clearSubscriberStatistics();
		assertEquals(0, miviVia.getSubscriberStatistics().getTotalPacketsProcessed());

		// purging an endpoint leaves its federation, purging the federation leaves nothing
		assertTrue(miviVia.purgeEndpointInformation(second.getEndpointID()));
		assertNull(miviVia.getEndpointInformation(second.getEndpointID()));
		assertEquals(List.of(first.getEndpointID()), miviVia.getFederationInformation(federationID).endpointIDs);
		// Purging an endpoint that is already gone returns false.
		assertFalse(miviVia.purgeEndpointInformation(second.getEndpointID()));
		assertTrue(miviVia.purgeFederationInformation(federationID));
		// The address lookup is polled because it may clear only after purgeFederationInformation
		// returns.
		assertTrue(TestNode.eventually(() -> miviVia.findFederationID(emailAddress, false) == null));
		assertNull(miviVia.getFederationInformation(federationID));
		assertEquals(subscribers, miviVia.getTotalSubscribers());
		// Both endpoints count as expired since the statistics were cleared: the second by its own
		// purge, the first with its federation.
		assertEquals(2, miviVia.getSubscriberStatistics().getTotalEndpointsExpired());
	}

	@Test
	void countsTheTokensEachFederationConsumes() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final String emailAddress = newEmailAddress();
		final FederationID federationID = McpNodes.connect(new EndpointID(), emailAddress).getFederationID();
		// The two calls sum per token type, giving 3 emailSent and 1 webHookCalled; the address
		// that was never connected is left out of the map.
		SubscriptionManager.getInstance().handleConsumeTokens(federationID, Map.of(TokenType.emailSent, 2D));
		SubscriptionManager.getInstance().handleConsumeTokens(federationID, Map.of(TokenType.emailSent, 1D, TokenType.webHookCalled, 1D));
		assertEquals(Map.of(emailAddress, Map.of(TokenType.emailSent, 3D, TokenType.webHookCalled, 1D)),
				miviVia.getTokenCounts(Set.of(emailAddress, newEmailAddress())));
		// Consuming an empty map of tokens is refused.
		assertThrows(MiviViaException.class, () -> miviVia.consumeTokens(Map.of()));
	}

	@Test
	void sendsARemoteCommandOnlyToTheOneConnectedEndpointOfAnAddress() throws Exception {
		final MiviVia miviVia = TestNode.start();
		// An address with no federation gets the unknownFederation code.
		assertEquals(RemoteCommandResult.unknownFederation().resultCode, miviVia.sendRemoteCommand(newEmailAddress(), 100, "status").resultCode);

		final String emailAddress = newEmailAddress();
		final EndpointID replicatorID = new EndpointID();
		final Endpoint endpoint = McpNodes.connect(replicatorID, emailAddress);
		// its replicator is not connected to this MCP
		assertEquals(RemoteCommandResult.unableToSendRequest().resultCode, miviVia.sendRemoteCommand(emailAddress, 100, "status").resultCode);
		// After the disconnect the endpoint is marked not connected and leaves the RIB entry of
		// its replicator.
		SubscriptionManager.getInstance().handleEndpointDisconnected(replicatorID, endpoint.getEndpointID());
		assertFalse(miviVia.getEndpointInformation(endpoint.getEndpointID()).isConnected());
		assertFalse(miviVia.getRIB().get(replicatorID).contains(endpoint.getEndpointID()));
		assertEquals(RemoteCommandResult.endpointNotConnected().resultCode, miviVia.sendRemoteCommand(emailAddress, 100, "status").resultCode);
		// A second endpoint for the address, connected through another replicator, gives the
		// federation two endpoints, so the command is refused rather than sent to the connected
		// one.
		McpNodes.connect(new EndpointID(), emailAddress);
		assertEquals(RemoteCommandResult.wrongNumberOfEndpoints().resultCode, miviVia.sendRemoteCommand(emailAddress, 100, "status").resultCode);
	}
}
