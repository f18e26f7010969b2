package io.miviVia.conversation;

import io.miviVia.content.BodyPart;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.message.TransferAgent;
import io.miviVia.message.TransferChangeListener;
import io.miviVia.message.TransferTarget;
import io.miviVia.networking.Payload;
import io.miviVia.networking.Transporter;
import io.miviVia.subscription.EndpointInformation;
import io.miviVia.subscription.SubscriptionManager;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Publishes a Conversation by transferring the RootChunks.
 *
 * <p>The Publisher keeps two lists, rootChunksCompleted and
 * rootChunksToTransfer. rootChunksCompleted will initially
 * be empty and during transfer completed rootChunks are moved
 * over from rootChunksToTransfer.</p>
 *
 * <p>Once rootChunksToTransfer is empty the Conversation is put
 * and this Publisher is removed.</p>
 */
public final class Publisher implements TransferChangeListener {
    private final static Logger LOG = Logger.getLogger(Publisher.class.getSimpleName());
    /**
     * Keys of the persisted Publisher state written by toJSON and read by fromJSON.
     */
    private static final String CONVERSATION = "a";
    private static final String SOURCE_ID = "b";
    private static final String ROOT_CHUNKS_TO_TRANSFER = "c";
    private static final String ORIGIN_ID = "d";
    private static final String ROOT_CHUNKS_COMPLETED = "e";
    /**
     * The conversation we are publishing.
     */
    public Conversation conversation;
    /**
     * The source of the Conversation, who delivered the Conversation.
     */
    EndpointID sourceID;
    /**
     * The RootChunks to transfer.
     */
    public final CopyOnWriteArrayList<RootChunk> rootChunksToTransfer = new CopyOnWriteArrayList<>();
    /**
     * The RootChunks completed transferring.
     */
    public final CopyOnWriteArrayList<RootChunk> rootChunksCompleted = new CopyOnWriteArrayList<>();
    /**
     * The current RootChunk being transferred.
     */
    RootChunk currentRootChunk;
    /**
     * The TransferAgent transferring the current RootChunk.
     */
    TransferAgent currentTransferAgent;
    /**
     * True if starting next transfer and waiting for notification.
     */
    boolean transferring = false;
    /**
     * The origin of the Conversation we try to push.
     */
    EndpointID originID;
    /**
     * True if we have a connection to originID. False by default.
     */
    boolean connected = false;
    /**
     * How many transfers have been aborted while connected.
     */
    int faults = 0;
    /**
     * Faults are counted only while connected; with a limit of 2, the third such abort destroys
     * the publisher.
     */
    static final int MAXIMUM_FAULTS = 2;
    /**
     * Set only by abortPublication and never reset; once true, init, startNextTransfer and
     * checkEndCondition do nothing.
     */
    boolean destroyed = false;
    boolean active = false;

    /**
     * Private constructor, internal use only when constructing from JSON.
     */
    private Publisher() {
    }

    /**
     * Creates a new Publisher.
     *
     * @param conversation the Conversation to transfer.
     * @param pubblicationSource the source of the publication.
     * @param originID the origin of the chunks.
     */
    public Publisher(Conversation conversation, EndpointID pubblicationSource, EndpointID originID) {
        // Root chunks are queued in body-part order, and transfers always take the head of the
        // queue.
        this.conversation = conversation;
        sourceID = pubblicationSource;
        // Collect RootChunks to transfer.
        var hyperContent = conversation.getHyperContent();
        if (hyperContent != null) {
            hyperContent.getBodyPartsByMIMEType(BodyPart.MIME_TYPE_ROOT_CHUNK).forEach(bodyPart
                    -> rootChunksToTransfer.add(bodyPart.getRootChunk()));
        }
        LOG.log(Level.FINER, "Extracted {0} root chunks", rootChunksToTransfer.size());
        this.originID = originID;
        LOG.log(Level.FINEST, "Origin of chunks is {0}", originID);
        if (!rootChunksToTransfer.isEmpty()) {
            var rootChunk = rootChunksToTransfer.get(0);
            // Only the first chunk's origin is checked, and a mismatch is only logged; the
            // publication goes ahead.
            if (!rootChunk.originID.equals(originID)) {
                LOG.log(Level.WARNING, "rootChunk.originID {0} not equal to originID {1}",
                        new Object[]{rootChunk.originID, originID});
            }
        }
    }

    /**
     * Converts a Publisher to JSON.
     *
     * @return the JSONOBject created.
     */
    public JSONObject toJSON() {
        var result = new JSONObject();
        result.put(CONVERSATION, conversation.toJSON());
        // sourceID must be non-null, while originID is optional here.
        result.put(SOURCE_ID, sourceID.toString());
        var array = new JSONArray();
        rootChunksToTransfer.forEach(rootChunk -> array.put(rootChunk.toJSON()));
        result.put(ROOT_CHUNKS_TO_TRANSFER, array);
        if (originID != null) {
            result.put(ORIGIN_ID, originID.toString());
        }
        var array2 = new JSONArray();
        rootChunksCompleted.forEach(rootChunk -> array2.put(rootChunk.toJSON()));
        result.put(ROOT_CHUNKS_COMPLETED, array2);
        return result;
    }

