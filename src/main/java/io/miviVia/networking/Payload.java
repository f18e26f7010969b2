/*
 * Represents one networked command as a flat record: a Command value plus many optional typed
 * fields, and each static factory fills only the fields its command needs. Every factory builds
 * through the private constructor and sets command. Some factories also attach a fresh
 * TransactionID or a payloadPriority other than the default 2. toJSON writes fields under
 * one-character keys, and fromJSON reads them back key by key, so a receiver gets the same fields
 * through the getters. Some payloads carry other payloads or results as JSON text in
 * stringByteArray, which getPayloads, getPayloadValue and getLookupResults parse again.
 */
package io.miviVia.networking;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.RemoteCommandResult;
import io.miviVia.common.Vote;
import io.miviVia.content.EmailDescriptor;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.content.RootChunkID;
import io.miviVia.content.WebHookDescriptor;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MediaMarker;
import io.miviVia.message.Message;
import io.miviVia.message.MessageID;
import io.miviVia.notification.Notification;
import io.miviVia.subscription.EndpointInformation;
import io.miviVia.subscription.FederationInformation;
import io.miviVia.subscription.TokenType;
import io.miviVia.subscription.TrustedTagMember;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagID;
import io.miviVia.tag.TagTarget;
import io.miviVia.thing.ActuatorCommand;
import io.miviVia.thing.ActuatorType;
import io.miviVia.thing.SensorSpec;
import io.miviVia.vortex.agents.DatabaseState;
import io.miviVia.vortex.agents.DatabaseVersionContainer;
import io.miviVia.vortex.agents.Reason;
import io.miviVia.vortex.lookupService.LookupResults;
import io.miviVia.vortex.lookupService.Projection;
import io.miviVia.vortex.sentinel.GTSInput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Final, with a private constructor, so every instance comes from one of the static factories
 * below or from fromJSON. The meaning of the shared fields (longValue, booleanValue, endpointID,
 * stringByteArray) depends on the command that set them.
 */
public final class Payload {
	
	//These are used like a type declaration, each JSONObject key maps to the contained value directly
	private static final String TAG = "b";
	/**
	 * Each constant is the key for one field in the JSON that toJSON writes and fromJSON reads.
	 * The two methods must use the same constant for a field, and no two constants may share a
	 * letter, or fromJSON would send a value to the wrong case of its switch.
	 */
	private static final String MESSAGE_ID = "c";
	private static final String CONTENT = "d";
	private static final String CONVERSATION_ID = "e";
	private static final String ENDPOINT_ID = "f";
	private static final String SIGNET = "g";
	/**
	 * Package-private rather than private, so other classes in this package can read the command
	 * key straight from raw JSON without building a Payload.
	 */
	static final String COMMAND = "h";
	private static final String	ENDPOINT = "i";
	private static final String ENDPOINT_IDS = "j";
	private static final String	ENDPOINTS = "k";
	private static final String MESSAGE = "l";
	private static final String MESSAGE_IDS = "m";
	private static final String CONVERSATION = "o";
	private static final String CONVERSATION_IDS = "p";
	private static final String CONVERSATIONS = "q";
	private static final String SIGNETS = "s";
	private static final String	ACTUATOR_COMMAND = "v";
	private static final String CHANGE_TARGET = "w";
	private static final String ENDPOINT_NAME = "x";
	private static final String BOOLEAN_VALUE = "y";
	private static final String PROJECTION = "z";
	private static final String SECURE_FILE = "0";
	private static final String STRING_VALUE = "1";
	private static final String SUBSCRIBER_ENTRY = "2";
	private static final String TRANSACTION_ID = "3";
	private static final String ORIGIN_ID = "5";
	private static final String LOOKUP_RESULTS = "6";
	private static final String DATABASE_STATE = "7";
	private static final String LONG_VALUE = "8";
	private static final String FEDERATION_ID = "9";
	private static final String FEDERATION_IDS = "-";
	private static final String ASSISTANCE_TYPE = "+";
	private static final String DATABASE_VERSION_CONTAINER = "$";
	private static final String VOTE = "B";
	private static final String FRAGMENT_INFORMATION = "C";
	private static final String FLOW_ID = "D";
	private static final String LONG_VALUE_2 = "E";
	private static final String ROOT_CHUNK = "F";
	private static final String MEDIA_MARKER = "G";
	private static final String ROOT_CHUNK_ID = "H";
	private static final String NOTIFICATION = "I";
	private static final String ACTUATOR_TYPE = "J";
	private static final String FEDERATION_INFORMATION = "K";
	private static final String ENDPOINT_INFORMATION = "L";
	private static final String TOKENS = "M";
	/**
	 * toJSON writes this key only when the priority differs from the default 2, so fromJSON leaves
	 * the default in place when the key is missing.
	 */
	private static final String PAYLOAD_PRIORITY = "N";
	private static final String TAG_TARGET = "O";
	private static final String REASON = "P";
	private static final String TRUSTED_TAG_MEMBER = "Q";
	private static final String SIGNETS_OFFLINE = "R";
	private static final String GTS_INPUTS = "S";
	private static final String SENSOR_SPEC = "T";
	private static final String TAG_ID = "U";
	private static final String LONG_VALUE_3 = "V";
	private static final String EMAIL_DESCRIPTOR = "W";
	private static final String WEB_HOOK_DESCRIPTOR = "X";
	private static final String REMOTE_COMMAND_RESULT = "Y";

	/**
	 * Boxed so that "not set" stays distinct from false. Its meaning depends on the command: the
	 * outcast flag, zombie, reply status, asModerators or the invite flag. getBooleanValue turns
	 * null into false.
	 */
	private Boolean				booleanValue;
	/**
	 * Holds a different quantity per command: a timestamp for most commands, the total size for
	 * payloadBundle, the priority for setCommandedValue and removeCommandedValue, the version for
	 * setDatabaseVersion, and the previous time for setMarkers. getLongValue turns null into 0.
	 */
	private Long				longValue;
	/**
	 * Second number, used as currentTime by setMarkers, as totalBytes by updateTransferStatus, and
	 * as the timestamp by setCommandedValue and removeCommandedValue.
	 */
	private Long 				longValue2;
	/**
	 * Third number, set only by updateTransferStatus to the count of transferred files.
	 */
	private Long 				longValue3;
	/**
	 * Shared byte slot. Depending on the command it holds JSON text (helper, payloadBundle,
	 * replicatePayload, fastLookupResults), an email address, a command line, a ping message or a
	 * raw payload fragment. Text goes in with String.getBytes() and comes out with new
	 * String(bytes), both in the platform default charset.
	 */
	private byte[]				stringByteArray;
	private AssistanceType		assistanceType;
	private FragmentInformation fragmentInformation;
	private FlowID				flowID;
	private RootChunk			rootChunk;
	private Notification 		notification;
	/**
	 * Token amounts per TokenType for consumeTokens. On the wire they are keyed by enum name, and
	 * fromJSON drops any entry whose name or number fails to parse.
	 */
	private Map<TokenType, Double>	tokens;
	private EmailDescriptor emailDescriptor;
	private WebHookDescriptor webHookDescriptor;
	private RemoteCommandResult remoteCommandResult;
	
	private Endpoint 			endpoint;
	private EndpointID			endpointID;
	/**
	 * Sender of a request, kept apart from endpointID. In the assist, ping and flow factories,
	 * endpointID holds the destination instead.
	 */
	private EndpointID			originID;
	private List<EndpointID>	endpointIDs;
	private List<Endpoint>		endpoints;
	private Signet				signet;
	private List<Signet> 		signets;
	private HyperContent 		hyperContent;
	private FederationID 		federationID;
	private List<FederationID>	federationIDs;
	private ActuatorType		actuatorType;
	/**
	 * Signets that joinFederation passes next to the online list. toJSON omits this list when it
	 * is null or empty.
	 */
	private List<Signet> 		signetsOffline;

	private String				endpointName;
	private Reason 				reason;

	private Conversation		conversation;
	private ConversationID 		conversationID;
	private List<ConversationID> conversationIDs;
	private List<Conversation>	conversations;
	private Vote 				vote;

	private	Message					message;
	private MessageID 				messageID;
	private List<MessageID> 		messageIDs;
	private MediaMarker 			mediaMarker;
	private RootChunkID 			rootChunkID;

	private Tag					tag;
	private TagTarget 			tagTarget;
	private TagID 				tagID;
	private TrustedTagMember	trustedTagMember;

	private SecureFile secureFile;
	private ActuatorCommand			actuatorCommand;
	private SensorSpec sensorSpec;
	private EndpointInformation		endpointInformation;
	private FederationInformation	federationInformation;
	private TransactionID 			transactionID;
	private ChangeTarget 			changeTarget;

	private Projection				projection;
	private LookupResults			lookupResults;
	private DatabaseState			databaseState;
	private DatabaseVersionContainer databaseVersionContainer;

	/**
	 * Maps each write token to its GTS inputs for the gtsInputs command. On the wire it becomes a
	 * JSON object whose keys are the write tokens and whose values are arrays.
	 */
	private ConcurrentMap<String, List<GTSInput>> writeTokenToGTSInputs;

	/**
	 * Set only by putConversation, putMessage and getMessageReply when this endpoint is a content
	 * sensor. toJSON never writes it and fromJSON never sets it, so it stays null on any payload
	 * rebuilt from JSON.
	 */
	public UUID									contentTrackingUUID			= null;

	protected	Command						command;

	/**
	 * The constant names are the wire values: toJSON writes command.name() and fromJSON uses
	 * valueOf. Renaming a constant therefore breaks exchange with peers that still send the old
	 * name. Any name that does not resolve becomes unsupportedCommand.
	 */
	public enum Command {
		unsupportedCommand,
		consumeTokens,
		putEndpoint,
		deleteEndpoint,
		getEndpoints,
		putRecoveryPassword,
		putSignet,
		putEndpointHyperContent,
		revokeRelationship,
		deleteFederation,
		reFederate,
		joinFederation,
		putConversation,
		deleteConversation,
		getConversations,
		addSubscribersToConversation,
		deleteSubscribersFromConversation,
		addMessagesToConversation,
		deleteMessagesFromConversation,
		putConversationHyperContent,
		acceptConversation,
		rejectConversation,
		inviteToJoinConversation,
		outcastConversation,
		restoreConversation,
		castMyVote,
		putVoteChange,
		setMarkers,
		putMessage,
		deleteMessage,
		getMessage,
		getMessages,
		putMessageHyperContent,
		addMessageViewer,
		deleteMessageViewer,
		putSystemNotification,
		outcastMessage,
		updateTransferStatus,
		setMediaMarker,
		putBackupSet,
		deleteBackupSet,
		getBackupSet,
		requestRelationship,
		requestRelationshipReply,
		requestIntroduction,
		putSignets,
		zeroize,
		secureFile,
		noop,
		sendEmail,
		callWebHook,
		remoteCommand,
		actuatorCommand,
		addCoreSensor,
		removeCoreSensor,
		setCommandedValue,
		removeCommandedValue,
		gtsInputs,
		assistRequest,
		assistRequestReply,
		cancelAssistRequest,
		assist,
		connect,
		endpointConnected,
		endpointDisconnected,
		getNextHop,
		poisonFlow,
		ping,
		pingReply,
		poisonTunnel,
		dropTunnel,
		poisonFib,
		reply,
		payloadFragment,
		touch,
		payloadBundle,
		putConversationReply,
		routedReply,
		lookup,
		lookupResults,
		synchronizeState,
		setDatabaseVersion,
		assistReply,
		addTag,
		deleteTag,
		addTrustedTagMember,
		removeTrustedTagMember,
		trustedTagMemberReply,
		addTrustedTag,
		deleteTrustedTag,
		replicatePayload,
		helper
	}

