/*
 * Tests the node's password and key-vault handling: strength analysis, generated passwords, a
 * password change and its reversal, re-keying, the zeroizer password and secure files. Tests that
 * change persistent settings undo them in finally blocks, so TestNode.PASSWORD and a disabled
 * zeroizer hold for later tests on the node. Secure files are saved with saveSecureFile and then
 * flushSecureFiles before being read back, listed or deleted.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.fileSystem.SecureFile;
import io.miviVia.security.PasswordAnalysis;
import io.miviVia.security.SecurityChangeListener;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class SecurityTest {

	@Test
	void analysesPasswordsAndCountsTheCurrentOneAsKnown() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final PasswordAnalysis weak = miviVia.getPasswordAnalysis("password");
		// A long mixed string must beat the dictionary word on basicScore, secondsToHack and the
		// presence of a time to crack.
		final PasswordAnalysis strong = miviVia.getPasswordAnalysis("vX9#qL2!mR7$tZ4@wK");
		assertEquals("password", weak.password);
		assertNotNull(weak.warning);
		assertFalse(weak.suggestions.isEmpty());
		assertNotNull(strong.timeToCrack);
		assertTrue(weak.basicScore < strong.basicScore);
		assertTrue(weak.secondsToHack < strong.secondsToHack);
		// The node's own test password must also rate below the strong one.
		assertTrue(miviVia.getPasswordAnalysis(TestNode.PASSWORD).secondsToHack < strong.secondsToHack);

		final PasswordAnalysis generated = miviVia.generatePassword();
		// Generated passwords are 8 characters long, and two calls in a row must differ.
		assertEquals(8, generated.password.length());
		assertNotEquals(generated.password, miviVia.generatePassword().password);
	}

	@Test
	void aChangedPasswordOpensTheKeyVaultAndTheOldOneNoLongerAndExpiresIfReused() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final String newPassword = "Staple-Orbit-Lantern-42";
		final AtomicBoolean expired = new AtomicBoolean();
		// The listener only records that a security change was reported; the test later polls for
		// it.
		final SecurityChangeListener listener = () -> expired.set(true);
		miviVia.addSecurityChangeListener(listener);
		try {
			// A password containing a space is refused before anything changes.
			assertThrows(MiviViaException.class, () -> miviVia.changePassword("has a space"));
			miviVia.changePassword(newPassword);
			assertTrue(miviVia.isPasswordValid(newPassword));
			assertFalse(miviVia.isPasswordValid(TestNode.PASSWORD));
			assertTrue(miviVia.getPasswordAnalysis(TestNode.PASSWORD).basicScore < miviVia.getPasswordAnalysis("Zq8!vWm3#Lp0$rT6").basicScore);
			// Expiration is in epoch seconds; just after a change to a new password it lies more
			// than one day ahead.
			assertTrue(miviVia.getPasswordExpirationDate() > TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + TimeUnit.DAYS.toSeconds(1));
		} finally {
			// Restoring the original password runs even on failure, so later tests can still log
			// in.
			miviVia.changePassword(TestNode.PASSWORD);
		}
		assertTrue(miviVia.isPasswordValid(TestNode.PASSWORD));
		assertFalse(miviVia.isPasswordValid(newPassword));
		// Setting back a password that was used before leaves it expired at or before now, with 1
		// second of slack, and the listener must eventually hear of it.
		assertTrue(miviVia.getPasswordExpirationDate() <= TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + 1);
		assertTrue(TestNode.eventually(expired::get));
		miviVia.removeSecurityChangeListener(listener);
	}

	@Test
	void reKeyKeepsOldAliasesSoWhatWasSealedBeforeStillOpens() throws Exception {
		final MiviVia miviVia = TestNode.start();
		// A file is sealed and flushed under the old keys so the test can check that it still
		// opens after reKey.
		final SecureFile before = miviVia.createSecureFile("security-test-before-rekey");
		before.putString("sealed before");
		miviVia.saveSecureFile(before);
		miviVia.flushSecureFiles();
		final Long oldAlias = miviVia.getMyEndpoint().getAlias();
		final byte[] oldPublicKey = miviVia.getMyEndpoint().getEncodedPublicKey();

		miviVia.reKey();
		assertNotEquals(oldAlias, miviVia.getMyEndpoint().getAlias());
		assertFalse(Arrays.equals(oldPublicKey, miviVia.getMyEndpoint().getEncodedPublicKey()));
		// The content sealed before reKey must still read back, because the old aliases are kept.
		assertEquals("sealed before", miviVia.getSecureFile("security-test-before-rekey").getString());

		final SecureFile after = miviVia.createSecureFile("security-test-after-rekey");
		after.putString("sealed after");
		miviVia.saveSecureFile(after);
		miviVia.flushSecureFiles();
		assertEquals("sealed after", miviVia.getSecureFile("security-test-after-rekey").getString());
		// Re-keying leaves the login password unchanged.
		assertTrue(miviVia.isPasswordValid(TestNode.PASSWORD));
	}

	@Test
	void theZeroizerPasswordIsHashedKeptAndOnlyCheckedWhenEnabled() throws Exception {
		final MiviVia miviVia = TestNode.start();
		try {
			// Setting the password alone does not enable it; while it is disabled, validation
			// throws.
			miviVia.setZeroizerPassword("wipe-it-all");
			miviVia.flushSecureFiles();
			assertTrue(miviVia.isZeroizerPasswordSet());
			assertFalse(miviVia.isZeroizerPasswordEnabled());
			assertThrows(MiviViaException.class, () -> miviVia.validateZeroizationPassword("wipe-it-all"));
			// The stored trigger model must not contain the password in plain text.
			assertFalse(miviVia.getSecureFile("zeroizerTriggerModel").getString().contains("wipe-it-all"));

			miviVia.setZeroizerPasswordEnabled(true);
			miviVia.flushSecureFiles();
			assertTrue(miviVia.isZeroizerPasswordEnabled());
			assertTrue(miviVia.validateZeroizationPassword("wipe-it-all"));
			assertFalse(miviVia.validateZeroizationPassword("not-it"));
			// A wrong password makes zeroize throw, and the node stays logged in.
			assertThrows(MiviViaException.class, () -> miviVia.zeroize("not-it"));
			assertTrue(miviVia.isLoggedIn());
		} finally {
			// Disabling the zeroizer again keeps a later wrong or right password from wiping the
			// node.
			miviVia.setZeroizerPasswordEnabled(false);
		}
	}

	@Test
	void secureFilesPersistUntilDeleted() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final String name = "security-test-file";
		// A file that does not exist reads as an empty file and does not report existing.
		assertTrue(miviVia.getSecureFile(name).isEmpty());
		assertFalse(miviVia.isSecureFileExists(name));

		final SecureFile file = miviVia.createSecureFile(name);
		file.putData(new byte[] { 1, 2, 3 });
		// Filling a created file does not make it exist; saveSecureFile does, even before the
		// flush.
		assertFalse(miviVia.isSecureFileExists(name));
		miviVia.saveSecureFile(file);
		assertTrue(miviVia.isSecureFileExists(name));
		miviVia.flushSecureFiles();
		assertTrue(miviVia.isSecureFileExists(name));
		assertArrayEquals(new byte[] { 1, 2, 3 }, miviVia.getSecureFile(name).getData());

		final SecureFile nested = miviVia.createSecureFile("security-test-folder/inner");
		nested.putString("inside");
		miviVia.saveSecureFile(nested);
		miviVia.flushSecureFiles();
		// Listing a folder returns the full path of each file in it.
		assertTrue(miviVia.getSecureFiles("security-test-folder").contains("security-test-folder/inner"));

		// Creating a file under a saved name returns an empty file, and the name then reports not
		// existing until the old object is saved again.
		assertTrue(miviVia.createSecureFile(name).isEmpty());
		assertFalse(miviVia.isSecureFileExists(name));
		miviVia.saveSecureFile(file);
		miviVia.flushSecureFiles();
		// Deleting a file that was flushed returns true and leaves the name empty.
		assertTrue(miviVia.deleteSecureFile(miviVia.getSecureFile(name)));
		assertFalse(miviVia.isSecureFileExists(name));
		assertTrue(miviVia.getSecureFile(name).isEmpty());

		// A save followed by a delete before any flush leaves nothing once flushed.
		miviVia.saveSecureFile(file);
		miviVia.deleteSecureFile(file);
		miviVia.flushSecureFiles();
		assertFalse(miviVia.isSecureFileExists(name));
		assertTrue(miviVia.getSecureFile(name).isEmpty());
	}
}