    /**
     * Converts a JSONObject to a Publisher.
     *
     * @param json the JSON to create the Publisher from.
     * @return the Publisher created.
     */
    public static Publisher fromJSON(JSONObject json) {
        // A restored Publisher has no current chunk or agent and connected is false. Nothing
        // starts until resumePublication runs.
        var result = new Publisher();
        json.keySet().forEach(key -> {
            switch (key) {
                case CONVERSATION -> result.conversation = Conversation.fromJSON(json.getJSONObject(key));
                case SOURCE_ID -> result.sourceID = EndpointID.fromString(json.getString(key));
                case ROOT_CHUNKS_TO_TRANSFER -> {
                    var array = json.getJSONArray(key);
                    for (int index = 0; index < array.length(); index++) {
                        result.rootChunksToTransfer.add(RootChunk.fromJSON(array.getJSONObject(index)));
                    }
                }
                case ROOT_CHUNKS_COMPLETED -> {
                    var array = json.getJSONArray(key);
                    for (int index = 0; index < array.length(); index++) {
                        result.rootChunksCompleted.add(RootChunk.fromJSON(array.getJSONObject(index)));
                    }
                }
                case ORIGIN_ID -> result.originID = EndpointID.fromString(json.getString(key));
            }
        });
        return result;
    }

    /**
     * Updates connectionStatus, resumes or starts a transfer if connectionStatus has
     * changed from false to true and suspends it if changed from true to false.
     */
    void updateConnectionStatus() {
        // Acts only on a change of status; repeated reports of the same status do nothing.
        var value = getConnectionStatus();
        if (value != connected) {
            connected = value;
            if (connected) {
                LOG.log(Level.FINE, "Origin {0} connected, resuming publication", originID);
                if (currentTransferAgent != null) {
                    MessageFactory.resumeTransferAgent(currentTransferAgent);
                } else {
                    // With no agent yet, connecting is what starts the first transfer.
                    startNextTransfer();
                }
            } else {
                LOG.log(Level.FINE, "Origin {0} disconnected, suspending publication", originID);
                if (currentTransferAgent != null) {
                    MessageFactory.suspendTransferAgent(currentTransferAgent);
                }
            }
        }
    }

    /**
     * Returns the total number of files available to be published,
     * that is the number of files transferred plus the number
     * of files to be transferred.
     *
     * @return the total number of files.
     */
    public long getTotalNumberOfFiles() {
        return rootChunksCompleted.size() + rootChunksToTransfer.size();
    }

    /**
     * Returns the number of files left to be published.
     *
     * @return the number of files.
     */
    public long getNumberOfFilesToTransfer() {
        return rootChunksToTransfer.size();
    }

    /**
     * Returns the number of files successfully transferred.
     *
     * @return the number of files.
     */
    public long getNumberOfFilesTransferred() {
        return rootChunksCompleted.size();
    }

    /**
     * Returns the total number of bytes to transfer, the combined file sizes
     * of all files to be published, including the already published files.
     *
     * @return the total number of bytes to transfer.
     */
    public long getTotalBytesToTransfer() {
        // Sum of fileSize over both lists, so the total stays the same as chunks move from one
        // list to the other.
        var total = 0L;
        for (var rootChunk : rootChunksToTransfer) {
            total += rootChunk.fileSize;
        }
        for (var rootChunk : rootChunksCompleted) {
            total += rootChunk.fileSize;
        }
        return total;
    }

    /**
     * Returns the number of bytes successfully transferred.
     *
     * @return the number of bytes.
     */
    public long getNumberOfBytesTransferred() {
        var total = 0L;

        for (var rootChunk : rootChunksCompleted) {
            total += rootChunk.fileSize;
        }

        return total;
    }

    /**
     * Returns the number of bytes left to transfer.
     *
     * @return the number of bytes.
     */
    public long getNumberOfBytesToTransfer() {
        var total = 0L;

        for (var rootChunk : rootChunksToTransfer) {
            total += rootChunk.fileSize;
        }

        return total;
    }

    /**
     * Returns the origin of this Publisher, who is the origin of
     * the files we are transferring.
     *
     * @return the origin.
     */
    public EndpointID getOriginID() {
        return originID;
    }

    /**
     * Returns true if the origin is connected.
     *
     * @return true if connected.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Destroys this Publisher, aborting the publication.
     */
    public void destroy() {
        abortPublication();
    }

