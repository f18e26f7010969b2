/*
 * Keeps every conversation this endpoint holds in static maps, together with its local meta data,
 * votes, real time sessions, publishers and sort indexes. The static block loads them from secure
 * files, and WriteBack objects sharing one scheduled thread save them back. Local and peer changes
 * go through store or commit, which update the cache, indexes and meta data, request a save and
 * queue an event; a dedicated dispatcher thread hands each event to the registered listeners.
 * propagate and publish send payloads to subscribers, to my own federation or to the replicator,
 * depending on the conversation type and on whether this endpoint is an MCP. startup must be
 * called to resume sessions and publishers and to build the indexes, and shutdown stops the saves
 * and the dispatcher.
 */
package io.miviVia.conversation;

import io.miviVia.MiviVia;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.Vote;
import io.miviVia.common.VoteStateMachine;
import io.miviVia.common.WriteBack;
import io.miviVia.common.WriteBackCollection;
import io.miviVia.content.BodyPart;
import io.miviVia.content.Chunk;
import io.miviVia.content.ChunkContainer;
import io.miviVia.content.ChunkCreationListener;
import io.miviVia.content.ContentDescriptor;
import io.miviVia.content.ContentRating;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.content.RootChunkID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationID;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONException;
import io.miviVia.json.JSONObject;
import io.miviVia.message.Message;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.message.MessageType;
import io.miviVia.networking.Constants;
import io.miviVia.networking.Payload;
import io.miviVia.networking.Transporter;
import io.miviVia.policy.DistributionPolicy;
import io.miviVia.policy.LifeCyclePolicy;
import io.miviVia.security.SecurityManager;
import io.miviVia.subscription.CurrencyType;
import io.miviVia.tag.DotTagFactory;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagTarget;
import io.miviVia.tag.TagType;
import io.miviVia.thing.ActuatorCommand;
import io.miviVia.thing.ActuatorType;
import io.miviVia.thing.SensorType;
import io.miviVia.thing.SensorValue;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;
import io.miviVia.vortex.agents.AutonomicSynchronizer;
import io.miviVia.vortex.agents.ConversationAgent;
import io.miviVia.vortex.agents.VortexConversationContainer;
import io.miviVia.vortex.lookupService.SortOrder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * A central location for all conversations, their meta data, journals, real time sessions and publishers.
 */
public final class ConversationFactory
{
    private static final Logger LOG = Logger.getLogger(ConversationFactory.class.getSimpleName());

    /**
     * Names the secure file that holds META_DATA as one JSON object keyed by the conversation ID
     * strings.
     */
    private static final String META_DATA_FILE_NAME = "conversationMetaData";
    /**
     * Copy-on-write lists let the dispatcher thread iterate while other threads add or remove
     * listeners, and addIfAbsent keeps each listener in a list at most once.
     */
    private static final CopyOnWriteArrayList<ConversationChangeListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<VaultFileSystemChangeListener> VAULT_LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Hands events from every mutating method to the one dispatcher thread, so listeners run in
     * queue order on that thread and never on the caller's. The queue is built without a capacity,
     * so its bound is Integer.MAX_VALUE.
     */
    private static final BlockingQueue<ConversationChangeEvent> EVENT_QUEUE = new LinkedBlockingQueue<>();
    /**
     * Holds every conversation this endpoint has. removeLocally drops a conversation's CACHE,
     * META_DATA, SORT_INDEX and REPLY_INDEX entries together, but it leaves its vote, session and
     * publisher entries.
     */
    private static final ConcurrentMap<ConversationID, Conversation> CACHE = new ConcurrentHashMap<>();
    /**
     * Holds local data per conversation, such as markers, mute, pin, tallies and the last message.
     * getMetaData creates entries on demand, so an entry can exist for an ID that CACHE lacks; the
     * next load keeps only entries whose conversation is held.
     */
    private static final ConcurrentMap<ConversationID, ConversationMetaData> META_DATA = new ConcurrentHashMap<>();
    /**
     * Holds my own vote per conversation. removeLocally leaves these entries, and only
     * purgeConversations clears them.
     */
    private static final ConcurrentMap<ConversationID, VoteStateMachine> VOTE_JOURNAL = new ConcurrentHashMap<>();
    /**
     * Holds the real time sessions by conversation. beginRTS adds them, purgeRTS and
     * purgeConversations remove them, and the whole map is saved as one file.
     */
    private static final ConcurrentMap<ConversationID, RTS> REAL_TIME_SESSIONS = new ConcurrentHashMap<>();
    /**
     * Holds the posts that an MCP received as transactions and is still publishing. Each one is
     * also written to its own file under the publisher directory, so the static block can reload
     * it after a restart.
     */
    private static final ConcurrentMap<ConversationID, Publisher> PUBLISHERS = new ConcurrentHashMap<>();
    /**
     * Holds the sort keys per conversation. Each store replaces the entry, so paging sees the
     * current title and metric; entries are also filled lazily by paging and in bulk by startup.
     */
    private static final ConcurrentMap<ConversationID, SortedConversationContainer> SORT_INDEX = new ConcurrentHashMap<>();
    /**
     * Holds reply trees, built lazily by getReplyTree. addMessages extends a tree that is already
     * built, while other changes to a conversation's references drop the tree so that it is
     * rebuilt on next use.
     */
    private static final ConcurrentMap<ConversationID, SortedReplyContainer> REPLY_INDEX = new ConcurrentHashMap<>();
    /**
     * Not final, because the static block and purgeConversations replace the whole journal.
     */
    private static OutcastConversationJournal OUTCAST_JOURNAL = new OutcastConversationJournal();
    /**
     * Records deleted, left and joined conversations, and is consulted so that copies arriving
     * after a delete or leave can be ignored.
     */
    private static DeletedConversationsJournal DELETED_JOURNAL;
    /**
     * Set only by startup's indexer thread once every held conversation has been indexed.
     */
    private static final AtomicBoolean indexingComplete = new AtomicBoolean();
    /**
     * Serialises getMySingleton, so that a singleton conversation is looked up and created as one
     * step.
     */
    private static final Object SINGLETON_LOCK = new Object();
    /**
     * Read by the dispatcher loop; shutdown clears it, and it also makes a second shutdown call do
     * nothing.
     */
    private static boolean keepRunning = true;

