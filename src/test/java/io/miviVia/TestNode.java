package io.miviVia;

import io.miviVia.endpoint.EndpointFeature;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.SignedEmailAddress;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The one node of the test JVM: MiviVia is a singleton, so every test shares a thing node in a new home folder,
 * initialized once with PASSWORD, as an application starts it.
 */
public final class TestNode {
	public static final String PASSWORD = "Correct-Horse-Battery-9";
	private static MiviVia miviVia;

	public static synchronized MiviVia start() throws Exception {
		if (miviVia == null) {
			final File home = Files.createTempDirectory("miviVia-test").toFile();
			miviVia = MiviVia.getInstance(new OSAdapter() {
				public File getUserHome() { return home; }
				public EndpointType getEndpointType() { return EndpointType.thing; }
				public String getCoreURL() { return "127.0.0.2"; }    // no Core application stand-in listens there
				public List<EndpointFeature> getEndpointFeatures() { return new ArrayList<>(); }
				public int getBasePort() { return Integer.getInteger("test.basePort", 45100); }
				public boolean enableSyntacticAgent() { return true; }
				public void mandatorySoftwareUpdateRequired() {}
				public void exit() {}
			});
			miviVia.initialize(PASSWORD, "test thing", new SignedEmailAddress("thing@example.org"), null);
		}
		return miviVia;
	}

	/** Waits up to ten seconds for what the node does on its own threads. */
	public static boolean eventually(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}
}
