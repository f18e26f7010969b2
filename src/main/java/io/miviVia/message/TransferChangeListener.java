/*
 * Callbacks that follow a chunked transfer, each identifying it by conversation, root message and
 * root chunk. Implementers must supply transferUpdate, transferComplete and both transferAbort
 * forms; the other methods default to doing nothing.
 */
package io.miviVia.message;

import io.miviVia.content.RootChunk;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.FederationID;

public interface TransferChangeListener
{
    public void transferUpdate(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk, FederationID fromID, long totalChunks, long totalBytes, long transferredBytes);
    public void transferComplete(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk, TransferTarget transferTarget, byte[] byteArray, String file, long totalBytes);
    public void transferAbort(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk);
    /**
     * Variant of transferAbort that also names a single federation.
     */
    public void transferAbort(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk, FederationID sendID);

    /**
     * Empty defaults let implementers override only the events they handle.
     */
    default public void notEnoughDiskSpace(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, long spaceNeeded, long spaceAvailable)
    {

    }

    default public void failedToGetChunk(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk, MessageID chunkID)
    {

    }

    default void transferStatusChanged(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk, TransferStatus transferStatus)
    {

    }
}
