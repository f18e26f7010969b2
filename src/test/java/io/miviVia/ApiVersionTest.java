package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ApiVersionTest {

	@Test
	void thisBuildIsNotTooOldForItsOwnPeers() throws Exception {
		final MiviVia miviVia = TestNode.start();
		// EndpointFactory quarantines endpoints under API version 47000 (4.7.0), MiviViaPeerToPeerServer refuses them as counterparties
		assertTrue(MiviVia.getAPIVersion() >= 47000, "API version " + MiviVia.getAPIVersion());
		// My own endpoint, running this build, must stay clear of that quarantine.
		assertFalse(miviVia.getMyEndpoint().isQuarantined());
	}
}
