package io.miviVia.endpoint;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.RemoteCommandResult;
import io.miviVia.common.WriteBack;
import io.miviVia.content.HyperContent;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONException;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageFactory;
import io.miviVia.networking.EventContainer;
import io.miviVia.networking.Navigator;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.networking.TransactionID;
import io.miviVia.networking.Transporter;
import io.miviVia.policy.DistributionPolicy;
import io.miviVia.policy.LifeCyclePolicy;
import io.miviVia.salutation.SalutationManager;
import io.miviVia.security.SecurityManager;
import io.miviVia.subscription.ApplicationType;
import io.miviVia.subscription.CurrencyType;
import io.miviVia.subscription.EndpointInformation;
import io.miviVia.subscription.FederationInformation;
import io.miviVia.subscription.SubscriptionManager;
import io.miviVia.subscription.TokenType;
import io.miviVia.subscription.WellKnownApplications;
import io.miviVia.tag.DotTagFactory;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagType;
import io.miviVia.thing.ActuatorCommandSpec;
import io.miviVia.thing.ActuatorType;
import io.miviVia.thing.SensorSpec;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;
import io.miviVia.utils.Utils;
import io.miviVia.vortex.agents.AutonomicSynchronizer;
import io.miviVia.vortex.agents.DecisionPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A central location for all data about all endpoints that we need to communicate with, at least once.
 */
public final class EndpointFactory 
{
    private static final Logger LOG = Logger.getLogger(EndpointFactory.class.getSimpleName());
    
    /**
     * Copy-on-write lists let the dispatch thread iterate while listeners are added or removed.
     */
    private static final CopyOnWriteArrayList<EndpointChangeListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<RemoteCommandListener> REMOTE_COMMAND_LISTENERS = new CopyOnWriteArrayList<>();
    private static final BlockingQueue<EndpointChangeEvent> EVENT_QUEUE = new LinkedBlockingQueue<>();
    static final ConcurrentMap<EndpointID, Endpoint> CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentMap<EndpointID, EndpointMetaData> META_DATA = new ConcurrentHashMap<>();
    private static FederationJournal FEDERATION_JOURNAL = new FederationJournal();
    private static boolean keepRunning = true;
    
    /**
     * Member lists are copy-on-write, so lookups can iterate them while members change. An emptied
     * list is removed from the map rather than kept.
     */
    private static final ConcurrentMap<FederationID, CopyOnWriteArrayList<EndpointID>> federationIDToMembers = new ConcurrentHashMap<>();
    /**
     * Keeps track of what member in a federation is active, sometimes this differs from the oldest member of the federation.
     */
    private static final ConcurrentMap<FederationID, ActiveMemberContainer> federationToActiveMember = new ConcurrentHashMap<>();
    private static final AtomicBoolean startMigration = new AtomicBoolean();
    /**
     * Reentrant, because handlePutEndpoint, queueEndpointToSave and getMyEndpoint nest inside each
     * other while holding it.
     */
    private static final ReentrantLock endpointLock = new ReentrantLock();
    private static final ReentrantLock metaDataLock = new ReentrantLock();
    
