/*
 * Runs an end-to-end test that starts the Warp10Server script, the core application, a replicator
 * and five PeerNode processes as separate JVMs, then drives each peer by writing numbered commands
 * to its standard input and reading the matching "=N" answer lines from its output. startNodes
 * launches the processes in dependency order, waiting for log text after each step. The tests run
 * in @Order sequence because later ones reuse IDs that earlier ones keep in static fields. Most
 * checks poll with Peer.until, since effects travel between nodes asynchronously. stopNodes closes
 * each child's input, waits, force-kills any child still running and deletes the temporary homes.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * The person-to-person jobs between person's nodes (alice, bob, carol and dave: PeerNode child processes, beside the thing lamp) that reach each other through a replicator
 * (ExampleNode) recommended by the Core application stand-in, which runs the MCP at 42420 and the fixed Core services
 * (42422, 42423, 42429) on 127.0.0.1, next to the Warp 10 stand-in. Logs are in target/multinode.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(value = 180, unit = TimeUnit.SECONDS)
class MultiNodeTest {
	/**
	 * Host of the core, passed as the core address to the core itself, to the replicator and to
	 * every peer.
	 */
	private static final String CORE_URL = "127.0.0.1";
	/**
	 * Upper bound for each cross-node effect that until polls for; with a 200 ms pause between
	 * asks, one wait makes at most about 150 asks.
	 */
	private static final long JOB_MILLIS = 30_000;
	/**
	 * Children in start order, which stopNodes walks backwards; copy-on-write because the shutdown
	 * hook thread may iterate it while the test thread adds to it.
	 */
	private static final List<Process> children = new CopyOnWriteArrayList<>();
	/**
	 * Temporary folder that is the working directory of every child and the parent of each node's
	 * home folder; stopNodes deletes it.
	 */
	private static Path homes;
	/**
	 * Absolute target/multinode folder; each child's output goes to name.log here, and await
	 * searches those files.
	 */
	private static Path logs;
	/**
	 * Handles to the running peers, set once in startNodes and shared by every test.
	 */
	private static Peer alice;
	private static Peer bob;
	private static Peer carol;
	private static Peer dave;
	private static Peer lamp;
	/**
	 * Answers to "federation", cached because many commands name a peer by its federation ID.
	 */
	private static String aliceFederation;
	private static String bobFederation;
	/**
	 * Set by the order-2 test and reused by later tests; if that test fails, the later commands
	 * carry the text null instead of an ID.
	 */
	private static String conversation;
	private static String aliceMessage;
	/**
	 * Created by bob in the order-71 test and joined by carol in the order-91 test.
	 */
	private static String community;

	/**
	 * Starts the processes strictly in order: Warp 10, then the core, then the replicator, then
	 * the peers. Each stage waits on log text so that the next stage finds what it connects to
	 * already running.
	 */
	@BeforeAll
	static void startNodes() throws Exception {
		// Probes the listed ports by binding and closing a ServerSocket on each. These are the
		// fixed core ports, the Warp 10 port and the peers' base ports, including 42620, which the
		// second device uses later.
		for (int port : new int[]{42420, 42422, 42423, 42429, 42500, 42520, 42540, 42560, 42580, 42600, 42620, 42640})
			try (ServerSocket ignored = new ServerSocket(port)) {
			} catch (IOException e) {
				// fail throws here, before any child starts, so nothing is left running.
				fail("port " + port + " is busy: another core or test runs on this machine");
			}
		// A fresh folder per run, so no node finds a home from an earlier run.
		homes = Files.createTempDirectory("miviVia-multinode");
		logs = Path.of("target", "multinode").toAbsolutePath();
		// Removes log files from an earlier run, so the folder holds only this run's logs.
		delete(logs);
		Files.createDirectories(logs);
		// Points each child at the API of the Warp 10 server that the next line starts on 42580.
		String gts = "-DgtsURL=http://127.0.0.1:42580/api/v0";
		// Runs the .java file in the launcher's source-file mode; the arguments are the port and a
		// data file under homes. No answer queue is given, because no commands are sent to it.
		start("warp", List.of(java(), Path.of("stubs", "Warp10Server.java").toAbsolutePath().toString(), "42580", homes.resolve("warp10.txt").toString()), null);
		// Also runs in source-file mode, but with the test class path so the file can use the
		// project's classes; the first two arguments are folders under homes, and the evs folder
		// is later handed to each peer.
		start("core", List.of(java(), gts, "-DlogLevel=FINE", "-cp", classPath(), Path.of("stubs", "CoreApplication.java").toAbsolutePath().toString(),
				homes.resolve("evs").toString(), homes.resolve("mcp").toString(), "mcp", "42420", CORE_URL, "MCP-pass-Zebra-Lamp-77", "admin@example.org"), null);
		// The replicator below connects to the MCP, so it must not start before this line appears.
		await("core", "ExampleNode: mcp node running", 60);
		// The replicator is a compiled class from the class path, run with its own folder, port
		// 42500 and credentials.
		start("replicator", List.of(java(), gts, "-DlogLevel=FINE", "-cp", classPath(), "io.miviVia.example.ExampleNode",
				homes.resolve("replicator").toString(), "replicator", "42500", CORE_URL, "Rep-pass-Zebra-Lamp-78", "rep@example.org"), null);
		// The peers start only after this, so the replicator is already connected when they come
		// up.
		await("replicator", "ExampleNode: connected to the mcp", 60);
		// Each constructor starts its process at once, so the five peers boot in parallel and are
		// awaited together below.
		alice = new Peer("alice", "human", 42520, "Alice-pass-Kettle-Moon-42");
		bob = new Peer("bob", "human", 42540, "Bob-pass-Kettle-Moon-43");
		carol = new Peer("carol", "human", 42560, "Carol-pass-Kettle-Moon-44");
		lamp = new Peer("lamp", "thing", 42600, "Lamp-pass-Kettle-Moon-45");
		dave = new Peer("dave", "human", 42640, "Dave-pass-Kettle-Moon-46");
		// Waits for each peer in turn; a late peer only lengthens the wait, because the others
		// keep booting meanwhile.
		for (Peer peer : List.of(alice, bob, carol, lamp, dave))
			await(peer.name, "PeerNode: running", 60);
		aliceFederation = alice.ask("federation");
		bobFederation = bob.ask("federation");
		// Tests need a working replicator path before they begin. The lamp's connection is not
		// awaited here, so its first test waits through its own polling.
		alice.until("true", JOB_MILLIS, "alice's replicator connection", "replicatorConnected");
		bob.until("true", JOB_MILLIS, "bob's replicator connection", "replicatorConnected");
		carol.until("true", JOB_MILLIS, "carol's replicator connection", "replicatorConnected");
		dave.until("true", JOB_MILLIS, "dave's replicator connection", "replicatorConnected");
	}

	/**
	 * Stops the children gently first, then by force, and always deletes homes, even if the gentle
	 * stop throws.
	 */
	@AfterAll
	static void stopNodes() throws Exception {
		try {
			for (int i = children.size() - 1; i >= 0; i--)    // the persons first, the core last
				children.get(i).getOutputStream().close();
			// One shared 20 s deadline for all children, not 20 s each; Math.max keeps each
			// timeout at least 1 ms, so once the deadline has passed, each remaining child is only
			// checked.
			long deadline = System.currentTimeMillis() + 20_000;
			for (Process child : children)
				child.waitFor(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
		} finally {
			// Kills whatever survived the gentle stop; the children ended by the zeroize test are
			// already gone by then.
			children.forEach(Process::destroyForcibly);
			for (Process child : children)
				child.onExit().get(5, TimeUnit.SECONDS);
			delete(homes);
		}
	}

	@Test
	@Order(1)
	void personsFormARelationship() throws Exception {
		// The answer to the request is not checked; bob's acceptance below shows whether the
		// request arrived.
		alice.ask("requestRelationship " + bob.ask("signet"));
		// acceptRelationship is repeated until it answers ok, which the loop takes as the moment
		// the request from alice has reached bob.
		bob.until("ok", JOB_MILLIS, "alice's relationship request at bob", "acceptRelationship " + aliceFederation);
		alice.until("true", JOB_MILLIS, "bob's acceptance at alice", "related " + bobFederation);
		bob.until("true", JOB_MILLIS, "the relationship with alice at bob", "related " + aliceFederation);
	}

	@Test
	@Order(2)
	void aConversationReachesTheSubscriber() throws Exception {
		// The answer is the new conversation's ID, kept for the later tests.
		conversation = alice.ask("createConversation " + bobFederation + " plans for the weekend");
		// pendingConversation answers with the invitation's title once it has arrived.
		bob.until("plans for the weekend", JOB_MILLIS, "alice's invitation to her conversation at bob", "pendingConversation " + conversation);
		bob.ask("acceptConversation " + conversation);
		// After acceptance, the conversation command answers with the title.
		bob.until("plans for the weekend", JOB_MILLIS, "the accepted conversation at bob", "conversation " + conversation);
		alice.until("true", JOB_MILLIS, "bob as subscriber of her conversation at alice", "subscriber " + conversation + " " + bobFederation);
	}

	@Test
	@Order(3)
	void aMessageReachesTheOtherAndAReplyComesBack() throws Exception {
		// The answer is the message's ID.
		aliceMessage = alice.ask("post " + conversation + " Shall we climb on Saturday?");
		bob.until("Shall we climb on Saturday?", JOB_MILLIS, "alice's message at bob", "text " + aliceMessage);
		// Waits until the message is referenced in the conversation at bob, so the reply below has
		// its parent present.
		bob.until("true", JOB_MILLIS, "alice's message in the conversation at bob, before the reply to it", "references " + conversation + " " + aliceMessage);
		// The answer is the reply's ID, which alice then looks up by its text and as a child of
		// her message.
		String reply = bob.ask("reply " + conversation + " " + aliceMessage + " Yes, at nine.");
		alice.until("Yes, at nine.", JOB_MILLIS, "bob's reply at alice", "text " + reply);
		alice.until("true", JOB_MILLIS, "bob's reply as child of her message at alice", "child " + conversation + " " + aliceMessage + " " + reply);
	}

	@Test
	@Order(31)
	void aViewReachesTheOwnerOfTheMessage() throws Exception {
		String message = alice.ask("post " + conversation + " Bring the rope.");
		bob.until("Bring the rope.", JOB_MILLIS, "alice's message at bob", "text " + message);
		bob.ask("view " + message);
		// viewedBy answers with a bracketed list of federation IDs: one entry while bob's view
		// stands, and "[]" after he unviews.
		alice.until("[" + bobFederation + "]", JOB_MILLIS, "bob's view of her message at alice", "viewedBy " + message);
		// Also checks alice's log for the update event within 10 s, beyond the polled value.
		await("alice", "PeerNode: message update viewedByList " + message, 10);
		bob.ask("unview " + message);
		alice.until("[]", JOB_MILLIS, "bob's deleted view of her message at alice", "viewedBy " + message);
		await("alice", "PeerNode: message deleted viewedByList " + message, 10);
	}

	@Test
	@Order(32)
	void theCurrenciesBothAcceptAndThePacketsSentToAPeerAreCounted() throws Exception {
		// Peers are named here by endpoint rather than federation ID, for both the currency and
		// the packet queries.
		String bobEndpoint = bob.ask("endpoint");
		alice.ask("addCurrency bitcoin alice-bitcoin");
		alice.ask("addCurrency ethereum alice-ethereum");
		bob.ask("addCurrency bitcoin bob-bitcoin");
		bob.ask("addCurrency litecoin bob-litecoin");
		// alice accepts bitcoin and ethereum and bob accepts bitcoin and litecoin, so the only
		// currency both accept is bitcoin, shown as "[bitcoin]".
		alice.until("[bitcoin]", JOB_MILLIS, "the currencies alice and bob both accept, at alice", "commonCurrencies " + bobEndpoint);

		long sent = Long.parseLong(alice.ask("sent " + bobEndpoint));    // NetworkStatistics.getTx: the packets the peer acknowledged
		String message = alice.ask("post " + conversation + " Counted?");
		// Waits for delivery first, so the second count includes the packets for this message.
		bob.until("true", JOB_MILLIS, "alice's message at bob", "references " + conversation + " " + message);
		assertTrue(Long.parseLong(alice.ask("sent " + bobEndpoint)) > sent, "the packets alice sent to bob are not counted");
	}

	@Test
	@Order(33)
	void aRecoveryProviderGivesBackAPasswordThatLogsTheOwnerIn() throws Exception {
		// The answer is the ID of a conversation that bob receives as a pending invitation titled
		// jumpGate.
		String jumpgate = alice.ask("recoveryProvider " + bobFederation);
		bob.until("jumpGate", JOB_MILLIS, "alice's jumpgate at bob", "pendingConversation " + jumpgate);
		bob.ask("acceptConversation " + jumpgate);
		bob.until("true", JOB_MILLIS, "bob as alice's password recovery provider", "recoveryProviderFor " + aliceFederation);

		String aliceEndpoint = alice.ask("endpoint");
		String invalid = "Invalid recover password supplied";
		String recovered = invalid;
		// The sleep sits in the update clause, so it runs after each failed try. Every round asks
		// alice for a fresh recovery password and has bob validate it, until bob answers something
		// other than the invalid text or JOB_MILLIS passes.
		for (long deadline = System.currentTimeMillis() + JOB_MILLIS; recovered.equals(invalid) && System.currentTimeMillis() < deadline; Thread.sleep(200))
			recovered = bob.ask("validateRecoveryPassword " + aliceEndpoint + " " + alice.ask("generateRecoveryPassword"));    // once alice's beacon is at bob
		// If the loop ended at its deadline, recovered still holds the invalid text, and this
		// assertion fails.
		assertEquals("changePassword", alice.ask("validatePassword " + recovered), "the recovered password does not log alice in");
		// Changes the password after the recovered one has been accepted; the invalid answer to a
		// bogus code below is checked after this.
		alice.ask("changePassword Alice-pass-Kettle-Moon-52");
		assertEquals(invalid, bob.ask("validateRecoveryPassword " + aliceEndpoint + " not-a-code"));
	}

	@Test
	@Order(34)
	void subscribersWhoAreNotRelatedComeToKnowEachOtherAndGetEachOthersMessages() throws Exception {
		// Sets up alice as related to both bob and dave, while bob and dave are not related, and
		// checks this with the assertion two lines below.
		String daveFederation = dave.ask("federation");
		alice.ask("requestRelationship " + dave.ask("signet"));
		dave.until("ok", JOB_MILLIS, "alice's relationship request at dave", "acceptRelationship " + aliceFederation);
		alice.until("true", JOB_MILLIS, "dave's acceptance at alice", "related " + daveFederation);
		// Precondition: the introduction below must be what relates bob and dave.
		assertEquals("false", bob.ask("related " + daveFederation));
		String crag = alice.ask("createConversation " + bobFederation + " crag day");
		bob.until("crag day", JOB_MILLIS, "alice's invitation at bob", "pendingConversation " + crag);
		bob.ask("acceptConversation " + crag);
		alice.until("true", JOB_MILLIS, "bob as subscriber at alice", "subscriber " + crag + " " + bobFederation);
		alice.ask("invite " + crag + " " + daveFederation);    // bob, invited first, learns of dave's acceptance from alice alone
		dave.until("crag day", JOB_MILLIS, "alice's invitation at dave", "pendingConversation " + crag);
		dave.ask("acceptConversation " + crag);
		alice.ask("retitle " + crag + " crag days");    // maybe before dave's acceptance reaches her
		// Polls until the title at dave is the changed one, whether the retitle reached alice
		// before or after dave's acceptance.
		dave.until("crag days", JOB_MILLIS, "alice's title, changed just after his acceptance, at dave", "conversation " + crag);
		// bob learns of dave only through alice, since they are not related.
		bob.until("true", JOB_MILLIS, "dave as subscriber at bob", "subscriber " + crag + " " + daveFederation);
		// the one of the two with the lower FederationID asks for an introduction: a relationship request that the other accepts
		for (long deadline = System.currentTimeMillis() + JOB_MILLIS; bob.ask("related " + daveFederation).equals("false") && System.currentTimeMillis() < deadline; Thread.sleep(200)) {
			bob.ask("acceptRelationship " + daveFederation);
			dave.ask("acceptRelationship " + bobFederation);
		}
		// Messages in both directions show that the new relationship carries traffic.
		String fromBob = bob.ask("post " + crag + " Who brings the rope?");
		dave.until("Who brings the rope?", JOB_MILLIS, "bob's message at dave", "text " + fromBob);
		String fromDave = dave.ask("post " + crag + " I do.");
		bob.until("I do.", JOB_MILLIS, "dave's message at bob", "text " + fromDave);
	}

	@Test
	@Order(40)
	void aPersonFindsTheOtherThroughTheCore() throws Exception {
		// The expected answer is "success" followed by a bracketed list holding only bob's
		// federation ID.
		assertEquals("success [" + bobFederation + "]", alice.ask("lookupSignets bob@example.org"), "bob's Signet did not arrive at alice from the core's lookup of his address");
	}

	@Test
	@Order(50)
	void aRealTimeSessionJoinsBothAndCarriesData() throws Exception {
		// Reuses the order-2 conversation, which alice and bob still share at this point.
		assertEquals("true", alice.ask("startRTS " + conversation), "alice could not start a real time session");
		assertEquals("true", bob.ask("acceptRTS " + conversation), "bob could not join alice's real time session");
		// Participants are named by endpoint; each side waits until it sees the other.
		bob.until("true", JOB_MILLIS, "alice as participant of the real time session at bob", "participant " + conversation + " " + alice.ask("endpoint"));
		alice.until("true", JOB_MILLIS, "bob as participant of the real time session at alice", "participant " + conversation + " " + bob.ask("endpoint"));
		assertEquals("true", alice.ask("sendRTSData " + conversation + " live from the crag"));
		// Polls rtsData until its answer equals the text alice sent.
		bob.until("live from the crag", JOB_MILLIS, "alice's real time data at bob", "rtsData");
	}

	@Test
	@Order(51)
	void anInvitedPersonRejectsARealTimeSession() throws Exception {
		String aliceEndpoint = alice.ask("endpoint");
		String bobEndpoint = bob.ask("endpoint");
		// Both sides leave the session from the order-50 test before alice opens a new one for bob
		// to reject.
		assertEquals("true", bob.ask("leaveRTS " + conversation));
		// Waits until bob no longer lists alice, so his leave has taken effect.
		bob.until("false", JOB_MILLIS, "the end of bob's session", "participant " + conversation + " " + aliceEndpoint);
		assertEquals("true", alice.ask("leaveRTS " + conversation));
		// startRTS is repeated until it succeeds, so a new session starts only once alice's leave
		// allows it.
		alice.until("true", JOB_MILLIS, "alice's new session", "startRTS " + conversation);
		assertEquals("true", bob.ask("rejectRTS " + conversation), "bob could not reject alice's real time session");
		// The rejection is confirmed through alice's log, then through the participant query.
		await("alice", "rtsControl reject " + bobEndpoint, 30);
		assertEquals("false", alice.ask("participant " + conversation + " " + bobEndpoint), "bob, who rejected, is a participant at alice");
	}

	@Test
	@Order(60)
	void aStarTagGrantedByOneReachesTheOther() throws Exception {
		String tagID = alice.ask("grantStarTag " + bobFederation + " climbing partner");
		// The answer joins the tag's text, the word valid and a boolean.
		bob.until("climbing partner valid true", JOB_MILLIS, "alice's star tag, valid, among bob's public tags", "myStarTag " + tagID);
	}

	@Test
	@Order(70)
	void theOwnersChangesReachTheSubscriber() throws Exception {
		alice.ask("retitle " + conversation + " plans for Sunday");
		bob.until("plans for Sunday", JOB_MILLIS, "alice's new title at bob", "conversation " + conversation);
		String message = alice.ask("post " + conversation + " Forget that.");
		bob.until("true", JOB_MILLIS, "alice's second message at bob", "references " + conversation + " " + message);
		// Deletion is checked at bob by the reference falling back to false.
		alice.ask("deleteMessage " + conversation + " " + message);
		bob.until("false", JOB_MILLIS, "the deletion of alice's second message at bob", "references " + conversation + " " + message);
	}

	@Test
	@Order(71)
	void aRelatedPersonRequestsToJoinACommunityAndAPost() throws Exception {
		community = bob.ask("createCommunity Climbing");
		String post = bob.ask("createPost " + community + " First route");
		// Each row holds the request command, the ID it names and the title that alice expects;
		// the community and the post go through the same steps.
		for (String[] request : new String[][]{{"requestToJoinCommunity", community, "Climbing"}, {"requestToJoinPost", post, "First route"}}) {
			alice.ask(request[0] + " " + request[1] + " " + bob.ask("signet"));    // bob's node adds a related person by itself
			// The request arrives at alice as a pending invitation carrying bob's title.
			alice.until(request[2], JOB_MILLIS, "bob's " + request[2] + " at alice", "pendingConversation " + request[1]);
			alice.ask("acceptConversation " + request[1]);
			alice.until(request[2], JOB_MILLIS, "the accepted " + request[2] + " at alice", "conversation " + request[1]);
			// bob polls until alice is listed as a subscriber, which the order-91 test relies on.
			bob.until("true", JOB_MILLIS, "alice as subscriber of " + request[2] + " at bob", "subscriber " + request[1] + " " + aliceFederation);
		}
	}

	@Test
	@Order(72)
	void aPostWithAFileIsPublishedOnTheMcp() throws Exception {
		String post = alice.ask("createPostWithFile " + alice.ask("createCommunity Bouldering") + " Topo");    // the MCP pulls the file from alice through the replicator
		// Polls until the MCP's post summary lookup for the new post answers 1.
		alice.until("1", JOB_MILLIS, "the summary of alice's post with a file on the MCP", "lookupPostSummaries " + post);
	}

	@Test
	@Order(80)
	void aSubscriberLeavesTheConversation() throws Exception {
		// Uses the conversation from order 2 for the last time.
		bob.ask("leaveConversation " + conversation);
		// The conversation command answers none once the conversation is gone.
		bob.until("none", JOB_MILLIS, "the conversation's removal at bob", "conversation " + conversation);
		alice.until("false", JOB_MILLIS, "bob's leaving at alice", "subscriber " + conversation + " " + bobFederation);
	}

	@Test
	@Order(90)
	void anAutonomicPersonAcceptsARelationshipAndAConversationByItself() throws Exception {
		// From here on, carol accepts relationships and invitations by herself, so the test never
		// calls accept at her node.
		carol.ask("decide autonomic");
		String carolFederation = carol.ask("federation");
		alice.ask("requestRelationship " + carol.ask("signet"));
		alice.until("true", JOB_MILLIS, "carol's autonomic acceptance at alice", "related " + carolFederation);
		carol.until("true", JOB_MILLIS, "the relationship with alice at carol", "related " + aliceFederation);
		String invitation = alice.ask("createConversation " + carolFederation + " boulders");
		// There is no pendingConversation step, because carol joins at once.
		carol.until("boulders", JOB_MILLIS, "alice's conversation, joined by itself, at carol", "conversation " + invitation);
		alice.until("true", JOB_MILLIS, "carol as subscriber at alice", "subscriber " + invitation + " " + carolFederation);
	}

	@Test
	@Order(91)
	void aPersonWithoutARelationshipRequestsToJoinACommunity() throws Exception {
		String carolFederation = carol.ask("federation");
		// Precondition: carol reaches bob's community without an existing relationship to him.
		assertEquals("false", carol.ask("related " + bobFederation));
		carol.ask("requestToJoinCommunity " + community + " " + bob.ask("signet"));
		// The join request starts with a relationship request, which bob accepts here.
		bob.until("ok", JOB_MILLIS, "carol's request to join at bob", "acceptRelationship " + carolFederation);
		carol.until("Climbing", JOB_MILLIS, "bob's community, joined by itself, at carol", "conversation " + community);    // carol decides autonomically
		bob.until("true", JOB_MILLIS, "carol as subscriber at bob", "subscriber " + community + " " + carolFederation);
		// alice subscribed to the community in the order-71 test, so she too must learn of carol.
		alice.until("true", JOB_MILLIS, "carol as subscriber at alice, another subscriber", "subscriber " + community + " " + carolFederation);
	}

	@Test
	@Order(92)
	void aThingNamesThePersonThatControlsIt() throws Exception {
		String lampFederation = lamp.ask("federation");
		alice.ask("requestRelationship " + lamp.ask("signet"));
		lamp.until("ok", JOB_MILLIS, "alice's relationship request at lamp", "acceptRelationship " + aliceFederation);
		alice.until("true", JOB_MILLIS, "lamp's acceptance at alice", "related " + lampFederation);
		// The lamp names its controller; alice's node learns of it through their relationship.
		lamp.ask("setControlledBy " + aliceFederation);
		// The answer holds two booleans: both true while the lamp names alice, and both false once
		// it names none.
		alice.until("true true", JOB_MILLIS, "lamp controlled by alice, at alice", "isControlledBy " + lampFederation + " " + aliceFederation);
		lamp.ask("setControlledBy none");
		alice.until("false false", JOB_MILLIS, "lamp controlled by no one, at alice", "isControlledBy " + lampFederation + " " + aliceFederation);
	}

	@Test
	@Order(93)
	void subscribersOfAPostWhoAreNotRelatedGetEachOthersMessages() throws Exception {
		String carolFederation = carol.ask("federation");
		String daveFederation = dave.ask("federation");
		// Precondition: carol and dave share only the post, not a relationship.
		assertEquals("false", carol.ask("related " + daveFederation));
		String post = alice.ask("createPost " + alice.ask("createCommunity Crags") + " North face");
		// the MCP takes up subscribers only of a post it holds, and may handle alice's later payloads before her post
		alice.until("1", JOB_MILLIS, "alice's post on the MCP", "lookupPostSummaries " + post);
		alice.ask("invite " + post + " " + carolFederation);    // carol joins by herself
		alice.ask("invite " + post + " " + daveFederation);
		// dave must accept, while carol, being autonomic, joins without a step.
		dave.until("North face", JOB_MILLIS, "alice's post at dave", "pendingConversation " + post);
		dave.ask("acceptConversation " + post);
		carol.until("North face", JOB_MILLIS, "alice's post, joined by herself, at carol", "conversation " + post);
		alice.until("true", JOB_MILLIS, "carol as subscriber at alice", "subscriber " + post + " " + carolFederation);
		alice.until("true", JOB_MILLIS, "dave as subscriber at alice", "subscriber " + post + " " + daveFederation);
		String fromCarol = carol.ask("post " + post + " Dry today?");
		// The reference is awaited before the text, as in the other message checks.
		dave.until("true", JOB_MILLIS, "carol's message in the post at dave, through the MCP", "references " + post + " " + fromCarol);
		dave.until("Dry today?", JOB_MILLIS, "carol's message at dave", "text " + fromCarol);
		String fromDave = dave.ask("post " + post + " Bone dry.");
		carol.until("true", JOB_MILLIS, "dave's message in the post at carol, through the MCP", "references " + post + " " + fromDave);
		carol.until("Bone dry.", JOB_MILLIS, "dave's message at carol", "text " + fromDave);
	}

	@Test
	@Order(94)
	void subscribersKeepTheirOwnRepliesInAMergedConversationUntilTheyRejectTheNextMerge() throws Exception {
		// Builds a conversation with replies from bob and carol, merges it twice, and checks what
		// each subscriber keeps.
		String old = alice.ask("createConversation " + bobFederation + " to merge");
		bob.until("to merge", JOB_MILLIS, "alice's invitation at bob", "pendingConversation " + old);
		bob.ask("acceptConversation " + old);
		String carolFederation = carol.ask("federation");
		// carol joins by herself, so no accept call is made for her.
		alice.ask("invite " + old + " " + carolFederation);    // carol joins by herself
		alice.until("true", JOB_MILLIS, "bob as subscriber at alice", "subscriber " + old + " " + bobFederation);
		alice.until("true", JOB_MILLIS, "carol as subscriber at alice", "subscriber " + old + " " + carolFederation);
		String message = alice.ask("post " + old + " Which crag?");
		// Each replier waits until alice's message is referenced at their node before replying to
		// it.
		bob.until("true", JOB_MILLIS, "alice's message in the conversation at bob, before the reply to it", "references " + old + " " + message);
		String reply = bob.ask("reply " + old + " " + message + " The north one.");
		carol.until("true", JOB_MILLIS, "alice's message in the conversation at carol, before the reply to it", "references " + old + " " + message);
		String carolReply = carol.ask("reply " + old + " " + message + " The west one.");
		alice.until("true", JOB_MILLIS, "bob's reply as child of her message at alice", "child " + old + " " + message + " " + reply);
		alice.until("true", JOB_MILLIS, "carol's reply as child of her message at alice", "child " + old + " " + message + " " + carolReply);
		// The answer is the ID of the merged conversation that replaces old.
		String merged = alice.ask("merge " + old + " merged");
		bob.until("merged", JOB_MILLIS, "alice's invitation to the merged conversation at bob", "pendingConversation " + merged);
		// The old conversation disappears at bob while the new invitation still waits.
		bob.until("none", JOB_MILLIS, "the deletion of the old conversation at bob, while the invitation waits", "conversation " + old);
		bob.ask("acceptConversation " + merged);
		bob.until("merged", JOB_MILLIS, "the accepted merged conversation at bob", "conversation " + merged);
		// bob's reply survives the merge, and it is a child of alice's message in the merged
		// conversation.
		assertEquals("The north one.", bob.ask("text " + reply), "bob's own reply is gone at bob");
		assertEquals("true", bob.ask("child " + merged + " " + message + " " + reply));
		carol.until("merged", JOB_MILLIS, "the merged conversation, joined by herself, at carol", "conversation " + merged);
		carol.until("none", JOB_MILLIS, "the deletion of the old conversation at carol", "conversation " + old);
		assertEquals("The west one.", carol.ask("text " + carolReply), "carol's own reply is gone at carol");
		alice.until("true", JOB_MILLIS, "bob as subscriber of the merged conversation at alice", "subscriber " + merged + " " + bobFederation);
		// A second merge, which bob rejects this time.
		String mergedAgain = alice.ask("merge " + merged + " merged again");
		bob.until("merged again", JOB_MILLIS, "alice's invitation to the merged again conversation at bob", "pendingConversation " + mergedAgain);
		bob.until("none", JOB_MILLIS, "the deletion of the merged conversation at bob", "conversation " + merged);
		bob.ask("rejectConversation " + mergedAgain);
		// Once bob rejects, no conversation he holds references his reply, and its text lookup
		// falls to none.
		bob.until("none", JOB_MILLIS, "bob's reply, which no conversation he holds references once he rejects the invitation, collected at bob", "text " + reply);
	}

	@Test
	@Order(95)
	void aRevokedPersonLearnsOfTheRevokeThroughTheCore() throws Exception {
		String carolFederation = carol.ask("federation");
		// Only the revoke is sent; carol's side learns of it without any command at her node.
		alice.ask("revokeRelationship " + carolFederation);
		alice.until("false", JOB_MILLIS, "the revoke at alice", "related " + carolFederation);
		carol.until("false", JOB_MILLIS, "alice's revoke at carol", "related " + aliceFederation);
	}

	@Test
	@Order(96)
	void aPersonsSecondDeviceJoinsTheFederation() throws Exception {
		// Uses user alice, so it gets alice's address, password and evs file, but its own name,
		// home folder, log and base port 42620.
		Peer alice2 = new Peer("alice2", "alice", "human", 42620, "Alice-pass-Kettle-Moon-42");
		await("alice2", "PeerNode: running", 60);
		// Polls until the second device reports the same federation ID as alice.
		alice2.until(aliceFederation, JOB_MILLIS, "alice's federation at her second device", "federation");
		// only this much: on one machine both devices publish the same addresses, and ConnectionAgent.purgeDuplicateEndpointsOf may take alice for a stale copy of alice2
		alice.until("true", JOB_MILLIS, "the second device among alice's federation members", "member " + alice2.ask("endpoint"));
		// logged out, with its listeners still registered, the device shuts down when its input ends
		alice2.ask("logout");
		// Closing standard input is what ends the device, as the comment above states; the exit
		// value must then be 0.
		alice2.in.close();
		assertTrue(alice2.process.waitFor(30, TimeUnit.SECONDS), "alice2 did not shut down after a logout (see " + logs + ")");
		assertEquals(0, alice2.process.exitValue(), "alice2's shutdown failed after a logout (see " + logs + ")");
	}

	@Test
	@Order(990)
	void aThingAndAPersonZeroizeAndAreWiped() throws Exception {
		// Both are sent with println rather than ask, because the nodes exit instead of answering.
		lamp.in.println("0 zeroize");
		carol.in.println("0 zeroize Carol-pass-Kettle-Moon-44");    // the login form
		// A zeroized node must exit with status 1 and leave no home folder; these processes stay
		// in children, so stopNodes finds them already ended.
		for (Peer peer : List.of(lamp, carol)) {
			assertTrue(peer.process.waitFor(60, TimeUnit.SECONDS), peer.name + "'s zeroization did not finish (see " + logs + ")");
			assertEquals(1, peer.process.exitValue(), peer.name + "'s node did not exit through its adapter's exit()");
			assertFalse(Files.exists(homes.resolve(peer.name)), peer.name + "'s home folder is still there: a new start would find the node initialized");
		}
	}

	/** A person's node (or another role) that PeerNode runs, driven through its standard input. */
	private static final class Peer {
		/**
		 * Also names the log file and the reader thread.
		 */
		final String name;
		final Process process;
		/**
		 * Autoflush, so each command reaches the child as soon as println returns.
		 */
		final PrintWriter in;
		/**
		 * Filled by the reader thread in start with the child's lines that begin with "=", and
		 * drained by ask.
		 */
		final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
		/**
		 * Sequence number of the last command; it is raised only inside the synchronized ask, so
		 * each command gets a distinct number.
		 */
		int count;

		Peer(String name, String role, int basePort, String password) throws IOException {
			// A device named like its user, as for every peer except alice2.
			this(name, name, role, basePort, password);
		}

		/** A device of the person whose address is user@example.org. */
		Peer(String name, String user, String role, int basePort, String password) throws IOException {
			this.name = name;
			// Arguments: the home folder, the base port, the core host, the password, the user's
			// address, and the user's file in the evs folder that the core was also given.
			process = start(name, List.of(java(), "-DlogLevel=FINE", "-Drole=" + role, "-cp", classPath(), PeerNode.class.getName(), homes.resolve(name).toString(), String.valueOf(basePort), CORE_URL,
					password, user + "@example.org", homes.resolve("evs").resolve(user + "@example.org.json").toString()), answers);
			in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
		}

		/** Sends a command and returns its answer. */
		synchronized String ask(String command) throws InterruptedException {
			// Numbering lets ask match an answer to its own command even when the queue holds late
			// answers to earlier ones.
			int n = ++count;
			in.println(n + " " + command);
			// Each single ask has 20 s in all; the poll gets the time that remains.
			long deadline = System.currentTimeMillis() + 20_000;
			// Lines with another number are dropped; for example, while waiting for answer 7, a
			// late "=6 ..." line is consumed and ignored.
			for (String line; (line = answers.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
				if (line.startsWith("=" + n + " ")) {
					// Removes the "=N " prefix, so "=7 true" yields "true".
					String answer = line.substring(line.indexOf(' ') + 1);
					// A child's answer that starts with "error " fails the test at once, naming
					// the command.
					assertFalse(answer.startsWith("error "), name + " failed at " + command + ": " + answer);
					return answer;
				}
			// fail always throws; the return only satisfies the compiler.
			return fail(name + " did not answer " + command + " (see " + logs + ")");
		}

		/** Repeats a command until its answer is expected, or fails naming what did not arrive. */
		void until(String expected, long millis, String what, String command) throws InterruptedException {
			// Asks at least once, even for a zero millis; the last ask may run up to its own 20 s
			// past the deadline.
			long deadline = System.currentTimeMillis() + millis;
			String answer;
			while (!(answer = ask(command)).equals(expected) && System.currentTimeMillis() < deadline)
				Thread.sleep(200);
			// After the deadline, the last answer is compared once more, so the failure message
			// shows what the node actually said.
			assertEquals(expected, answer, what + " did not arrive within " + millis / 1000 + " s (see " + logs + ")");
		}
	}

	/**
	 * The java launcher of the JVM that runs the test, so the children run on the same Java.
	 */
	private static String java() {
		return Path.of(System.getProperty("java.home"), "bin", "java").toString();
	}

	/**
	 * The test's class path, so children find the project's classes, including PeerNode.
	 */
	private static String classPath() {
		return System.getProperty("java.class.path");
	}

	/** Starts a child whose standard output and error go to LOGS/name.log, its answer lines ("=N ...") also to answers unless null. */
	private static Process start(String name, List<String> command, BlockingQueue<String> answers) throws IOException {
		// Every child runs in homes, with standard error merged into standard output, so one
		// reader sees both.
		Process process = new ProcessBuilder(command).directory(homes.toFile()).redirectErrorStream(true).start();
		// Registers the hook only once, with the first child; it force-kills all children if the
		// JVM exits without reaching stopNodes.
		if (children.isEmpty())
			Runtime.getRuntime().addShutdownHook(new Thread(() -> children.forEach(Process::destroyForcibly)));
		children.add(process);
		// Creates or truncates name.log before the child writes anything, so await always finds
		// the file.
		Writer log = Files.newBufferedWriter(logs.resolve(name + ".log"));
		// A reader per child drains its output continuously, so the child never blocks on a full
		// pipe.
		Thread reader = new Thread(() -> {
			// The log is closed when the child's output ends.
			try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)); log) {
				for (String line; (line = out.readLine()) != null; ) {
					log.write(line + "\n");
					// Flushes every line so that await, reading the file from another thread, sees
					// it at once.
					log.flush();
					// Only lines starting with "=" go to the queue; all lines go to the log.
					if (answers != null && line.startsWith("="))
						answers.add(line);
				}
			} catch (Exception ignored) {
			}
		}, "MultiNodeTest " + name);
		// Daemon, so a reader blocked on a live child never keeps the JVM alive.
		reader.setDaemon(true);
		reader.start();
		return process;
	}

	private static void await(String name, String text, int seconds) throws Exception {
		Path log = logs.resolve(name + ".log");
		// Reads the whole log ten times a second; for 60 seconds that is up to 600 reads before
		// failing.
		for (int i = 0; i < seconds * 10; i++) {
			if (Files.readString(log).contains(text))
				return;
			Thread.sleep(100);
		}
		// The message names the log file to inspect.
		fail(name + ": no \"" + text + "\" within " + seconds + " s in " + log);
	}

	private static void delete(Path path) throws IOException {
		// The null check covers a startNodes that failed before homes was set.
		if (path != null && Files.exists(path))
			try (Stream<Path> paths = Files.walk(path)) {
				// Reverse order visits files before their folders, so each folder is empty when
				// its turn comes; a delete that fails is ignored.
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
	}
}
