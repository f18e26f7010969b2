/*
 * Exercises the thing side of the shared test node: the actuator commands and sensors it declares,
 * and the command priority and scene state of a conversation. It also covers the sensor values and
 * actuator commands read back from messages, the priority-ranked commanded values, the federation
 * that controls the thing, and its geolocation. Most checks also round-trip an Endpoint or
 * Conversation through toJSON and fromJSON to show that the value survives storing and sending.
 * Work the node does on its own threads, such as handling messages or deletions, is awaited with
 * TestNode.eventually before asserting.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.GeoLocation;
import io.miviVia.content.HyperContent;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.SceneState;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.thing.ActuatorCommand;
import io.miviVia.thing.ActuatorCommandSpec;
import io.miviVia.thing.ActuatorType;
import io.miviVia.thing.ParameterSpec;
import io.miviVia.thing.Priority;
import io.miviVia.thing.SensorSpec;
import io.miviVia.thing.SensorType;
import io.miviVia.thing.SensorValue;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** The test node is a thing: what it consumes and produces, how it is commanded and who controls it. */
class ThingTest {

	@Test
	void publishesTheActuatorCommandsItConsumesAndTheSensorsItProducesAndConsumes() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final EndpointID me = miviVia.getMyEndpointID();
		// One light command taking a percentage from 0 to 100, one produced temperature sensor in
		// celsius and one consumed binary motion sensor.
		final List<ActuatorCommandSpec> commands = List.of(new ActuatorCommandSpec().setActuatorType(ActuatorType.light)
				.setParameterSpec(new ParameterSpec().setUnits(ParameterSpec.Units.percent).setMinimum(0.0).setMaximum(100.0)));
		final List<SensorSpec> produced = List.of(new SensorSpec(SensorType.temperature, new ParameterSpec().setUnits(ParameterSpec.Units.celsius)));
		final List<SensorSpec> consumed = List.of(new SensorSpec(SensorType.motion, new ParameterSpec().setUnits(ParameterSpec.Units.binary)));

		miviVia.setMyActuatorCommandsConsumed(commands);
		miviVia.setMySensorsProduced(produced);
		miviVia.setMySensorsConsumed(consumed);
		assertEquals(commands, miviVia.getMyActuatorCommandsConsumed());
		// Each list is read back twice, through the My getter and by looking up the node's own
		// EndpointID, so both paths must see the update.
		assertEquals(commands, miviVia.getActuatorCommandsConsumed(me));
		assertEquals(produced, miviVia.getMySensorsProduced());
		assertEquals(produced, miviVia.getSensorsProduced(me));
		assertEquals(consumed, miviVia.getMySensorsConsumed());
		assertEquals(consumed, miviVia.getSensorsConsumed(me));

		// what the endpoint keeps and sends to others survives its JSON
		final Endpoint copy = Endpoint.fromJSON(miviVia.getMyEndpoint().toJSON());
		assertEquals(commands, copy.getActuatorCommandsConsumed());
		assertEquals(produced, copy.getSensorsProduced());
		assertEquals(consumed, copy.getSensorsConsumed());

