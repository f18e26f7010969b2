/*
 * STAND-IN, not part of the MiviVia core: a plain stand-in for the Core application, the program that embeds the core as
 * the MCP and serves, at the core URL, what the core's nodes ask of it:
 *   - the Email Validation Service (port 42429, subscription/EmailValidationClient): it sends the Core's Signet as one JSON
 *     line, reads the ValidationRequest encrypted for it, countersigns its SignedEmailAddress with the Core's key as
 *     SecurityManager.verifySignedEmailAddress checks it and, in place of the e-mail, writes it to OUT_DIR/<address>.json;
 *   - the load balancer (port 42422, Transporter's replicator discovery): it answers a RecommendedReplicator, the replicator
 *     that SubscriptionManager.computeRecommendedReplicator picks, with this core's API version as the minimum;
 *   - MCP discovery (port 42423, Transporter's MCP discovery for replicators): it answers the MCP's Signet;
 *   - the MCP's assistance requests (an AssistanceChangeListener on the MCP): it answers each salutation, connection,
 *     revokeRelationship, deleteFederation and deleteEndpoint request with MiviVia.sendAssist: a salutation to the request's
 *     destination, as the origin's Signet for the destination to reach it (the assist is routed by its originID); a connection
 *     to the request's origin, which waits for it, as the destination's Signet to connect to; the others to the request's
 *     destination, as the origin, federation and outcast flag the request names (routed by the destinationID).
 * The Core's key and Signet are the MCP's (RecommendedReplicator.coreSignet is the MCP's own Signet).
 * It keeps the MCP on this machine: the MCP's Navigator fetches its location file (IP2Location) from outside when the file
 * at binFileName is missing, and on the second day of each month; here binFileName is OUT_DIR/no-location-file unless set,
 * an empty folder (read as no location), and HTTPS goes through a proxy at 127.0.0.1:9, where nothing answers.
 *
 * Run from the project root, in place of the MCP's ExampleNode, with ExampleNode's arguments and OUT_DIR first:
 *   java -cp "target/classes:$(cat target/classpath.txt)" stubs/CoreApplication.java OUT_DIR HOME mcp BASE_PORT 127.0.0.1 PASSWORD EMAIL
 */