    /**
     * A single thread, so whatever runs on it, including the write backs built with it and
     * queueUpdateMetaData, runs one task at a time.
     */
    private static final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("ConversationFactory"));
    /**
     * Fixed when the class loads. It decides whether changes also go to the replicator and whether
     * this endpoint keeps the post tallies of communities.
     */
    private static final boolean I_AM_AN_MCP = EndpointType.mcp.equals(MiviVia.getEndpointType());
    /**
     * saveConversation receives an ID, not an object, and reads CACHE when it runs. The saved
     * state is therefore the latest at that moment, and a conversation removed in the meantime is
     * not written.
     */
    private static final WriteBackCollection<ConversationID> conversationWriteBack = new WriteBackCollection<>(executorService, 50, 2, TimeUnit.SECONDS, ConversationFactory::saveConversation);
    /**
     * The action rewrites the whole META_DATA map through saveMap, so one request covers any
     * number of changes to any conversation.
     */
    private static final WriteBack metaDataWriteBack = new WriteBack(executorService, 50, 10, TimeUnit.SECONDS,
            () -> saveMap(META_DATA_FILE_NAME, META_DATA, ConversationMetaData::toJSON));
    private static final WriteBack voteWriteBack = new WriteBack(executorService, 50, 2, TimeUnit.SECONDS,
            () -> saveMap(SecureFileSystem.CONVERSATION_VOTE_JOURNAL_FILE_NAME, VOTE_JOURNAL, VoteStateMachine::toJSON));
    /**
     * The action rewrites every session in REAL_TIME_SESSIONS into one file; saveRTS and purgeRTS
     * request it.
     */
    private static final WriteBack rtsWriteBack = new WriteBack(executorService, 50, 1, TimeUnit.SECONDS,
            () -> saveMap(SecureFileSystem.REAL_TIME_SESSIONS, REAL_TIME_SESSIONS, RTS::toJSON));
    /**
     * The outcast journal is one JSON object rather than a map of IDs, so its action writes it
     * directly instead of going through saveMap.
     */
    private static final WriteBack outcastWriteBack = new WriteBack(executorService, 50, 2, TimeUnit.SECONDS,
            () ->
            {
                SecureFile secureFile = SecureFileSystem.getSecureFile(SecureFileSystem.OUTCAST_CONVERSATIONS_FILE_NAME);
                secureFile.putJSON(OUTCAST_JOURNAL.toJSON());
                secureFile.save();
            });

    /**
     * Runs once, when the class loads and before any method here can be used. A corrupt journal is
     * deleted by readSecureFile, and loading goes on with that map left empty.
     */
    static
    {
        //
        // populate cache, conversations first since the meta data refers to them
        //
        SecureFileSystem.getVirtualFiles(SecureFileSystem.CONVERSATION_VIRTUAL_DIRECTORY_NAME).forEach(ConversationFactory::readConversation);
        // Conversation files that fail to parse were removed in readConversation and are not
        // counted here.
        LOG.log(Level.FINE, "Loaded {0} conversation objects into cache", CACHE.size());
        // Meta data whose conversation was not loaded is skipped. The next meta data save rewrites
        // the whole map, so that data also leaves the file.
        readSecureFile(META_DATA_FILE_NAME, json -> json.keySet().forEach(key ->
            {
                ConversationID conversationID = ConversationID.fromString(key);
                if (CACHE.containsKey(conversationID))
                    META_DATA.put(conversationID, ConversationMetaData.fromJSON(json.getJSONObject(key), conversationID));
            }));
        // Vote and session entries are loaded whether or not their conversation is held.
        readSecureFile(SecureFileSystem.CONVERSATION_VOTE_JOURNAL_FILE_NAME, json -> json.keySet().forEach(key ->
                VOTE_JOURNAL.put(ConversationID.fromString(key), VoteStateMachine.fromJSON(json.getJSONObject(key)))));
        readSecureFile(SecureFileSystem.REAL_TIME_SESSIONS, json -> json.keySet().forEach(key ->
                REAL_TIME_SESSIONS.put(ConversationID.fromString(key), RTS.fromJSON(json.getJSONObject(key)))));
        // A successful read replaces the empty journal created with the field; a corrupt file
        // leaves that empty journal in place.
        readSecureFile(SecureFileSystem.OUTCAST_CONVERSATIONS_FILE_NAME, json -> OUTCAST_JOURNAL = OutcastConversationJournal.fromJSON(json));
        SecureFile deletedFile = SecureFileSystem.getSecureFile(SecureFileSystem.DELETED_CONVERSATIONS_JOURNAL_FILE_NAME);
        // The deleted journal is stored as a JSON array, so it is read here directly rather than
        // through readSecureFile, which expects an object.
        DELETED_JOURNAL = deletedFile.isEmpty() ? new DeletedConversationsJournal() : DeletedConversationsJournal.fromJSON(deletedFile.getJSONArray());
        // Each publisher file holds one Publisher, keyed by the ID of the conversation it carries.
        SecureFileSystem.getSecureFiles(SecureFileSystem.PUBLISHER_VIRTUAL_DIRECTORY_NAME).forEach(fileName -> readSecureFile(fileName, json ->
            {
                Publisher publisher = Publisher.fromJSON(json);
                PUBLISHERS.put(publisher.conversation.getConversationID(), publisher);
            }));
        //
        // create event dispatch thread
        //
        new Thread(() ->
            {
                // take blocks while the queue is empty, which is why shutdown offers a final
                // shutdown event: it wakes this loop so that it sees keepRunning cleared and
                // exits.
                while (keepRunning)
                {
                    try
                    {
                        ConversationChangeEvent event = EVENT_QUEUE.take();
                        // Conversation events go to LISTENERS and vault events go to
                        // VAULT_LISTENERS. Each case passes the event fields its listener method
                        // needs, and the shutdown event only logs before the loop checks
                        // keepRunning again.
                        switch (event.eventType)
                        {
                            case changed -> dispatch(LISTENERS, listener -> listener.conversationChanged(event.conversation, event.changeType, event.changeTarget, event.messageIDs), event);
                            case deleted -> dispatch(LISTENERS, listener -> listener.conversationDeleted(event.conversation, event.changeTarget, event.messages, event.messageIDs), event);
                            case outcast -> dispatch(LISTENERS, listener -> listener.conversationOutcasted(event.conversationID, event.changeTarget, event.messages, event.messageIDs), event);
                            case voteChanged -> dispatch(LISTENERS, listener -> listener.voteChanged(event.conversationID, event.currentVote, event.deltaChange), event);
                            case vaultChanged -> dispatch(VAULT_LISTENERS, listener -> listener.vaultNodeChanged(event.vaultNode, event.changeType), event);
                            case vaultDeleted -> dispatch(VAULT_LISTENERS, listener -> listener.vaultNodeDeleted(event.vaultNode), event);
                            case vaultMoved -> dispatch(VAULT_LISTENERS, listener -> listener.vaultNodeMoved(event.vaultNode, event.fromVaultNode, event.toVaultNode), event);
                            case shutdown -> LOG.log(Level.FINE, "Event dispatcher shut down");
                        }
                    }
                    catch (InterruptedException ex)
                    {
                        // An interrupt only logs. The loop carries on while keepRunning is true,
                        // so the thread does not end on an interrupt alone.
                        LOG.log(Level.SEVERE, "Can not dispatch event", ex);
                    }
                }
                LOG.log(Level.INFO, "Exited Event Dispatch Thread");
            }, "Conversation Event Dispatcher").start();
    }

    private ConversationFactory() {}

    private static <T> void dispatch(List<T> listeners, Consumer<T> call, ConversationChangeEvent event)
    {
        // Calls the listeners in list order and catches each one's exception, so a failing
        // listener neither keeps the event from the rest nor stops the dispatcher thread.
        listeners.forEach(listener ->
            {
                try
                {
                    call.accept(listener);
                }
                catch (Exception ex)
                {
                    LOG.log(Level.SEVERE, "Exception while dispatching " + event, ex);
                }
            });
    }

    //*********************************************************************************************************************
    // persistence
    //*********************************************************************************************************************

    static void readConversation(String virtualPathName)
    {
        // Called at load for every file in the conversation directory. A file that yields a
        // payload but no conversation is deleted, while a file that yields no payload at all is
        // left in place.
        Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPathName);
        if (payload != null)
        {
            Conversation conversation = payload.getConversation();
            if (conversation != null)
                CACHE.put(conversation.getConversationID(), conversation);
            else
            {
                LOG.log(Level.WARNING, "Deleting bad conversation file '{'{0}'}'", virtualPathName);
                SecureFileSystem.deleteVirtualFile(virtualPathName);
            }
        }
    }

    private static void readSecureFile(String fileName, Consumer<JSONObject> reader)
    {
        // An empty file leaves the target untouched and the reader is never called.
        SecureFile secureFile = SecureFileSystem.getSecureFile(fileName);
        if (!secureFile.isEmpty())
        {
            try
            {
                reader.accept(secureFile.getJSONObject());
            }
            catch (RuntimeException ex)
            {
                // Any RuntimeException from parsing or from the reader deletes the file. Entries
                // the reader had already put into a map before the failure stay in memory.
                LOG.log(Level.WARNING, "Secure file " + fileName + " is corrupt", ex);
                secureFile.delete();
            }
        }
    }

    private static <V> void saveMap(String fileName, Map<ConversationID, V> map, java.util.function.Function<V, JSONObject> toJSON)
    {
        // Builds the whole map under its ID strings and overwrites the file, so a removed entry
        // disappears from disk at the next save. ConcurrentHashMap.forEach sees changes made
        // meanwhile only partly.
        JSONObject json = new JSONObject();
        map.forEach((key, value) -> json.put(key.toString(), toJSON.apply(value)));
        SecureFile secureFile = SecureFileSystem.getSecureFile(fileName);
        secureFile.putJSON(json);
        secureFile.save();
    }

    private static String getConversationVirtualPath(ConversationID conversationID)
    {
        // Conversation files are grouped by owner: the directory, then the owner's file name, then
        // the conversation's file name. Publisher files, by contrast, sit directly in their
        // directory.
        return SecureFileSystem.CONVERSATION_VIRTUAL_DIRECTORY_NAME + File.separator + conversationID.getOwner().getFileName() + File.separator + conversationID.getFileName();
    }

    private static String getPublisherFileName(ConversationID conversationID)
    {
        return SecureFileSystem.PUBLISHER_VIRTUAL_DIRECTORY_NAME + File.separator + conversationID.getFileName();
    }

    private static void saveConversation(ConversationID conversationID)
    {
        // A conversation removed before its write back ran is not in CACHE, so nothing is written
        // and no file is recreated after removeLocally deleted it.
        Conversation conversation = CACHE.get(conversationID);
        if (conversation != null)
        {
            long start = System.nanoTime();
            try
            {
                // Only a save reported as successful bumps my database version; a false result is
                // dropped without logging.
                if (SecureFileSystem.savePayloadToVirtualFile(Payload.putConversation(conversation), getConversationVirtualPath(conversationID)))
                {
                    LOG.log(Level.FINER, "Saved conversation {0} in {1} ns", new Object[] { conversationID, System.nanoTime() - start });
                    incrementMyDatabaseVersion();
                }
            }
            catch (JSONException ex)
            {
                LOG.log(Level.WARNING, "Failed to save conversation", ex);
            }
        }
    }

    /**
     * Put the conversation in the cache, index it and queue it to be saved
     */
    private static void store(Conversation conversation)
    {
        // Runs for every change that must be saved. Callers make their changes on the cached
        // object first and then call this, which overwrites the cache entry with the same object.
        ConversationID conversationID = conversation.getConversationID();
        CACHE.put(conversationID, conversation);
        conversationWriteBack.writeBack(conversationID);
        // The sort container is rebuilt from the conversation, not edited, so a changed title,
        // metric or creation time shows in the next page.
        SORT_INDEX.put(conversationID, new SortedConversationContainer(conversation));
        // getMetaData creates the entry when it is missing, so a conversation stored for the first
        // time gets meta data at once.
        ConversationMetaData metaData = getMetaData(conversationID);
        metaData.totalSubscribers = conversation.getTotalSubscribers();
        metaData.totalInvited = conversation.getTotalInvited();
        metaData.totalMessages = conversation.getTotalMessages();
        // lastUpdateTime comes from the clock at storing time, not from the conversation's own
        // change time.
        metaData.lastUpdateTime = MiviVia.getSystemCurrentTimeMillis();
        metaDataWriteBack.writeBack();
    }

    private static void commit(Conversation conversation, ChangeType changeType, ChangeTarget changeTarget)
    {
        store(conversation);
        // The changed event carries no message IDs; callers that add messages queue their own
        // event with the IDs.
        queueEvent(ConversationChangeEvent.changed(conversation, changeType, changeTarget, null));
    }

    /**
     * Store a locally changed conversation, notify the listeners and the subscribers
     */
    private static void commitAndPropagate(Conversation conversation, ChangeTarget changeTarget)
    {
        // Always reports an update and always sends the whole conversation, not just the changed
        // field.
        commit(conversation, ChangeType.update, changeTarget);
        propagate(conversation, Payload.putConversation(conversation));
    }

    /**
     * Send a change to the subscribers of a conversation, posts and communities also go to the MCP
     */
    private static void propagate(Conversation conversation, Payload payload)
    {
        Transporter transporter = Transporter.getInstance();
        // An MCP does not send to the replicator. Subscribers are read from the conversation at
        // send time, so a subscriber added or removed just before the call is already reflected.
        if (conversation.isPostOrCommunity() && !I_AM_AN_MCP)
            transporter.sendToReplicator(payload);
        transporter.sendToFederation(conversation.getSubscriberReferences(), payload);
    }

    /**
     * Publish a post or community to the MCP, as a transaction if the MCP has to pull new root chunks from me
     */
    private static void publish(Conversation conversation, boolean newChunks)
    {
        // An MCP publishes nothing. Elsewhere the replicator gets a transaction carrying my
        // endpoint ID when new root chunks were created, so that it can pull them, and the plain
        // conversation otherwise; my federation always gets the plain copy.
        if (!I_AM_AN_MCP)
        {
            Transporter.getInstance().sendToReplicator(newChunks ? Payload.putConversationAsTransaction(conversation, EndpointFactory.getMyEndpointID()) : Payload.putConversation(conversation));
            Transporter.getInstance().sendToFederation(getMyFederationID(), Payload.putConversation(conversation));
        }
    }

    /**
     * Remove a conversation and everything that hangs off it from this endpoint
     */
    private static Conversation removeLocally(ConversationID conversationID)
    {
        // The conversation leaves CACHE first, so a save that is still pending finds nothing; its
        // write back is then cancelled and its file deleted.
        Conversation conversation = CACHE.remove(conversationID);
        if (conversation != null)
        {
            conversationWriteBack.cancelWriteBackOf(conversationID);
            SecureFileSystem.deleteVirtualFile(getConversationVirtualPath(conversationID));
            META_DATA.remove(conversationID);
            metaDataWriteBack.writeBack();
            SORT_INDEX.remove(conversationID);
            REPLY_INDEX.remove(conversationID);
            DotTagFactory.purgeDotTagJournals(conversationID);
            // Each referenced message is unlinked from this conversation, so that it is no longer
            // counted as held through it.
            conversation.getAllMessageReferences().forEach(messageID -> MessageFactory.unlinkConversation(messageID, conversationID));
            // An MCP lowers the post tally of the community a deleted post belonged to. The
            // community is only stored, not sent to anyone.
            if (I_AM_AN_MCP && conversation.isPost())
            {
                Conversation community = getConversation(conversation.getParentConversationID());
                if (community != null)
                {
                    community.deletePost();
                    store(community);
                }
            }
            // Bumped once per removal, whatever the conversation type was.
            incrementMyDatabaseVersion();
        }
        return conversation;
    }

    private static void incrementMyDatabaseVersion()
    {
        // Only a non-MCP endpoint tracks a database version for autonomic synchronisation.
        if (!I_AM_AN_MCP)
            AutonomicSynchronizer.getInstance().incrementMyDatabaseVersion();
    }

    private static FederationID getMyFederationID()
    {
        return EndpointFactory.getMyFederationID();
    }

    private static long now()
    {
        return MiviVia.getSystemCurrentTimeMillis();
    }

    //*********************************************************************************************************************
    // life cycle
    //*********************************************************************************************************************

    public static void startup()
    {
        // Call once after the class has loaded. The method returns at once, and
        // isConversationIndexingComplete reports when the background thread has finished.
        LOG.log(Level.FINE, "Startup");
        //
        // resume sessions and publications, and build the sort indexes in the background
        //
        new Thread(() ->
            {
                // Sessions and publications loaded from files are resumed before indexing starts.
                REAL_TIME_SESSIONS.values().forEach(RTS::begin);
                PUBLISHERS.values().forEach(Publisher::resumePublication);
                CACHE.values().forEach(conversation ->
                    {
                        // putIfAbsent keeps the containers that store or paging created since
                        // load, since those may be newer than one built here.
                        SORT_INDEX.putIfAbsent(conversation.getConversationID(), new SortedConversationContainer(conversation));
                        if (conversation.isPost())
                            getReplyTree(conversation.getConversationID());
                    });
                // Building a post's reply tree here, rather than on first page request, puts that
                // work on this thread before the flag is set.
                indexingComplete.set(true);
                LOG.log(Level.FINE, "Indexed {0} conversations", SORT_INDEX.size());
            }, "Conversation Indexer").start();
    }

    public static void shutdown()
    {
        // keepRunning makes a second call do nothing.
        if (keepRunning)
        {
            LOG.log(Level.INFO, "Shutdown");
            keepRunning = false;
            // Each session is sent a leave event before the write backs and the executor are shut
            // down.
            REAL_TIME_SESSIONS.values().forEach(rts -> rts.queueEvent(RTSEventContainer.leave()));
            conversationWriteBack.shutdown();
            metaDataWriteBack.shutdown();
            voteWriteBack.shutdown();
            rtsWriteBack.shutdown();
            outcastWriteBack.shutdown();
            executorService.shutdown();
            // Pending events are discarded, so the dispatcher wakes on the shutdown event and
            // exits instead of delivering them.
            EVENT_QUEUE.clear();
            EVENT_QUEUE.offer(ConversationChangeEvent.shutdown());
        }
    }

    /**
     * Destroy all conversation state: sessions, publishers, caches, journals and files
     */
    public static void zeroize()
    {
        // Unlike shutdown, this leaves the dispatcher thread and the executor running, so the
        // delete events that purgeConversations queues are still delivered.
        REAL_TIME_SESSIONS.values().forEach(rts -> rts.queueEvent(RTSEventContainer.leave()));
        // Publishers are destroyed before the purge empties PUBLISHERS, so each one is reached.
        PUBLISHERS.values().forEach(Publisher::destroy);
        purgeConversations();
        conversationWriteBack.shutdown();
        metaDataWriteBack.shutdown();
        voteWriteBack.shutdown();
        rtsWriteBack.shutdown();
        outcastWriteBack.shutdown();
        // The conversation directory and every journal file are deleted after the write backs are
        // shut down.
        SecureFileSystem.deleteVirtualDirectory(SecureFileSystem.CONVERSATION_VIRTUAL_DIRECTORY_NAME);
        for (String fileName : new String[] { META_DATA_FILE_NAME, SecureFileSystem.CONVERSATION_VOTE_JOURNAL_FILE_NAME, SecureFileSystem.REAL_TIME_SESSIONS,
                SecureFileSystem.OUTCAST_CONVERSATIONS_FILE_NAME, SecureFileSystem.DELETED_CONVERSATIONS_JOURNAL_FILE_NAME })
            SecureFileSystem.deleteSecureFile(fileName);
        LOG.log(Level.FINE, "Zeroized conversations");
    }

    /**
     * Drop every local conversation, its meta data, journals and indexes, used when my federation changes
     */
    public static void purgeConversations()
    {
        // Iterates over a copy of the IDs, because removeLocally removes from CACHE during the
        // walk. Each conversation actually removed queues its own delete event.
        new ArrayList<>(CACHE.keySet()).forEach(conversationID ->
            {
                Conversation conversation = removeLocally(conversationID);
                if (conversation != null)
                    queueEvent(ConversationChangeEvent.delete(conversation, ChangeTarget.conversation));
            });
        // Votes, sessions and publishers are cleared outright, with no leave event or publisher
        // destroy; zeroize does those steps itself before calling this.
        META_DATA.clear();
        VOTE_JOURNAL.clear();
        REAL_TIME_SESSIONS.clear();
        PUBLISHERS.keySet().forEach(conversationID -> SecureFileSystem.deleteSecureFile(getPublisherFileName(conversationID)));
        PUBLISHERS.clear();
        // Both journals are replaced with empty ones. The deleted journal has no write back, so
        // its file is deleted directly instead.
        OUTCAST_JOURNAL = new OutcastConversationJournal();
        DELETED_JOURNAL = new DeletedConversationsJournal();
        SecureFileSystem.deleteSecureFile(SecureFileSystem.DELETED_CONVERSATIONS_JOURNAL_FILE_NAME);
        // Requesting every write back makes the emptied maps and journals overwrite their files.
        metaDataWriteBack.writeBack();
        voteWriteBack.writeBack();
        rtsWriteBack.writeBack();
        outcastWriteBack.writeBack();
    }

    /**
     * Remove the conversations of a federation and its subscriber references in all other conversations
     * @param federationID the federation to purge
     */
    public static void purgeFederation(FederationID federationID)
    {
        // The same timestamp is used for every conversation touched by this purge.
        long now = now();
        new ArrayList<>(CACHE.values()).forEach(conversation ->
            {
                ConversationID conversationID = conversation.getConversationID();
                // Conversations the federation owns are removed outright and queue a delete event.
                if (conversationID.isOwner(federationID))
                {
                    if (removeLocally(conversationID) != null)
                        queueEvent(ConversationChangeEvent.delete(conversation, ChangeTarget.conversation));
                }
                else if (conversation.isSubscriberOrInvited(federationID) || conversation.getDeletedSubscriberReferences().contains(federationID))
                {
                    // In the other conversations the federation is deleted from the subscriber
                    // journal at now, and state machines are purged with now + 1. The change is
                    // committed and reported to listeners but not sent to anyone.
                    conversation.getSubscriberReferenceJournal().deleteSubscriber(federationID, now);
                    conversation.getSubscriberReferenceJournal().purgeStateMachines(now + 1);
                    commit(conversation, ChangeType.update, ChangeTarget.subscriber);
                }
            });
    }

    public static boolean isConversationIndexingComplete()
    {
        return indexingComplete.get();
    }

    /**
     * Recompute, in the background, the meta data of the conversations that include the federation
     * @param federationID a new counter party
     */
    public static void queueUpdateMetaData(FederationID federationID)
    {
        // Runs on the shared executor thread. store recomputes the tallies, the sort container and
        // lastUpdateTime for every conversation where the federation is a subscriber or invitee,
        // and requests their saves.
        executorService.execute(() -> CACHE.values().stream()
                .filter(conversation -> conversation.isSubscriberOrInvited(federationID))
                .forEach(ConversationFactory::store));
    }

    //*********************************************************************************************************************
    // listeners and events
    //*********************************************************************************************************************

    public static void addChangeListener(ConversationChangeListener listener) { LISTENERS.addIfAbsent(listener); }

    /**
     * Registering a listener a second time has no effect; listeners are called only on the
     * dispatcher thread.
     */
    public static void addChangeListener(VaultFileSystemChangeListener listener) { VAULT_LISTENERS.addIfAbsent(listener); }

    public static void removeChangeListener(ConversationChangeListener listener) { LISTENERS.remove(listener); }

    public static void removeChangeListener(VaultFileSystemChangeListener listener) { VAULT_LISTENERS.remove(listener); }

    /**
     * Queue a conversation change event
     * @param event the event to queue
     */
    public static void queueEvent(ConversationChangeEvent event)
    {
        // offer fails only when the queue already holds Integer.MAX_VALUE events. In that case the
        // whole backlog is dropped, and the new event is lost with it.
        if (!EVENT_QUEUE.offer(event))
        {
            LOG.log(Level.WARNING, "Event queue is full");
            EVENT_QUEUE.clear();
        }
    }

    //*********************************************************************************************************************
    // create, merge and fork
    //*********************************************************************************************************************

    public static Conversation createConversation(String title, ConversationID parentConversationID, HyperContent image, ConversationType conversationType)
    {
        // Passes an empty, mutable subscriber list, so no one is invited.
        return createConversation(title, parentConversationID, image, conversationType, new ArrayList<>());
    }

    public static Conversation createConversation(String title, ConversationID parentConversationID, HyperContent image, ConversationType conversationType, List<FederationID> subscriberIDs)
    {
        // Passes null scif directory, scif name, features and hyper content, which the full
        // overload treats as absent.
        return createConversation(title, parentConversationID, image, conversationType, null, null, null, null, subscriberIDs);
    }

    public static Conversation createConversation(String title, ConversationID parentConversationID, HyperContent image, ConversationType conversationType,
            VaultNode scifDirectory, String scifName, List<ConversationFeature> features, HyperContent hyperContent, List<FederationID> subscriberIDs)
    {
        // Passes null content descriptors, listener and star bundle, so no files are chunked.
        return createConversation(title, parentConversationID, image, conversationType, scifDirectory, scifName, features, hyperContent, subscriberIDs, null, null, null);
    }

    /**
     * Create a conversation of any type, files in the content descriptors are chunked and referenced from its hyper content
     */
    public static Conversation createConversation(String title, ConversationID parentConversationID, HyperContent image, ConversationType conversationType,
            VaultNode scifDirectory, String scifName, List<ConversationFeature> features, HyperContent hyperContent, List<FederationID> subscriberIDs,
            List<ContentDescriptor> contentDescriptors, ChunkCreationListener listener, ContentDescriptor starBundleContentDescriptor)
    {
        // The new conversation is owned by my endpoint and is not yet in CACHE.
        Conversation conversation = new Conversation(EndpointFactory.getMyEndpoint(), title, parentConversationID, image, conversationType, features, hyperContent);
        ConversationID conversationID = conversation.getConversationID();
        // The creation time is used for the hyper content, whenFirstJoined and the invitations, so
        // all of them share one timestamp.
        long now = conversation.getCreated();
        List<ContentDescriptor> descriptors = new ArrayList<>();
        // Caller descriptors come first and the star bundle descriptor last, so the body parts are
        // added in that order.
        if (contentDescriptors != null)
            descriptors.addAll(contentDescriptors);
        if (starBundleContentDescriptor != null)
            descriptors.add(starBundleContentDescriptor);
        if (!descriptors.isEmpty())
        {
            // A given hyper content is filled in place; otherwise a new one is created. It is set
            // only when there is content to add.
            HyperContent content = hyperContent != null ? hyperContent : new HyperContent();
            addContent(conversation, content, descriptors, listener);
            conversation.setHyperContent(content, now);
        }
        getMetaData(conversationID).whenFirstJoined = now;
        // Committed before the invitations, because inviteSubscribersToConversation looks the
        // conversation up in CACHE and would do nothing otherwise.
        commit(conversation, ChangeType.add, ChangeTarget.conversation);
        // On an MCP a new post raises its community's tally, and the whole community is sent to
        // its subscribers.
        if (I_AM_AN_MCP && conversation.isPost())
        {
            Conversation community = getConversation(parentConversationID);
            if (community != null)
            {
                community.addPost();
                commitAndPropagate(community, ChangeTarget.conversation);
            }
        }
        // A scif conversation gets a vault node in the given directory, or in the root; looking up
        // the root can itself create the vault conversation.
        if (conversation.isScif())
            createVaultNode(scifDirectory != null ? scifDirectory : getRootVaultNode(), scifName, conversationID);
        // Posts and communities go to the MCP as a transaction when files were chunked; other
        // types go only to my own federation.
        if (conversation.isPostOrCommunity())
            publish(conversation, !descriptors.isEmpty());
        else
            Transporter.getInstance().sendToFederation(getMyFederationID(), Payload.putConversation(conversation));
        // A null or empty subscriber list skips the invitations.
        if (subscriberIDs != null && !subscriberIDs.isEmpty())
            inviteSubscribersToConversation(conversationID, subscriberIDs, now);
        LOG.log(Level.FINE, "Created {0} conversation {1}", new Object[] { conversationType, conversationID });
        return conversation;
    }

    /**
     * Chunk the files into chunk messages and reference them as root chunks in the hyper content
     */
    private static void addContent(Conversation conversation, HyperContent hyperContent, List<ContentDescriptor> contentDescriptors, ChunkCreationListener listener)
    {
        // Chunk messages are owned by my endpoint, and each root chunk records my endpoint ID as
        // its origin.
        Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
        for (ContentDescriptor descriptor : contentDescriptors)
        {
            // The root chunk ID comes from the descriptor, so a caller can refer to the file
            // before it has been chunked.
            RootChunk rootChunk = new RootChunk(descriptor.rootChunkID);
            // The source is, in order of preference: a supplied input stream, then in-memory
            // content, then the file at fromFileName. Try-with-resources closes it afterwards,
            // even when the caller supplied the stream.
            try (InputStream inputStream = descriptor.isInputStream() ? descriptor.inputStream : descriptor.content != null ? new ByteArrayInputStream(descriptor.content) : new FileInputStream(descriptor.fromFileName))
            {
                rootChunk.fileName = descriptor.toFileName;
                rootChunk.fileType = descriptor.fileType;
                rootChunk.fileContentRating = descriptor.fileContentRating;
                rootChunk.whenCreated = descriptor.whenCreated;
                rootChunk.lastChanged = descriptor.lastChanged;
                rootChunk.originID = myEndpoint.getEndpointID();
                rootChunk.transferToMyFederation = descriptor.transferToMyFederation;
                rootChunk.writePermission = descriptor.writePermission;
                rootChunk.executePermission = descriptor.executePermission;
                rootChunk.creationTime = descriptor.creationTime;
                rootChunk.lastModifiedTime = descriptor.lastModifiedTime;
                rootChunk.lastAccessTime = descriptor.lastAccessTime;
                // Rounds up and never goes below one. With an available count of 2.5 chunk sizes
                // this gives 3, and with 0 it gives 1. available() is only as exact as the stream
                // makes it, so the total shown to the listener can differ from the chunks actually
                // made.
                long totalChunks = Math.max(1, (inputStream.available() + Constants.CHUNK_SIZE - 1) / Constants.CHUNK_SIZE);
                byte[] buffer = new byte[Constants.CHUNK_SIZE];
                // readNBytes fills the buffer unless the stream ends, so every chunk except the
                // last is exactly CHUNK_SIZE. An empty stream makes no chunk at all.
                for (int read; (read = inputStream.readNBytes(buffer, 0, Constants.CHUNK_SIZE)) > 0; )
                {
                    // Copies the bytes because the buffer is reused on the next read.
                    Chunk chunk = new Chunk(conversation.getConversationID(), null, rootChunk.rootChunkID, Arrays.copyOf(buffer, read));
                    Message chunkMessage = new Message(conversation, myEndpoint, new HyperContent().add(chunk), MessageType.chunk, false);
                    // Each chunk message is stored before the root chunk references it.
                    MessageFactory.handlePutMessage(chunkMessage, false);
                    // The container records the file offset before this chunk. Reading CHUNK_SIZE
                    // bytes and then 10 gives offsets 0 and CHUNK_SIZE and a file size of
                    // CHUNK_SIZE + 10.
                    rootChunk.chunkContainers.add(new ChunkContainer(chunkMessage.getMessageID(), rootChunk.fileSize));
                    rootChunk.fileSize += read;
                    if (listener != null)
                        listener.chunkCreated(rootChunk.fileName, rootChunk.rootChunkID, rootChunk.chunkContainers.size(), totalChunks, read);
                }
                // The body part wraps the finished root chunk and takes the descriptor's rating
                // and distribution policy.
                BodyPart bodyPart = new BodyPart(rootChunk).setContentDescription(descriptor.contentDescription);
                bodyPart.contentRating = descriptor.fileContentRating;
                bodyPart.distributionPolicy = descriptor.distributionPolicy;
                hyperContent.add(bodyPart);
                // A thumbnail becomes its own body part, marked by URI_THUMBNAIL.
                if (descriptor.thumbnail != null)
                    hyperContent.add(new BodyPart(descriptor.thumbnailMIMEType, descriptor.thumbnail, descriptor.thumbnailContentRating).setURI(BodyPart.URI_THUMBNAIL));
                if (listener != null)
                    listener.chunkCreationComplete(rootChunk.rootChunkID, rootChunk.chunkContainers.size());
            }
            catch (IOException ex)
            {
                // A read failure is logged and reported to the listener, and the next descriptor
                // is processed. Chunk messages already created stay stored, but no body part
                // references them.
                LOG.log(Level.WARNING, "Failed to read content " + descriptor.fromFileName, ex);
                if (listener != null)
                    listener.chunkCreationFailed(rootChunk.rootChunkID);
            }
        }
    }

    public static Conversation mergeConversations(String title, ConversationID parentConversationID, HyperContent image, ConversationType conversationType,
            List<ConversationID> conversationIDs, boolean keepExisting)
    {
        FederationID myFederationID = getMyFederationID();
        Set<FederationID> subscriberIDs = new HashSet<>();
        // A HashSet collapses federations that subscribe to several source conversations, so each
        // is invited once. Unknown IDs add nothing.
        conversationIDs.forEach(conversationID -> subscriberIDs.addAll(getSubscribers(conversationID)));
        subscriberIDs.remove(myFederationID);
        // The merge is created with no subscribers, so the messages are copied before anyone is
        // invited.
        Conversation result = createConversation(title, parentConversationID, image, conversationType, null);
        // An ID that is not held passes null, and addMessagesOf skips it.
        conversationIDs.forEach(conversationID -> addMessagesOf(getConversation(conversationID), result.getConversationID(), null));
        inviteSubscribersToConversation(result.getConversationID(), new ArrayList<>(subscriberIDs), now());
        if (!keepExisting)
            conversationIDs.forEach(conversationID -> deleteConversation(conversationID, now()));
        return result;
    }

    public static Conversation forkConversation(String title, ConversationID parentConversationID, HyperContent image, ConversationType conversationType,
            ConversationID fromConversationID, List<FederationID> subscriberIDs, boolean keepExisting)
    {
        // Created empty, then filled with the source's message tree before the given subscribers
        // are invited.
        Conversation result = createConversation(title, parentConversationID, image, conversationType, null);
        addMessagesOf(getConversation(fromConversationID), result.getConversationID(), null);
        inviteSubscribersToConversation(result.getConversationID(), subscriberIDs, now());
        // When the source is not kept, the moved subscribers are removed from it and told so.
        if (!keepExisting)
            handleDeleteSubscribersFromConversation(fromConversationID, subscriberIDs, now(), true);
        return result;
    }

    /**
     * Reference the messages of a conversation (the roots, or the replies to parentMessageID) in another one, each under its parent,
     * before its subscribers are invited, so that the invitation carries them
     */
    private static void addMessagesOf(Conversation from, ConversationID toConversationID, MessageID parentMessageID)
    {
        // Walks depth first: each message is added under parentMessageID, then its own children
        // are added under it. A message that is not stored locally is skipped together with its
        // whole subtree.
        if (from != null)
            (parentMessageID == null ? from.getRootMessageReferences() : from.getChildrenOf(parentMessageID)).forEach(messageID ->
                {
                    Message message = MessageFactory.getMessage(messageID, false);
                    if (message != null)
                    {
                        // Each message is added and sent one at a time, each with a fresh
                        // timestamp.
                        addMessageToConversation(toConversationID, parentMessageID, message, now());
                        addMessagesOf(from, toConversationID, messageID);
                    }
                });
    }

    public static void moveSubscribers(ConversationID fromConversationID, ConversationID toConversationID, List<FederationID> subscriberIDs, boolean keepExisting)
    {
        // Invites first; when the source is not kept, the subscribers are then removed from it and
        // the removal is sent.
        inviteSubscribersToConversation(toConversationID, subscriberIDs, now());
        if (!keepExisting)
            handleDeleteSubscribersFromConversation(fromConversationID, subscriberIDs, now(), true);
    }

    private static List<FederationID> getSubscribers(ConversationID conversationID)
    {
        // An unknown conversation gives an empty, mutable list.
        Conversation conversation = getConversation(conversationID);
        return conversation != null ? conversation.getSubscriberReferences() : new ArrayList<>();
    }

    //*********************************************************************************************************************
    // get and enumerate
    //*********************************************************************************************************************

    public static boolean isConversation(ConversationID conversationID) { return conversationID != null && CACHE.containsKey(conversationID); }

    /**
     * A null ID returns null instead of reaching ConcurrentHashMap, which rejects null keys.
     */
    public static Conversation getConversation(ConversationID conversationID) { return conversationID == null ? null : CACHE.get(conversationID); }

    public static Conversation getPendingConversation(ConversationID conversationID)
    {
        // Scans the agent's pending list in order and returns the first match, or null.
        for (VortexConversationContainer container : ConversationAgent.getInstance().getPendingConversations())
        {
            if (container.conversation.getConversationID().equals(conversationID))
                return container.conversation;
        }
        return null;
    }

    public static List<Conversation> getAllConversations() { return new ArrayList<>(CACHE.values()); }

    public static List<ConversationID> getAllConversationIDs() { return new ArrayList<>(CACHE.keySet()); }

    public static List<Conversation> getAllConversationsByType(ConversationType conversationType)
    {
        // Scans every held conversation; a null type matches none, because equals is called on it.
        return CACHE.values().stream().filter(conversation -> conversationType.equals(conversation.getConversationType())).collect(Collectors.toList());
    }

    public static List<ConversationID> getAllConversationIDsByType(ConversationType conversationType)
    {
        return getAllConversationsByType(conversationType).stream().map(Conversation::getConversationID).collect(Collectors.toList());
    }

    public static List<ConversationID> getConversationIDsOwnedBy(FederationID federationID)
    {
        // Ownership is read from the ID itself, so no conversation object is consulted.
        return CACHE.keySet().stream().filter(conversationID -> conversationID.isOwner(federationID)).collect(Collectors.toList());
    }

    //*********************************************************************************************************************
    // put, update, delete and leave
    //*********************************************************************************************************************

    /**
     * A conversation was changed locally, save it and tell the subscribers
     * @param conversation the changed conversation
     */
    public static void handlePutConversation(Conversation conversation)
    {
        // Whether the change counts as an add or an update depends only on whether CACHE held the
        // ID before the commit.
        boolean added = !CACHE.containsKey(conversation.getConversationID());
        commit(conversation, added ? ChangeType.add : ChangeType.update, ChangeTarget.conversation);
        // A post or community goes to the MCP without a transaction, because no new chunks are
        // made here; other types go to their subscribers.
        if (conversation.isPostOrCommunity())
            publish(conversation, false);
        else
            propagate(conversation, Payload.putConversation(conversation));
    }

    /**
     * A conversation arrived from a peer, store it if it is new or newer
     * @param conversation the conversation received
     * @param sourceID who sent it
     */
    public static void handlePutConversation(Conversation conversation, EndpointID sourceID)
    {
        // A null copy from a peer is ignored.
        if (conversation == null)
            return;
        ConversationID conversationID = conversation.getConversationID();
        Conversation current = CACHE.get(conversationID);
        // The deleted, left and outcast checks apply only when the conversation is not held; a
        // held one is updated even if a journal lists it.
        if (current == null && (DELETED_JOURNAL.isDeletedOrLeft(conversationID) || OUTCAST_JOURNAL.isOutcast(conversationID)))
        {
            LOG.log(Level.FINE, "Ignoring deleted, left or outcast conversation {0} from {1}", new Object[] { conversationID, sourceID });
            return;
        }
        // On an MCP the incoming copy of a community takes the held tally and then goes through
        // the normal path, skipping the stale check. On the owner, a copy from outside its
        // federation gives only its tally and returns before any other field is taken.
        if (current != null)
        {
            // a community's tally of posts is the MCP's and the rest its owner's, whenever either changes: the MCP takes the owner's
            // copy with its own tally, the owner takes only the tally of a copy from outside its federation (the MCP's, through a replicator)
            if (I_AM_AN_MCP && conversation.isCommunity())
                conversation.setTotalPosts(current.getTotalPosts());
            else if (conversation.isCommunity() && conversation.isOwner(getMyFederationID()) && !getMyFederationID().equals(EndpointFactory.getFederationID(sourceID)))
            {
                // The tally is committed only when setTotalPosts reports a change, and it is not
                // sent on.
                if (current.setTotalPosts(conversation.getTotalPosts()))
                    commit(current, ChangeType.update, ChangeTarget.conversation);
                return;
            }
            else if (conversation.getLastChanged() < current.getLastChanged())
            {
                LOG.log(Level.FINE, "Ignoring stale conversation {0} from {1}", new Object[] { conversationID, sourceID });
                return;
            }
            // The incoming copy replaces the held object, after applyJournalsFrom has been called
            // on it with the held copy.
            conversation.applyJournalsFrom(current);
        }
        else
            linkMessages(conversation);    // a conversation held already keeps its journals, whose messages are linked
        // a new post, or one that its owner moved to another community, counts in its community and no longer in the old one
        if (I_AM_AN_MCP && conversation.isPost() && (current == null || !Objects.equals(current.getParentConversationID(), conversation.getParentConversationID())))
        {
            // On an MCP a new post, or a post whose parent changed, raises the new community's
            // tally and lowers the old one, and both communities are sent on. A resend with the
            // same parent changes neither tally.
            Conversation community = getConversation(conversation.getParentConversationID());
            if (community != null)
            {
                community.addPost();
                commitAndPropagate(community, ChangeTarget.conversation);
            }
            // The old community is found from the held copy's parent; a missing one is skipped.
            Conversation fromCommunity = current != null ? getConversation(current.getParentConversationID()) : null;
            if (fromCommunity != null)
            {
                fromCommunity.deletePost();
                commitAndPropagate(fromCommunity, ChangeTarget.conversation);
            }
        }
        // The type of change reported depends only on whether a copy was held before.
        commit(conversation, current == null ? ChangeType.add : ChangeType.update, ChangeTarget.conversation);
        // The reply tree is dropped after every accepted copy, because the incoming references may
        // differ; getReplyTree rebuilds it on next use.
        REPLY_INDEX.remove(conversationID);
    }

    /**
     * MCP only: publish a post, pulling its root chunks from the origin first
     * @return true if the publication was accepted
     */
    public static boolean handlePutConversationAsATransaction(Conversation conversation, EndpointID sourceID, EndpointID originID)
    {
        // Outcast or deleted conversations are refused with false. Everything else returns true,
        // including a publication still waiting for its chunks.
        if (conversation == null || OUTCAST_JOURNAL.isOutcast(conversation.getConversationID()) || DELETED_JOURNAL.isDeleted(conversation.getConversationID()))
            return false;
        HyperContent hyperContent = conversation.getHyperContent();
        // Only a post carrying root chunk body parts needs a Publisher; one without is stored at
        // once, as any peer copy would be.
        if (hyperContent != null && !hyperContent.getBodyPartsByMIMEType(BodyPart.MIME_TYPE_ROOT_CHUNK).isEmpty())
        {
            // The publisher is registered and written to its file before it resumes, so it is
            // already recoverable after a restart.
            Publisher publisher = new Publisher(conversation, sourceID, originID);
            PUBLISHERS.put(conversation.getConversationID(), publisher);
            writeBackPublisher(publisher);
            publisher.resumePublication();
        }
        else
            handlePutConversation(conversation, sourceID);
        return true;
    }

    /**
     * Delete a conversation locally, the owner also deletes it for every subscriber
     */
    public static void deleteConversation(ConversationID conversationID, long when)
    {
        Conversation conversation = getConversation(conversationID);
        if (conversation != null)
        {
            // Removed locally first; the object fetched above still gives propagate its subscriber
            // list after it has left CACHE.
            handleDeleteConversation(conversationID, when);
            Payload payload = Payload.deleteConversation(conversationID, when);
            // An owner's delete goes to every subscriber, while a subscriber deleting only its own
            // copy tells just its own federation.
            if (conversation.isOwner(getMyFederationID()))
                propagate(conversation, payload);
            else
                Transporter.getInstance().sendToFederation(getMyFederationID(), payload);
        }
    }

    public static void handleDeleteConversation(ConversationID conversationID, long when)
    {
        // The deletion is journaled even when the conversation is not held, so a copy arriving
        // later is ignored by handlePutConversation.
        DELETED_JOURNAL.recordDeletedConversation(conversationID, when);
        Conversation conversation = removeLocally(conversationID);
        if (conversation != null)
        {
            LOG.log(Level.FINE, "Deleted conversation {0}", conversationID);
            queueEvent(ConversationChangeEvent.delete(conversation, ChangeTarget.conversation));
        }
    }

    public static void leaveConversation(ConversationID conversationID, long when, boolean iLeftThis)
    {
        Conversation conversation = getConversation(conversationID);
        if (conversation != null)
        {
            FederationID myFederationID = getMyFederationID();
            List<FederationID> subscriberIDs = conversation.getSubscriberReferences();
            // The change to the object is never stored, because removeLocally below drops the
            // conversation and its file.
            conversation.deleteSubscriberReference(myFederationID, when);
            DELETED_JOURNAL.recordLeftConversation(conversationID, when);
            // Only a leave started here is announced; when iLeftThis is false nothing is sent.
            if (iLeftThis)
                Transporter.getInstance().sendToFederation(subscriberIDs, Payload.deleteSubscribersFromConversation(conversationID, Collections.singletonList(myFederationID), when));
            if (removeLocally(conversationID) != null)
                queueEvent(ConversationChangeEvent.delete(conversation, ChangeTarget.conversation));
        }
    }

    public static void setConversationType(ConversationID conversationID, ConversationType conversationType)
    {
        Conversation conversation = getConversation(conversationID);
        // These setters return false when nothing needs to change, and then the conversation is
        // neither committed nor sent. Setting the same value twice therefore sends it only once.
        if (conversation != null && conversation.setConversationType(conversationType))
            commitAndPropagate(conversation, ChangeTarget.conversation);
    }

    public static void putConversationTitle(ConversationID conversationID, String title)
    {
        Conversation conversation = getConversation(conversationID);
        if (conversation != null && conversation.setTitle(title))
            commitAndPropagate(conversation, ChangeTarget.conversation);
    }

    public static void putConversationImage(ConversationID conversationID, HyperContent image)
    {
        Conversation conversation = getConversation(conversationID);
        if (conversation != null && conversation.setImage(image))
            commitAndPropagate(conversation, ChangeTarget.content);
    }

    /**
     * Wraps the raw image bytes and their type in a new hyper content, then takes the same path as
     * the overload above.
     */
    public static void putConversationImage(ConversationID conversationID, byte[] image, String imageType)
    {
        putConversationImage(conversationID, new HyperContent(imageType, image));
    }

    public static void handlePutHyperContent(ConversationID conversationID, HyperContent hyperContent, long when, boolean iChangedThis)
    {
        Conversation conversation = getConversation(conversationID);
        // A peer's change older than the current lastChanged is ignored, while a local change
        // always goes ahead. A peer's change with an equal time is still applied.
        if (conversation == null || (!iChangedThis && when < conversation.getLastChanged()))
            return;
        if (conversation.setHyperContent(hyperContent, when))
        {
            commit(conversation, ChangeType.update, ChangeTarget.content);
            // Only a local change is sent on, and it carries just the hyper content with its time,
            // not the whole conversation.
            if (iChangedThis)
                propagate(conversation, Payload.putConversationHyperContent(conversationID, hyperContent, when));
        }
    }

    public static String getPublicName(ConversationID conversationID)
    {
        Conversation conversation = getConversation(conversationID);
        return conversation != null ? conversation.getPublicName() : null;
    }

    public static long getPublicIcon(ConversationID conversationID)
    {
        Conversation conversation = getConversation(conversationID);
        // Returns -1 when the conversation is not held.
        return conversation != null ? conversation.getPublicIcon() : -1;
    }

    /**
     * My public name changed, update the conversations I own
     */
    public static void refreshPublicName(String publicName)
    {
        // Only conversations my federation owns are updated. Each one whose name actually changed
        // is committed and sent in full, marked as an owner change.
        getConversationIDsOwnedBy(getMyFederationID()).forEach(conversationID ->
            {
                Conversation conversation = getConversation(conversationID);
                if (conversation != null && conversation.setPublicName(publicName))
                    commitAndPropagate(conversation, ChangeTarget.owner);
            });
    }

    /**
     * My public icon changed, update the conversations I own
     */
    public static void refreshPublicIcon(long publicIcon)
    {
        getConversationIDsOwnedBy(getMyFederationID()).forEach(conversationID ->
            {
                Conversation conversation = getConversation(conversationID);
                if (conversation != null && conversation.setPublicIcon(publicIcon))
                    commitAndPropagate(conversation, ChangeTarget.owner);
            });
    }

    public static List<ConversationFeature> getConversationFeatures(ConversationID conversationID)
    {
        Conversation conversation = getConversation(conversationID);
        // Returns a copy, so a caller's edits do not reach the conversation.
        return conversation != null ? new ArrayList<>(conversation.getConversationFeatures()) : new ArrayList<>();
    }

    public static void addConversationFeature(ConversationID conversationID, ConversationFeature feature)
    {
        Conversation conversation = getConversation(conversationID);
        if (conversation != null && conversation.addConversationFeature(feature))
            commitAndPropagate(conversation, ChangeTarget.conversation);
    }

    public static void removeConversationFeature(ConversationID conversationID, ConversationFeature feature)
    {
        Conversation conversation = getConversation(conversationID);
        if (conversation != null && conversation.removeConversationFeature(feature))
            commitAndPropagate(conversation, ChangeTarget.conversation);
    }

    /**
     * Replace the content rating body part of the conversation's hyper content
     */
    public static void setConversationContentRating(ConversationID conversationID, ContentRating contentRating)
    {
        Conversation conversation = getConversation(conversationID);
        if (conversation != null)
        {
            // The current hyper content is copied, so the stored object stays unchanged until
            // handlePutHyperContent sets the edited copy.
            HyperContent hyperContent = conversation.getHyperContent() != null ? conversation.getHyperContent().createCopy() : new HyperContent();
            // Every existing rating body part is removed first, so exactly one rating body part
            // remains; its bytes are empty and only its rating matters.
            hyperContent.getBodyPartsByMIMEType(BodyPart.MIME_TYPE_CONTENT_RATING).forEach(hyperContent::remove);
            hyperContent.add(new BodyPart(BodyPart.MIME_TYPE_CONTENT_RATING, new byte[0], contentRating));
            // Goes through handlePutHyperContent as a local change, so it always applies and is
            // sent to the subscribers.
            handlePutHyperContent(conversationID, hyperContent, now(), true);
        }
    }

    public static ContentRating getConversationContentRating(ConversationID conversationID)
    {
        Conversation conversation = getConversation(conversationID);
        return conversation != null ? conversation.getContentRating() : null;
    }

    public static ContentRating getOverallConversationContentRating(ConversationID conversationID)
    {
        Conversation conversation = getConversation(conversationID);
        return conversation != null ? conversation.getOverallContentRating() : null;
    }

    //*********************************************************************************************************************
    // invitations, subscribers and moderation
    //*********************************************************************************************************************

    /**
     * Join a conversation I was invited to
     */
    public static void acceptConversation(Conversation conversation, long when)
    {
        ConversationID conversationID = conversation.getConversationID();
        // A false result from the journal stops the join before any state changes.
        if (!DELETED_JOURNAL.recordJoinedConversation(conversationID, when))
        {
            LOG.log(Level.FINE, "Not joining conversation {0}, it was deleted or left later", conversationID);
            return;
        }
        Conversation current = CACHE.get(conversationID);
        // Joins whichever copy, cached or offered, has the later lastChanged; on a tie the offered
        // copy is used.
        if (current != null && current.getLastChanged() > conversation.getLastChanged())
            conversation = current;
        // My reference is added before the commit, so the stored copy, and the recipients
        // propagate reads from it, already include me.
        conversation.addSubscriberReference(getMyFederationID(), when);
        linkMessages(conversation);
        ConversationMetaData metaData = getMetaData(conversationID);
        // whenFirstJoined is set only once; rejoining keeps the first time.
        if (metaData.whenFirstJoined == 0)
            metaData.whenFirstJoined = when;
        commit(conversation, ChangeType.add, ChangeTarget.conversation);
        // The subscribers receive only the acceptance with its time, not the conversation.
        propagate(conversation, Payload.acceptConversation(conversationID, when));
    }

    /**
     * Turn down an invitation
     */
    public static void rejectConversation(Conversation conversation, long when)
    {
        ConversationID conversationID = conversation.getConversationID();
        FederationID myFederationID = getMyFederationID();
        // The conversation is never put into CACHE here. The rejection is recorded on the offered
        // copy, the invitation is journaled as left, and the pending entry is removed.
        conversation.rejectInvitation(myFederationID, when);
        DELETED_JOURNAL.recordLeftConversation(conversationID, when);
        ConversationAgent.getInstance().removePendingConversation(conversationID);
        // Undoes the message links made when the offered conversation arrived, so that its
        // messages are no longer held for it.
        conversation.getAllMessageReferences().forEach(messageID -> MessageFactory.unlinkConversation(messageID, conversationID));
        propagate(conversation, Payload.rejectConversation(conversationID, myFederationID, when));
    }

    public static void handleAcceptConversation(ConversationID conversationID, EndpointID sourceID, long when)
    {
        Conversation conversation = getConversation(conversationID);
        // A source endpoint whose federation is unknown changes nothing.
        FederationID federationID = EndpointFactory.getFederationID(sourceID);
        if (conversation != null && federationID != null && conversation.addSubscriberReference(federationID, when))
        {
            commit(conversation, ChangeType.add, ChangeTarget.subscriber);
            // Only the owner passes the news on: the other subscribers get the new name, and the
            // newcomer gets the whole current conversation.
            if (conversation.isOwner(getMyFederationID()))
            {
                // the other subscribers learn of the new one, who gets the conversation as it is now
                propagate(conversation, Payload.addSubscribersToConversation(conversationID, Collections.singletonList(federationID), false, when));
                Transporter.getInstance().sendToFederation(federationID, Payload.putConversation(conversation));
            }
        }
    }

    public static void handleRejectConversation(ConversationID conversationID, FederationID federationID, long when)
    {
        Conversation conversation = getConversation(conversationID);
        // Committed without being sent, because this is how a peer's rejection is applied here.
        if (conversation != null && conversation.rejectInvitation(federationID, when))
            commit(conversation, ChangeType.update, ChangeTarget.subscriber);
    }

    public static void handleInviteToJoin(ConversationID conversationID, List<FederationID> federationIDs, long when)
    {
        Conversation conversation = getConversation(conversationID);
        // Applies invitations that another endpoint announced; nothing is sent on.
        if (conversation != null && conversation.inviteSubscribers(federationIDs, when))
            commit(conversation, ChangeType.update, ChangeTarget.subscriber);
    }

    /**
     * Invite federations: they get the conversation, the other subscribers learn who was invited
     */
    public static void inviteSubscribersToConversation(ConversationID conversationID, List<FederationID> federationIDs, long when)
    {
        Conversation conversation = getConversation(conversationID);
        // An empty list does nothing, and so does an unknown conversation.
        if (conversation != null && !federationIDs.isEmpty())
        {
            // Read before the invitation, so the existing subscribers get the short notice naming
            // the invitees.
            List<FederationID> subscriberIDs = conversation.getSubscriberReferences();
            if (conversation.inviteSubscribers(federationIDs, when))
            {
                commit(conversation, ChangeType.update, ChangeTarget.subscriber);
                Transporter transporter = Transporter.getInstance();
                // The invitees get the whole conversation, because they do not hold it yet.
                transporter.sendToFederation(federationIDs, Payload.inviteToJoinConversation(conversation, when));
                transporter.sendToFederation(subscriberIDs, Payload.inviteToJoinConversation(conversationID, federationIDs, when));
            }
        }
    }

    public static void handleAddSubscribersToConversation(ConversationID conversationID, List<FederationID> federationIDs, boolean asModerators, long when)
    {
        Conversation conversation = getConversation(conversationID);
        // The flag chooses between adding moderators and adding plain subscribers; the change is
        // committed only, not sent.
        if (conversation != null && (asModerators ? conversation.addModeratorReferences(federationIDs, when) : conversation.addSubscriberReferences(federationIDs, when)))
            commit(conversation, ChangeType.add, ChangeTarget.subscriber);
    }

    public static void handleDeleteSubscribersFromConversation(ConversationID conversationID, List<FederationID> federationIDs, long when, boolean iDeletedThis)
    {
        Conversation conversation = getConversation(conversationID);
        if (conversation == null)
            return;
        FederationID myFederationID = getMyFederationID();
        // The recipients are the subscribers before the deletion plus those being deleted, so the
        // removed federations also hear of it; the set sends to each one once.
        Set<FederationID> recipients = new HashSet<>(conversation.getSubscriberReferences());
        recipients.addAll(federationIDs);
        // When nothing was actually deleted, nothing is committed, removed or sent.
        if (conversation.deleteSubscriberReferences(federationIDs, when))
        {
            // Being removed from someone else's conversation counts as leaving it: the removal is
            // journaled as left and the conversation dropped locally. An owner removing itself
            // keeps the conversation and only commits.
            if (federationIDs.contains(myFederationID) && !conversation.isOwner(myFederationID))
            {
                DELETED_JOURNAL.recordLeftConversation(conversationID, when);
                if (removeLocally(conversationID) != null)
                    queueEvent(ConversationChangeEvent.delete(conversation, ChangeTarget.conversation));
            }
            else
                commit(conversation, ChangeType.update, ChangeTarget.subscriber);
            // Only a removal started here is sent on. A removal received from a peer is applied
            // without being passed on.
            if (iDeletedThis)
                Transporter.getInstance().sendToFederation(recipients, Payload.deleteSubscribersFromConversation(conversationID, federationIDs, when));
        }
    }

    public static boolean isSubscriber(ConversationID conversationID, FederationID federationID) { return isSubscriber(getConversation(conversationID), federationID); }

    public static boolean isSubscriber(Conversation conversation, FederationID federationID) { return conversation != null && conversation.isSubscriber(federationID); }

    public static boolean isAlreadyInvited(ConversationID conversationID, FederationID federationID)
    {
        Conversation conversation = getConversation(conversationID);
        return conversation != null && conversation.isInvited(federationID);
    }

    public static List<FederationID> getInvitedFederationIDs(ConversationID conversationID)
    {
        Conversation conversation = getConversation(conversationID);
        return conversation != null ? conversation.getInvitedFederationIDs() : new ArrayList<>();
    }

    /**
     * Uses my own federation as the subscriber to look up.
     */
    public static long getTimeJoined(ConversationID conversationID) { return getTimeJoined(conversationID, getMyFederationID()); }

    public static long getTimeJoined(ConversationID conversationID, FederationID federationID)
    {
        Conversation conversation = getConversation(conversationID);
        // Returns 0 when the conversation is not held.
        return conversation != null ? conversation.getTimeJoined(federationID) : 0;
    }

    /**
     * Grant or revoke moderator rights, a revoked moderator stays a subscriber
     */
    public static void setModerationRights(ConversationID conversationID, FederationID federationID, boolean enableModerator)
    {
        Conversation conversation = getConversation(conversationID);
        long when = now();
        // Granting adds a moderator reference, and revoking re-adds a plain subscriber reference.
        // Either way, the change is sent as one add-subscribers payload carrying the flag.
        if (conversation != null && (enableModerator ? conversation.addModeratorReference(federationID, when) : conversation.addSubscriberReference(federationID, when)))
        {
            commit(conversation, ChangeType.update, ChangeTarget.subscriber);
            propagate(conversation, Payload.addSubscribersToConversation(conversationID, Collections.singletonList(federationID), enableModerator, when));
        }
    }

    public static boolean isModerator(ConversationID conversationID, FederationID federationID)
    {
        Conversation conversation = getConversation(conversationID);
        return conversation != null && conversation.isModerator(federationID);
    }

    public static boolean doIHaveModeratorRightsTo(ConversationID conversationID) { return doIHaveModeratorRightsTo(getConversation(conversationID)); }

    /**
     * True for the owner or a moderator; false for an unknown conversation.
     */
    public static boolean doIHaveModeratorRightsTo(Conversation conversation) { return conversation != null && conversation.isOwnerOrModerator(getMyFederationID()); }

    /**
     * I tagged a federation, invite it to my conversations whose subscriber tags contain the tag
     */
    public static void addTagBasedSubscriptions(FederationID federationID, Tag tag, long when)
    {
        // An invitation goes only where the federation is neither subscriber nor invited, so
        // tagging it again sends no second invitation.
        getConversationsWithSubscriberTag(tag).forEach(conversation ->
            {
                if (!conversation.isSubscriberOrInvited(federationID))
                    inviteSubscribersToConversation(conversation.getConversationID(), Collections.singletonList(federationID), when);
            });
    }

    /**
     * I untagged a federation, remove it from my conversations whose subscriber tags contain the tag
     */
    public static void removeTagBasedSubscriptions(FederationID federationID, Tag tag, long when)
    {
        // The removal is started here, so it is sent to the old and the removed subscribers.
        getConversationsWithSubscriberTag(tag).forEach(conversation ->
            {
                if (conversation.isSubscriberOrInvited(federationID))
                    handleDeleteSubscribersFromConversation(conversation.getConversationID(), Collections.singletonList(federationID), when, true);
            });
    }

    private static List<Conversation> getConversationsWithSubscriberTag(Tag tag)
    {
        FederationID myFederationID = getMyFederationID();
        return CACHE.values().stream()
                .filter(conversation -> conversation.isOwnerOrModerator(myFederationID))
                .filter(conversation -> conversation.containsPublicSubscriberTag(tag) || DotTagFactory.containsDotSubscriberTag(conversation.getConversationID(), tag))
                .collect(Collectors.toList());
    }

    //*********************************************************************************************************************
    // message references
    //*********************************************************************************************************************

    public static void addMessageToConversation(ConversationID conversationID, MessageID parentMessageID, Message message, long when)
    {
        // A single message goes through the same path as a batch, as a one-element list.
        MessageID messageID = message.getMessageID();
        Conversation conversation = getConversation(conversationID);
        if (conversation != null && addMessages(conversation, parentMessageID, Collections.singletonList(messageID), when))
        {
            if (message.isOwner(getMyFederationID()))
                getMetaData(conversationID).lastTimeISentAMessage = when;
            propagate(conversation, Payload.addMessagesToConversation(conversationID, parentMessageID, Collections.singletonList(messageID), when));
        }
    }

    public static void handleAddMessagesToConversation(ConversationID conversationID, MessageID parentMessageID, List<MessageID> messageIDs, long when)
    {
        Conversation conversation = getConversation(conversationID);
        // The MCP forwards only when the references were new, so a repeated batch is not sent
        // again.
        if (conversation != null && addMessages(conversation, parentMessageID, messageIDs, when) && I_AM_AN_MCP && conversation.isPostOrCommunity())
        {
            // the MCP passes on what arrives for a post or community to all its subscribers, related to the writer or not: the messages
            // already here (one that comes later, MessageFactory.handlePutMessage passes on), then the references
            messageIDs.forEach(messageID ->
                {
                    Message message = MessageFactory.getMessage(messageID, false);
                    if (message != null)
                        propagate(conversation, Payload.putMessage(message));
                });
            propagate(conversation, Payload.addMessagesToConversation(conversationID, parentMessageID, messageIDs, when));
        }
    }

    private static boolean addMessages(Conversation conversation, MessageID parentMessageID, List<MessageID> messageIDs, long when)
    {
        ConversationID conversationID = conversation.getConversationID();
        // Returns false when no new reference was added; then nothing is linked, stored or
        // reported.
        if (!conversation.addMessageReferences(parentMessageID, messageIDs, when))
            return false;
        // The tree is looked up once. If none has been built, nothing is added here, and
        // getReplyTree will later build it from the references.
        SortedReplyContainer replyTree = REPLY_INDEX.get(conversationID);
        messageIDs.forEach(messageID ->
            {
                MessageFactory.linkConversation(messageID, conversationID);
                // A message is loaded only to extend a tree that already exists. One not stored
                // locally is still linked but stays out of the tree until it is rebuilt.
                Message message = replyTree != null ? MessageFactory.getMessage(messageID, false) : null;
                if (message != null)
                    replyTree.addChild(parentMessageID, message);
            });
        // The tallies are recomputed before the store, so the stored meta data and sort container
        // reflect the new messages.
        updateMessageMetaData(conversation);
        store(conversation);
        queueEvent(ConversationChangeEvent.changed(conversation, ChangeType.add, ChangeTarget.message, new ArrayList<>(messageIDs)));
        return true;
    }

    /**
     * Link the messages a conversation that arrived here references to it, as addMessages does, so that none is collected while it is held
     */
    public static void linkMessages(Conversation conversation)
    {
        // Links every referenced message, roots and replies alike, to this conversation's ID.
        conversation.getAllMessageReferences().forEach(messageID -> MessageFactory.linkConversation(messageID, conversation.getConversationID()));
    }

    public static void deleteMessagesFromConversation(ConversationID conversationID, List<MessageID> messageIDs, long when)
    {
        Conversation conversation = getConversation(conversationID);
        // Sent only when deleteMessages removed at least one reference.
        if (conversation != null && deleteMessages(conversation, messageIDs, when))
            propagate(conversation, Payload.deleteMessagesFromConversation(conversationID, messageIDs, when));
    }

    public static void handleDeleteMessagesFromConversation(ConversationID conversationID, List<MessageID> messageIDs, long when)
    {
        Conversation conversation = getConversation(conversationID);
        if (conversation != null)
            deleteMessages(conversation, messageIDs, when);
    }

    private static boolean deleteMessages(Conversation conversation, List<MessageID> messageIDs, long when)
    {
        ConversationID conversationID = conversation.getConversationID();
        // The Message objects are gathered before the references go, so the delete event can still
        // carry them. IDs with no stored message are missing from that list but are still deleted
        // as references.
        List<Message> messages = new ArrayList<>();
        messageIDs.forEach(messageID ->
            {
                Message message = MessageFactory.getMessage(messageID, false);
                if (message != null)
                    messages.add(message);
            });
        // Only the IDs this call actually removed are unlinked and reported; a null or empty
        // result ends the call with false.
        List<MessageID> deleted = conversation.deleteMessageReferences(messageIDs, when);
        if (deleted == null || deleted.isEmpty())
            return false;
        deleted.forEach(messageID -> MessageFactory.unlinkConversation(messageID, conversationID));
        // A removal is not applied to the reply tree in place; the tree is dropped and rebuilt on
        // next use.
        REPLY_INDEX.remove(conversationID);
        updateMessageMetaData(conversation);
        store(conversation);
        queueEvent(ConversationChangeEvent.delete(conversation, ChangeTarget.message, messages, new ArrayList<>(deleted)));
        return true;
    }

    /**
     * Recompute the message tallies, the last message and the unread count of the conversation
     */
    private static void updateMessageMetaData(Conversation conversation)
    {
        FederationID myFederationID = getMyFederationID();
        ConversationMetaData metaData = getMetaData(conversation.getConversationID());
        Message last = null;
        long unread = 0;
        for (Message message : conversation.getAllActiveMessages())
        {
            if (last == null || message.getCreated() > last.getCreated())
                last = message;
            if (!message.isOwner(myFederationID) && !message.isViewedBy(myFederationID))
                unread++;
        }
        metaData.totalUnreadMessages = unread;
        metaData.totalMessages = conversation.getTotalMessages();
        metaData.lastMessageID = last != null ? last.getMessageID() : null;
        metaData.lastMessageTime = last != null ? last.getCreated() : 0;
        metaData.summaryOfLastMessage = last != null && last.getHyperContent() != null ? last.getHyperContent().getDescription() : null;
        // With no messages lastMessageTime is 0, so sortTime is the creation time.
        metaData.sortTime = Math.max(conversation.getCreated(), metaData.lastMessageTime);
        metaDataWriteBack.writeBack();
    }

    public static boolean referencesMessage(ConversationID conversationID, MessageID messageID)
    {
        Conversation conversation = getConversation(conversationID);
        return conversation != null && conversation.referencesMessage(messageID);
    }

    public static List<MessageID> getMessagesOwnedBy(ConversationID conversationID, FederationID subscriberID)
    {
        Conversation conversation = getConversation(conversationID);
        return conversation != null ? conversation.getMessagesOwnedBy(subscriberID) : new ArrayList<>();
    }

    public static long getTotalActiveMessages(ConversationID conversationID)
    {
        Conversation conversation = getConversation(conversationID);
        return conversation != null ? conversation.getTotalMessages() : 0;
    }

    /**
     * These accessors return an empty list, 0, false or null when the ID is null or not held.
     */
    public static List<MessageID> getRootMessageReferences(ConversationID conversationID)
    {
        Conversation conversation = getConversation(conversationID);
        return conversation != null ? conversation.getRootMessageReferences() : new ArrayList<>();
    }

    public static List<MessageID> getAllMessageReferences(ConversationID conversationID)
    {
        Conversation conversation = getConversation(conversationID);
        return conversation != null ? conversation.getAllMessageReferences() : new ArrayList<>();
    }

    public static List<MessageID> getChildrenOf(ConversationID conversationID, MessageID parentMessageID)
    {
        Conversation conversation = getConversation(conversationID);
        return conversation != null ? conversation.getChildrenOf(parentMessageID) : new ArrayList<>();
    }

    public static List<MessageID> getDescendantsOf(ConversationID conversationID, MessageID parentMessageID)
    {
        Conversation conversation = getConversation(conversationID);
        return conversation != null ? conversation.getDescendantsOf(parentMessageID) : new ArrayList<>();
    }

    public static MessageID getParentOf(ConversationID conversationID, MessageID childMessageID)
    {
        Conversation conversation = getConversation(conversationID);
        return conversation != null ? conversation.getParentOf(childMessageID) : null;
    }

    public static long getTotalChildrenOf(ConversationID conversationID, MessageID parentMessageID)
    {
        Conversation conversation = getConversation(conversationID);
        return conversation != null ? conversation.getTotalChildrenOf(parentMessageID) : 0;
    }

    public static boolean hasChildren(ConversationID conversationID, MessageID parentMessageID)
    {
        Conversation conversation = getConversation(conversationID);
        return conversation != null && conversation.hasChildren(parentMessageID);
    }

    public static long getMessageDepth(ConversationID conversationID, MessageID messageID)
    {
        Conversation conversation = getConversation(conversationID);
        return conversation != null ? conversation.getMessageDepth(messageID) : 0;
    }

    public static List<Message> getRootMessages(ConversationID conversationID)
    {
        Conversation conversation = getConversation(conversationID);
        return conversation != null ? conversation.getRootMessages() : new ArrayList<>();
    }

    public static List<Message> getAllActiveMessages(ConversationID conversationID)
    {
        Conversation conversation = getConversation(conversationID);
        return conversation != null ? conversation.getAllActiveMessages() : new ArrayList<>();
    }

    //*********************************************************************************************************************
    // meta data, markers, mute and pin
    //*********************************************************************************************************************

    /**
     * Get the meta data of a conversation, created on demand
     */
    public static ConversationMetaData getMetaData(ConversationID conversationID)
    {
        // Creates and keeps an entry for any ID asked about, even one that is not held. Such an
        // entry is written by the next meta data save, but the next load drops it.
        return META_DATA.computeIfAbsent(conversationID, ConversationMetaData::new);
    }

    public static String getLastMessageDescription(ConversationID conversationID) { return getMetaData(conversationID).summaryOfLastMessage; }

    public static long getUnViewedMessageCount(ConversationID conversationID)
    {
        // For a held conversation the count is recomputed from its messages first, so it is
        // current. Otherwise the stored value is returned.
        Conversation conversation = getConversation(conversationID);
        if (conversation != null)
            updateMessageMetaData(conversation);
        return getMetaData(conversationID).totalUnreadMessages;
    }

    public static boolean isConversationMuted(ConversationID conversationID) { return getMetaData(conversationID).muted; }

    public static void setConversationMuted(ConversationID conversationID, boolean state)
    {
        // This and the marker setters below change only local meta data; nothing is sent.
        getMetaData(conversationID).muted = state;
        metaDataWriteBack.writeBack();
    }

    public static boolean isConversationPinned(ConversationID conversationID) { return getMetaData(conversationID).pinned; }

    public static void setConversationPinned(ConversationID conversationID, boolean state)
    {
        getMetaData(conversationID).pinned = state;
        metaDataWriteBack.writeBack();
    }

    public static void setCurrentMarker(ConversationID conversationID, long time)
    {
        getMetaData(conversationID).currentMarker = time;
        metaDataWriteBack.writeBack();
    }

    public static long getCurrentMarker(ConversationID conversationID) { return getMetaData(conversationID).currentMarker; }

    public static void setPreviousMarker(ConversationID conversationID, long time)
    {
        getMetaData(conversationID).previousMarker = time;
        metaDataWriteBack.writeBack();
    }

    public static long getPreviousMarker(ConversationID conversationID) { return getMetaData(conversationID).previousMarker; }

    /**
     * Set both markers, my other federation members follow when I set them, peers only move them forward
     */
    public static void handleSetMarkers(ConversationID conversationID, long previousTime, long currentTime, boolean iSetThis)
    {
        ConversationMetaData metaData = getMetaData(conversationID);
        // A local change always applies. A peer's change applies only if its current marker is
        // later: with 500 stored, 400 is ignored, while 600 sets both markers, even if the
        // previous marker it brings is lower.
        if (iSetThis || currentTime > metaData.currentMarker)
        {
            metaData.previousMarker = previousTime;
            metaData.currentMarker = currentTime;
            metaDataWriteBack.writeBack();
            if (iSetThis)
            {
                // Only a change made here goes to my federation and bumps the database version.
                Transporter.getInstance().sendToFederation(getMyFederationID(), Payload.setMarkers(conversationID, previousTime, currentTime));
                incrementMyDatabaseVersion();
            }
        }
    }

    //*********************************************************************************************************************
    // communities, posts, promotion and sorted indexes
    //*********************************************************************************************************************

    private static Comparator<SortedConversationContainer> getComparator(SortOrder sortOrder)
    {
        // Ascending by title is the default order.
        Comparator<SortedConversationContainer> aToZ = Comparator.comparing(container -> container.title);
        // Matches on the constant's name, so null or any other constant falls back to ascending
        // title. Descending orders reverse the key, so hotToCold puts the highest metric first.
        switch (sortOrder == null ? "" : sortOrder.name())
        {
            case "zToA": return aToZ.reversed();
            case "hotToCold": return Comparator.comparingLong((SortedConversationContainer container) -> container.metric).reversed();
            case "coldToHot": return Comparator.comparingLong(container -> container.metric);
            case "newToOld": return Comparator.comparingLong((SortedConversationContainer container) -> container.whenCreated).reversed();
            case "oldToNew": return Comparator.comparingLong(container -> container.whenCreated);
            default: return aToZ;
        }
    }

    public static SortedConversations getPageOfSortedConversationIDs(List<ConversationID> conversationIDs, SortOrder sortOrder, long startPosition, long limit)
    {
        // computeIfAbsent stores nothing when the function returns null, so IDs that are not held
        // are dropped. A repeated ID yields the same cached container, which distinct removes.
        List<SortedConversationContainer> sorted = conversationIDs.stream()
                .map(conversationID -> SORT_INDEX.computeIfAbsent(conversationID, key ->
                    {
                        Conversation conversation = getConversation(key);
                        return conversation != null ? new SortedConversationContainer(conversation) : null;
                    }))
                .filter(Objects::nonNull).distinct().sorted(getComparator(sortOrder)).collect(Collectors.toList());
        SortedConversations result = new SortedConversations();
        // Clamps the start to the range 0 to size and limits the count to what remains. For 10
        // items, start 2 and limit 3 give items 2 to 4 and a next of 5; start 8 and limit 5 give
        // items 8 and 9 and a next of -1.
        int from = (int) Math.min(Math.max(startPosition, 0), sorted.size());
        int to = (int) (from + Math.min(Math.max(limit, 0), sorted.size() - from));
        sorted.subList(from, to).forEach(container ->
            {
                Conversation conversation = getConversation(container.conversationID);
                result.conversationIDs.add(container.conversationID);
                // Uses the live title when the conversation is still held, and the indexed title
                // otherwise.
                result.conversationTitles.add(conversation != null ? conversation.getTitle() : container.title);
            });
        // -1 marks the last page; any other value is the start of the next one.
        result.next = to < sorted.size() ? to : -1;
        return result;
    }

    /**
     * Page through the communities under a parent, null for the top level communities
     */
    public static SortedConversations getSortedCommunityIDs(ConversationID parentCommunityID, SortOrder sortOrder, long startPosition, long limit)
    {
        // A null parent selects the communities that have no parent, since Objects.equals treats
        // two nulls as equal.
        List<ConversationID> communityIDs = CACHE.values().stream()
                .filter(conversation -> conversation.isCommunity() && Objects.equals(parentCommunityID, conversation.getParentConversationID()))
                .map(Conversation::getConversationID).collect(Collectors.toList());
        return getPageOfSortedConversationIDs(communityIDs, sortOrder, startPosition, limit);
    }

    public static SortedConversations getSortedPOSTIDs(ConversationID communityID, SortOrder sortOrder, long startPosition, long limit)
    {
        // The set of posts is copied into a list; its order does not matter because the page sorts
        // it.
        return getPageOfSortedConversationIDs(new ArrayList<>(getConversationIDsByCommunity(communityID)), sortOrder, startPosition, limit);
    }

    public static SortedReplies getSortedMessageIDs(ConversationID conversationID, SortOrder sortOrder, long beginIndex, long count)
    {
        // A null parent selects the top level of the conversation's messages.
        return getSortedReplyIDs(conversationID, sortOrder, null, beginIndex, count);
    }

    public static SortedReplies getSortedReplyIDs(ConversationID postID, SortOrder sortOrder, MessageID parentID, long beginIndex, long count)
    {
        List<MessageID> replies = new ArrayList<>();
        // A conversation that is not held gives no tree and an empty page.
        SortedReplyContainer replyTree = getReplyTree(postID);
        if (replyTree != null)
            replyTree.getFlatList(sortOrder, parentID, replies);
        // Pages the flattened replies exactly as getPageOfSortedConversationIDs pages
        // conversations, with -1 marking the last page.
        int from = (int) Math.min(Math.max(beginIndex, 0), replies.size());
        int to = (int) (from + Math.min(Math.max(count, 0), replies.size() - from));
        SortedReplies result = new SortedReplies(new ArrayList<>(replies.subList(from, to)));
        result.next = to < replies.size() ? to : -1;
        return result;
    }

    /**
     * Get the reply tree of a conversation, built from its message references on first use
     */
    private static SortedReplyContainer getReplyTree(ConversationID conversationID)
    {
        // A null result for a conversation that is not held is not stored, so a later call tries
        // again.
        return REPLY_INDEX.computeIfAbsent(conversationID, key ->
            {
                Conversation conversation = getConversation(key);
                if (conversation == null)
                    return null;
                // The root node holds no message and takes the conversation's creation time and
                // metric as its own keys.
                SortedReplyContainer root = new SortedReplyContainer(null, conversation.getCreated(), conversation.getMetric());
                Deque<MessageID> parents = new ArrayDeque<>();
                conversation.getRootMessageReferences().forEach(messageID ->
                    {
                        Message message = MessageFactory.getMessage(messageID, false);
                        if (message != null && root.addChild(null, message))
                            parents.add(messageID);
                    });
                // Breadth first: each message that addChild accepted has its children added under
                // it in turn. A message addChild refuses, or one not stored locally, cuts off its
                // whole subtree.
                while (!parents.isEmpty())
                {
                    MessageID parentID = parents.poll();
                    conversation.getChildrenOf(parentID).forEach(messageID ->
                        {
                            Message message = MessageFactory.getMessage(messageID, false);
                            if (message != null && root.addChild(parentID, message))
                                parents.add(messageID);
                        });
                }
                return root;
            });
    }

    public static Set<ConversationID> getConversationIDsByCommunity(ConversationID communityID)
    {
        // Scans every held conversation; a null community ID selects posts without a parent.
        return CACHE.values().stream()
                .filter(conversation -> conversation.isPost() && Objects.equals(communityID, conversation.getParentConversationID()))
                .map(Conversation::getConversationID).collect(Collectors.toCollection(HashSet::new));
    }

    public static PostSummary getPostSummary(ConversationID conversationID)
    {
        Conversation conversation = getConversation(conversationID);
        // Returns null for anything that is not a held post; the summary is told whether this
        // endpoint is an MCP.
        return conversation != null && conversation.isPost() ? new PostSummary(conversation, I_AM_AN_MCP) : null;
    }

    public static boolean modifyPost(ConversationID postID, ConversationID parentConversationID, String title, List<ConversationFeature> featuresToAdd,
            List<ConversationFeature> featuresToRemove, HyperContent modifiedHyperContent, List<RootChunkID> rootChunksToRemove,
            List<ContentDescriptor> contentDescriptorsToAdd, ChunkCreationListener listener, long when)
    {
        Conversation post = getConversation(postID);
        // Only an owner or moderator of a held post may change it; any other caller gets false and
        // nothing changes.
        if (post == null || !post.isPost() || !post.isOwnerOrModerator(getMyFederationID()))
            return false;
        // Title, parent and feature changes go straight onto the cached object. Nothing is stored
        // until the commit below.
        modify(post, parentConversationID, title, featuresToAdd, featuresToRemove);
        // A supplied hyper content replaces the current one outright. Otherwise a copy of the
        // current one is edited, so the stored object changes only at setHyperContent.
        HyperContent hyperContent = modifiedHyperContent != null ? modifiedHyperContent
                : post.getHyperContent() != null ? post.getHyperContent().createCopy() : new HyperContent();
        // Root chunk body parts are matched by root chunk ID; IDs that match none are ignored.
        if (rootChunksToRemove != null)
            hyperContent.getBodyPartsByMIMEType(BodyPart.MIME_TYPE_ROOT_CHUNK).forEach(bodyPart ->
                {
                    if (rootChunksToRemove.contains(bodyPart.getRootChunk().rootChunkID))
                        hyperContent.remove(bodyPart);
                });
        // New files are chunked into new chunk messages of this post, exactly as at creation.
        if (contentDescriptorsToAdd != null && !contentDescriptorsToAdd.isEmpty())
            addContent(post, hyperContent, contentDescriptorsToAdd, listener);
        // The caller's time is used here, not the clock.
        post.setHyperContent(hyperContent, when);
        commit(post, ChangeType.update, ChangeTarget.conversation);
        // Sent as a transaction only when new files were chunked, so the MCP pulls just those.
        publish(post, contentDescriptorsToAdd != null && !contentDescriptorsToAdd.isEmpty());
        return true;
    }

    public static boolean modifyCommunity(ConversationID communityID, ConversationID parentConversationID, String title, HyperContent hyperContent,
            List<ConversationFeature> featuresToAdd, List<ConversationFeature> featuresToRemove)
    {
        Conversation community = getConversation(communityID);
        // Only an owner or moderator of a held community may change it.
        if (community == null || !community.isCommunity() || !community.isOwnerOrModerator(getMyFederationID()))
            return false;
        modify(community, parentConversationID, title, featuresToAdd, featuresToRemove);
        // A null hyper content keeps the current one; a non-null one replaces it, timed by the
        // clock.
        if (hyperContent != null)
            community.setHyperContent(hyperContent, now());
        commit(community, ChangeType.update, ChangeTarget.conversation);
        publish(community, false);
        return true;
    }

    private static void modify(Conversation conversation, ConversationID parentConversationID, String title, List<ConversationFeature> featuresToAdd, List<ConversationFeature> featuresToRemove)
    {
        // A null parent or title leaves that field unchanged. Changes go straight onto the object,
        // and the caller commits them.
        if (parentConversationID != null)
            conversation.setParentConversationID(parentConversationID);
        if (title != null)
            conversation.setTitle(title);
        if (featuresToAdd != null)
            featuresToAdd.forEach(conversation::addConversationFeature);
        if (featuresToRemove != null)
            featuresToRemove.forEach(conversation::removeConversationFeature);
    }

    public static boolean isPostAllowed(ConversationID communityID)
    {
        Conversation community = getConversation(communityID);
        return community != null && (community.isAnyoneCanPost() || community.isOwnerOrModerator(getMyFederationID()));
    }

    public static boolean isAllowsReplies(ConversationID postID)
    {
        Conversation post = getConversation(postID);
        return post != null && post.isAllowsReplies();
    }

    public static void movePostToCommunity(ConversationID postID, ConversationID toCommunityID)
    {
        Conversation post = getConversation(postID);
        if (post != null)
        {
            // The old community is read before the parent changes, so its tally can be lowered.
            Conversation fromCommunity = getConversation(post.getParentConversationID());
            if (post.setParentConversationID(toCommunityID))
            {
                Conversation toCommunity = getConversation(toCommunityID);
                // Tallies are adjusted only on an MCP and only when the parent actually changed.
                // Each community that changed is committed and sent, then the post.
                if (I_AM_AN_MCP && fromCommunity != null)
                {
                    fromCommunity.deletePost();
                    commitAndPropagate(fromCommunity, ChangeTarget.conversation);
                }
                if (I_AM_AN_MCP && toCommunity != null)
                {
                    toCommunity.addPost();
                    commitAndPropagate(toCommunity, ChangeTarget.conversation);
                }
                commitAndPropagate(post, ChangeTarget.conversation);
            }
        }
    }

    public static void moveSubCommunityToCommunity(ConversationID subCommunityID, ConversationID toParentConversationID)
    {
        Conversation community = getConversation(subCommunityID);
        // Nothing happens unless the parent actually changed.
        if (community != null && community.setParentConversationID(toParentConversationID))
            commitAndPropagate(community, ChangeTarget.conversation);
    }

    public static void joinCommunity(ConversationID communityID) { join(communityID); }

    public static void joinPost(ConversationID postID) { join(postID); }

    private static void join(ConversationID conversationID)
    {
        Conversation conversation = getConversation(conversationID);
        if (conversation != null)
        {
            long when = now();
            FederationID myFederationID = getMyFederationID();
            ConversationMetaData metaData = getMetaData(conversationID);
            // whenFirstJoined keeps the first join time.
            if (metaData.whenFirstJoined == 0)
                metaData.whenFirstJoined = when;
            // Recorded as joined in the same deleted journal that acceptConversation consults. Its
            // result is not used here.
            DELETED_JOURNAL.recordJoinedConversation(conversationID, when);
            // Already subscribed means no commit and nothing sent.
            if (conversation.addSubscriberReference(myFederationID, when))
            {
                commit(conversation, ChangeType.add, ChangeTarget.subscriber);
                propagate(conversation, Payload.addSubscribersToConversation(conversationID, Collections.singletonList(myFederationID), false, when));
            }
        }
    }

    public static List<String> getJoinedPostIDs()
    {
        // A post counts as joined when its meta data has a first-join time. The check creates meta
        // data for every post it looks at.
        return CACHE.values().stream()
                .filter(conversation -> conversation.isPost() && getMetaData(conversation.getConversationID()).whenFirstJoined > 0)
                .map(conversation -> conversation.getConversationID().toString()).collect(Collectors.toList());
    }

    public static void promotePost(ConversationID conversationID, long durationInDays, CurrencyType currencyType, double dollars)
    {
        Conversation conversation = getConversation(conversationID);
        // Days become milliseconds, so 3 days add 259,200,000 ms. The currency and amount are only
        // logged.
        if (conversation != null && conversation.addPromotionalTime(TimeUnit.DAYS.toMillis(durationInDays)))
        {
            LOG.log(Level.FINE, "Promoted {0} for {1} days at {2} {3}", new Object[] { conversationID, durationInDays, dollars, currencyType });
            commit(conversation, ChangeType.update, ChangeTarget.conversation);
            publish(conversation, false);
        }
    }

    public static boolean isPromoted(ConversationID conversationID)
    {
        Conversation conversation = getConversation(conversationID);
        // Promotion is judged against the current clock.
        return conversation != null && conversation.isPromoted(now());
    }

    public static long getWhenPromotionExpires(ConversationID conversationID)
    {
        Conversation conversation = getConversation(conversationID);
        return conversation != null ? conversation.getWhenPromotionExpires() : 0;
    }

    //*********************************************************************************************************************
    // publishers (MCP)
    //*********************************************************************************************************************

    public static List<Publisher> getPublishers() { return new ArrayList<>(PUBLISHERS.values()); }

    static void writeBackPublisher(Publisher publisher)
    {
        // Written straight away, not through a write back, so the file exists as soon as the
        // publisher is registered.
        SecureFile secureFile = SecureFileSystem.getSecureFile(getPublisherFileName(publisher.conversation.getConversationID()));
        secureFile.putJSON(publisher.toJSON());
        secureFile.save();
    }

    static void purgePublisher(Publisher publisher)
    {
        ConversationID conversationID = publisher.conversation.getConversationID();
        // The two-argument remove drops the entry only while it still maps to this publisher, so a
        // newer publisher for the same conversation stays registered.
        PUBLISHERS.remove(conversationID, publisher);
        SecureFileSystem.deleteSecureFile(getPublisherFileName(conversationID));
    }

    /**
     * An endpoint connected or disconnected, tell the publishers pulling chunks from it
     */
    public static void updateConnectionStatus(EndpointID endpointID)
    {
        PUBLISHERS.values().forEach(publisher ->
            {
                // Only publishers whose origin is that endpoint are told.
                if (endpointID.equals(publisher.getOriginID()))
                    publisher.updateConnectionStatus();
            });
    }

    //*********************************************************************************************************************
    // outcast and deleted conversation journals
    //*********************************************************************************************************************

    public static void outcastConversation(ConversationID conversationID, long when, boolean iOutcastThis)
    {
        // Nothing happens unless the journal reports the conversation as newly outcast.
        if (OUTCAST_JOURNAL.outcastConversation(conversationID, when))
        {
            outcastWriteBack.writeBack();
            // The conversation is removed, and the event queued, whether or not it was held.
            removeLocally(conversationID);
            queueEvent(ConversationChangeEvent.outcast(conversationID, ChangeTarget.conversation));
            // Only an outcast made here goes to my federation and bumps the version.
            if (iOutcastThis)
            {
                Transporter.getInstance().sendToFederation(getMyFederationID(), Payload.outcastConversation(conversationID, when));
                incrementMyDatabaseVersion();
            }
        }
    }

    public static void outcastConversations(List<ConversationID> conversationIDs, long when, boolean iOutcastThis)
    {
        conversationIDs.forEach(conversationID -> outcastConversation(conversationID, when, iOutcastThis));
    }

    public static void restoreOutcastConversation(ConversationID conversationID, long when, boolean iRestoredThis)
    {
        // Restoring changes only the journal; the conversation is not fetched again here.
        if (OUTCAST_JOURNAL.restoreConversation(conversationID, when))
        {
            outcastWriteBack.writeBack();
            if (iRestoredThis)
            {
                Transporter.getInstance().sendToFederation(getMyFederationID(), Payload.restoreConversation(conversationID, when));
                incrementMyDatabaseVersion();
            }
        }
    }

    public static void restoreOutcastConversations(List<ConversationID> conversationIDs, long when, boolean iRestoredThis)
    {
        conversationIDs.forEach(conversationID -> restoreOutcastConversation(conversationID, when, iRestoredThis));
    }

    /**
     * Restores every outcast conversation as a local change, so each restore is sent to my
     * federation.
     */
    public static void clearOutcastConversations(long when) { restoreOutcastConversations(getOutcastConversationIDs(), when, true); }

    public static boolean isOutcast(ConversationID conversationID) { return OUTCAST_JOURNAL.isOutcast(conversationID); }

    public static long getTotalOutcastConversations() { return OUTCAST_JOURNAL.size(); }

    public static List<ConversationID> getOutcastConversationIDs() { return new ArrayList<>(OUTCAST_JOURNAL.getOutcastConversationIDs()); }

    /**
     * Returns a copy, so callers cannot change the live journal.
     */
    public static OutcastConversationJournal getOutcastConversationJournal() { return new OutcastConversationJournal(OUTCAST_JOURNAL); }

    public static DeletedConversationsJournal getDeletedConversationsJournal() { return new DeletedConversationsJournal(DELETED_JOURNAL); }

    //*********************************************************************************************************************
    // votes
    //*********************************************************************************************************************

    /**
     * Record my vote, when I cast it my federation learns the vote and the owner or MCP learns the change of the tally
     */
    public static void castMyVote(ConversationID conversationID, Vote vote, long when, boolean iCastThis)
    {
        // Creates my vote journal entry for the conversation on first use.
        VoteStateMachine voteStateMachine = VOTE_JOURNAL.computeIfAbsent(conversationID, key -> new VoteStateMachine());
        // A null delta means the vote changed nothing, and then nothing is saved, reported or
        // sent.
        Long delta = voteStateMachine.castVote(vote, when);
        if (delta != null)
        {
            voteWriteBack.writeBack();
            queueEvent(ConversationChangeEvent.voteChanged(conversationID, voteStateMachine.vote, delta));
            if (iCastThis)
            {
                Transporter transporter = Transporter.getInstance();
                transporter.sendToFederation(getMyFederationID(), Payload.castMyVote(conversationID, vote, when));
                Conversation conversation = getConversation(conversationID);
                if (!I_AM_AN_MCP && (conversation == null || conversation.isPostOrCommunity()))
                    transporter.sendToReplicator(Payload.putVoteChange(conversationID, delta));
                else if (conversation != null && conversationID.isOwner(getMyFederationID()))
                    handlePutVoteChange(conversationID, delta);
                else
                    transporter.sendToFederation(conversationID.getOwner(), Payload.putVoteChange(conversationID, delta));
                incrementMyDatabaseVersion();
            }
        }
    }

    public static Vote getMyVote(ConversationID conversationID)
    {
        VoteStateMachine voteStateMachine = VOTE_JOURNAL.get(conversationID);
        return voteStateMachine != null ? voteStateMachine.vote : Vote.none;
    }

    public static void handlePutVoteChange(ConversationID conversationID, long voteChange)
    {
        Conversation conversation = getConversation(conversationID);
        if (conversation != null)
        {
            // The delta is applied to the conversation's tally, stored and reported with my own
            // current vote; nothing is sent on.
            conversation.updateVote(voteChange);
            store(conversation);
            queueEvent(ConversationChangeEvent.voteChanged(conversationID, getMyVote(conversationID), voteChange));
        }
    }

    public static ConcurrentMap<ConversationID, VoteStateMachine> getVoteJournal()
    {
        ConcurrentMap<ConversationID, VoteStateMachine> result = new ConcurrentHashMap<>();
        // Copies every state machine, so callers cannot change the live journal.
        VOTE_JOURNAL.forEach((conversationID, voteStateMachine) -> result.put(conversationID, new VoteStateMachine(voteStateMachine)));
        return result;
    }

    //*********************************************************************************************************************
    // policies
    //*********************************************************************************************************************

    public static void setLifeCyclePolicy(ConversationID conversationID, LifeCyclePolicy policy) { setPolicy(conversationID, policy, null, null, null, true, false, false, false); }

    public static void setDefaultLifeCyclePolicy(ConversationID conversationID, LifeCyclePolicy policy) { setPolicy(conversationID, null, policy, null, null, false, true, false, false); }

    /**
     * Each single-policy setter sets only its own flag, so the other policies stay as they are.
     */
    public static void setDistributionPolicy(ConversationID conversationID, DistributionPolicy policy) { setPolicy(conversationID, null, null, policy, null, false, false, true, false); }

    public static void setPolicy(ConversationID conversationID, LifeCyclePolicy lifeCyclePolicy, LifeCyclePolicy defaultLifeCyclePolicy,
            DistributionPolicy distributionPolicy, DistributionPolicy defaultDistributionPolicy)
    {
        // Sets all four policies, including any passed as null.
        setPolicy(conversationID, lifeCyclePolicy, defaultLifeCyclePolicy, distributionPolicy, defaultDistributionPolicy, true, true, true, true);
    }

    private static void setPolicy(ConversationID conversationID, LifeCyclePolicy lifeCyclePolicy, LifeCyclePolicy defaultLifeCyclePolicy, DistributionPolicy distributionPolicy,
            DistributionPolicy defaultDistributionPolicy, boolean setLifeCycle, boolean setDefaultLifeCycle, boolean setDistribution, boolean setDefaultDistribution)
    {
        Conversation conversation = getConversation(conversationID);
        if (conversation != null)
        {
            // The flags decide which setters run: a false flag skips its setter. Because |= does
            // not short-circuit, every flagged setter runs even after an earlier one reports a
            // change.
            boolean changed = setLifeCycle && conversation.setLifeCyclePolicy(lifeCyclePolicy);
            changed |= setDefaultLifeCycle && conversation.setDefaultLifeCyclePolicy(defaultLifeCyclePolicy);
            changed |= setDistribution && conversation.setDistributionPolicy(distributionPolicy);
            changed |= setDefaultDistribution && conversation.setDefaultDistributionPolicy(defaultDistributionPolicy);
            if (changed)
                commitAndPropagate(conversation, ChangeTarget.conversation);
        }
    }

    public static LifeCyclePolicy getLifeCyclePolicy(ConversationID conversationID)
    {
        Conversation conversation = getConversation(conversationID);
        return conversation != null ? conversation.getLifeCyclePolicy() : null;
    }

    public static boolean isDelegatedLifeCyclePolicy(ConversationID conversationID)
    {
        Conversation conversation = getConversation(conversationID);
        return conversation != null && conversation.isDelegatedLifeCyclePolicy();
    }

    public static DistributionPolicy getDistributionPolicy(ConversationID conversationID)
    {
        Conversation conversation = getConversation(conversationID);
        return conversation != null ? conversation.getDistributionPolicy() : null;
    }

    public static boolean isDelegatedDistributionPolicy(ConversationID conversationID)
    {
        Conversation conversation = getConversation(conversationID);
        return conversation != null && conversation.isDelegatedDistributionPolicy();
    }

    //*********************************************************************************************************************
    // tags
    //*********************************************************************************************************************

    /**
     * Add a tag to a conversation, its subscribers or its messages: dot tags stay in my federation, public tags go to the subscribers
     */
    public static void handleAddTag(Tag tag, ConversationID conversationID, long when, TagTarget tagTarget, boolean iAddedThis)
    {
        Conversation conversation = getConversation(conversationID);
        // Dot tags live in DotTagFactory and stay within my federation. Public tags are stored on
        // the conversation and reach its subscribers.
        if (TagType.dot.equals(tag.tagType))
        {
            // A dot tag is added even when the conversation is not held; only the event needs the
            // conversation.
            if (DotTagFactory.addDotTag(conversationID, tag, when, tagTarget))
            {
                if (conversation != null)
                    queueEvent(ConversationChangeEvent.changed(conversation, ChangeType.update, ChangeTarget.tag, null));
                if (iAddedThis)
                {
                    Transporter.getInstance().sendToFederation(getMyFederationID(), Payload.addTag(conversationID, tag, when, tagTarget));
                    incrementMyDatabaseVersion();
                }
            }
        }
        else if (conversation != null && conversation.addPublicTag(tag, when, tagTarget))
        {
            // A public tag is committed, and it is sent to the subscribers only when added here.
            commit(conversation, ChangeType.update, ChangeTarget.tag);
            if (iAddedThis)
                propagate(conversation, Payload.addTag(conversationID, tag, when, tagTarget));
        }
    }

    /**
     * Delete a tag, removeAssociatedObjects also removes the tagged subscribers or messages from the conversation
     */
    public static void handleDeleteTag(Tag tag, ConversationID conversationID, long when, TagTarget tagTarget, boolean iDeletedThis, boolean removeAssociatedObjects)
    {
        Conversation conversation = getConversation(conversationID);
        boolean deleted = false;
        if (TagType.dot.equals(tag.tagType))
        {
            if (DotTagFactory.deleteDotTag(conversationID, tag, when, tagTarget))
            {
                deleted = true;
                if (conversation != null)
                    queueEvent(ConversationChangeEvent.delete(conversation, ChangeTarget.tag));
                if (iDeletedThis)
                {
                    Transporter.getInstance().sendToFederation(getMyFederationID(), Payload.deleteTag(conversationID, tag, when, tagTarget));
                    incrementMyDatabaseVersion();
                }
            }
        }
        else if (conversation != null && conversation.deletePublicTag(tag, when, tagTarget))
        {
            deleted = true;
            store(conversation);
            queueEvent(ConversationChangeEvent.delete(conversation, ChangeTarget.tag));
            if (iDeletedThis)
                propagate(conversation, Payload.deleteTag(conversationID, tag, when, tagTarget));
        }
        // Tagged objects are removed only when a tag was actually deleted and the conversation is
        // held.
        if (deleted && removeAssociatedObjects && conversation != null)
        {
            switch (tagTarget)
            {
                case subscribers ->
                {
                    List<FederationID> tagged = conversation.getSubscriberReferences().stream()
                            .filter(federationID -> DotTagFactory.containsDotTag(federationID, tag) || EndpointFactory.getPublicTags(federationID).contains(tag))
                            .collect(Collectors.toList());
                    if (!tagged.isEmpty())
                        handleDeleteSubscribersFromConversation(conversationID, tagged, when, iDeletedThis);
                }
                case messages ->
                {
                    // Messages tagged publicly or with a dot tag are removed, and the removal is
                    // sent to the subscribers only if the deletion was made here.
                    List<MessageID> tagged = conversation.getAllActiveMessages().stream()
                            .filter(message -> message.containsPublicTag(tag) || message.containsDotTag(tag))
                            .map(Message::getMessageID).collect(Collectors.toList());
                    if (!tagged.isEmpty())
                    {
                        if (iDeletedThis)
                            deleteMessagesFromConversation(conversationID, tagged, when);
                        else
                            handleDeleteMessagesFromConversation(conversationID, tagged, when);
                    }
                }
                default -> {}
            }
        }
    }

    public static boolean isStarTagValid(Tag tag, ConversationID conversationID)
    {
        // The star tag is checked against signing data built for the conversation's owner.
        return SecurityManager.getInstance().isStarTagValid(tag, tag.getSigningData(conversationID.getOwner()));
    }

    //*********************************************************************************************************************
    // things
    //*********************************************************************************************************************

    public static int getActuatorCommandPriority(ConversationID conversationID)
    {
        Conversation conversation = getConversation(conversationID);
        return conversation != null ? conversation.getActuatorCommandPriority() : 0;
    }

    public static void setActuatorCommandPriority(ConversationID conversationID, int priority)
    {
        Conversation conversation = getConversation(conversationID);
        // Committed and sent only when the priority actually changed.
        if (conversation != null && conversation.setActuatorCommandPriority(priority))
            commitAndPropagate(conversation, ChangeTarget.conversation);
    }

    public static SceneState getSceneState(ConversationID conversationID)
    {
        Conversation conversation = getConversation(conversationID);
        return conversation != null ? conversation.getSceneState() : null;
    }

    public static void setSceneState(ConversationID conversationID, SceneState sceneState)
    {
        Conversation conversation = getConversation(conversationID);
        if (conversation != null && conversation.setSceneState(sceneState))
            commitAndPropagate(conversation, ChangeTarget.conversation);
    }

    /**
     * Extract a value from every message of the conversation, keyed and ordered by the message creation time
     */
    private static <V> TreeMap<Long, V> extract(ConversationID conversationID, java.util.function.Function<Message, V> extractor)
    {
        // Keys are creation times. Two messages created in the same millisecond share a key, so
        // the one seen later replaces the earlier.
        TreeMap<Long, V> result = new TreeMap<>();
        getAllActiveMessages(conversationID).forEach(message ->
            {
                V value = extractor.apply(message);
                // Messages for which the extractor gives null are left out.
                if (value != null)
                    result.put(message.getCreated(), value);
            });
        return result;
    }

    private static <V> Map<Long, V> last(TreeMap<Long, V> map)
    {
        // Keeps only the entry with the greatest time: a map with entries at 100 and 250 becomes
        // one holding just 250; an empty map stays empty.
        return map.isEmpty() ? new TreeMap<>() : new TreeMap<>(Collections.singletonMap(map.lastKey(), map.lastEntry().getValue()));
    }

    public static Map<Long, SensorValue> getAllSensorValues(ConversationID conversationID, SensorType sensorType)
    {
        return extract(conversationID, message -> message.extractSensorValueFromMessage(sensorType));
    }

    public static Map<Long, SensorValue> getLastSensorValue(ConversationID conversationID, SensorType sensorType)
    {
        return last(extract(conversationID, message -> message.extractSensorValueFromMessage(sensorType)));
    }

    public static Map<Long, ActuatorCommand> getAllActuatorCommands(ConversationID conversationID, ActuatorType actuatorType, EndpointID endpointID)
    {
        return actuatorCommands(conversationID, actuatorType, endpointID);
    }

    private static TreeMap<Long, ActuatorCommand> actuatorCommands(ConversationID conversationID, ActuatorType actuatorType, EndpointID endpointID)
    {
        return extract(conversationID, message ->
            {
                ActuatorCommand command = message.extractActuatorCommandFromMessage(actuatorType);
                // A null endpoint takes every command, and an empty appliesTo list applies to
                // every endpoint. Otherwise the endpoint must be listed.
                return command != null && (endpointID == null || command.appliesTo.isEmpty() || command.appliesTo.contains(endpointID)) ? command : null;
            });
    }

    public static Map<Long, ActuatorCommand> getLastActuatorCommand(ConversationID conversationID, ActuatorType actuatorType, EndpointID endpointID)
    {
        return last(actuatorCommands(conversationID, actuatorType, endpointID));
    }

    public static Map<Long, String> getLastText(ConversationID conversationID)
    {
        return last(extract(conversationID, Message::extractTextFromMessage));
    }

    //*********************************************************************************************************************
    // real time sessions
    //*********************************************************************************************************************

    public static List<ConversationID> getRTSConversationIDs() { return new ArrayList<>(REAL_TIME_SESSIONS.keySet()); }

    /**
     * Start my real time session in a conversation, with my own control and data messages
     */
    public static boolean startRTS(ConversationID conversationID)
    {
        // Returns false when the conversation is not held or already has a session.
        return beginRTS(conversationID, RTSControl.active()) != null;
    }

    /**
     * Join the real time session others started in a conversation
     */
    public static boolean acceptRTS(ConversationID conversationID)
    {
        RTS rts = beginRTS(conversationID, RTSControl.active());
        if (rts == null)
            return false;
        EndpointID myEndpointID = EndpointFactory.getMyEndpointID();
        // Every endpoint other than me whose control message says active is added as a participant
        // of the new session.
        getAllActiveMessages(conversationID).stream().filter(Message::isRTSControl).map(Message::extractRTSControl)
                .filter(control -> control != null && RTSControlCommand.active.equals(control.rtsControlCommand) && !myEndpointID.equals(control.endpointID))
                .forEach(control -> rts.queueEvent(RTSEventContainer.addParticipant(control.endpointID)));
        return true;
    }

    private static RTS beginRTS(ConversationID conversationID, RTSControl rtsControl)
    {
        // The check and the insert happen under one lock, so two callers cannot both create
        // control and data messages for the same conversation.
        synchronized (REAL_TIME_SESSIONS)
        {
            if (!isConversation(conversationID) || REAL_TIME_SESSIONS.containsKey(conversationID))
                return null;
            // Creates one control message carrying the given control and one data message with an
            // empty RTS data body; the session keeps both IDs.
            Message control = MessageFactory.createMessage(conversationID, new HyperContent(rtsControl), MessageType.rtsControl, false, null);
            Message data = MessageFactory.createMessage(conversationID, new HyperContent(BodyPart.MIME_TYPE_RTS_DATA, new byte[0]), MessageType.rtsData, false, null);
            RTS rts = new RTS(conversationID, control.getMessageID(), data.getMessageID());
            REAL_TIME_SESSIONS.put(conversationID, rts);
            rts.begin();
            return rts;
        }
    }

    private static boolean queueRTSEvent(ConversationID conversationID, RTSEventContainer container)
    {
        RTS rts = REAL_TIME_SESSIONS.get(conversationID);
        if (rts == null)
            return false;
        rts.queueEvent(container);
        return true;
    }

    public static boolean leaveRTS(ConversationID conversationID) { return queueRTSEvent(conversationID, RTSEventContainer.leave()); }

    public static boolean parkRTS(ConversationID conversationID) { return queueRTSEvent(conversationID, RTSEventContainer.park()); }

    public static boolean resumeRTS(ConversationID conversationID) { return queueRTSEvent(conversationID, RTSEventContainer.resume()); }

    public static boolean rejectRTS(ConversationID conversationID, RTSRejectReason reason)
    {
        RTS rts = REAL_TIME_SESSIONS.get(conversationID);
        // An existing session has its control message rewritten to a rejection, as a local change.
        if (rts != null)
            MessageFactory.handlePutHyperContent(rts.controlMessageID, new HyperContent(RTSControl.reject(reason)), now(), true);
        else    // an invitee who never accepted rejects with a session of its own, whose control message says so
            rts = beginRTS(conversationID, RTSControl.reject(reason));
        // False only when no session existed and none could be started, for example because the
        // conversation is not held.
        if (rts == null)
            return false;
        rts.queueEvent(RTSEventContainer.reject());
        return true;
    }

    public static List<EndpointID> getParticipants(ConversationID conversationID)
    {
        RTS rts = REAL_TIME_SESSIONS.get(conversationID);
        // Returns a copy of the participants, or an empty list when there is no session.
        return rts != null ? new ArrayList<>(rts.participants) : new ArrayList<>();
    }

    public static boolean sendRTSData(ConversationID conversationID, byte[] data) { return queueRTSEvent(conversationID, RTSEventContainer.sendData(data)); }

    public static boolean sendRTSAuxiliaryControlData(ConversationID conversationID, byte[] auxiliaryData) { return queueRTSEvent(conversationID, RTSEventContainer.auxiliaryData(auxiliaryData)); }

    static void saveRTS(ConversationID conversationID)
    {
        // A save is requested only while the session is still registered, so a purged session is
        // not written back.
        if (REAL_TIME_SESSIONS.containsKey(conversationID))
            rtsWriteBack.writeBack();
    }

    static void purgeRTS(ConversationID conversationID)
    {
        // A save is requested only when a session was actually removed.
        if (REAL_TIME_SESSIONS.remove(conversationID) != null)
            rtsWriteBack.writeBack();
    }

    //*********************************************************************************************************************
    // jumpgate and vault file system
    //*********************************************************************************************************************

    /**
     * Get the single conversation of a type that I own, create it when absent
     */
    private static Conversation getMySingleton(ConversationType conversationType)
    {
        // Finding and creating happen under one lock. createConversation puts the new conversation
        // into CACHE before it returns, so a second caller finds it instead of creating another.
        synchronized (SINGLETON_LOCK)
        {
            FederationID myFederationID = getMyFederationID();
            // Returns the first matching conversation in CACHE iteration order.
            for (Conversation conversation : CACHE.values())
            {
                if (conversationType.equals(conversation.getConversationType()) && conversation.isOwner(myFederationID))
                    return conversation;
            }
            // The new singleton takes its type's name as its title, with no parent and no image.
            return createConversation(conversationType.name(), null, null, conversationType);
        }
    }

    public static Conversation getMyJumpgateConversation() { return getMySingleton(ConversationType.jumpGate); }

    public static ConversationID getMyJumpgateConversationID() { return getMyJumpgateConversation().getConversationID(); }

    public static Conversation getVaultFileSystem() { return getMySingleton(ConversationType.vaultFileSystem); }

    public static ConversationID getVaultFileSystemID() { return getVaultFileSystem().getConversationID(); }

    public static VaultNode getRootVaultNode() { return getVaultFileSystem().getRoot(); }

    public static VaultNode getVaultNode(VaultNodeID vaultNodeID)
    {
        VaultNode root = getRootVaultNode();
        // Checks the root first, then searches all descendants, returning the first match or null.
        if (vaultNodeID.equals(root.getVaultNodeID()))
            return root;
        return root.getAllDescendants().stream().filter(vaultNode -> vaultNodeID.equals(vaultNode.getVaultNodeID())).findFirst().orElse(null);
    }

    private static VaultNode vaultChanged(VaultNode vaultNode, ConversationChangeEvent event)
    {
        // A null node commits nothing and queues no event. Otherwise the whole vault conversation
        // is committed and sent to its subscribers before the event is queued.
        if (vaultNode != null)
        {
            commitAndPropagate(getVaultFileSystem(), ChangeTarget.vaultNode);
            queueEvent(event);
        }
        return vaultNode;
    }

    public static VaultNode createVaultNode(String name, ConversationID conversationID)
    {
        return createVaultNode(getRootVaultNode(), name, conversationID);
    }

    public static VaultNode createVaultNode(VaultNode directory, String name, ConversationID conversationID)
    {
        // The vault conversation adds the node; a null result goes through vaultChanged without
        // effect.
        VaultNode vaultNode = getVaultFileSystem().addVaultNode(directory, name, conversationID);
        return vaultChanged(vaultNode, ConversationChangeEvent.vaultChanged(vaultNode, ChangeType.add));
    }

    public static void addVaultNode(VaultNode directory, VaultNode vaultNode)
    {
        VaultNode added = getVaultFileSystem().addVaultNode(directory, vaultNode);
        vaultChanged(added, ConversationChangeEvent.vaultChanged(added, ChangeType.add));
    }

    public static void removeVaultNode(VaultNode vaultNode)
    {
        if (getVaultFileSystem().removeVaultNode(vaultNode))
            vaultChanged(vaultNode, ConversationChangeEvent.vaultDeleted(vaultNode));
    }

    public static void removeVaultNodeRecursively(ConversationID conversationID)
    {
        VaultNode removed = getVaultFileSystem().removeVaultNodeRecursively(conversationID);
        vaultChanged(removed, ConversationChangeEvent.vaultDeleted(removed));
    }

    public static void renameVaultNode(VaultNode vaultNode, String toName)
    {
        if (getVaultFileSystem().renameVaultNode(vaultNode, toName))
            vaultChanged(vaultNode, ConversationChangeEvent.vaultChanged(vaultNode, ChangeType.update));
    }

    public static void moveVaultNode(VaultNode vaultNode, VaultNode toParent)
    {
        // The old parent is read before the move, so the moved event can name both parents.
        VaultNode fromParent = vaultNode.getParent();
        if (getVaultFileSystem().moveVaultNode(vaultNode, toParent))
            vaultChanged(vaultNode, ConversationChangeEvent.vaultMoved(vaultNode, fromParent, toParent));
    }
}