		// an endpoint nobody knows consumes and produces nothing
		assertTrue(miviVia.getActuatorCommandsConsumed(new EndpointID()).isEmpty());
		assertTrue(miviVia.getSensorsProduced(new EndpointID()).isEmpty());
	}

	@Test
	void keepsTheActuatorCommandPriorityAndSceneStateOfAConversation() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = miviVia.createConversation("scene", null).getConversationID();
		// A new conversation starts with priority 0 and scene state active.
		assertEquals(0, miviVia.getActuatorCommandPriority(conversationID));
		assertEquals(SceneState.active, miviVia.getSceneState(conversationID));

		miviVia.setActuatorCommandPriority(conversationID, Priority.HIGH);
		miviVia.setSceneState(conversationID, SceneState.idle);
		assertEquals(Priority.HIGH, miviVia.getActuatorCommandPriority(conversationID));
		assertEquals(SceneState.idle, miviVia.getSceneState(conversationID));

		// the conversation keeps both when it is stored and sent
		final Conversation copy = Conversation.fromJSON(miviVia.getConversation(conversationID).toJSON());
		assertEquals(Priority.HIGH, copy.getActuatorCommandPriority());
		assertEquals(SceneState.idle, copy.getSceneState());

		// a conversation nobody has
		final ConversationID unknown = miviVia.createConversation("gone", null).getConversationID();
		miviVia.deleteConversation(unknown);
		assertTrue(TestNode.eventually(() -> !miviVia.isConversation(unknown)));
		// For an unknown conversation the priority falls back to 0, while the scene state is null.
		assertEquals(0, miviVia.getActuatorCommandPriority(unknown));
		assertNull(miviVia.getSceneState(unknown));
		miviVia.deleteConversation(conversationID);
	}

	@Test
	void readsTheSensorValuesAndActuatorCommandsSentInAConversation() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = miviVia.createConversation("sensors", null).getConversationID();
		final EndpointID lamp = new EndpointID();
		final EndpointID otherLamp = new EndpointID();

		// The sensor value and the command travel as message content. The node extracts them
		// asynchronously, so each is awaited before it is read.
		miviVia.createMessage(conversationID, new HyperContent(new SensorValue(SensorType.temperature,
				new ParameterSpec().setUnits(ParameterSpec.Units.celsius).setCurrentValue(21.5), Priority.NORMAL, 1L)));
		assertTrue(TestNode.eventually(() -> miviVia.getLastSensorValue(conversationID, SensorType.temperature).size() == 1));
		// The command lists lamp as its only target, which the checks below rely on.
		miviVia.createMessage(conversationID, new HyperContent(new ActuatorCommand(ActuatorType.light,
				new ParameterSpec().setUnits(ParameterSpec.Units.percent).setCurrentValue(80), Priority.HIGH, List.of(lamp), 2L)));
		// A null endpoint argument still finds the command addressed to lamp.
		assertTrue(TestNode.eventually(() -> miviVia.getAllActuatorCommands(conversationID, ActuatorType.light, null).size() == 1));

		final SensorValue sensorValue = miviVia.getLastSensorValue(conversationID, SensorType.temperature).values().iterator().next();
		assertEquals(21.5, sensorValue.getParameterSpec().getDoubleValue());
		assertTrue(miviVia.getAllSensorValues(conversationID, SensorType.motion).isEmpty());

		// a command goes only to the actuators it applies to
		final Map<Long, ActuatorCommand> forLamp = miviVia.getLastActuatorCommand(conversationID, ActuatorType.light, lamp);
		assertEquals(1, forLamp.size());
		assertEquals(80, forLamp.values().iterator().next().getIntValue());
		assertEquals(Priority.HIGH, forLamp.values().iterator().next().getPriority());
		// otherLamp is not in the command's target list, so nothing is returned for it. The lock
		// type was never sent and also gives nothing.
		assertTrue(miviVia.getLastActuatorCommand(conversationID, ActuatorType.light, otherLamp).isEmpty());
		assertTrue(miviVia.getAllActuatorCommands(conversationID, ActuatorType.lock, null).isEmpty());
		miviVia.deleteConversation(conversationID);
	}

	@Test
	void theCommandedValueOfTheHighestPriorityWins() throws Exception {
		final MiviVia miviVia = TestNode.start();
		// Cleared first because the node is shared and earlier tests may have left commanded
		// values behind.
		miviVia.removeAllCommandedValues();
		final List<ChangeTarget> changes = new CopyOnWriteArrayList<>();
		// Records change targets only for the node's own endpoint, so changes to other endpoints
		// cannot satisfy the wait below.
		final EndpointChangeListener listener = new EndpointChangeListener() {
			public void endpointChanged(Endpoint endpoint, ChangeType changeType, ChangeTarget changeTarget) {
				if (endpoint.getEndpointID().equals(miviVia.getMyEndpointID())) changes.add(changeTarget);
			}
			public void endpointDeleted(Endpoint endpoint, ChangeTarget changeTarget) {}
		};
		miviVia.addEndpointChangeListener(listener);
		try {
			miviVia.setCommandedValue(ActuatorType.temperature, Priority.NORMAL, "19");
			// the application hears of the new command
			assertTrue(TestNode.eventually(() -> changes.contains(ChangeTarget.commandedValues)));
		} finally {
			miviVia.removeEndpointChangeListener(listener);
		}
		// With NORMAL at 19 and HIGH at 23, the read without a priority returns 23, the higher
		// one, while asking for NORMAL still returns 19.
		miviVia.setCommandedValue(ActuatorType.temperature, Priority.HIGH, "23");
		assertEquals(23, miviVia.getMyEndpoint().getCommandedValueAsInt(ActuatorType.temperature, "0"));
		assertEquals(19, miviVia.getMyEndpoint().getCommandedValueAsInt(ActuatorType.temperature, Priority.NORMAL, "0"));

		// Dropping HIGH makes NORMAL the winner again, and only NORMAL survives the JSON round
		// trip.
		miviVia.removeCommandedValue(ActuatorType.temperature, Priority.HIGH);
		assertFalse(miviVia.getMyEndpoint().isCommandedValue(ActuatorType.temperature, Priority.HIGH));
		assertEquals(19, miviVia.getMyEndpoint().getCommandedValueAsInt(ActuatorType.temperature, "0"));
		assertEquals(Map.of(Priority.NORMAL, "19"),
				Endpoint.fromJSON(miviVia.getMyEndpoint().toJSON()).getCommandedValuesByActuatorType(ActuatorType.temperature));

		miviVia.removeAllCommandedValues();
		// With no value left, the given default string 7 is parsed and returned.
		assertEquals(7, miviVia.getMyEndpoint().getCommandedValueAsInt(ActuatorType.temperature, "7"));
	}

	@Test
	void isControlledByTheFederationItNames() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final FederationID mine = miviVia.getMyFederationID();
		final FederationID controller = new FederationID();
		final EndpointID me = miviVia.getMyEndpointID();
		try {
			// Controlled by another federation: isControlledBy holds for it and isControlledByMe
			// is false. The node is listed both under that controller and among the things not
			// controlled by me.
			miviVia.setControlledBy(controller);
			assertEquals(controller, miviVia.getControlledBy(me));
			assertTrue(miviVia.isControlledBy(mine, controller));
			assertFalse(miviVia.isControlledByMe(mine));
			assertTrue(miviVia.getThingsControlledBy(controller).stream().anyMatch(endpoint -> endpoint.getEndpointID().equals(me)));
			assertTrue(miviVia.getThingsNotControlledByMe().stream().anyMatch(endpoint -> endpoint.getEndpointID().equals(me)));

			// Naming its own federation flips each answer, and the controller survives the
			// endpoint's JSON round trip.
			miviVia.setControlledBy(mine);
			assertTrue(miviVia.isControlledByMe(mine));
			assertFalse(miviVia.isControlledBy(mine, controller));
			assertTrue(miviVia.getThingsControlledByMe().stream().anyMatch(endpoint -> endpoint.getEndpointID().equals(me)));
			assertEquals(mine, Endpoint.fromJSON(miviVia.getMyEndpoint().toJSON()).getControlledBy());
			assertNull(miviVia.getControlledBy(new EndpointID()));
		} finally {
			// Reset to null so other tests on the shared node see an uncontrolled thing.
			miviVia.setControlledBy(null);
		}
		assertNull(miviVia.getControlledBy(me));
	}

	@Test
	void aThingTakesItsGeoLocationFromItsApplication() throws Exception {
		final MiviVia miviVia = TestNode.start();
		// The node's own location is UNKNOWN_GEO_LOCATION rather than null, whereas a null address
		// gives null.
		assertEquals(GeoLocation.UNKNOWN_GEO_LOCATION, miviVia.getMyGeoLocation());
		assertNull(miviVia.getGeoLocation(null));
		// with no replicator to ask, an address has no known location
		assertNull(miviVia.getGeoLocation(InetAddress.getByName("203.0.113.7")));
	}
}
