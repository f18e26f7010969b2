package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.security.PasswordValidationResult;

import org.junit.jupiter.api.Test;

class LoginTest {

	@Test
	void initializesLogsInAndChecksThePasswordAgainstTheKeyVault() throws Exception {
		final MiviVia miviVia = TestNode.start();
		assertTrue(miviVia.isInitialized());
		assertTrue(miviVia.isLoggedIn());
		assertNotNull(miviVia.getMyEndpointID());
		assertTrue(miviVia.isPasswordValid(TestNode.PASSWORD));
		// A wrong password is rejected while logged in, too.
		assertFalse(miviVia.isPasswordValid("not the password"));

		// after a logout, the key vault still in memory does not let a wrong password in, nor take it as its password
		miviVia.logout();
		assertEquals(PasswordValidationResult.fail, miviVia.validatePassword("Wrong-Horse-Battery-9"));
		assertFalse(miviVia.isLoggedIn());
		// The right password after a logout passes and logs the node in again.
		assertTrue(PasswordValidationResult.isPass(miviVia.validatePassword(TestNode.PASSWORD)));
		assertTrue(miviVia.isLoggedIn());
		assertTrue(miviVia.isPasswordValid(TestNode.PASSWORD));
	}
}
