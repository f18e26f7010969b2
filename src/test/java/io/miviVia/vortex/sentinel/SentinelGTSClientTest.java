/*
 * Checks that SentinelGTSClient posts GTS inputs to a local HTTP server. The request goes to the
 * update path under the given URL, with the write token in the X-Warp10-Token header. The body
 * holds one input line per point, each ending in a newline. A point that lacks a class name is
 * left out, and a batch holding only such a point sends nothing.
 */
package io.miviVia.vortex.sentinel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import io.miviVia.TestNode;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SentinelGTSClientTest {

	@Test
	void postsOneLinePerInputWithTheWriteToken() throws Exception {
		final List<String> requests = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/v0/update", exchange -> {
			try (InputStream body = exchange.getRequestBody()) {
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
						+ exchange.getRequestHeaders().getFirst("X-Warp10-Token") + "\n" + new String(body.readAllBytes(), StandardCharsets.UTF_8));
			}
			// A length of -1 sends a 200 response with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			final String gtsURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v0";
			final GTSInput unnamed = GTSInput.builder().addLabel("k", "v").setValue(1L);
			// This batch holds only a point without a class name, and the check below expects no
			// request from it.
			SentinelGTSClient.builder(gtsURL).setWriteToken("nothing to send").setData(List.of(unnamed)).sendAsync();

			final GTSInput first = GTSInput.builder().setGTSClassName("io.miviVia.log").addLabel("logLevel", "SEVERE")
					.setTimeStamp(1L, TimeUnit.SECONDS).setValue("disk full");
			final GTSInput second = GTSInput.builder().setGTSClassName("io.miviVia.cohort").addLabel("deviceType", "server").setValue(true);
			// The unnamed point in the middle is skipped, and the other two are sent in order.
			SentinelGTSClient.builder(gtsURL).setWriteToken("write-token").setData(List.of(first, unnamed, second)).sendAsync();

			// Polls until the server has recorded a request.
			assertTrue(TestNode.eventually(() -> !requests.isEmpty()));
			assertEquals(List.of("POST /api/v0/update write-token\n" + first.toInputFormat() + "\n" + second.toInputFormat() + "\n"), requests);
		} finally {
			// Stops the server at once, even if a check failed.
			server.stop(0);
		}
	}
}
