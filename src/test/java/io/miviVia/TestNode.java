package io.miviVia;

import io.miviVia.endpoint.EndpointFeature;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.SignedEmailAddress;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The one node of the test JVM: MiviVia is a singleton, so every test shares a node in a new home folder, initialized once
 * with PASSWORD, as an application starts it. It is a thing unless the system property test.role names another EndpointType
 * (the mcp execution of Surefire runs the *McpTest classes on an MCP node).
 */
public final class TestNode {
	public static final String PASSWORD = "Correct-Horse-Battery-9";
	/**
	 * Without test.role the node is a thing; a value that names no EndpointType makes valueOf
	 * throw and the class fail to load.
	 */
	public static final EndpointType ROLE = EndpointType.valueOf(System.getProperty("test.role", EndpointType.thing.name()));
	/** What an MCP node POSTed to its GTS server (a server on 127.0.0.1 that TestNode starts): "token\nbody" each. */
	public static final List<String> GTS_REQUESTS = new CopyOnWriteArrayList<>();
	private static MiviVia miviVia;

	/**
	 * Synchronized so only one node is ever built; the MCP system properties are set before
	 * getInstance, so the node sees them when it starts.
	 */
	public static synchronized MiviVia start() throws Exception {
		if (miviVia == null) {
			final File home = Files.createTempDirectory("miviVia-test").toFile();
			if (ROLE == EndpointType.mcp) {
				// an MCP fetches its location file from outside when the file at binFileName is missing: an empty folder stands for none
				final File noLocationFile = new File(home.getParentFile(), home.getName() + "-no-location-file");
				noLocationFile.mkdirs();
				System.setProperty("binFileName", noLocationFile.getPath());
				// and on the second day of each month it fetches it anyway: over HTTPS, here through a proxy where nothing answers
				System.setProperty("https.proxyHost", "127.0.0.1");
				System.setProperty("https.proxyPort", "9");
				// and sends what its sensors record to the GTS server at gtsURL, read when it logs in
				final HttpServer gtsServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
				gtsServer.createContext("/api/v0/update", exchange -> {
					try (InputStream body = exchange.getRequestBody()) {
						GTS_REQUESTS.add(exchange.getRequestHeaders().getFirst("X-Warp10-Token") + "\n" + new String(body.readAllBytes(), StandardCharsets.UTF_8));
					}
					// A length of -1 sends the 200 with no response body.
					exchange.sendResponseHeaders(200, -1);
					exchange.close();
				});
				gtsServer.start();
				System.setProperty("gtsURL", "http://127.0.0.1:" + gtsServer.getAddress().getPort() + "/api/v0");
			}
			miviVia = MiviVia.getInstance(new OSAdapter() {
				public File getUserHome() { return home; }
				public EndpointType getEndpointType() { return ROLE; }
				public String getCoreURL() { return "127.0.0.2"; }    // no Core application stand-in listens there
				public List<EndpointFeature> getEndpointFeatures() { return new ArrayList<>(); }
				public int getBasePort() { return basePort(); }
				public boolean enableSyntacticAgent() { return true; }
				public void mandatorySoftwareUpdateRequired() {}
				public void exit() {}
			});
			// Runs once; later start calls return this same node, so its state carries from test
			// to test.
			miviVia.initialize(PASSWORD, "test " + ROLE, new SignedEmailAddress(ROLE + "@example.org"), null);
		}
		return miviVia;
	}

	/** test.basePort (the MCP's: test.mcpBasePort, else 50 above test.basePort, that its ports don't meet a thing's). */
	private static int basePort() {
		final int basePort = Integer.getInteger("test.basePort", 45100);
		// With no properties set, a thing uses 45100 and an MCP 45150.
		return ROLE == EndpointType.mcp ? Integer.getInteger("test.mcpBasePort", basePort + 50) : basePort;
	}

	/** Waits up to ten seconds for what the node does on its own threads. */
	public static boolean eventually(BooleanSupplier condition) throws InterruptedException {
		// 200 tries 50 ms apart make the ten seconds; the last check after the loop still counts a
		// condition met during the final sleep.
		for (int i = 0; i < 200; i++) {
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}
}
