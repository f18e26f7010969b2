/*
 * Starts a FibGroupDispatcher and checks that its thread runs under a name built from the group
 * number it was given. It then queues 40 connection events from a counterparty with no FibEntry,
 * plus one failing event, and checks that the sessions are destroyed in queue order. After a
 * shutdown event the thread ends and events queued later are not handled. Transporter's routing
 * for the same counterparty is checked last.
 */
package io.miviVia.networking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.TestNode;
import io.miviVia.endpoint.EndpointID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

class FibGroupDispatcherTest {

	private static boolean isRunning(String threadName) {
		// Looks for a live thread by name among all threads the JVM reports.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals(threadName));
	}

	@Test
	void handsACounterPartysEventsOnInOrderOutlivesAFaultAndStopsOnShutdown() throws Exception {
		TestNode.start();
		final EndpointID strangerID = new EndpointID();    // no FibEntry: the dispatcher closes the sessions that connect
		final List<Long> destroyed = Collections.synchronizedList(new ArrayList<>());
		final FibGroupDispatcher dispatcher = new FibGroupDispatcher(901);
		assertTrue(TestNode.eventually(() -> isRunning("FibGroupDispatcher-901")));

		for (long i = 1; i <= 40; i++) {
			final MiviViaSession session = FibEntryEventTest.session(i, destroyed);
			if (i == 20) {
				// A clientConnected event with a null session is queued just before session 20.
				// The sessions after it must still be closed, so the dispatcher outlives the
				// fault.
				dispatcher.queueFibEntryEvent(FibEntryEvent.clientConnected(strangerID, null));   // fails in the handling
			}
			// Alternates two event kinds, even numbers as client connections and odd ones as
			// server tunnels; both kinds lead to the session being destroyed.
			dispatcher.queueFibEntryEvent(i % 2 == 0 ? FibEntryEvent.clientConnected(strangerID, session)
					: FibEntryEvent.serverTunnelConnected(strangerID, session, null));
		}
		assertTrue(TestNode.eventually(() -> destroyed.size() == 40));
		// The destroyed list is exactly 1 to 40 in order, so events are handled one at a time in
		// the order queued.
		assertEquals(LongStream.rangeClosed(1, 40).boxed().toList(), new ArrayList<>(destroyed));

		dispatcher.queueFibEntryEvent(FibEntryEvent.shutdown());
		dispatcher.queueFibEntryEvent(FibEntryEvent.clientConnected(strangerID, FibEntryEventTest.session(41, destroyed)));
		assertTrue(TestNode.eventually(() -> !isRunning("FibGroupDispatcher-901")));
		// The session queued after the shutdown event is never destroyed, because its event is
		// never handled.
		assertFalse(destroyed.contains(41L));

		// Transporter has no dispatcher for a stranger either: a server session from it is closed, other events are dropped
		Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.serverConnected(strangerID, FibEntryEventTest.session(42, destroyed), null));
		Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.clientConnected(strangerID, FibEntryEventTest.session(43, destroyed)));
		// Of the two sessions routed through Transporter, only the server session, 42, is
		// destroyed.
		assertEquals(List.of(42L), destroyed.subList(40, destroyed.size()));
	}
}
