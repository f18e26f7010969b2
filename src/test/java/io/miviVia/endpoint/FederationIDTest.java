/*
 * Checks that FederationID reads the 32-digit form without hyphens, prints it in the hyphenated
 * 8-4-4-4-12 UUID form, and that both forms and toString give equal IDs.
 */
package io.miviVia.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FederationIDTest {

	@Test
	void readsTheMachineIdFormAsTheHyphenatedUUID() {
		final FederationID federationID = FederationID.fromString("0123456789abcdef0123456789abcdef");
		assertEquals("01234567-89ab-cdef-0123-456789abcdef", federationID.toString());
		assertEquals(FederationID.fromString("01234567-89ab-cdef-0123-456789abcdef"), federationID);
		assertEquals(federationID, FederationID.fromString(federationID.toString()));
	}
}
