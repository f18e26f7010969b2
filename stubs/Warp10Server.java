/*
 * STAND-IN, not part of the MiviVia core: a small stand-in for the Warp 10 time-series server that the core's
 * vortex/sentinel/SentinelGTSClient posts to (MCPs and replicators, at the gtsURL system property): it accepts
 * POST <anything>/update with an X-Warp10-Token header and appends the lines it receives, each after its token, to a file.
 *
 * Run from the project root until standard input closes (it needs no classes of the core):
 *   java stubs/Warp10Server.java [PORT [FILE]]        defaults: 42480 and warp10-updates.txt
 * and start the nodes with -DgtsURL=http://127.0.0.1:PORT/api/v0 (ExampleNode's default for port 42480).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class Warp10Server {
	private static Path file;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 42480;
		file = Path.of(args.length > 1 ? args[1] : "warp10-updates.txt");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", Warp10Server::handle);
		server.start();
		System.out.println("Warp10Server stand-in: listening on http://127.0.0.1:" + port + "/api/v0, lines go to " + file.toAbsolutePath());
		System.in.transferTo(OutputStream.nullOutputStream());
		server.stop(0);
	}

	private static void handle(HttpExchange exchange) throws java.io.IOException {
		try (exchange) {
			String token = exchange.getRequestHeaders().getFirst("X-Warp10-Token");
			if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/update")) {
				exchange.sendResponseHeaders(404, -1);
			} else if (token == null || token.isEmpty()) {
				exchange.sendResponseHeaders(401, -1);
			} else {
				// This stub accepts any non-empty token and keeps lines unparsed; Warp 10 itself
				// checks the write token and parses each input line.
				StringBuilder kept = new StringBuilder();
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				body.lines().filter(line -> !line.isBlank()).forEach(line -> kept.append(token).append(' ').append(line).append('\n'));
				synchronized (Warp10Server.class) {
					Files.writeString(file, kept, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				}
				System.out.println("Warp10Server stand-in: kept " + body.lines().filter(line -> !line.isBlank()).count() + " lines");
				exchange.sendResponseHeaders(200, -1);
			}
		}
	}
}
