/*
 * Carries one message-related notification as a single union object: each static factory sets
 * eventType plus only the fields that kind of event needs, and leaves every other field null. The
 * private constructor means instances come only from these factories, so eventType is set on each
 * one. Numeric fields are boxed Longs, so an unset value can be told apart from zero, and toString
 * relies on that to print only the populated fields. The fields are package-private, so code in
 * this package reads them directly.
 */
package io.miviVia.message;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.content.RootChunk;
import io.miviVia.content.RootChunkID;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.FederationID;

/**
 * Which fields are meaningful depends entirely on eventType; check the matching factory before
 * reading a field.
 */
final class MessageChangeEvent {

    /**
     * Set by every factory, and the only field a shutdown event carries.
     */
    EventType eventType;
    Message message;
    MessageID messageID;
    ChangeType changeType;
    ChangeTarget changeTarget;
    /**
     * Only pasteBufferChanged sets bufferReady and bufferCount.
     */
    Boolean bufferReady;
    Long bufferCount;
    ConversationID conversationID;
    RootChunk rootChunk;
    FederationID federationID;
    /**
     * totalTransferred and totalBytesTransferred are set only by transferUpdate.
     * totalFilesTransferred is set by both transferUpdate and transferComplete.
     */
    Long totalTransferred;
    TransferTarget transferTarget;
    /**
     * Raw payload delivered with transferComplete. toString reports only its length, not its
     * contents.
     */
    byte[] byteArray;
    String toFileName;
    Long totalBytesTransferred;
    /**
     * Typed as MessageID. failedToGetChunk stores the failing chunk here and the root message in
     * messageID.
     */
    MessageID chunkID;
    RootChunkID rootChunkID;
    Long marker;
    TransferStatus transferStatus;
    Long queueDepth;
    Long totalFilesTransferred;
    Long spaceNeeded;
    Long spaceAvailable;

    /**
     * One constant per factory method. Both deleted overloads map to the single deleted constant.
     */
    enum EventType {
        changed,
        deleted,
        shutdown,
        pasteBufferChanged,
        transferUpdate,
        transferAbortFederation,
        transferAbortFile,
        transferComplete,
        failedToGetChunk,
        mediaMarkerChanged,
        transferStatusChanged,
        writeBackQueueUpdate,
        notEnoughDiskSpace,
    }

    /**
     * Private, so an event can't exist without its eventType.
     */
    private MessageChangeEvent() {
    }

