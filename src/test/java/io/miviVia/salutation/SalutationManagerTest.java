/*
 * Checks that SalutationManager.trimSignets edits the list in place. It must drop this node's own
 * signet and any signet whose application type is neither this node's nor MiviViaCore. It also
 * checks that requestRelationship rejects a null list with MiviViaException. The stranger helper
 * makes a signet with fresh IDs and a chosen application type.
 */
package io.miviVia.salutation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.TestNode;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.subscription.ApplicationType;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SalutationManagerTest {

	private static Signet stranger(ApplicationType applicationType) {
		final Signet signet = new Signet(new FederationID(), new EndpointID());
		signet.setApplicationType(applicationType);
		return signet;
	}

	@Test
	void trimsTheSignetsOfKnownEndpointsAndOfIncompatibleApplications() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final Signet sameApplication = stranger(MiviVia.getApplicationType());
		final Signet core = stranger(ApplicationType.MiviViaCore);
		final Signet otherApplication = stranger(ApplicationType.TestClient);
		final List<Signet> signets = new ArrayList<>(List.of(miviVia.getMySignet(), sameApplication, core, otherApplication));
		SalutationManager.getInstance().trimSignets(signets);
		// The survivors keep their order: the same-application signet first, then core.
		assertEquals(List.of(sameApplication, core), signets);
		assertThrows(MiviViaException.class, () -> SalutationManager.getInstance().requestRelationship((List<Signet>) null, false, false, null));
	}
}
