/*
 * Uses reflection to call every public static factory of FibEntryEvent that returns a
 * FibEntryEvent, passing a prepared object for each parameter type. It checks that each event is
 * named after its factory and holds exactly the objects its parameters supplied, with every other
 * field null. Events with equal fields are still unequal, so a history map keeps both.
 */
package io.miviVia.networking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.vortex.agents.DatabaseVersionContainer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FibEntryEventTest {

	/** A session that only says who it is and records what is done to it. */
	static MiviViaSession session(long sessionID, List<Long> destroyed) {
		// The stub answers only with its ID and records its ID in the given list when destroyed.
		// FibGroupDispatcherTest uses this list to see which sessions were closed, and in what
		// order.
		return new MiviViaSession() {
			public long getSessionID() { return sessionID; }
			public ConnectionType getConnectionType() { return null; }
			public void destroy() { destroyed.add(sessionID); }
			public void write(String string) {}
			public void write(Packet packet) {}
			public boolean isConnected() { return false; }
			public EndpointID getCounterPartyID() { return null; }
			public InetAddress getLocalInetAddress() { return null; }
			public InetAddress getRemoteInetAddress() { return null; }
		};
	}

	@Test
	void eachFactoryMakesItsOwnEventTypeAndKeepsWhatTheHandlersRead() throws Exception {
		final EndpointID counterPartyID = new EndpointID();
		final MiviViaSession session = session(7, new ArrayList<>());
		final TransactionID transactionID = new TransactionID();
		final DatabaseVersionContainer versions = new DatabaseVersionContainer(1, 2);
		final FlowID flowID = new FlowID();
		final PayloadContainer payloadContainer = new PayloadContainer(Payload.noop(), Payload.noop().toString());
		// Keyed by parameter class. values::get yields null for a type not in the map, and Map.of
		// takes at most ten pairs, which is enough here.
		final Map<Class<?>, Object> values = Map.of(EndpointID.class, counterPartyID, MiviViaSession.class, session, TransactionID.class, transactionID,
				DatabaseVersionContainer.class, versions, FlowID.class, flowID, PayloadContainer.class, payloadContainer);

		int factories = 0;
		for (Method method : FibEntryEvent.class.getDeclaredMethods()) {
			// Skips members that are not public static factories returning a FibEntryEvent.
			if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isStatic(method.getModifiers()) || method.getReturnType() != FibEntryEvent.class)
				continue;
			factories++;
			final List<Class<?>> types = List.of(method.getParameterTypes());
			// Each argument is looked up by its parameter's type, so a factory receives exactly
			// the prepared objects its signature names.
			final FibEntryEvent event = (FibEntryEvent) method.invoke(null, types.stream().map(values::get).toArray());
			final String name = method.getName();
			// Each factory's name must equal the name of the event type it sets.
			assertEquals(name, event.eventType.name());
			// assertSame checks identity, so each factory must store the very object it was
			// passed, and leave the field null when it has no such parameter.
			assertSame(types.contains(EndpointID.class) ? counterPartyID : null, event.counterPartyID, name);
			assertSame(types.contains(MiviViaSession.class) ? session : null, event.session, name);
			assertSame(types.contains(TransactionID.class) ? transactionID : null, event.transactionID, name);
			assertSame(types.contains(DatabaseVersionContainer.class) ? versions : null, event.databaseVersionContainer, name);
			assertSame(types.contains(FlowID.class) ? flowID : null, event.flowID, name);
			assertSame(types.contains(PayloadContainer.class) ? payloadContainer : null, event.payloadContainer, name);
		}
		// Requiring more than 30 factories stops the loop from passing when the filter matches
		// nothing.
		assertTrue(factories > 30);
		assertNull(FibEntryEvent.shutdown().counterPartyID);

		// equal in every field and still two events: each has its own line in a FibEntry's event history
		final FibEntryEvent first = FibEntryEvent.ack(counterPartyID, session);
		final FibEntryEvent second = FibEntryEvent.ack(counterPartyID, session);
		assertNotEquals(first, second);
		// The LinkedHashMap keeps both events as separate keys in insertion order. Equal events
		// would collapse into one key with the second state.
		final LinkedHashMap<FibEntryEvent, FibEntry.ConnectionState> history = new LinkedHashMap<>();
		history.put(first, FibEntry.ConnectionState.OFF_LINE);
		history.put(second, FibEntry.ConnectionState.WAIT);
		assertEquals(List.of(first, second), new ArrayList<>(history.keySet()));
	}
}
