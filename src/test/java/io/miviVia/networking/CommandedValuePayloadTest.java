/*
 * Builds setCommandedValue and removeCommandedValue payloads and passes them through one-line JSON
 * text. It checks which getter carries each field: priority in longValue, time in longValue2, and
 * value in stringValue. The decoded fields are then handed to the EndpointFactory handlers, and
 * the node's own endpoint is checked to gain and then lose the lock commanded value at emergency
 * priority.
 */
package io.miviVia.networking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.MiviVia;
import io.miviVia.TestNode;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.json.JSONObject;
import io.miviVia.thing.ActuatorType;
import io.miviVia.thing.Priority;

import org.junit.jupiter.api.Test;

/** A commanded value set or removed by another member arrives as a Payload; Transporter reads it back as below. */
class CommandedValuePayloadTest {

	private static Payload sent(Payload payload) {
		// Serialising to one-line text and parsing it back means only what survives the wire form
		// is read.
		return Payload.fromJSON(new JSONObject(payload.toJSON().toString(0)));
	}

	@Test
	void theCommandedValuePayloadsCarryThePriorityAndTheTimeWhereTheyAreRead() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final EndpointID me = miviVia.getMyEndpointID();
		final long when = MiviVia.getSystemCurrentTimeMillis();

		final Payload set = sent(Payload.setCommandedValue(me, ActuatorType.lock, Priority.EMERGENCY, "true", when));
		assertEquals(Payload.Command.setCommandedValue, set.getCommand());
		assertEquals(ActuatorType.lock, set.getActuatorType());
		assertEquals(Priority.EMERGENCY, set.getLongValue());
		assertEquals("true", set.getStringValue());
		assertEquals(when, set.getLongValue2());
		// The priority travels as a long and is narrowed to int for the handler.
		EndpointFactory.handleSetCommandedValue(set.getOriginID(), set.getActuatorType(), (int) set.getLongValue(), set.getStringValue(), set.getLongValue2(), false);
		assertTrue(miviVia.getMyEndpoint().isCommandedValue(ActuatorType.lock, Priority.EMERGENCY));

		// The removal carries a time one millisecond later than the set.
		final Payload remove = sent(Payload.removeCommandedValue(me, ActuatorType.lock, Priority.EMERGENCY, when + 1));
		assertEquals(Payload.Command.removeCommandedValue, remove.getCommand());
		assertEquals(Priority.EMERGENCY, remove.getLongValue());
		assertEquals(when + 1, remove.getLongValue2());
		EndpointFactory.handleRemoveCommandedValue(remove.getOriginID(), remove.getActuatorType(), (int) remove.getLongValue(), remove.getLongValue2(), false);
		assertFalse(miviVia.getMyEndpoint().isCommandedValue(ActuatorType.lock, Priority.EMERGENCY));
	}
}