import io.miviVia.MiviVia;
import io.miviVia.common.RecommendedReplicator;
import io.miviVia.common.SoftwareDistribution;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.endpoint.Signet;
import io.miviVia.example.ExampleNode;
import io.miviVia.networking.AssistanceChangeListener;
import io.miviVia.networking.AssistanceType;
import io.miviVia.networking.Navigator;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.security.SecurityManager;
import io.miviVia.subscription.EndpointInformation;
import io.miviVia.subscription.SubscriptionManager;
import io.miviVia.subscription.ValidationRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class CoreApplication {
	private static File outDir;

	public static void main(String[] args) throws Exception {
		outDir = new File(args[0]);
		outDir.mkdirs();
		if (System.getProperty(Navigator.BIN_FILE_NAME_KEY) == null) {
			File noLocationFile = new File(outDir, "no-location-file");
			noLocationFile.mkdirs();
			System.setProperty(Navigator.BIN_FILE_NAME_KEY, noLocationFile.getPath());
		}
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "9");
		serve(42429, CoreApplication::validateEmailAddress);
		serve(42422, CoreApplication::recommendReplicator);
		serve(42423, (socket) -> answer(socket, MiviVia.getInstance().getMySignet().toJSON().toString()));
		Thread assistant = new Thread(CoreApplication::answerAssistanceRequests, "CoreApplication assistance");
		assistant.setDaemon(true);
		assistant.start();
		ExampleNode.main(Arrays.copyOfRange(args, 1, args.length));
	}

	private static void serve(int port, Consumer<Socket> handler) throws Exception {
		ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket socket = serverSocket.accept();
					new Thread(() -> {
						try (socket) {
							if (MiviVia.getInstance().isLoggedIn())
								handler.accept(socket);
						} catch (Exception e) {
							System.out.println("CoreApplication stand-in: port " + port + ": " + e);
						}
					}).start();
				} catch (Exception ignored) {
				}
			}
		}, "CoreApplication " + port);
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Once the MCP is logged in, answers its assistance requests, as the Core application's operators would let it. */
	private static void answerAssistanceRequests() {
		try {
			while (!isLoggedIn())
				Thread.sleep(100);
			MiviVia.getInstance().addAssistanceChangeListener(new AssistanceChangeListener() {
				public void addAssistanceRequest(AssistanceType assistanceType, EndpointID originID, EndpointID destinationID, List<EndpointID> counterPartyIDs,
						FederationID federationID, Boolean outcast, ConversationID conversationID, long when) {
					switch (assistanceType) {
						case salutation -> {
							EndpointInformation origin = SubscriptionManager.getInstance().getEndpointInformation(originID);
							if (origin != null && destinationID != null)
								MiviVia.getInstance().sendAssist(assistanceType, destinationID, originID, origin.getSignet(), federationID, outcast, when, reply(assistanceType, destinationID));
						}
						case connection -> {    // the side that asked waits for it, and connects to the other
							EndpointInformation destination = destinationID != null ? SubscriptionManager.getInstance().getEndpointInformation(destinationID) : null;
							if (destination != null)
								MiviVia.getInstance().sendAssist(assistanceType, originID, destinationID, destination.getSignet(), federationID, outcast, when, reply(assistanceType, originID));
						}
						case revokeRelationship, deleteFederation, deleteEndpoint ->
								MiviVia.getInstance().sendAssist(assistanceType, originID, destinationID, null, federationID, outcast, when, reply(assistanceType, destinationID));
						default -> { }
					}
					System.out.println("CoreApplication stand-in: assistance " + assistanceType + " from " + originID + " to " + destinationID);
				}
				public void cancelAssistanceRequest(AssistanceType assistanceType, EndpointID originID, EndpointID destinationID, long when) { }
				public void purgeAllAssistanceRequestsFor(EndpointID destinationID) { }
				public void resolveAssistanceRequestsFor(EndpointID destinationID) { }
			});
		} catch (InterruptedException ignored) {
		}
	}

	private static ReplyHandler reply(AssistanceType assistanceType, EndpointID destinationID) {
		return new ReplyHandler() {
			public void ack(Payload payload) { System.out.println("CoreApplication stand-in: " + assistanceType + " assist acknowledged by " + destinationID); }
			public void nak() { System.out.println("CoreApplication stand-in: " + assistanceType + " assist not acknowledged by " + destinationID); }
		};
	}

	private static boolean isLoggedIn() {
		try {
			return MiviVia.getInstance().isLoggedIn();
		} catch (RuntimeException notYetStarted) {
			return false;
		}
	}

	private static void answer(Socket socket, String line) {
		try {
			PrintWriter writer = new PrintWriter(socket.getOutputStream());
			writer.println(line);
			writer.flush();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void recommendReplicator(Socket socket) {
		Signet replicator = SubscriptionManager.getInstance().computeRecommendedReplicator();
		if (replicator != null) {
			Map<SoftwareDistribution, Long> minimumAPIVersions = new EnumMap<>(SoftwareDistribution.class);
			for (SoftwareDistribution softwareDistribution : SoftwareDistribution.values())
				minimumAPIVersions.put(softwareDistribution, MiviVia.getAPIVersion());
			answer(socket, new RecommendedReplicator(replicator, minimumAPIVersions).toJSON().toString());
		}
	}

	private static void validateEmailAddress(Socket socket) {
		try {
			Signet coreSignet = MiviVia.getInstance().getMySignet();
			answer(socket, coreSignet.toJSON().toString());
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			ValidationRequest validationRequest = ValidationRequest.fromEncrypted(reader.readLine(), coreSignet);
			SignedEmailAddress signedEmailAddress = validationRequest.signedEmailAddress;
			if (!SecurityManager.getInstance().hashEmailAddress(signedEmailAddress.emailAddress).equals(signedEmailAddress.hashedEmailAddress)) {
				System.out.println("CoreApplication stand-in: the hash does not belong to " + signedEmailAddress.emailAddress);
				return;
			}
			signedEmailAddress.signatureOfSignatureOfHashedEmailAddress = SecurityManager.getInstance().signDataWithMyKey(signedEmailAddress.signatureOfHashedEmailAddress);
			Path file = outDir.toPath().resolve(signedEmailAddress.emailAddress + ".json");
			Path temporaryFile = outDir.toPath().resolve(signedEmailAddress.emailAddress + ".tmp");
			Files.writeString(temporaryFile, signedEmailAddress.toJSON().toString());
			Files.move(temporaryFile, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			System.out.println("CoreApplication stand-in: validated " + signedEmailAddress.emailAddress + ", wrote " + file);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