    /**
     * A single thread, used by the meta data WriteBack.
     */
    private static final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("EndpointFactory"));
    /**
     * Read once at class load; the endpoint type is not read again later.
     */
    private static final boolean I_AM_AN_MCP = EndpointType.mcp.equals(MiviVia.getEndpointType());
    private static volatile EndpointID myEndpointID;
    private static final CopyOnWriteArrayList<EndpointID> myThings = new CopyOnWriteArrayList<>();
    /**
     * 45 days, or 3,888,000,000 ms.
     */
    private static final long LAST_CONNECT_THRESHOLD = TimeUnit.DAYS.toMillis(45);
    private static final WriteBack metaDataWriteBack;
 
    static
    {
        //
        // populate cache
        //
        SecureFileSystem.getVirtualFiles("endpoints").forEach(EndpointFactory::readEndpoint);
        LOG.log(Level.FINE, "Loaded {0} endpoint objects into cache", CACHE.size());
        //
        // Figure out who I am to other endpoints
        //
        myEndpointID = SecurityManager.getInstance().getMyEndpointID();
        // SecurityManager can hold an ID whose endpoint did not load into CACHE. That ID is
        // dropped, so checkMyEndpoint creates a fresh endpoint on first use.
        if (myEndpointID != null)
        {
            Endpoint myEndpoint = CACHE.get(myEndpointID);
            if (myEndpoint == null)
            {
                LOG.log(Level.WARNING, "Database error in my endpoint object vault");
                myEndpointID = null;
            }
        }
        SecureFile secureFile = SecureFileSystem.getSecureFile("federationJournal");
        // An empty journal file leaves the fresh FederationJournal in place. A corrupt one is
        // deleted, and the fresh journal is kept.
        if (!secureFile.isEmpty())
        {
            try
            {
                FEDERATION_JOURNAL = FederationJournal.fromJSON(secureFile.getJSONObject());
            } catch (JSONException ex)
            {
                LOG.log(Level.WARNING, "Federation journal file is corrupt");
                secureFile.delete();
            }
        }
        // This runs after CACHE is loaded, because only IDs already in CACHE keep their meta data.
        // The write back created next must exist before the federation map is built. Adding a
        // human member runs getMetaData, which can create meta data and ask for it to be saved.
        restoreMetaData();
        //
        // create writeBack method (in static context)
        //
        metaDataWriteBack = new WriteBack(executorService, 50, 10, TimeUnit.SECONDS, 
                () -> 
                { 
                    // Each write back serialises the whole META_DATA map keyed by EndpointID
                    // string, so one save covers every endpoint changed since the last one.
                    long start = System.nanoTime();
                    SecureFile sf = SecureFileSystem.getSecureFile("endpointMetaData");
                    if (sf != null)
                    {
                        JSONObject map = new JSONObject();
                        META_DATA.forEach((key, value) -> map.put(key.toString(), value.toJSON()));
                        sf.putJSON(map);
                        sf.save();
                        LOG.log(Level.FINER, "Saved endpoint meta data in {0} ns", System.nanoTime() - start);
                    }
                });
        //
        // Setup FederationID to endpoint/member map
        //
        CACHE.forEach((endpointID, endpoint) -> { addToFederation(endpoint.getFederationID(), endpointID, 1); });
        ArrayList<EndpointID> slowZombies = new ArrayList<>();
        // This is the cutoff for the cleanup below: 45 days, or 3,888,000,000 ms, before now. An
        // endpoint last connected before it counts as dead.
        long deadEndpointAge = MiviVia.getSystemCurrentTimeMillis() - LAST_CONNECT_THRESHOLD;
        //
        // Figure out active endpoint for each federation from last communications and;
        // any endpoint that has not talked to us in a long time, that is also an old API should cleaned up
        //
        federationIDToMembers.forEach((federationID, endpointIDS) -> 
            { 
                long time = 0;
                Endpoint activeEndpoint = null;
                ArrayList<EndpointID> candidates = new ArrayList<>();
                EndpointID lastEndpointID = null;
                for (EndpointID endpointID : endpointIDS)
                {
                    Endpoint endpoint = CACHE.get(endpointID);
                    lastEndpointID = endpointID;
                    EndpointMetaData metaData = getMetaData(endpointID);
                    if (metaData != null)
                    {
                        // Example: received 1,000, sent 1,500 and lastChanged 1,200 give an
                        // activity of 1,500. The member with the largest value becomes active, and
                        // a tie keeps the earlier member.
                        long lastActivity = Math.max(Math.max(metaData.lastTimeIReceivedAPacket, metaData.lastTimeISentAPacket), endpoint.getLastChanged());
                        if (lastActivity > time)
                        {
                            time = lastActivity;
                            activeEndpoint = endpoint;
                        }
                        // Every member below API version 47000 that has meta data is quarantined
                        // here. Only those that have also been unconnected past the cutoff become
                        // deletion candidates.
                        if (endpoint.getApiVersion() < 47000L)
                        {
                            endpoint.setEndpointState(EndpointState.quarantine);
                            if (metaData.whenLastConnected < deadEndpointAge)
                            {
                                 candidates.add(endpointID);
                            }
                        }
                    }
                }
                if (endpointIDS.size() > 1 && !candidates.isEmpty()) // we do not age out single member endpoints, e.g. myself
                {
                    // When every member qualifies, one is spared: the most active one, or the last
                    // one iterated if none had any activity. Example: a federation of 3 stale
                    // members loses 2.
                    if (candidates.size() == endpointIDS.size()) // for some reason everyone is too old...
                    {
                        if (activeEndpoint != null)
                            candidates.remove(activeEndpoint.getEndpointID());
                        else
                            candidates.remove(lastEndpointID);
                    }
                    slowZombies.addAll(candidates);
                }
                // A container is stored even when no member had activity. It then holds a null
                // endpoint and time 0, and getActiveEndpoint falls back to the primary endpoint.
                federationToActiveMember.put(federationID, new ActiveMemberContainer(activeEndpoint, time)); 
            });
        //
        // delete all the old zombie endpoints
        //
        if (!slowZombies.isEmpty())
        {
            // The deletions run on a separate thread after 5 seconds rather than inside class
            // initialisation. Each one deletes files and purges other factories.
            new Thread( () ->
                        {
                            try
                            {
                                TimeUnit.SECONDS.sleep(5);
                                slowZombies.forEach(endpointID -> { handleDeleteEndpoint(endpointID, null, MiviVia.getSystemCurrentTimeMillis()); });
                                LOG.log(Level.INFO, "Deleted {0} slow zombies", slowZombies.size());
                            }
                            catch (InterruptedException e) {}
                        }
                , "Delete slow zombies").start();
        }
        //
        // create event dispatch thread
        // for dispatching EndpointChangeEvent events from static init onward
        //
        new Thread(() -> 
            {
                // shutdown clears keepRunning and then queues a shutdown event, so the blocking
                // take returns and the loop sees the flag.
                while (keepRunning)
                {
                    try
                    {
                        EndpointChangeEvent container = EVENT_QUEUE.take();
                        switch (container.eventType)
                        {
                            case changed ->
                            {
                                // Listeners run one after another on this thread. An exception in
                                // one is logged, and the rest still receive the event.
                                LISTENERS.forEach(listener -> 
                                {
                                    try
                                    {
                                        listener.endpointChanged(container.endpoint, container.changeType, container.changeTarget);
                                    }
                                    catch (Exception ex)
                                    {
                                        LOG.log(Level.SEVERE, "Exception while processing notifyChanged -> {0} : {1}", new Object[]{container, ex});
                                        ex.printStackTrace();
                                    }
                                });
                            }
                            case deleted ->
                            {
                                LISTENERS.forEach(listener -> 
                                {
                                    try
                                    {
                                        listener.endpointDeleted(container.endpoint, container.changeTarget);
                                    }
                                    catch (Exception ex)
                                    {
                                        LOG.log(Level.SEVERE, "Exception while processing notifyDeleted -> {0} : {1}", new Object[]{container, ex});
                                        ex.printStackTrace();
                                    }
                                });
                            }
                            case shutdown -> { LOG.log(Level.FINE, "Event dispatcher shut down"); }
                            case remoteCommand ->
                            {
                                boolean processed = false;
                                // The first listener that returns anything but notProcessed
                                // answers the command, and the search stops there. A listener that
                                // throws is skipped.
                                for (RemoteCommandListener listener : REMOTE_COMMAND_LISTENERS)
                                {
                                    try
                                    {
                                        RemoteCommandResult remoteCommandResult = listener.processRemoteCommand(container.commandLine);
                                        if (remoteCommandResult.resultCode != RemoteCommandResult.ResultCode.notProcessed)
                                        {
                                            Payload routedReply = Payload.remoteCommandReply(remoteCommandResult, container.transactionID);
                                            processed = true;
                                            Transporter.getInstance().sendToReplicator(routedReply, routedReply.toString());
                                            break;
                                        }
                                    }
                                    catch (Exception ex)
                                    {
                                        LOG.log(Level.SEVERE, "Fault processing remote command " + container.commandLine, ex);
                                    }
                                }
                                // Exactly one reply is sent per command. It is noCommandListener
                                // when no listener is registered, otherwise notProcessed when none
                                // accepted the command.
                                if (!processed)
                                {
                                    RemoteCommandResult remoteCommandResult = REMOTE_COMMAND_LISTENERS.isEmpty() ? RemoteCommandResult.noCommandListener() : RemoteCommandResult.notProcessed();
                                    Payload routedReply = Payload.remoteCommandReply(remoteCommandResult, container.transactionID);
                                    Transporter.getInstance().sendToReplicator(routedReply, routedReply.toString());
                                }
                            }
                        }
                    }
                    catch (InterruptedException ex)
                    {
                        // An interrupt is logged, and the loop continues while keepRunning is
                        // true.
                        LOG.log(Level.SEVERE, "Can not dispatch event", ex);
                    }
                }
                LOG.log(Level.INFO, "Exited Event Dispatch Thread");
            }, "Endpoint Event Dispatcher").start();
    }
    
    /**
     * A file whose payload holds no endpoint is deleted. A null payload is skipped, and its file
     * is kept.
     */
    static void readEndpoint(String virtualPathName)
    {
        Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPathName);
        if (payload != null)
        {
            Endpoint endpoint = payload.getEndpoint();
            if (endpoint != null)
                CACHE.put(endpoint.getEndpointID(), endpoint);
            else
            {
                LOG.log(Level.WARNING, "Deleting bad endpoint file '{'{0}'}'", virtualPathName);  // braces are escaped since Logger.log formats the message
                SecureFileSystem.deleteVirtualFile(virtualPathName);
            }
        }
    }
    
    private static void restoreMetaData()
    {
        // Entries for IDs not in CACHE are dropped, so meta data for endpoints that did not load
        // is not restored.
        SecureFile secureFile = SecureFileSystem.getSecureFile("endpointMetaData");
        if (!secureFile.isEmpty())
        {
            JSONObject map = secureFile.getJSONObject();
            map.keySet().forEach(key -> 
                {
                    EndpointID endpointID = EndpointID.fromString(key);
                    if (CACHE.containsKey(endpointID))
                    {
                        EndpointMetaData metaData = EndpointMetaData.fromJSON(map.getJSONObject(key));
                        metaData.setEndpointID(endpointID);
                        META_DATA.put(endpointID, metaData);
                    }
                    //
                    // otherwise ignore it
                    //
                });  
        }
    }
    
    private static void saveMetaData(EndpointID endpointID)
    {
        //
        // only save meta data if I am a human or thing
        //
        Endpoint myEndpoint = getMyEndpoint();
        if (myEndpoint.isHumanOrThing())
        {
            writeBackMetaData();
        }
    }
    
    private static void writeBackMetaData()
    {
        metaDataWriteBack.writeBack();
    }
    
    /**
     * This path must match the one built in doIHaveARelationshipWith and handleDeleteEndpoint.
     */
    private static String getEndpointVirtualPath(EndpointID endpointID)
    {
        return "endpoints" + File.separator + endpointID.getFileName();
    }
    
    private static void saveEndpoint(Endpoint endpoint)
    {
        if (endpoint != null)
        {
            EndpointID endpointID = endpoint.getEndpointID();
            long start = System.nanoTime();
            try
            {
                // The database version goes up only when the file save succeeds.
                if (SecureFileSystem.savePayloadToVirtualFile(Payload.putEndpoint(endpoint), getEndpointVirtualPath(endpointID)))
                {
                    LOG.log(Level.FINER, "Saved endpoint {0} in {1} ns", new Object[] { endpointID, System.nanoTime() - start });
                    AutonomicSynchronizer.getInstance().incrementMyDatabaseVersion();
                }
            }
            catch (JSONException ex)
            {
                LOG.log(Level.WARNING, "Failed to save endpoint", ex);
            }
        }
    }
    
    /**
     * Add a listener to receive remote commands
     * @param listener The RemoteCommandListener to add
     */
    public static void addRemoteCommandListener(RemoteCommandListener listener) { REMOTE_COMMAND_LISTENERS.addIfAbsent(listener); }
    
    /**
     * Removes a remote command listener
     * @param listener the RemoteCommandListener to remove
     */
    public static void removeRemoteCommandListener(RemoteCommandListener listener) { REMOTE_COMMAND_LISTENERS.remove(listener); }
    
    /**
     * Handles a remote command
     * @param commandLine the command line sent to this endpoint to run
     * @param transactionID the transaction to be placed in the reply
     */
    public static void handleRemoteCommand(String commandLine, TransactionID transactionID) { queueEvent(EndpointChangeEvent.remoteCommand(commandLine, transactionID)); }
    
    /**
     * This sends a message to an endpoint to execute remote commands and waits for the result.
     * @param emailAddress This must be an emailAddress with a single endpoint bound to it
     * @param timeToWait how long to wait for the reply
     * @param commandLine The command line to send to the remote endpoint
     * @return the result of the remote command
     */
    public static RemoteCommandResult sendRemoteCommand(String emailAddress, long timeToWait, String commandLine)
    {
        // Only an MCP may send; any other endpoint gets an exception rather than a result code.
        if (!getMyEndpoint().isMCP())
            throw new MiviViaException("Must be an MCP to send a remote command");
        //
        // send it only if we know what endpoint it is being sent to;
        // otherwise punt if there is no subscription information for this federation
        //
        FederationInformation federationInformation = SubscriptionManager.getInstance().findFederationInformation(emailAddress, false);  
        if (federationInformation == null)
        {
            return RemoteCommandResult.unknownFederation();
        } 
        // The address must resolve to exactly one endpoint, otherwise the target would be
        // ambiguous.
        if (federationInformation.endpointIDs.size() != 1)
        {
            return RemoteCommandResult.wrongNumberOfEndpoints();
        }
        EndpointID endpointID = federationInformation.endpointIDs.get(0);
        EndpointInformation endpointInformation = SubscriptionManager.getInstance().getEndpointInformation(endpointID);
        if (endpointInformation == null)
        {
            return RemoteCommandResult.endpointUnknown();
        }
        else if (!endpointInformation.isConnected())
        {
            return RemoteCommandResult.endpointNotConnected();
        }
        //
        // good to send the command
        //
        Payload payload = Payload.remoteCommand(endpointID, commandLine);
        // The semaphore starts with zero permits, so acquire blocks until ack or nak releases one.
        // timeToWait goes to sendRequest; the acquire itself has no timeout.
        Semaphore semaphore = new Semaphore(0);
        // One result object is filled in by adoptValues from the reply handler, because the
        // anonymous class can only capture effectively final locals.
        RemoteCommandResult remoteCommandResult = RemoteCommandResult.notProcessed(); 
        try
        {
            if (Transporter.getInstance().sendRequest(endpointInformation.nextHopID, payload, timeToWait, 
                                            new ReplyHandler()
                                            {
                                                @Override
                                                public void ack(Payload payload)
                                                {
                                                    remoteCommandResult.adoptValues(payload.getRemoteCommandResult());
                                                    semaphore.release();
                                                }
                                                @Override
                                                public void nak()
                                                {
                                                    remoteCommandResult.adoptValues(RemoteCommandResult.nak());
                                                    semaphore.release();
                                                }
                                            }))
            {
                try {semaphore.acquire();} catch(Exception e) {}
            }
            else
            {
                // A refused send returns at once, without waiting.
                return RemoteCommandResult.unableToSendRequest();
            }
        }
        catch (Exception ex)
        {
            // Any exception while sending becomes a malformedCommand result carrying the exception
            // message.
            remoteCommandResult.adoptValues(RemoteCommandResult.malformedCommand(ex.getMessage()));
        }
        return remoteCommandResult;
    }
    
    /**
     * Read the FederationJournal, sometimes used for reporting, etc.
     * @return a copy of the FederationJournal
     */
    public static FederationJournal getFederationJournal()
    {
        return FEDERATION_JOURNAL.createCopy();
    }
         
    /**
     * Get my FederationID
     * @return my federationID
     */
    public static FederationID getMyFederationID() 
    { 
        return getMyEndpoint().getFederationID(); 
    }
    
    /**
     * The FederationID of any EndpointID
     * @param endpointID the endpoint who's FederationID we are looking for
     * @return The FederationID for the requested endpointID, returns null if we know nothing about it.
     */
    public static FederationID getFederationID(EndpointID endpointID) 
    { 
        Endpoint endpoint = getEndpoint(endpointID); 
        if (endpoint != null)
            return endpoint.getFederationID(); 
        return null;
    }
    
    /**
     * Move my endpoint into the specified federation
     * @param federationID the federation to join
     */
    public static void joinFederation(FederationID federationID)
    {
        Endpoint myEndpoint = getMyEndpoint();
        FederationID oldFederationID = myEndpoint.getFederationID();
        // Nothing happens unless the federation ID actually changes.
        if (myEndpoint.setFederationID(federationID))
        {
            Endpoint primaryMemberOfFederation = getPrimaryEndpoint(federationID);
            removeFromFederation(oldFederationID, myEndpoint);
            long when = MiviVia.getSystemCurrentTimeMillis();
            //
            // remove all my public tags
            //
            myEndpoint.getPublicTags().forEach(tag -> { myEndpoint.deletePublicTag(tag, when); });
            //
            // update my endpoint with the primary membership, if possible
            //
            if (primaryMemberOfFederation != null)
            {
                // saveChanges is false because handlePutEndpoint below saves and broadcasts my
                // endpoint once.
                adoptCounterPartyIdentity(primaryMemberOfFederation, myEndpoint, false);
            }
            // State tied to the old federation is dropped: database version, salutations,
            // conversations, recovery file, journal and outcasts.
            AutonomicSynchronizer.getInstance().resetMyDatabaseVersion();
            SalutationManager.getInstance().purgeCache(oldFederationID);
            ConversationFactory.purgeConversations();
            SecurityManager.getInstance().purgeRecoveryFile();
            SecurityManager.getInstance().setExpectRecoveryPassword(false);
            //
            // clear the federation journal
            //
            if (FEDERATION_JOURNAL.purgeJournal())
            {
                writeBackFederationJournal();
                LOG.log(Level.FINE, "Cleared federation journal");
            }
            MessageFactory.clearOutcasts();
            //
            // add myself to the federation, update cache, and queue persistence
            //
            addToFederation(federationID, myEndpoint.getEndpointID(), MiviVia.getSystemCurrentTimeMillis());
            handlePutEndpoint(myEndpoint);
            LOG.log(Level.FINE, "Added my endpoint to federation {0}", federationID);
            if (Transporter.getInstance().isReplicatorConnected())
            {
                if (myEndpoint.isHumanOrThing())
                {
                    AutonomicSynchronizer.getInstance().synchronizeCommunities();
                }
            }
        }
    }
        
    /**
     * Get all EndpointIDs that are members of the specified FederationID
     * @param federationID the FederationID that is being queried
     * @return All EndpointIDs that are members of the specified federation
     */
    public static List<EndpointID> getFederationMemberIDs(FederationID federationID)
    {
        List<EndpointID> members = federationIDToMembers.get(federationID);
        if (members != null)
            return new ArrayList<>(members);
        return new ArrayList<>();
    }
    
    /**
     * Get all EndpointIDs, except mine, that are members of the specified federation
     * @param federationID the federation
     * @return the other members in this federation
     */
    public static List<EndpointID> getAllOtherFederationMemberIDs(FederationID federationID)
    {
        List<EndpointID> members = federationIDToMembers.get(federationID);
        if (members != null)
        {
            List<EndpointID> result = new ArrayList<>(members);
            // The copy is edited, never the shared member list.
            result.remove(myEndpointID);
            return result;
        }
        return new ArrayList<>();
    }
    
    /**
     * get all other federation members I have knowledge of
     * @return all federation member IDs that exist (except mine)
     */
    public static List<EndpointID> getMyOtherFederationMemberIDs()
    {
        return getAllOtherFederationMemberIDs(getMyFederationID());
    }
    
    /**
     * Get all federation member endpoints I have knowledge of (except mine)
     * @return a list of federation members, exclusive of me
     */
    public static List<Endpoint> getMyOtherFederationMembers()
    {
        List<Endpoint> result = getMyFederationMembers();
        // Removal relies on Endpoint equality with my cached endpoint.
        result.remove(getMyEndpoint());
        return result;
    }
    
    public static List<Endpoint> getMyFederationMembers()
    {
        return getFederationMembers(getMyFederationID());
    }
    
    /**
     * Get all Endpoint instances that are members of the specified FederationID
     * @param federationID the federation that is being queried
     * @return the endpoints of the specified federation
     */
    public static List<Endpoint> getFederationMembers(FederationID federationID)
    {
        List<EndpointID> list = federationIDToMembers.get(federationID);
        if (list != null)
        {
            List<Endpoint> members = new ArrayList<>();
            list.forEach(endpointID -> 
                            {
                                Endpoint endpoint = getEndpoint(endpointID);
                                if (endpoint != null)
                                    members.add(endpoint);
                                //
                                // otherwise ignore it
                                //
                            });
            return members;
        }
        return new ArrayList<>();
    }
        
    /**
     * Determine whether or not anEndpoint is a member of a federation
     * @param endpointID who wants to check
     * @param federationID the federation to check
     * @return true if the EndpointID is a member of FederationID
     */
    public static boolean isMemberOfFederation(EndpointID endpointID, FederationID federationID)
    {
        List<EndpointID> members = getFederationMemberIDs(federationID);
        return members.contains(endpointID);
    }
     
    /**
     * Add a tag to the federation associated with fromID
     * @param tag the tag to add
     * @param federationID the federation to add it to
     * @param when the time in epoch millis when the modification happened
     * @param iAddedThis true if I added this tag
     */
    public static void handleAddTag(Tag tag, FederationID federationID, long when, boolean iAddedThis)
    {
        if (TagType.dot.equals(tag.tagType))
        {
            // Dot tags are held by DotTagFactory rather than on the endpoints. Listeners and peers
            // are told only when it reports a change.
            if (DotTagFactory.addDotTag(federationID, tag, when))
            {
                EndpointFactory.getFederationMembers(federationID).forEach(endpoint -> {queueEvent(EndpointChangeEvent.changed(endpoint, ChangeType.update, ChangeTarget.tag));});
                if (iAddedThis)
                {
                    // Dot tags are sent only to my own federation, while public tags below go to
                    // every known federation.
                    Transporter.getInstance().sendToFederation(getMyFederationID(), Payload.addTag(federationID, tag, when));
                    ConversationFactory.addTagBasedSubscriptions(federationID, tag, when);
                    // MCPs do not raise the database version for tag changes.
                    if (!I_AM_AN_MCP)
                        AutonomicSynchronizer.getInstance().incrementMyDatabaseVersion();
                }
            }
        }
        else // it is a public tag
        {
            getFederationMembers(federationID).forEach(endpoint -> 
                    {
                        //
                        // well known application star tags only go to endpoints of that application type
                        //
                        if (tag.isStarTag() && WellKnownApplications.tagIDToApplicationType.containsKey(tag.tagID))
                        {
                            // A well-known star tag is added only to members of the matching
                            // application type; other members never receive it.
                            if (endpoint.getApplicationType().equals(WellKnownApplications.tagIDToApplicationType.get(tag.tagID)) && endpoint.addPublicTag(tag, when))
                            {
                                queueEndpointToSave(endpoint);
                                queueEvent(EndpointChangeEvent.changed(endpoint, ChangeType.update, ChangeTarget.tag));
                            }
                        }
                        else if (endpoint.addPublicTag(tag, when))
                        {
                            queueEndpointToSave(endpoint);
                            queueEvent(EndpointChangeEvent.changed(endpoint, ChangeType.update, ChangeTarget.tag));
                        }
                    });
            if (iAddedThis)
            {
                Transporter.getInstance().sendToFederation(getAllFederationIDs(), Payload.addTag(federationID, tag, when));
                ConversationFactory.addTagBasedSubscriptions(federationID, tag, when);
                if (!I_AM_AN_MCP)
                    AutonomicSynchronizer.getInstance().incrementMyDatabaseVersion();
                // creating a star tag consumes a token
                if (TagType.star.equals(tag.tagType))
                {
                    SubscriptionManager.getInstance().consumeTokens(Collections.singletonMap(TokenType.starTagCreated, 1D));
                }
            }
        }
    }

    /**
     * Delete a tag from the FederationID associated with fromID
     * @param tag the tag to delete
     * @param federationID the federation that has the tag to delete
     * @param when the time in epoch millis when the modification happened
     * @param iDeletedThis true if I originated the delete sequence
     * @param removeSubscriptions true if we allow endpoints to remove dot tags with subscriptions
     */
    public static void handleDeleteTag(Tag tag, FederationID federationID, long when, boolean iDeletedThis, boolean removeSubscriptions)
    {
        if (TagType.dot.equals(tag.tagType))
        {
            if (DotTagFactory.deleteDotTag(federationID, tag, when))
            {
                getFederationMembers(federationID).forEach(endpoint -> {queueEvent(EndpointChangeEvent.deleted(endpoint, ChangeTarget.tag));});
                if (iDeletedThis)
                {
                    Transporter.getInstance().sendToFederation(getMyFederationID(), Payload.deleteTag(federationID, tag, when));
                    // With removeSubscriptions false the tag is removed, but its tag-based
                    // subscriptions stay.
                    if (removeSubscriptions)
                    {
                        ConversationFactory.removeTagBasedSubscriptions(federationID, tag, when);
                    }
                    if (!I_AM_AN_MCP)
                        AutonomicSynchronizer.getInstance().incrementMyDatabaseVersion();
                }
            }
        }
        else // it is a public tag
        {
            getFederationMembers(federationID).forEach(endpoint -> 
                {
                    // Only members that actually had the tag are saved and announced.
                    if (endpoint.deletePublicTag(tag, when))
                    {
                        queueEndpointToSave(endpoint);
                        queueEvent(EndpointChangeEvent.deleted(endpoint, ChangeTarget.tag));
                    }
                });
            if (iDeletedThis)
            {
                Transporter.getInstance().sendToFederation(getAllFederationIDs(), Payload.deleteTag(federationID, tag, when));
                if (removeSubscriptions)
                {
                    ConversationFactory.removeTagBasedSubscriptions(federationID, tag, when);
                }
                if (!I_AM_AN_MCP)
                    AutonomicSynchronizer.getInstance().incrementMyDatabaseVersion();
            }
        }
    }
    
    /**
     * Test the validity of a * Tag by checking its signature
     * @param tag The * tag to check
     * @param counterPartyFederationID who sent it to us
     * @return true if the * tag has been properly been signed
     */
    public static boolean isStarTagValid(Tag tag, FederationID counterPartyFederationID)
    {
        // The signing data is built with the counterparty federation ID, so the check is tied to
        // that federation.
        return SecurityManager.getInstance().isStarTagValid(tag, tag.getSigningData(counterPartyFederationID));
    }
    
    /**
     * Get a copy of the public tags for the counter party, taken from the primary member
     * @param counterPartyFederationID the federation to query
     * @return all the public tags for the specified federation.
     */
    public static List<Tag> getPublicTags(FederationID counterPartyFederationID)
    {
        // Tags come from the oldest member only. An unknown federation gives an immutable empty
        // list.
        Endpoint primaryEndpoint = getPrimaryEndpoint(counterPartyFederationID);
        if (primaryEndpoint != null)
            return primaryEndpoint.getPublicTags();
        return Collections.emptyList();
    }
    
    /**
     * Get a copy of the dot tags for the counter party, taken from the primary member
     * @param counterPartyFederationID the federation to query
     * @return all the dot tags for the specified federation.
     */
    public static List<Tag> getDotTags(FederationID counterPartyFederationID)
    {
        Endpoint primaryEndpoint = getPrimaryEndpoint(counterPartyFederationID);
        if (primaryEndpoint != null)
            return primaryEndpoint.getDotTags();
        return Collections.emptyList();
    }
    
    /**
     * Set the muting status of an endpoint
     * @param endpointID The endpoint to mute or unmute
     * @param state True to mute, false to unmute
     */
    public static void setEndpointMuted(EndpointID endpointID, boolean state)
    {
        Endpoint endpoint = getEndpoint(endpointID);
        if (endpoint != null)
        {
            // META_DATA.get is used here rather than getMetaData. An endpoint with no meta data
            // entry yet is therefore left unmuted, and no entry is created for it.
            EndpointMetaData metaData = META_DATA.get(endpointID);
            if (metaData != null && metaData.muted != state)
            {
                // A change writes meta data back and queues an event; setting the same value again
                // does nothing.
                metaData.muted = state;
                saveMetaData(endpointID);
                EVENT_QUEUE.offer(EndpointChangeEvent.changed(endpoint, ChangeType.update,ChangeTarget.metaData));
            }
        }
    }
    
    /**
     * update meta data that pertains to entire federations
     * @param federationID The federation that is being updated (all members)
     * @param state true to mute the federation, false to unmute the federation
     */
    public static void setFederationMuted(FederationID federationID, boolean state)
    {
        getFederationMemberIDs(federationID).forEach(endpointID ->
                {
                    setEndpointMuted(endpointID, state);
                });
    }
    
    /**
     * Who's muted and who's not
     * @param endpointID the endpoint to query
     * @return true if muted, false if not
     */
    public static boolean isEndpointMuted(EndpointID endpointID)
    {
        EndpointMetaData metaData = META_DATA.get(endpointID);
        if (metaData != null)
            return metaData.muted;
        // Unknown endpoints count as not muted.
        return false;
    }

    /**
     * Gets the connection decision policy
     * @return the current connection policy
     */
    public static DecisionPolicy getConnectionDecisionPolicy() { return getMyMetaData().getConnectionDecisionPolicy(); }
    
    /**
     * Set my connection decision policy
     * @param policy The connection policy to set
     */
    public static void setConnectionDecisionPolicy(DecisionPolicy policy)
    {
        EndpointMetaData metaData = getMyMetaData();
        // The policy is saved and announced only when it differs from the current one.
        if (!metaData.connectionDecisionPolicy.equals(policy))
        {
            metaData.connectionDecisionPolicy = policy;
            saveMetaData(getMyEndpointID());
            EVENT_QUEUE.offer(EndpointChangeEvent.changed(getMyEndpoint(), ChangeType.update,ChangeTarget.metaData));
        }
    }
    
    /**
     * Get the conversation decision policy
     * @return The current conversation decision policy
     */
    public static DecisionPolicy getConversationDecisionPolicy() 
    { 
        return getMyMetaData().conversationDecisionPolicy; 
    }
    
    /**
     * Set my conversation policy
     * @param policy the policy to set
     */
    public static void setConversationDecisionPolicy(DecisionPolicy policy)
    {
        EndpointMetaData metaData = getMyMetaData();
        if (!metaData.conversationDecisionPolicy.equals(policy))
        {
            metaData.conversationDecisionPolicy = policy;
            saveMetaData(getMyEndpointID());
            EVENT_QUEUE.offer(EndpointChangeEvent.changed(getMyEndpoint(), ChangeType.update,ChangeTarget.metaData));
        }
    }
    
    /**
     *  get my metaData
     * @return Any meta data that this node stores and generates
     */
    public static EndpointMetaData getMyMetaData()
    {
        return getMetaData(myEndpointID);
    }
    
    /**
     * get the metaData of an endpoint, creating it if the endpoint is known
     * @param endpointID the ID of the endpoint to query
     * @return the meta data for the specified endpointID, or null if unknown
     */
    public static EndpointMetaData getMetaData(EndpointID endpointID)
    {
        // Meta data is created on first access for any cached endpoint. For an unknown ID a
        // warning is logged and null is returned, so callers must check.
        if (!META_DATA.containsKey(endpointID))
        {
            Endpoint endpoint = getEndpoint(endpointID);
            if (endpoint != null)
                updateMetaData(endpoint);
            else
            {
                LOG.log(Level.WARNING, "Unknown endpoint ID {0} in getMetaData", endpointID);
            }
        }
        return META_DATA.get(endpointID);
    }
    
    /**
     * Increment the messages sent counter of every member of the specified federations
     * @param federationIDs The federations to whom we have delivered a published message
     */
    public static void incrementTotalMessagesSent(List<FederationID> federationIDs)
    {
        // This goes through getMetaData, so counting can create meta data entries for members that
        // had none.
        federationIDs.forEach(federationID -> getFederationMemberIDs(federationID).forEach(endpointID ->
                {
                    EndpointMetaData metaData = getMetaData(endpointID);
                    if (metaData != null)
                        metaData.incrementTotalMessagesSent();
                }));
    }
    
    /**
     * Increment the messages received counter of every member of the specified federation
     * @param federationID The federation that sent me this message
     * @param howMany The amount to add to the counter
     */
    public static void incrementTotalMessagesReceivedBy(FederationID federationID, long howMany)
    {
        getFederationMemberIDs(federationID).forEach(endpointID ->
        {
            EndpointMetaData metaData = getMetaData(endpointID);
            if (metaData != null)
                metaData.incrementTotalMessagesReceivedBy(howMany);
        });
    }
      
    /**
     * Save the meta data and notify listeners, only for humans or things
     * @param metaData the meta data that changed
     */
    static void updateMetaData(EndpointMetaData metaData)
    {
        // Only humans and things trigger a save and an event; changes for other types stay in
        // memory.
        Endpoint endpoint = getEndpoint(metaData.counterPartyID);
        if (endpoint != null && endpoint.isHumanOrThing())
        {
            saveMetaData(metaData.counterPartyID);
            EVENT_QUEUE.offer(EndpointChangeEvent.changed(endpoint, ChangeType.update,ChangeTarget.metaData)); 
        }
    }
    
    public static void updateMetaData(List<FederationID> federationIDs)
    {
        // This resolves to the FederationID overload, which then calls the EndpointID overload for
        // each member.
        federationIDs.forEach(EndpointFactory::updateMetaData);
    }
    
    public static void updateMetaData(FederationID federationID)
    {
        getFederationMemberIDs(federationID).forEach(EndpointFactory::updateMetaData);
    }
    
    public static void updateMetaData(EndpointID endpointID)
    {
        Endpoint endpoint = getEndpoint(endpointID);
        if (endpoint != null)
            updateMetaData(endpoint);
    }
    
    public static void updateMetaData(Endpoint endpoint)
    {
        // A new entry or a changed conversation count counts as a change.
        boolean changed = false;
        EndpointID endpointID = endpoint.getEndpointID();
        EndpointMetaData metaData = META_DATA.get(endpointID);
        if (metaData == null)
        {
            metaData = new EndpointMetaData();
            metaData.setEndpointID(endpointID);
            META_DATA.put(endpointID, metaData);
            changed = true;
        }
        //
        // count number of conversations where endpoint is a subscriber
        //
        long totalConversations = 0;
        FederationID federationID = endpoint.getFederationID();
        // Counting scans every conversation, so the cost grows with the number of conversations.
        for (ConversationID conversationID : ConversationFactory.getAllConversationIDs())
        {
            if (ConversationFactory.isSubscriber(conversationID, federationID))
                totalConversations++;
        }
        if (metaData.totalConversations != totalConversations)
        {
            metaData.totalConversations = totalConversations;
            changed = true;
        }
        if (changed && endpoint.isHumanOrThing())
        {
            saveMetaData(endpointID);
            EVENT_QUEUE.offer(EndpointChangeEvent.changed(endpoint, ChangeType.update,ChangeTarget.metaData));
        }
        //
        // track the most recently active member of the federation
        //
        long lastActivity = Math.max(metaData.lastTimeIReceivedAMessage, metaData.lastTimeISentAMessage);
        // This uses message timestamps, whereas startup and determineActiveMemberOfFederation use
        // packet times and lastChanged; both write the same container. Only a strictly later time
        // replaces the current active member.
        ActiveMemberContainer container = federationToActiveMember.computeIfAbsent(endpoint.getFederationID(), k -> new ActiveMemberContainer());
        if (lastActivity > container.time)
        {
            container.endpoint = endpoint;
            container.time = lastActivity;
            EVENT_QUEUE.offer(EndpointChangeEvent.changed(endpoint, ChangeType.update,ChangeTarget.activeFederationMember));
        }
    }
    
    public static void startup()
    {
        LOG.log(Level.FINE, "Startup");
    }
    
    public static void shutdown()
    {
        // Guarded so a second call does nothing.
        if (keepRunning)
        {
            LOG.log(Level.INFO, "Shutdown");
            keepRunning = false;
            metaDataWriteBack.shutdown();
            // Pending events are discarded so that the shutdown event is taken next, and the
            // dispatcher exits after taking it.
            EVENT_QUEUE.clear();
            EVENT_QUEUE.offer(EndpointChangeEvent.shutdown());
        }
    }
    
    /**
     * get a federation outcast map
     * @return the outcast federations map from the federation journal
     */
    public static Map<FederationID, Long> getOutcasts()
    {
        return FEDERATION_JOURNAL.getOutcastedFederationsMap();
    }
    
    public static boolean isOutcast(FederationID federationID)
    {
        return FEDERATION_JOURNAL.isOutcast(federationID);
    }
    
    public static boolean isOutcast(EndpointID endpointID)
    {
        return FEDERATION_JOURNAL.isOutcast(endpointID);
    }
  
    /**
     * Move a federation to the outcast journal
     * This means I deleted someone from my personal relationship world
     * @param federationID who to add
     * @param when when it was added
     */
    public static void outcastFederation(FederationID federationID, long when)
    {
        FederationID myFederationID = getMyFederationID();
        // Outcasting my own federation is refused.
        if (myFederationID.equals(federationID))
            throw new MiviViaException("Not allowed to outcast your own federation");
        Endpoint endpoint = getPrimaryEndpoint(federationID);
        // A federation with no known primary endpoint can still be outcast; a known one that is
        // not a human or thing cannot.
        if (endpoint != null && !endpoint.isHumanOrThing())
            throw new MiviViaException("You can only outcast humans or things");
        if (FEDERATION_JOURNAL.outcast(federationID, when))
        {
            LOG.log(Level.FINE, "Outcasted federation {0}", federationID);
            writeBackFederationJournal();
        }
    }
    
    /**
     * remove a federation from the outcast journal
     * @param federationID who to remove
     * @param when when it was removed
     */
    public static void removeOutcast(FederationID federationID, long when)
    {
        // A revoke is attempted only for federations that are currently outcast.
        if (isOutcast(federationID))
        {
            if (FEDERATION_JOURNAL.revoke(federationID, when))
                writeBackFederationJournal();
        }
    }
    
    /**
     * Get the field for total outcasted
     * @return The total number of outcasted federations I am maintaining
     */
    public static long getTotalOutcasted()
    {
        return FEDERATION_JOURNAL.getTotalOutcasted();
    }
    
    /**
     * Add a federation to the associated journal
     * @param federationID who to add
     * @param when when it was added
     */
    public static void associateWithFederation(FederationID federationID, long when)
    {
        if (FEDERATION_JOURNAL.associate(federationID, when ))
        {
            LOG.log(Level.FINE, "Associated with federation {0}", federationID);
            writeBackFederationJournal();
        }
        else
        {
            LOG.log(Level.FINE, "Ignoring associated with federation {0}", federationID);
        }
    }
    
    /**
     * Save the Federation Journal to flash
     * DO NOT let more than one execution of this run at a time
     * else corruption will ensue.
     */
    private static synchronized void writeBackFederationJournal()
    {
        // Only humans and things persist the journal; other endpoint types keep it in memory only.
        if (getMyEndpoint().isHumanOrThing()) // if I am a human or thing
        {
            SecureFile secureFile = SecureFileSystem.createSecureFile("federationJournal");
            secureFile.putJSON(FEDERATION_JOURNAL.toJSON());
            secureFile.save();
        }
        else
        {
            LOG.log(Level.FINEST, "Ignoring federation journal writeBack");
        }
    }
    
    /**
     * Add an EndpointChangeListener, events are delivered on the event dispatch thread
     * @param listener The endpoint changed listener to add
     */
    public static void addEndpointChangeListener(EndpointChangeListener listener) { LISTENERS.addIfAbsent(listener); }
    
    /**
     * Remove an EndpointChangeListener from the listener list
     * @param listener the endpoint changed listener to remove
     */
    public static void removeEndpointChangeListener(EndpointChangeListener listener) { LISTENERS.remove(listener); }
    
    /**
     * Queue an endpoint change event
     * @param container the event to queue
     */
    public static void queueEvent(EndpointChangeEvent container) 
    { 
        // When an offer fails, the whole queue is cleared, dropping all pending events and not
        // only the new one.
        if (!EVENT_QUEUE.offer(container))
        {
            LOG.log(Level.WARNING, "Event queue is full");
            EVENT_QUEUE.clear();
        }
    }
    
    /**
     * Notify my counter parties that I am being zeroized, then clear the endpoint cache
     */
    public static void zeroize()
    {
        Transporter transporter = Transporter.getInstance();
        Payload payload = Payload.zeroize(getMyEndpointID());
        // Zeroizer mode is entered before any notice is sent.
        transporter.startZeroizerMode();
        //
        // notify every counter party that is not a replicator or MCP
        //
        List<EndpointID> counterPartyIDs = getAllOtherEndpointIDs();
        List<EndpointID> replicatorIDs = getReplicatorIDs();
        List<EndpointID> mcpIDs = getMCPIDs();
        // Replicators and MCPs are left out of the direct notices.
        counterPartyIDs.removeAll(replicatorIDs);
        counterPartyIDs.removeAll(mcpIDs);
        List<EndpointID> sentList = new ArrayList<>();
        if (!counterPartyIDs.isEmpty())
        {
            LOG.log(Level.FINE, "Notify {0} counter parties about zeroization", counterPartyIDs.size());
            counterPartyIDs.forEach(endpointID -> 
            {
                // Only counterparties with a client or server connection get a direct send. The
                // rest are left for the core request below.
                switch (transporter.getEndpointConnectionType(endpointID))
                {
                    case client, server ->
                    {
                        if (transporter.send(endpointID, payload)) // send it asynchronously
                        {
                            sentList.add(endpointID);
                            LOG.log(Level.FINE, "Send zeroize to {0}", endpointID);
                        }
                        else
                            LOG.log(Level.FINE, "Failed to send zeroize to {0}", endpointID);
                    }
                    default -> {}
                }
            });
        }
        else
            LOG.log(Level.FINE, "There are no counter parties to notify about zeroization");
        //
        // remove those we sent a packet to, and wait for the backlog to go to 0.
        //
        counterPartyIDs.removeAll(sentList);
        // The wait lasts at most 14 seconds (14,000 ms), checking once a second for the total
        // backlog to reach 0. If the backlog is still above 0, every directly sent counterparty is
        // treated as unreached and added back for the core request.
        long backlog = 0;
        if (!sentList.isEmpty())
        {
            long maximumTime = MiviVia.getSystemCurrentTimeMillis() + TimeUnit.SECONDS.toMillis(14);
            do
            {
                backlog = transporter.getTotalBacklog();
                if (backlog > 0)
                {
                    LOG.log(Level.FINE, "Endpoint zeroization backlog is {0}", backlog);
                    try { TimeUnit.SECONDS.sleep(1); } catch (InterruptedException e) {}
                }
            } while (backlog > 0 && MiviVia.getSystemCurrentTimeMillis() < maximumTime);
        }
        //
        // For any unactioned counter parties add them to the list
        //
        if (backlog > 0)
            counterPartyIDs.addAll(sentList);
        //
        // Route all other counterParties through Core node and wait for backlog to go to 0
        //
        if (!counterPartyIDs.isEmpty())
        {
            LOG.log(Level.FINE, "Need to ask core for zeroization assist");
            Payload zeroizationAssistRequest = Payload.zeroizationAssistRequest(myEndpointID, counterPartyIDs);
            if (!transporter.sendToReplicator(zeroizationAssistRequest, zeroizationAssistRequest.toString()))
            {
                LOG.log(Level.FINE, "Unable to send zeroization assist request to core");
            }
            else
            {
                // The replicator backlog is polled every 100 ms for at most 2 seconds, about 20
                // checks.
                long maximumTime = MiviVia.getSystemCurrentTimeMillis() + TimeUnit.SECONDS.toMillis(2);
                LOG.log(Level.FINE, "Sent zeroization assist request to core");
                while (transporter.getReplicatorBacklog() > 0 && MiviVia.getSystemCurrentTimeMillis() < maximumTime)
                {
                    LOG.log(Level.FINE, "Replicator backlog is {0}", transporter.getReplicatorBacklog());
                    try { TimeUnit.MILLISECONDS.sleep(100); } catch (InterruptedException e) {}
                }
            }
        }
        else
            LOG.log(Level.FINE, "Sent zeroization to every endpoint");
        // CACHE is cleared only at the end, because the counterparty lists above are built from
        // it.
        CACHE.clear();
    }
    
    /**
     * Handle the receipt of a zeroization packet from an endpoint/gateway.
     * Zeroize the endpoint by removing any persistent data relevant to that endpoint
     * @param sourceID who sent this zeroization request to us
     * @param endpointID which endpoint wants to be zeroized
     */
    public static void handleZeroize(EndpointID sourceID, EndpointID endpointID)
    {
        // A request naming me starts zeroization on its own thread, so this handler returns.
        if (myEndpointID.equals(endpointID))
        {
            new Thread(() -> { SecurityManager.getInstance().doZeroization(); }, "Zeroization Request").start();
        }
        else
        {
            Endpoint endpoint = CACHE.get(endpointID);
            // A missing or zeroizing endpoint is treated as a duplicate. handleDeleteEndpoint
            // removes the endpoint from CACHE, so later requests for it also land in the duplicate
            // branch.
            if (endpoint != null && !EndpointState.zeroizing.equals(endpoint.getEndpointState()))
            {
                //
                // avoids spinning around the sphere
                //
                LOG.log(Level.FINE, "Zeroizing artifacts from {0}", endpointID);
                //
                // delete the endpoint and its artifacts
                //
                handleDeleteEndpoint(endpointID, endpoint.getFederationID(), MiviVia.getSystemCurrentTimeMillis());
                //
                // Handle federation things...
                //
                if (endpoint.isHumanOrThing())
                {
                    // Journal removal applies only to humans and things.
                    if (FEDERATION_JOURNAL.deleteFederationMember(endpoint.getFederationID(), endpointID))
                    {
                        writeBackFederationJournal();
                        AutonomicSynchronizer.getInstance().incrementMyDatabaseVersion();
                    }
                }
                endpoint.setEndpointState(EndpointState.zeroizing);
                // Only a first-hand request is spread, and only one hop, to counterparties other
                // than replicators and MCPs. A gossiped request stops here, which keeps the notice
                // from circling.
                if (sourceID.equals(endpointID)) // it's a first source packet, spread it
                {
                    LOG.log(Level.FINE, "Zeroized {0} based on first hand knowledge", endpointID);
                    List<EndpointID> counterPartyIDs = getAllOtherEndpointIDs();
                    List<EndpointID> replicatorIDs = getReplicatorIDs();
                    List<EndpointID> mcpIDs = getMCPIDs();
                    counterPartyIDs.removeAll(replicatorIDs);
                    counterPartyIDs.removeAll(mcpIDs);
                    if (!counterPartyIDs.isEmpty())
                    {
                        LOG.log(Level.FINER, "Spreading zeroization request sourceID {0} to {1} other endpoints in my social network", 
                                    new Object[]{ endpointID, counterPartyIDs.size() });
                        Transporter.getInstance().send(counterPartyIDs, Payload.zeroize(endpointID));
                    }
                }
                else // gossip is not spread any further
                {
                    LOG.log(Level.FINE, "Zeroized {0} based on gossip sourceID {1}", new Object[]{ endpointID, sourceID });
                }
            }
            else
            {
                LOG.log(Level.FINE, "Received duplicate zeroization request for {0} sourceID {1}", new Object[]{ endpointID, sourceID });
            }
        }
    }
    
    /**
     * Check to see if federationID supports Wallet
     * @param federationID the federation wanting us to check
     * @return true if wallet payments are supported
     */
    public static boolean isSupportsPayments(FederationID federationID)
    {
        Endpoint endpoint = EndpointFactory.getPrimaryEndpoint(federationID);
        if (endpoint != null)
            return endpoint.isSupportsPayments();
        return false;
    }
    
    /**
     * Check whether my endpoint supports payments
     * @return true if wallet payments are supported
     */
    public static boolean isSupportsPayments()
    {
        return EndpointFactory.getMyEndpoint().isSupportsPayments();
    }
    
    /**
     * add this to the currency address map
     * @param currencyType what kind of currency
     * @param currencyAddress the currency address to attach
     */
    public static void addCurrency(CurrencyType currencyType, String currencyAddress)
    {
        Endpoint endpoint = getMyEndpoint();
        if (endpoint.addCurrencyType(currencyType, currencyAddress))
        {
            handlePutEndpoint(endpoint);
        }
    }
    
    /**
     * remove this currency from the address map (can only remove your own)
     * @param currencyType the currency to remove
     */
    public static void removeCurrency(CurrencyType currencyType)
    {
        Endpoint endpoint = getMyEndpoint();
        if (endpoint.removeCurrencyType(currencyType))
        {
            handlePutEndpoint(endpoint);
        }
    }
    
    /**
     * Get currency address
     * @param currencyType who are we trying to query
     * @return the address if found, else null
     */
    public static String getCurrencyAddress(CurrencyType currencyType)
    {
        return getMyEndpoint().getCurrencyAddress(currencyType);
    }
    
    /**
     * Get a currency address for a particular federation
     * @param federationID the federation 
     * @param currencyType the currency type to look for
     * @return the currency address found, else null
     */
    public static String getCurrencyAddress(FederationID federationID, CurrencyType currencyType)
    {
        Endpoint counterParty = getPrimaryEndpoint(federationID);
        if (counterParty != null)
            return counterParty.getCurrencyAddress(currencyType);
        return null;
    }
    
    /**
     * get a copy of the currencyType to address map
     * @return a new HashMap with the currency to address map
     */
    public static HashMap<CurrencyType, String> getCurrencyTypeToAddressMap()
    {
        return getMyEndpoint().getCurrencyTypeToAddressMap();
    }
    
    /**
     * get a copy of the currencyType to address map
     * @param federationID the federation to query
     * @return a new HashMap with the currency to address map of the current federationID, or an empty map if unknown
     */
    public static HashMap<CurrencyType, String> getCurrencyTypeToAddressMap(FederationID federationID)
    {
        Endpoint counterParty = getPrimaryEndpoint(federationID);
        if (counterParty != null)
            return counterParty.getCurrencyTypeToAddressMap();
        return new HashMap<>();
    }
    
    /**
     * Find the common currencies with another counter party
     * 
     * @param counterParty the counter party to compare
     * @return a Set of CurrencyTypes that we both have in common
     */
    public static Set<CurrencyType> getCommonCurrenciesWith(Endpoint counterParty)
    {
        return getMyEndpoint().getCommonCurrenciesWith(counterParty);
    }
    
    /**
     * return all EndpointIDs that are directories and I know about
     * @return A list of EndpointIDs that I know about that are directories
     */
    public static List<EndpointID> getDirectoryIDs()
    {
        List<EndpointID> result = new ArrayList<>();
        CACHE.values().forEach(endpoint -> { if (endpoint.isDirectory()) result.add(endpoint.getEndpointID()); });
        return result;
    }
    
    /**
     * Copy of all directory endpoints
     * @return A list of all the directory endpoints
     */
    public static List<Endpoint> getDirectories()
    {
        List<Endpoint> result = new ArrayList<>();
        CACHE.values().forEach(endpoint -> { if (endpoint.isDirectory()) result.add(endpoint); });
        return result;
    }
    
    /**
     * return all EndpointIDs that are replicator and I know about
     * @return A list of EndpointIDs that I know about that are replicators
     */
    public static List<EndpointID> getReplicatorIDs()
    {
        List<EndpointID> result = new ArrayList<>();
        CACHE.values().forEach(endpoint -> { if (endpoint.isReplicator()) result.add(endpoint.getEndpointID()); });
        return result;
    }
    
    /**
     * get a copy of all replicator endpoint objects
     * @return all the replicators that I know about
     */
    public static List<Endpoint> getReplicators()
    {
        List<Endpoint> result = new ArrayList<>();
        CACHE.values().forEach(endpoint -> { if (endpoint.isReplicator()) result.add(endpoint); });
        return result;
    }
    
    /**
     * return all EndpointIDs that are MCP and I know about
     * @return A list of EndpointIDs that I know about
     */
    public static List<EndpointID> getMCPIDs()
    {
        List<EndpointID> result = new ArrayList<>();
        CACHE.values().forEach(endpoint -> { if (endpoint.isMCP()) result.add(endpoint.getEndpointID()); });
        return result;
    }
    
    /**
     * get a list of all endpoint IDs I know about (mostly for stats)
     * @return The endpoint IDs I know about
     */
    public static List<EndpointID> getAllEndpointIDs()
    {
        return new ArrayList<>(CACHE.keySet());
    }

    /**
     * return all EndpointIDs that are not mine and I know about
     * @return A list of all other EndpointIDs that I know about
     */
    public static List<EndpointID> getAllOtherEndpointIDs()
    {
        List<EndpointID> result = new ArrayList<>(CACHE.keySet());
        result.remove(myEndpointID);
        return result;
    }
    
    public static List<Endpoint> getAllOtherEndpoints()
    {
        List<Endpoint> result = new ArrayList<>(CACHE.values());
        result.remove(getMyEndpoint());
        return result;
    }
    
    public static List<Endpoint> getAllEndpoints()
    {
        return new ArrayList<>(CACHE.values());
    }
    
    /**
     * returns all human or things that I know about
     * @return A list of all Endpoints that is a human or a thing
     */
    public static List<Endpoint> getAllHumansAndThings()
    {
        List<Endpoint> result = new ArrayList<>();
        CACHE.values().forEach(endpoint -> 
        {
            if (endpoint.isHumanOrThing())
                result.add(endpoint);
        });
        return result;
    }
    
    /**
     * return all human or thing EndpointIDs that are NOT mine and I know about
     * @return A list of all other human or thing EndpointIDs that I know about
     */
    public static List<EndpointID> getAllOtherHumanAndThingIDs()
    {
        List<EndpointID> result = new ArrayList<>();
        CACHE.forEach((epID, endpoint) -> { if (endpoint.isHumanOrThing()) result.add(epID); });
        result.remove(myEndpointID);
        return result;
    }
    
    /**
     * return all FederationIDs that I know about
     * @return A list of FederationIDs I know about
     */
    public static List<FederationID> getAllFederationIDs()
    {
        return new ArrayList<>(EndpointFactory.federationIDToMembers.keySet());
    }
    
    /**
     * return all FederationIDs that are not mine and I know about
     * @return A list of all other FederationIDs that I know about
     */
    public static List<FederationID> getAllOtherFederationIDs()
    {
        List<FederationID> result = getAllFederationIDs();
        result.remove(getMyFederationID());
        return result;
    }
    
    /**
     * How many endpoints do I know about
     * @return the number of knowable endpoints out there
     */
    public static long getTotalEndpoints()
    {
        return CACHE.size();
    }
    
    /**
     * How many federations do I know about
     * @return the number of federationID -> endpoint mappings I know about
     */
    public static long getTotalFederations()
    {
        return federationIDToMembers.size();
    }
        
    /**
     * Get an endpoint object, or null if unknown
     * @param endpointID who I'm talking about
     * @return the Endpoint associated with this endpointID
     */
    public static Endpoint getEndpoint(EndpointID endpointID) { return CACHE.get(endpointID); }
            
    /**
     * Gets the oldest endpoint for any particular FederationID, null if we know nothing about it.
     * @param federationID the federation to pick an endpoint for
     * @return the Endpoint that represents this FederationID, null if unknown
     */
    public static Endpoint getPrimaryEndpoint(FederationID federationID)
    {
        // The member with the earliest creation time wins, and on equal times the earlier one in
        // the list stays. Example: creation times 300, 100 and 100 pick the second. IDs missing
        // from CACHE are skipped.
        List<EndpointID> memberIDs = federationIDToMembers.get(federationID);
        Endpoint primaryMember = null;
        if (memberIDs != null)
        {
            for (EndpointID endpointID : memberIDs)
            {
                Endpoint member = EndpointFactory.getEndpoint(endpointID);
                if (member != null)
                {
                    if (primaryMember != null)
                    {
                        if (member.getCreated() < primaryMember.getCreated())
                            primaryMember = member;
                    }
                    else
                        primaryMember = member;
                }
            }
        }
        return primaryMember;
    }
    
    public static boolean iAmPrimary(FederationID federationID)
    {
        return getMyEndpointID().equals(EndpointFactory.getPrimaryEndpoint(federationID).getEndpointID());
    }
    
    /**
     * get the endpoint that is the active member of a federation
     * @param federationID the federation
     * @return the endpoint representing this federationID
     */
    public static Endpoint getActiveEndpoint(FederationID federationID)
    {
        // This never returns null. It falls back to the primary member, then to an Outcast
        // placeholder for outcast federations, then to an Anonymous one.
        ActiveMemberContainer container = federationToActiveMember.get(federationID);
        if (container != null && container.endpoint != null)
            return container.endpoint;
        Endpoint primaryEndpoint = EndpointFactory.getPrimaryEndpoint(federationID);
        if (primaryEndpoint != null)
            return primaryEndpoint;
        if (EndpointFactory.isOutcast(federationID))
            return Endpoint.Outcast(federationID);
        return Endpoint.Anonymous(federationID);
    }
    
    /**
     * get all the signets in a federation
     * @param federationID the federation
     * @return all signets from this federation;
     */
    public static List<Signet> getSignetsForFederation(FederationID federationID)
    {
        List<Signet> result = new ArrayList<>();
        getFederationMembers(federationID).forEach(endpoint -> result.add(endpoint.getSignet()));
        return result;
    }
        
    /**
     * quick check to see if I know anything about a federationID;
     * Useful for long lived Endpoints that are regularly trimmed.
     * @param federationID the federation to check, (my own is allowed)
     * @return true if I have some relationship with federationID, or I am an MCP
     */
    public static boolean doIHaveARelationshipWith(FederationID federationID) { return (federationIDToMembers.containsKey(federationID) || I_AM_AN_MCP); }
    
    /**
     * quick check to see if I know anything about an endpointID;
     * Useful for long lived Endpoints that are regularly trimmed.
     * @param endpointObjectID the endpoint to check, (my own is allowed)
     * @return true if I have a relationship with this endpoint
     */
    public static boolean doIHaveARelationshipWith(EndpointID endpointObjectID) 
    { 
        // This is also true when an endpoint file still exists on disk although the endpoint is
        // not in CACHE.
        return (CACHE.containsKey(endpointObjectID) || 
                SecureFileSystem.getPhysicalFile("endpoints" + File.separator + endpointObjectID.getFileName(), false) != null); 
    }
    
    // Create my endpoint if necessary, and migrate it once
    private static void checkMyEndpoint()
    {
        if (myEndpointID == null)
        {
            try
            {
                endpointLock.lock();
                // This second check runs under endpointLock. Two threads can both see null above,
                // and only the first may create the endpoint. myEndpointID is volatile, so the
                // unlocked first check sees only a completed assignment.
                if (myEndpointID == null)
                {
                    Endpoint myEndpoint = new Endpoint();
                    EndpointID newEndpointID = myEndpoint.getEndpointID();
                    //
                    // try to link MiviVia Shell to the Linux node if that's where it came from...
                    //
                    if (Utils.isLinux() && ApplicationType.MiviViaShell.equals(MiviVia.getApplicationType()))
                    {
                        try
                        {
                            // Only the first line of the file is used as the federation ID. On any
                            // failure it is logged, and the new endpoint keeps the federation ID
                            // it was created with.
                            File file = new File("/etc/machine-id");
                            Scanner scanner = new Scanner(new FileInputStream(file));
                            String uuidString = scanner.nextLine();
                            scanner.close();
                            LOG.log(Level.INFO, "Scanned machine-id: {0}, length: {1}", new Object[]{uuidString, uuidString.length()});
                            FederationID federationID = FederationID.fromString(uuidString);
                            LOG.log(Level.INFO, "Learned FederationID: {0}", federationID);
                            myEndpoint.setFederationID(federationID);
                        }
                        catch (Exception ex)
                        {
                            LOG.log(Level.WARNING, "Unable to read machine-id", ex);
                        }
                    }
                    // My endpoint is registered in the member map directly, not through
                    // addToFederation, so no active member is computed here.
                    federationIDToMembers.computeIfAbsent(myEndpoint.getFederationID(), k -> new CopyOnWriteArrayList<>()).add(newEndpointID);
                    myEndpoint.setType(MiviVia.getEndpointType());
                    myEndpoint.setDeviceDescription(MiviVia.getDefaultDeviceDescription());
                    myEndpoint.setDeviceType(MiviVia.getDeviceType());
                    SecurityManager securityManager = SecurityManager.getInstance();
                    securityManager.setMyEndpointID(newEndpointID);
                    myEndpoint.setAlias(securityManager.getAlias());
                    myEndpoint.setEncodedPublicKey(securityManager.getEncodedPublicKey());
                    myEndpoint.setAPIVersion(MiviVia.getAPIVersion());
                    CACHE.put(newEndpointID, myEndpoint);
                    myEndpoint.setEndpointFeatures(MiviVia.getEndpointFeatures());
                    myEndpoint.setBasePort(MiviVia.getBasePort());
                    myEndpoint.setApplicationType(MiviVia.getApplicationType());
                    // myEndpointID is published only after the endpoint is already in CACHE, so
                    // any thread that sees it non-null finds the object there. It must also be set
                    // before queueEndpointToSave below. That method calls getMyEndpoint, which
                    // would otherwise pass the null check again, re-enter this block through the
                    // reentrant lock and create a second endpoint.
                    myEndpointID = newEndpointID;
                    LOG.log(Level.FINE, "My endpointID is {0}", myEndpointID);
                    queueEndpointToSave(myEndpoint);
                }
            }
            finally
            {
                endpointLock.unlock();
            }
        }
        // compareAndSet lets only one caller run the migration per process. If my endpoint is
        // missing, the flag is reset so that a later call retries.
        if (startMigration.compareAndSet(false, true))
        {
            Endpoint myEndpoint = getMyEndpoint();
            if (myEndpoint != null)
            {
                boolean save = false;
                // A non-human endpoint with no signed addresses has its old addresses wrapped as
                // signed ones.
                if (!myEndpoint.isHuman())
                {
                    List<SignedEmailAddress> signedEmailAddresses = myEndpoint.getSignedEmailAddresses();
                    if (signedEmailAddresses.isEmpty())
                    {
                        myEndpoint.getOldEmailAddresses().forEach(emailAddress -> 
                                {
                                    myEndpoint.addSignedEmailAddress(new SignedEmailAddress(emailAddress));
                                });
                        save = true;
                    }
                }
                // The version is captured before setAPIVersion so the log shows both the old and
                // the new version.
                long apiVersion = myEndpoint.getApiVersion();
                // Each setter returns true only on a change, so the endpoint is saved once however
                // many fields moved.
                if (myEndpoint.setAPIVersion(MiviVia.getAPIVersion()))
                {
                    LOG.log(Level.FINE, "Migrated from API version {0} to {1}", new Object[]{apiVersion, myEndpoint.getApiVersion()});
                    save = true;
                }
                if (myEndpoint.setApplicationType(MiviVia.getApplicationType()))
                {
                    save = true;
                    LOG.log(Level.FINE, "Migrated from applicationType to ", MiviVia.getApplicationType());
                }
                if (myEndpoint.setBasePort(MiviVia.getBasePort()))
                {
                    save = true;
                    LOG.log(Level.FINE, "Migrated base port to ", MiviVia.getBasePort());
                }
                if (myEndpoint.setEndpointFeatures(MiviVia.getEndpointFeatures()))
                {
                    save = true;
                    LOG.log(Level.FINE, "Migrated endpoint features to ", MiviVia.getEndpointFeatures());
                }
                if (myEndpoint.setDeviceType(MiviVia.getDeviceType()))
                {
                    save = true;
                    LOG.log(Level.FINE, "Migrated device type to ", MiviVia.getDeviceType());
                }
                if (save)
                    queueEndpointToSave(myEndpoint);
                // Revalidation runs on its own thread. Existing signed addresses are cleared first
                // and their plain addresses sent for revalidation. With none, the old addresses
                // are used.
                if (myEndpoint.isHuman() && !myEndpoint.isEmailValid()) // verify valid email
                {
                    new Thread( () ->
                            {
                                List<SignedEmailAddress> signedEmailAddresses = myEndpoint.getSignedEmailAddresses();
                                if (signedEmailAddresses.isEmpty())
                                {
                                    MiviVia.reValidateEmail(myEndpoint.getOldEmailAddresses());
                                }
                                else
                                {
                                    ArrayList<String> oldEmailAddresses = new ArrayList<>();
                                    signedEmailAddresses.forEach(signedEmailAddress -> { oldEmailAddresses.add(signedEmailAddress.emailAddress); });
                                    myEndpoint.setSignedEmailAddresses(new ArrayList<>());
                                    MiviVia.reValidateEmail(oldEmailAddresses);
                                }
                            }).start();
                }
            }
            else
            {
                LOG.log(Level.FINE, "Defer migration");
                startMigration.set(false);
            }
        }
    }
    
    /**
     * Defines who's controlling your device
     * @param federationID who controls me
     */
    public static void setControlledBy(FederationID federationID)
    {
        Endpoint myEndpoint = getMyEndpoint();
        if (myEndpoint.setControlledBy(federationID))
        {
            LOG.log(Level.FINE, "I'm now controlled by federation {0}", federationID);
            EndpointFactory.handlePutEndpoint(myEndpoint);
        }
    }
    
    /**
     * Get the controlling federation of an endpoint
     * @param endpointID the endpoint to query
     * @return the controlling federation, else null;
     */
    public static FederationID getControlledBy(EndpointID endpointID)
    {
        Endpoint endpoint = EndpointFactory.getEndpoint(endpointID);
        if (endpoint != null)
            return endpoint.getControlledBy();
        return null;
    }
    
    /**
     * Check to see if a federation is controlled by me
     * @param federationUnderControlID who is potentially under someone's control
     * @return true if the federationUnderControl is controlled by my federation
     */
    public static boolean isControlledByMe(FederationID federationUnderControlID)
    {
        return isControlledBy(federationUnderControlID, getMyFederationID());
    }
    
    /**
     * See if a federation is being controlled by another
     * 
     * @param federationUnderControlID The federationID being controlled (most likely a thing)
     * @param controllingFederationID The federationID doing the controlling (most likely me)
     * @return True if  federationUnderControll is controlled by controlling federationID
     */
    public static boolean isControlledBy(FederationID federationUnderControlID, FederationID controllingFederationID)
    {
        Endpoint endpoint = getActiveEndpoint(federationUnderControlID);
        if (endpoint != null)
            return endpoint.isControlledBy(controllingFederationID);
        return false;
    }
    
    /**
     * get all the known things controlled by a federation id
     * @param federationID the controlling federation
     * @return A list of all the things I know who's controlled by the federation
     */
    public static List<Endpoint> getThingsControlledBy(FederationID federationID)
    {
        ArrayList<Endpoint> result = new ArrayList<>();
        CACHE.forEach((endpointID, endpoint) ->
        {
            if (endpoint.isThing() && endpoint.isControlledBy(federationID))
                result.add(endpoint);
        });
        return result;
    }
    
    /**
     * List all things controlled by my federation
     * @return what is being controlled by anyone in my federation
     */
    public static List<Endpoint> getThingsControlledByMe()
    {
        return getThingsControlledBy(EndpointFactory.getMyFederationID());
    }
    
    /**
     * List all things that are not controlled by me
     * @return what things are NOT being controlled by anyone in my federation
     */
    public static List<Endpoint> getThingsNotControlledByMe()
    {
        ArrayList<Endpoint> result = new ArrayList<>();
        FederationID myFederationID = EndpointFactory.getMyFederationID();
        CACHE.forEach((endpointID, endpoint) ->
        {
            if (endpoint.isThing() && !endpoint.isControlledBy(myFederationID))
                result.add(endpoint);
        });
        return result;
    }
    
    /**
     * Set the commanded value for an actuator of my endpoint and propagate it to all other endpoints
     * 
     * @param actuatorType the type of actutaor being changed
     * @param priority the priority (permissions) of the sender
     * @param hyperPayload the new value
     */
    public static void setCommandedValue(ActuatorType actuatorType, int priority, String hyperPayload)
    {
        handleSetCommandedValue(getMyEndpointID(), actuatorType, priority, hyperPayload, MiviVia.getSystemCurrentTimeMillis(), true);
    }
    
    /**
     * Handles a new request, and possibly propagates it to causally connected nodes if an update was possible
     * 
     * @param originID the originator of this request
     * @param actuatorType the type of actutaor being changed
     * @param priority the priority (permissions) of the sender
     * @param hyperPayload the new value
     * @param when the epoch time the operation was set
     * @param changedByMe if true then propagate the setting to rest of world
     */
    public static void handleSetCommandedValue(EndpointID originID, ActuatorType actuatorType, int priority, String hyperPayload, long when, boolean changedByMe)
    {
        Endpoint endpoint = getEndpoint(originID);
        try
        {
            endpointLock.lock();
            if (endpoint != null) // no need to process this if it doesn't exist
            {
                if (endpoint.setCommandedValue(actuatorType, priority, hyperPayload, when))
                {
                    LOG.log(Level.FINE, "Updated endpoint {0} hyperContent", originID);
                    queueEndpointToSave(endpoint);
                    // changedByMe is true only for local calls. Values received from peers are not
                    // sent on again, which avoids echoes.
                    if (changedByMe)
                    {
                        Transporter.getInstance().send(getAllOtherEndpointIDs(), 
                                Payload.setCommandedValue(originID, actuatorType, priority, hyperPayload, when));
                    }
                    queueEvent(EndpointChangeEvent.changed(endpoint, ChangeType.update, ChangeTarget.commandedValues));
                }
            }
            else
                LOG.log(Level.FINER, "Unable to find endpoint {0} to change content", originID);
        }
        finally
        {
            endpointLock.unlock();
        }
    }
    
    /**
     * Delete a commanded value from this endpoint
     * @param actuatorType the commanded value to delete
     * @param priority the priority of this delete operation
     */
    public static void removeCommandedValue(ActuatorType actuatorType, int priority)
    {
        handleRemoveCommandedValue(getMyEndpointID(), actuatorType, priority, MiviVia.getSystemCurrentTimeMillis(), true);
    }
    
    /**
     * The actual real delete operation
     * 
     * @param originID who generated this request
     * @param actuatorType the type of this actuator value
     * @param priority the priority of this message
     * @param when the epoch time of when this was set
     * @param changedByMe true if I originated this change and need to send it to other peers
     */
    public static void handleRemoveCommandedValue(EndpointID originID, ActuatorType actuatorType, int priority, long when, boolean changedByMe)
    {
        Endpoint endpoint = getEndpoint(originID);
        try
        {
            endpointLock.lock();
            if (endpoint != null) // no need to process this if it doesn't exist
            {
                if (endpoint.removeCommandedValue(actuatorType, priority, when))
                {
                    LOG.log(Level.FINE, "Updated endpoint {0} hyperContent", originID);
                    queueEndpointToSave(endpoint);
                    if (changedByMe)
                    {
                        Transporter.getInstance().send(getAllOtherEndpointIDs(), 
                                Payload.removeCommandedValue(originID, actuatorType, priority, when));
                    }
                    queueEvent(EndpointChangeEvent.changed(endpoint, ChangeType.update, ChangeTarget.commandedValues));
                }
            }
            else
                LOG.log(Level.FINER, "Unable to find endpoint {0} to change content", originID);
        }
        finally
        {
            endpointLock.unlock();
        }
    }
    
    /**
     * Remove all commanded values from my endpoint
     */
    public static void removeAllCommandedValues()
    {
        Endpoint myEndpoint = getMyEndpoint();
        // commandedValues is cleared directly on my endpoint, then handlePutEndpoint saves and
        // broadcasts it.
        if (!myEndpoint.commandedValues.isEmpty())
        {
            myEndpoint.commandedValues.clear();
            handlePutEndpoint(myEndpoint);
        }
    }
    
    /**
     * Add a core sensor to my endpoint
     * @param sensorSpec the spec for the sensor to add
     */
    public static void handleAddCoreSensor(SensorSpec sensorSpec)
    {
        Endpoint myEndpoint = getMyEndpoint();
        if (myEndpoint.addCoreSensor(sensorSpec))
        {
            handlePutEndpoint(myEndpoint);
            queueEvent(EndpointChangeEvent.changed(myEndpoint, ChangeType.add, ChangeTarget.coreSensor));
        }
    }
    
    /**
     * Remove a core sensor from my endpoint
     * @param sensorSpec the spec of the sensor to remove
     */
    public static void handleRemoveCoreSensor(SensorSpec sensorSpec)
    {
        Endpoint myEndpoint = getMyEndpoint();
        if (myEndpoint.removeCoreSensor(sensorSpec))
        {
            handlePutEndpoint(myEndpoint);
            queueEvent(EndpointChangeEvent.deleted(myEndpoint, ChangeTarget.coreSensor));
        }
    }
    
    /**
     * this is used to determine if a thing sends core data
     * @return true if this thing needs to send status messages to someone else.
     */
    public static boolean isCoreSensors()
    {
        return getMyEndpoint().isCoreSensors();
    }
    
    /**
     * this is used to determine if a thing sends log data
     * @return true if this thing needs to send status messages to someone else.
     */
    public static boolean isLogSensor()
    {
        return getMyEndpoint().isLogSensor();
    }
    
    /**
     * Get a sensor that is a status log 
     * @return a sensor spec, or null
     */
    public static SensorSpec getLogSensor()
    {
        return getMyEndpoint().getLogSensor();
    }
    
    /**
     * this is used to determine if a thing sends cohort data (status reports from peers)
     * @return true if this thing needs to send status messages to someone else.
     */
    public static boolean isCohortSensor()
    {
        return getMyEndpoint().isCohortSensor();
    }
    
    /**
     * Get a sensor that is a cohort status log 
     * @return a sensor spec, or null
     */
    public static SensorSpec getCohortSensor()
    {
        return getMyEndpoint().getCohortSensor();
    }
    
    /**
     * Check whether my endpoint has a content sensor
     * @return true if this thing generates content
     */
    public static boolean isContentSensor()
    {
        return getMyEndpoint().isContentSensor();
    }
    
    /**
     * Get the content sensor
     * @return a sensor spec, or null
     */
    public static SensorSpec getContentSensor()
    {
        return getMyEndpoint().getContentSensor();
    }
    
    /**
     * Lets endpoints announce what current Endpoint Features they support to each other
     * This can be called to detect changes in feature support level.
     */
    public static void updateEndpointFeatures()
    {
        Endpoint myEndpoint = getMyEndpoint();
        if (myEndpoint.setEndpointFeatures(MiviVia.getEndpointFeatures()))
        {
            handlePutEndpoint(myEndpoint);
        }
    }
    
    /**
     * Add an endpoint feature to my endpoint object
     * @param feature some feature to enabled
     */
    public static void addEndpointFeature(EndpointFeature feature)
    {
        Endpoint endpoint = getMyEndpoint();
        if (endpoint.addEndpointFeature(feature))
            handlePutEndpoint(endpoint);
    }
    
    /**
     * remove a feature from my list of supported features
     * @param feature the feature to remove from my list of supported features
     */
    public static void removeEndpointFeature(EndpointFeature feature)
    {
        Endpoint endpoint = getMyEndpoint();
        if (endpoint.removeEndpointFeature(feature))
            handlePutEndpoint(endpoint);
    }
    
    /**
     * Returns true if any member in a federation supports a certain endpoint level feature
     * @param federationID the federationID to check
     * @param feature the feature being checked
     * @return true if anyone in the federation supports this feature
     */
    public static boolean doesAnyMemberSupport(FederationID federationID, EndpointFeature feature)
    {
        for (Endpoint endpoint : getFederationMembers(federationID))
        {
            if (endpoint.isFeatureSupported(feature))
                return true;
        }
        return false;
    }
    
    /**
     * Find every federation that has at least one endpoint that supports this feature
     * @param feature the feature to check
     * @return the federations that has at least one endpoint that supports this feature
     */
    public static List<FederationID> getFederationIDsThatSupport(EndpointFeature feature)
    {
        ArrayList<FederationID> result = new ArrayList<>();
        getAllFederationIDs().forEach(federationID ->
                {
                    if (doesAnyMemberSupport(federationID, feature))
                        result.add(federationID);
                });
        return result;
    }
    
    /**
     * Add a Federation Feature to my endpoint
     * @param feature the feature to add
     */
    public static void addFederationFeature(FederationFeature feature)
    {
        Endpoint endpoint = getMyEndpoint();
        if (endpoint.addFederationFeature(feature))
            handlePutEndpoint(endpoint);
    }
    
    /**
     * remove a feature from my list of supported features
     * @param feature the feature to remove from my list of supported features
     */
    public static void removeFederationFeature(FederationFeature feature)
    {
        Endpoint endpoint = getMyEndpoint();
        if (endpoint.removeFederationFeature(feature))
            handlePutEndpoint(endpoint);
    }
    
    /**
     * Checks to see if any endpoint within the federation supports a Federation Level feature
     * @param federationID the who to check
     * @param feature the feature to support
     * @return true if any endpoint supports this feature
     */
    public static boolean isFederatedFeatureSupportedByFederation(FederationID federationID, FederationFeature feature)
    {
        for (Endpoint endpoint : getFederationMembers(federationID))
        {
            if (endpoint.isFeatureSupported(feature))
                return true;
        }
        return false;
    }
    
    /**
     * Find every federation that has at least one endpoint that supports this feature
     * @param feature the feature to check
     * @return the federations that has at least one endpoint that supports this feature
     */
    public static List<FederationID> getFederationIDsThatSupport(FederationFeature feature)
    {
        ArrayList<FederationID> result = new ArrayList<>();
        getAllFederationIDs().forEach(federationID ->
                {
                    if (isFederatedFeatureSupportedByFederation(federationID, feature))
                        result.add(federationID);
                });
        return result;
    }
    
    /**
     * Find the primary endpoint of every federation that has at least one endpoint that supports this feature
     * @param feature the feature to check
     * @return the primary endpoints of the federations that support this feature
     */
    public static List<Endpoint> getPrimaryEndpointsThatSupport(FederationFeature feature)
    {
        ArrayList<Endpoint> result = new ArrayList<>();
        getFederationIDsThatSupport(feature).forEach(federationID ->
                {
                    Endpoint optEndpoint = getPrimaryEndpoint(federationID);
                    if (optEndpoint != null)
                        result.add(optEndpoint);
                });
        return result;
    }
    
    /**
     * Set the image of my endpoint
     * @param image the image to get associated to this endpoint
     */
    public static void putEndpointImage(HyperContent image)
    {
        Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
        if (myEndpoint.setImage(image))
            EndpointFactory.handlePutEndpoint(myEndpoint);
    }
    
    /**
     * Set the name of my endpoint
     * @param name the name of this endpoint
     */
    public static void putEndpointName(String name)
    {
        Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
        if (myEndpoint.setEndpointName(name))
            EndpointFactory.handlePutEndpoint(myEndpoint);
    }
    
    /**
     * does the current device have the authority to modify this endpoint
     * @param endpoint the endpoint to examine
     * @return true if I am allowed to update this endpoint
     */
    public static boolean isModeratorOf(Endpoint endpoint)
    {
        FederationID myFederationID = getMyFederationID();
        // A moderator's federation either owns the endpoint or controls it.
        return (endpoint.isOwner(myFederationID) || endpoint.isControlledBy(myFederationID));
    }
    
    /**
     * Set the public name of my endpoint
     * @param publicName the next public name
     */
    public static void putPublicName(String publicName)
    {
        putPublicName(getMyEndpointID(), publicName);
    }
    
    /**
     * Set the public name of an endpoint I moderate
     * @param endpointID whose name is being changed
     * @param publicName the name to put on the conversations
     */
    public static void putPublicName(EndpointID endpointID, String publicName)
    {
        Endpoint endpoint = EndpointFactory.getEndpoint(endpointID);
        if (endpoint != null && EndpointFactory.isModeratorOf(endpoint))
        {
            if (endpoint.setPublicName(publicName))
            {
                EndpointFactory.handlePutEndpoint(endpoint);
                // Conversation names are refreshed only for my own endpoint.
                if (endpointID.equals(EndpointFactory.getMyEndpointID()))
                    ConversationFactory.refreshPublicName(publicName);
            }
        }
        //
        // otherwise ignore it
        //
    }
    
    public static String getPublicName()
    {
        return getMyEndpoint().getPublicName();
    }
    
    public static String getPublicName(EndpointID endpointID)
    {
        Endpoint endpoint = EndpointFactory.getEndpoint(endpointID);
        if (endpoint != null)
            return endpoint.getPublicName();
        return null;
    }
    
    /**
     * Set the public icon of my endpoint
     * @param publicIcon the next public icon
     */
    public static void putPublicIcon(long publicIcon)
    {
        Endpoint myEndpoint = getMyEndpoint();
        // This overload has no moderator check and refreshes conversations on every change.
        if (myEndpoint.setPublicIcon(publicIcon))
        {
            EndpointFactory.handlePutEndpoint(myEndpoint);
            ConversationFactory.refreshPublicIcon(publicIcon);
        }
    }
    
    /**
     * Set the public icon of an endpoint I moderate
     * @param endpointID whose icon is being changed
     * @param publicIcon the next public icon
     */
    public static void putPublicIcon(EndpointID endpointID, long publicIcon)
    {
        Endpoint endpoint = EndpointFactory.getEndpoint(endpointID);
        if (endpoint != null && EndpointFactory.isModeratorOf(endpoint))
        {
            if (endpoint.setPublicIcon(publicIcon))
            {
                EndpointFactory.handlePutEndpoint(endpoint);
                if (endpointID.equals(EndpointFactory.getMyEndpointID()))
                    ConversationFactory.refreshPublicIcon(publicIcon);
            }
        }
        //
        // otherwise ignore it
        //
    }
        
    /**
     * return my custom public icon
     * @return my public icon
     */
    public static long getPublicIcon()
    {
        return getMyEndpoint().getPublicIcon();
    }
    
    /**
     * get a published icon that belong to anyone in your contact list
     * @param endpointID the endpoint to get the icon for
     * @return that endpoint's icon, returns -1 if unknown
     */
    public static long getPublicIcon(EndpointID endpointID)
    {
        Endpoint endpoint = EndpointFactory.getEndpoint(endpointID);
        if (endpoint != null)
            return endpoint.getPublicIcon();
        // -1 marks an unknown endpoint.
        return -1;
    }
    
    /**
     * Set the device description of my endpoint
     * @param description the description of this device
     */
    public static void putDeviceDescription(String description)
    {
        Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
        if (myEndpoint.setDeviceDescription(description))
            EndpointFactory.handlePutEndpoint(myEndpoint);
    }
    
    /**
     * Get my device description
     * @return get my device description
     */
    public static String getDeviceDescription()
    {
        return getMyEndpoint().getDeviceDescription();
    }
    
    /**
     * Get the device description string for some endpoint
     * @param endpointID the endpoint to query
     * @return the current device description, or null if unknown
     */
    public static String getDeviceDescription(EndpointID endpointID)
    {
        Endpoint endpoint = EndpointFactory.getEndpoint(endpointID);
        if (endpoint != null)
            return endpoint.getDeviceDescription();
        return null;
    }
    
    /**
     * Get the current device type
     * @return An enum determining device type
     */
    public static DeviceType getDeviceType()
    {
        return getMyEndpoint().getDeviceType();
    }
    
    /**
     * get device type
     * @param endpointID whose type I want to find
     * @return what sort of device this is
     */
    public static DeviceType getDeviceType(EndpointID endpointID)
    {
        Endpoint endpoint = EndpointFactory.getEndpoint(endpointID);
        if (endpoint != null)
            return endpoint.getDeviceType();
        return DeviceType.unknown;
    }
    
    /**
     * set the default life cycle policy
     * @param policy the policy to apply to all new outgoing messages
     */
    public static void setDefaultLifeCyclePolicy(LifeCyclePolicy policy)
    {
        Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
        if (myEndpoint.setLifeCyclePolicy(policy))
            EndpointFactory.handlePutEndpoint(myEndpoint);
    }
    
    /**
     * my default life cycle policy
     * @return the default lifecycle policy to apply to all new messages I send out
     */
    public static LifeCyclePolicy getDefaultLifeCyclePolicy()
    {
        return getMyEndpoint().getLifeCyclePolicy();
    }
    
    /**
     * set the default distribution poilcy
     * @param policy the policy to apply to all messages
     */
    public static void setDefaultDistributionPolicy(DistributionPolicy policy)
    {
        Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
        if (myEndpoint.setDistributionPolicy(policy))
            EndpointFactory.handlePutEndpoint(myEndpoint);
    }
    
    /**
     * get the default distribution policy
     * @return the distribution policy to apply to myself
     */
    public static DistributionPolicy getDefaultDistributionPolicy()
    {
        return getMyEndpoint().getDistributionPolicy();
    }
    
    /**
     * Set the endpoint type
     * @param endpointType the type to set
     */
    public static void setEndpointType(EndpointType endpointType)
    {
        Endpoint myEndpoint = getMyEndpoint();
        if (myEndpoint.setType(endpointType))
        {
            handlePutEndpoint(myEndpoint);
        }
    }
    
    /**
     * add an email address
     * @param signedEmailAddress The signed email address to add
     * @param changedByMe unused
     */
    public static void addSignedEmailAddress(SignedEmailAddress signedEmailAddress, boolean changedByMe)
    {
        Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
        if (myEndpoint.addSignedEmailAddress(signedEmailAddress))
            EndpointFactory.handlePutEndpoint(myEndpoint);
    }
    
    /**
     * Get the email address
     * @return the signed email address associated with this object
     */
    public static SignedEmailAddress getSignedEmailAddress()
    {
        return getMyEndpoint().getSignedEmailAddress();
    }
    
    /**
     * Returns the email addresses associated with this endpoint
     * @return A copy of the email addresses list
     */
    public static List<SignedEmailAddress> getSignedEmailAddresses()
    {
        return new ArrayList<>(getMyEndpoint().getSignedEmailAddresses());
    }
    
    /**
     * Remove an email address
     * @param signedEmailAddress The signed email address to remove
     * @param changedByMe unused
     */
    public static void removeSignedEmailAddress(SignedEmailAddress signedEmailAddress, boolean changedByMe)
    {
        Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
        if (myEndpoint.removeSignedEmailAddress(signedEmailAddress))
            EndpointFactory.handlePutEndpoint(myEndpoint);
    }
    
    /**
     * Initialize my endpoint unless it already has a valid email address
     * @param endpointName The endpoint user name
     * @param signedEmail The email address entered
     * @param image the image used to associate with this endpoint
     * @param actuatorCommandsConsumed the actuators that listen
     * @param sensorsConsumed the sensors that an agent downstream my listen to from my counter party
     * @param sensorsProduced the sensors that an agent downstream my listen to from me
     */
    public static void initializeEndpoint(String endpointName, SignedEmailAddress signedEmail, HyperContent image, 
            List<ActuatorCommandSpec> actuatorCommandsConsumed, List<SensorSpec> sensorsConsumed, List<SensorSpec> sensorsProduced)
    {
        // A null or empty email throws. An endpoint whose signed address is already valid is left
        // unchanged.
        if (signedEmail != null && !signedEmail.emailAddress.isEmpty())
        {
            Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
            if (!myEndpoint.getSignedEmailAddress().isValid())
            {
                myEndpoint.setEndpointName(endpointName);
                myEndpoint.setSignedEmailAddresses(Collections.singletonList(signedEmail));
                myEndpoint.setImage(image);
                // Null lists keep the current values.
                if (actuatorCommandsConsumed != null)
                    myEndpoint.setActuatorCommandsConsumed(actuatorCommandsConsumed);
                if (sensorsConsumed != null)
                    myEndpoint.setSensorsConsumed(sensorsConsumed);
                if (sensorsProduced != null)
                    myEndpoint.setSensorsProduced(sensorsProduced);
                handlePutEndpoint(myEndpoint);
            }
        }
        else
            throw new MiviViaException("Email address must be set");
    }
    
    /**
     * Creates or migrates my endpoint if necessary, and returns it
     * @return my current endpoint from the cache
     */
    public static Endpoint getMyEndpoint()
    {
        // My endpoint is created on first use here, and the one-time migration runs.
        checkMyEndpoint();
        return CACHE.get(myEndpointID);
    }
    
    /**
     * Get my current EndpointID
     * @return the ID of this endpoint
     */
    public static EndpointID getMyEndpointID() 
    {
        if (myEndpointID == null)
        {
            checkMyEndpoint();
        }
        return myEndpointID; 
    }
        
    /**
     * This is my alias, convenience method
     * @return get the active endpoint's alias
     */
    public static Long getMyAlias()
    {
        checkMyEndpoint();
        return CACHE.get(myEndpointID).getAlias();
    }
    
    /**
     * Puts a new signet for an endpoint
     * @param endpointID who is updating their signet
     * @param signet The new binary signet
     * @return true if the signet was updated
     */
    public static boolean handlePutSignet(EndpointID endpointID, Signet signet)
    {
        Endpoint endpoint = getEndpoint(endpointID);
        try
        {
            endpointLock.lock();
            // True only when setSignet reports a change. A null endpoint or signet returns false.
            boolean result = false;
            if (endpoint != null && signet != null)
            {
                if (endpoint.setSignet(signet)) // signet update
                {
                    result = true;
                    LOG.log(Level.FINER, "Updated endpoint {0} signet", endpointID);
                    queueEndpointToSave(endpoint);
                    // Only my own signet with at least one network address is pushed to every
                    // other endpoint; other signets are stored locally.
                    if (endpoint.isMyEndpoint(myEndpointID) && !signet.getNetworkAddresses().isEmpty()) // we can see a network address to share with others
                    {
                        //
                        // Share with all other endpoints so they can communicate with us
                        //
                        Transporter.getInstance().send(getAllOtherEndpointIDs(), Payload.putSignet(endpointID, signet));
                    }
                    queueEvent(EndpointChangeEvent.changed(endpoint, ChangeType.update, ChangeTarget.signet));
                }
            }
            else
                LOG.log(Level.FINER, "Unable to find endpoint {0} to update signet", endpointID);
            return result;
        }
        finally
        {
            endpointLock.unlock();
        }
    }
    
    /**
     * Set hyperContent on my own endpoint and share it with all other endpoints
     * @param hyperContent the content I want to share
     */
    public static void handlePutHyperContent(HyperContent hyperContent)
    {
        handlePutHyperContent(getMyEndpointID(), hyperContent, MiviVia.getSystemCurrentTimeMillis());
    }
    
    /**
     * Sets/publish default content for an endpoint
     * @param endpointID who cares about content
     * @param hyperContent the new content to set
     * @param seq the time the content was set
     */
    public static void handlePutHyperContent(EndpointID endpointID, HyperContent hyperContent, long seq)
    {
        Endpoint endpoint = getEndpoint(endpointID);
        try
        {
            endpointLock.lock();
            if (endpoint != null) // no need to process this if it doesn't exist
            {
                if (endpoint.setHyperContent(hyperContent, seq))
                {
                    LOG.log(Level.FINE, "Updated endpoint {0} hyperContent", endpointID);
                    queueEndpointToSave(endpoint);
                    // Only changes to my own endpoint are forwarded. Content received for others
                    // is stored and announced to listeners only.
                    if (endpoint.isMyEndpoint(myEndpointID)) // handle case if I am updating myself
                    {
                        Transporter.getInstance().send(getAllOtherEndpointIDs(), Payload.putHyperContent(endpointID, hyperContent, seq));
                    }
                    queueEvent(EndpointChangeEvent.changed(endpoint, ChangeType.update, ChangeTarget.content));
                }
            }
            else
                LOG.log(Level.FINER, "Unable to find endpoint {0} to change content", endpointID);
        }
        finally
        {
            endpointLock.unlock();
        }
    }
    
    /**
     * I received a revocation notice from a federation, revoke the relationship
     * @param federationID who to remove from myself
     * @param when when the operation started
     */
    public static void handleDeleteFederation(FederationID federationID, long when)
    {
        // Members are deleted only when the journal accepts the revoke; a rejected revoke leaves
        // them in place.
        if (FEDERATION_JOURNAL.revoke(federationID, when))
        {
            writeBackFederationJournal();
            getFederationMembers(federationID).forEach(member -> handleDeleteEndpoint(member.getEndpointID(), federationID, when));
        }
    }
    
    /**
     * I'm breaking a relationship with another endpoint, all state associated with it will be erased
     * @param counterPartyID who to delete
     * @param federationID which federation it is associated with (so we don't have to query it)
     * @param when what time this operation began
     */
    public static void handleDeleteEndpoint(EndpointID counterPartyID, FederationID federationID, long when)
    {
        // Deleting my own endpoint is refused with an exception.
        if (myEndpointID.equals(counterPartyID))
        {
            MiviViaException miviViaException = new MiviViaException("You are not allowed to delete yourself");
            miviViaException.printStackTrace();
            throw miviViaException;
        }
        Endpoint counterParty = getEndpoint(counterPartyID);
        // This records whether the file, CACHE or journal changed, so the database version is
        // raised at most once per call.
        boolean incrementDatabaseVersion = false;
        if (counterParty != null)
        {
            // A null federationID means the counterparty's own federation is used.
            FederationID counterPartyFederationID = federationID != null ? federationID : counterParty.getFederationID();
            boolean counterPartyIsHumanOrThing = counterParty.isHumanOrThing();
            // The deleting state is set on the object first, and listeners receive that same
            // object in the deleted event.
            counterParty.setEndpointState(EndpointState.deleting);
            if (SecureFileSystem.deleteVirtualFile("endpoints" + File.separator + counterPartyID.getFileName()))
                incrementDatabaseVersion = true;
            if (CACHE.remove(counterPartyID) != null)
            {
                LOG.log(Level.FINE, "Removed endpoint object -> {0}", counterPartyID);
                incrementDatabaseVersion = true;
            }
            // The journal revoke and dot tag purge happen only when the counterparty was a human
            // or thing and its federation became empty.
            if (removeFromFederation(counterPartyFederationID, counterParty) && counterPartyIsHumanOrThing)
            {
                if (FEDERATION_JOURNAL.revoke(counterPartyFederationID, when))
                {
                    writeBackFederationJournal();
                    incrementDatabaseVersion = true;
                }
                DotTagFactory.purgeDotTagJournal(counterPartyFederationID);
            }
            queueEvent(EndpointChangeEvent.deleted(counterParty, ChangeTarget.endpoint));
            // The meta data map is written back without the removed entry.
            if (META_DATA.remove(counterPartyID) !=null)
            {
                saveMetaData(counterPartyID);
                queueEvent(EndpointChangeEvent.deleted(counterParty, ChangeTarget.metaData));
            }
        }
        //
        // if any of these operations modified my persistence state increment my database version
        //
        if (incrementDatabaseVersion)
            AutonomicSynchronizer.getInstance().incrementMyDatabaseVersion();
    }
     
    /**
     * Removes from a federationID, a private method and idempotent
     * 
     * @param federationID who the counterPartyID is associated with
     * @param member the endpointID to delete/remove from memory
     * @return true if the federation has no members left
     */
    private static synchronized boolean removeFromFederation(FederationID federationID, Endpoint member)
    {
        EndpointID memberID = member.getEndpointID();
        federationIDToMembers.computeIfPresent(federationID, 
                (fid, memberIDs) ->
                    {
                        if (memberIDs.remove(memberID))
                            LOG.log(Level.FINE, "Removed endpoint {0} from federation {1}", new Object[]{memberID, federationID});
                        return memberIDs.isEmpty() ? null : memberIDs;
                    });
        // computeIfPresent drops the key when its function returns null, so an emptied federation
        // leaves the map in the same step. containsKey is also false when the federation was never
        // in the map, and that case likewise returns true.
        if (!federationIDToMembers.containsKey(federationID)) // handle case of empty federation
        {
            // During shutdown the key is still removed, but nothing is purged or announced.
            if (keepRunning)
            {
                LOG.log(Level.FINE, "Federation {0} has no more members", federationID);
                purgeFederation(federationID, memberID);
                queueEvent(EndpointChangeEvent.deleted(member, ChangeTarget.federation));
            }
            return true;
        }
        // The active member is recomputed only while members remain and only when a human or thing
        // was removed. determineActiveMemberOfFederation relies on the federation still being in
        // the map.
        if (member.isHumanOrThing())
            determineActiveMemberOfFederation(federationID);
        return false;
    }
    
    public static void purgeFederation(FederationID federationID, EndpointID endpointID)
    {
        // The active member entry is removed at once. Purges in other factories run on a
        // background thread and may finish after this returns.
        federationToActiveMember.remove(federationID);
        new Thread( () ->
        {
            LOG.log(Level.FINE, "Purging federation {0} from system", federationID);
            //
            // forward removal to other factories
            //
            SalutationManager.getInstance().purgeCache(federationID);
            ConversationFactory.purgeFederation(federationID);
            MessageFactory.purgeFederation(federationID);
            DotTagFactory.purgeDotTagJournal(federationID);
            if (endpointID != null)
                Navigator.getInstance().purge(endpointID);
        }).start();
    }
    
    private static void determineActiveMemberOfFederation(FederationID federationID)
    {
        long time = 0;
        Endpoint activeEndpoint = null;
        // Callers must reach this only while federationID is in federationIDToMembers; a missing
        // key yields a null list here.
        for (EndpointID endpointID : federationIDToMembers.get(federationID))
        {
            EndpointMetaData metaData = getMetaData(endpointID);
            Endpoint endpoint = getEndpoint(endpointID);
            if (metaData != null && endpoint != null)
            {
                // Activity is the latest of packet received, packet sent and lastChanged. Example:
                // 1,000, 1,500 and 1,200 give 1,500. The largest value wins, and a tie keeps the
                // earlier member.
                long lastActivity = Math.max(Math.max(metaData.lastTimeIReceivedAPacket, metaData.lastTimeISentAPacket), endpoint.getLastChanged());
                if (lastActivity > time)
                {
                    time = lastActivity;
                    activeEndpoint = endpoint;
                }
            }
            else
            {
                // One member without meta data, or without a cached endpoint, stops the whole pass
                // and leaves the previous active member in place.
                LOG.log(Level.WARNING, "Unable to determine active member of federation {0}, metaData {1}, endpoint {2}", 
                            new Object[]{ federationID, metaData != null, endpoint != null });
                return;
            }
        }
        if (activeEndpoint != null)
        {
            ActiveMemberContainer container = federationToActiveMember.computeIfAbsent(federationID, f -> new ActiveMemberContainer());
            // An event is queued only when a different endpoint wins. An unchanged winner keeps
            // its stored time.
            if (!activeEndpoint.equals(container.endpoint))
            {
                container.endpoint = activeEndpoint;
                container.time = time;
                LOG.log(Level.FINE, "The active member of federation {0} is now {1}", new Object[]{ federationID, activeEndpoint.getEndpointID() });
                EVENT_QUEUE.offer(EndpointChangeEvent.changed(activeEndpoint, ChangeType.update, ChangeTarget.activeFederationMember));                
            }
            else
            {
                LOG.log(Level.FINER, "The active member of federation {0} did not change", federationID);
            }
        }
        else
            LOG.log(Level.FINER, "No active members found for federation {0}", federationID);
    }
    
    
    /**
     * Adds an endpoint to a federationID, a private method and idempotent
     * @param federationID who the counterPartyID is associated with
     * @param endpointID the endpointID to add to memory with the specified federationID
     * @param when when this operation began
     * @return true if the EndpointID was added to the federation
     */
    private static boolean addToFederation(FederationID federationID, EndpointID endpointID, long when)
    {
        if (federationID != null)
        {
            // addIfAbsent makes repeated adds no-ops. A null federationID adds nothing and returns
            // false.
            if (federationIDToMembers.computeIfAbsent(federationID, k -> new CopyOnWriteArrayList<>()).addIfAbsent(endpointID))
            {
                LOG.log(Level.FINER, "Added endpoint {0} to federation {1}", new Object[]{ endpointID, federationID});
                Endpoint endpoint = getEndpoint(endpointID);
                // The active member is recomputed only when a human joins, not a thing.
                if (endpoint != null && endpoint.isHuman())
                {
                    determineActiveMemberOfFederation(federationID);
                }
                return true;
            }
            LOG.log(Level.FINEST, "Endpoint {0} was already a member of federation {1}", new Object[]{ endpointID, federationID });
        }
        return false;
    }

    /**
     * Adds or updates an endpoint in the cache, saves it if necessary,
     * maintains federation membership and notifies listeners.
     * 
     * @param counterParty the endpoint to add to the system
     */
    public static void handlePutEndpoint(Endpoint counterParty) 
    {
        try
        {
            endpointLock.lock();
            ChangeType changeType = ChangeType.update;
            EndpointID counterPartyEndpointID = counterParty.getEndpointID();
            FederationID counterPartyFederationID = counterParty.getFederationID();
            boolean counterPartyIsHumanOrThing = counterParty.isHumanOrThing();
            Endpoint myEndpoint = getMyEndpoint();
            EndpointID myEndpointID = myEndpoint.getEndpointID();
            FederationID myFederationID = myEndpoint.getFederationID();
            // The old copy must be taken before queueEndpointToSave below replaces the CACHE entry
            // with counterParty. It is used later for the tag journal and for detecting a
            // federation move.
            Endpoint oldEndpoint = CACHE.get(counterPartyEndpointID);
            if (oldEndpoint != null)
            {
                oldEndpoint = oldEndpoint.strip(true); // we don't want to mutate the endpoint from the data store
                // Only strictly older updates are rejected; an equal lastChanged is applied.
                if (counterParty.getLastChanged() < oldEndpoint.getLastChanged()) // reject stale updates
                {
                    LOG.log(Level.INFO, "Attempt to update endpoint {0} with stale information", counterPartyEndpointID);
                    return;
                }
                //
                // adopt the identity of a more recently changed member of my federation
                //
                if (myFederationID.equals(counterPartyFederationID) && !counterParty.isMyEndpoint(myEndpointID) && counterParty.getLastChanged() > myEndpoint.getLastChanged())
                {
                    adoptCounterPartyIdentity(counterParty, myEndpoint, true); // myEndpoint write back in here
                }
                //
                // carry over the public tag journal
                //
                counterParty.publicTagJournal.applyJournalFrom(oldEndpoint.publicTagJournal); 
            }
            else if (myFederationID.equals(counterPartyFederationID) && !counterParty.isMyEndpoint(myEndpointID) && counterParty.getCreated() < myEndpoint.getCreated())
            {
            //
            // adopt the identity of an older member of my federation
            //
                adoptCounterPartyIdentity(counterParty, myEndpoint, true);
            }
            Transporter transporter = Transporter.getInstance();
            // queueEndpointToSave puts counterParty into CACHE and reports whether the ID was new,
            // and true marks this call as an add. A new human or thing is also associated in the
            // federation journal, and meta data is created for it.
            if (queueEndpointToSave(counterParty)) // addition
            {
                changeType = ChangeType.add;
                if (counterPartyIsHumanOrThing)
                {
                    associateWithFederation(counterPartyFederationID, MiviVia.getSystemCurrentTimeMillis());
                }
                updateMetaData(counterParty);
            }
            else if (counterParty.isMyEndpoint(myEndpointID)) // send my updated endpoint to all other endpoints
            {
                Payload payload = Payload.putEndpoint(counterParty);
                if (counterPartyIsHumanOrThing)
                {
                    String payloadString = payload.toString();
                    getAllOtherEndpoints().forEach(endpoint -> 
                            {
                                if (endpoint.isHumanOrThing()) // send the entire endpoint object, but only to humans and Things
                                {
                                    transporter.sendOnConnection(endpoint.getEndpointID(), payload, payloadString, TimeUnit.SECONDS.toMillis(10));
                                }
                                else // send a stripped copy to everyone else
                                {
                                    transporter.send(endpoint.getEndpointID(), Payload.putEndpoint(counterParty.strip(true)));
                                }
                            });
                }
                else // otherwise send it to all other endpoints
                {
                    transporter.send(getAllOtherEndpointIDs(), payload);
                }
            }
            else if (counterPartyFederationID.equals(myFederationID) && myEndpoint.getLastChanged() < counterParty.getLastChanged()) // it's a possible improvement from another fed user
            {
                adoptCounterPartyIdentity(counterParty, myEndpoint, true);
            }
            boolean federationJournalChanged = false;
            if (oldEndpoint != null)
            {
                FederationID oldFederationID = oldEndpoint.getFederationID();
                if (!oldFederationID.equals(counterPartyFederationID) && counterPartyIsHumanOrThing)
                {
                    // A human or thing that moved federation leaves its old one. The old
                    // federation's journal entry is revoked only when that move left it empty.
                    if (removeFromFederation(oldFederationID, counterParty)) // the old federation has no members left
                    {
                        federationJournalChanged = FEDERATION_JOURNAL.revoke(oldFederationID, MiviVia.getSystemCurrentTimeMillis());
                    }
                }
            }
            //
            // add to federation, also add to federationJournal if a human or thing joined it
            //
            if (addToFederation(counterPartyFederationID, counterPartyEndpointID, counterParty.getLastChanged()))
            {
                // addToFederation is idempotent, so the federation event and the journal
                // association fire only on first membership. Journal changes from the move and the
                // join are written once below.
                if (counterPartyIsHumanOrThing)
                    federationJournalChanged |= FEDERATION_JOURNAL.associate(counterPartyFederationID, MiviVia.getSystemCurrentTimeMillis());
                queueEvent(EndpointChangeEvent.changed(counterParty, changeType, ChangeTarget.federation));
            }
            if (federationJournalChanged)
                writeBackFederationJournal();
            queueEvent(EndpointChangeEvent.changed(counterParty, changeType, ChangeTarget.endpoint));
            if (ChangeType.add.equals(changeType))
            {
                // This runs only for additions. Conversation meta data for the new federation is
                // queued, an introduction may be sent, and a FIB entry is queued for the
                // counterparty.
                ConversationFactory.queueUpdateMetaData(counterPartyFederationID);
                //
                //  see if we can do an introduction the new counterParty into my federation
                //
                if (isShouldIntroduceToMyFederation(myEndpoint, counterParty))
                {
                    // The introduction runs on its own thread, outside endpointLock. It sends the
                    // counterparty's signet to every other member of my federation except me and
                    // the counterparty.
                    new Thread(() ->
                            {
                                List<EndpointID> destinationIDs = getAllOtherFederationMemberIDs(myFederationID);
                                destinationIDs.remove(myEndpointID);
                                destinationIDs.remove(counterPartyEndpointID);
                                if (!destinationIDs.isEmpty())
                                {
                                    Payload payload = Payload.putSignet(counterPartyEndpointID, counterParty.getSignet());
                                    String payloadString = payload.toString();
                                    destinationIDs.forEach(destinationID -> { transporter.sendOnConnection(destinationID, payload, payloadString, TimeUnit.SECONDS.toMillis(10)); });
                                    LOG.log(Level.FINE, "Introducing {0} : {1} to my federation", new Object[]{ counterPartyFederationID, counterPartyEndpointID });
                                }
                            }
                            , "Auto federating " + counterPartyFederationID).start();
                }
                //
                // queue a FIB entry for the new counter party
                //
                transporter.queueEndpointChangeEvent(EventContainer.createFibEntry(counterParty));
            }
        }
        finally
        {
            endpointLock.unlock();
        }
    }
    
    private static void adoptCounterPartyIdentity(Endpoint counterParty, Endpoint myEndpoint, boolean saveChanges)
    {
        boolean myEndpointChanged = myEndpoint.setImage(counterParty.getImage());
        myEndpointChanged |= myEndpoint.setEndpointName(counterParty.getEndpointName());
        myEndpointChanged |= myEndpoint.setCurrencyTypeToAddressMap(counterParty.currencyTypeToAddressMap);
        myEndpointChanged |= myEndpoint.setPublicName(counterParty.publicName);
        myEndpointChanged |= myEndpoint.setPublicIcon(counterParty.publicIcon);
        myEndpointChanged |= myEndpoint.setLocale(counterParty.getLocale());
        myEndpointChanged |= myEndpoint.setFederationFeatures(counterParty.getFederationFeatures());
        // With saveChanges true this re-enters handlePutEndpoint with my own endpoint. That nested
        // call takes no adoption branch, because isMyEndpoint is true there, so the recursion
        // stops after one level. endpointLock is reentrant, which allows the nested lock.
        if (myEndpointChanged && saveChanges)
            handlePutEndpoint(myEndpoint);
    }
         
    /**
     * Method to determine if an introduction of counterParty over to MyFederation is valid.
     * 1. They aren't the same federation
     * 2. Both endpoints are humans or things
     * 3. If both are humans and I have an email address, the counter party must not share my email address
     * 
     * @param myEndpoint my endpoint object
     * @param otherEndpoint the counter party object
     * @return true if we can successfully introduce otherEndpoint into my federation
     */
    static boolean isShouldIntroduceToMyFederation(Endpoint myEndpoint, Endpoint otherEndpoint)
    {
        if (!myEndpoint.getFederationID().equals(otherEndpoint.getFederationID()) &&
            myEndpoint.isHumanOrThing() && otherEndpoint.isHumanOrThing())
        {
            String myEmailAddress = myEndpoint.getSignedEmailAddress().emailAddress;
            if (!myEmailAddress.isEmpty() && myEndpoint.isHuman() && otherEndpoint.isHuman())
                return !myEmailAddress.equals(otherEndpoint.getSignedEmailAddress().emailAddress);
            return true;
        } 
        return false;
    }
    
    /**
     * Update the cache, and save the endpoint to flash when appropriate for my endpoint type
     * @param endpoint the endpoint to store in the cache
     * @return true if the endpoint was added, false if it was updated
     */
    private static boolean queueEndpointToSave(Endpoint endpoint)
    {
        try
        {
            endpointLock.lock();
            boolean saveToFlash = true;  // normal endpoints save to flash
            // Every save of a normal endpoint with an API version below 47000 sets it to
            // quarantine.
            if (endpoint.isNormal() && endpoint.getApiVersion() < 47000L)
                endpoint.setEndpointState(EndpointState.quarantine);
            EndpointID endpointID = endpoint.getEndpointID();
            // True only if the ID was not in CACHE. The given object replaces any existing entry
            // either way.
            boolean result = CACHE.put(endpointID, endpoint) == null;
            // This can run checkMyEndpoint again. endpointLock is reentrant, and when called from
            // checkMyEndpoint, myEndpointID is already set.
            Endpoint myEndpoint = getMyEndpoint();
            // Flash rules follow my own type. A human or thing persists everything except
            // replicators and MCPs. An MCP or replicator persists only its own endpoint. Any other
            // type of mine persists everything.
            switch (myEndpoint.getEndpointType())
            {
                case human, thing ->
                {
                    if (endpoint.isReplicator() || endpoint.isMCP())
                        saveToFlash = false;  // replicators and MCPs don't have their endpoint information stored in flash
                }
                case mcp, replicator ->
                {
                    if (!endpoint.isMyEndpoint(myEndpointID)) // all other endpoint objects don't get stored in flash if an MCP
                        saveToFlash = false;
                }
            }
            if (saveToFlash)
                saveEndpoint(endpoint);
            return result;
        }
        finally
        {
            endpointLock.unlock();
        }
    }  
    
    //*********************************************************************************************************************
    // proxy things
    //*********************************************************************************************************************
    
    //************************************************************************
    // endpoint details are changed
    // endpoint detail queries answered
    // Actuator Command Specs
    //************************************************************************
    
    /**
     * Sets the actuator commands my endpoint consumes
     * @param specs the ActuatorCommandSpecs to set
     */
    public static void setMyActuatorCommandsConsumed(List<ActuatorCommandSpec> specs)
    {
        Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
        if (myEndpoint.setActuatorCommandsConsumed(specs))
        {
            EndpointFactory.handlePutEndpoint(myEndpoint);
        }
    }
    
    /**
     * Get all the actuator commands my endpoint consumes
     * @return the list of actuator command specs
     */
    public static List<ActuatorCommandSpec> getMyActuatorCommandsConsumed()
    {
        return getActuatorCommandsConsumed(getMyEndpointID());
    }
    
    /**
     * Command Specs for any endpointID
     * @param endpointID the endpointID to query
     * @return List of specs for a particular endpointID
     */
    public static List<ActuatorCommandSpec> getActuatorCommandsConsumed(EndpointID endpointID)
    {
        Endpoint endpoint = getEndpoint(endpointID);
        if (endpoint != null)
            return endpoint.getActuatorCommandsConsumed();
        return new ArrayList<>();
    }
    
    //************************************************************************
    // Sensor Specs
    //************************************************************************
    
    /**
     * Get sensor specs produced by any endpointID
     * @param endpointID the endpointID to query
     * @return all the sensors produced by this endpointID
     */
    public static List<SensorSpec> getSensorsProduced(EndpointID endpointID)
    {
        Endpoint endpoint = getEndpoint(endpointID);
        if (endpoint != null)
            return endpoint.getSensorsProduced();
        return new ArrayList<>();
    }
    
    /**
     * Set the sensors my endpoint produces
     * @param specs the new sensors to publish
     */
    public static void setMySensorsProduced(List<SensorSpec> specs)
    {
        Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
        if (myEndpoint.setSensorsProduced(specs))
        {
            EndpointFactory.handlePutEndpoint(myEndpoint);
        }
    }
    
    /**
     * Get the Sensors that a thing advertises
     * @return The sensors I produce
     */
    public static List<SensorSpec> getMySensorsProduced()
    {
        return getSensorsProduced(getMyEndpointID());
    }
    
    /**
     * Gets the sensors consumed for any endpoint ID I have a copy of
     * @param endpointID endpointID to query
     * @return all the sensors that any endpoint consumes
     */
    public static List<SensorSpec> getSensorsConsumed(EndpointID endpointID)
    {
        Endpoint endpoint = getEndpoint(endpointID);
        if (endpoint != null)
            return endpoint.getSensorsConsumed();
        return new ArrayList<>();
    }
    
    public static void setMySensorsConsumed(List<SensorSpec> specs)
    {
        Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
        if (myEndpoint.setSensorsConsumed(specs))
        {
            EndpointFactory.handlePutEndpoint(myEndpoint);
        }
    }
    
    public static List<SensorSpec> getMySensorsConsumed()
    {
        return getSensorsConsumed(getMyEndpointID());
    }
}
