/*
 * Tests, on an MCP node, that GTS inputs recorded per write token reach the GTS server TestNode
 * runs, whose request bodies are collected in GTS_REQUESTS. The first test records two inputs for
 * a fresh token and one with no token, then expects exactly one request for that token after
 * flushGTSInput. The second test adds log and content core sensors and checks that only the log
 * sensor is kept, on the node and on its endpoint. It then checks that a logged warning reaches
 * the server under that token, and that removing the sensor clears both lists.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.thing.SensorSpec;
import io.miviVia.thing.SensorType;
import io.miviVia.vortex.sentinel.GTSInput;

import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;

/** The MCP sends what is recorded to the GTS server itself (TestNode's, at gtsURL), one POST per write token. */
@EnabledIfSystemProperty(named = "test.role", matches = "mcp")
class SentinelMcpTest {

	@Test
	void recordedInputsGoToTheGTSServerWhenFlushed() throws Exception {
		final MiviVia miviVia = TestNode.start();
		// A fresh UUID token tells this test's requests apart from everything else collected in
		// the shared list.
		final String token = UUID.randomUUID().toString();
		final GTSInput first = GTSInput.builder().setGTSClassName("io.miviVia.test").addLabel("k", "1").setValue(1L);
		final GTSInput second = GTSInput.builder().setGTSClassName("io.miviVia.test").addLabel("k", "2").setValue("two");
		miviVia.recordGTSInput(token, first);
		miviVia.recordGTSInput(token, second);
		miviVia.recordGTSInput(null, first);    // no sensor configured: dropped
		miviVia.flushGTSInput();
		assertTrue(TestNode.eventually(() -> TestNode.GTS_REQUESTS.stream().anyMatch(request -> request.startsWith(token))));
		// The body is the token line followed by each input's input format, each ending in a
		// newline; the null-token input is absent.
		assertEquals(List.of(token + "\n" + first.toInputFormat() + "\n" + second.toInputFormat() + "\n"),
				TestNode.GTS_REQUESTS.stream().filter(request -> request.startsWith(token)).toList());
	}

	@Test
	void theMCPsLogSensorSendsItsWarnings() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final String token = UUID.randomUUID().toString();
		final String warning = "warning-" + token;
		miviVia.addCoreSensor(SensorType.log, token);
		miviVia.addCoreSensor(SensorType.content, token);    // the MCP keeps only log and cohort sensors
		try {
			assertEquals(List.of(new SensorSpec(SensorType.log, null, token)), miviVia.getCoreSensors());
			assertTrue(TestNode.eventually(() -> miviVia.getMyEndpoint().getCoreSensors().contains(new SensorSpec(SensorType.log, null, token))));
			// The warning is logged and flushed again on each poll, so success does not hang on a
			// line logged before the log sensor took effect.
			assertTrue(TestNode.eventually(() -> {
				Logger.getLogger("SentinelMcpTest").warning(warning);
				miviVia.flushGTSInput();
				return TestNode.GTS_REQUESTS.stream().anyMatch(request -> request.startsWith(token) && request.contains(warning));
			}));
		} finally {
			miviVia.removeCoreSensor(SensorType.log);
		}
		// Removing the log sensor leaves no core sensors, at once on the node and eventually on
		// its endpoint.
		assertTrue(miviVia.getCoreSensors().isEmpty());
		assertTrue(TestNode.eventually(() -> miviVia.getMyEndpoint().getCoreSensors().isEmpty()));
	}
}
