package io.miviVia.example;

import io.miviVia.MiviVia;
import io.miviVia.OSAdapter;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFeature;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.EndpointConnectionChangeListener;
import io.miviVia.networking.Navigator;
import io.miviVia.networking.NavigatorPolicy;
import io.miviVia.networking.TransactionID;
import io.miviVia.salutation.SalutationListener;
import io.miviVia.security.PasswordValidationResult;
import io.miviVia.security.SecurityManager;
import io.miviVia.vortex.sentinel.SentinelGTSManager;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Runs the MiviVia core in one role on this machine until its standard input closes, then shuts it down.
 * <p>
 * Arguments: home endpointType basePort coreURL password emailAddress [signedEmailAddressFile]<br>
 * The first run initializes, later runs log in. A person (human) validates its address on the first run through the
 * Core's Email Validation Service at coreURL:42429, which hands the countersigned address over as signedEmailAddressFile.
 * The other roles initialize with their own signature and learn the Core's key from that service once it answers.
 * MCPs and replicators post to the Warp 10 server at the gtsURL property, http://127.0.0.1:42480/api/v0 unless set.
 * The core logs at the logLevel property (a java.util.logging Level), INFO unless set.
 */
public final class ExampleNode {

	/**
	 * All this node knows of its host comes from its arguments.
	 */
	private record Adapter(File home, EndpointType endpointType, int basePort, String coreURL) implements OSAdapter {
		@Override public File getUserHome() { return home; }
		@Override public EndpointType getEndpointType() { return endpointType; }
		@Override public int getBasePort() { return basePort; }
		@Override public String getCoreURL() { return coreURL; }
		@Override public List<EndpointFeature> getEndpointFeatures() { return new ArrayList<>(); }
		@Override public void mandatorySoftwareUpdateRequired() { System.out.println("ExampleNode: a mandatory software update is required"); }
		@Override public void exit() { System.exit(1); }

		/**
		 * Not the default's zeroization: a new person's endpoint asks this before initialize() hands it the address the first
		 * run has validated. Validating again later means starting afresh with a new home folder.
		 */
		@Override public void reValidateEmail(List<String> oldEmailAddresses) {
			System.out.println("ExampleNode: the core asks to validate the e-mail address again " + oldEmailAddresses);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 6 || (args[1].equals("human") && args.length < 7)) {
			System.err.println("Usage: ExampleNode home human|thing|mcp|replicator|directory basePort coreURL password emailAddress [signedEmailAddressFile (human)]");
			System.exit(2);
		}
		File home = new File(args[0]);
		EndpointType endpointType = EndpointType.valueOf(args[1]);
		String coreURL = args[3];
		String password = args[4];
		String emailAddress = args[5];
		System.setProperty(SentinelGTSManager.GTS_URL, System.getProperty(SentinelGTSManager.GTS_URL, "http://127.0.0.1:42480/api/v0"));

		MiviVia miviVia = MiviVia.getInstance(new Adapter(home, endpointType, Integer.parseInt(args[2]), coreURL));
		miviVia.setLogLevel(Level.parse(System.getProperty("logLevel", "INFO")));
		if (!miviVia.isInitialized()) {
			SignedEmailAddress signedEmailAddress;
			if (EndpointType.human.equals(endpointType)) {
				File file = new File(args[6]);
				file.delete();
				if (!miviVia.sendEmailValidationRequest(coreURL, "ExampleNode", new HashMap<>(), emailAddress, System.currentTimeMillis(), Locale.getDefault())) {
					fail("no Email Validation Service answers at " + coreURL + ":42429");
				}
				for (int i = 0; !file.exists(); i++) {
					if (i == 600) {
						fail("the signed e-mail address did not arrive in " + file);
					}
					TimeUnit.MILLISECONDS.sleep(100);
				}
				signedEmailAddress = SignedEmailAddress.fromJSON(new JSONObject(Files.readString(file.toPath())));
			} else {
				signedEmailAddress = new SignedEmailAddress(emailAddress);
			}
			miviVia.initialize(password, home.getName(), signedEmailAddress, null);
			System.out.println("ExampleNode: initialized " + home);
		} else if (!PasswordValidationResult.isPass(miviVia.validatePassword(password))) {
			fail("the password does not open " + home);
		} else {
			System.out.println("ExampleNode: logged in " + home);
		}
		if (!miviVia.isLoggedIn()) {
			fail("not logged in");
		}
		if (!EndpointType.human.equals(endpointType) && !EndpointType.thing.equals(endpointType)) {
			miviVia.addSalutationListener(new SalutationListener() {    // a server role accepts whoever asks, as its application decides
				@Override public void requestRelationship(Endpoint endpoint, ConversationID conversationID, TransactionID requestID) {
					miviVia.acceptRelationship(endpoint, conversationID, requestID);
					System.out.println("ExampleNode: accepted a relationship with the " + endpoint.getEndpointType() + " " + endpoint.getEndpointID());
				}
				@Override public void requestToJoinFederation(Endpoint caller, TransactionID transactionID) { }
				@Override public void receiveSignet(String federationName, String replicatorEndpointID, Signet salutation) { }
				@Override public void requestIntroduction(Endpoint newCounterParty, List<Endpoint> peerList, List<FederationID> federationIDs) { }
			});
		}
		miviVia.addEndpointConnectionChangeListener(new EndpointConnectionChangeListener() {
			@Override public void endpointConnected(Endpoint endpoint, boolean isConnected, ConnectionType connectionType) {
				System.out.println("ExampleNode: " + (isConnected ? "connected to the " : "disconnected from the ") + endpoint.getEndpointType() + " "
						+ endpoint.getEndpointID() + " (" + connectionType + "), replicator connected: " + miviVia.isReplicatorConnected()
						+ ", replicators " + miviVia.getReplicatorIDs() + ", active connections " + miviVia.getActiveConnections());
			}
			@Override public void endpointBacklogChanged(Endpoint endpoint, boolean inSync, double percentComplete, ConnectionType connectionType) { }
		});
		miviVia.setNavigatorPolicy(NavigatorPolicy.unrestricted);    // on line: the navigator starts off line

		Thread validator = new Thread(() -> {
			try {
				while (!miviVia.sendEmailValidationRequest(coreURL, "ExampleNode", new HashMap<>(), emailAddress, System.currentTimeMillis(), Locale.getDefault())) {
					TimeUnit.SECONDS.sleep(5);
				}
				System.out.println("ExampleNode: learned the Core's key from its Email Validation Service");
			} catch (InterruptedException ignored) {
			}
		}, "ExampleNodeValidator");
		validator.setDaemon(true);
		if (!SecurityManager.getInstance().isCoreEncodedPublicKey()) {
			validator.start();
		}

		Navigator navigator = Navigator.getInstance();
		System.out.println("ExampleNode: " + endpointType + " node running, EndpointID " + miviVia.getMyEndpointID()
				+ ", FederationID " + miviVia.getMyEndpoint().getFederationID());
		System.out.println("ExampleNode: listening on ports " + navigator.getMiviViaIPV4Port() + ", " + navigator.getMiviViaIPV6Port()
				+ " (MiviVia) and " + navigator.getSalutationIPV4Port() + ", " + navigator.getSalutationIPV6Port() + " (salutation)");
		System.in.transferTo(OutputStream.nullOutputStream());

		System.out.println("ExampleNode: standard input closed, shutting down");
		validator.interrupt();
		miviVia.shutdown();
		System.exit(0);
	}

	private static void fail(String reason) {
		System.err.println("ExampleNode: " + reason);
		System.exit(1);
	}
}