	/**
	 * Defaults to 2. Factories lower it to 0 or 1 for specific commands, and replicatePayload
	 * copies it from the wrapped payload. The field is public and mutable, so callers can still
	 * change it after construction.
	 */
	public int	payloadPriority = 2;

	/**
	 * Private so that no Payload exists without a command. toJSON calls command.name() and would
	 * throw on a null command.
	 */
	private Payload() {

	}

	public int getPayloadPriority() {

		return payloadPriority;
	}
	
	/**
	 * Carries nothing but the noop command and the default priority.
	 */
	public static Payload	noop() {
		
		Payload 		result = new Payload();
		
		result.command = Command.noop;
		
		return result;
	}

	/**
	 * Tags the text with the helper command and stores the JSON as bytes in stringByteArray.
	 * getJSONObject parses it back, so the receiver must know which JSON kind was sent.
	 */
	public static Payload	putJSONObject(JSONObject json) {
		
		Payload 		result = new Payload();
		
		result.command = Command.helper;
		result.stringByteArray = json.toString(0).getBytes();
		
		return result;
	}
	
	/**
	 * Reads the text that putJSONObject or fastLookupResults stored. It hands null to the
	 * JSONObject constructor when stringByteArray is empty.
	 */
	public JSONObject	getJSONObject() {
		
		return new JSONObject(getStringValue());
	}

	/**
	 * Same storage as putJSONObject, but for an array. It must be read with getJSONArray, not
	 * getJSONObject.
	 */
	public static Payload	putJSONArray(JSONArray json) {
		
		Payload 		result = new Payload();
		
		result.command = Command.helper;
		result.stringByteArray = json.toString(0).getBytes();
		
		return result;
	}
	
	/**
	 * Counterpart of putJSONArray. getPayloads uses the same parse to unpack a bundle.
	 */
	public JSONArray	getJSONArray() {
		
		return new JSONArray(getStringValue());
	}
	
	/**
	 * Charges the tokens to this endpoint's own federation, read from EndpointFactory at build
	 * time, and gives the payload priority 0.
	 */
	public static Payload	consumeTokens(final Map<TokenType, Double> tokens) {

		Payload 				result = new Payload();

		result.command = Command.consumeTokens;
		result.tokens = tokens;
		result.federationID = EndpointFactory.getMyFederationID();
		result.payloadPriority = 0;

		return result;
	}

	/**
	 * Same as the single-argument overload, but the caller names the federation to charge instead
	 * of using this endpoint's own.
	 */
	public static Payload	consumeTokens(final FederationID fromFederationID, final Map<TokenType, Double> tokens) {

		Payload 				result = new Payload();

		result.command = Command.consumeTokens;
		result.tokens = tokens;
		result.federationID = fromFederationID;
		result.payloadPriority = 0;

		return result;
	}

	/**
	 * Wraps a whole payload as JSON text in stringByteArray and addresses it to several endpoints,
	 * keeping the inner priority. getPayloadValue rebuilds the inner payload. Any exception from
	 * serializing is ignored and leaves stringByteArray null. The transaction check runs after
	 * serialization, so a rejected call still costs the toJSON work before it throws
	 * MiviViaException.
	 */
	public static Payload replicatePayload(final List<EndpointID> endpointIDs, final Payload payload) {

		Payload 		result = new Payload();

		result.command = Command.replicatePayload;
		try {
			result.stringByteArray = payload.toJSON().toString(0).getBytes();
		} catch (Exception ignored) {
		}
		result.endpointIDs = endpointIDs;
		result.payloadPriority = payload.payloadPriority;
		// A transactional payload may be replicated only when it has at most one destination. With
		// a transaction and two IDs, the call prints a trace and throws.
		if (payload.transactionID != null && endpointIDs.size() > 1) {    // a transaction has one destination to answer it
			new Exception("TRACE").printStackTrace();
			throw new MiviViaException("Should not use replicatePayload for a transaction!");
		}

		return result;
	}

	/**
	 * Carries only the list of endpoints to touch. The list is stored as given, not copied.
	 */
	public static Payload touch(List<EndpointID> endpointIDs) {

		Payload 		result = new Payload();

		result.command = Command.touch;
		result.endpointIDs = endpointIDs;

		return result;
	}

	/**
	 * With asTransaction false, transactionID stays null and isTransaction reports false, so no
	 * reply is tied to this connect. Priority is 1 either way.
	 */
	public static Payload connect(DatabaseVersionContainer databaseVersionContainer, final boolean asTransaction) {

		Payload 		result = new Payload();

		result.command = Command.connect;
		result.databaseVersionContainer = databaseVersionContainer;
		if (asTransaction) {
			result.transactionID = new TransactionID();
		}
		result.payloadPriority = 1;

		return result;
	}

	/**
	 * Answers a connect by reusing its TransactionID under the generic reply command, with the
	 * accept decision in booleanValue.
	 */
	public static Payload connectReply(final TransactionID transactionID, final boolean acceptConnection) {

		Payload 		result = new Payload();

		result.command = Command.reply;
		result.transactionID = transactionID;
		result.booleanValue = acceptConnection;
		result.payloadPriority = 1;

		return result;
	}

	/**
	 * Serializes each payload in list order into one JSON array, stored as text, with totalSize in
	 * longValue. For example, three payloads give an array of three objects, and getPayloads on
	 * the receiver returns three payloads in the same order.
	 */
	public static Payload payloadBundle(final List<Payload> payloads, final long totalSize) {

		Payload 		result = new Payload();

		result.command = Command.payloadBundle;
		JSONArray array = new JSONArray();
		payloads.forEach(payload -> array.put(payload.toJSON()));
		String text = array.toString();
		// Guards the conversion to bytes. If toString returned null, stringByteArray stays null
		// and getPayloads returns an empty list.
		if (text != null) {
			result.stringByteArray = text.getBytes();
		}
		result.longValue = totalSize;

		return result;
	}

	/**
	 * Package-private. It pairs a raw byte slice with FragmentInformation under a TransactionID,
	 * and the fragment is stored as given, not as text. getFragmentInformation is also
	 * package-private, so only this package reads the fragment metadata.
	 */
	static Payload payloadFragment(TransactionID transactionID, FragmentInformation fragmentInformation, byte[] fragment) {

		Payload result = new Payload();

		result.command = Command.payloadFragment;
		result.transactionID = transactionID;
		result.fragmentInformation = fragmentInformation;
		result.stringByteArray = fragment;

		return result;
	}

	/**
	 * Carries only the reason. toJSON writes it by enum name, and fromJSON maps an unknown name to
	 * Reason.unknown.
	 */
	public static Payload reFederate(Reason reason) {

		Payload payload = new Payload();

		payload.command = Command.reFederate;
		payload.reason = reason;

		return payload;
	}

	/**
	 * Sent at priority 0. Online signets go in signets and offline ones in signetsOffline, and
	 * each list keeps its own key on the wire.
	 */
	public static Payload joinFederation(FederationID federationID, List<Signet> signetsOnline, List<Signet> signetsOffline) {

		Payload payload = new Payload();

		payload.command = Command.joinFederation;
		payload.federationID = federationID;
		payload.signets = signetsOnline;
		payload.signetsOffline = signetsOffline;
		payload.payloadPriority = 0;

		return payload;
	}

	/**
	 * Sets no origin, counter-party list, outcast flag or conversation. Whether a TransactionID is
	 * attached is decided in the full assistRequest by AssistanceType.isTransactionRequired.
	 */
	public static Payload deleteFederationAssistRequest(final EndpointID destinationID, final FederationID federationID, final long time) {

		return assistRequest(AssistanceType.deleteFederation, null, destinationID, time, null, federationID, null, null);
	}

	/**
	 * Passes the outcast flag through booleanValue and leaves the origin empty.
	 */
	public static Payload revokeRelationshipAssistRequest(final EndpointID destinationID, final FederationID federationID, final boolean outcast,
														  final long time) {

		return assistRequest(AssistanceType.revokeRelationship, null, destinationID, time, null, federationID, outcast, null);
	}

	/**
	 * Stamps the current system time and sends the counter-parties in endpointIDs. The destination
	 * stays null, since the request names its origin instead.
	 */
	public static Payload zeroizationAssistRequest(final EndpointID originID, final List<EndpointID> counterPartyIDs) {

		return assistRequest(AssistanceType.zeroization, originID, null, MiviVia.getSystemCurrentTimeMillis(), counterPartyIDs, null, null,
				null);
	}

	/**
	 * Shorthand for requests scoped to a conversation, leaving the counter-party list, federation
	 * and outcast flag null.
	 */
	public static Payload assistRequest(final AssistanceType assistanceType, final EndpointID originID, final EndpointID destinationID,
			final long time, final ConversationID conversationID) {

		return assistRequest(assistanceType, originID, destinationID, time, null, null, null, conversationID);
	}

	/**
	 * All the assist-request overloads build here. destinationID goes to endpointID and
	 * counterPartyIDs to endpointIDs. The outcast flag is a boxed Boolean, so null stays "not
	 * given". A TransactionID is attached only when AssistanceType.isTransactionRequired says this
	 * type needs one.
	 */
	public static Payload assistRequest(final AssistanceType assistanceType, final EndpointID originID, final EndpointID destinationID,
			final long time, final List<EndpointID> counterPartyIDs, final FederationID federationID, final Boolean outcast,
			final ConversationID conversationID) {

		Payload 		result = new Payload();

		result.command = Command.assistRequest;
		result.assistanceType = assistanceType;
		result.originID = originID;
		result.endpointID = destinationID;
		result.endpointIDs = counterPartyIDs;
		result.longValue = time;
		result.federationID = federationID;
		result.booleanValue = outcast;
		result.conversationID = conversationID;
		if (AssistanceType.isTransactionRequired(assistanceType)) {
			result.transactionID = new TransactionID();
		}

		return result;
	}

	/**
	 * Sent to the requester at priority 1, reusing the request's TransactionID with the outcome in
	 * booleanValue.
	 */
	public static Payload assistRequestReply(final EndpointID destinationID, final TransactionID transactionID, final boolean status) {

		Payload 			result = new Payload();

		result.command = Command.assistRequestReply;
		result.endpointID = destinationID;
		result.transactionID = transactionID;
		result.booleanValue = status;
		result.payloadPriority = 1;

		return result;
	}

