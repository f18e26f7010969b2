/*
 * Checks when a SignedEmailAddress is valid. A new address is not valid until a second signature
 * is set: one made over its signatureOfHashedEmailAddress with a core EC key that SecurityManager
 * has registered. Changing the clear-text address, or copying the first signature into the second
 * field, makes it invalid again. strip removes only the clear-text address and keeps the hash and
 * the signature.
 */
package io.miviVia.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.TestNode;
import io.miviVia.security.SecurityManager;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class SignedEmailAddressTest {

	@Test
	void isValidOnlyWhenTheHashMatchesAndMyKeyAndTheCoreSignedIt() throws Exception {
		TestNode.start();
		final SignedEmailAddress address = new SignedEmailAddress("someone@example.org");
		assertFalse(address.isValid());

		final BouncyCastleProvider provider = new BouncyCastleProvider();
		// Makes a secp256k1 key pair with Bouncy Castle and signs the address's first signature
		// bytes with SHA256WithECDSA. The result fills the second signature field.
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", provider);
		generator.initialize(new ECGenParameterSpec("secp256k1"));
		final KeyPair core = generator.generateKeyPair();
		final Signature signer = Signature.getInstance("SHA256WithECDSA", provider);
		signer.initSign(core.getPrivate());
		signer.update(address.signatureOfHashedEmailAddress);
		address.signatureOfSignatureOfHashedEmailAddress = signer.sign();
		// Validity becomes true only after the public key is registered as a core key under a
		// FederationID.
		SecurityManager.getInstance().setCoreEncodedPublicKey(new FederationID(), core.getPublic().getEncoded());
		assertTrue(address.isValid());

		final SignedEmailAddress copy = SignedEmailAddress.fromJSON(address.toJSON());
		assertTrue(copy.isValid());
		assertEquals("someone@example.org", copy.emailAddress);
		copy.emailAddress = "someone.else@example.org";
		// After the clear-text address is altered, the stored hash no longer matches it, so the
		// copy is invalid.
		assertFalse(copy.isValid());
		final SignedEmailAddress forged = SignedEmailAddress.fromJSON(address.toJSON());
		// Putting the first signature where the second belongs does not pass validation.
		forged.signatureOfSignatureOfHashedEmailAddress = address.signatureOfHashedEmailAddress;
		assertFalse(forged.isValid());
	}

	@Test
	void stripDropsOnlyTheClearTextAddress() throws Exception {
		TestNode.start();
		final SignedEmailAddress address = new SignedEmailAddress("private@example.org");
		final SignedEmailAddress stripped = SignedEmailAddress.fromJSON(address.strip().toJSON());
		assertEquals("", stripped.emailAddress);
		// Equality ignores the clear-text address: the stripped copy read back with an empty
		// address still equals the original.
		assertEquals(address, stripped);
		assertEquals(address.hashedEmailAddress, stripped.hashedEmailAddress);
		assertTrue(java.util.Arrays.equals(address.signatureOfHashedEmailAddress, stripped.signatureOfHashedEmailAddress));
		// toString leaves out the clear-text address, and strip did not alter the original object,
		// which still holds it.
		assertFalse(address.toString().contains("private@example.org"));
		assertEquals("private@example.org", address.emailAddress);
	}
}
