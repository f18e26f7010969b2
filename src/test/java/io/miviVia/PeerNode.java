/*
 * Drives one MiviVia instance from a separate process through lines of text. main configures the
 * instance from its arguments, asks for e-mail validation and waits for the signed-address file,
 * which it needs to initialize. It then registers listeners, goes online and loops over standard
 * input, handing each command to answer, which maps the command word to one MiviVia call and turns
 * the result into text. Two static fields carry state from listener callbacks to commands:
 * relationshipRequests keeps relationship requests until acceptRelationship takes them, and
 * rtsData keeps the last real-time data received from someone else. Event lines starting with
 * "PeerNode:" share standard output with the "=N" replies.
 */
package io.miviVia;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.content.ContentDescriptor;
import io.miviVia.content.FileType;
import io.miviVia.content.HyperContent;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationChangeListener;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.ConversationType;
import io.miviVia.conversation.RTSControl;
import io.miviVia.conversation.RTSRejectReason;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFeature;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONObject;
import io.miviVia.message.Message;
import io.miviVia.message.MessageChangeListener;
import io.miviVia.message.MessageID;
import io.miviVia.networking.Constants;
import io.miviVia.networking.NavigatorPolicy;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.networking.TransactionID;
import io.miviVia.salutation.SalutationListener;
import io.miviVia.security.SecurityManager;
import io.miviVia.subscription.CurrencyType;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagID;
import io.miviVia.vortex.agents.DecisionPolicy;
import io.miviVia.vortex.lookupService.FieldType;
import io.miviVia.vortex.lookupService.LookupResult;
import io.miviVia.vortex.lookupService.Projection;
import io.miviVia.vortex.lookupService.ProjectionEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * A person's node for MultiNodeTest, run as a child process: it initializes through the Email Validation Service stand-in
 * as ExampleNode does, then answers each line "N command args" of its standard input with "=N result" on its standard output.
 * <p>
 * Arguments: home basePort coreURL password emailAddress signedEmailAddressFile; the system property role names another EndpointType.
 */
public final class PeerNode {
	/**
	 * Keyed by the requester's federation; each value holds the Endpoint, ConversationID and
	 * TransactionID in that order, cast back in acceptRelationship. A later request from the same
	 * federation replaces the earlier one.
	 */
	private static final Map<FederationID, Object[]> relationshipRequests = new ConcurrentHashMap<>();
	/**
	 * "none" until the first non-empty data arrives; volatile because a listener callback writes
	 * it while the command loop reads it.
	 */
	private static volatile String rtsData = "none";