	/**
	 * Uses the same field layout as assistRequest, but never attaches a TransactionID and carries
	 * no counter-parties.
	 */
	public static Payload cancelAssistRequest(final AssistanceType assistanceType, final EndpointID originID, final EndpointID destinationID,
			final long time) {

		Payload 		result = new Payload();

		result.command = Command.cancelAssistRequest;
		result.assistanceType = assistanceType;
		result.originID = originID;
		result.endpointID = destinationID;
		result.longValue = time;

		return result;
	}

	/**
	 * The caller chooses whether to attach a TransactionID. If one is attached, the receiver is
	 * expected to answer with assistReply carrying that ID back.
	 */
	public static Payload assist(final AssistanceType assistanceType, final EndpointID originID, final EndpointID destinationID,
			final Signet signet, final FederationID federationID, final Boolean makeOutcast, final long when, final boolean asTransaction) {

		Payload 		result = new Payload();

		result.command = Command.assist;
		result.assistanceType = assistanceType;
		result.originID = originID;
		result.endpointID = destinationID;
		result.signet = signet;
		result.longValue = when;
		result.federationID = federationID;
		result.booleanValue = makeOutcast;
		if (asTransaction) {
			result.transactionID = new TransactionID();
		}

		return result;
	}

	/**
	 * Unlike assistRequestReply, carries no destination endpoint, only the TransactionID and the
	 * status.
	 */
	public static Payload assistReply(final TransactionID transactionID, final boolean status) {

		Payload result = new Payload();

		result.command = Command.assistReply;
		result.transactionID = transactionID;
		result.booleanValue = status;
		result.payloadPriority = 1;

		return result;
	}

	public static Payload putEndpoint(Endpoint endpoint) {
		
		Payload 		result = new Payload();
		
		result.command = Command.putEndpoint;
		result.endpoint = endpoint;
		
		return result;
	}

	/**
	 * Uses the current system time and a null zombie flag, so toJSON sends booleanValue as null.
	 */
	public static Payload deleteEndpoint(final EndpointID endpointID, final FederationID federationID) {

		return deleteEndpoint(endpointID, federationID, null, MiviVia.getSystemCurrentTimeMillis());
	}

	/**
	 * The zombie flag is boxed so a caller can leave it unset. getBooleanValue reads null as
	 * false.
	 */
	public static Payload deleteEndpoint(final EndpointID endpointID, final FederationID federationID, final Boolean zombie, final long when) {

		Payload 		result = new Payload();

		result.command = Command.deleteEndpoint;
		result.endpointID = endpointID;
		result.federationID = federationID;
		result.booleanValue = zombie;
		result.longValue = when;

		return result;
	}

	/**
	 * Always transactional, because a new TransactionID is created on every call, unlike
	 * revokeRelationship.
	 */
	public static Payload deleteFederation(FederationID federationID, final long when) {
		
		Payload 		result = new Payload();
		
		result.command = Command.deleteFederation;
		result.federationID = federationID;
		result.transactionID = new TransactionID();
		result.longValue = when;
		
		return result;
	}

	public static Payload	revokeRelationship(final FederationID federationID, final boolean makeOutcast, final long time) {

		Payload 		result = new Payload();

		result.command = Command.revokeRelationship;
		result.federationID = federationID;
		result.booleanValue = makeOutcast;
		result.longValue = time;

		return result;
	}

	/**
	 * Copies the list, so later changes to the caller's list do not change the request. A new
	 * TransactionID ties the reply to this request. Passing a null list throws.
	 */
	public static Payload	getEndpoints(final List<EndpointID> list) {
		
		Payload 		result = new Payload();
		
		result.command = Command.getEndpoints;
		result.endpointIDs = new ArrayList<>(list);
		result.transactionID = new TransactionID();
		
		return result;
	}
	
	public static Payload putSignet(EndpointID endpointID, Signet signet) {
		
		Payload 		result = new Payload();

		result.command = Command.putSignet;
		result.endpointID = endpointID;
		result.signet = signet;
		
		return result;
	}
	
	/**
	 * When inviting, also sends this endpoint's signed email address as bytes in stringByteArray.
	 * The receiver reads it with getStringValue.
	 */
	public static Payload putSignets(List<Signet> signets, boolean inviteToJoinMyFederation) {
		
		Payload 		result = new Payload();

		result.command = Command.putSignets;
		result.signets = signets;
		result.booleanValue = inviteToJoinMyFederation;
		if (inviteToJoinMyFederation) {
			result.stringByteArray = EndpointFactory.getMyEndpoint().getSignedEmailAddress().emailAddress.getBytes();
		}

		return result;
	}
	
	/**
	 * Addresses the content to clientID through endpointID and stamps the time in longValue.
	 */
	public static Payload putHyperContent(EndpointID clientID, HyperContent hyperContent, final long time) {
		
		Payload 		result = new Payload();
		
		result.command = Command.putEndpointHyperContent;
		result.endpointID = clientID;
		result.hyperContent = hyperContent;
		result.longValue = time;
		
		return result;
	}
	
	/**
	 * contentTrackingUUID is set only when this endpoint is a content sensor and the conversation
	 * is a star drop, and it takes the conversation ID's UUID.
	 */
	public static Payload	putConversation(Conversation conversation) {
		
		Payload 		result = new Payload();
		
		result.command = Command.putConversation;
		result.conversation = conversation;
		if (EndpointFactory.isContentSensor() && conversation.isStarDrop()) {
			result.contentTrackingUUID = conversation.getConversationID().getUuid();
		}
		
		return result;
	}
	
	/**
	 * Unlike putConversation, attaches a new TransactionID and the origin, and never sets
	 * contentTrackingUUID. putConversationAsTransactionReply answers it.
	 */
	public static Payload	putConversationAsTransaction(Conversation conversation, EndpointID originID) {
		
		Payload 		result = new Payload();
		
		result.command = Command.putConversation;
		result.originID = originID;
		result.conversation = conversation;
		result.transactionID = new TransactionID();
		
		return result;
	}
	
	/**
	 * Uses its own putConversationReply command rather than the generic reply, and carries the
	 * federation, destination and success flag.
	 */
	public static Payload putConversationAsTransactionReply(FederationID federationID, EndpointID destinationID, TransactionID transactionID,
			boolean success) {
		
		Payload 				result = new Payload();
		
		result.command = Command.putConversationReply;
		result.federationID = federationID;
		result.endpointID = destinationID;
		result.booleanValue = success;
		result.transactionID = transactionID;
		
		return result;
	}
	
	public static Payload acceptConversation(ConversationID conversationID, final long time) {
		
		Payload 		result = new Payload();

		result.command = Command.acceptConversation;
		result.conversationID = conversationID;
		result.longValue = time;
		
		return result;
	}
	
	/**
	 * The target federation travels in federationID, next to the conversation ID and time.
	 */
	public static Payload rejectConversation(ConversationID conversationID, FederationID targetFederationID, final long time) {
		
		Payload 		result = new Payload();

		result.command = Command.rejectConversation;
		result.conversationID = conversationID;
		result.federationID = targetFederationID;
		result.longValue = time;
		
		return result;
	}
	
	/**
	 * Sends the whole conversation. The overload below sends only its ID plus the invited
	 * federations, under the same command, so a receiver has to check which field is set.
	 */
	public static Payload inviteToJoinConversation(Conversation conversation, final long time) {
		
		Payload 		result = new Payload();
		
		result.command = Command.inviteToJoinConversation;
		result.conversation = conversation;
		result.longValue = time;
		
		return result;
	}
	
	/**
	 * Stores the caller's federation list itself, without a copy.
	 */
	public static Payload inviteToJoinConversation(ConversationID conversationID, List<FederationID> federationIDs, final long time) {
		
		Payload 		result = new Payload();

		result.command = Command.inviteToJoinConversation;
		result.conversationID = conversationID;
		result.federationIDs = federationIDs;
		result.longValue = time;
		
		return result;
	}
	
	public static Payload outcastConversation(ConversationID conversationID, final long when) {
		
		Payload 		result = new Payload();

		result.command = Command.outcastConversation;
		result.conversationID = conversationID;
		result.longValue = when;
		
		return result;
	}
	
	public static Payload restoreConversation(ConversationID conversationID, final long when) {
		
		Payload 		result = new Payload();

		result.command = Command.restoreConversation;
		result.conversationID = conversationID;
		result.longValue = when;
		
		return result;
	}
	
	/**
	 * Conversation-level vote with messageID left null. The overload below adds a messageID to
	 * vote on a single message under the same command.
	 */
	public static Payload castMyVote(ConversationID conversationID, Vote vote, final long when) {
		
		Payload 		result = new Payload();
		
		result.command = Command.castMyVote;
		result.conversationID = conversationID;
		result.vote = vote;
		result.longValue = when;
		
		return result;
	}
	
	/**
	 * The change goes in longValue, which for most other commands holds a timestamp.
	 */
	public static Payload putVoteChange(ConversationID conversationID, final long voteChange) {
		
		Payload 		result = new Payload();

		result.command = Command.putVoteChange;
		result.conversationID = conversationID;
		result.longValue = voteChange;
		
		return result;
	}
	
	public static Payload castMyVote(ConversationID conversationID, MessageID messageID, Vote vote, final long when) {
		
		Payload 		result = new Payload();

		result.command = Command.castMyVote;
		result.conversationID = conversationID;
		result.messageID = messageID;
		result.vote = vote;
		result.longValue = when;
		
		return result;
	}
	
	public static Payload putVoteChange(ConversationID conversationID, MessageID messageID, final long voteChange) {
		
		Payload 		result = new Payload();

		result.command = Command.putVoteChange;
		result.conversationID = conversationID;
		result.messageID = messageID;
		result.longValue = voteChange;
		
		return result;
	}
	
	/**
	 * previousTime goes in longValue and currentTime in longValue2. getLongValue and getLongValue2
	 * return 0 for whichever is missing.
	 */
	public static Payload setMarkers(ConversationID conversationID, final long previousTime, final long currentTime) {
		
		Payload 		result = new Payload();

		result.command = Command.setMarkers;
		result.conversationID = conversationID;
		result.longValue = previousTime;
		result.longValue2 = currentTime;
		
		return result;
	}
	
	public static Payload deleteConversation(ConversationID conversationID, final long time) {
		
		Payload result = new Payload();

		result.command = Command.deleteConversation;
		result.conversationID = conversationID;
		result.longValue = time;
		
		return result;
	}
	
	/**
	 * Copies the list and attaches a new TransactionID. getConversationsReply answers it by
	 * echoing that ID.
	 */
	public static Payload getConversations(List<ConversationID> list) {
		
		Payload 		result = new Payload();
		
		result.command = Command.getConversations;
		result.conversationIDs = new ArrayList<>(list);
		result.transactionID = new TransactionID();
		
		return result;
	}
	
