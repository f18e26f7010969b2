/*
 * Keeps this endpoint's messages and their traffic with peers, all through static methods over
 * shared static state. Reads go through an LRU cache whose misses load from the pending write-back
 * queue or from the message's virtual file. Changes are cached at once and saved later by
 * write-backs that run on one scheduled thread. Listeners learn of changes from events that a
 * single dispatcher thread, started when the class loads, takes from a queue; peers learn of them
 * through propagate. Transfer agents fetch chunk messages, with at most three running at once.
 * startup restores them once, and shutdown stops the threads and write-backs.
 */
package io.miviVia.message;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.ConcurrentLRUCache;
import io.miviVia.common.Vote;
import io.miviVia.common.WriteBack;
import io.miviVia.common.WriteBackCollection;
import io.miviVia.common.WriteBackCollectionHandler;
import io.miviVia.content.BodyPart;
import io.miviVia.content.BodyPartID;
import io.miviVia.content.Chunk;
import io.miviVia.content.ChunkContainer;
import io.miviVia.content.ChunkCreationListener;
import io.miviVia.content.ContentDescriptor;
import io.miviVia.content.ContentRating;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.content.RootChunkID;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.RTS;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationID;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.Constants;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.networking.TransactionID;
import io.miviVia.networking.Transporter;
import io.miviVia.policy.DistributionPolicy;
import io.miviVia.policy.LifeCyclePolicy;
import io.miviVia.security.SecurityManager;
import io.miviVia.tag.DotTagFactory;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagTarget;
import io.miviVia.tag.TagType;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;
import io.miviVia.vortex.agents.AutonomicSynchronizer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The store of messages: one virtual file per message, read back through an LRU cache, with meta data,
 * journals, transfer agents and send statuses kept alongside, and the handler of the message payloads from peers.
 */
public final class MessageFactory {

	private static final Logger LOG = Logger.getLogger(MessageFactory.class.getSimpleName());

	private static final String MESSAGE_META_DATA_VIRTUAL_DIRECTORY_NAME = "messageMetaData";
	private static final int MAXIMUM_CACHE_SIZE = 10000;
	private static final int MAXIMUM_ACTIVE_TRANSFER_AGENTS = 3;
	/**
	 * Fixed when the class loads. On an MCP, messages of posts and communities go straight to
	 * subscribers rather than to the replicator, requests never go to the core, and the database
	 * version is not incremented.
	 */
	private static final boolean I_AM_AN_MCP = EndpointType.mcp.equals(MiviVia.getEndpointType());

	/**
	 * Cleared once, by shutdown. Once it is false, the dispatcher loop, requestMessage,
	 * resumeTransferRequest, scheduleTransferAgents and writeBackLater stop doing work.
	 */
	private static volatile boolean keepRunning = true;
	/**
	 * Makes startup's restore run only on its first call.
	 */
	private static final AtomicBoolean started = new AtomicBoolean();

