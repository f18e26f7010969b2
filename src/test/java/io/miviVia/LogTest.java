/*
 * Registers two log listeners, sets the node's log level to WARNING and logs through a plain
 * java.util.logging Logger. This checks that records below the level are dropped and that a
 * removed listener hears nothing further. The finally block removes both listeners and restores
 * the original level.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class LogTest {
	private static final Logger LOG = Logger.getLogger(LogTest.class.getSimpleName());

	@Test
	void aLogListenerHearsTheRecordsAtTheLogLevelAndAboveUntilRemoved() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final Level level = miviVia.getLogLevel();
		final List<String> heard = new CopyOnWriteArrayList<>();
		final List<String> alsoHeard = new CopyOnWriteArrayList<>();    // records go to every listener in turn: once this one has one, the other had it
		final LogListener listener = (timestamp, logLevel, className, message, thrown) -> heard.add(message);
		final LogListener other = (timestamp, logLevel, className, message, thrown) -> alsoHeard.add(message);
		miviVia.addLogListener(listener);
		miviVia.addLogListener(other);
		try {
			miviVia.setLogLevel(Level.WARNING);
			// INFO is below WARNING, so this record must reach neither listener.
			LOG.info("below the level");
			LOG.warning("at the level");
			LOG.severe("above the level");
			assertTrue(TestNode.eventually(() -> alsoHeard.contains("above the level")));
			assertTrue(heard.contains("at the level") && heard.contains("above the level"));
			assertFalse(heard.contains("below the level"));

			miviVia.removeLogListener(listener);
			// Waiting for the other listener to hear this record shows it was delivered, so its
			// absence from heard is meaningful and not a timing gap.
			LOG.warning("after the removal");
			assertTrue(TestNode.eventually(() -> alsoHeard.contains("after the removal")));
			assertFalse(heard.contains("after the removal"));
		} finally {
			miviVia.removeLogListener(listener);
			miviVia.removeLogListener(other);
			miviVia.setLogLevel(level);
		}
	}
}