	/**
	 * Sent under the generic reply command at priority 1 with a copy of the list. Only the
	 * TransactionID links it to the request.
	 */
	public static Payload getConversationsReply(List<Conversation> conversations, TransactionID transactionID) {
		
		Payload 		result = new Payload();
		
		result.command = Command.reply;
		result.conversations = new ArrayList<>(conversations);
		result.transactionID = transactionID;
		result.payloadPriority = 1;
		
		return result;
	}

	public static Payload putConversationHyperContent(ConversationID conversationID, HyperContent hyperContent, final long time) {
		
		Payload 		result = new Payload();
		
		result.command = Command.putConversationHyperContent;
		result.conversationID = conversationID;
		result.hyperContent = hyperContent;
		result.longValue = time;
		
		return result;
	}
	
	/**
	 * Copies the subscriber list into federationIDs and puts the moderator flag in booleanValue. A
	 * null list throws at the copy.
	 */
	public static Payload addSubscribersToConversation(ConversationID conversationID, List<FederationID> subscribers, final boolean asModerators,
			final long time) {
		
		Payload 		result = new Payload();

		result.command = Command.addSubscribersToConversation;
		result.booleanValue = asModerators;
		result.conversationID = conversationID;
		result.federationIDs = new ArrayList<>(subscribers);
		result.longValue = time;
		
		return result;
	}
	
	public static Payload deleteSubscribersFromConversation(ConversationID conversationID, List<FederationID> subscribers, final long time) {
		
		Payload 		result = new Payload();

		result.command = Command.deleteSubscribersFromConversation;
		result.conversationID = conversationID;
		result.federationIDs = new ArrayList<>(subscribers);
		result.longValue = time;
		
		return result;
	}
	
	/**
	 * The parent goes in the single messageID and the children in a copy of the list in
	 * messageIDs.
	 */
	public static Payload addMessagesToConversation(ConversationID conversationID, MessageID parentMessageID, List<MessageID> childrenMessageIDs,
			final long time) {
		
		Payload 		result = new Payload();

		result.command = Command.addMessagesToConversation;
		result.conversationID = conversationID;
		result.messageID = parentMessageID;
		result.messageIDs = new ArrayList<>(childrenMessageIDs);
		result.longValue = time;
		
		return result;
	}
	
	public static Payload deleteMessagesFromConversation(ConversationID conversationID, List<MessageID> messageIDs, final long time) {
		
		Payload 		result = new Payload();

		result.command = Command.deleteMessagesFromConversation;
		result.conversationID = conversationID;
		result.messageIDs = new ArrayList<>(messageIDs);
		result.longValue = time;
		
		return result;
	}

	/**
	 * Like putConversation, sets contentTrackingUUID only for content sensors, here when the
	 * message is a normal message, using the message ID's UUID.
	 */
	public static Payload putMessage(Message message) {
		
		Payload 		result = new Payload();
		
		result.command = Command.putMessage;
		result.message = message;
		if (EndpointFactory.isContentSensor() && message.isNormalMessage()) {
			result.contentTrackingUUID = message.getMessageID().getUuid();
		}

		return result;
	}

	/**
	 * Uses this endpoint as origin and no destination, so endpointID stays null.
	 */
	public	static Payload putNotification(final Notification notification) {

		return putNotification(EndpointFactory.getMyEndpointID(), null, notification);
	}

	public	static Payload putNotification(final EndpointID originID, final EndpointID destinationID, Notification notification) {

		Payload 		result = new Payload();

		result.command = Command.putSystemNotification;
		result.endpointID = destinationID;
		result.originID = originID;
		result.notification = notification;

		return result;
	}

	/**
	 * Stamps this endpoint's federation, so the email is attributed to the sender's federation.
	 */
	public static Payload sendEmail(EmailDescriptor emailDescriptor) {

		Payload 		result = new Payload();

		result.command = Command.sendEmail;
		result.federationID = EndpointFactory.getMyFederationID();
		result.emailDescriptor = emailDescriptor;

		return result;
	}

	/**
	 * Sent at priority 0 with a new TransactionID, and remoteCommandReply echoes that ID. A null
	 * commandLine throws at getBytes.
	 */
	public static Payload remoteCommand(final EndpointID destinationID, final String commandLine) {

		Payload 		result = new Payload();

		result.command = Command.remoteCommand;
		result.endpointID = destinationID;
		result.stringByteArray = commandLine.getBytes();
		result.transactionID = new TransactionID();
		result.payloadPriority = 0;

		return result;
	}

	/**
	 * Answered as routedReply rather than reply, carrying the result object and the caller's
	 * TransactionID at priority 0.
	 */
	public static Payload remoteCommandReply(RemoteCommandResult remoteCommandResult, TransactionID transactionID) {
		Payload reply = new Payload();
		reply.command = Command.routedReply;
		reply.remoteCommandResult = remoteCommandResult;
		reply.transactionID = transactionID;
		reply.payloadPriority = 0;

		return reply;
	}

	/**
	 * Same layout as sendEmail: this endpoint's federation plus the descriptor.
	 */
	public static Payload callWebHook(WebHookDescriptor webHookDescriptor) {

		Payload 		result = new Payload();

		result.command = Command.callWebHook;
		result.federationID = EndpointFactory.getMyFederationID();
		result.webHookDescriptor = webHookDescriptor;

		return result;
	}

	public static Payload deleteMessage(MessageID messageID) {
		
		Payload 		result = new Payload();

		result.command = Command.deleteMessage;
		result.messageID = messageID;
		
		return result;
	}

	public static Payload outcastMessage(MessageID messageID) {
		
		Payload 		result = new Payload();

		result.command = Command.outcastMessage;
		result.messageID = messageID;
		
		return result;
	}

	/**
	 * Attaches a new TransactionID. getMessageReply echoes it, with the message or null.
	 */
	public static Payload getMessage(final EndpointID originID, MessageID messageID) {
		
		Payload 		result = new Payload();

		result.command = Command.getMessage;
		result.originID = originID;
		result.messageID = messageID;
		result.transactionID = new TransactionID();
		
		return result;
	}
	
	/**
	 * Unlike getConversations, stores the caller's list without copying and attaches no
	 * TransactionID.
	 */
	public static Payload getMessages(final List<MessageID> messageIDs) {
		
		Payload 		result = new Payload();

		result.command = Command.getMessages;
		result.messageIDs = messageIDs;
		
		return result;
	}

	/**
	 * Accepts a null message, for example when the message is not found. The content-tracking
	 * check tests for null before calling isNormalMessage.
	 */
	public static Payload getMessageReply(final EndpointID destinationID, TransactionID transactionID, Message message) {

		Payload 		result = new Payload();

		result.command = Command.routedReply;
		result.endpointID = destinationID;
		result.transactionID = transactionID;
		result.message = message;
		result.payloadPriority = 1;
		if (EndpointFactory.isContentSensor() && message != null && message.isNormalMessage()) {
			result.contentTrackingUUID = message.getMessageID().getUuid();
		}

		return result;
	}

	/**
	 * When inviting, also sends this endpoint's signed email address and federation. Always
	 * transactional, and the conversation ID may be null.
	 */
	public static Payload requestRelationship(Endpoint fromEndpoint, final boolean inviteToJoinFederation, final ConversationID conversationID) {
		
		Payload 		result = new Payload();

		result.command = Command.requestRelationship;
		result.endpoint = fromEndpoint;
		result.booleanValue = inviteToJoinFederation;
		if (inviteToJoinFederation) {
			result.stringByteArray = EndpointFactory.getMyEndpoint().getSignedEmailAddress().emailAddress.getBytes();
			result.federationID = EndpointFactory.getMyFederationID();
		}
		result.transactionID = new TransactionID();
		result.conversationID = conversationID;
		
		return result;
	}
	
	/**
	 * The overloads differ in whether they send an endpoint or a Reason. isRejectSalutation
	 * reports true exactly when no endpoint was set, which is the case for the two Reason
	 * overloads.
	 */
	public static Payload requestRelationshipReply(Endpoint fromEndpoint, TransactionID transactionID) {
		
		Payload 		result = new Payload();

		result.command = Command.requestRelationshipReply;
		result.endpoint = fromEndpoint;
		result.transactionID = transactionID;
		result.payloadPriority = 1;

		return result;
	}
	
	public static Payload requestRelationshipReply(Endpoint fromEndpoint) {
		
		Payload 		result = new Payload();

		result.command = Command.requestRelationshipReply;
		result.endpoint = fromEndpoint;
		result.payloadPriority = 1;
		
		return result;
	}
	
	public static Payload requestRelationshipReply(TransactionID transactionID, Reason reason) {
		
		Payload 		result = new Payload();
		
		result.command = Command.requestRelationshipReply;
		result.reason = reason;
		result.transactionID = transactionID;
		result.payloadPriority = 1;


		return result;
	}
	
	public static Payload requestRelationshipReply(Reason reason) {
		
		Payload 		result = new Payload();

		result.command = Command.requestRelationshipReply;
		result.reason = reason;
		result.payloadPriority = 1;

		return result;
	}

	/**
	 * Two forms share one command: a list of federations here, or a single endpoint below. The
	 * receiver has to check which field is set.
	 */
	public static Payload requestIntroduction(List<FederationID> federationIDs) {
		
		Payload 		result = new Payload();

		result.command = Command.requestIntroduction;
		result.federationIDs = federationIDs;
		
		return result;
	}
	
	public static Payload requestIntroduction(EndpointID endpointID) {
		
		Payload 		result = new Payload();

		result.command = Command.requestIntroduction;
		result.endpointID = endpointID;
		
		return result;
	}

	/**
	 * Priority 0 when the content is real-time data or control, otherwise the default 2. The
	 * non-short-circuit | calls both isRTSData and isRTSControl. For example, data true and
	 * control false give true, so priority 0, while both false give 2.
	 */
	public static Payload	putMessageHyperContent(MessageID messageID, HyperContent hyperContent, final long time) {

		Payload 		result = new Payload();

		result.command = Command.putMessageHyperContent;
		result.messageID = messageID;
		result.hyperContent = hyperContent;
		result.longValue = time;
		result.payloadPriority = hyperContent.isRTSData() | hyperContent.isRTSControl() ? 0 : 2;

		return result;
	}

	public static Payload	addMessageViewer(EndpointID endpointID, MessageID messageID, FederationID federationID, final long time) {
		
		Payload 		result = new Payload();

		result.command = Command.addMessageViewer;
		result.endpointID = endpointID;
		result.messageID = messageID;
		result.federationID = federationID;
		result.longValue = time;
		
		return result;
	}