	/**
	 * Passed to every write-back that newWriteBack and newWriteBackCollection create, and runs the
	 * tasks of writeBackLater.
	 */
	private static final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("MessageFactory"));
	/**
	 * Runs message requests, transfer resumes and processMessage callbacks off the caller's
	 * thread.
	 */
	private static final ExecutorService workers = Executors.newCachedThreadPool(new ThreadFactoryWithNamePrefix("MessageFactoryWorker"));

	// listeners and events
	private static final BlockingQueue<MessageChangeEvent> EVENT_QUEUE = new LinkedBlockingQueue<>();
	/**
	 * Holds the listeners to every message. MESSAGE_LISTENERS holds the listeners to a single
	 * message, and an entry is dropped once its list is empty.
	 */
	private static final CopyOnWriteArrayList<MessageChangeListener> LISTENERS = new CopyOnWriteArrayList<>();
	private static final ConcurrentMap<MessageID, CopyOnWriteArrayList<MessageChangeListener>> MESSAGE_LISTENERS = new ConcurrentHashMap<>();
	private static final CopyOnWriteArrayList<TransferChangeListener> TRANSFER_LISTENERS = new CopyOnWriteArrayList<>();
	private static final CopyOnWriteArrayList<MessageWriteBackListener> WRITE_BACK_LISTENERS = new CopyOnWriteArrayList<>();
	private static final CopyOnWriteArrayList<MediaMarkerChangeListener> MEDIA_MARKER_LISTENERS = new CopyOnWriteArrayList<>();
	private static final CopyOnWriteArrayList<PasteBufferListener> PASTE_BUFFER_LISTENERS = new CopyOnWriteArrayList<>();

	// messages and their meta data
	static final Set<MessageID> MESSAGE_REQUESTS = ConcurrentHashMap.newKeySet();
	/**
	 * Holds one pending future per requested message, so concurrent requests for the same message
	 * share one network request. requestMessage's completion handler removes the entry.
	 */
	private static final ConcurrentMap<MessageID, CompletableFuture<Message>> FETCHES = new ConcurrentHashMap<>();
	/**
	 * Misses load through readMessage, so a get returns null only when the message is neither
	 * queued for saving nor on disk.
	 */
	private static final ConcurrentLRUCache<MessageID, Message> CACHE = new ConcurrentLRUCache<>(MessageFactory::readMessage, 1024, MAXIMUM_CACHE_SIZE, 16);
	/**
	 * Meta data loaded so far. Entries leave only through purgeMessage or zeroize.
	 */
	private static final ConcurrentMap<MessageID, MessageMetaData> META_DATA = new ConcurrentHashMap<>();
	/**
	 * Saves a queued message under its owner's directory, then tells the write-back listeners the
	 * queue depth after the save.
	 */
	private static final WriteBackCollection<Message> messageWriteBack = newWriteBackCollection(message -> {
		SecureFileSystem.savePayloadToVirtualFile(Payload.putMessage(message), getVirtualPath(SecureFileSystem.MESSAGE_VIRTUAL_DIRECTORY_NAME, message.getMessageID()));
		queueEvent(MessageChangeEvent.writeBackQueueUpdate(message.getMessageID(), ChangeType.saved, getMessageWriteBackDepth()));
	});
	/**
	 * Saves whatever meta data the map holds when the write-back runs, so several changes in a row
	 * end in one save of the latest state. If purgeMessage removed the entry in the meantime,
	 * nothing is written.
	 */
	private static final WriteBackCollection<MessageID> metaDataWriteBack = newWriteBackCollection(messageID -> {
		MessageMetaData metaData = META_DATA.get(messageID);
		if (metaData != null)
			SecureFileSystem.savePayloadToVirtualFile(Payload.putJSONObject(metaData.toJSON()), getVirtualPath(MESSAGE_META_DATA_VIRTUAL_DIRECTORY_NAME, messageID));
	});

	// outcasts, garbage collector and journals, each kept in its own secure file
	private static final Set<MessageID> OUTCASTS = restore(SecureFileSystem.OUTCAST_MESSAGES_FILE_NAME, string -> {
		// The outcast file holds a JSON array of MessageID objects. An empty or unreadable file
		// gives an empty set through restore.
		Set<MessageID> result = ConcurrentHashMap.newKeySet();
		JSONArray array = new JSONArray(string);
		for (int i = 0; i < array.length(); i++)
			result.add(MessageID.fromJSON(array.getJSONObject(i)));
		return result;
	}, ConcurrentHashMap::newKeySet);
	/**
	 * Rewrites the whole outcast set as one line of JSON on each run.
	 */
	private static final WriteBack outcastsWriteBack = newWriteBack(SecureFileSystem.OUTCAST_MESSAGES_FILE_NAME, () -> {
		JSONArray array = new JSONArray();
		OUTCASTS.forEach(messageID -> array.put(messageID.toJSON()));
		return array.toString(0);
	});
	/**
	 * Restored from its secure file, or new when that file is empty or corrupt. gcWriteBack saves
	 * it again after writeBackMessageGarbageCollector is called.
	 */
	private static final MessageGarbageCollector gc = restore(SecureFileSystem.MESSAGE_GARBAGE_COLLECTOR_FILE_NAME, string -> MessageGarbageCollector.fromJSON(new JSONArray(string)), MessageGarbageCollector::new);
	private static final WriteBack gcWriteBack = newWriteBack(SecureFileSystem.MESSAGE_GARBAGE_COLLECTOR_FILE_NAME, () -> gc.toJSON().toString(0));
	private static final MediaMarkerJournal mediaMarkerJournal = restore(SecureFileSystem.MEDIA_MARKER_JOURNAL_FILE_NAME, string -> MediaMarkerJournal.fromJSON(new JSONObject(string)), MediaMarkerJournal::new);
	private static final WriteBack mediaMarkerWriteBack = newWriteBack(SecureFileSystem.MEDIA_MARKER_JOURNAL_FILE_NAME, () -> mediaMarkerJournal.toString());
	private static final TransferredFileJournal transferredFileJournal = restore(SecureFileSystem.TRANSFERRED_FILE_JOURNAL_FILE_NAME, string -> TransferredFileJournal.fromJSON(new JSONObject(string)), TransferredFileJournal::new);
	private static final WriteBack transferredFileWriteBack = newWriteBack(SecureFileSystem.TRANSFERRED_FILE_JOURNAL_FILE_NAME, () -> transferredFileJournal.toString());

	// transfer agents and send statuses
	private static final ConcurrentMap<String, TransferAgent> TRANSFER_AGENTS = new ConcurrentHashMap<>();
	/**
	 * Agents waiting for one of the MAXIMUM_ACTIVE_TRANSFER_AGENTS slots, in queue order;
	 * ACTIVE_TRANSFER_AGENTS holds the agents that have a slot. Both sets change only while the
	 * TRANSFER_AGENTS monitor is held.
	 */
	private static final ConcurrentLinkedQueue<TransferAgent> PENDING_TRANSFER_AGENTS = new ConcurrentLinkedQueue<>();
	private static final Set<TransferAgent> ACTIVE_TRANSFER_AGENTS = ConcurrentHashMap.newKeySet();
	/**
	 * Saves only if the agent is still the one registered under its key, so an agent that was
	 * replaced or unregistered before the write-back ran does not reappear as a file.
	 */
	private static final WriteBackCollection<TransferAgent> transferAgentWriteBack = newWriteBackCollection(agent -> {
		if (TRANSFER_AGENTS.get(getKey(agent)) == agent)
			SecureFileSystem.savePayloadToVirtualFile(Payload.putJSONObject(agent.toJSON()), getTransferAgentVirtualPath(agent));
	});
	/**
	 * Keyed by root chunk: one send status for each file this endpoint sent.
	 */
	private static final ConcurrentMap<RootChunkID, SendStatus> SEND_STATUSES = new ConcurrentHashMap<>();
	/**
	 * Uses the same guard as the agent write-back: only the status still registered for its root
	 * chunk is saved.
	 */
	private static final WriteBackCollection<SendStatus> sendStatusWriteBack = newWriteBackCollection(sendStatus -> {
		if (SEND_STATUSES.get(sendStatus.rootChunk.rootChunkID) == sendStatus)
			SecureFileSystem.savePayloadToVirtualFile(Payload.putJSONObject(sendStatus.toJSON()), getSendStatusVirtualPath(sendStatus.rootChunk.rootChunkID));
	});

	// paste buffer
	private static final CopyOnWriteArrayList<MessageID> PASTE_BUFFER = new CopyOnWriteArrayList<>();

	static {
		new Thread(() -> {
			// A single thread delivers every event, so listeners see events in queue order and a
			// slow listener delays all later ones. take() blocks while the queue is empty; the
			// shutdown event wakes it so the loop can see that keepRunning is false and end.
			while (keepRunning) {
				try {
					dispatch(EVENT_QUEUE.take());
				} catch (InterruptedException ex) {
					LOG.log(Level.SEVERE, "Can not dispatch event", ex);
				}
			}
			LOG.log(Level.INFO, "Exited Event Dispatch Thread");
		}, "Message Event Dispatcher").start();
	}

	private MessageFactory() {
	}

	//*************************************************************************
	//* Lifecycle
	//*************************************************************************

	/**
	 * Restores the transfer agents and send statuses, then queues the agents that were not suspended
	 */
	public static void startup() {
		LOG.log(Level.FINE, "Startup");
		// Only the first call restores. Send statuses are restored before agents, and an agent
		// restored as suspended stays out of the queue until it is resumed.
		if (started.compareAndSet(false, true)) {
			restoreFiles(SecureFileSystem.SEND_STATUS_VIRTUAL_DIRECTORY_NAME, json -> {
				SendStatus sendStatus = SendStatus.fromJSON(json);
				SEND_STATUSES.put(sendStatus.rootChunk.rootChunkID, sendStatus);
			});
			restoreFiles(SecureFileSystem.TRANSFER_AGENT_VIRTUAL_DIRECTORY_NAME, json -> {
				TransferAgent agent = TransferAgent.fromJSON(json);
				TRANSFER_AGENTS.put(getKey(agent), agent);
				if (!agent.isSuspended())
					queueTransferAgent(agent);
			});
			LOG.log(Level.FINE, "Restored {0} transfer agents and {1} send statuses", new Object[]{TRANSFER_AGENTS.size(), SEND_STATUSES.size()});
		}
	}

	public static void shutdown() {
		// Only the first call does anything.
		if (keepRunning) {
			LOG.log(Level.INFO, "Shutdown");
			// Cleared before the agents are destroyed, so purgeTransferAgent and
			// purgeSendStatusAgent keep their files and startup finds them again.
			keepRunning = false;
			// The write-backs are shut down while executorService is still running.
			flushWriteBacks();
			gc.shutdown();
			// stop the agents, their files stay for the next start
			new ArrayList<>(TRANSFER_AGENTS.values()).forEach(TransferAgent::destroy);
			executorService.shutdownNow();
			workers.shutdownNow();
			// The queue is emptied and one shutdown event is added, so the dispatcher wakes from
			// take(), logs the event and then ends its loop.
			EVENT_QUEUE.clear();
			EVENT_QUEUE.offer(MessageChangeEvent.shutdown());
		}
	}

	/**
	 * Remove every message, its meta data, and every file of this factory
	 */
	public static void zeroize() {
		// Shutting down first stops the write-backs, so no queued save runs after the directories
		// and files below are deleted.
		shutdown();
		CACHE.clear();
		META_DATA.clear();
		OUTCASTS.clear();
		PASTE_BUFFER.clear();
		SecureFileSystem.deleteVirtualDirectory(SecureFileSystem.MESSAGE_VIRTUAL_DIRECTORY_NAME);
		SecureFileSystem.deleteVirtualDirectory(MESSAGE_META_DATA_VIRTUAL_DIRECTORY_NAME);
		SecureFileSystem.deleteVirtualDirectory(SecureFileSystem.TRANSFER_AGENT_VIRTUAL_DIRECTORY_NAME);
		SecureFileSystem.deleteVirtualDirectory(SecureFileSystem.SEND_STATUS_VIRTUAL_DIRECTORY_NAME);
		for (String fileName : new String[]{SecureFileSystem.OUTCAST_MESSAGES_FILE_NAME, SecureFileSystem.MESSAGE_GARBAGE_COLLECTOR_FILE_NAME,
				SecureFileSystem.MEDIA_MARKER_JOURNAL_FILE_NAME, SecureFileSystem.TRANSFERRED_FILE_JOURNAL_FILE_NAME})
			SecureFileSystem.deleteSecureFile(fileName);
		TRANSFER_AGENTS.clear();
		SEND_STATUSES.clear();
	}

	private static void flushWriteBacks() {
		messageWriteBack.shutdown();
		metaDataWriteBack.shutdown();
		transferAgentWriteBack.shutdown();
		sendStatusWriteBack.shutdown();
		outcastsWriteBack.shutdown();
		gcWriteBack.shutdown();
		mediaMarkerWriteBack.shutdown();
		transferredFileWriteBack.shutdown();
	}

	//*************************************************************************
	//* Reading messages and caches
	//*************************************************************************

	public static Message getMessage(MessageID messageID) {
		return getMessage(messageID, true);
	}

	/**
	 * @param distributedLazyLoad if true and the message is not here, request it from a peer; it arrives later with a changed(add) event
	 * @return the message, or null if it is not here (yet)
	 */
	public static Message getMessage(MessageID messageID, boolean distributedLazyLoad) {
		// A null ID yields null without making a request.
		if (messageID == null)
			return null;
		// A cache miss has already tried the write-back queue and the file through readMessage, so
		// only a message that is absent here reaches requestMessage.
		Message message = CACHE.get(messageID);
		if (message == null && distributedLazyLoad)
			requestMessage(messageID);
		return message;
	}

	public static Future<Message> processMessage(MessageID messageID, boolean distributedLazyLoad, MessageProcessor messageProcessor) {
		// The processor runs on a worker, and only for a message that is here or that arrives.
		// When nothing is requested (lazy load off, outcast, shutting down, or already requested
		// elsewhere), the future completes with null and the processor is not called. The future
		// from requestMessage may be shared with other callers.
		Message message = getMessage(messageID, false);
		CompletableFuture<Message> future = message == null && distributedLazyLoad ? requestMessage(messageID) : null;
		if (future == null)
			future = CompletableFuture.completedFuture(message);
		return future.thenApplyAsync(result -> {
			if (result != null)
				messageProcessor.processMessage(result);
			return result;
		}, workers);
	}

	/**
	 * Answer a peer's getMessage request
	 */
	public static void handleGetMessage(EndpointID originID, TransactionID transactionID, MessageID messageID, int payloadPriority) {
		// Replies with the local copy only, or with null when the message is not here, and never
		// starts a request of its own. The reply carries the requester's payload priority.
		Payload reply = Payload.getMessageReply(originID, transactionID, getMessage(messageID, false));
		reply.payloadPriority = payloadPriority;
		Transporter.getInstance().sendReply(originID, reply);
	}

	/**
	 * @return the chunk if it is here, otherwise null after requesting it; it arrives with a changed(add) event,
	 * or the requester is told it failed
	 */
	static Message getChunk(EndpointID originID, ConversationID conversationID, MessageID chunkMessageID, TransferAgent requester, boolean fromPost) {
		Message chunk = getMessage(chunkMessageID, false);
		if (chunk != null)
			return chunk;
		// The request carries the priority of the requesting agent.
		Payload payload = Payload.getMessage(EndpointFactory.getMyEndpointID(), chunkMessageID);
		payload.payloadPriority = requester.payloadPriority;
		// Set once, so that failedToGetChunk reaches the agent only one time, although nak can
		// come both from the reply handler and from a failed send.
		AtomicBoolean failed = new AtomicBoolean();
		ReplyHandler replyHandler = new ReplyHandler() {
			@Override
			public void ack(Payload reply) {
				// An ack that carries no message counts as a failure.
				Message message = reply.getMessage();
				if (message == null) {
					nak();
					return;
				}
				// only transfers into MiviVia keep the chunks, the others only pass through the cache
				if (TransferTarget.miviVia.equals(requester.transferTarget))
					storeMessage(message);
				else
					CACHE.put(chunkMessageID, message);
				// The changed(add) event is how the requesting agent learns that the chunk is now
				// readable through getMessage.
				queueEvent(MessageChangeEvent.changed(message, ChangeType.add, ChangeTarget.message));
			}

			@Override
			public void nak() {
				if (failed.compareAndSet(false, true))
					requester.failedToGetChunk(chunkMessageID);
			}
		};
		Transporter transporter = Transporter.getInstance();
		// A chunk of a post goes through the core unless this endpoint is an MCP; any other chunk
		// is asked of originID.
		boolean sent = fromPost && !I_AM_AN_MCP ? transporter.sendRequestToCore(payload, -1, replyHandler) : transporter.sendRequest(originID, payload, -1, replyHandler);
		if (!sent) {
			LOG.log(Level.FINE, "Unable to request chunk {0} of conversation {1} from {2}", new Object[]{chunkMessageID, conversationID, originID});
			replyHandler.nak();
		}
		// Returns null whenever a request was made. The caller learns of the chunk from the
		// changed(add) event or from failedToGetChunk.
		return null;
	}

	static void evictMessage(MessageID messageID) {
		// Drops only the cached copy. The file and any queued save stay, and the next getMessage
		// reloads the message.
		CACHE.remove(messageID);
	}

	public static int getCacheSize() {
		return CACHE.size();
	}

	public static long getMaximumCacheSize() {
		return CACHE.getMaximumSizeAllowed();
	}

	public static long getTotalBytesInMessageCache() {
		// Sums the hyper content sizes of cached messages only. The one-element array lets the
		// lambda add to the total.
		long[] total = new long[1];
		CACHE.forEach((messageID, message) -> {
			if (message.getHyperContent() != null)
				total[0] += message.getHyperContent().getTotalSize();
		});
		return total[0];
	}

	public static int getMetaDataCacheSize() {
		return META_DATA.size();
	}

	public static void clearCache() {
		CACHE.clear();
	}

	public static HyperContent getHyperContent(MessageID messageID) {
		Message message = getMessage(messageID);
		return message != null ? message.getHyperContent() : null;
	}

	public static BodyPart getBodyPart(MessageID messageID, BodyPartID bodyPartID) {
		HyperContent hyperContent = getHyperContent(messageID);
		return hyperContent != null ? hyperContent.getBodyPartByBodyPartID(bodyPartID) : null;
	}

	public static String getPublicName(MessageID messageID) {
		Message message = getMessage(messageID);
		return message != null ? message.getPublicName() : null;
	}

	public static long getPublicIcon(MessageID messageID) {
		Message message = getMessage(messageID);
		return message != null ? message.getPublicIcon() : -1;
	}

	public static ContentRating getOverallContentRating(MessageID messageID) {
		HyperContent hyperContent = getHyperContent(messageID);
		return hyperContent != null ? hyperContent.getOverallContentRating() : ContentRating.U;
	}

	public static String getFileNameFromMessage(MessageID messageID) {
		BodyPart bodyPart = getFileBodyPart(getHyperContent(messageID));
		return bodyPart != null ? bodyPart.getContentDescription() : null;
	}

	public static byte[] getFileContentFromMessage(MessageID messageID) {
		BodyPart bodyPart = getFileBodyPart(getHyperContent(messageID));
		return bodyPart != null ? bodyPart.contentBody : null;
	}

	public static boolean isRightToExport(MessageID messageID) {
		Message message = getMessage(messageID);
		// The owner may always export. Anyone else needs the distribution policy's right to
		// export. A message that is not here gives false, after it has been requested.
		return message != null && (message.isOwner(EndpointFactory.getMyFederationID()) || message.getDistributionPolicy().isRightToExport());
	}

	//*************************************************************************
	//* Creating, modifying, deleting and outcasting messages
	//*************************************************************************

	public static Message createMessage(ConversationID conversationID, HyperContent hyperContent, MessageType messageType, boolean trackViews, MessageID parentMessageID) {
		// getConversation throws MiviViaException for an unknown conversation before any message
		// is stored.
		Message message = new Message(getConversation(conversationID), EndpointFactory.getMyEndpoint(), hyperContent, messageType, trackViews);
		attach(conversationID, parentMessageID, message);
		return message;
	}

	/**
	 * Create a message whose content descriptors are split into chunk messages, each referenced by a root chunk body part
	 */
	public static Message createMessage(ConversationID conversationID, MessageID parentMessageID, HyperContent hyperContent, List<ContentDescriptor> contentDescriptors, ChunkCreationListener listener) {
		// With no hyper content an empty one is used. Root chunk body parts are added before
		// attach, so the first copy sent already references every chunk message.
		Message message = new Message(getConversation(conversationID), EndpointFactory.getMyEndpoint(), hyperContent != null ? hyperContent : new HyperContent(), MessageType.normal, true);
		if (contentDescriptors != null)
			addRootChunks(conversationID, message.getMessageID(), message.getHyperContent(), contentDescriptors, listener);
		attach(conversationID, parentMessageID, message);
		return message;
	}

	/**
	 * The file travels in one body part: the data is its content body, the file name its content description
	 */
	public static Message createMessageContainingFile(ConversationID conversationID, String fileName, byte[] data, boolean trackViews) {
		HyperContent hyperContent = new HyperContent(new BodyPart(BodyPart.MIME_TYPE_FILE_NAME, data).setContentDescription(fileName));
		return createMessage(conversationID, hyperContent, MessageType.file, trackViews, null);
	}

	public static void attachMessage(ConversationID conversationID, Message message) {
		attach(conversationID, null, message);
	}

	public static void modifyMessage(ConversationID conversationID, MessageID messageID, HyperContent modifiedHyperContent, List<RootChunkID> rootChunksToRemove,
			List<ContentDescriptor> contentDescriptorsToAdd, ChunkCreationListener listener, long when) {
		Message message = getMessage(messageID, false);
		// Only a message already here can be modified; there is no lazy load.
		if (message == null)
			throw new MiviViaException("Unknown message " + messageID);
		HyperContent current = message.getHyperContent();
		// The work is done on a copy so the message's own hyper content stays unchanged until
		// handlePutHyperContent sets the new one.
		HyperContent hyperContent = modifiedHyperContent != null ? modifiedHyperContent : current != null ? current.createCopy() : new HyperContent();
		if (rootChunksToRemove != null && current != null) {
			for (BodyPart bodyPart : current.getBodyPartsByMIMEType(BodyPart.MIME_TYPE_ROOT_CHUNK)) {
				RootChunk rootChunk = bodyPart.getRootChunk();
				// The chunk messages of each removed root chunk are deleted here. Each delete is
				// sent through propagate with the root message's ID, so it reaches that message's
				// recipients.
				if (rootChunksToRemove.contains(rootChunk.rootChunkID)) {
					hyperContent.remove(bodyPart);
					rootChunk.chunkContainers.forEach(chunkContainer -> {
						handleDeleteMessage(chunkContainer.messageID);
						propagate(messageID, Payload.deleteMessage(chunkContainer.messageID));
					});
				}
			}
		}
		if (contentDescriptorsToAdd != null)
			addRootChunks(conversationID, messageID, hyperContent, contentDescriptorsToAdd, listener);
		// Passed as my own change, so it is applied whatever its time and sent out.
		handlePutHyperContent(messageID, hyperContent, when, true);
	}

	public static void replaceBodyPart(MessageID messageID, String uri, BodyPart bodyPart, long when) {
		Message message = getMessage(messageID, false);
		if (message != null && message.getHyperContent() != null) {
			// Changes the cached message in place, then saves it and sends the new hyper content
			// stamped with the message's updated lastChanged.
			message.replaceByURI(uri, bodyPart, when);
			updateMessage(message, ChangeTarget.content, Payload.putMessageHyperContent(messageID, message.getHyperContent(), message.getLastChanged()));
		}
	}

	public static void renameFileInMessage(MessageID messageID, String renameTo) {
		HyperContent hyperContent = getHyperContent(messageID);
		BodyPart bodyPart = getFileBodyPart(hyperContent);
		// Only the first file-name body part is replaced. A new part with the same bytes and the
		// new name takes its place in a copy, and the copy is applied as my own change.
		if (bodyPart != null) {
			HyperContent renamed = hyperContent.createCopy();
			renamed.remove(bodyPart);
			renamed.add(new BodyPart(BodyPart.MIME_TYPE_FILE_NAME, bodyPart.contentBody).setContentDescription(renameTo));
			handlePutHyperContent(messageID, renamed, MiviVia.getSystemCurrentTimeMillis(), true);
		}
	}

	/**
	 * Take in a message sent to me, or mine to propagate; an older copy than the one I have, or an outcast, is ignored
	 */
	public static void handlePutMessage(Message message, boolean iDidThis) {
		// A null message or an outcast is dropped before anything is read.
		if (message == null || OUTCASTS.contains(message.getMessageID()))
			return;
		MessageID messageID = message.getMessageID();
		Message old = getMessage(messageID, false);
		// Only a strictly newer copy replaces the one here. With a stored lastChanged of 1000, an
		// incoming 1000 is ignored and 1001 is taken.
		if (old != null && old.getLastChanged() >= message.getLastChanged())
			return;
		storeMessage(message);
		// The meta data's last-changed time is updated only when this replaces an earlier copy.
		if (old != null)
			updateMetaDataLastChanged(message, messageID);
		queueEvent(MessageChangeEvent.changed(message, old == null ? ChangeType.add : ChangeType.update, ChangeTarget.message));
		if (iDidThis || I_AM_AN_MCP)    // the MCP passes on a message of a post or community whose reference came first
			propagate(messageID, Payload.putMessage(message));
	}

	public static void handlePutHyperContent(MessageID messageID, HyperContent hyperContent, long when, boolean iDidThis) {
		Message message = getMessage(messageID, false);
		// A peer's change older than the message is dropped, and one with the same time is
		// applied. My own change is applied whatever its time.
		if (message == null || (!iDidThis && when < message.getLastChanged()))
			return;
		// setHyperContent reports whether anything changed. Only then is the message saved, and it
		// is sent only if the change is mine.
		if (message.setHyperContent(hyperContent, when))
			updateMessage(message, ChangeTarget.content, iDidThis ? Payload.putMessageHyperContent(messageID, hyperContent, when) : null);
	}

	/**
	 * Put new real time session data into its data message and send it to the participants only
	 */
	public static void updateRTSData(RTS rts, byte[] data, long when) {
		HyperContent hyperContent = new HyperContent(new BodyPart(BodyPart.MIME_TYPE_RTS_DATA, data, BodyPart.URI_RTS_DATA));
		Message message = getMessage(rts.dataMessageID, false);
		// The local data message is saved without being propagated. The data goes only to the
		// session's participants, and it is sent even when the data message is not here.
		if (message != null && message.setHyperContent(hyperContent, when))
			updateMessage(message, ChangeTarget.content, null);
		Transporter.getInstance().send(new ArrayList<>(rts.participants), Payload.putMessageHyperContent(rts.dataMessageID, hyperContent, when));
	}

	public static void handleDeleteMessage(MessageID messageID) {
		purgeMessage(messageID);
	}

	/**
	 * Remove a message with its meta data and dot tags from cache, write back queue and files
	 */
	static void purgeMessage(MessageID messageID) {
		// Read before the cache entry goes, so the deleted event can carry the message.
		Message message = getMessage(messageID, false);
		CACHE.remove(messageID);
		// Cancelling the queued saves keeps a pending write-back from recreating the files deleted
		// here; the meta data is handled the same way below.
		if (message != null)
			messageWriteBack.cancelWriteBackOf(message);
		SecureFileSystem.deleteVirtualFile(getVirtualPath(SecureFileSystem.MESSAGE_VIRTUAL_DIRECTORY_NAME, messageID));
		META_DATA.remove(messageID);
		metaDataWriteBack.cancelWriteBackOf(messageID);
		SecureFileSystem.deleteVirtualFile(getVirtualPath(MESSAGE_META_DATA_VIRTUAL_DIRECTORY_NAME, messageID));
		DotTagFactory.purgeDotTagJournal(messageID);
		// Only a message that was here produces a deleted event.
		if (message != null) {
			LOG.log(Level.FINER, "Purged message {0}", messageID);
			queueEvent(MessageChangeEvent.deleted(message, messageID, ChangeTarget.message));
		}
	}

	/**
	 * Remove every message owned by the federation
	 */
	public static void purgeFederation(FederationID federationID) {
		Set<MessageID> messageIDs = ConcurrentHashMap.newKeySet();
		// IDs come both from the federation's directory on disk and from the cache, so messages
		// that are cached but not yet saved are purged too. The set drops duplicates.
		SecureFileSystem.getVirtualFiles(SecureFileSystem.MESSAGE_VIRTUAL_DIRECTORY_NAME + File.separator + federationID.getFileName())
				.forEach(virtualPath -> messageIDs.add(new MessageID(new File(virtualPath))));
		CACHE.forEach((messageID, message) -> {
			if (messageID.isOwner(federationID))
				messageIDs.add(messageID);
		});
		messageIDs.forEach(MessageFactory::purgeMessage);
		LOG.log(Level.FINE, "Purged {0} messages of federation {1}", new Object[]{messageIDs.size(), federationID});
	}

	public static void outcastMessage(MessageID messageID, boolean iDidThis) {
		// add returns false for a message already outcast, so a repeated call does nothing.
		// Outcast IDs are then refused by handlePutMessage and requestMessage.
		if (OUTCASTS.add(messageID)) {
			outcastsWriteBack.writeBack();
			purgeMessage(messageID);
			// Only my own outcasting is sent to my federation and counted as a database change.
			if (iDidThis) {
				Transporter.getInstance().sendToFederation(EndpointFactory.getMyFederationID(), Payload.outcastMessage(messageID));
				incrementMyDatabaseVersion();
			}
		}
	}

	public static List<MessageID> getOutcasts() {
		return new ArrayList<>(OUTCASTS);
	}

	public static void clearOutcasts() {
		// Lets handlePutMessage and requestMessage accept those messages again.
		OUTCASTS.clear();
		outcastsWriteBack.writeBack();
	}

	//*************************************************************************
	//* Meta data, conversation links, views, votes and policies
	//*************************************************************************

	/**
	 * @return the meta data of the message, created if there is none
	 */
	public static MessageMetaData getMetaData(MessageID messageID) {
		MessageMetaData metaData = conditionallyGetMetaData(messageID);
		// When there is no file, nothing was stored, so a new empty entry is created here and kept
		// in memory. It reaches disk with the next write-back of its ID.
		return metaData != null ? metaData : META_DATA.computeIfAbsent(messageID, key -> {
			MessageMetaData result = new MessageMetaData();
			result.messageID = key;
			return result;
		});
	}

	/**
	 * @return the meta data of the message, or null if it has none
	 */
	public static MessageMetaData conditionallyGetMetaData(MessageID messageID) {
		// Loads from the file on first use. When there is no file, the mapping function returns
		// null, nothing is stored, and the next call reads the file again.
		return META_DATA.computeIfAbsent(messageID, key -> {
			Payload payload = SecureFileSystem.getPayloadFromVirtualFile(getVirtualPath(MESSAGE_META_DATA_VIRTUAL_DIRECTORY_NAME, key));
			if (payload == null)
				return null;
			MessageMetaData result = MessageMetaData.fromJSON(payload.getJSONObject());
			result.messageID = key;
			return result;
		});
	}

	static void updateMetaDataLastChanged(Message message, MessageID messageID) {
		// When setLastChanged reports a change, a deleted event for the viewed-by list is queued.
		// Either way the meta data is saved.
		if (getMetaData(messageID).setLastChanged(message.getLastChanged()))
			queueEvent(MessageChangeEvent.deleted(message, messageID, ChangeTarget.viewedByList));
		metaDataWriteBack.writeBack(messageID);
	}

	public static void linkConversation(MessageID messageID, ConversationID conversationID) {
		// Linking a conversation that is already linked changes nothing.
		if (getMetaData(messageID).conversationReferences.addIfAbsent(conversationID)) {
			metaDataWriteBack.writeBack(messageID);
			// When the message is being requested, its pending collection for this conversation is
			// cancelled.
			if (MESSAGE_REQUESTS.contains(messageID))
				gc.cancelCollectMessages(conversationID, Collections.singletonList(messageID));
		}
	}

	/**
	 * Once no conversation references the message, it and its chunks are collected
	 */
	public static void unlinkConversation(MessageID messageID, ConversationID conversationID) {
		MessageMetaData metaData = conditionallyGetMetaData(messageID);
		if (metaData != null && metaData.conversationReferences.remove(conversationID)) {
			metaDataWriteBack.writeBack(messageID);
			// When the last reference goes, the message and every chunk message listed by its root
			// chunks go to the garbage collector. The chunks can be found only if the message is
			// here.
			if (metaData.conversationReferences.isEmpty()) {
				Message message = getMessage(messageID, false);
				gc.collectMessage(messageID);
				if (message != null)
					gc.collectMessages(getChunkMessageIDs(message.getHyperContent()));
			}
		}
	}

	public static List<ConversationID> getReferencingConversationIDs(MessageID messageID) {
		MessageMetaData metaData = conditionallyGetMetaData(messageID);
		return metaData != null ? new ArrayList<>(metaData.conversationReferences) : new ArrayList<>();
	}

	public static void addViewedByMe(MessageID messageID) {
		handleAddMessageViewer(messageID, EndpointFactory.getMyFederationID(), MiviVia.getSystemCurrentTimeMillis(), true);
	}

	public static void deleteViewedByMe(MessageID messageID) {
		handleDeleteMessageViewer(messageID, EndpointFactory.getMyFederationID(), MiviVia.getSystemCurrentTimeMillis(), true);
	}

	public static List<FederationID> getViewedByList(MessageID messageID) {
		MessageMetaData metaData = conditionallyGetMetaData(messageID);
		return metaData != null ? metaData.getViewedByList() : new ArrayList<>();
	}

	public static void handleAddMessageViewer(MessageID messageID, FederationID federationID, long when, boolean iDidThis) {
		Message message = getMessage(messageID, false);
		// Needs the message to be here; meta data alone is not enough to record a viewer.
		if (message != null && getMetaData(messageID).addViewedBy(federationID, when)) {
			metaDataWriteBack.writeBack(messageID);
			queueEvent(MessageChangeEvent.changed(message, ChangeType.update, ChangeTarget.viewedByList));
			// Each destination gets its own payload addressed to it. The destinations are the
			// other members of the owner's federation and my other members.
			if (iDidThis && message.isTrackViews())
				getViewerDestinations(messageID).forEach(endpointID -> Transporter.getInstance().send(endpointID, Payload.addMessageViewer(endpointID, messageID, federationID, when)));
		}
	}

	public static void handleDeleteMessageViewer(MessageID messageID, FederationID federationID, long when, boolean iDidThis) {
		MessageMetaData metaData = conditionallyGetMetaData(messageID);
		// Works on the meta data even when the message is absent. The deleted event then carries a
		// null message, and nothing is sent.
		if (metaData != null && metaData.deleteViewedBy(federationID, when)) {
			metaDataWriteBack.writeBack(messageID);
			Message message = getMessage(messageID, false);
			queueEvent(MessageChangeEvent.deleted(message, messageID, ChangeTarget.viewedByList));
			if (iDidThis && message != null && message.isTrackViews())
				Transporter.getInstance().send(getViewerDestinations(messageID), Payload.deleteMessageViewer(messageID, federationID, when));
		}
	}

	public static void setTrackViews(MessageID messageID, boolean state) {
		Message message = getMessage(messageID, false);
		// setTrackViews reports a change; only then is the whole message saved and sent.
		if (message != null && message.setTrackViews(state))
			updateMessage(message, ChangeTarget.message, Payload.putMessage(message));
	}

	public static boolean isTrackViews(MessageID messageID) {
		Message message = getMessage(messageID);
		return message != null && message.isTrackViews();
	}

	/**
	 * Cast my vote; the change to the tally goes to the owner of the message, the vote itself to my federation
	 */
	public static void castMyVote(ConversationID conversationID, MessageID messageID, Vote vote, long when, boolean iDidThis) {
		Long voteChange = getMetaData(messageID).castMyVote(vote, when);
		if (voteChange != null) {
			metaDataWriteBack.writeBack(messageID);
			Message message = getMessage(messageID, false);
			if (message != null)
				queueEvent(MessageChangeEvent.changed(message, ChangeType.update, ChangeTarget.vote));
			if (iDidThis) {
				Transporter transporter = Transporter.getInstance();
				transporter.sendToFederation(EndpointFactory.getMyFederationID(), Payload.castMyVote(conversationID, messageID, vote, when));
				if (messageID.isOwner(EndpointFactory.getMyFederationID()))
					handlePutVoteChange(conversationID, messageID, voteChange);
				else
					transporter.sendToFederation(messageID.getOwner(), Payload.putVoteChange(conversationID, messageID, voteChange));
				incrementMyDatabaseVersion();
			}
		}
	}

	public static Vote getMyVote(MessageID messageID) {
		MessageMetaData metaData = conditionallyGetMetaData(messageID);
		return metaData != null ? metaData.getMyVote() : Vote.none;
	}

	/**
	 * On the owner: apply a change to the tally and send the message out again
	 */
	public static void handlePutVoteChange(ConversationID conversationID, MessageID messageID, long voteChange) {
		Message message = getMessage(messageID, false);
		// Only the owner applies the change. It then re-sends the whole message so every copy gets
		// the new tally.
		if (message != null && message.isOwner(EndpointFactory.getMyFederationID())) {
			message.updateVote(voteChange);
			updateMessage(message, ChangeTarget.vote, Payload.putMessage(message));
		}
	}

	public static DistributionPolicy getDistributionPolicy(MessageID messageID) {
		Message message = getMessage(messageID);
		return message != null ? message.getDistributionPolicy() : null;
	}

	public static void setDistributionPolicy(MessageID messageID, DistributionPolicy distributionPolicy) {
		Message message = getMessage(messageID, false);
		if (message != null && message.setDistributionPolicy(distributionPolicy))
			updateMessage(message, ChangeTarget.distributionPolicy, Payload.putMessage(message));
	}

	public static LifeCyclePolicy getLifeCyclePolicy(MessageID messageID) {
		Message message = getMessage(messageID);
		return message != null ? message.getLifeCyclePolicy() : null;
	}

	public static void setLifeCyclePolicy(MessageID messageID, LifeCyclePolicy lifeCyclePolicy) {
		Message message = getMessage(messageID, false);
		if (message != null && message.setLifeCyclePolicy(lifeCyclePolicy))
			updateMessage(message, ChangeTarget.message, Payload.putMessage(message));
	}

	//*************************************************************************
	//* Tags on messages
	//*************************************************************************

	public static void handleAddTag(Tag tag, MessageID messageID, long when, boolean iAddedThis) {
		Message message = getMessage(messageID, false);
		// Dot tags live in DotTagFactory's journal, even for a message that is not here, and go
		// only to my federation. Other tags are stored in the message and sent to its recipients.
		if (TagType.dot.equals(tag.tagType)) {
			if (DotTagFactory.addDotTag(messageID, tag, when)) {
				if (message != null)
					queueEvent(MessageChangeEvent.changed(message, ChangeType.update, ChangeTarget.tag));
				if (iAddedThis) {
					Transporter.getInstance().sendToFederation(EndpointFactory.getMyFederationID(), Payload.addTag(messageID, tag, when));
					incrementMyDatabaseVersion();
				}
			}
		} else if (message != null && message.addPublicTag(tag, when)) {
			updateMessage(message, ChangeTarget.tag, iAddedThis ? Payload.addTag(messageID, tag, when) : null);
		}
	}

	/**
	 * @param removeFromConversations also delete the tag from the messages tags of the conversations that reference the message
	 */
	public static void handleDeleteTag(Tag tag, MessageID messageID, long when, boolean iDeletedThis, boolean removeFromConversations) {
		Message message = getMessage(messageID, false);
		if (TagType.dot.equals(tag.tagType)) {
			// The deleted event is queued even when the message is not here, with a null message.
			if (DotTagFactory.deleteDotTag(messageID, tag, when)) {
				queueEvent(MessageChangeEvent.deleted(message, messageID, ChangeTarget.tag));
				if (iDeletedThis) {
					Transporter.getInstance().sendToFederation(EndpointFactory.getMyFederationID(), Payload.deleteTag(messageID, tag, when));
					incrementMyDatabaseVersion();
				}
			}
		} else if (message != null && message.deletePublicTag(tag, when)) {
			storeMessage(message);
			queueEvent(MessageChangeEvent.deleted(message, messageID, ChangeTarget.tag));
			if (iDeletedThis)
				propagate(messageID, Payload.deleteTag(messageID, tag, when));
		}
		if (iDeletedThis && removeFromConversations)
			getReferencingConversationIDs(messageID).forEach(conversationID -> ConversationFactory.handleDeleteTag(tag, conversationID, when, TagTarget.messages, true, false));
	}

	public static boolean isStarTagValid(Tag tag, MessageID messageID) {
		// The tag is checked against its signing data for the message's owner federation.
		return SecurityManager.getInstance().isStarTagValid(tag, tag.getSigningData(messageID.getOwner()));
	}

	//*************************************************************************
	//* Media markers and transferred files
	//*************************************************************************

	public static void setMediaMarker(RootChunkID rootChunkID, long marker, long when, boolean iDidThis) {
		// The journal decides whether the marker changed. Only then are listeners told and, if the
		// change is mine, my federation.
		if (mediaMarkerJournal.setMediaMarker(rootChunkID, marker, when)) {
			queueEvent(MessageChangeEvent.mediaMarkerChanged(rootChunkID, marker));
			if (iDidThis) {
				Transporter.getInstance().sendToFederation(EndpointFactory.getMyFederationID(), Payload.setMediaMarker(rootChunkID, new MediaMarker(marker, when)));
				incrementMyDatabaseVersion();
			}
		}
	}

	public static long getMediaMarker(RootChunkID rootChunkID) {
		return mediaMarkerJournal.getMediaMarker(rootChunkID);
	}

	public static MediaMarkerJournal getMediaMarkerJournal() {
		// Callers get a copy, so changes to it leave the journal untouched; the same holds for
		// getTransferredFileJournal.
		return mediaMarkerJournal.createCopy();
	}

	// called under the journal's lock: hand the write back to another thread so its flush can take that lock
	static void writeBackMediaMarkers() {
		writeBackLater(mediaMarkerWriteBack);
	}

	static void recordTransferredFile(RootChunkID rootChunkID, String filePath) {
		transferredFileJournal.recordTransferredFile(rootChunkID, filePath);
	}

	public static boolean isFileTransferred(RootChunkID rootChunkID) {
		return transferredFileJournal.isFileTransferred(rootChunkID);
	}

	public static String getTransferredFilePath(RootChunkID rootChunkID) {
		return transferredFileJournal.getTransferredFilePath(rootChunkID);
	}

	public static TransferredFileJournal getTransferredFileJournal() {
		return transferredFileJournal.createCopy();
	}

	static void writeBackTransferredFileJournal() {
		writeBackLater(transferredFileWriteBack);
	}

	//*************************************************************************
	//* Transfer agents and send status
	//*************************************************************************

	/**
	 * Create and queue a transfer agent; a live agent for the same root chunk and target is returned instead.
	 * Random access agents are not queued, their reader drives them.
	 */
	public static TransferAgent createTransferAgent(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk, TransferTarget transferTarget,
			String baseDirectory, String fileName, boolean sendTransferUpdates, boolean fromPost) {
		// An agent for the same root chunk and target is reused unless it was destroyed. A
		// random-access agent is always new and replaces any agent registered under its key.
		TransferAgent existing = getTransferAgent(rootChunk.rootChunkID, transferTarget);
		if (existing != null && !existing.destroyed && !TransferTarget.randomAccess.equals(transferTarget))
			return existing;
		TransferAgent agent = new TransferAgent(conversationID, rootMessageID, rootChunk, transferTarget, baseDirectory, fileName, sendTransferUpdates, fromPost);
		TRANSFER_AGENTS.put(getKey(agent), agent);
		if (!TransferTarget.randomAccess.equals(transferTarget))
			queueTransferAgent(agent);
		return agent;
	}

	public static ArrayList<TransferAgent> getTransferAgents() {
		return new ArrayList<>(TRANSFER_AGENTS.values());
	}

	public static TransferAgent getTransferAgent(RootChunkID rootChunkID, TransferTarget transferTarget) {
		// Must build the same key as getKey.
		return TRANSFER_AGENTS.get(rootChunkID + "_" + transferTarget);
	}

	public static void queueTransferAgent(TransferAgent agent) {
		synchronized (TRANSFER_AGENTS) {
			// Destroyed or completed agents are ignored, and so is an agent already running in a
			// slot.
			if (agent.destroyed || agent.isCompleted() || ACTIVE_TRANSFER_AGENTS.contains(agent) && agent.isRunning())
				return;
			// An agent in the active set that is not running leaves the set, so it waits for a
			// slot again instead of holding one.
			ACTIVE_TRANSFER_AGENTS.remove(agent);
			if (!agent.isRunning()) // a restored running agent keeps its state
				agent.setTransferStatus(TransferStatus.queued);
			// The contains check keeps an agent in only one place in the queue.
			if (!PENDING_TRANSFER_AGENTS.contains(agent))
				PENDING_TRANSFER_AGENTS.add(agent);
		}
		// The event and the scheduling happen after the lock is released.
		transferStatusChanged(agent);
		scheduleTransferAgents();
	}

	public static void resumeTransferAgent(TransferAgent agent) {
		// An agent running in a slot is resumed on a worker; any other agent goes through the
		// queue.
		if (agent.isRunning() && ACTIVE_TRANSFER_AGENTS.contains(agent))
			resumeTransferRequest(agent, false);
		else
			queueTransferAgent(agent);
	}

	public static void suspendTransferAgent(TransferAgent agent) {
		synchronized (TRANSFER_AGENTS) {
			// Suspending frees the slot at once, and scheduleTransferAgents fills it from the
			// queue.
			PENDING_TRANSFER_AGENTS.remove(agent);
			ACTIVE_TRANSFER_AGENTS.remove(agent);
			agent.setTransferStatus(TransferStatus.suspended);
		}
		transferStatusChanged(agent);
		scheduleTransferAgents();
	}

	public static boolean isTransferAgentActive(TransferAgent agent) {
		return ACTIVE_TRANSFER_AGENTS.contains(agent);
	}

	public static boolean isTransferAgentPending(TransferAgent agent) {
		return PENDING_TRANSFER_AGENTS.contains(agent);
	}

	/**
	 * The agent is done: free its slot and file, start the next one, and stop the agent
	 */
	static void completeTransferAgent(TransferAgent agent) {
		// The completed event is sent first. The agent is then unregistered, so its file goes and
		// no slot is held, the next agent is scheduled, and the agent is destroyed last.
		agent.setTransferStatus(TransferStatus.completed);
		transferStatusChanged(agent);
		unregisterTransferAgent(agent);
		scheduleTransferAgents();
		agent.destroy();
	}

	/**
	 * Take the agent out of the queue and the active set; a destroyed agent is also forgotten with its file
	 */
	static void purgeTransferAgent(TransferAgent agent) {
		// While running, a destroyed agent is forgotten along with its file. After shutdown, or
		// for an agent not destroyed, it only leaves the queue and the active set, so its file
		// stays for the next startup.
		if (agent.destroyed && keepRunning)
			unregisterTransferAgent(agent);
		else
			synchronized (TRANSFER_AGENTS) {
				PENDING_TRANSFER_AGENTS.remove(agent);
				ACTIVE_TRANSFER_AGENTS.remove(agent);
			}
		scheduleTransferAgents();
	}

	static void setTransferAgentWaitingForConnection(TransferAgent agent) {
		synchronized (TRANSFER_AGENTS) {
			// The slot is freed but the agent is not queued again. It runs again only after
			// queueTransferAgent or resumeTransferAgent.
			ACTIVE_TRANSFER_AGENTS.remove(agent);
			agent.setTransferStatus(TransferStatus.waitingForConnection);
		}
		transferStatusChanged(agent);
		scheduleTransferAgents();
	}

	/**
	 * @param immediately run the agent's resume on this thread rather than on a worker
	 */
	static void resumeTransferRequest(TransferAgent agent, boolean immediately) {
		// After shutdown the workers are stopped, so only an immediate resume still runs.
		if (immediately)
			agent.doResume();
		else if (keepRunning)
			workers.execute(agent::doResume);
	}

	static void writeBackTransferAgent(TransferAgent agent) {
		// Random-access agents are never saved, so startup never restores them.
		if (!TransferTarget.randomAccess.equals(agent.transferTarget))
			transferAgentWriteBack.writeBack(agent);
	}

	public static SendStatus getSendStatus(RootChunkID rootChunkID) {
		return SEND_STATUSES.get(rootChunkID);
	}

	public static ArrayList<SendStatus> getSendStatus(ConversationID conversationID) {
		// Scans every send status for ones belonging to the conversation.
		ArrayList<SendStatus> result = new ArrayList<>();
		SEND_STATUSES.values().forEach(sendStatus -> {
			if (conversationID.equals(sendStatus.conversationID))
				result.add(sendStatus);
		});
		return result;
	}

	public static ArrayList<SendStatus> getAllSendStatuses() {
		return new ArrayList<>(SEND_STATUSES.values());
	}

	/**
	 * Record a receiver's progress on a file I sent; -1 chunks and -1 bytes means that receiver aborted
	 */
	public static void handleUpdateSendStatus(FederationID fromFederationID, ConversationID conversationID, MessageID rootMessageID, RootChunkID rootChunkID,
			long totalChunks, long totalBytes, long totalFilesTransferred, boolean complete) {
		SendStatus sendStatus = SEND_STATUSES.get(rootChunkID);
		if (sendStatus == null) {
			// On the first report, the root chunk is looked up in the root message's hyper content
			// or, when there is no root message, in the conversation's.
			Conversation conversation = rootMessageID == null ? ConversationFactory.getConversation(conversationID) : null;
			RootChunk rootChunk = findRootChunk(rootMessageID != null ? getHyperContent(rootMessageID) : conversation != null ? conversation.getHyperContent() : null, rootChunkID);
			if (rootChunk == null) {
				LOG.log(Level.FINE, "Ignoring transfer status of unknown root chunk {0}", rootChunkID);
				return;
			}
			// computeIfAbsent keeps a single status when two first reports race.
			sendStatus = SEND_STATUSES.computeIfAbsent(rootChunkID, key -> new SendStatus(conversationID, rootMessageID, rootChunk));
		}
		// Each receiving federation's latest counts replace its earlier ones.
		sendStatus.federationIDTotalChunks.put(fromFederationID, totalChunks);
		sendStatus.federationIDTotalBytes.put(fromFederationID, totalBytes);
		sendStatusWriteBack.writeBack(sendStatus);
		// An abort produces only the abort event, with no progress update.
		if (totalChunks == -1 && totalBytes == -1) {
			queueEvent(MessageChangeEvent.transferAbortFederation(conversationID, rootMessageID, sendStatus.rootChunk, fromFederationID));
		} else {
			queueEvent(MessageChangeEvent.transferUpdate(conversationID, rootMessageID, sendStatus.rootChunk, fromFederationID, totalChunks, totalBytes, totalFilesTransferred));
			// The complete event carries no target, bytes or file name.
			if (complete)
				queueEvent(MessageChangeEvent.transferComplete(conversationID, rootMessageID, sendStatus.rootChunk, null, null, null, totalFilesTransferred));
		}
	}

	static void purgeSendStatusAgent(SendStatus sendStatus) {
		// remove(key, value) succeeds only for the registered instance, so a stale status cannot
		// delete its successor's file. After shutdown nothing is deleted.
		if (keepRunning && SEND_STATUSES.remove(sendStatus.rootChunk.rootChunkID, sendStatus)) {
			sendStatusWriteBack.cancelWriteBackOf(sendStatus);
			SecureFileSystem.deleteVirtualFile(getSendStatusVirtualPath(sendStatus.rootChunk.rootChunkID));
		}
	}

	//*************************************************************************
	//* Write-back and garbage collector
	//*************************************************************************

	static void writeBackMessageGarbageCollector() {
		gcWriteBack.writeBack();
	}

	public static void addWriteBackListener(MessageWriteBackListener listener) {
		WRITE_BACK_LISTENERS.addIfAbsent(listener);
	}

	public static void removeWriteBackListener(MessageWriteBackListener listener) {
		WRITE_BACK_LISTENERS.remove(listener);
	}

	public static int getTotalMessagesPendingWriteBack(Set<MessageID> messageIDs) {
		// Counts the given IDs that still have a queued save.
		int total = 0;
		for (MessageID messageID : messageIDs) {
			// messages are equal by their ID, so a dummy stands in for the one queued
			if (messageWriteBack.contains(messageID, (key, set) -> set.contains(Message.createDummyChunk((MessageID) key))))
				total++;
		}
		return total;
	}

	//*************************************************************************
	//* Paste buffer
	//*************************************************************************

	public static void addToPasteBuffer(List<MessageID> messageIDs) {
		// addAllAbsent returns how many IDs were new, so listeners hear only when the buffer grew.
		if (PASTE_BUFFER.addAllAbsent(messageIDs) > 0)
			pasteBufferChanged();
	}

	/**
	 * @param copy  paste copies with new IDs, otherwise the messages themselves
	 * @param clear empty the buffer afterwards
	 */
	public static void copyFromPasteBuffer(ConversationID conversationID, boolean copy, boolean clear) {
		// Messages no longer here are skipped. Each pasted message is attached like a new one: it
		// is stored, linked, announced, sent and added to the conversation.
		PASTE_BUFFER.forEach(messageID -> {
			Message message = getMessage(messageID, false);
			if (message != null)
				attach(conversationID, null, copy ? message.createCopy() : message);
		});
		if (clear)
			clearPasteBuffer();
	}

	public static void clearPasteBuffer() {
		PASTE_BUFFER.clear();
		pasteBufferChanged();
	}

	public static boolean isPasteBufferReady() {
		return !PASTE_BUFFER.isEmpty();
	}

	public static long getPastBufferCount() {
		return PASTE_BUFFER.size();
	}

	public static void addPasteBufferListener(PasteBufferListener listener) {
		PASTE_BUFFER_LISTENERS.addIfAbsent(listener);
	}

	public static void removePasteBufferListener(PasteBufferListener listener) {
		PASTE_BUFFER_LISTENERS.remove(listener);
	}

	private static void pasteBufferChanged() {
		queueEvent(MessageChangeEvent.pasteBufferChanged(isPasteBufferReady(), getPastBufferCount()));
	}

	//*************************************************************************
	//* Listeners and event dispatch
	//*************************************************************************

	/**
	 * @param messageID the message to listen to, or null for all messages
	 */
	public static void addChangeListener(MessageChangeListener listener, MessageID messageID) {
		// A listener added twice for the same scope is kept only once.
		if (messageID == null)
			LISTENERS.addIfAbsent(listener);
		else
			MESSAGE_LISTENERS.computeIfAbsent(messageID, key -> new CopyOnWriteArrayList<>()).addIfAbsent(listener);
	}

	public static void removeChangeListener(MessageChangeListener listener, MessageID messageID) {
		if (messageID == null)
			LISTENERS.remove(listener);
		else
			MESSAGE_LISTENERS.computeIfPresent(messageID, (key, listeners) -> {
				listeners.remove(listener);
				return listeners.isEmpty() ? null : listeners;
			});
	}

	public static void addTransferChangeListener(TransferChangeListener listener) {
		TRANSFER_LISTENERS.addIfAbsent(listener);
	}

	public static void removeTransferChangeListener(TransferChangeListener listener) {
		TRANSFER_LISTENERS.remove(listener);
	}

	public static void addMediaMarkerChangeListener(MediaMarkerChangeListener listener) {
		MEDIA_MARKER_LISTENERS.addIfAbsent(listener);
	}

	public static void removeMediaMarkerChangeListener(MediaMarkerChangeListener listener) {
		MEDIA_MARKER_LISTENERS.remove(listener);
	}

	static void queueEvent(MessageChangeEvent event) {
		// Events are delivered later on the dispatcher thread, so listeners never run on the
		// caller's thread. A failed offer drops every queued event.
		if (!EVENT_QUEUE.offer(event)) {
			LOG.log(Level.WARNING, "Event queue is full");
			EVENT_QUEUE.clear();
		}
	}

	private static void dispatch(MessageChangeEvent e) {
		// Change and delete events go to the listeners of all messages and of that message. Every
		// other kind goes to its own listener list, and shutdown only logs.
		switch (e.eventType) {
			case changed -> notifyListeners(getChangeListeners(e.messageID), e, listener -> listener.messageChanged(e.message, e.changeType, e.changeTarget));
			case deleted -> notifyListeners(getChangeListeners(e.messageID), e, listener -> listener.messageDeleted(e.message, e.messageID, e.changeTarget));
			case pasteBufferChanged -> notifyListeners(PASTE_BUFFER_LISTENERS, e, listener -> listener.pasteBufferChanged(e.bufferReady, e.bufferCount));
			case transferUpdate -> notifyListeners(TRANSFER_LISTENERS, e, listener -> listener.transferUpdate(e.conversationID, e.messageID, e.rootChunk, e.federationID, e.totalTransferred, e.totalBytesTransferred, e.totalFilesTransferred));
			case transferAbortFederation -> notifyListeners(TRANSFER_LISTENERS, e, listener -> listener.transferAbort(e.conversationID, e.messageID, e.rootChunk, e.federationID));
			case transferAbortFile -> notifyListeners(TRANSFER_LISTENERS, e, listener -> listener.transferAbort(e.conversationID, e.messageID, e.rootChunk));
			case transferComplete -> notifyListeners(TRANSFER_LISTENERS, e, listener -> listener.transferComplete(e.conversationID, e.messageID, e.rootChunk, e.transferTarget, e.byteArray, e.toFileName, e.totalFilesTransferred));
			case failedToGetChunk -> notifyListeners(TRANSFER_LISTENERS, e, listener -> listener.failedToGetChunk(e.conversationID, e.messageID, e.rootChunk, e.chunkID));
			case notEnoughDiskSpace -> notifyListeners(TRANSFER_LISTENERS, e, listener -> listener.notEnoughDiskSpace(e.conversationID, e.messageID, e.rootChunk, e.spaceNeeded, e.spaceAvailable));
			case transferStatusChanged -> notifyListeners(TRANSFER_LISTENERS, e, listener -> listener.transferStatusChanged(e.conversationID, e.messageID, e.rootChunk, e.transferStatus));
			case mediaMarkerChanged -> notifyListeners(MEDIA_MARKER_LISTENERS, e, listener -> listener.mediaMarkerChanged(e.rootChunkID, e.marker));
			case writeBackQueueUpdate -> notifyListeners(WRITE_BACK_LISTENERS, e, listener -> listener.writeBackQueueUpdate(e.messageID, e.changeType, e.queueDepth));
			case shutdown -> LOG.log(Level.FINE, "Event dispatcher shut down");
		}
	}

	private static <L> void notifyListeners(Collection<L> listeners, MessageChangeEvent event, Consumer<L> call) {
		// An exception from one listener is logged and the next listener still runs, so the
		// dispatcher thread survives.
		listeners.forEach(listener -> {
			try {
				call.accept(listener);
			} catch (Exception ex) {
				LOG.log(Level.SEVERE, "Exception while processing " + event, ex);
			}
		});
	}

	// the listeners to all messages, then those to this message
	private static List<MessageChangeListener> getChangeListeners(MessageID messageID) {
		// A listener registered both globally and for this message is called only once.
		ArrayList<MessageChangeListener> result = new ArrayList<>(LISTENERS);
		List<MessageChangeListener> listeners = messageID != null ? MESSAGE_LISTENERS.get(messageID) : null;
		if (listeners != null)
			listeners.forEach(listener -> {
				if (!result.contains(listener))
					result.add(listener);
			});
		return result;
	}

	//*************************************************************************
	//* Helpers
	//*************************************************************************

	private static Conversation getConversation(ConversationID conversationID) {
		Conversation conversation = ConversationFactory.getConversation(conversationID);
		if (conversation == null)
			throw new MiviViaException("Unknown conversation " + conversationID);
		return conversation;
	}

	/**
	 * Store, link and announce a message, send it to the recipients, and add it to the conversation
	 */
	private static void attach(ConversationID conversationID, MessageID parentMessageID, Message message) {
		MessageID messageID = message.getMessageID();
		// Stored first, so that listeners reacting to the event, and the conversation, can read
		// the message.
		storeMessage(message);
		// Linked before propagate, because propagate finds its recipients through the
		// conversations that reference the message.
		linkConversation(messageID, conversationID);
		queueEvent(MessageChangeEvent.changed(message, ChangeType.add, ChangeTarget.message));
		propagate(messageID, Payload.putMessage(message));
		// Added to the conversation last, stamped with the current time.
		ConversationFactory.addMessageToConversation(conversationID, parentMessageID, message, MiviVia.getSystemCurrentTimeMillis());
	}

	/**
	 * Cache the message and queue it to be saved
	 */
	private static void storeMessage(Message message) {
		// The cache holds the newest copy at once. The file follows when the write-back runs, and
		// readMessage serves the message from the queue until then.
		CACHE.put(message.getMessageID(), message);
		messageWriteBack.writeBack(message);
		queueEvent(MessageChangeEvent.writeBackQueueUpdate(message.getMessageID(), ChangeType.add, getMessageWriteBackDepth()));
	}

	/**
	 * Save a changed message, tell the listeners, and if toSend is not null send it to the recipients
	 */
	private static void updateMessage(Message message, ChangeTarget changeTarget, Payload toSend) {
		storeMessage(message);
		queueEvent(MessageChangeEvent.changed(message, ChangeType.update, changeTarget));
		if (toSend != null)
			propagate(message.getMessageID(), toSend);
	}

	/**
	 * Send to my federation and the subscribers of the conversations that reference the message;
	 * posts and communities go through the replicator
	 */
	private static void propagate(MessageID messageID, Payload payload) {
		RecipientContainer recipients = new RecipientContainer();
		// My federation always receives the payload.
		recipients.federationIDs.add(EndpointFactory.getMyFederationID());
		getReferencingConversationIDs(messageID).forEach(conversationID -> {
			Conversation conversation = ConversationFactory.getConversation(conversationID);
			if (conversation != null) {
				// Outside an MCP, a post or community sends to the replicator instead of to its
				// subscribers; any other conversation adds its subscribers.
				if (conversation.isPostOrCommunity() && !I_AM_AN_MCP)
					recipients.sendToReplicator = true;
				else
					recipients.federationIDs.addAll(conversation.getSubscriberReferences());
			}
		});
		Transporter transporter = Transporter.getInstance();
		if (recipients.sendToReplicator)
			transporter.sendToReplicator(payload);
		// Sent to the federations even when the replicator is used, so my federation always gets
		// the payload.
		transporter.sendToFederation(recipients.federationIDs, payload);
		LOG.log(Level.FINER, "Sent message {0} to {1}", new Object[]{messageID, recipients});
		// Every propagate counts as a database change.
		incrementMyDatabaseVersion();
	}

	private static void incrementMyDatabaseVersion() {
		if (!I_AM_AN_MCP)
			AutonomicSynchronizer.getInstance().incrementMyDatabaseVersion();
	}

	/**
	 * Request a message from its owner, or from the core if I know no member of the owner's federation
	 * @return the future of the reply, or null if the message is outcast or being collected
	 */
	private static CompletableFuture<Message> requestMessage(MessageID messageID) {
		// No request is made during or after shutdown, or for an outcast.
		if (!keepRunning || OUTCASTS.contains(messageID))
			return null;
		CompletableFuture<Message> future = new CompletableFuture<>();
		// A second caller gets the first caller's future.
		CompletableFuture<Message> pending = FETCHES.putIfAbsent(messageID, future);
		if (pending != null)
			return pending;
		// An ID already in MESSAGE_REQUESTS but without a fetch makes no request: the fetch entry
		// is undone and null is returned.
		if (!MESSAGE_REQUESTS.add(messageID)) {
			FETCHES.remove(messageID);
			return null;
		}
		// Both entries are removed whatever the outcome, so a later getMessage can request the
		// message again.
		future.whenComplete((message, ex) -> {
			MESSAGE_REQUESTS.remove(messageID);
			FETCHES.remove(messageID);
		});
		// The request is sent from a worker, so getMessage returns without waiting for the
		// network.
		workers.execute(() -> {
			ReplyHandler replyHandler = new ReplyHandler() {
				@Override
				public void ack(Payload reply) {
					// The reply goes through handlePutMessage, which stores it unless it is
					// outcast or older and fires changed(add). The future completes with the
					// reply's message either way.
					handlePutMessage(reply.getMessage(), false);
					future.complete(reply.getMessage());
				}

				@Override
				public void nak() {
					future.complete(null);
				}
			};
			Payload payload = Payload.getMessage(EndpointFactory.getMyEndpointID(), messageID);
			EndpointID sourceID = getSourceOf(messageID.getOwner());
			Transporter transporter = Transporter.getInstance();
			// Without a known member of the owner's federation, a non-MCP asks the core and an MCP
			// gives up. A failed send completes the future with null.
			if (!(sourceID != null ? transporter.sendRequest(sourceID, payload, -1, replyHandler) : !I_AM_AN_MCP && transporter.sendRequestToCore(payload, -1, replyHandler)))    // the MCP is the core
				future.complete(null);
		});
		return future;
	}

	// the active member of the federation if I know it, otherwise another member
	private static EndpointID getSourceOf(FederationID federationID) {
		// The active endpoint is used only if it is among the other members. Otherwise the first
		// member listed is used, and null is returned when there are none.
		List<EndpointID> memberIDs = EndpointFactory.getAllOtherFederationMemberIDs(federationID);
		Endpoint activeEndpoint = EndpointFactory.getActiveEndpoint(federationID);
		if (activeEndpoint != null && memberIDs.contains(activeEndpoint.getEndpointID()))
			return activeEndpoint.getEndpointID();
		return memberIDs.isEmpty() ? null : memberIDs.get(0);
	}

	// the owner's federation and my other members
	private static List<EndpointID> getViewerDestinations(MessageID messageID) {
		// The other members of the owner's federation come first, followed by those of my other
		// members not already listed.
		List<EndpointID> result = EndpointFactory.getAllOtherFederationMemberIDs(messageID.getOwner());
		EndpointFactory.getMyOtherFederationMemberIDs().forEach(endpointID -> {
			if (!result.contains(endpointID))
				result.add(endpointID);
		});
		return result;
	}

	private static Message readMessage(MessageID messageID) {
		// The write-back queue is checked before the file, so a message evicted from the cache
		// before its save is read back as its newest copy, not the older one on disk.
		Message pending = messageWriteBack.getElement(messageID, (key, set) -> {
			for (Message message : set)
				if (message.getMessageID().equals(key))
					return message;
			return null;
		});
		if (pending != null)
			return pending;
		Payload payload = SecureFileSystem.getPayloadFromVirtualFile(getVirtualPath(SecureFileSystem.MESSAGE_VIRTUAL_DIRECTORY_NAME, messageID));
		// Returns null when neither the queue nor the file has the message.
		return payload != null ? payload.getMessage() : null;
	}

	private static long getMessageWriteBackDepth() {
		return messageWriteBack.size();
	}

	private static String getVirtualPath(String directory, MessageID messageID) {
		// Files are grouped by owner federation, which lets purgeFederation list one federation's
		// messages by directory.
		return directory + File.separator + messageID.getOwner().getFileName() + File.separator + messageID.getFileName();
	}

	private static String getKey(TransferAgent agent) {
		// Allows one agent per root chunk and transfer target; the same key names the agent's
		// file.
		return agent.rootChunk.rootChunkID + "_" + agent.transferTarget;
	}

	private static String getTransferAgentVirtualPath(TransferAgent agent) {
		return SecureFileSystem.TRANSFER_AGENT_VIRTUAL_DIRECTORY_NAME + File.separator + getKey(agent);
	}

	private static String getSendStatusVirtualPath(RootChunkID rootChunkID) {
		return SecureFileSystem.SEND_STATUS_VIRTUAL_DIRECTORY_NAME + File.separator + rootChunkID;
	}

	private static void unregisterTransferAgent(TransferAgent agent) {
		synchronized (TRANSFER_AGENTS) {
			PENDING_TRANSFER_AGENTS.remove(agent);
			ACTIVE_TRANSFER_AGENTS.remove(agent);
			// The file is deleted only if this agent is still the registered one, so a replaced
			// agent leaves its successor's file alone.
			if (TRANSFER_AGENTS.remove(getKey(agent), agent)) {
				transferAgentWriteBack.cancelWriteBackOf(agent);
				SecureFileSystem.deleteVirtualFile(getTransferAgentVirtualPath(agent));
			}
		}
	}

	// start queued agents while there are free slots
	private static void scheduleTransferAgents() {
		// Polled agents that were destroyed, suspended or completed are dropped from the queue.
		// For example, with one active agent and four queued, two start and two keep waiting.
		// Events and resumes happen after the lock is released.
		ArrayList<TransferAgent> started = new ArrayList<>();
		synchronized (TRANSFER_AGENTS) {
			while (keepRunning && ACTIVE_TRANSFER_AGENTS.size() < MAXIMUM_ACTIVE_TRANSFER_AGENTS) {
				TransferAgent agent = PENDING_TRANSFER_AGENTS.poll();
				if (agent == null)
					break;
				if (agent.destroyed || agent.isSuspended() || agent.isCompleted())
					continue;
				ACTIVE_TRANSFER_AGENTS.add(agent);
				agent.setTransferStatus(TransferStatus.running);
				started.add(agent);
			}
		}
		started.forEach(agent -> {
			transferStatusChanged(agent);
			resumeTransferRequest(agent, false);
		});
	}

	private static void transferStatusChanged(TransferAgent agent) {
		queueEvent(MessageChangeEvent.transferStatusChanged(agent.conversationID, agent.rootMessageID, agent.rootChunk, agent.transferStatus));
	}

	private static RootChunk findRootChunk(HyperContent hyperContent, RootChunkID rootChunkID) {
		// Returns the first root chunk body part with that ID, or null when hyperContent is null
		// or has no such part.
		if (hyperContent != null)
			for (BodyPart bodyPart : hyperContent.getBodyPartsByMIMEType(BodyPart.MIME_TYPE_ROOT_CHUNK))
				if (bodyPart.getRootChunk().rootChunkID.equals(rootChunkID))
					return bodyPart.getRootChunk();
		return null;
	}

	private static List<MessageID> getChunkMessageIDs(HyperContent hyperContent) {
		ArrayList<MessageID> result = new ArrayList<>();
		// Collects the chunk message IDs of every root chunk, in body part order.
		if (hyperContent != null)
			hyperContent.getBodyPartsByMIMEType(BodyPart.MIME_TYPE_ROOT_CHUNK).forEach(bodyPart -> bodyPart.getRootChunk().chunkContainers.forEach(chunkContainer -> result.add(chunkContainer.messageID)));
		return result;
	}

	private static BodyPart getFileBodyPart(HyperContent hyperContent) {
		if (hyperContent == null)
			return null;
		List<BodyPart> bodyParts = hyperContent.getBodyPartsByMIMEType(BodyPart.MIME_TYPE_FILE_NAME);
		// Takes the first file-name body part; a message from createMessageContainingFile has
		// exactly one.
		return bodyParts.isEmpty() ? null : bodyParts.get(0);
	}

	/**
	 * Chunk each content descriptor and add its root chunk (and thumbnail) to the hyper content
	 */
	private static void addRootChunks(ConversationID conversationID, MessageID rootMessageID, HyperContent hyperContent, List<ContentDescriptor> contentDescriptors, ChunkCreationListener listener) {
		for (ContentDescriptor contentDescriptor : contentDescriptors) {
			// A content descriptor that fails to chunk is skipped while the rest are still added.
			// The thumbnail goes in under the root chunk's thumbnail URI.
			RootChunk rootChunk = createRootChunk(conversationID, rootMessageID, contentDescriptor, listener);
			if (rootChunk != null) {
				BodyPart bodyPart = new BodyPart(rootChunk).setContentDescription(contentDescriptor.contentDescription);
				bodyPart.contentRating = contentDescriptor.fileContentRating;
				bodyPart.distributionPolicy = contentDescriptor.distributionPolicy;
				hyperContent.add(bodyPart);
				if (contentDescriptor.thumbnail != null)
					hyperContent.add(new BodyPart(contentDescriptor.thumbnailMIMEType, contentDescriptor.thumbnail, contentDescriptor.thumbnailContentRating).setURI(rootChunk.thumbnailURI));
			}
		}
	}

	/**
	 * Split the content into chunk messages of Constants.CHUNK_SIZE bytes
	 * @return the root chunk referencing them, or null if there is not enough disk space or the content can not be read
	 */
	private static RootChunk createRootChunk(ConversationID conversationID, MessageID rootMessageID, ContentDescriptor contentDescriptor, ChunkCreationListener listener) {
		RootChunk rootChunk = new RootChunk(contentDescriptor.rootChunkID);
		ArrayList<MessageID> chunkMessageIDs = new ArrayList<>();
		// The content comes from the descriptor's stream, else from its byte array, else from the
		// file named fromFileName. The try closes whichever one was opened.
		try (InputStream inputStream = contentDescriptor.isInputStream() ? contentDescriptor.inputStream : contentDescriptor.content != null ? new ByteArrayInputStream(contentDescriptor.content) : new FileInputStream(contentDescriptor.fromFileName)) {
			// available() gives the whole length for a byte array or a file stream. It is compared
			// with free disk space before anything is stored.
			long size = inputStream.available();
			long spaceAvailable = MiviVia.getFreeDiskSpace();
			if (size > spaceAvailable) {
				if (listener != null)
					listener.notEnoughDiskSpace(rootChunk.rootChunkID, size, spaceAvailable);
				return null;
			}
			rootChunk.fileName = contentDescriptor.toFileName;
			rootChunk.fileType = contentDescriptor.fileType;
			rootChunk.fileContentRating = contentDescriptor.fileContentRating;
			rootChunk.whenCreated = contentDescriptor.whenCreated;
			rootChunk.lastChanged = contentDescriptor.lastChanged;
			rootChunk.originID = EndpointFactory.getMyEndpointID();
			rootChunk.transferToMyFederation = contentDescriptor.transferToMyFederation;
			rootChunk.writePermission = contentDescriptor.writePermission;
			rootChunk.executePermission = contentDescriptor.executePermission;
			rootChunk.creationTime = contentDescriptor.creationTime;
			rootChunk.lastModifiedTime = contentDescriptor.lastModifiedTime;
			rootChunk.lastAccessTime = contentDescriptor.lastAccessTime;
			// Divides size by CHUNK_SIZE, rounding up, with a minimum of 1. A size of 2.5 ×
			// CHUNK_SIZE gives 3, and empty content gives 1.
			long ofTotal = Math.max(1, (size + Constants.CHUNK_SIZE - 1) / Constants.CHUNK_SIZE);
			byte[] buffer = new byte[Constants.CHUNK_SIZE];
			// readNBytes fills the buffer unless the content ends, so every chunk but the last
			// holds CHUNK_SIZE bytes. Empty content makes no chunk message.
			for (int read; (read = inputStream.readNBytes(buffer, 0, Constants.CHUNK_SIZE)) > 0; ) {
				// copyOf gives each chunk its own bytes, because the buffer is reused on the next
				// read.
				Chunk chunk = new Chunk(conversationID, rootMessageID, rootChunk.rootChunkID, Arrays.copyOf(buffer, read));
				Message chunkMessage = new Message(EndpointFactory.getMyEndpoint(), new HyperContent().add(chunk), MessageType.chunk, false);
				storeMessage(chunkMessage);
				chunkMessageIDs.add(chunkMessage.getMessageID());
				// The container records the chunk's starting offset, taken before fileSize grows.
				// Chunks of 100, 100 and 40 bytes start at 0, 100 and 200, and fileSize ends at
				// 240.
				rootChunk.chunkContainers.add(new ChunkContainer(chunkMessage.getMessageID(), rootChunk.fileSize));
				rootChunk.fileSize += read;
				if (listener != null)
					listener.chunkCreated(contentDescriptor.toFileName, rootChunk.rootChunkID, chunkMessageIDs.size(), ofTotal, read);
			}
			if (listener != null)
				listener.chunkCreationComplete(rootChunk.rootChunkID, chunkMessageIDs.size());
			return rootChunk;
		} catch (IOException ex) {
			LOG.log(Level.WARNING, "Failed to chunk " + contentDescriptor.fromFileName, ex);
			// On a read failure, every chunk message stored so far is purged and reported one by
			// one as i of the total.
			for (int i = 0; i < chunkMessageIDs.size(); i++) {
				purgeMessage(chunkMessageIDs.get(i));
				if (listener != null)
					listener.chunkDeleted(rootChunk.rootChunkID, i + 1, chunkMessageIDs.size());
			}
			if (listener != null)
				listener.chunkCreationFailed(rootChunk.rootChunkID);
			return null;
		}
	}

	private static void restoreFiles(String virtualDirectory, Consumer<JSONObject> restorer) {
		// A file that fails to read or restore is deleted, and the other files are still restored.
		SecureFileSystem.getVirtualFiles(virtualDirectory).forEach(virtualPath -> {
			try {
				restorer.accept(SecureFileSystem.getPayloadFromVirtualFile(virtualPath).getJSONObject());
			} catch (Exception ex) {
				LOG.log(Level.WARNING, "Deleting bad file " + virtualPath, ex);
				SecureFileSystem.deleteVirtualFile(virtualPath);
			}
		});
	}

	private static <T> T restore(String fileName, Function<String, T> parser, Supplier<T> empty) {
		// An empty or corrupt file gives the empty value. A corrupt file stays as it is until the
		// next save of that file.
		try {
			SecureFile secureFile = SecureFileSystem.getSecureFile(fileName);
			if (!secureFile.isEmpty())
				return parser.apply(secureFile.getString());
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Secure file " + fileName + " is corrupt", ex);
		}
		return empty.get();
	}

	private static WriteBack newWriteBack(String fileName, Supplier<String> content) {
		// Each run replaces the secure file's whole content with the supplier's text.
		return new WriteBack(executorService, 50, 1, TimeUnit.SECONDS, () -> {
			SecureFile secureFile = SecureFileSystem.getSecureFile(fileName);
			secureFile.putString(content.get());
			secureFile.save();
		});
	}

	private static <E> WriteBackCollection<E> newWriteBackCollection(WriteBackCollectionHandler<E> handler) {
		return new WriteBackCollection<>(executorService, 50, 1, TimeUnit.SECONDS, handler);
	}

	private static void writeBackLater(WriteBack writeBack) {
		// After shutdown nothing is scheduled, because executorService has been stopped.
		if (keepRunning)
			executorService.execute(writeBack::writeBack);
	}
}
