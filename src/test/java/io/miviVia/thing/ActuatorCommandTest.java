/*
 * Checks actuator commands, actuator command specs, sensor specs and sensor values as they cross
 * JSON text and back. Each round trip must give an equal or matching object. A type name the
 * reader does not know reads back as the unknown type instead of failing. It also checks which
 * endpoints a command applies to and which sensor specs count as valid core sensors.
 */
package io.miviVia.thing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.json.JSONObject;

import java.util.List;

import org.junit.jupiter.api.Test;

class ActuatorCommandTest {

	@Test
	void appliesToTheEndpointsItNamesOrToAllWhenItNamesNone() {
		final EndpointID lamp = new EndpointID();
		// A null endpoint list makes the command apply to every endpoint, and no "d" key is
		// written for it.
		final ActuatorCommand toAll = new ActuatorCommand(ActuatorType.light, null, Priority.NORMAL, null, 5L);
		assertTrue(toAll.isAppliesTo(lamp));
		assertTrue(toAll.isAppliesTo(null));
		assertFalse(toAll.toJSON().containsKey("d"));

		final ActuatorCommand toLamp = new ActuatorCommand(ActuatorType.light, null, Priority.NORMAL, List.of(lamp), 5L);
		assertTrue(toLamp.isAppliesTo(lamp));
		assertFalse(toLamp.isAppliesTo(new EndpointID()));
		// A null endpoint is accepted even when the command names endpoints.
		assertTrue(toLamp.isAppliesTo(null));
		// Reads the command back from its JSON text, so the named endpoint list must survive
		// serialization and still exclude other endpoints.
		final ActuatorCommand read = ActuatorCommand.fromJSON(new JSONObject(toLamp.toJSON().toString(0)));
		assertEquals(List.of(lamp), read.getAppliesTo());
		assertFalse(read.isAppliesTo(new EndpointID()));
	}

	@Test
	void survivesItsJSONAndReadsAnUnknownActuatorAsUnknown() {
		// A binary parameter set to true must read back both as having a current value and as the
		// boolean true, together with the type, priority and sync time.
		final ActuatorCommand command = new ActuatorCommand(ActuatorType.lock,
				new ParameterSpec().setUnits(ParameterSpec.Units.binary).setCurrentValue(true), Priority.EMERGENCY, null, 1665204393571L);
		final ActuatorCommand read = ActuatorCommand.fromJSON(new JSONObject(command.toJSON().toString(0)));
		assertEquals(command, read);
		assertEquals(ActuatorType.lock, read.getActuatorType());
		assertEquals(Priority.EMERGENCY, read.getPriority());
		assertEquals(1665204393571L, read.getSyncTime());
		assertTrue(read.isCurrentValue());
		assertTrue(read.getBooleanValue());
		// Without a parameter spec the command reports no current value.
		assertFalse(new ActuatorCommand(ActuatorType.lock, null, Priority.LOW, null, 0L).isCurrentValue());

		// An unrecognised actuator name such as toaster maps to unknown rather than throwing, for
		// commands and for specs alike.
		assertEquals(ActuatorType.unknown, ActuatorCommand.fromJSON(new JSONObject("{\"a\":\"toaster\",\"c\":512}")).getActuatorType());
		final ActuatorCommandSpec spec = ActuatorCommandSpec.fromJSON(new JSONObject("{\"a\":\"toaster\"}"));
		assertEquals(ActuatorType.unknown, spec.getActuatorType());
		// A spec read without a parameter key has no parameter spec.
		assertNull(spec.getParameterSpec());
		final ActuatorCommandSpec dimmer = new ActuatorCommandSpec().setActuatorType(ActuatorType.light)
				.setParameterSpec(new ParameterSpec().setUnits(ParameterSpec.Units.percent).setMaximum(100.0));
		assertEquals(dimmer, ActuatorCommandSpec.fromJSON(new JSONObject(dimmer.toJSON().toString(0))));
	}

	@Test
	void aCoreSensorNeedsACoreTypeAndAWriteToken() {
		// Cohort and content pass with a write token, temperature fails even with one, and the
		// two-argument constructor without a token fails.
		assertTrue(new SensorSpec(SensorType.cohort, null, "token").isValidCoreSensor());
		assertTrue(new SensorSpec(SensorType.content, null, "token").isValidCoreSensor());
		assertFalse(new SensorSpec(SensorType.cohort, null).isValidCoreSensor());
		assertFalse(new SensorSpec(SensorType.temperature, null, "token").isValidCoreSensor());
		// isMCPorReplicatorSensor takes the type to test as its argument: log passes and content
		// does not.
		assertTrue(SensorType.log.isMCPorReplicatorSensor(SensorType.log));
		assertFalse(SensorType.log.isMCPorReplicatorSensor(SensorType.content));

		final SensorSpec spec = new SensorSpec(SensorType.log, new ParameterSpec().setUnits(ParameterSpec.Units.text), "token");
		// Here the JSON text comes from toString rather than toJSON, and it must still parse back
		// to an equal spec.
		assertEquals(spec, SensorSpec.fromJSON(new JSONObject(spec.toString())));
		assertEquals(SensorType.unknown, SensorSpec.fromJSON(new JSONObject("{\"a\":\"smell\"}")).sensorType);

		final SensorValue value = new SensorValue(SensorType.pressure, new ParameterSpec().setCurrentValue(1013.25), Priority.HIGH, 77L);
		final SensorValue readValue = SensorValue.fromJSON(new JSONObject(value.toString()));
		assertEquals(SensorType.pressure, readValue.getSensorType());
		// The double 1013.25 must come back unchanged through the parameter spec.
		assertEquals(1013.25, readValue.getParameterSpec().getDoubleValue());
		assertEquals(Priority.HIGH, readValue.getPriority());
		assertEquals(77L, readValue.getSyncTime());
		// In a sensor value the type sits under key b and the parameter spec under a, so an
		// unknown type name there still reads as unknown.
		assertEquals(SensorType.unknown, SensorValue.fromJSON(new JSONObject("{\"a\":{},\"b\":\"smell\"}")).getSensorType());
	}
}