    /**
     * Resumes a publication from this Publisher.
     */
    public void resumePublication() {
        // A half-transferred chunk is deleted and restarted from scratch. It is still at the head
        // of rootChunksToTransfer, so it is picked up again.
        if (currentTransferAgent != null) {
            currentTransferAgent.destroy();
            currentTransferAgent = null;
        }
        if (currentRootChunk != null) {
            purgeRootChunk(currentRootChunk);
            currentRootChunk = null;
        }
        active = true;
        // Cleared so that init, through startNextTransfer or checkEndCondition, is allowed to
        // start a new transfer.
        transferring = false;
        init();
    }

    /**
     * Returns the current TransferAgent.
     *
     * @return the currentTransferAgent.
     */
    public TransferAgent getCurrentTransferAgent() {
        return currentTransferAgent;
    }

    /**
     * Aborts the publication.
     */
    public synchronized void abortPublication() {
        // destroyed is set first so that startNextTransfer and checkEndCondition stop.
        // transferring is set true so that no new transfer begins while teardown runs.
        destroyed = true;
        transferring = true;
        // The listener is removed before the agent is destroyed, so later transfer events for this
        // publication are not handled here.
        MessageFactory.removeTransferChangeListener(this);

        if (currentTransferAgent != null) {
            currentTransferAgent.destroy();
            currentTransferAgent = null;
        }
        if (currentRootChunk != null) {
            purgeRootChunk(currentRootChunk);
            currentRootChunk = null;
        }
        // Completed chunks are deleted as well, so an aborted publication leaves none of its
        // transferred chunks behind.
        rootChunksCompleted.forEach(this::purgeRootChunk);
        ConversationFactory.purgePublisher(this);

        // Now we inform the origin that the publication was aborted.
        // This means we have to construct an UpdateTransferStatus
        // and send that to the origin.
        var transporter = Transporter.getInstance();
        var myFederationID = EndpointFactory.getMyFederationID();
        var hyperContent = conversation.getHyperContent();
        var conversationID = conversation.getConversationID();
        if (hyperContent != null) {
            // One status message is sent to originID for every root-chunk body part, whether or
            // not it was already transferred.
            hyperContent.getBodyPartsByMIMEType(BodyPart.MIME_TYPE_ROOT_CHUNK).forEach(bodyPart -> {
                var rootChunk = bodyPart.getRootChunk();
                var payload = Payload.updateTransferStatus(rootChunk.originID, myFederationID, conversationID,
                        null, rootChunk.rootChunkID, -1, -1, 1, false);
                transporter.send(originID, payload);
            });
        }
    }

    /**
     * Deletes all chunks associated with a RootChunk.
     */
    private void purgeRootChunk(RootChunk rootChunk) {
        rootChunk.chunkContainers.forEach(container -> MessageFactory.handleDeleteMessage(container.messageID));
    }

    /**
     * Initializes the Publisher, adds the transfer change listener and starts
     * the next transfer, or checks the end condition if nothing is left to transfer.
     */
    private void init() {
        // Refreshed before starting so that the new agent is suspended or resumed to match. An
        // unknown endpoint makes getConnectionStatus call destroy, and the destroyed check below
        // then stops here.
        connected = getConnectionStatus();
        if (!destroyed) {
            if (rootChunksToTransfer.isEmpty()) {
                checkEndCondition();
            } else {
                MessageFactory.addTransferChangeListener(this);
                LOG.log(Level.FINEST, "Added transfer change listener");
                startNextTransfer();
            }
        }
    }

    /**
     * Retrieves the connection status of the origin.
     *
     * @return the connection status.
     */
    private boolean getConnectionStatus() {
        // An unknown endpoint is treated as fatal: the publisher is destroyed as a side effect and
        // false is returned.
        var endpointInformation = SubscriptionManager.getInstance().getEndpointInformation(originID);
        if (endpointInformation != null) {
            return endpointInformation.isConnected();
        } else {
            LOG.log(Level.WARNING, "Destroying publishers, endpoint is unknown");
            destroy();
            return false;
        }
    }

    /**
     * Starts the next transfer in the queue.
     */
    private void startNextTransfer() {
        if (!destroyed && !rootChunksToTransfer.isEmpty()) {
            // The head chunk is taken but not removed. It leaves the queue only in
            // transferComplete, so after an abort the same chunk is tried again.
            currentRootChunk = rootChunksToTransfer.get(0);
            currentTransferAgent = MessageFactory.createTransferAgent(conversation.getConversationID(),
                    null, currentRootChunk, TransferTarget.miviVia, null, currentRootChunk.fileName,
                    true, true);

            LOG.log(Level.FINE, "Created transfer agent for root chunk {0}", currentRootChunk);
            // The agent is always created, even when the origin is offline, so that
            // updateConnectionStatus can later resume it.
            if (!connected) {
                MessageFactory.suspendTransferAgent(currentTransferAgent);
            } else {
                MessageFactory.resumeTransferAgent(currentTransferAgent);
            }
            transferring = true;
            // Here we save this Publisher so the publication can be resumed.
            ConversationFactory.writeBackPublisher(this);
        }
    }