	/**
	 * Packs the counters into the three long slots: totalChunks in longValue, totalBytes in
	 * longValue2 and totalFilesTransferred in longValue3. The root message ID goes in messageID
	 * and the completion flag in booleanValue.
	 */
	public static Payload	updateTransferStatus(EndpointID endpointID, FederationID federationID, ConversationID conversationID,
			MessageID rootMessageID, RootChunkID rootChunkID, final long totalChunks, long totalBytes, long totalFilesTransferred, boolean complete) {
		
		Payload 		result = new Payload();

		result.command = Command.updateTransferStatus;
		result.endpointID = endpointID;
		result.federationID = federationID;
		result.conversationID = conversationID;
		result.messageID = rootMessageID;
		result.rootChunkID = rootChunkID;
		result.longValue = totalChunks;
		result.longValue2 = totalBytes;
		result.longValue3 = totalFilesTransferred;
		result.booleanValue = complete;
		result.payloadPriority = 1;

		return result;
	}

	public static Payload	setMediaMarker(RootChunkID rootChunkID, final MediaMarker mediaMarker) {
		
		Payload 		result = new Payload();

		result.command = Command.setMediaMarker;
		result.rootChunkID = rootChunkID;
		result.mediaMarker = mediaMarker;
		
		return result;
	}

	public static Payload	deleteMessageViewer(MessageID messageID, FederationID federationID, final long time) {
		
		Payload 		result = new Payload();

		result.command = Command.deleteMessageViewer;
		result.messageID = messageID;
		result.federationID = federationID;
		result.longValue = time;
		
		return result;
	}
	
	/**
	 * Carries only the target endpoint, at priority 0.
	 */
	public static Payload	zeroize(EndpointID endpointID) {
		
		Payload 		result = new Payload();

		result.command = Command.zeroize;
		result.endpointID = endpointID;
		result.payloadPriority = 0;
		
		return result;
	}

	/**
	 * Copies the endpoint list. A null list throws at the copy.
	 */
	public static Payload	putBackupSet(List<Endpoint> endpoints) {
		
		Payload 		result = new Payload();

		result.command = Command.putBackupSet;
		result.endpoints = new ArrayList<>(endpoints);
		
		return result;
	}

	public static Payload	deleteBackupSet() {
		
		Payload 		result = new Payload();

		result.command = Command.deleteBackupSet;

		return result;
	}

	/**
	 * Transactional, and getBackupSetReply answers it with a copy of the endpoints under the
	 * generic reply command.
	 */
	public static Payload	getBackupSet() {
		
		Payload 		result = new Payload();

		result.command = Command.getBackupSet;
		result.transactionID = new TransactionID();

		return result;
	}

	public static Payload	getBackupSetReply(TransactionID transactionID, List<Endpoint> endpoints) {
		
		Payload 		result = new Payload();

		result.command = Command.reply;
		result.endpoints = new ArrayList<>(endpoints);
		result.transactionID = transactionID;
		result.payloadPriority = 1;

		return result;
	}

	/**
	 * The three addTag overloads choose the target by which ID is set. The federation and message
	 * forms fix tagTarget themselves, while the conversation form lets the caller choose it.
	 */
	public static Payload addTag(final FederationID federationID, final Tag tag, final long when) {

		Payload 		result = new Payload();

		result.command = Command.addTag;
		result.federationID = federationID;
		result.tag = tag;
		result.longValue = when;
		result.tagTarget = TagTarget.federation;

		return result;
	}

	public static Payload addTag(ConversationID conversationID, final Tag tag, final long when, final TagTarget tagTarget) {

		Payload 		result = new Payload();

		result.command = Command.addTag;
		result.conversationID = conversationID;
		result.tag = tag;
		result.longValue = when;
		result.tagTarget = tagTarget;

		return result;
	}

	public static Payload addTag(MessageID messageID, final Tag tag, final long when) {

		Payload 		result = new Payload();

		result.command = Command.addTag;
		result.messageID = messageID;
		result.tag = tag;
		result.longValue = when;
		result.tagTarget = TagTarget.message;

		return result;
	}

	/**
	 * Mirrors the addTag overloads field for field under the deleteTag command.
	 */
	public static Payload deleteTag(final FederationID federationID, final Tag tag, final long when) {

		Payload 		result = new Payload();

		result.command = Command.deleteTag;
		result.federationID = federationID;
		result.tag = tag;
		result.longValue = when;
		result.tagTarget = TagTarget.federation;

		return result;
	}

	public static Payload deleteTag(ConversationID conversationID, final Tag tag, final long when, final TagTarget tagTarget) {

		Payload 		result = new Payload();

		result.command = Command.deleteTag;
		result.conversationID = conversationID;
		result.tag = tag;
		result.longValue = when;
		result.tagTarget = tagTarget;

		return result;
	}

	public static Payload deleteTag(MessageID messageID, final Tag tag, final long when) {

		Payload 		result = new Payload();

		result.command = Command.deleteTag;
		result.messageID = messageID;
		result.tag = tag;
		result.longValue = when;
		result.tagTarget = TagTarget.message;

		return result;
	}

	/**
	 * Reads this endpoint's ID, name, federation and application type when called, and attaches a
	 * new TransactionID. trustedTagMemberReply returns the outcome.
	 */
	public static Payload addTrustedTagMember(TagID tagID) {
		
		Payload 		result = new Payload();

		result.command = Command.addTrustedTagMember;
		result.tagID = tagID;
		Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
		result.originID = myEndpoint.getEndpointID();
		result.transactionID = new TransactionID();
		result.trustedTagMember = new TrustedTagMember(myEndpoint.getEndpointName(), myEndpoint.getFederationID(), myEndpoint.getApplicationType());

		return result;
	}

	/**
	 * Same layout as addTrustedTagMember, but the member is built with an empty name in place of
	 * this endpoint's name.
	 */
	public static Payload removeTrustedTagMember(TagID tagID) {
		
		Payload 		result = new Payload();

		result.command = Command.removeTrustedTagMember;
		Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
		result.originID = myEndpoint.getEndpointID();
		result.tagID = tagID;
		result.transactionID = new TransactionID();
		result.trustedTagMember = new TrustedTagMember("", myEndpoint.getFederationID(), myEndpoint.getApplicationType());

		return result;
	}

	public static Payload	trustedTagMemberReply(EndpointID endpointID, TransactionID transactionID, boolean status) {
		
		Payload 		result = new Payload();

		result.command = Command.trustedTagMemberReply;
		result.endpointID = endpointID;
		result.transactionID = transactionID;
		result.booleanValue = status;
		result.payloadPriority = 1;

		return result;
	}

	/**
	 * On the wire the file is written as secureFile.getData() and rebuilt with
	 * SecureFile.fromString, so those two calls must produce and accept the same text.
	 */
	public static Payload	secureFile(SecureFile secureFile) {
		
		Payload 		result = new Payload();

		result.command = Command.secureFile;
		result.secureFile = secureFile;

		return result;
	}

	public static Payload	actuatorCommand(ActuatorCommand actuatorCommand) {
		
		Payload 		result = new Payload();

		result.command = Command.actuatorCommand;
		result.actuatorCommand = actuatorCommand;
		result.payloadPriority = 0;

		return result;
	}

	/**
	 * The int priority is widened into longValue and the time goes in longValue2. The command
	 * string is optional, and stringByteArray stays null without it. Sent at priority 1.
	 */
	public static Payload	setCommandedValue(EndpointID originID, ActuatorType actuatorType, int priority, String commandString, final long when) {
		
		Payload 		result = new Payload();

		result.command = Command.setCommandedValue;
		result.originID = originID;
		result.actuatorType = actuatorType;
		result.longValue = (long) priority;
		if (commandString != null) {
			result.stringByteArray = commandString.getBytes();
		}
		result.longValue2 = when;
		result.payloadPriority = 1;

		return result;
	}

	/**
	 * Same layout as setCommandedValue, without the command string.
	 */
	public static Payload	removeCommandedValue(EndpointID originID, ActuatorType actuatorType, int priority, final long when) {
		
		Payload 		result = new Payload();

		result.command = Command.removeCommandedValue;
		result.originID = originID;
		result.actuatorType = actuatorType;
		result.longValue = (long) priority;
		result.longValue2 = when;
		result.payloadPriority = 1;

		return result;
	}

	public static Payload addCoreSensor(SensorSpec sensorSpec) {
		
		Payload 		result = new Payload();

		result.command = Command.addCoreSensor;
		result.sensorSpec = sensorSpec;

		return result;
	}

	public static Payload removeCoreSensor(SensorSpec sensorSpec) {
		
		Payload 		result = new Payload();

		result.command = Command.removeCoreSensor;
		result.sensorSpec = sensorSpec;

		return result;
	}

	public static Payload endpointConnected(Endpoint endpoint) {
		
		Payload 		result = new Payload();

		result.command = Command.endpointConnected;
		result.endpoint = endpoint;
		
		return result;
	}

	public static Payload endpointDisconnected(EndpointID endpointID) {
		
		Payload 		result = new Payload();

		result.command = Command.endpointDisconnected;
		result.endpointID = endpointID;
		
		return result;
	}

	/**
	 * Sent at priority 0 with a new TransactionID. getNextHopReply returns the next hop in
	 * endpointID, the zombie flag in booleanValue and a federation under the generic reply
	 * command.
	 */
	public static Payload getNextHop(EndpointID endpointID) {
		
		Payload 		result = new Payload();

		result.command = Command.getNextHop;
		result.endpointID = endpointID;
		result.transactionID = new TransactionID();
		result.payloadPriority = 0;
		
		return result;
	}

	public static Payload getNextHopReply(TransactionID transactionID, EndpointID nextHopID, boolean zombie, FederationID federationID) {
		
		Payload 		result = new Payload();

		result.command = Command.reply;
		result.endpointID = nextHopID;
		result.transactionID = transactionID;
		result.booleanValue = zombie;
		result.federationID = federationID;
		result.payloadPriority = 0;
		
		return result;
	}

	/**
	 * A null message throws at getBytes. The reply path, pingReply, accepts null instead.
	 */
	public static Payload	ping(final EndpointID originID, final EndpointID destinationID, final String message) {
		
		Payload 		result = new Payload();

		result.command = Command.ping;
		result.originID = originID;
		result.endpointID = destinationID;
		result.stringByteArray = message.getBytes();
		result.transactionID = new TransactionID();
		result.payloadPriority = 0;
		
		return result;
	}
	
	/**
	 * booleanValue is always true. The message is optional, and stringByteArray stays null without
	 * it.
	 */
	public static Payload	pingReply(final TransactionID transactionID, final EndpointID destinationID, final String message) {
		
		Payload 		result = new Payload();

		result.command = Command.pingReply;
		result.endpointID = destinationID;
		result.transactionID = transactionID;
		if (message != null) {
			result.stringByteArray = message.getBytes();
		}
		result.booleanValue = true;
		result.payloadPriority = 0;
		
		return result;
	}
	
	/**
	 * The flow-control factories share the layout origin in originID, destination in endpointID
	 * and the flow in flowID. poisonFib and poisonTunnel leave out the parts they do not use.
	 */
	public static Payload	poisonFlow(final EndpointID originID, final EndpointID destinationID, FlowID flowID) {
		
		Payload 		result = new Payload();

		result.command = Command.poisonFlow;
		result.originID = originID;
		result.endpointID = destinationID;
		result.flowID = flowID;
		
		return result;
	}
	
