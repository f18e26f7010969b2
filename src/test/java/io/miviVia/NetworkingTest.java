/*
 * Checks how the navigator policy drives the node's listening sockets, replicator discovery and
 * peer-to-peer token budget, and how re-evaluating the network rewrites my signet's addresses,
 * using the node that TestNode.start returns. Each policy test sets the node-wide policy to
 * offLine, adds a NavigatorPolicyChangeListener whose callbacks append to a synchronized list, and
 * then asserts on that list. Its finally block removes the listener and sets offLine again, so the
 * node ends in the state it started from. Port checks poll with TestNode.eventually or soon,
 * because sockets do not open or close at the moment the policy changes.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.Signet;
import io.miviVia.networking.Navigator;
import io.miviVia.networking.NavigatorPolicy;
import io.miviVia.networking.NavigatorPolicyChangeListener;
import io.miviVia.networking.Transporter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class NetworkingTest {

	/**
	 * True only if a TCP connect to the loopback address succeeds within 500 ms; refusal, timeout
	 * or any other IOException gives false, and try-with-resources closes the socket either way.
	 */
	private static boolean isListening(int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Like TestNode.eventually, but for what must happen at once rather than on the next round of a periodic task. */
	private static boolean soon(BooleanSupplier condition) throws InterruptedException {
		// At most 20 checks with 50 ms pauses, about one second in all, then one last check whose
		// result is returned.
		for (int i = 0; i < 20 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		return condition.getAsBoolean();
	}

	@Test
	void theNavigatorPolicyOpensAndClosesTheNodeAndTellsItsListeners() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final int basePort = MiviVia.getBasePort();
		final Navigator navigator = Navigator.getInstance();
		// With base port B the expected layout is B, B+10, B+1 and B+11; for B = 7000 that is
		// 7000, 7010, 7001 and 7011.
		assertEquals(basePort, navigator.getMiviViaIPV4Port());
		assertEquals(basePort + 10, navigator.getMiviViaIPV6Port());
		assertEquals(basePort + 1, navigator.getSalutationIPV4Port());
		assertEquals(basePort + 11, navigator.getSalutationIPV6Port());
		assertEquals(basePort, miviVia.getMyEndpoint().getBasePort());    // what peers read from my signet to reach me

		// Set before the listener is added, so the list only holds changes made after this point.
		miviVia.setNavigatorPolicy(NavigatorPolicy.offLine);
		final List<NavigatorPolicy> heard = Collections.synchronizedList(new ArrayList<>());
		final NavigatorPolicyChangeListener listener = new NavigatorPolicyChangeListener() {
			public void navigatorPolicyChanged(NavigatorPolicy navigatorPolicy) { heard.add(navigatorPolicy); }
			public void peerToPeerTokenCountChanged(long maximumTokens, long tokensRemaining) {}
		};
		miviVia.addNavigatorPolicyChangeListener(listener);
		try {
			miviVia.setNavigatorPolicy(NavigatorPolicy.unrestricted);
			assertEquals(NavigatorPolicy.unrestricted, miviVia.getNavigatorPolicy());
			assertTrue(TestNode.eventually(() -> isListening(navigator.getMiviViaIPV4Port()) && isListening(navigator.getSalutationIPV4Port())));
			assertTrue(miviVia.isReplicatorDiscovery());
			assertFalse(miviVia.isReplicatorConnected());
			// Setting the same policy again must not be reported: the list below expects exactly
			// three entries.
			miviVia.setNavigatorPolicy(NavigatorPolicy.unrestricted);

			// coreOnly closes the MiviVia IPv4 port but keeps replicator discovery on, which
			// offLine then turns off.
			miviVia.setNavigatorPolicy(NavigatorPolicy.coreOnly);
			assertTrue(TestNode.eventually(() -> !isListening(navigator.getMiviViaIPV4Port())));
			assertTrue(miviVia.isReplicatorDiscovery());

			miviVia.setNavigatorPolicy(NavigatorPolicy.offLine);
			assertFalse(miviVia.isReplicatorDiscovery());
			assertTrue(TestNode.eventually(() -> heard.size() == 3));
			assertEquals(List.of(NavigatorPolicy.unrestricted, NavigatorPolicy.coreOnly, NavigatorPolicy.offLine), new ArrayList<>(heard));

			// Once removed, the listener hears nothing: hybrid reopens the port, yet the count
			// stays at three.
			miviVia.removeNavigatorPolicyChangeListener(listener);
			miviVia.setNavigatorPolicy(NavigatorPolicy.hybrid);
			assertEquals(NavigatorPolicy.hybrid, miviVia.getNavigatorPolicy());
			assertTrue(TestNode.eventually(() -> isListening(navigator.getMiviViaIPV4Port())));
			assertEquals(3, heard.size());
		} finally {
			miviVia.removeNavigatorPolicyChangeListener(listener);
			miviVia.setNavigatorPolicy(NavigatorPolicy.offLine);
		}
		assertEquals(NavigatorPolicy.offLine, miviVia.getNavigatorPolicy());
	}

	@Test
	void reEvaluatingTheNetworkPutsMyAddressesBackInMySignetAtOnce() throws Exception {
		final MiviVia miviVia = TestNode.start();
		// Waits for the node to fill my signet with addresses, then copies them to compare against
		// later.
		assertTrue(TestNode.eventually(() -> !miviVia.getMyEndpoint().getSignet().getNetworkAddresses().isEmpty()));
		final List<InetAddress> mine = new ArrayList<>(miviVia.getMyEndpoint().getSignet().getNetworkAddresses());

		// A copy holding one address that is not among mine; handlePutSignet must accept it for my
		// own endpoint and replace my addresses.
		final Signet stale = miviVia.getMyEndpoint().getSignet().createCopy();
		stale.setNetworkAddresses(new LinkedList<>(List.of(InetAddress.getByName("203.0.113.77"))));
		assertTrue(EndpointFactory.handlePutSignet(miviVia.getMyEndpointID(), stale));
		assertEquals(List.of(InetAddress.getByName("203.0.113.77")), miviVia.getMyEndpoint().getSignet().getNetworkAddresses());

		// The addresses must come back within about a second of this call, which is why soon is
		// used rather than eventually.
		miviVia.reEvaluateNetwork();
		assertTrue(soon(() -> miviVia.getMyEndpoint().getSignet().getNetworkAddresses().equals(mine)));
	}

	@Test
	void inHybridModeEachPeerToPeerConnectionTakesATokenFromABudgetThatListenersFollow() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final Transporter transporter = Transporter.getInstance();
		miviVia.setNavigatorPolicy(NavigatorPolicy.offLine);
		final List<Long> remaining = Collections.synchronizedList(new ArrayList<>());
		final NavigatorPolicyChangeListener listener = new NavigatorPolicyChangeListener() {
			public void navigatorPolicyChanged(NavigatorPolicy navigatorPolicy) {}
			public void peerToPeerTokenCountChanged(long maximumTokens, long tokensRemaining) { remaining.add(tokensRemaining); }
		};
		miviVia.addNavigatorPolicyChangeListener(listener);
		try {
			miviVia.setNavigatorPolicy(NavigatorPolicy.hybrid);
			// In hybrid mode the budget starts full.
			final long maximum = miviVia.getMaximumPeerToPeerTokens();
			assertEquals(maximum, miviVia.getRemainingPeerToPeerTokens());
			// Each take uses a fresh EndpointID; once all maximum tokens are taken, the next take
			// fails and none remain.
			for (long i = 0; i < maximum; i++)
				assertTrue(transporter.getPeerToPeerToken(new EndpointID()));
			assertFalse(transporter.getPeerToPeerToken(new EndpointID()));
			assertEquals(0, miviVia.getRemainingPeerToPeerTokens());
			// Releasing with an EndpointID that took no token still gives one token back.
			transporter.releasePeerToPeerToken(new EndpointID());
			assertEquals(1, miviVia.getRemainingPeerToPeerTokens());
			// One report per successful take plus one for the release, none for the failed take:
			// with maximum 3 the list is 2, 1, 0, 1, and its entries from index maximum - 1 are 0
			// and 1.
			assertTrue(TestNode.eventually(() -> remaining.size() == maximum + 1));
			assertEquals(List.of(0L, 1L), remaining.subList((int) maximum - 1, remaining.size()));

			miviVia.setNavigatorPolicy(NavigatorPolicy.unrestricted);    // no budget: the tokens are whole again and not taken
			assertEquals(maximum, miviVia.getRemainingPeerToPeerTokens());
			// The take succeeds but the count stays at maximum, and the last report heard equals
			// maximum.
			assertTrue(transporter.getPeerToPeerToken(new EndpointID()));
			assertEquals(maximum, miviVia.getRemainingPeerToPeerTokens());
			assertTrue(TestNode.eventually(() -> remaining.get(remaining.size() - 1) == maximum));
		} finally {
			miviVia.removeNavigatorPolicyChangeListener(listener);
			miviVia.setNavigatorPolicy(NavigatorPolicy.offLine);
		}
	}
}