    /**
     * Checks if the Publisher has any more RootChunks to transfer. If not the
     * Conversation is put and the Publisher removed, otherwise the next transfer
     * is started unless one is in progress.
     */
    private void checkEndCondition() {
        LOG.log(Level.FINER, "checkEndCondition");
        if (!destroyed) {
            // The conversation is put only once every chunk has arrived, then the listener and the
            // stored Publisher are removed.
            if (rootChunksToTransfer.isEmpty()) {
                // We are done, no more RootChunks to transfer
                LOG.log(Level.FINE, "All chunks transferred, terminating publisher");
                MessageFactory.removeTransferChangeListener(this);
                // Now it is safe to put the Conversation.
                ConversationFactory.handlePutConversation(conversation, sourceID);
                LOG.log(Level.FINEST, "Called handlePutConversation {0}, confirming conversation published {1}",
                        new Object[]{conversation.getConversationID(),
                        ConversationFactory.isConversation(conversation.getConversationID())});
                transferring = false;
                // Remove this Publisher.
                ConversationFactory.purgePublisher(this);
            } else {
                // The transferring flag prevents a second agent from being created while one is
                // running.
                if (!transferring) {
                    LOG.log(Level.FINEST, "Publish not done, persisting state");
                    // We start the next transfer
                    startNextTransfer();
                } else {
                    LOG.log(Level.FINEST, "checkEndCondition -- still transferring");
                }
            }
        }
    }

    @Override
    public void transferUpdate(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk,
                               FederationID destination, long totalPeerBytes, long totalReceived, long totalSent) {
    }

    @Override
    public void transferComplete(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk,
            TransferTarget transferTarget, byte[] data, String fileName, long totalReceived) {
        // Events for other conversations, or for chunks other than the current one, are ignored.
        // Objects.equals also covers a null currentRootChunk.
        if (conversation.getConversationID().equals(conversationID) &&
                Objects.equals(currentRootChunk, rootChunk)) {
            LOG.log(Level.FINER, "Got transfer complete for root chunk {0}", rootChunk.rootChunkID);
            // The chunk is moved between the lists before checkEndCondition, so that the end check
            // sees the updated queue.
            rootChunksToTransfer.remove(currentRootChunk);
            rootChunksCompleted.add(currentRootChunk);
            currentRootChunk = null;
            if (currentTransferAgent != null) {
                currentTransferAgent.destroy();
            }
            currentTransferAgent = null;
            transferring = false;
            // Reset faults now that chunks are being transferred again.
            faults = 0;
            checkEndCondition();
        }
    }

    @Override
    public void transferAbort(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk) {
        if (conversation.getConversationID().equals(conversationID) &&
            Objects.equals(currentRootChunk, rootChunk)) {
            LOG.log(Level.FINER, "Got transfer abort for root chunk {0}", currentRootChunk.rootChunkID);
            // Here we simply clean the RootChunk and retry if possible.
            purgeRootChunk(currentRootChunk);
            if (currentTransferAgent != null) {
                currentTransferAgent.destroy();
            }
            currentTransferAgent = null;
            transferring = false;
            // Aborts while disconnected are not counted, since suspension alone can cause them.
            if (connected) {
                faults++;
            }
            if (faults > MAXIMUM_FAULTS) {
                LOG.log(Level.WARNING, "Aborting publication of conversation {0} from {1} because of to many faults",
                        new Object[]{conversationID, originID});
                destroy();
            } else {
                // Below the limit, the same head chunk is retried through startNextTransfer.
                checkEndCondition();
            }
        }
    }

    @Override
    public void transferAbort(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, FederationID federationID) {
    }

    @Override
    public void failedToGetChunk(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk, MessageID chunkID) {
        if (conversation.getConversationID().equals(conversationID)
                && Objects.equals(currentRootChunk, rootChunk)) {
            LOG.log(Level.INFO, "TransferAgent for rootChunk {0} failed to get chunk {1}",
                    new Object[]{rootChunk.rootChunkID, chunkID});
        }
    }

    @Override
    public String toString() {
        // Serializes the full state, including the whole conversation and both chunk lists.
        return toJSON().toString(0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        var publisher = (Publisher) o;
        // conversation, sourceID and originID must be non-null here, although hashCode accepts
        // nulls.
        return conversation.equals(publisher.conversation) && sourceID.equals(publisher.sourceID) && originID.equals(publisher.originID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(conversation, sourceID, originID);
    }
}
