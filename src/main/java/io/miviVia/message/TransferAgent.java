/*
 * Downloads a file that is split into chunk containers from its origin endpoint into one of four
 * targets: a local file, MiviVia itself, an in-memory byte array, or a random-access InputStream.
 * The constructor and fromJSON both end in init, which registers change listeners, checks disk
 * space, persists the agent and starts one chunk-processor thread. doResume keeps up to six chunk
 * requests in the pipeline. Arriving chunks reach messageContainerQueue either straight from
 * MessageFactory.getChunk or through messageChanged. The processor thread parks early chunks by
 * offset, writes chunks in offset order and calls finalizeTransfer when all are done. toJSON
 * stores roll-back values taken before the chunk in progress, so a reloaded agent restarts at that
 * chunk.
 */
package io.miviVia.message;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.content.Chunk;
import io.miviVia.content.ChunkContainer;
import io.miviVia.content.FileType;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationChangeListener;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.ExecuteOnConnectionHelper;
import io.miviVia.networking.NetworkStatistics;
import io.miviVia.networking.Payload;
import io.miviVia.networking.Transporter;
import io.miviVia.subscription.SubscriptionManager;
import io.miviVia.subscription.TokenType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extends InputStream so randomAccess callers can read, skip and seek through the file. The
 * listener interfaces let it queue arriving chunk messages and abort when the conversation, root
 * message or owning federation goes away.
 */