	public static Payload	poisonFib(final EndpointID endpointID) {
		
		Payload 		result = new Payload();

		result.command = Command.poisonFib;
		result.endpointID = endpointID;
		
		return result;
	}

	public static Payload	poisonTunnel(final EndpointID destinationID, FlowID flowID) {
		
		Payload 		result = new Payload();

		result.command = Command.poisonTunnel;
		result.endpointID = destinationID;
		result.flowID = flowID;
		
		return result;
	}

	public static Payload	dropTunnel(final EndpointID originID, final EndpointID destinationID, FlowID flowID) {
		
		Payload 		result = new Payload();

		result.command = Command.dropTunnel;
		result.originID = originID;
		result.endpointID = destinationID;
		result.flowID = flowID;
		
		return result;
	}

	public static Payload lookupResults(final EndpointID destinationID, final LookupResults lookupResults) {
		
		return lookupResults(destinationID, lookupResults, null);
	}

	/**
	 * The transaction may be null, as in the two-argument overload, in which case the results are
	 * not tied to a request.
	 */
	public static Payload lookupResults(final EndpointID destinationID, final LookupResults lookupResults, TransactionID transactionID) {
		
		Payload 		result = new Payload();

		result.command = Command.lookupResults;
		result.endpointID = destinationID;
		result.lookupResults = lookupResults;
		result.transactionID = transactionID;
		result.payloadPriority = 0;
		
		return result;
	}

	/**
	 * Stores the results as JSON text in stringByteArray instead of the lookupResults field.
	 * getLookupResults falls back to parsing that text, so a receiver reads both forms the same
	 * way.
	 */
	public static Payload fastLookupResults(final EndpointID destinationID, final LookupResults lookupResults, TransactionID transactionID) {

		Payload result = new Payload();

		result.command = Command.lookupResults;
		result.endpointID = destinationID;
		result.stringByteArray = lookupResults.toJSON().toString(0).getBytes();
		result.transactionID = transactionID;
		result.payloadPriority = 0;

		return result;
	}

	public static Payload	lookup(final EndpointID originID, final Projection projection) {
		
		return lookup(originID, projection, false);
	}
	
	/**
	 * Priority 1. The caller chooses whether a TransactionID is attached, and the two-argument
	 * overload attaches none.
	 */
	public static Payload	lookup(final EndpointID originID, final Projection projection, boolean transactional) {
		
		Payload 		result = new Payload();

		result.command = Command.lookup;
		result.originID = originID;
		result.projection = projection;
		if (transactional) {
			result.transactionID = new TransactionID();
		}
		result.payloadPriority = 1;
		
		return result;
	}

	public static Payload	synchronizeState(final DatabaseState databaseState) {
		
		return synchronizeState(null, null, databaseState);
	}
	
	/**
	 * The endpoint parameter is stored as originID, not endpointID. The one-argument overload
	 * leaves both IDs null.
	 */
	public static Payload	synchronizeState(FederationID federationID, EndpointID endpointID, final DatabaseState databaseState) {
		
		Payload 		result = new Payload();

		result.command = Command.synchronizeState;
		result.originID = endpointID;
		result.federationID = federationID;
		result.databaseState = databaseState;
		
		return result;
	}

	public static Payload	addTrustedTag(TagID tagID, final long when) {
		
		Payload 		result = new Payload();

		result.command = Command.addTrustedTag;
		result.tagID = tagID;
		result.longValue = when;
		
		return result;
	}

	public static Payload	deleteTrustedTag(TagID tagID, final long when) {
		
		Payload 		result = new Payload();

		result.command = Command.deleteTrustedTag;
		result.tagID = tagID;
		result.longValue = when;
		
		return result;
	}

	/**
	 * Shares the connect command with connect() and putEndpointInformation. Only the field set,
	 * federationInformation here, differs between them.
	 */
	public static Payload	putFederationInformation(FederationInformation information) {
		
		Payload 		result = new Payload();

		result.command = Command.connect;
		result.federationInformation = information;
		
		return result;
	}

	public static Payload	putEndpointInformation(EndpointInformation information) {
		
		Payload 		result = new Payload();

		result.command = Command.connect;
		result.endpointInformation = information;
		
		return result;
	}
	
	public static Payload setDatabaseVersion(long version) {
		
		Payload 		result = new Payload();

		result.command = Command.setDatabaseVersion;
		result.longValue = version;
		
		return result;
	}

	/**
	 * Copies the mappings into a new ConcurrentHashMap, so later puts or removes on the caller's
	 * map do not affect the payload. The GTSInput lists themselves are shared, not copied.
	 */
	public static Payload gtsInputs(ConcurrentMap<String, List<GTSInput>> writeTokenToGTSInputs) {

		Payload payload = new Payload();

		payload.command = Command.gtsInputs;
		payload.writeTokenToGTSInputs = new ConcurrentHashMap<>(writeTokenToGTSInputs);

		return payload;
	}

	/**
	 * Writes command, booleanValue, endpointName and longValue without a null check. Every other
	 * field is written only when present, and the priority only when it differs from 2. Each key
	 * matches a case in fromJSON, so a round trip restores the fields toJSON writes.
	 */
	public JSONObject	toJSON() {
		
		JSONObject 		result = new JSONObject();
		
		// Throws if command is null. That is the case for a payload whose JSON lacked the command
		// key.
		result.put(COMMAND, command.name());
		result.put(BOOLEAN_VALUE, booleanValue);
		if (longValue2 != null) {
			result.put(LONG_VALUE_2, longValue2);
		}
		if (longValue3 != null) {
			result.put(LONG_VALUE_3, longValue3);
		}
		if (rootChunk != null) {
			result.put(ROOT_CHUNK, rootChunk.toJSON());
		}
		if (flowID != null) {
			result.put(FLOW_ID, flowID.toString());
		}
		if (notification != null) {
			result.put(NOTIFICATION, notification.toJSON());
		}
		if (emailDescriptor != null) {
			result.put(EMAIL_DESCRIPTOR, emailDescriptor.toJSON());
		}
		if (webHookDescriptor != null) {
			result.put(WEB_HOOK_DESCRIPTOR, webHookDescriptor.toJSON());
		}
		if (remoteCommandResult != null) {
			result.put(REMOTE_COMMAND_RESULT, remoteCommandResult.toJSON());
		}
		if (endpoint != null) {
			result.put(ENDPOINT, endpoint.toJSON());
		}
		if (endpointID != null) {
			result.put(ENDPOINT_ID, endpointID.toString());
		}
		if (federationID != null) {
			result.put(FEDERATION_ID, federationID.toString());
		}
		if (originID != null) {
			result.put(ORIGIN_ID, originID.toString());
		}
		if (endpointIDs != null) {
			JSONArray				array = new JSONArray();
			
			// Endpoint and federation IDs go out as strings through toString, while conversation
			// and message IDs go out as nested JSON objects. fromJSON parses each the same way it
			// was written.
			endpointIDs.forEach(id -> {array.put(id.toString());});
			result.put(ENDPOINT_IDS, array);
		}
		if (federationIDs != null) {
			JSONArray				array = new JSONArray();
			
			federationIDs.forEach(id -> {array.put(id.toString());});
			result.put(FEDERATION_IDS, array);
		}
		if (endpoints != null) {
			JSONArray				array = new JSONArray();
			
			endpoints.forEach(ep -> {array.put(ep.toJSON());});
			result.put(ENDPOINTS, array);
		}
		if (trustedTagMember != null) {
			result.put(TRUSTED_TAG_MEMBER, trustedTagMember.toJSON());
		}
		if (signet != null) {
			result.put(SIGNET, signet.toJSON());
		}
		if (signets != null) {
			JSONArray				array = new JSONArray();
			
			signets.forEach(entry -> {array.put(entry.toJSON());});
			result.put(SIGNETS, array);
		}
		if (reason != null) {
			result.put(REASON, reason.name());
		}
		if (hyperContent != null) {
			result.put(CONTENT, hyperContent.toJSON());
		}
		if (actuatorType != null) {
			result.put(ACTUATOR_TYPE, actuatorType.name());
		}
		if (conversation != null) {
			result.put(CONVERSATION, conversation.toJSON());
		}
		if (conversationID != null) {
			result.put(CONVERSATION_ID, conversationID.toJSON());
		}
		if (conversationIDs != null) {
			JSONArray				array = new JSONArray();
			
			conversationIDs.forEach(id -> {array.put(id.toJSON());});
			result.put(CONVERSATION_IDS, array);
		}
		if (conversations != null) {
			JSONArray				array = new JSONArray();
			
			conversations.forEach(entity -> {array.put(entity.toJSON());});
			result.put(CONVERSATIONS, array);
		}
		if (vote != null) {
			result.put(VOTE, vote.name());
		}
		if (message != null) {
			result.put(MESSAGE, message.toJSON());
		}
		if (messageID != null) {
			result.put(MESSAGE_ID, messageID.toJSON());
		}
		if (messageIDs != null) {
			JSONArray				array = new JSONArray();
			
			messageIDs.forEach(id -> {array.put(id.toJSON());});
			result.put(MESSAGE_IDS, array);
		}
		if (mediaMarker != null) {
			result.put(MEDIA_MARKER, mediaMarker.toJSON());
		}
		if (rootChunkID != null) {
			result.put(ROOT_CHUNK_ID, rootChunkID.toString());
		}
		if (tag != null) {
			result.put(TAG, tag.toJSON());
		}
		if (tagTarget != null) {
			result.put(TAG_TARGET, tagTarget.name());
		}
		if (tagID != null) {
			result.put(TAG_ID, tagID.toString());
		}
		if (actuatorCommand != null) {
			result.put(ACTUATOR_COMMAND, actuatorCommand.toJSON());
		}
		if (sensorSpec != null) {
			result.put(SENSOR_SPEC, sensorSpec.toJSON());
		}
		if (secureFile != null) {
			result.put(SECURE_FILE, secureFile.getData());
		}
		if (federationInformation != null) {
			result.put(FEDERATION_INFORMATION, federationInformation.toJSON());
		}
		if (endpointInformation != null) {
			result.put(ENDPOINT_INFORMATION, endpointInformation.toJSON());
		}
		result.put(ENDPOINT_NAME, endpointName);
		if (stringByteArray != null) {
			// The raw byte array is put directly, and fromJSON reads it back with getByteArray.
			// That keeps non-text fragment bytes intact across the round trip.
			result.put(STRING_VALUE, stringByteArray);
		}
		if (transactionID != null) {
			result.put(TRANSACTION_ID, transactionID.toString());
		}
		if (changeTarget != null) {
			result.put(CHANGE_TARGET, changeTarget.name());
		}
		if (projection != null) {
			result.put(PROJECTION, projection.toJSON());
		}
		if (lookupResults != null) {
			result.put(LOOKUP_RESULTS, lookupResults.toJSON());
		}
		if (databaseState != null) {
			result.put(DATABASE_STATE, databaseState.toJSON());
		}
		result.put(LONG_VALUE, longValue);
		if (assistanceType != null) {
			result.put(ASSISTANCE_TYPE, assistanceType.name());
		}
		if (fragmentInformation != null) {
			result.put(FRAGMENT_INFORMATION, fragmentInformation.toJSON());
		}
		if (databaseVersionContainer != null) {
			result.put(DATABASE_VERSION_CONTAINER, databaseVersionContainer.toJSON());
		}
		if (tokens != null) {
			JSONObject				map = new JSONObject();
			
			// Keys the map by TokenType name, so fromJSON can resolve each one with valueOf.
			tokens.forEach((tokenType, count) -> map.put(tokenType.name(), count));
			result.put(TOKENS, map);
		}
		if (payloadPriority != 2) {
			result.put(PAYLOAD_PRIORITY, payloadPriority);
		}
		// An empty offline list is dropped entirely, unlike the signets list, which is written
		// even when empty.
		if (signetsOffline != null && !signetsOffline.isEmpty()) {
			JSONArray				array = new JSONArray();

			signetsOffline.forEach(signet -> array.put(signet.toJSON()));
			result.put(SIGNETS_OFFLINE, array);
		}
		if (writeTokenToGTSInputs != null) {
			JSONObject map = new JSONObject();

			// Each write token becomes an object key whose value is an array of that token's
			// inputs, in list order.
			writeTokenToGTSInputs.forEach((writeToken, list) -> {
				JSONArray array1 = new JSONArray();

				list.forEach(gtsInput -> array1.put(gtsInput.toJSON()));
				map.put(writeToken, array1);
			});
			result.put(GTS_INPUTS, map);
		}

		return result;
	}
	
