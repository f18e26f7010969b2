package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LoginTest {

	@Test
	void initializesLogsInAndChecksThePasswordAgainstTheKeyVault() throws Exception {
		final MiviVia miviVia = TestNode.start();
		assertTrue(miviVia.isInitialized());
		assertTrue(miviVia.isLoggedIn());
		assertNotNull(miviVia.getMyEndpointID());
		assertTrue(miviVia.isPasswordValid(TestNode.PASSWORD));
		assertFalse(miviVia.isPasswordValid("not the password"));
	}
}
