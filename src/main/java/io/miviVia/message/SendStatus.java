/*
 * Tracks, for one outgoing transfer identified by a conversation, root message and root chunk, how
 * many chunks and bytes each federation has received. It stops tracking once that conversation or
 * root message is deleted. The constructor and fromJSON both finish with init, which registers
 * with ConversationFactory and, when there is a root message ID, with MessageFactory. destroy
 * undoes both registrations and asks MessageFactory to purge this object, and keepRunning makes it
 * run only once. A byte total of -1 marks a federation as aborted, and a total at or above
 * rootChunk.fileSize marks it complete.
 */
package io.miviVia.message;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.content.RootChunk;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationChangeListener;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SendStatus implements ConversationChangeListener, MessageChangeListener
{
    private static final Logger LOG = Logger.getLogger(SendStatus.class.getSimpleName());

    /**
     * Single-letter JSON keys written by toJSON and matched by the switch in fromJSON; renaming
     * one stops fromJSON from reading JSON written with the old key.
     */
    private static final String CONVERSATION_ID = "a";
    private static final String ROOT_MESSAGE_ID = "b";
    private static final String ROOT_CHUNK = "c";
    private static final String CHUNKS = "d";
    private static final String BYTES = "e";

    public ConversationID conversationID;
    public MessageID rootMessageID;
    public RootChunk rootChunk;
    /**
     * Per-federation counters held in concurrent maps, so iteration in isAborted, isComplete or
     * toJSON does not throw if another thread updates them; a byte total of -1 is read as an abort
     * marker.
     */
    public final ConcurrentMap<FederationID, Long> federationIDTotalChunks = new ConcurrentHashMap<>();
    public final ConcurrentMap<FederationID, Long> federationIDTotalBytes = new ConcurrentHashMap<>();
    /**
     * Cleared by destroy; once false, any later destroy call does nothing.
     */
    private boolean keepRunning = true;

    // used by fromJSON
    SendStatus()
    {

    }

    /**
     * Builds a live status and registers its listeners at once through init, so it is only
     * unregistered when destroy is called.
     */
    public SendStatus(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk)
    {
        this.conversationID = conversationID;
        this.rootMessageID = rootMessageID;
        this.rootChunk = rootChunk;
        init();
    }

    /**
     * Conversation events are always subscribed, message events only for the root message; with a
     * null rootMessageID, deletion of the root message cannot be noticed.
     */
    private void init()
    {
        ConversationFactory.addChangeListener(this);
        if ( rootMessageID != null )
            MessageFactory.addChangeListener(this, rootMessageID);
    }

    /**
     * True if any federation's byte total is -1. The AtomicBoolean only carries the result out of
     * the lambda, which cannot assign a local variable. Example: {A: 500, B: -1} gives true; an
     * empty map gives false.
     */
    public boolean isAborted()
    {
        AtomicBoolean result = new AtomicBoolean(false);
        federationIDTotalBytes.forEach(
                (federationID, total) ->
                {
                    if ( total == -1 )
                        result.set(true);
                }
        );
        return result.get();
    }

    /**
     * A federation with no entry counts as not aborted.
     */
    public boolean isAborted(FederationID federationID)
    {
        Long total = federationIDTotalBytes.get(federationID);
        return total != null && total == -1;
    }

    /**
     * True only if every federation's byte total reaches rootChunk.fileSize; an empty map gives
     * true, and a -1 (aborted) total counts as short whenever fileSize is zero or more. Example:
     * fileSize 1000 with {A: 1000, B: 400} gives false because of B.
     */
    public boolean isComplete()
    {
        long fileSize = rootChunk.fileSize;
        AtomicBoolean result = new AtomicBoolean(true);
        federationIDTotalBytes.forEach(
                (federationID, total) ->
                {
                    if ( total < fileSize )
                        result.set(false);
                }
        );
        return result.get();
    }

    /**
     * A federation with no entry counts as not complete.
     */
    public boolean isComplete(FederationID federationID)
    {
        Long total = federationIDTotalBytes.get(federationID);
        return (total != null && total >= rootChunk.fileSize);
    }

    /**
     * Null fields and empty maps are left out; federation IDs become string keys through toString,
     * and fromJSON turns them back with FederationID.fromString.
     */
    public JSONObject toJSON()
    {
        JSONObject result = new JSONObject();
        if ( conversationID != null )
            result.put(CONVERSATION_ID, conversationID.toJSON());
        if ( rootMessageID != null )
            result.put(ROOT_MESSAGE_ID, rootMessageID.toJSON());
        if ( rootChunk != null )
            result.put(ROOT_CHUNK, rootChunk.toJSON());
        if ( !federationIDTotalBytes.isEmpty() )
        {
            JSONObject json = new JSONObject();
            federationIDTotalBytes.forEach((fedID, count) -> json.put(fedID.toString(), count));
            result.put(BYTES, json);
        }
        if ( !federationIDTotalChunks.isEmpty() )
        {
            JSONObject json = new JSONObject();
            federationIDTotalChunks.forEach((fedID, count) -> json.put(fedID.toString(), count));
            result.put(CHUNKS, json);
        }
        return result;
    }

    /**
     * Fills a blank instance key by key and ignores unknown keys. It calls init only after every
     * field is set, so the root message listener is registered for the restored rootMessageID.
     */
    public static SendStatus fromJSON(JSONObject json)
    {
        SendStatus result = new SendStatus();

        json.keySet().forEach(
                key ->
                {
                    switch (key)
                    {
                        case CONVERSATION_ID:
                            result.conversationID = ConversationID.fromJSON(json.getJSONObject(key));
                            break;
                        case ROOT_MESSAGE_ID:
                            result.rootMessageID = MessageID.fromJSON(json.getJSONObject(key));
                            break;
                        case ROOT_CHUNK:
                            result.rootChunk = RootChunk.fromJSON(json.getJSONObject(key));
                            break;
                        case BYTES:
                        {
                            JSONObject map = json.getJSONObject(key);
                            // Each entry of the nested object maps a federation ID string to its
                            // byte total, read as a long.
                            map.keySet().forEach(fid -> result.federationIDTotalBytes.put(FederationID.fromString(fid), map.getLong(fid)));
                            break;
                        }
                        case CHUNKS:
                        {
                            JSONObject map = json.getJSONObject(key);
                            map.keySet().forEach(fid -> result.federationIDTotalChunks.put(FederationID.fromString(fid), map.getLong(fid)));
                            break;
                        }
                        default:
                            break;
                    }
                }
        );

        result.init();
        return result;
    }

    public boolean isDestroyed()
    {
        return !keepRunning;
    }

    /**
     * Only the first call does anything, because later calls find keepRunning false. It removes
     * the same listeners init added, then hands this object to
     * MessageFactory.purgeSendStatusAgent.
     */
    public void destroy()
    {
        if ( keepRunning )
        {
            keepRunning = false;
            LOG.log(Level.FINE, "Destroy send status {0} object", rootChunk.rootChunkID);
            ConversationFactory.removeChangeListener(this);
            if ( rootMessageID != null )
                MessageFactory.removeChangeListener(this, rootMessageID);
            MessageFactory.purgeSendStatusAgent(this);
        }
    }

    @Override
    public void conversationChanged(Conversation conversation, ChangeType changeType, ChangeTarget changeTarget, List<MessageID> messageIDs)
    {
        // we do not bother here - we are only interested if the conversation was deleted
    }

    @Override
    public void conversationDeleted(Conversation conversation, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs)
    {
        // Only deletion of the whole conversation (target conversation) with a matching ID ends
        // tracking; Objects.equals tolerates a null conversationID.
        if ( Objects.equals(conversationID, conversation.getConversationID()) && ChangeTarget.conversation.equals(changeTarget) )
        {
            LOG.log(Level.FINE, "Destroy send status {0} transfer, conversation was deleted", rootChunk.rootChunkID);
            destroy();
        }
    }

    @Override
    public void conversationOutcasted(ConversationID conversationID, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs)
    {
        // we do not care here
    }

    @Override
    public void messageChanged(Message message, ChangeType changeType, ChangeTarget changeTarget)
    {
        // we do not care, we care only about the deletion of our root message
    }

    @Override
    public void messageDeleted(Message message, MessageID messageID, ChangeTarget changeTarget)
    {
        // Only deletions that target a message count. The root message is matched through the
        // Message object when one is given, and otherwise through the bare messageID argument.
        if ( ChangeTarget.message.equals(changeTarget)  )
        {
            if ( message != null )
            {
                if (message.getMessageID().equals(rootMessageID))
                {
                    LOG.log(Level.FINE, "Destroy send status {0} transfer, root message was deleted", rootChunk.rootChunkID);
                    destroy();
                }
            }
            else
            {
                if ( messageID != null && messageID.equals(rootMessageID) )
                {
                    LOG.log(Level.FINE, "Destroy send status {0} transfer, root message was deleted", rootChunk.rootChunkID);
                    destroy();
                }
            }
        }
    }
}