	/**
	 * Starts from a bare Payload, so any key that is missing keeps the field's default: null, or 2
	 * for the priority. A missing command key leaves command null. Keys with no matching case are
	 * skipped silently.
	 */
	public static Payload	fromJSON(JSONObject json) {

		Payload 		result = new Payload();

		// Each case sets only its own field, so the order in which the keys arrive does not change
		// the result.
		json.keySet().forEach(key -> {
			switch (key) {
			// Builds a HashMap. An entry whose name is not a TokenType, or whose value is not a
			// number, is skipped instead of failing the whole payload.
			case TOKENS -> {
				JSONObject				map = json.getJSONObject(key);

				result.tokens = new HashMap<TokenType, Double>();
				map.keySet().forEach(k -> {
					try {
						result.tokens.put(TokenType.valueOf(k), map.getDouble(k));
					} catch (Exception ignored) {}
				});
			}
			case COMMAND -> {
				try {
				// An unknown command name becomes unsupportedCommand rather than failing, so a
				// newer sender's command still yields a Payload.
				result.command = Command.valueOf(json.getString(key));
				} catch (Exception ignored) {
					result.command = Command.unsupportedCommand;
				}
			}
			case PAYLOAD_PRIORITY -> result.payloadPriority = json.getInt(key);
			case LONG_VALUE_2 -> result.longValue2 = json.getLong(key);
			case LONG_VALUE_3 -> result.longValue3 = json.getLong(key);
			case ROOT_CHUNK -> result.rootChunk = RootChunk.fromJSON(json.getJSONObject(key));
			case LONG_VALUE -> result.longValue = json.getLong(key);
			case FLOW_ID -> result.flowID = FlowID.fromString(json.getString(key));
			case NOTIFICATION -> result.notification = Notification.fromJSON(json.getJSONObject(key));
			case EMAIL_DESCRIPTOR -> result.emailDescriptor = EmailDescriptor.fromJSON(json.getJSONObject(key));
			case WEB_HOOK_DESCRIPTOR -> result.webHookDescriptor = WebHookDescriptor.fromJSON(json.getJSONObject(key));
			case REMOTE_COMMAND_RESULT -> result.remoteCommandResult = RemoteCommandResult.fromJSON(json.getJSONObject(key));
			case FRAGMENT_INFORMATION -> result.fragmentInformation = FragmentInformation.fromJSON(json.getJSONObject(key));
			case ASSISTANCE_TYPE -> {
				try {
					// Unlike reason or tagTarget, an unknown assistance type leaves the field null
					// instead of mapping to an unknown constant.
					result.assistanceType = AssistanceType.valueOf(json.getString(key));
				} catch (Exception ignored) {}
			}
			case DATABASE_VERSION_CONTAINER -> result.databaseVersionContainer = DatabaseVersionContainer.fromJSON(json.getJSONObject(key));
			case CHANGE_TARGET -> {
				try {
					result.changeTarget = ChangeTarget.valueOf(json.getString(key));
				} catch (Exception ignored) {
					// Unknown names fall back to ChangeTarget.unknown. reason, actuatorType and
					// tagTarget follow the same rule with their own unknown constants.
					result.changeTarget = ChangeTarget.unknown;
				}
			}
			case TRANSACTION_ID -> result.transactionID = TransactionID.fromString(json.getString(key));
			case REASON -> {
				try {
				result.reason = Reason.valueOf(json.getString(key));
				} catch (Exception ignored) {
					result.reason = Reason.unknown;
				}
			}
			case BOOLEAN_VALUE -> result.booleanValue = json.getBoolean(key);
			case ENDPOINT -> result.endpoint = Endpoint.fromJSON(json.getJSONObject(key));
			case ENDPOINT_ID -> result.endpointID = EndpointID.fromString(json.getString(key));
			case FEDERATION_ID -> result.federationID = FederationID.fromString(json.getString(key));
			case ORIGIN_ID -> result.originID = EndpointID.fromString(json.getString(key));
			case ENDPOINT_IDS -> {
				JSONArray				array = json.getJSONArray(key);
				
				result.endpointIDs = new ArrayList<EndpointID>();
				// Each element is cast to String, so a non-string entry throws ClassCastException
				// and aborts the whole parse.
				array.forEach(string -> {
					result.endpointIDs.add(EndpointID.fromString((String) string));
				});
			}
			case FEDERATION_IDS -> {
				JSONArray				array = json.getJSONArray(key);
				
				result.federationIDs = new ArrayList<FederationID>();
				array.forEach(string -> {
					result.federationIDs.add(FederationID.fromString((String) string));
				});
			}
			case ENDPOINTS -> {
				JSONArray				array = json.getJSONArray(key);
				
				result.endpoints = new ArrayList<Endpoint>();
				array.forEach(ep -> {
					result.endpoints.add(Endpoint.fromJSON((JSONObject) ep));
				});
			}
			case TRUSTED_TAG_MEMBER -> result.trustedTagMember = TrustedTagMember.fromJSON(json.getJSONObject(key));
			case SIGNET -> result.signet = Signet.fromJSON(json.getJSONObject(key));
			case SIGNETS -> {
				JSONArray				array = json.getJSONArray(key);
				
				result.signets = new ArrayList<Signet>();
				array.forEach(entry -> {
					result.signets.add(Signet.fromJSON((JSONObject) entry));
				});
			}
			case SIGNETS_OFFLINE -> {
				JSONArray				array = json.getJSONArray(key);

				result.signetsOffline = new ArrayList<Signet>();
				array.forEach(entry -> {
					result.signetsOffline.add(Signet.fromJSON((JSONObject) entry));
				});
			}
			case CONTENT -> result.hyperContent = HyperContent.fromJSON(json.getJSONArray(key));
			case ACTUATOR_TYPE -> {
				try {
					result.actuatorType = ActuatorType.valueOf(json.getString(key));
				} catch (Exception ignored) {
					result.actuatorType = ActuatorType.unknown;
				}
			}
			case CONVERSATION -> result.conversation = Conversation.fromJSON(json.getJSONObject(key));
			case CONVERSATION_ID -> result.conversationID = ConversationID.fromJSON(json.getJSONObject(key));
			case CONVERSATION_IDS -> {
				JSONArray				array = json.getJSONArray(key);

				result.conversationIDs = new ArrayList<ConversationID>();
				array.forEach(jsonObject -> result.conversationIDs.add(ConversationID.fromJSON((JSONObject)jsonObject)));
			}
			case CONVERSATIONS -> {
				JSONArray				array = json.getJSONArray(key);

				result.conversations = new ArrayList<Conversation>();
				array.forEach(jsonObject -> result.conversations.add(Conversation.fromJSON((JSONObject)jsonObject)));
			}
			case VOTE -> {
				try {
					// An unparseable vote leaves vote null with no fallback constant.
					result.vote = Vote.valueOf(json.getString(key));
				} catch (Exception ignored) {
				}
			}
			case MESSAGE -> result.message = Message.fromJSON(json.getJSONObject(key));
			case MESSAGE_ID -> result.messageID = MessageID.fromJSON(json.getJSONObject(key));
			case MESSAGE_IDS -> {
				JSONArray				array = json.getJSONArray(key);

				result.messageIDs = new ArrayList<MessageID>();
				array.forEach(jsonObject -> result.messageIDs.add(MessageID.fromJSON((JSONObject)jsonObject)));
			}
			case ROOT_CHUNK_ID -> result.rootChunkID = RootChunkID.fromString(json.getString(key));
			case MEDIA_MARKER -> result.mediaMarker = MediaMarker.fromJSON(json.getJSONObject(key));
			case TAG -> result.tag = Tag.fromJSON(json.getJSONObject(key));
			case TAG_TARGET -> {
				try {
					result.tagTarget = TagTarget.valueOf(json.getString(key));
				} catch (Exception ignored) {
					result.tagTarget = TagTarget.unknown;
				}
			}
			case TAG_ID ->  result.tagID = TagID.fromString(json.getString(key));
			case SECURE_FILE -> result.secureFile = SecureFile.fromString(json.getString(key));
			case ACTUATOR_COMMAND -> result.actuatorCommand = ActuatorCommand.fromJSON(json.getJSONObject(key));
			case SENSOR_SPEC -> result.sensorSpec = SensorSpec.fromJSON(json.getJSONObject(key));
			case FEDERATION_INFORMATION -> result.federationInformation = FederationInformation.fromJSON(json.getJSONObject(key));
			case ENDPOINT_INFORMATION -> result.endpointInformation = EndpointInformation.fromJSON(json.getJSONObject(key));
			case ENDPOINT_NAME -> result.endpointName = json.getString(key);
			case STRING_VALUE -> result.stringByteArray = json.getByteArray(key);
			case PROJECTION -> result.projection = Projection.fromJSON(json.getJSONObject(key));
			case LOOKUP_RESULTS -> result.lookupResults = LookupResults.fromJSON(json.getJSONObject(key));
			case DATABASE_STATE -> result.databaseState = DatabaseState.fromJSON(json.getJSONObject(key));
			// Rebuilds each write token's list in array order and then stores it in a new
			// ConcurrentHashMap. For example, {"t":[x,y]} becomes t mapped to [x,y].
			case GTS_INPUTS -> {
				JSONObject map = json.getJSONObject(key);

				result.writeTokenToGTSInputs = new ConcurrentHashMap<>();

				map.keySet().forEach(k -> {
					JSONArray array = map.getJSONArray(k);

					ArrayList<GTSInput> list = new ArrayList<>();
					for (int i = 0; i < array.length(); i++) {
						list.add(GTSInput.fromJSON(array.getJSONObject(i)));
					}

					result.writeTokenToGTSInputs.put(k, list);
				});
			}
			}
		});

		return result;
	}