	public static void main(String[] args) throws Exception {
		final File home = new File(args[0]);
		final int basePort = Integer.parseInt(args[1]);
		final String coreURL = args[2];
		final MiviVia miviVia = MiviVia.getInstance(new OSAdapter() {
			public File getUserHome() { return home; }
			// Read on each call; a role name that is not an EndpointType constant makes valueOf
			// throw IllegalArgumentException.
			public EndpointType getEndpointType() { return EndpointType.valueOf(System.getProperty("role", "human")); }
			public int getBasePort() { return basePort; }
			public String getCoreURL() { return coreURL; }
			public List<EndpointFeature> getEndpointFeatures() { return new ArrayList<>(); }
			public void mandatorySoftwareUpdateRequired() { System.out.println("PeerNode: mandatory software update required"); }
			// Status 1, unlike the 0 at the normal end of main.
			public void exit() { System.exit(1); }
			public void reValidateEmail(List<String> oldEmailAddresses) { }
		});
		// Level.parse takes a level name such as INFO or FINE, or a number, and throws for
		// anything else.
		miviVia.setLogLevel(Level.parse(System.getProperty("logLevel", "INFO")));
		final File signedEmailAddressFile = new File(args[5]);
		// Deleting the file before the request means the wait loop below can only end on a file
		// written after it.
		signedEmailAddressFile.delete();    // another device of the address may have left one
		// A false return means no validation request went out, so there is nothing to wait for.
		if (!miviVia.sendEmailValidationRequest(coreURL, "PeerNode", new HashMap<>(), args[4], System.currentTimeMillis(), Locale.getDefault()))
			throw new IllegalStateException("no Email Validation Service answers at " + coreURL);
		// Checks every 100 ms and gives up at i == 300, about 30 seconds.
		for (int i = 0; !signedEmailAddressFile.exists(); i++) {
			if (i == 300)
				throw new IllegalStateException("the signed e-mail address did not arrive in " + signedEmailAddressFile);
			Thread.sleep(100);
		}
		// Password from args[3], the home directory's own name (for /tmp/alice, alice), and the
		// signed address parsed from the file's JSON.
		miviVia.initialize(args[3], home.getName(), SignedEmailAddress.fromJSON(new JSONObject(Files.readString(signedEmailAddressFile.toPath()))), null);
		// The "decide" command can change this policy later.
		miviVia.setConversationDecisionPolicy(DecisionPolicy.user);
		miviVia.addSalutationListener(new SalutationListener() {
			public void requestRelationship(Endpoint endpoint, ConversationID conversationID, TransactionID requestID) {
				// Only recorded here; the relationship is accepted when the "acceptRelationship"
				// command names this federation.
				relationshipRequests.put(endpoint.getFederationID(), new Object[]{endpoint, conversationID, requestID});
			}
			public void requestToJoinFederation(Endpoint caller, TransactionID transactionID) { }
			public void receiveSignet(String federationName, String replicatorEndpointID, Signet salutation) { }
			public void requestIntroduction(Endpoint newCounterParty, List<Endpoint> peerList, List<FederationID> federationIDs) { }
		});
		miviVia.addConversationChangeListener(new ConversationChangeListener() {
			public void conversationChanged(Conversation conversation, ChangeType changeType, ChangeTarget changeTarget, List<MessageID> messageIDs) {
				System.out.println("PeerNode: conversation " + changeType + " " + changeTarget + " " + conversation.getConversationID() + " " + messageIDs);
			}
			public void conversationDeleted(Conversation conversation, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) { }
			public void conversationOutcasted(ConversationID conversationID, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) { }
		});
		miviVia.addMessageChangeListener(new MessageChangeListener() {
			public void messageChanged(Message message, ChangeType changeType, ChangeTarget changeTarget) {
				byte[] data = message.isRTSData() && !message.getMessageID().getOwner().equals(miviVia.getMyFederationID()) ? message.extractRTSData() : null;
				if (data != null && data.length > 0)
					rtsData = new String(data, StandardCharsets.UTF_8);
				RTSControl control = message.isRTSControl() ? message.extractRTSControl() : null;
				System.out.println("PeerNode: message " + changeType + " " + changeTarget + " " + message.getMessageID() + (control != null ? " rtsControl " + control.rtsControlCommand + " " + control.endpointID : ""));
			}
			public void messageDeleted(Message message, MessageID messageID, ChangeTarget changeTarget) {
				System.out.println("PeerNode: message deleted " + changeTarget + " " + messageID);
			}
		}, null);
		// Going online only after the listeners are registered, so requests and messages that
		// arrive once online are recorded.
		miviVia.setNavigatorPolicy(NavigatorPolicy.unrestricted);
		// Printed only after setup has finished, so standard output shows when the command loop is
		// about to start.
		System.out.println("PeerNode: running");

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			// At most three parts, id, command and the rest, so arguments keep their spaces: "7
			// post c1 hello world" gives 7, post and "c1 hello world".
			String[] words = line.split(" ", 3);
			String result;
			try {
				// A line with no space has no words[1]; the exception is caught below like any
				// other.
				result = answer(miviVia, words[1], words.length > 2 ? words[2] : "");
			} catch (Exception e) {
				// Any failure becomes an "error" reply, so one bad command does not end the loop
				// and the caller still gets its numbered answer.
				result = "error " + e;
			}
			// Echoes the line's id, for example "=7 ok", so the caller can match replies to
			// commands.
			System.out.println("=" + words[0] + " " + result);
		}
		// Reached when standard input ends.
		miviVia.shutdown();
		System.exit(0);
	}

	/** The core's answer to a lookup, or null. */
	private static Payload lookup(MiviVia miviVia, ProjectionEntry entry) throws Exception {
		// Turns the callback into a blocking result: ack completes the future with the payload,
		// nak with null. If neither comes within 15 seconds, get throws TimeoutException, which
		// the command loop reports as an error.
		CompletableFuture<Payload> reply = new CompletableFuture<>();
		miviVia.lookup(new Projection().addProjectionEntry(entry), new ReplyHandler() {
			public void ack(Payload payload) { reply.complete(payload); }
			public void nak() { reply.complete(null); }
		}, 10_000);
		return reply.get(15, TimeUnit.SECONDS);
	}

	private static String answer(MiviVia miviVia, String command, String arguments) throws Exception {
		// Up to three words; commands whose last argument may hold spaces take
		// arguments.substring(a[0].length() + 1) instead, so "c1 hello world" gives "hello world".
		// With a single word, that substring throws and the reply is an error.
		String[] a = arguments.split(" ", 3);
		switch (command) {
			case "signet":
				return miviVia.getMySignet().toJSON().toString();
			case "federation":
				return miviVia.getMyFederationID().toString();
			case "replicatorConnected":
				return String.valueOf(miviVia.isReplicatorConnected());
			case "requestRelationship":
				miviVia.requestRelationship(List.of(Signet.fromJSON(new JSONObject(arguments))));
				return "ok";
			case "acceptRelationship": {
				// Removal makes each stored request acceptable once; "none" means no request from
				// that federation is held.
				Object[] request = relationshipRequests.remove(FederationID.fromString(arguments));
				if (request == null)
					return "none";
				miviVia.acceptRelationship((Endpoint) request[0], (ConversationID) request[1], (TransactionID) request[2]);
				return "ok";
			}
			case "related":
				return String.valueOf(miviVia.doIHaveARelationshipWith(FederationID.fromString(arguments)));
			case "createConversation":    // subscriber title
				// The title is everything after the first word, and the first word names the
				// single subscriber.
				return miviVia.createConversation(arguments.substring(a[0].length() + 1), null, null, ConversationType.messaging, List.of(FederationID.fromString(a[0]))).getConversationID().toString();
			case "createCommunity":
				return miviVia.createCommunity(arguments, null, true, false).getConversationID().toString();
			case "createPost":    // community title
				return miviVia.createPost(arguments.substring(a[0].length() + 1), ConversationID.fromString(a[0]), null, true, false, false, null, null).getConversationID().toString();
			case "createPostWithFile":    // community title: with a file of two chunks
				// CHUNK_SIZE + 500 zero bytes: one full chunk plus 500 bytes, hence two chunks.
				List<ContentDescriptor> file = List.of(new ContentDescriptor("topo.jpg", FileType.jpeg, new byte[Constants.CHUNK_SIZE + 500]));
				return miviVia.createPost(arguments.substring(a[0].length() + 1), ConversationID.fromString(a[0]), null, true, false, false, file, null).getConversationID().toString();
			case "requestToJoinCommunity":    // community signet
				// The first word is the community ID and the rest is the signet JSON, which may
				// contain spaces.
				miviVia.requestToJoinCommunity(Signet.fromJSON(new JSONObject(arguments.substring(a[0].length() + 1))), ConversationID.fromString(a[0]));
				return "ok";
			case "requestToJoinPost":    // post signet
				miviVia.requestToJoinPost(Signet.fromJSON(new JSONObject(arguments.substring(a[0].length() + 1))), ConversationID.fromString(a[0]));
				return "ok";
			case "pendingConversation": {
				Conversation conversation = miviVia.getPendingConversation(ConversationID.fromString(arguments));
				return conversation == null ? "none" : conversation.getTitle();
			}
			case "invite":    // conversation federation
				miviVia.inviteSubscribersToConversation(ConversationID.fromString(a[0]), List.of(FederationID.fromString(a[1])));
				return "ok";
			case "merge":    // conversation title: merged into a new one, the old one deleted
				return miviVia.mergeConversations(arguments.substring(a[0].length() + 1), null, null, ConversationType.messaging, List.of(ConversationID.fromString(a[0])), false).getConversationID().toString();
			case "acceptConversation":
				miviVia.acceptConversation(miviVia.getPendingConversation(ConversationID.fromString(arguments)));
				return "ok";
			case "rejectConversation":
				miviVia.rejectConversation(miviVia.getPendingConversation(ConversationID.fromString(arguments)));
				return "ok";
			case "conversation": {
				Conversation conversation = miviVia.getConversation(ConversationID.fromString(arguments));
				return conversation == null ? "none" : conversation.getTitle();
			}
			case "subscriber":    // conversation federation
				return String.valueOf(miviVia.isSubscriber(ConversationID.fromString(a[0]), FederationID.fromString(a[1])));
			case "post":    // conversation text
				return miviVia.createMessage(ConversationID.fromString(a[0]), new HyperContent(arguments.substring(a[0].length() + 1))).getMessageID().toString();
			case "reply":    // conversation parent text
				// Split into three words, a[2] keeps the rest of the line, so the reply text may
				// contain spaces.
				return miviVia.createMessage(ConversationID.fromString(a[0]), new HyperContent(a[2]), MessageID.fromString(a[1])).getMessageID().toString();
			case "text": {
				Message message = miviVia.getMessage(MessageID.fromString(arguments));
				return message == null ? "none" : message.extractTextFromMessage();
			}
			case "view":
				miviVia.addViewedByMe(MessageID.fromString(arguments));
				return "ok";
			case "unview":
				miviVia.deleteViewedByMe(MessageID.fromString(arguments));
				return "ok";
			case "viewedBy":
				return miviVia.getViewedByList(MessageID.fromString(arguments)).toString();
			case "child":    // conversation parent child
				// True if the third ID is among the children of the second in that conversation.
				return String.valueOf(miviVia.getChildrenOf(ConversationID.fromString(a[0]), MessageID.fromString(a[1])).contains(MessageID.fromString(a[2])));
			case "lookupSignets": {    // e-mail address: the FederationIDs of the Signets the core finds for it
				// Matches on the hashed e-mail address, not the plain text, and asks only for the
				// signet field.
				Payload payload = lookup(miviVia, new ProjectionEntry().setApplicationDefinedTag("signets")
						.addMatchAnyField(FieldType.email, List.of(SecurityManager.getInstance().hashEmailAddress(arguments))).addReturnField(FieldType.signet));
				if (payload == null)
					return "nak";
				List<FederationID> federationIDs = new ArrayList<>();
				// Results without a signet field add nothing; the reply is the status followed by
				// the list, for example "<status> [fedA, fedB]".
				for (LookupResult lookupResult : payload.getLookupResults().lookupResults)
					lookupResult.returnValues.getOrDefault(FieldType.signet, List.of()).forEach(value -> federationIDs.add(LookupResult.toSignetValue(value).getFederationID()));
				return payload.getLookupResults().lookupResultsStatus + " " + federationIDs;
			}
			case "lookupPostSummaries": {    // post: how many summaries of it the core finds
				Payload payload = lookup(miviVia, new ProjectionEntry().setApplicationDefinedTag("summaries")
						.addMatchAnyField(FieldType.postSummaryID, List.of(arguments)).addReturnField(FieldType.postSummary));
				// Sums the postSummary values over all results: two results with one and two
				// summaries give "3".
				return payload == null ? "nak" : String.valueOf(payload.getLookupResults().lookupResults.stream().mapToInt(result -> result.returnValues.getOrDefault(FieldType.postSummary, List.of()).size()).sum());
			}
			case "member":    // endpoint: a member of my federation
				// Compares ID strings, so the argument must match EndpointID.toString exactly.
				return String.valueOf(miviVia.getFederationMembers(miviVia.getMyFederationID()).stream().anyMatch(member -> member.getEndpointID().toString().equals(arguments)));
			case "connected":    // endpoint
				return String.valueOf(miviVia.getActiveConnections().contains(EndpointID.fromString(arguments)));
			case "addCurrency":    // currency address
				miviVia.addCurrency(CurrencyType.valueOf(a[0]), a[1]);
				return "ok";
			case "commonCurrencies":    // endpoint
				return String.valueOf(miviVia.getCommonCurrenciesWith(miviVia.getEndpoint(EndpointID.fromString(arguments))));
			case "sent":    // endpoint: the packets sent to it
				return String.valueOf(miviVia.getNetworkStatistics(EndpointID.fromString(arguments)).getTx());
			case "recoveryProvider":    // federation: names it my password recovery provider, answers my jumpgate
				miviVia.putMyPasswordRecoveryProvider(FederationID.fromString(arguments));
				return miviVia.getConversationIDsOwnedBy(miviVia.getMyFederationID()).stream().filter(id -> miviVia.getConversation(id).getConversationType() == ConversationType.jumpGate).findFirst().orElseThrow().toString();
			case "recoveryProviderFor":    // federation
				return String.valueOf(miviVia.amIAPasswordRecoveryProviderFor(FederationID.fromString(arguments)));
			case "generateRecoveryPassword":
				return miviVia.generateRecoveryPassword();
			case "validateRecoveryPassword":    // endpoint code
				return miviVia.validateRecoveryPassword(EndpointID.fromString(a[0]), a[1]);
			case "validatePassword":
				return miviVia.validatePassword(arguments).name();
			case "changePassword":
				miviVia.changePassword(arguments);
				return "ok";
			case "endpoint":
				return miviVia.getMyEndpointID().toString();
			case "startRTS":
				return String.valueOf(miviVia.startRTS(ConversationID.fromString(arguments)));
			case "acceptRTS":
				return String.valueOf(miviVia.acceptRTS(ConversationID.fromString(arguments)));
			case "leaveRTS":
				return String.valueOf(miviVia.leaveRTS(ConversationID.fromString(arguments)));
			case "rejectRTS":
				// The reject reason is always busy.
				return String.valueOf(miviVia.rejectRTS(ConversationID.fromString(arguments), RTSRejectReason.busy));
			case "participant":    // conversation endpoint
				return String.valueOf(miviVia.getParticipants(ConversationID.fromString(a[0])).contains(EndpointID.fromString(a[1])));
			case "sendRTSData":    // conversation text
				// The text after the conversation ID is sent as UTF-8 bytes, the same charset the
				// message listener decodes with.
				return String.valueOf(miviVia.sendRTSData(ConversationID.fromString(a[0]), arguments.substring(a[0].length() + 1).getBytes(StandardCharsets.UTF_8)));
			case "rtsData":
				return rtsData;
			case "grantStarTag": {    // federation name
				FederationID holder = FederationID.fromString(a[0]);
				// A fresh random tag ID, with the name taken from everything after the holder's
				// federation ID; the reply returns the ID so "myStarTag" can look the tag up.
				Tag tag = Tag.starTag(TagID.fromString(UUID.randomUUID().toString()), arguments.substring(a[0].length() + 1), holder, null);
				miviVia.addTag(tag, holder);
				return tag.tagID.toString();
			}
			case "myStarTag":    // tagID: its name and whether its signature holds for me
				// Scans my public tags; the reply is "name valid true", "name valid false" or
				// "none".
				for (Tag tag : miviVia.getMyPublicTags())
					if (tag.tagID.toString().equals(arguments))
						return tag.tagName + " valid " + miviVia.isStarTagValid(tag, miviVia.getMyFederationID());
				return "none";
			case "retitle":    // conversation title
				miviVia.putConversationTitle(ConversationID.fromString(a[0]), arguments.substring(a[0].length() + 1));
				return "ok";
			case "deleteMessage":    // conversation message
				miviVia.deleteMessageFromConversation(ConversationID.fromString(a[0]), MessageID.fromString(a[1]));
				return "ok";
			case "references":    // conversation message
				return String.valueOf(miviVia.referencesMessage(ConversationID.fromString(a[0]), MessageID.fromString(a[1])));
			case "leaveConversation":
				miviVia.leaveConversation(ConversationID.fromString(arguments));
				return "ok";
			case "logout":
				miviVia.logout();
				return "ok";
			case "zeroize":    // [password]: zeroizes now, or at a login of the form "password zeroizerPassword"
				// Sets and enables the zeroizer password on every call. Empty arguments zeroize at
				// once; otherwise the node logs out and validates "password wipe-it-all", so
				// "secret" becomes "secret wipe-it-all". "not wiped" is the reply only when these
				// calls return.
				miviVia.setZeroizerPassword("wipe-it-all");
				miviVia.setZeroizerPasswordEnabled(true);
				if (arguments.isEmpty())
					miviVia.zeroize("wipe-it-all");
				else {
					miviVia.logout();
					miviVia.validatePassword(arguments + " wipe-it-all");
				}
				return "not wiped";
			case "setControlledBy":    // federation, or none
				// "none" clears the controller by passing null.
				miviVia.setControlledBy(arguments.equals("none") ? null : FederationID.fromString(arguments));
				return "ok";
			case "isControlledBy":    // thing controller: whether the thing is controlled by me, and by the controller
				return miviVia.isControlledByMe(FederationID.fromString(a[0])) + " " + miviVia.isControlledBy(FederationID.fromString(a[0]), FederationID.fromString(a[1]));
			case "revokeRelationship":
				miviVia.revokeRelationship(FederationID.fromString(arguments), false);
				return "ok";
			case "decide":    // DecisionPolicy for relationships and conversations
				// One DecisionPolicy name sets both policies; an unknown name makes valueOf throw,
				// so the reply is an error.
				miviVia.setConnectionDecisionPolicy(DecisionPolicy.valueOf(arguments));
				miviVia.setConversationDecisionPolicy(DecisionPolicy.valueOf(arguments));
				return "ok";
			default:
				// Unknown commands still get a numbered reply rather than an exception.
				return "unknown command " + command;
		}
	}
}