public final class TransferAgent extends InputStream implements
        MessageChangeListener,
        ConversationChangeListener,
        EndpointChangeListener {

    private static final Logger LOG = Logger.getLogger(TransferAgent.class.getSimpleName());
    /**
     * Short keys used only by toJSON and fromJSON. Renaming any of them makes earlier persisted
     * agents lose that field when they are read back.
     */
    private static final String CONVERSATION_ID = "a";
    private static final String MESSAGE_ID = "b";
    private static final String TRANSFER_TARGET = "d";
    private static final String FILE_NAME = "e";
    private static final String TOTAL_BYTES_TRANSFERRED = "f";
    private static final String ROOT_CHUNK = "g";
    private static final String WHEN_CREATED = "h";
    private static final String WHEN_LAST_TRANSFERRED = "i";
    private static final String SEND_TRANSFER_UPDATES = "j";
    private static final String FROM_POST = "k";
    private static final String CHUNKS_TO_FETCH = "l";
    private static final String CHUNKS_COMPLETE = "m";
    /**
     * fromJSON reads SUSPENDED and maps true to the suspended status, but toJSON never writes it;
     * current records carry TRANSFER_STATUS instead.
     */
    private static final String SUSPENDED = "n";
    private static final String TRANSFER_STATUS = "o";
    private static final String BASE_DIRECTORY = "p";

    /**
     * These keys hold the values openChunk saved before the current chunk, not the live ones, so a
     * reload resumes from the start of the chunk that was in progress.
     */
    private static final String ROLL_BACK_TOTAL_FILES_TRANSFERRED = "q";
    private static final String ROLL_BACK_NEXT_EXPECTED_CHUNK_OFFSET = "r";
    private static final String ROLL_BACK_STAR_BUNDLE_ENTRY = "s";
    private static final String ROLL_BACK_STAR_BUNDLE_ENTRY_OFFSET = "t";

    private static final String TRANSFER_AGENT_ID = "u";

    /**
     * Computed once at class load. When true, failedToGetChunk leaves the pipeline slot taken and
     * returns before any recovery or abort.
     */
    private static final boolean I_AM_AN_MCP = EndpointType.mcp.equals(MiviVia.getEndpointType());
    private static final EndpointID MY_ENDPOINT_ID = EndpointFactory.getMyEndpointID();
    /**
     * The only field used by equals and hashCode. The public constructor draws a random value and
     * fromJSON restores the stored one, so a reloaded agent equals the agent it was saved from.
     */
    private UUID transferAgentID;
    public ConversationID conversationID;
    public MessageID rootMessageID;
    public RootChunk rootChunk;

    /**
     * Chunks not yet written, in list order. doResume iterates it on one thread while closeChunk
     * removes entries on the processor thread; copy-on-write iteration works on a snapshot and
     * never throws a concurrent-modification error.
     */
    public final CopyOnWriteArrayList<ChunkContainer> chunksToFetch = new CopyOnWriteArrayList<>();
    /**
     * Chunks already handled. Its size is reported as progress, and getByteArray copies the data
     * of every member.
     */
    public final Set<ChunkContainer> chunksComplete = ConcurrentHashMap.newKeySet();
    /**
     * Chunks that were requested but not yet closed. isCanAddToPipeline caps it at six, and
     * getNextChunkContainerToFetch skips its members.
     */
    public final Set<ChunkContainer> pipeline = ConcurrentHashMap.newKeySet();
    public TransferTarget transferTarget;
    public String baseDirectory;
    public String fileName;
    public long totalBytesTransferred;
    /**
     * Updated by doResume each time getChunk returns null and a request is left outstanding.
     */
    public long whenLastRequested = 0;
    public boolean destroyed = false;

    private long whenCreated;
    private long firstTransferRequest = 0;
    private long whenLastTransferred;
    /**
     * Read position of the InputStream side. read and skip advance it and seek sets it; the chunk
     * loop does not use it.
     */
    private long head = 0;
    /**
     * Starts with no permits, so the acquire in transferDataAt blocks until the processor thread
     * sees the awaited chunk or destroy releases a permit.
     */
    private final Semaphore semaphore = new Semaphore(0);
    /**
     * Chunk a random-access reader is waiting for. The processor thread releases the semaphore
     * only for a message with this ID.
     */
    private MessageID randomAccessMessageID;
    // cached for random access reads
    private Chunk lastChunk;
    /**
     * Paired with lastChunk. Reads that stay inside the same chunk reuse the cached data and do
     * not fetch or block again.
     */
    private MessageID lastChunkMessageID;

    public boolean sendTransferUpdates = true;
    public boolean fromPost = false;

    /**
     * Bounded at 1024 entries. LinkedBlockingDeque.addLast throws IllegalStateException when the
     * deque is full instead of waiting.
     */
    final LinkedBlockingDeque<MessageContainer> messageContainerQueue = new LinkedBlockingDeque<>(1024);

    /**
     * Chunks that arrived ahead of nextExpectedChunkOffset, keyed by their container offset. The
     * processor loop checks it before taking from the queue.
     */
    final ConcurrentMap<Long, MessageContainer> outOfOrderMessageContainers = new ConcurrentHashMap<>();
    /**
     * Loop condition of the processor thread. Cleared by destroy, by the shutdown sentinel and by
     * an interrupt.
     */
    private boolean keepRunning = true;
    private boolean toMe = false;
    long timeSinceLastTransfer;
    private final ReentrantLock transferLock = new ReentrantLock();
    private final ReentrantLock transferStatusLock = new ReentrantLock();
    private ExecuteOnConnectionHelper executeOnConnectionHelper;
    public TransferStatus transferStatus = TransferStatus.queued;
    /**
     * 1 by default; init lowers it to 0 for randomAccess targets.
     */
    public int payloadPriority = 1;
    public boolean starBundle = false;
    public File outputFile = null;
    /**
     * Bytes already written into the open star-bundle entry; reset to 0 each time an entry is
     * closed.
     */
    public long starBundleEntryOffset = 0;
    public long rollBackStarBundleEntryOffset = 0;
    /**
     * Header of the star-bundle entry being written, or null between entries. Its presence decides
     * whether the next bytes of a chunk are read as a header or as file data.
     */
    public StarBundleEntry starBundleEntry = null;
    public StarBundleEntry rollBackStarBundleEntry = null;
    /**
     * Offset the next chunk must start at to be written. openChunk advances it by each chunk's
     * length.
     */
    public long nextExpectedChunkOffset = 0;
    public long rollBackNextExpectedChunkOffset = 0;
    /**
     * Name of the bundle itself. It is kept here because prepareOutputFileForTransfer overwrites
     * fileName and rootChunk.fileName with each entry's path.
     */
    public String starBundleFileName = null;
    public long totalFilesTransferred = 0;
    public long rollBackTotalFilesTransferred = 0;
    /**
     * Filled only in init from chunksToFetch. A message whose ID is missing here is skipped by the
     * processor thread, so chunks already complete before a reload are never processed again.
     */
    private final HashMap<MessageID, ChunkContainer> messageIDToChunkContainer = new HashMap<>();


    /**
     * Queue element. A null message is the shutdown sentinel that wakes the processor thread and
     * makes it exit.
     */
    static class MessageContainer {
        public final Message message;

        public MessageContainer(Message message) {
            this.message = message;
        }

        public boolean isShutdown() {
            return message == null;
        }

        public static MessageContainer shutdown() {
            return new MessageContainer(null);
        }
    }

    /**
     * Last stage the agent reached. This class only writes it and never branches on it.
     */
    public enum Hint {
        none, close, noMoreChunkContainers, failedToGetChunk, processChunk, resumeTransfer,
        throttle, suspended, unSuspended, init, abort
    }

    public Hint hint = Hint.none;

    /**
     * Used by fromJSON, which sets every field from the stored keys and then calls init itself.
     */
    private TransferAgent() {

    }

    /**
     * randomAccess targets keep fileName null and leave rootChunk.fileName untouched. Every
     * container of the root chunk is queued for fetching before init runs.
     */
    public TransferAgent(ConversationID conversationID, MessageID rootMessageID,
                         RootChunk rootChunk, TransferTarget transferTarget, String baseDirectory,
                         String fileName, boolean sendTransferUpdates, boolean fromPost) {
        this.conversationID = conversationID;
        this.rootMessageID = rootMessageID;
        this.rootChunk = rootChunk;
        this.transferTarget = transferTarget;
        if (TransferTarget.randomAccess != transferTarget) {
            this.fileName = fileName;
            this.rootChunk.fileName = fileName;
        }
        this.sendTransferUpdates = sendTransferUpdates;
        this.fromPost = fromPost;
        this.baseDirectory = baseDirectory;
        this.chunksToFetch.addAll(rootChunk.chunkContainers);
        this.whenCreated = MiviVia.getSystemCurrentTimeMillis();
        this.whenLastTransferred = 0;
        this.transferAgentID = UUID.randomUUID();
        init();
    }

    /**
     * Runs for new and reloaded agents alike. Listeners are registered before the processor
     * starts, so no chunk notification can be missed. Each target sets up its own status and
     * persistence before startChunkProcessor is called.
     */
    private void init() {
        starBundle = FileType.starBundle.equals(rootChunk.fileType);
        starBundleFileName = rootChunk.fileName;
        toMe = EndpointFactory.getMyEndpointID().equals(rootChunk.originID);
        ConversationFactory.addChangeListener(this);
        EndpointFactory.addEndpointChangeListener(this);
        // rootMessageID can be null, and then no root-message listener is added.
        if (rootMessageID != null) {
            MessageFactory.addChangeListener(this, rootMessageID);
        }
        // Set up listeners for each chunk
        chunksToFetch.forEach(chunkContainer -> {
            messageIDToChunkContainer.put(chunkContainer.messageID, chunkContainer);
            MessageFactory.addChangeListener(this, chunkContainer.messageID);
        });
        LOG.log(Level.FINE, "Initialized {0} transfer", rootChunk.rootChunkID);
        this.hint = Hint.init;
        switch (transferTarget) {
            // randomAccess goes straight to running without setTransferStatus, so it is never
            // persisted and no queueing step is needed.
            case randomAccess:
                payloadPriority = 0;
                transferStatus = TransferStatus.running;
                break;
            case file:
            case miviVia:
                // Requires four times the file size free. A 1,000,000-byte file needs 4,000,000
                // bytes free; otherwise the shortage event and the abort run on a new thread, and
                // init returns without persisting or starting the processor.
                long spaceNeeded = rootChunk.fileSize * 4;
                long spaceAvailable = MiviVia.getFreeDiskSpace();
                if (spaceNeeded > spaceAvailable) {
                    new Thread(() -> {
                        notifyListeners(spaceNeeded, spaceAvailable);
                        abortTransfer();
                    }).start();
                    return;
                }
                // Persisted only after the space check has passed.
                MessageFactory.writeBackTransferAgent(this);
                break;
            default:
                MessageFactory.writeBackTransferAgent(this);
                break;
        }
        startChunkProcessor();
    }

    /**
     * Resolves the name against baseDirectory and points outputFile, fileName and
     * rootChunk.fileName at the result. With delete set, an existing file is removed first.
     * RandomAccessFile writes at offsets without truncating, so old bytes past the new length
     * would otherwise remain. fromJSON passes false so that a half-written entry is kept.
     */
    private void prepareOutputFileForTransfer(String outputFileName, boolean delete) {
        LOG.log(Level.FINE, "Open output file {0}", outputFileName);
        if (baseDirectory == null || baseDirectory.isEmpty()) {
            outputFile = new File(outputFileName);
        } else {
            outputFile = new File(baseDirectory, outputFileName);
        }
        // Use the new file name
        fileName = outputFile.toString();
        rootChunk.fileName = fileName;
        if (delete) {
            if (outputFile.exists()) {
                if (outputFile.delete()) {
                    LOG.log(Level.FINER, "Deleted output file {0} at start of file transfer", outputFileName);
                }
            }
        }
        try {
            File parent = outputFile.getParentFile();
            // mkdirs returns false when the directories already exist, so the log line appears
            // only when something was created.
            if (parent != null && parent.mkdirs()) {
                LOG.log(Level.FINER, "Created path [{0}]", parent.toString());
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Unable to make destination path", ex);
        }
        LOG.log(Level.FINER, "Output file is open");
    }

    /**
     * Compares normalized absolute paths. With base /data, the name "../etc/x" normalizes to
     * /etc/x, which does not start with /data, so the result is false. Path.startsWith compares
     * whole name elements, so /data2 is not inside /data. With no base directory, the current
     * working directory is the base.
     */
    private boolean isWithinBaseDirectory(String outputFileName) {
        boolean noBase = baseDirectory == null || baseDirectory.isEmpty();
        Path base = (noBase ? Paths.get("") : Paths.get(baseDirectory)).toAbsolutePath().normalize();
        File target = noBase ? new File(outputFileName) : new File(baseDirectory, outputFileName);
        return target.toPath().toAbsolutePath().normalize().startsWith(base);
    }

    /**
     * Changes permissions in one direction only: write is removed when not allowed, and execute is
     * added when allowed. Each timestamp is applied only when positive. Failures are logged and
     * never thrown, so a file that was written is still reported.
     */
    private void setFileProperties(boolean writePermission, boolean executePermission, long creationTime,
                                   long lastAccessTime, long lastModifiedTime) {
        if (!writePermission && !outputFile.setWritable(false)) {
            LOG.log(Level.WARNING, "Unable to disable write permission for file [" + outputFile + "]");
        }
        if (executePermission && !outputFile.setExecutable(true)) {
            LOG.log(Level.WARNING, "Unable to set execute permission for file [" + outputFile + "]");
        }
        try {
            if (creationTime > 0) {
                Files.setAttribute(outputFile.toPath(), "basic:creationTime", FileTime.fromMillis(creationTime), LinkOption.NOFOLLOW_LINKS);
            }
            if (lastAccessTime > 0) {
                Files.setAttribute(outputFile.toPath(), "basic:lastAccessTime", FileTime.fromMillis(lastAccessTime), LinkOption.NOFOLLOW_LINKS);
            }
            if (lastModifiedTime > 0) {
                Files.setAttribute(outputFile.toPath(), "basic:lastModifiedTime", FileTime.fromMillis(lastModifiedTime), LinkOption.NOFOLLOW_LINKS);
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to set attributes for file {0} : {1}", new Object[]{outputFile, e});
        }
    }

    /**
     * Charges tokens only when the origin endpoint is known and is a thing: one filesTransferred
     * per call, plus bytesTransferred when the byte count is positive. A zero-length entry costs a
     * file token and no bytes.
     */
    private void consumeTransferTokens(long bytesTransferred) {
        Endpoint endpoint = EndpointFactory.getEndpoint(rootChunk.originID);
        if (endpoint != null && endpoint.isThing()) {
            Map<TokenType, Double> tokens = new HashMap<>();
            tokens.put(TokenType.filesTransferred, 1.0);
            if (bytesTransferred > 0) {
                tokens.put(TokenType.bytesTransferred, (double) bytesTransferred);
            }
            SubscriptionManager.getInstance().consumeTokens(tokens);
        }
    }

    /**
     * A stopped or destroyed agent counts as complete. Otherwise every chunk must be requested and
     * nothing may be left parked, in flight or queued. The first check only finds chunks not yet
     * requested, so the later checks cover the rest.
     */
    private boolean isExportComplete() {
        if (!keepRunning) return true;
        if (destroyed) return true;
        if (isMoreChunksToFetch()) return false;
        if (!outOfOrderMessageContainers.isEmpty()) return false;
        if (!pipeline.isEmpty()) return false;
        return messageContainerQueue.isEmpty();
    }

    /**
     * Does nothing when no entry is open, which lets the end-of-bundle path call it
     * unconditionally. outputFile still names the entry here, so the attributes land on that file.
     * The agent is persisted after each finished entry.
     */
    private void closeStarBundleEntry() {
        if (starBundleEntry != null) {
            LOG.log(Level.FINE, "Closing starBundle");
            totalFilesTransferred += 1;
            setFileProperties(starBundleEntry.canWrite, starBundleEntry.canExecute, starBundleEntry.creationTime, starBundleEntry.lastAccessedTime, starBundleEntry.lastModifiedTime);
            consumeTransferTokens(starBundleEntry.length);
            notifyListeners();
            starBundleEntryOffset = 0;
            starBundleEntry = null;
            MessageFactory.writeBackTransferAgent(this);
            LOG.log(Level.FINER, "StarBundle Closed");
        }
    }

    /**
     * Queues a local progress event, then sends the same counters to remote endpoints through
     * sendTransferUpdate.
     */
    private void notifyListeners() {
        // Notify listeners for transfer progress
        FederationID myFederationID = EndpointFactory.getMyFederationID();
        MessageFactory.queueEvent(MessageChangeEvent.transferUpdate(conversationID, rootMessageID, rootChunk,
                myFederationID, chunksComplete.size(), totalBytesTransferred, totalFilesTransferred));
        sendTransferUpdate(myFederationID);
    }

    /**
     * The local event carries both byte counts so listeners can report the shortfall.
     */
    private void notifyListeners(long spaceNeeded, long spaceAvailable) {
        // Notify listeners that there is not enough disk space
        FederationID myFederationID = EndpointFactory.getMyFederationID();
        MessageFactory.queueEvent(MessageChangeEvent.notEnoughDiskSpace(conversationID, rootMessageID, rootChunk, spaceNeeded, spaceAvailable));
        sendTransferUpdate(myFederationID);
    }

    /**
     * Always false for randomAccess, so the processor thread never calls resumeTransfer for it and
     * chunks are fetched only on demand by reads.
     */
    private boolean isMoreChunksToFetch() {
        if (TransferTarget.randomAccess == transferTarget) return false;
        return getNextChunkContainerToFetch() != null;
    }

    /**
     * Returns the first container in list order that is neither in flight nor parked. Parked
     * chunks are matched by offset because that is the key of outOfOrderMessageContainers.
     */
    private ChunkContainer getNextChunkContainerToFetch() {
        for (ChunkContainer chunkContainer : chunksToFetch) {
            if (!(pipeline.contains(chunkContainer) ||
                    outOfOrderMessageContainers.containsKey(chunkContainer.offset))) {
                return chunkContainer;
            }
        }
        return null;
    }

    public long getNumberOfChunksTransferred() {
        return chunksComplete.size();
    }

    public long getTotalBytesTransferred() {
        return totalBytesTransferred;
    }

    /**
     * Negative remainders are not clamped.
     */
    public long getRemainingBytesToTransfer() {
        return rootChunk.fileSize - totalBytesTransferred;
    }

    public long getWhenCreated() {
        return whenCreated;
    }

    public long getWhenLastTransferred() {
        return whenLastTransferred;
    }

    public long getWhenLastRequested() {
        return whenLastRequested;
    }

    /**
     * Scans backward for the last container starting at or before the offset, which is the
     * spanning one only when the list is sorted by ascending offset. With offsets 0, 65536 and
     * 131072, offset 70000 gives the container at 65536. A negative offset gives null.
     */
    private ChunkContainer findChunkContainerSpanningOffset(long offset) {
        int i = rootChunk.chunkContainers.size();
        while (i-- > 0) {
            ChunkContainer chunkContainer = rootChunk.chunkContainers.get(i);
            if (chunkContainer.offset <= offset) {
                return chunkContainer;
            }
        }
        return null;
    }

    /**
     * When the offset lies in a chunk other than the cached one, it is put in the pipeline and
     * requested. If getChunk returns the message, it is queued at once; either way the call blocks
     * on the semaphore until the processor thread sees that chunk. The data is then read again
     * from MessageFactory. Example: a chunk at 65536 of 65536 bytes, head 70000 and a request of
     * 8192 give a start of 4464, 61072 bytes remaining and 8192 copied.
     */
    public long transferDataAt(long head, byte[] bufferToReadInto, int offsetIntoBufferToPlaceDataRead, int requestedReadLength) {
        ChunkContainer chunkContainer = findChunkContainerSpanningOffset(head);
        if (chunkContainer != null) {
            randomAccessMessageID = chunkContainer.messageID;
            if (!randomAccessMessageID.equals(lastChunkMessageID)) {
                pipeline.add(chunkContainer);
                Message message = MessageFactory.getChunk(rootChunk.originID, conversationID, randomAccessMessageID, this, fromPost);
                if (message != null) {
                    queueMessageContainer(message);
                }
                try {
                    // destroy also releases a permit, so a blocked reader wakes on close or abort;
                    // the destroyed check then skips loading the chunk.
                    semaphore.acquire();
                    if (!destroyed) {
                        message = MessageFactory.getMessage(chunkContainer.messageID, false);
                        if (message != null) {
                            HyperContent hyperContent = message.getHyperContent();
                            if (hyperContent != null) {
                                lastChunk = hyperContent.getChunk();
                                lastChunkMessageID = randomAccessMessageID;
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupted wait is reported as -1, which read treats as end of stream.
                    return -1;
                }
            }
            if (lastChunk != null) {
                long startPosition = head - chunkContainer.offset;
                long byteRemainingInChunk = lastChunk.byteArray.length - startPosition;
                long actualBytesRead = Math.min(requestedReadLength, byteRemainingInChunk);
                // Zero or negative bytes left in the chunk, for example a head past the last byte,
                // returns -1 instead of copying.
                if (actualBytesRead < 1) return -1;
                System.arraycopy(lastChunk.byteArray, (int) startPosition, bufferToReadInto,
                        offsetIntoBufferToPlaceDataRead, (int) actualBytesRead);
                return actualBytesRead;
            }
        }
        return -1;
    }

    @Override
    public int read() throws IOException {
        // Reuses the bulk read so the head moves and the chunk is cached the same way.
        byte[] byteArray = new byte[1];
        if (read(byteArray, 0, 1) == 1) {
            // strip any sign bit from byte
            return (byteArray[0] & 0xff);
        }
        return -1;
    }

    @Override
    public long skip(long n) throws IOException {
        if (n <= 0) return 0;
        long remaining = rootChunk.fileSize - head;
        long toBeSkipped = Math.min(n, remaining);
        head += toBeSkipped;
        return toBeSkipped;
    }

    /**
     * Valid range is 0 to fileSize minus 1. With fileSize 100, seek(100) throws, and for an empty
     * file every seek throws.
     */
    public void seek(long head) throws IndexOutOfBoundsException {
        if ((head < 0) || (head >= rootChunk.fileSize)) {
            throw new IndexOutOfBoundsException();
        }
        this.head = head;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (b == null) throw new NullPointerException();
        if (off < 0 || len < 0 || len > b.length - off) throw new IndexOutOfBoundsException();
        if (len == 0) return 0;
        long bytesRead = transferDataAt(head, b, off, len);
        if (bytesRead > -1) {
            head += bytesRead;
            return (int) bytesRead;
        }
        return -1;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }


    @Override
    public void close() {
        LOG.log(Level.FINE, "Closing random access stream");
        hint = Hint.close;
        destroy();
    }

    /**
     * Ignored once destroyed or when the status is unchanged. A change from running to queued
     * prints a stack trace but is still applied. Entering suspended cancels any pending connection
     * helper.
     */
    public void setTransferStatus(TransferStatus transferStatus) {
        try {
            transferStatusLock.lock();
            if (!destroyed && !this.transferStatus.equals(transferStatus)) {
                if (this.transferStatus.equals(TransferStatus.running)
                        && transferStatus.equals(TransferStatus.queued)) {
                    new MiviViaException("RUNNING -> QUEUED").printStackTrace();
                }
                this.transferStatus = transferStatus;
                LOG.log(Level.FINE, "TransferAgent {0} set status to {1}", new Object[]{rootChunk.rootChunkID, transferStatus});
                if (isSuspended()) {
                    if (executeOnConnectionHelper != null) {
                        executeOnConnectionHelper.cancel();
                        executeOnConnectionHelper = null;
                    }
                    hint = Hint.suspended;
                }
                if (TransferTarget.randomAccess != transferTarget) {
                    // Must not persist random access targets.
                    MessageFactory.writeBackTransferAgent(this);
                }
            }
        } finally {
            transferStatusLock.unlock();
        }
    }

    /**
     * Two conditions must hold: fewer than six chunks in flight, and more chunks left to fetch
     * than are in flight. With 10 to fetch and 6 in flight, the result is false; with 3 to fetch
     * and 3 in flight, it is false as well.
     */
    private boolean isCanAddToPipeline() {
        if (this.pipeline.size() == 6) return false;
        return chunksToFetch.size() - pipeline.size() > 0;
    }

    public boolean isSuspended() {
        return TransferStatus.suspended.equals(transferStatus);
    }

    public boolean isRunning() {
        return TransferStatus.running.equals(transferStatus);
    }

    public boolean isQueued() {
        return TransferStatus.queued.equals(transferStatus);
    }

    public boolean isCompleted() {
        return TransferStatus.completed.equals(transferStatus);
    }

    public boolean isWaitingForConnection() {
        return TransferStatus.waitingForConnection.equals(transferStatus);
    }

    /**
     * Does not request chunks itself. It hands the agent to MessageFactory.resumeTransferRequest
     * unless suspended, and it takes transferLock, so it waits on any abort or destroy in
     * progress.
     */
    void resumeTransfer() {
        try {
            transferLock.lock();

            if (isSuspended()) {
                LOG.log(Level.FINE, "Transfer is suspended");
            } else {
                MessageFactory.resumeTransferRequest(this, false);
            }
        } finally {
            transferLock.unlock();
        }
    }

    /**
     * Issues the actual chunk requests. A suspended or destroyed agent is purged again instead.
     */
    void doResume() {
        try {
            transferLock.lock();

            if (isSuspended() || destroyed) {
                LOG.log(Level.FINE, "Transfer agent {0} is suspended or destroyed at doResume, purge again", rootChunk.rootChunkID);
                MessageFactory.purgeTransferAgent(this);
                return;
            }

            // A zero-byte file has no chunks to fetch. File targets create the file on a separate
            // thread and finalize only if createNewFile succeeds; createNewFile returns false when
            // the file already exists. Other targets finalize directly.
            if (rootChunk.fileSize == 0) {
                // special case, empty file
                if (TransferTarget.file.equals(transferTarget)) {
                    new Thread(() -> {
                        File outputFile = new File(fileName);
                        try {
                            if (outputFile.createNewFile()) {
                                LOG.log(Level.FINE, "Created empty file {0}", outputFile);
                                finalizeTransfer();
                                sendTransferUpdate(EndpointFactory.getMyFederationID());
                            } else {
                                LOG.log(Level.WARNING, "Failed to create empty file {0}", outputFile);
                            }
                        } catch (IOException e) {
                            LOG.log(Level.WARNING, "Failed to create empty file {0} : {1}", new Object[]{outputFile, e});
                        }
                    }).start();
                } else {
                    finalizeTransfer();
                }
                return;
            }
            int chunksAddedToPipeline = 0;
            // Stops when the pipeline is full, when the target is randomAccess, or when the status
            // leaves running.
            while (isCanAddToPipeline() && !TransferTarget.randomAccess.equals(transferTarget) && isRunning()) {
                hint = Hint.resumeTransfer;
                ChunkContainer chunkContainer = getNextChunkContainerToFetch();
                if (chunkContainer != null) {
                    pipeline.add(chunkContainer);
                    MessageID messageID = chunkContainer.messageID;
                    // Set only once, on the first request; finalizeTransfer measures elapsed time
                    // from it.
                    if (firstTransferRequest == 0) {
                        firstTransferRequest = MiviVia.getSystemCurrentTimeMillis();
                    }
                    Message message = MessageFactory.getChunk(rootChunk.originID,
                            conversationID, messageID, this, fromPost);
                    // A null result leaves the chunk in the pipeline. It is queued later only if
                    // messageChanged sees an add for its ID.
                    if (message != null) {
                        queueMessageContainer(message);
                    } else {
                        whenLastRequested = MiviVia.getSystemCurrentTimeMillis();
                        LOG.log(Level.FINER, "Requesting chunk {0} of rootChunk {1}, pipeline depth {2}",
                                new Object[]{messageID, rootChunk.rootChunkID, pipeline.size()});
                    }
                    chunksAddedToPipeline++;
                } else {
                    LOG.log(Level.FINE, "No more chunks to request");
                }
            }
            // Reached with the lock still held, so a complete transfer is marked even if nothing
            // was requested on this call.
            if (!isMoreChunksToFetch() && pipeline.isEmpty()) {
                LOG.log(Level.FINER, "No more chunkContainers to transfer");
                hint = Hint.noMoreChunkContainers;
            } else if (chunksAddedToPipeline > 0) {
                LOG.log(Level.FINER, "Added {0} chunks to pipeline", chunksAddedToPipeline);
            }
        } finally {
            transferLock.unlock();
        }
    }

    /**
     * Only file targets have a partial file to delete. For star bundles this applies only while an
     * entry is open, and then fileName names that entry, so finished entries survive an abort.
     */
    private boolean shouldRemovePartiallyTransferredFile() {
        if (!TransferTarget.file.equals(transferTarget)) {
            // this does not apply to random access or miviVia transfers
            return false;
        }
        if (starBundle) {
            if (starBundleEntry == null) return false;
        }
        return !isCompleted();
    }

    /**
     * transferLock is reentrant, so failedToGetChunk and the processor paths can call this while
     * they hold or take it. A second call after destroy does nothing.
     */
    void abortTransfer() {
        try {
            transferLock.lock();

            if (!destroyed) {
                LOG.log(Level.FINE, "Abort {0} transfer", rootChunk.rootChunkID);
                if (shouldRemovePartiallyTransferredFile()) {
                    LOG.log(Level.FINEST, "Attempting to remove partially transferred file {0}", fileName);
                    try {
                        File file = new File(fileName);
                        if (file.delete()) {
                            LOG.log(Level.FINE, "Removed partially transferred file {0}", fileName);
                        }
                    } catch (Exception ex) {
                        LOG.log(Level.WARNING, "Failed to remove partially transferred file :" + fileName, ex);
                    }
                }
                MessageFactory.queueEvent(MessageChangeEvent.transferAbortFile(conversationID,
                        rootMessageID, rootChunk));
                hint = Hint.abort;
                destroy();
            }
        } finally {
            transferLock.unlock();
        }
    }

    /**
     * The sentinel goes to the front of the emptied queue so a processor thread blocked in
     * takeFirst wakes and exits. Listeners are removed for every container of the root chunk,
     * including completed ones.
     */
    void removeListeners() {
        messageContainerQueue.clear();
        messageContainerQueue.addFirst(MessageContainer.shutdown());
        ConversationFactory.removeChangeListener(this);
        EndpointFactory.removeEndpointChangeListener(this);
        if (rootMessageID != null) {
            MessageFactory.removeChangeListener(this, rootMessageID);
        }
        rootChunk.chunkContainers.forEach(chunkContainer ->
                MessageFactory.removeChangeListener(this, chunkContainer.messageID)
        );
    }

    /**
     * The destroyed flag makes the teardown run once, but the purge in finally runs on every call.
     * The semaphore release unblocks a random-access reader waiting for a chunk.
     */
    public void destroy() {
        try {
            transferLock.lock();
            if (!destroyed) {
                destroyed = true;
                keepRunning = false;
                pipeline.clear(); // release any ref to messages
                outOfOrderMessageContainers.clear(); // release any ref to messages
                LOG.log(Level.FINE, "Destroy {0} transfer", rootChunk.rootChunkID);
                if (executeOnConnectionHelper != null) {
                    executeOnConnectionHelper.cancel();
                    executeOnConnectionHelper = null;
                }
                removeListeners();
                semaphore.release();
            }
        } finally {
            MessageFactory.purgeTransferAgent(this);
            transferLock.unlock();
        }
    }

    /**
     * Linear scan over at most six entries; messageChanged uses it to ignore chunks not in flight.
     */
    private boolean isPipelineContains(MessageID messageID) {
        for (ChunkContainer chunkContainer : pipeline) {
            if (chunkContainer.messageID.equals(messageID)) return true;
        }
        return false;
    }

    private ChunkContainer getChunkContainer(MessageID messageID) {
        return messageIDToChunkContainer.get(messageID);
    }

    /**
     * Used as both callbacks of the connection helper. A running agent resumes requesting; any
     * other status except completed is queued again. The helper reference is dropped either way.
     */
    void tryToGetChunk() {
        if (isRunning()) {
            doResume();
        } else if (!isCompleted()) {
            MessageFactory.queueTransferAgent(this);
        }
        // Clean up for this temporary helper
        executeOnConnectionHelper = null;
    }

    /**
     * Frees the pipeline slot of the failed chunk, except on an MCP, and always queues the failure
     * event. The recovery path depends on the origin's network statistics: an uptime above 5
     * aborts. With lower uptime and an empty pipeline, the agent waits for the connection through
     * a helper with a 12-hour limit. With no statistics at all, it aborts only when the
     * relationship with the origin is gone.
     */
    void failedToGetChunk(MessageID messageID) {
        try {
            transferLock.lock();

            if (!I_AM_AN_MCP) {
                ChunkContainer chunkContainer = getChunkContainer(messageID);
                if (chunkContainer != null) {
                    if (pipeline.remove(chunkContainer)) {
                        LOG.log(Level.WARNING, "failedToGetChunk: Transfer agent {0} Chunk {1}, releasing token",
                                new Object[]{rootChunk.rootChunkID, messageID});
                    } else {
                        LOG.log(Level.WARNING, "failedToGetChunk: message was not in pipeline {0}", messageID);
                    }
                } else {
                    LOG.log(Level.WARNING, "failedToGetChunk: no chunkContainer associated with {0}", messageID);
                }
            }
            hint = Hint.failedToGetChunk;
            LOG.log(Level.WARNING, "Transfer {0} failed to get chunk {1}", new Object[]{rootChunk.rootChunkID, messageID});
            MessageFactory.queueEvent(MessageChangeEvent.failedToGetChunk(conversationID, rootMessageID,
                    rootChunk, messageID));
            if (isSuspended() || destroyed || I_AM_AN_MCP) return;

            NetworkStatistics networkStatistics = Transporter.getInstance().getNetworkStatistics(rootChunk.originID);
            if (networkStatistics != null) {
                if (networkStatistics.getUpTime() > 5) {
                    LOG.log(Level.WARNING, "failedToGetChunk: Unable to recover from failure to get chunk {0}, aborting transfer", messageID);
                    abortTransfer();
                } else {
                    if (pipeline.isEmpty()) {
                        // wait till we come back
                        MessageFactory.setTransferAgentWaitingForConnection(this);
                        // Only one helper is kept; an older one is cancelled so tryToGetChunk does
                        // not run twice.
                        if (executeOnConnectionHelper != null) {
                            LOG.log(Level.WARNING, "failedToGetChunk: Cancel existing executeOnConnectionHelper");
                            executeOnConnectionHelper.cancel();
                        }
                        LOG.log(Level.WARNING, "failedToGetChunk: scheduling connection helper");
                        executeOnConnectionHelper = new ExecuteOnConnectionHelper(rootChunk.originID,
                                TimeUnit.HOURS.toMillis(12), this::tryToGetChunk, this::tryToGetChunk);
                    }
                }
            } else {
                // check endpoint for validity
                if (!EndpointFactory.doIHaveARelationshipWith(rootChunk.originID)) {
                    LOG.log(Level.WARNING, "failedToGetChunk: No longer associated with the owner of this starDrop {0}, aborting transfer", rootChunk.rootChunkID);
                    abortTransfer();
                } else {
                    LOG.log(Level.WARNING, "failedToGetChunk: can not get network statistics for endpoint {0}", rootChunk.originID);
                }
            }
        } finally {
            transferLock.unlock();
        }
    }

    /**
     * Silently drops messages once the agent has stopped. The addLast call throws if 1024 messages
     * are already queued.
     */
    public void queueMessageContainer(Message message) {
        if (keepRunning) {
            messageContainerQueue.addLast(new MessageContainer(message));
            LOG.log(Level.FINER, "Queued messageContainer.  Queue depth {0}, pipeline depth {1}",
                    new Object[]{messageContainerQueue.size(), pipeline.size()});
        }
    }

    /**
     * Plain file targets open and clear the output file before the thread starts. Star bundles
     * open a file per entry as headers are read.
     */
    private void startChunkProcessor() {
        if (TransferTarget.file.equals(transferTarget) && !starBundle && outputFile == null) {
            // Open the target file; ready to receive chunks
            prepareOutputFileForTransfer(fileName, true);
        }
        new Thread(() -> {
            while (keepRunning) {
                // Parked chunks are checked before the queue. Example: chunk 65536 arrives first
                // while 0 is expected and is parked. Chunk 0 is then written, moving the
                // expectation to 65536, and the next pass takes the parked chunk without waiting
                // on the queue.
                MessageContainer messageContainer = outOfOrderMessageContainers.remove(nextExpectedChunkOffset);
                if (messageContainer == null) {
                    try {
                        messageContainer = messageContainerQueue.takeFirst();
                        // A sentinel, or any message taken after a stop, ends the loop.
                        if (messageContainer.isShutdown() || !keepRunning || destroyed) {
                            keepRunning = false;
                            continue;
                        }
                        LOG.log(Level.FINER, "Got next message from messageContainerQueue");
                    } catch (InterruptedException e) {
                        keepRunning = false;
                        continue;
                    }
                } else {
                    LOG.log(Level.FINER, "For rootChunk {0}, re-ordered chunk with messageID {1}, offset {2}",
                            new Object[]{rootChunk.rootChunkID, messageContainer.message.getMessageID(), nextExpectedChunkOffset});
                }
                Message message = messageContainer.message;
                if (message == null) {
                    LOG.log(Level.WARNING, "Missing message from messageContainer");
                    abortTransfer();
                    continue;
                }
                hint = Hint.processChunk;
                MessageID messageID = message.getMessageID();
                ChunkContainer currentChunkContainer = getChunkContainer(messageID);
                // IDs not in the lookup built by init are skipped; the pipeline is refilled if
                // chunks remain.
                if (currentChunkContainer == null) {
                    LOG.log(Level.WARNING, "Can not find chunkContainer associated with message {0}", messageID);
                    if (isMoreChunksToFetch() && keepRunning && !destroyed) {
                        resumeTransfer();
                    }
                    continue;
                }
                whenLastTransferred = MiviVia.getSystemCurrentTimeMillis();
                LOG.log(Level.FINER, "Transfer {0}, got chunk {1}", new Object[]{rootChunk.rootChunkID, messageID});
                // randomAccess chunks are not written or closed here. Only the awaited ID releases
                // the reader, which then loads the data itself; other IDs are only logged.
                if (TransferTarget.randomAccess.equals(transferTarget)) {
                    if (randomAccessMessageID != null && randomAccessMessageID.equals(messageID)) {
                        LOG.log(Level.FINE, "Got random access chunk {0}", randomAccessMessageID);
                        semaphore.release();
                    } else {
                        LOG.log(Level.WARNING, "Got unexpected message {0}, was expecting {1}",
                                new Object[]{messageID, randomAccessMessageID});
                    }
                    continue;
                }
                // An early chunk is parked under its offset while the pipeline is refilled, so the
                // missing chunk and later ones keep being requested.
                if (currentChunkContainer.offset != nextExpectedChunkOffset) {
                    LOG.log(Level.FINE, "For rootChunkID {0}, caching chunk {1} for re-order.  Was expecting {2}, but chunk offset is {3}",
                            new Object[]{rootChunk.rootChunkID, messageID, nextExpectedChunkOffset, currentChunkContainer.offset});
                    outOfOrderMessageContainers.put(currentChunkContainer.offset, messageContainer);
                    if (isMoreChunksToFetch() && keepRunning && !destroyed) {
                        LOG.log(Level.FINE, "Resume transfer");
                        resumeTransfer();
                    } else {
                        if (!isMoreChunksToFetch())
                            LOG.log(Level.FINER, "Received out of order chunk and there are no more chunks to fetch?");
                        else LOG.log(Level.WARNING, "Must be destroyed");
                    }
                    continue;
                }
                LOG.log(Level.FINER, "Chunk is at correct offset {0}", currentChunkContainer.offset);
                HyperContent hyperContent = message.getHyperContent();
                if (hyperContent == null) {
                    LOG.log(Level.WARNING, "HyperContent was null for chunk {0}, abort transfer", message.getMessageID());
                    abortTransfer();
                    continue;
                }
                LOG.log(Level.FINER, "Chunk hyperContent is OK");
                Chunk currentChunk = hyperContent.getChunk();
                if (currentChunk == null) {
                    LOG.log(Level.WARNING, "Message {0} is missing chunk data", messageID);
                    abortTransfer();
                    continue;
                }
                LOG.log(Level.FINER, "Chunk is OK, need to open chunk");
                // Must run before any bytes are written so the roll-back snapshot describes the
                // state before this chunk.
                openChunk(currentChunkContainer, currentChunk);
                if (TransferTarget.file.equals(transferTarget)) {
                    // Kept as a high-water mark of offset plus length. A chunk at 65536 with 1000
                    // bytes gives 66536, and a smaller earlier value never lowers it.
                    totalBytesTransferred = Math.max(currentChunk.byteArray.length + currentChunkContainer.offset,
                            totalBytesTransferred);
                    if (starBundle) {
                        // One chunk can hold the tail of one entry, the next header and the start
                        // of another entry. The loop alternates between reading a header when no
                        // entry is open and writing that entry's bytes.
                        ByteBuffer bb = ByteBuffer.wrap(currentChunk.byteArray);
                        while (bb.hasRemaining() && keepRunning && !destroyed) {
                            if (starBundleEntry == null) {
                                StarBundleEntry entry = StarBundleEntry.readStarBundleEntry(bb);
                                // Entries whose path normalizes outside the destination directory
                                // abort the whole transfer before any file is opened.
                                if (entry == null || !isWithinBaseDirectory(entry.toPathName)) {
                                    LOG.log(Level.WARNING, "StarBundle entry {0} resolves outside of the destination directory", entry.toPathName);
                                    abortTransfer();
                                    break;
                                }
                                starBundleEntry = entry;
                                prepareOutputFileForTransfer(starBundleEntry.toPathName, true);
                            }
                            // handle chunks that may span starBundleEntries
                            int numberOfBytesToTransfer = (int) Math.min(bb.remaining(),
                                    starBundleEntry.length - starBundleEntryOffset);
                            // Directory entries consume no data bytes; the directory is created
                            // and the entry is closed at once.
                            if (starBundleEntry.directory) {
                                try {
                                    if (outputFile.mkdirs()) {
                                        LOG.log(Level.FINE, "Created empty directory {0}", outputFile);
                                    }
                                } catch (Exception ex) {
                                    LOG.log(Level.WARNING, "Unable to make empty directory {0}: {1}", new Object[]{outputFile, ex});
                                }
                                closeStarBundleEntry();
                            } else if (starBundleEntry.length == 0) {
                                try {
                                    if (outputFile.createNewFile()) {
                                        LOG.log(Level.FINE, "Created empty file {0}", outputFile);
                                    }
                                } catch (IOException e) {
                                    LOG.log(Level.WARNING, "Unable to create empty file {0}: {1}", new Object[]{outputFile, e});
                                }
                                closeStarBundleEntry();
                            } else {
                                // The file is reopened for each piece and written at the entry
                                // offset, so an entry that spans chunks continues where the
                                // previous chunk stopped.
                                try (RandomAccessFile randomAccessFile = new RandomAccessFile(outputFile, "rw")) {
                                    // Save the chunk
                                    LOG.log(Level.FINER, "Saving content for file [{0}], offset = {1}, length = {2}, position = {3}",
                                            new Object[]{outputFile, starBundleEntryOffset, numberOfBytesToTransfer, bb.position()});
                                    randomAccessFile.seek(starBundleEntryOffset);
                                    randomAccessFile.write(currentChunk.byteArray, bb.position(), numberOfBytesToTransfer);
                                    starBundleEntryOffset += numberOfBytesToTransfer;
                                    bb.position(bb.position() + numberOfBytesToTransfer);
                                    if (starBundleEntry.length == starBundleEntryOffset) {
                                        closeStarBundleEntry();
                                    } else {
                                        notifyListeners();
                                    }
                                } catch (Exception e) {
                                    LOG.log(Level.WARNING, "IOException while attempt to export file {0}", starBundleEntry.toPathName);
                                    abortTransfer();
                                }
                            }
                        }
                        // Star-bundle chunks are evicted once written, because their bytes now
                        // live in the entry files.
                        closeChunk(currentChunkContainer, true);
                        if (!destroyed && isExportComplete()) {
                            LOG.log(Level.FINE, "exporting is complete");
                            // Closes an entry that ended exactly at the end of the data; when none
                            // is open this does nothing. The bundle's own name is then restored,
                            // since fileName and rootChunk.fileName hold the last entry's path.
                            closeStarBundleEntry();
                            rootChunk.fileName = starBundleFileName;
                            finalizeTransfer();
                        }
                    } else {
                        try (RandomAccessFile randomAccessFile = new RandomAccessFile(outputFile, "rw")) {
                            // Save the chunk
                            LOG.log(Level.FINER, "Saving chunk for file [{0}], offset = {1}, length = {2}",
                                    new Object[]{outputFile, currentChunkContainer.offset, currentChunk.byteArray.length});
                            // Chunks reach this point in offset order, so the file grows front to
                            // back.
                            randomAccessFile.seek(currentChunkContainer.offset);
                            randomAccessFile.write(currentChunk.byteArray);
                        } catch (Exception ex) {
                            LOG.log(Level.WARNING, "Exception while saving file segment for file [" + outputFile + "]", ex);
                            abortTransfer();
                            continue;
                        }
                        closeChunk(currentChunkContainer, true);
                        // A plain file counts as exactly one file, and the whole file size is
                        // charged at once.
                        if (isExportComplete()) {
                            totalFilesTransferred = 1;
                            consumeTransferTokens(rootChunk.fileSize);
                            setFileProperties(rootChunk.writePermission, rootChunk.executePermission,
                                    rootChunk.creationTime, rootChunk.lastAccessTime, rootChunk.lastModifiedTime);
                            finalizeTransfer();
                        } else {
                            // Notify listeners for transfer progress
                            notifyListeners();
                        }
                    }
                } else {
                    // The chunk is not evicted, so its message stays with MessageFactory.
                    // Completion is decided by an empty fetch list rather than by
                    // isExportComplete.
                    if (TransferTarget.miviVia.equals(transferTarget)) {
                        closeChunk(currentChunkContainer, false);
                        if (!chunksToFetch.isEmpty()) {
                            // Notify listeners for transfer progress
                            notifyListeners();
                        } else {
                            finalizeTransfer();
                        }
                    } else if (TransferTarget.byteArray.equals(transferTarget)) {
                        // keep the chunk cached: getByteArray reads every completed chunk
                        closeChunk(currentChunkContainer, false);
                        if (isExportComplete()) {
                            finalizeTransfer();
                        } else {
                            notifyListeners();
                        }
                    } else {
                        LOG.log(Level.WARNING, "Unknown transfer target");
                        abortTransfer();
                        continue;
                    }
                }
                // Saved after every chunk so a reload resumes near the last chunk processed.
                if (TransferTarget.randomAccess != transferTarget) {
                    // Must not persist random access targets.
                    MessageFactory.writeBackTransferAgent(this);
                }
                // Each processed chunk frees a pipeline slot, so another request is started here.
                if (isMoreChunksToFetch() && keepRunning && !destroyed) {
                    resumeTransfer();
                }
            }
        }, "Chunk processor: " + rootChunk.rootChunkID).start();
    }

    /**
     * Saves the current position, open entry, entry offset and file count before advancing. toJSON
     * writes these saved values, so a restart repeats this chunk from the same state. A chunk at
     * 65536 with 65536 bytes moves the next expected offset to 131072.
     */
    private void openChunk(ChunkContainer currentChunkContainer, Chunk currentChunk) {
        LOG.log(Level.FINE, "Open chunk with offset {0}", currentChunkContainer.offset);
        // Collect roll back info
        rollBackNextExpectedChunkOffset = nextExpectedChunkOffset;
        rollBackStarBundleEntry = starBundleEntry;
        rollBackStarBundleEntryOffset = starBundleEntryOffset;
        rollBackTotalFilesTransferred = totalFilesTransferred;
        nextExpectedChunkOffset = currentChunkContainer.offset + currentChunk.byteArray.length;
        LOG.log(Level.FINER, "RollbackInfo: rollBackNextExpectedChunkOffset {0}, rollBackStarBundleEntryOffset {1}, rollBackTotalFilesTransferred {2}, nextExpectedOffset {3}",
                new Object[]{rollBackNextExpectedChunkOffset, rollBackStarBundleEntryOffset, rollBackTotalFilesTransferred, nextExpectedChunkOffset});
        LOG.log(Level.FINER, "Chunk with offset {0} opened", currentChunkContainer.offset);
    }

    /**
     * Removes the chunk from the in-flight, to-fetch and parked sets and marks it complete.
     * Eviction is optional because byteArray and miviVia targets still need the data. Removing the
     * listener stops messageChanged for this chunk.
     */
    private void closeChunk(ChunkContainer currentChunkContainer, boolean evictChunk) {
        LOG.log(Level.FINE, "Closing chunk with offset {0}", currentChunkContainer.offset);
        if (pipeline.remove(currentChunkContainer)) {
            LOG.log(Level.FINE, "Removed chunk with offset {0} from pipeline", currentChunkContainer.offset);
        } else {
            LOG.log(Level.FINE, "Chunk with offset {0} was not in the pipeline", currentChunkContainer.offset);
        }
        chunksToFetch.remove(currentChunkContainer);
        outOfOrderMessageContainers.remove(currentChunkContainer.offset);
        // Mark this chunk as done
        chunksComplete.add(currentChunkContainer);
        // Evict the message
        if (evictChunk) MessageFactory.evictMessage(currentChunkContainer.messageID);
        // Remove the listeners for this chunk
        MessageFactory.removeChangeListener(this, currentChunkContainer.messageID);

        LOG.log(Level.FINER, "Completed processing chunk with offset {0}", currentChunkContainer.offset);
    }

    /**
     * True when either the conversation or the root message belongs to another federation; a null
     * ID does not count.
     */
    private boolean isOtherFederation(FederationID myFederationID) {
        if (conversationID != null && !conversationID.isOwner(myFederationID)) return true;
        return rootMessageID != null && !rootMessageID.isOwner(myFederationID);
    }

    /**
     * Nothing is sent when sendTransferUpdates is false. The origin receives an update only for
     * another federation's content, while this endpoint's other federation members always receive
     * one.
     */
    private void sendTransferUpdate(FederationID myFederationID) {
        if (sendTransferUpdates) {
            Transporter transporter = Transporter.getInstance();
            if (isOtherFederation(myFederationID)) {
                Payload payload = Payload.updateTransferStatus(rootChunk.originID,
                        myFederationID, conversationID, rootMessageID, rootChunk.rootChunkID,
                        chunksComplete.size(), totalBytesTransferred, totalFilesTransferred, isCompleted());
                transporter.send(rootChunk.originID, payload);
            }
            EndpointFactory.getMyOtherFederationMemberIDs().forEach(endpointID -> {
                Payload payload = Payload.updateTransferStatus(endpointID,
                        myFederationID, conversationID, rootMessageID, rootChunk.rootChunkID,
                        chunksComplete.size(), totalBytesTransferred, totalFilesTransferred, isCompleted());
                transporter.send(endpointID, payload);
            });
        }
    }

    /**
     * Elapsed time runs from the first chunk request, and bps is fileSize times 10000 divided by
     * it. Example: 1,000,000 bytes in 2000 gives 5,000,000. A zero elapsed time yields 0, and when
     * no chunk was ever requested the elapsed time is the whole clock value.
     */
    private void finalizeTransfer() {
        LOG.log(Level.FINE, "Finalizing transfer");
        hint = Hint.noMoreChunkContainers;
        long transferTime = MiviVia.getSystemCurrentTimeMillis() - firstTransferRequest;
        long bps = transferTime != 0 ? (rootChunk.fileSize * 10000 / transferTime) : 0;
        switch (transferTarget) {
            case file:
                // complete move before send event
                MessageFactory.completeTransferAgent(this);

                MessageFactory.queueEvent(MessageChangeEvent.transferComplete(conversationID, rootMessageID,
                        rootChunk, transferTarget, null, fileName, totalFilesTransferred));

                // Notify interested other federation members
                sendTransferUpdate(MiviVia.getInstance().getMyFederationID());
                MessageFactory.recordTransferredFile(rootChunk.rootChunkID, fileName);
                LOG.log(Level.FINE, "Completed transfer {0} to file {1} in {2} ms at {3} bps",
                        new Object[]{rootChunk.rootChunkID, outputFile, transferTime, bps});
                break;
            case miviVia:
                // complete move before send event
                MessageFactory.completeTransferAgent(this);
                MessageFactory.queueEvent(MessageChangeEvent.transferComplete(conversationID, rootMessageID,
                        rootChunk, transferTarget, null, null, totalFilesTransferred));
                // Notify interested other federation members
                sendTransferUpdate(MiviVia.getInstance().getMyFederationID());
                LOG.log(Level.FINE, "Completed transfer {0} to MiviVia in {1} ms at {2} bps",
                        new Object[]{rootChunk.rootChunkID, transferTime, bps});
                break;
            case byteArray:
                // The status has to be completed first because getByteArray returns null
                // otherwise.
                setTransferStatus(TransferStatus.completed);
                MessageFactory.completeTransferAgent(this);
                byte[] byteArray = getByteArray();
                MessageFactory.queueEvent(MessageChangeEvent.transferComplete(conversationID, rootMessageID,
                        rootChunk, transferTarget, byteArray, null, 1));
                // The byteArray event reports one file regardless of totalFilesTransferred.
                MessageFactory.recordTransferredFile(rootChunk.rootChunkID, fileName);
                LOG.log(Level.FINE, "Completed transfer {0} of byte array in {1} ms at {2} bps",
                        new Object[]{rootChunk.rootChunkID, transferTime, bps});
                break;
            default:
                break;
        }
        LOG.log(Level.FINER, "Transfer finalized");
    }

    /**
     * Returns null until the status is completed. A buffer of fileSize bytes is allocated and each
     * completed chunk is copied at its own offset, so iteration order does not matter. A chunk
     * whose message cannot be loaded leaves zeros in its range.
     */
    public byte[] getByteArray() {
        if (isCompleted()) {
            byte[] byteArray = new byte[(int) rootChunk.fileSize];
            chunksComplete.forEach(chunkContainer -> {
                Message m = MessageFactory.getMessage(chunkContainer.messageID, false);
                if (m != null) {
                    HyperContent hc = m.getHyperContent();
                    if (hc != null) {
                        Chunk c = hc.getChunk();
                        System.arraycopy(c.byteArray, 0, byteArray, (int) chunkContainer.offset, c.byteArray.length);
                    }
                }
            });
            return byteArray;
        } else return null;
    }

    /**
     * Optional fields are left out when null or zero. The roll-back values are stored instead of
     * the live ones, so the next read starts again at the chunk that was open.
     * rollBackTotalFilesTransferred is written when nonzero; the other roll-back values only when
     * positive.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(CONVERSATION_ID, conversationID.toJSON());
        if (rootMessageID != null) result.put(MESSAGE_ID, rootMessageID.toJSON());
        result.put(TRANSFER_TARGET, transferTarget.name());
        if (fileName != null) result.put(FILE_NAME, fileName);
        result.put(TOTAL_BYTES_TRANSFERRED, totalBytesTransferred);
        result.put(ROOT_CHUNK, rootChunk.toJSON());
        result.put(WHEN_CREATED, whenCreated);
        result.put(WHEN_LAST_TRANSFERRED, whenLastTransferred);
        result.put(SEND_TRANSFER_UPDATES, sendTransferUpdates);
        result.put(FROM_POST, fromPost);
        JSONArray fetchArray = new JSONArray();
        chunksToFetch.forEach(chunkContainer -> fetchArray.put(chunkContainer.toJSON()));
        result.put(CHUNKS_TO_FETCH, fetchArray);
        JSONArray completeArray = new JSONArray();
        chunksComplete.forEach(chunkContainer -> completeArray.put(chunkContainer.toJSON()));
        result.put(CHUNKS_COMPLETE, completeArray);
        result.put(TRANSFER_STATUS, transferStatus.name());
        if (baseDirectory != null) result.put(BASE_DIRECTORY, baseDirectory);
        if (rollBackTotalFilesTransferred != 0) result.put(ROLL_BACK_TOTAL_FILES_TRANSFERRED, rollBackTotalFilesTransferred);
        if (rollBackNextExpectedChunkOffset > 0) result.put(ROLL_BACK_NEXT_EXPECTED_CHUNK_OFFSET, rollBackNextExpectedChunkOffset);
        if (rollBackStarBundleEntry != null) result.put(ROLL_BACK_STAR_BUNDLE_ENTRY, rollBackStarBundleEntry.toByteArray());
        if (rollBackStarBundleEntryOffset > 0) result.put(ROLL_BACK_STAR_BUNDLE_ENTRY_OFFSET, rollBackStarBundleEntryOffset);
        result.put(TRANSFER_AGENT_ID, transferAgentID.toString());
        return result;
    }

    /**
     * Keys are handled in any order, and unknown keys are ignored. A bad target name leaves
     * transferTarget null. ROOT_CHUNK must be present because the code after the loop uses it.
     * Each roll-back key sets both the live and the roll-back field.
     */
    public static TransferAgent fromJSON(JSONObject json) {
        TransferAgent result = new TransferAgent();
        json.keySet().forEach(key -> {
            switch (key) {
                case TRANSFER_AGENT_ID:
                    result.transferAgentID = UUID.fromString(json.getString(key));
                    break;
                case CONVERSATION_ID:
                    result.conversationID = ConversationID.fromJSON(json.getJSONObject(key));
                    break;
                case MESSAGE_ID:
                    result.rootMessageID = MessageID.fromJSON(json.getJSONObject(key));
                    break;
                case TRANSFER_TARGET:
                    try {
                        result.transferTarget = TransferTarget.valueOf(json.getString(key));
                    } catch (Exception ignored) {
                    }
                    break;
                case FILE_NAME:
                    result.fileName = json.getString(key);
                    // outputFile is set directly from the stored name, so a plain file transfer
                    // keeps writing the same file and is not cleared again.
                    result.outputFile = new File(result.fileName);
                    break;
                case TOTAL_BYTES_TRANSFERRED:
                    result.totalBytesTransferred = json.getLong(key);
                    break;
                case ROOT_CHUNK:
                    result.rootChunk = RootChunk.fromJSON(json.getJSONObject(key));
                    result.toMe = EndpointFactory.getMyEndpointID().equals(result.rootChunk.originID);
                    break;
                case WHEN_CREATED:
                    result.whenCreated = json.getLong(key);
                    break;
                case WHEN_LAST_TRANSFERRED:
                    result.whenLastTransferred = json.getLong(key);
                    break;
                case SEND_TRANSFER_UPDATES:
                    result.sendTransferUpdates = json.getBoolean(key);
                    break;
                case FROM_POST:
                    result.fromPost = json.getBoolean(key);
                    break;
                case CHUNKS_COMPLETE:
                    JSONArray array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        result.chunksComplete.add(ChunkContainer.fromJSON(array.getJSONObject(i)));
                    }
                    break;
                case CHUNKS_TO_FETCH:
                    JSONArray fetchableChunkArray = json.getJSONArray(key);
                    ArrayList<ChunkContainer> chunkContainers = new ArrayList<>();
                    for (int i = 0; i < fetchableChunkArray.length(); i++) {
                        chunkContainers.add(ChunkContainer.fromJSON(fetchableChunkArray.getJSONObject(i)));
                    }
                    result.chunksToFetch.addAll(chunkContainers);
                    break;
                case SUSPENDED:
                    if (json.getBoolean(key)) {
                        result.transferStatus = TransferStatus.suspended;
                    }
                    break;
                case TRANSFER_STATUS:
                    result.transferStatus = TransferStatus.valueOf(json.getString(key));
                    break;
                case BASE_DIRECTORY:
                    result.baseDirectory = json.getString(key);
                    break;
                case ROLL_BACK_NEXT_EXPECTED_CHUNK_OFFSET:
                    result.rollBackNextExpectedChunkOffset = json.getLong(key);
                    result.nextExpectedChunkOffset = result.rollBackNextExpectedChunkOffset;
                    break;
                case ROLL_BACK_TOTAL_FILES_TRANSFERRED:
                    result.rollBackTotalFilesTransferred = json.getLong(key);
                    result.totalFilesTransferred = result.rollBackTotalFilesTransferred;
                    break;
                case ROLL_BACK_STAR_BUNDLE_ENTRY:
                    result.starBundleEntry = StarBundleEntry.fromByteArray(json.getByteArray(key));
                    result.rollBackStarBundleEntry = result.starBundleEntry;
                    break;
                case ROLL_BACK_STAR_BUNDLE_ENTRY_OFFSET:
                    result.starBundleEntryOffset = json.getLong(key);
                    result.rollBackStarBundleEntryOffset = result.starBundleEntryOffset;
                    break;
                default:
                    break;
            }
        });
        // The chunk at the roll-back offset may have been partly written, so it is moved to the
        // front of the fetch list and removed from the completed set. Without a stored offset this
        // is the chunk at 0.
        for (ChunkContainer chunkContainer : result.rootChunk.chunkContainers) {
            if (chunkContainer.offset != result.rollBackNextExpectedChunkOffset) continue;
            if (!result.chunksToFetch.contains(chunkContainer)) {
                ArrayList<ChunkContainer> list = new ArrayList<>();
                list.add(chunkContainer);
                list.addAll(result.chunksToFetch);
                result.chunksToFetch.clear();
                result.chunksToFetch.addAll(list);
            }
            result.chunksComplete.remove(chunkContainer);
            break;
        }
        // Reopens the entry that was being written, without deleting it, so writing continues at
        // the restored entry offset.
        if (result.rollBackStarBundleEntry != null) {
            result.prepareOutputFileForTransfer(result.rollBackStarBundleEntry.toPathName, false);
        }
        // init rebuilds the lookup from the restored fetch list, re-registers the listeners and
        // starts the processor.
        result.init();
        return result;
    }

    @Override
    public void conversationChanged(Conversation conversation, ChangeType changeType, ChangeTarget changeTarget, List<MessageID> messageIDs) {

    }

    /**
     * Deleting this agent's conversation aborts the transfer; deleted messages reach
     * messageDeleted instead.
     */
    @Override
    public void conversationDeleted(Conversation conversation, ChangeTarget changeTarget, List<Message> messages,
                                    List<MessageID> messageIDs) {
        if (ChangeTarget.conversation.equals(changeTarget)) {
            if (conversation.getConversationID().equals(conversationID)) {
                LOG.log(Level.FINE, "Conversation {0} deleted", conversationID);
                abortTransfer();
            }
        }
    }

    /**
     * Being outcast from the conversation aborts the transfer in the same way as its deletion.
     */
    @Override
    public void conversationOutcasted(ConversationID conversationID, ChangeTarget changeTarget, List<Message> messages,
                                      List<MessageID> messageIDs) {
        if (ChangeTarget.conversation.equals(changeTarget)) {
            if (conversationID.equals(this.conversationID)) {
                // I've been outcasted
                LOG.log(Level.FINE, "Conversation {0} outcast", conversationID);
                abortTransfer();
            }
        }
    }

    @Override
    public void endpointChanged(Endpoint endpoint, ChangeType changeType, ChangeTarget changeTarget) {

    }

    /**
     * Deleting the federation that owns the conversation aborts the transfer; other endpoint
     * changes are ignored.
     */
    @Override
    public void endpointDeleted(Endpoint endpoint, ChangeTarget changeTarget) {
        if (ChangeTarget.federation.equals(changeTarget)) {
            if (conversationID.isOwner(endpoint.getFederationID())) {
                LOG.log(Level.FINE, "Abort {0} transfer, owner federation was deleted", rootChunk.rootChunkID);
                abortTransfer();
            }
        }
    }

    /**
     * Only add events for chunks in flight are queued. The lock and the destroyed check ensure
     * nothing is queued once destroy has run.
     */
    @Override
    public void messageChanged(Message message, ChangeType changeType, ChangeTarget changeTarget) {
        if (isPipelineContains(message.getMessageID())) {
            if (ChangeType.add.equals(changeType)) {
                try {
                    transferLock.lock();
                    if (!destroyed) {
                        queueMessageContainer(message);
                    }
                } finally {
                    transferLock.unlock();
                }
            }
        }
    }

    /**
     * Only deletion of the root message aborts the transfer; it is matched through the message or,
     * when that is null, through the bare ID. Deleting a chunk message does not abort.
     */
    @Override
    public void messageDeleted(Message message, MessageID messageID, ChangeTarget changeTarget) {
        if (ChangeTarget.message.equals(changeTarget)) {
            if (message != null) {
                if (message.getMessageID().equals(rootMessageID)) {
                    LOG.log(Level.FINE, "Abort {0} transfer, root message was deleted", rootChunk.rootChunkID);
                    abortTransfer();
                }
            } else if (messageID != null) {
                if (messageID.equals(rootMessageID)) {
                    LOG.log(Level.FINE, "Abort {0} transfer, root message was deleted", rootChunk.rootChunkID);
                    abortTransfer();
                }
            }
        }
    }

    /**
     * Identity rests only on transferAgentID, so two agents for the same root chunk are different
     * unless one was reloaded from the other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TransferAgent that = (TransferAgent) o;
        return Objects.equals(transferAgentID, that.transferAgentID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(transferAgentID);
    }
}