	public ConcurrentMap<String, List<GTSInput>> getWriteTokenToGTSInputs() {

		return writeTokenToGTSInputs;
	}

	public ActuatorType getActuatorType() {

		return actuatorType;
	}

	public Notification getNotification() {

		return notification;
	}

	public EmailDescriptor getEmailDescriptor() {

		return emailDescriptor;
	}

	public WebHookDescriptor getWebHookDescriptor() {

		return webHookDescriptor;
	}

	public RemoteCommandResult getRemoteCommandResult() {
		return remoteCommandResult;
	}

	public RootChunkID getRootChunkID() {
		return rootChunkID;
	}

	public MediaMarker getMediaMarker() {

		return mediaMarker;
	}

	public Vote getVote() {
		
		return vote;
	}

	/**
	 * Unpacks a payloadBundle by parsing stringByteArray as a JSON array and rebuilding each
	 * element with fromJSON, in order. Returns an empty list when no bytes are set.
	 */
	public List<Payload>	getPayloads() {

		ArrayList<Payload>	result = new ArrayList<>();

		if (stringByteArray != null) {
			JSONArray	array = new JSONArray(getStringValue());

			for (int i = 0; i < array.length(); i++) {
				result.add(Payload.fromJSON(array.getJSONObject(i)));
			}
		}

		return result;
	}

	/**
	 * Returns 0 when the field was never set, so a real 0 and a missing value look the same to the
	 * caller.
	 */
	public long getLongValue() {
		
		return Objects.requireNonNullElse(longValue, 0L);
	}

	public long getLongValue2() {

		return Objects.requireNonNullElse(longValue2, 0L);
	}

	public long getLongValue3() {

		return Objects.requireNonNullElse(longValue3, 0L);
	}

	public RootChunk getRootChunk() {

		return rootChunk;
	}

	public FlowID getFlowID() {

		return flowID;
	}

	public DatabaseVersionContainer getDatabaseVersionContainer() {

		return databaseVersionContainer;
	}

	public	DatabaseState	getDatabaseState() {
		
		return databaseState;
	}

	public ChangeTarget getChangeTarget() {
		return changeTarget;
	}

	public TransactionID getTransactionID() {
		return transactionID;
	}

	/**
	 * True exactly when a TransactionID is set, whether created by a factory or read from JSON.
	 */
	public boolean	isTransaction() {

		return transactionID != null;
	}

	public FederationInformation getFederationInformation() {
		
		return federationInformation;
	}

	public EndpointInformation getEndpointInformation() {
		
		return endpointInformation;
	}

	public SecureFile getSecureFile() {

		return secureFile;
	}

	/**
	 * Returns true for every payload.
	 */
	public boolean isPayloadViable() {

		return true;
	}

	public AssistanceType getAssistanceType() {

		return assistanceType;
	}

	/**
	 * Decodes with the platform default charset, which matches the getBytes calls the factories
	 * use to encode.
	 */
	public String getStringValue() {

		if (stringByteArray != null) {
			return new String(stringByteArray);
		}

		return null;
	}

	public String		getPayloadValueAsString() {
		
		return getStringValue();
	}

	/**
	 * Unwraps a replicatePayload by parsing its stored JSON text into a Payload.
	 */
	public Payload getPayloadValue() {

		return fromJSON(getJSONObject());
	}

	public byte[] getStringByteArray() {

		return stringByteArray;
	}

	public void clearStringByteArray() {

		stringByteArray = null;
	}

	/**
	 * Returns the text and drops the byte array in one step, so later calls return null.
	 */
	public String getAndClearStringValue() {

		if (stringByteArray != null) {
			String	result = new String(stringByteArray);

			stringByteArray = null;

			return result;
		}

		return null;
	}

	public String		getEndpointName() {
		
		return endpointName;
	}

	FragmentInformation getFragmentInformation() {

		return fragmentInformation;
	}

	public boolean	getBooleanValue() {
		
		return booleanValue != null ? booleanValue : false;
	}

	/**
	 * True when no endpoint is attached, as with the requestRelationshipReply overloads that carry
	 * only a Reason.
	 */
	public boolean isRejectSalutation() {
		
		return endpoint == null;
	}

	public Reason getReason() {
		
		return reason;
	}

	public Tag	getTag() {

		return tag;
	}

	public TrustedTagMember getTrustedTagMember() {
		
		return trustedTagMember;
	}

	public TagTarget	getTagTarget() {

		return tagTarget;
	}

	public TagID getTagID() {
		
		return tagID;
	}

	public HyperContent getHyperContent() {
		
		return hyperContent;
	}

	public Endpoint getEndpoint() {

		return endpoint;
	}

	public EndpointID getEndpointID() {

		return endpointID;
	}

	public FederationID getFederationID() {

		return federationID;
	}

	public Map<TokenType, Double> getTokens() {

		return tokens;
	}

	public EndpointID	getOriginID() {
		
		return originID;
	}

	public Message		getMessage() {
		
		return message;
	}

	public MessageID getMessageID() {

		return messageID;
	}

	public Conversation getConversation() {

		return conversation;
	}

	public ConversationID getConversationID() {

		return conversationID;
	}

	public List<EndpointID>	getEndpointIDs() {
		
		return endpointIDs;
	}

	public List<FederationID>	getFederationIDs() {

		return federationIDs;
	}

	public List<Endpoint>	getEndpoints() {
		
		return endpoints;
	}

	public List<ConversationID>	getConversationIDs() {
		
		return conversationIDs;
	}

	public List<Conversation> getConversations() {
		
		return conversations;
	}

	public List<MessageID>	getMessageIDs() {
		
		return messageIDs;
	}


	public Command getCommand() {

		return command;
	}

	public Signet	getSignet() {
		
		return signet;
	}

	public List<Signet> getSignets() {
		
		return signets;
	}

	public List<Signet> getSignetsOffline() {

		return signetsOffline != null ? signetsOffline : new ArrayList<>();    // toJSON leaves out an empty list
	}

	public ActuatorCommand getActuatorCommand() {

		return actuatorCommand;
	}

	public SensorSpec getSensorSpec() {

		return sensorSpec;
	}

	public Projection getProjection() {
		
		return projection;
	}

	/**
	 * Tries the lookupResults field first, then the JSON text written by fastLookupResults, and
	 * finally returns a new empty LookupResults, so callers never receive null.
	 */
	public LookupResults getLookupResults() {
		
		if (lookupResults != null) {
			return lookupResults;
		}

		if (stringByteArray != null) {
			return LookupResults.fromJSON(getJSONObject());
		}
		
		return new LookupResults();
	}

	/**
	 * Returns the text of the JSON object toJSON builds, so it inherits toJSON's failure on a null
	 * command.
	 */
	@Override
	public String	toString() {
		
		return toJSON().toString(0);
	}

	/**
	 * Compares the listed fields one by one. stringByteArray goes through Arrays.equals, so two
	 * payloads holding equal bytes in different arrays compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Payload payload = (Payload) o;
		return payloadPriority == payload.payloadPriority && Objects.equals(booleanValue, payload.booleanValue) && Objects.equals(longValue, payload.longValue) && Objects.equals(longValue2, payload.longValue2) && Arrays.equals(stringByteArray, payload.stringByteArray) && Objects.equals(assistanceType, payload.assistanceType) && Objects.equals(fragmentInformation, payload.fragmentInformation) && Objects.equals(flowID, payload.flowID) && Objects.equals(rootChunk, payload.rootChunk) && Objects.equals(notification, payload.notification) && Objects.equals(tokens, payload.tokens) && Objects.equals(endpoint, payload.endpoint) && Objects.equals(endpointID, payload.endpointID) && Objects.equals(originID, payload.originID) && Objects.equals(endpointIDs, payload.endpointIDs) && Objects.equals(endpoints, payload.endpoints) && Objects.equals(signet, payload.signet) && Objects.equals(signets, payload.signets) && Objects.equals(hyperContent, payload.hyperContent) && Objects.equals(federationID, payload.federationID) && Objects.equals(federationIDs, payload.federationIDs) && Objects.equals(actuatorType, payload.actuatorType) && Objects.equals(endpointName, payload.endpointName) && Objects.equals(reason, payload.reason) && Objects.equals(conversation, payload.conversation) && Objects.equals(conversationID, payload.conversationID) && Objects.equals(conversationIDs, payload.conversationIDs) && Objects.equals(conversations, payload.conversations) && Objects.equals(vote, payload.vote) && Objects.equals(message, payload.message) && Objects.equals(messageID, payload.messageID) && Objects.equals(messageIDs, payload.messageIDs) && Objects.equals(mediaMarker, payload.mediaMarker) && Objects.equals(rootChunkID, payload.rootChunkID) && Objects.equals(tag, payload.tag) && Objects.equals(tagTarget, payload.tagTarget) && Objects.equals(tagID, payload.tagID) && Objects.equals(secureFile, payload.secureFile) && Objects.equals(actuatorCommand, payload.actuatorCommand) && Objects.equals(sensorSpec, payload.sensorSpec) && Objects.equals(endpointInformation, payload.endpointInformation) && Objects.equals(federationInformation, payload.federationInformation) && Objects.equals(transactionID, payload.transactionID) && Objects.equals(changeTarget, payload.changeTarget) && Objects.equals(projection, payload.projection) && Objects.equals(lookupResults, payload.lookupResults) && Objects.equals(databaseState, payload.databaseState) && Objects.equals(databaseVersionContainer, payload.databaseVersionContainer) && command == payload.command;
	}

	/**
	 * Hashes the listed fields with Objects.hash. The byte array is then folded in with
	 * Arrays.hashCode, because Objects.hash would hash the array by identity and break consistency
	 * with equals.
	 */
	@Override
	public int hashCode() {
		int result = Objects.hash(booleanValue, longValue, longValue2, assistanceType, fragmentInformation, flowID, rootChunk, notification, tokens, endpoint, endpointID, originID, endpointIDs, endpoints, signet, signets, hyperContent, federationID, federationIDs, actuatorType, endpointName, reason, conversation, conversationID, conversationIDs, conversations, vote, message, messageID, messageIDs, mediaMarker, rootChunkID, tag, tagTarget, tagID, secureFile, actuatorCommand, sensorSpec, endpointInformation, federationInformation, transactionID, changeTarget, projection, lookupResults, databaseState, databaseVersionContainer, command, payloadPriority);
		result = 31 * result + Arrays.hashCode(stringByteArray);
		return result;
	}
}