    /**
     * Sets messageID, changeType and queueDepth. The long argument is autoboxed, so queueDepth is
     * never null for this event.
     */
    static MessageChangeEvent writeBackQueueUpdate(MessageID messageID, ChangeType changeType, long queueDepth) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.writeBackQueueUpdate;
        result.messageID = messageID;
        result.changeType = changeType;
        result.queueDepth = queueDepth;
        return result;
    }

    /**
     * Identifies the target by RootChunkID, not MessageID, so messageID and rootChunk stay null.
     */
    static MessageChangeEvent mediaMarkerChanged(RootChunkID rootChunkID, long marker) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.mediaMarkerChanged;
        result.rootChunkID = rootChunkID;
        result.marker = marker;
        return result;
    }

    /**
     * Both primitives are boxed, so bufferReady and bufferCount are non-null on this event and
     * null on all others.
     */
    static MessageChangeEvent pasteBufferChanged(boolean bufferReady, long bufferCount) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.pasteBufferChanged;
        result.bufferReady = bufferReady;
        result.bufferCount = bufferCount;
        return result;
    }

    /**
     * Has no payload; only eventType is set.
     */
    static MessageChangeEvent shutdown() {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.shutdown;
        return result;
    }

    /**
     * messageID is read from the message itself, so message must be non-null here.
     */
    static MessageChangeEvent changed(Message message, ChangeType changeType, ChangeTarget changeTarget) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.changed;
        result.message = message;
        result.messageID = message.getMessageID();
        result.changeType = changeType;
        result.changeTarget = changeTarget;
        return result;
    }

    /**
     * Takes the ID separately from the message, so the ID is still available when the message
     * object no longer reports one.
     */
    static MessageChangeEvent deleted(Message message, MessageID messageID, ChangeTarget changeTarget) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.deleted;
        result.message = message;
        result.messageID = messageID;
        result.changeTarget = changeTarget;
        return result;
    }

    /**
     * Same event type as the overload above but with message left null. Listeners must handle both
     * shapes.
     */
    static MessageChangeEvent deleted(MessageID messageID, ChangeTarget changeTarget) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.deleted;
        result.messageID = messageID;
        result.changeTarget = changeTarget;
        return result;
    }

    /**
     * The only factory that sets federationID together with the three transfer counters.
     */
    static MessageChangeEvent transferUpdate(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, FederationID federationID, long totalTransferred, long totalBytesTransferred, long totalFilesTransferred) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.transferUpdate;
        result.conversationID = conversationID;
        result.messageID = messageID;
        result.rootChunk = rootChunk;
        result.federationID = federationID;
        result.totalTransferred = totalTransferred;
        result.totalBytesTransferred = totalBytesTransferred;
        result.totalFilesTransferred = totalFilesTransferred;
        return result;
    }

    /**
     * Records how much space the transfer needs and how much is free, e.g. spaceNeeded 500 and
     * spaceAvailable 200 for a 300-byte shortfall.
     */
    static MessageChangeEvent notEnoughDiskSpace(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, long spaceNeeded, long spaceAvailable) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.notEnoughDiskSpace;
        result.conversationID = conversationID;
        result.messageID = messageID;
        result.rootChunk = rootChunk;
        result.spaceNeeded = spaceNeeded;
        result.spaceAvailable = spaceAvailable;
        return result;
    }

    /**
     * Like transferAbortFile but also names the federation, so the abort can be tied to one
     * endpoint.
     */
    static MessageChangeEvent transferAbortFederation(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, FederationID federationID) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.transferAbortFederation;
        result.conversationID = conversationID;
        result.messageID = messageID;
        result.rootChunk = rootChunk;
        result.federationID = federationID;
        return result;
    }

    /**
     * Carries only conversation, message and root chunk; federationID stays null.
     */
    static MessageChangeEvent transferAbortFile(ConversationID conversationID, MessageID messageID, RootChunk rootChunk) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.transferAbortFile;
        result.conversationID = conversationID;
        result.messageID = messageID;
        result.rootChunk = rootChunk;
        return result;
    }

    /**
     * The widest factory. It carries the transfer target, the payload bytes, the destination file
     * name and the file count.
     */
    static MessageChangeEvent transferComplete(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, TransferTarget transferTarget, byte[] byteArray, String toFileName, long totalFilesTransferred) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.transferComplete;
        result.conversationID = conversationID;
        result.messageID = messageID;
        result.rootChunk = rootChunk;
        result.transferTarget = transferTarget;
        result.byteArray = byteArray;
        result.toFileName = toFileName;
        result.totalFilesTransferred = totalFilesTransferred;
        return result;
    }

    /**
     * The root message ID goes into messageID, so handlers find the parent message the same way as
     * for other transfer events.
     */
    static MessageChangeEvent failedToGetChunk(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk, MessageID chunkID) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.failedToGetChunk;
        result.conversationID = conversationID;
        result.messageID = rootMessageID;
        result.rootChunk = rootChunk;
        result.chunkID = chunkID;
        return result;
    }

    /**
     * Sets transferStatus alongside the usual conversation, message and root chunk identifiers.
     */
    static MessageChangeEvent transferStatusChanged(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk, TransferStatus transferStatus) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.transferStatusChanged;
        result.conversationID = conversationID;
        result.messageID = rootMessageID;
        result.rootChunk = rootChunk;
        result.transferStatus = transferStatus;
        return result;
    }

    @Override
    public String toString() {
        // Starts with eventType and appends each listed field only when it is non-null, so the
        // output shows just what the factory populated.
        return "MessageChangeEvent{" +
                "eventType=" + eventType +
                (message != null ? ", message=" + message : "") +
                (changeType != null ? ", changeType=" + changeType : "") +
                (changeTarget != null ? ", changeTarget=" + changeTarget : "") +
                (bufferReady != null ? ", bufferReady=" + bufferReady : "") +
                (bufferCount != null ? ", bufferCount=" + bufferCount : "") +
                (conversationID != null ? ", conversationID=" + conversationID : "") +
                (rootChunk != null ? ", rootChunk=" + rootChunk : "") +
                (federationID != null ? ", federationID=" + federationID : "") +
                (totalTransferred != null ? ", totalTransferred=" + totalTransferred : "") +
                (totalBytesTransferred != null ? ", totalBytesTransferred=" + totalBytesTransferred : "") +
                (transferTarget != null ? ", transferTarget=" + transferTarget : "") +
                (byteArray != null ? ", byteArray Size=" + byteArray.length : "") +
                (toFileName != null ? ", toFileName=" + toFileName : "") +
                (transferStatus != null ? ", transferStatus=" + transferStatus : "") +
                (queueDepth != null ? ", queueDepth=" + queueDepth : "") +
                (totalFilesTransferred != null ? ", totalFilesTransferred=" + totalFilesTransferred : "") +
                '}';
    }
}
