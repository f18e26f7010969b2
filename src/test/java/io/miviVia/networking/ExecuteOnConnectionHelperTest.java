/*
 * Checks that ExecuteOnConnectionHelper runs its connected action when its destination endpoint
 * connects and its timeout action otherwise, never both. Connections from another endpoint, and
 * events with a false flag, do not trigger it.
 */
package io.miviVia.networking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.TestNode;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class ExecuteOnConnectionHelperTest {

	@Test
	void runsOnTheDestinationsConnectionOrElseOnTheTimeoutNeverBoth() throws Exception {
		TestNode.start();
		final Endpoint destination = new Endpoint(EndpointType.thing);
		final Endpoint other = new Endpoint(EndpointType.thing);
		final List<String> happened = new CopyOnWriteArrayList<>();

		final ExecuteOnConnectionHelper first = new ExecuteOnConnectionHelper(destination.getEndpointID(), 300,
				() -> happened.add("first connected"), () -> happened.add("first timed out"));
		// Neither a connection from another endpoint nor the destination's event with a false flag
		// runs the connected action; only the third call matches.
		first.endpointConnected(other, true, ConnectionType.client);
		first.endpointConnected(destination, false, ConnectionType.client);
		first.endpointConnected(destination, true, ConnectionType.client);
		assertTrue(TestNode.eventually(() -> happened.contains("first connected")));

		new ExecuteOnConnectionHelper(destination.getEndpointID(), 300, () -> happened.add("second connected"), () -> happened.add("second timed out"));
		assertTrue(TestNode.eventually(() -> happened.contains("second timed out")));    // after the first's time out would have been
		// The exact list shows the first helper's timeout never ran, although its 300 ms had
		// passed by the time the second helper timed out.
		assertEquals(List.of("first connected", "second timed out"), happened);
	}
}
