/*
 * Checks KeyVault storing and loading key entries in a password-protected file. A failed load must
 * leave what is loaded alone. Older aliases, the endpoint ID and core keys must survive a round
 * trip, and storing unchanged content must leave the file's bytes as they were. Each test
 * generates secp256k1 key pairs through the Bouncy Castle provider and writes to a fresh temporary
 * folder.
 */
package io.miviVia.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyVaultTest {

	private static final Provider PROVIDER = new BouncyCastleProvider();

	@TempDir
	Path folder;

	private static KeyPair keyPair() throws Exception {
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", PROVIDER);
		generator.initialize(new ECGenParameterSpec("secp256k1"));
		return generator.generateKeyPair();
	}

	@Test
	void aWrongOrMissingPasswordOpensNothingAndLeavesWhatIsLoaded() throws Exception {
		final File file = folder.resolve("vault").toFile();
		final KeyPair first = keyPair();
		final KeyVault stored = KeyVault.getInstance();
		stored.setKeyEntry(1L, first.getPrivate(), first.getPublic());
		stored.store(PROVIDER, file, "right".toCharArray());

		// The test expects separate getInstance calls to give vaults that don't share entries:
		// loaded lacks alias 1 until it reads the file.
		final KeyVault loaded = KeyVault.getInstance();
		final KeyPair other = keyPair();
		loaded.setKeyEntry(7L, other.getPrivate(), other.getPublic());
		// A wrong password and a null password both throw, and afterward loaded still holds only
		// alias 7.
		assertThrows(GeneralSecurityException.class, () -> loaded.load(PROVIDER, file, "wrong".toCharArray()));
		assertThrows(GeneralSecurityException.class, () -> loaded.load(PROVIDER, file, null));
		assertEquals(7L, loaded.getCurrentAlias());
		assertNull(loaded.getPrivateKey(1L));

		loaded.load(PROVIDER, file, "right".toCharArray());
		// isPasswordValid answers with a boolean for a given password against the file, with no
		// exception for a wrong one.
		assertFalse(loaded.isPasswordValid(PROVIDER, file, "wrong".toCharArray()));
		assertTrue(loaded.isPasswordValid(PROVIDER, file, "right".toCharArray()));
		assertEquals(1L, loaded.getCurrentAlias());
		assertArrayEquals(first.getPrivate().getEncoded(), loaded.getPrivateKey(1L).getEncoded());
	}

	@Test
	void olderAliasesMyEndpointIDAndCoreKeysSurviveStoreAndLoad() throws Exception {
		final File file = folder.resolve("vault").toFile();
		final KeyPair older = keyPair();
		final KeyPair newer = keyPair();
		final EndpointID endpointID = new EndpointID();
		final FederationID firstCore = new FederationID();
		final FederationID secondCore = new FederationID();
		final KeyVault stored = KeyVault.getInstance();
		stored.setKeyEntry(100L, older.getPrivate(), older.getPublic());
		stored.setKeyEntry(200L, newer.getPrivate(), newer.getPublic());
		stored.setMyEndpointID(endpointID);
		// setCoreEncodedPublicKey reports whether anything changed: a new core gives true, the
		// same bytes again give false, and new bytes for a known core give true.
		assertTrue(stored.setCoreEncodedPublicKey(firstCore, new byte[] { 1 }));
		assertTrue(stored.setCoreEncodedPublicKey(secondCore, new byte[] { 2 }));
		assertFalse(stored.setCoreEncodedPublicKey(secondCore, new byte[] { 2 }));
		assertTrue(stored.setCoreEncodedPublicKey(firstCore, new byte[] { 3 }));
		stored.store(PROVIDER, file, "secret".toCharArray());

		final KeyVault loaded = KeyVault.getInstance();
		loaded.load(PROVIDER, file, "secret".toCharArray());
		// The entries were set as 100 and then 200, and the current alias read back from the file
		// is 200.
		assertEquals(200L, loaded.getCurrentAlias());
		assertArrayEquals(older.getPrivate().getEncoded(), loaded.getPrivateKey(100L).getEncoded());
		assertArrayEquals(older.getPublic().getEncoded(), loaded.getEncodedPublicKey(100L));
		assertArrayEquals(newer.getPrivate().getEncoded(), loaded.getPrivateKey(200L).getEncoded());
		assertEquals(endpointID, loaded.getMyEndpointID());
		// The no-argument getter returns the first core's key, which is now the replacing bytes
		// {3}.
		assertArrayEquals(new byte[] { 3 }, loaded.getCoreEncodedPublicKey());
		assertArrayEquals(new byte[] { 2 }, loaded.getCoreEncodedPublicKey(secondCore));
	}

	@Test
	void anUnchangedStoreKeepsTheFileAndANewPasswordOrKeyReSealsIt() throws Exception {
		final File file = folder.resolve("vault").toFile();
		final KeyPair first = keyPair();
		final KeyVault vault = KeyVault.getInstance();
		vault.setKeyEntry(1L, first.getPrivate(), first.getPublic());
		vault.store(PROVIDER, file, "old".toCharArray());
		final byte[] sealed = Files.readAllBytes(file.toPath());

		// Storing again with the same entries and the same password must leave the file's bytes
		// identical.
		vault.store(PROVIDER, file, "old".toCharArray());
		assertArrayEquals(sealed, Files.readAllBytes(file.toPath()));

		// Changing the password reseals the file, so only the new password opens it.
		vault.store(PROVIDER, file, "new".toCharArray());
		assertFalse(vault.isPasswordValid(PROVIDER, file, "old".toCharArray()));
		assertTrue(vault.isPasswordValid(PROVIDER, file, "new".toCharArray()));

		final byte[] resealed = Files.readAllBytes(file.toPath());
		final KeyPair second = keyPair();
		vault.setKeyEntry(2L, second.getPrivate(), second.getPublic());
		// Adding alias 2 and storing changes the bytes, and a fresh vault that loads them sees 2
		// as the current alias.
		vault.store(PROVIDER, file, "new".toCharArray());
		assertFalse(java.util.Arrays.equals(resealed, Files.readAllBytes(file.toPath())));
		final KeyVault loaded = KeyVault.getInstance();
		loaded.load(PROVIDER, file, "new".toCharArray());
		assertEquals(2L, loaded.getCurrentAlias());
	}
}
