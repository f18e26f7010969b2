package io.miviVia.vortex.agents;

import io.miviVia.MiviVia;
import io.miviVia.common.Vote;
import io.miviVia.common.VoteStateMachine;
import io.miviVia.common.WriteBack;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.ConversationMetaData;
import io.miviVia.conversation.ConversationType;
import io.miviVia.conversation.MessageReferenceJournal;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointFeature;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.FederationStateMachine;
import io.miviVia.endpoint.Signet;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MediaMarker;
import io.miviVia.message.Message;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.message.MessageMetaData;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.networking.Transporter;
import io.miviVia.salutation.SalutationManager;
import io.miviVia.tag.DotTagFactory;
import io.miviVia.tag.TagJournal;
import io.miviVia.tag.TagTarget;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;
import io.miviVia.vortex.lookupService.FieldType;
import io.miviVia.vortex.lookupService.LookupResults;
import io.miviVia.vortex.lookupService.LookupService;
import io.miviVia.vortex.lookupService.Projection;
import io.miviVia.vortex.lookupService.ProjectionEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * AutonomicSynchronizer -> This class is responsible for keeping the database of this endpoint in sync with the databases of its
 * counterparties.
 * <p>
 * Database versions are tracked per endpoint and persisted. When versions disagree, a full DatabaseState is sent to the counterParty,
 * which computes the changes required on both sides, applies its own changes and sends the remaining changes back.
 */
public class AutonomicSynchronizer {

    private static final Logger LOG = Logger.getLogger(AutonomicSynchronizer.class.getSimpleName());
    private final EndpointID MY_ENDPOINT_ID;
    private final boolean iAmAHumanOrThing, iAmAnMCP;

    private final ConcurrentMap<EndpointID, AtomicLong> databaseVersions;
    private final ScheduledExecutorService executorService;
    private WriteBack versionWriteBack;
    private boolean keepRunning, notifyVersionChange;

    private static final boolean testMode;
    /**
     * Caps how many missing messages one sync fetches or sends, in each direction.
     */
    private static final long MAX_MISSING_MESSAGES_SIZE;
    private static volatile boolean created;

    static {
        testMode = false;
        MAX_MISSING_MESSAGES_SIZE = 16;
    }

    /**
     * SingletonHelper is where we will be creating our Singleton instance of this class
     */
    private static class SingletonHelper {
        /**
         * The JVM initializes SingletonHelper on the first read of INSTANCE, which makes creation
         * lazy and thread-safe without locking.
         */
        private static final AutonomicSynchronizer INSTANCE = new AutonomicSynchronizer();
    }

    /**
     * getInstance will be called to get the one and only instance of this class (this is a singleton)
     *
     * @return AutonomicSynchronizer
     */
    public static AutonomicSynchronizer getInstance() {
        return AutonomicSynchronizer.SingletonHelper.INSTANCE;
    }

    /**
     * Returns the same singleton as getInstance; there is no separate test instance.
     */
    public static AutonomicSynchronizer getTestInstance() {
        return AutonomicSynchronizer.SingletonHelper.INSTANCE;
    }

    /**
     * @return whether getInstance has created the synchronizer: a replicator or an MCP creates it on first use only
     */
    public static boolean isCreated() {
        return created;
    }

    /**
     * The private constructor for AutonomicSynchronizer
     */
    private AutonomicSynchronizer() {
        // Set at the start of construction, so isCreated turns true once getInstance or
        // getTestInstance first runs.
        created = true;
        databaseVersions = new ConcurrentHashMap<>();
        // With one thread, the version write-back, sendSynchronizeState and synchronizeCommunities
        // tasks never run at the same time.
        executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("AutonomicSynchronizer"));
        keepRunning = true;
        // My endpoint must already be known when the singleton is first requested.
        final Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
        MY_ENDPOINT_ID = myEndpoint.getEndpointID();
        iAmAHumanOrThing = myEndpoint.isHumanOrThing();
        iAmAnMCP = myEndpoint.isMCP();
        init();
    }

    /**
     * This method will be called immediately after construction to restore the versions and set up the WriteBack.
     */
    private void init() {
        LOG.log(Level.FINE, "Initializing");
        // First, attempt to restore any previous versions
        restoreVersions();
        // Then create a new instance for WriteBack
        versionWriteBack = new WriteBack(
                executorService, 12, 10, TimeUnit.MILLISECONDS,
                () -> {
                    long startTime = MiviVia.getSystemCurrentTimeMillis();
                    SecureFile secureFile = SecureFileSystem.getSecureFile("databaseVersions");
                    // An empty map deletes the file instead of saving an empty JSON object.
                    if (databaseVersions.isEmpty()) {
                        secureFile.delete();
                    } else {
                        JSONObject json = new JSONObject();
                        // Keys are written with toString and read back with EndpointID.fromString
                        // in restoreVersions. The two must stay inverses, or restored versions
                        // land under different IDs.
                        databaseVersions.forEach((endpointID, atomicLong) -> json.put(endpointID.toString(), atomicLong.get()));
                        secureFile.putJSON(json);
                        secureFile.save();
                    }
                    LOG.log(Level.FINER, "WriteBack versions in {0} ms", MiviVia.getSystemCurrentTimeMillis() - startTime);
                    // The broadcast runs in the same task, after the versions are persisted. The
                    // flag is cleared before sending, so a change during the send arms it again.
                    if (notifyVersionChange) {
                        // My version changed, tell the other humans and things
                        long myVersion = getMyDatabaseVersion();
                        LOG.log(Level.FINEST, "Sending my version is {0}", myVersion);
                        notifyVersionChange = false;
                        Transporter.getInstance().send(
                                EndpointFactory.getAllOtherHumanAndThingIDs(),
                                Payload.setDatabaseVersion(myVersion)
                        );
                    }
                }
        );
    }

    private void restoreVersions() {
        SecureFile secureFile = SecureFileSystem.getSecureFile("databaseVersions");
        // A missing or empty file leaves the map empty, and every version then reads as 0.
        if (!secureFile.isEmpty()) {
            JSONObject json = secureFile.getJSONObject();
            json.keySet().forEach(key -> databaseVersions.put(
                    EndpointID.fromString(key),
                    new AtomicLong(json.getLong(key))
            ));
        }
    }

    /**
     * This method will be called whenever this universe changes any of its database states.
     */
    public void incrementMyDatabaseVersion() {
        // The first call creates the counter at 0, so the first increment yields 1. Only humans
        // and things flag a broadcast. Because this is an assignment rather than an OR, on other
        // endpoints it also clears a flag set by resetMyDatabaseVersion that the write-back has
        // not yet acted on.
        final long version = databaseVersions.computeIfAbsent(MY_ENDPOINT_ID, k -> new AtomicLong()).incrementAndGet();
        notifyVersionChange = iAmAHumanOrThing;
        LOG.log(Level.FINER, "Set my database version to {0}", version);
        versionWriteBack.writeBack();
    }

    /**
     * This method will be called to reset my database version to zero.
     */
    public void resetMyDatabaseVersion() {
        databaseVersions.computeIfAbsent(MY_ENDPOINT_ID, k -> new AtomicLong()).set(0);
        // A reset always flags a broadcast, whatever the kind of endpoint.
        notifyVersionChange = true;
        LOG.log(Level.FINER, "Reset database version");
        versionWriteBack.writeBack();
    }

    /**
     * This method will be called to get the latest version of my database.
     *
     * @return long
     */
    public long getMyDatabaseVersion() {
        return getDatabaseVersion(MY_ENDPOINT_ID);
    }

    /**
     * This method will be called to get the database version for a given universe.
     *
     * @param endpointID a valid EndpointID of the universe in question.
     * @return long
     */
    private long getDatabaseVersion(final EndpointID endpointID) {
        // Reading has a side effect: an unknown endpoint gets a 0 entry, which the next write-back
        // persists.
        return databaseVersions.computeIfAbsent(endpointID, k -> new AtomicLong()).get();
    }

    /**
     * This method will be called whenever our universe learns the database version of a counterParty. The value is stored and persisted
     * when it changed.
     *
     * @param counterPartyID a valid EndpointID for the counterParty.
     * @param version        our counterparty's version number.
     */
    public void setDatabaseVersion(final EndpointID counterPartyID, final long version) {
        // A write-back is scheduled only when the value changed. A first report of 0 for an
        // unknown endpoint creates the entry without scheduling one.
        long lastVersion = databaseVersions.computeIfAbsent(counterPartyID, k -> new AtomicLong()).getAndSet(version);
        if (lastVersion != version) {
            LOG.log(Level.FINER, "Updated database version for {0} to {1}", new Object[]{counterPartyID, version});
            versionWriteBack.writeBack();
        }
    }

    /**
     * getDatabaseVersionContainer will be called to generate a container holding my database version and the version I know for the
     * counterParty.
     *
     * @param counterPartyID a valid EndpointID for the counterParty.
     * @return DatabaseVersionContainer
     */
    public DatabaseVersionContainer getDatabaseVersionContainer(final EndpointID counterPartyID) {
        return new DatabaseVersionContainer(getMyDatabaseVersion(), getDatabaseVersion(counterPartyID));
    }

    /**
     * This method will be called to orchestrate the shutdown of all exchanges under the control of this class.
     */
    public void shutdown() {
        // Guarded so repeated calls do nothing. The WriteBack is shut down before the executor,
        // and shutdownNow then interrupts any task still running.
        if (keepRunning) {
            LOG.log(Level.INFO, "Shutdown");
            keepRunning = false;
            versionWriteBack.shutdown();
            executorService.shutdownNow();
        }
    }

    /**
     * This method will be called by the counter party to synchronize the communities state between two federations.
     *
     * @param counterPartyID           a valid EndpointID of the universe that sent this request (not the federation, just the Endpoint).
     * @param counterPartyFederationID a valid FederationID describing the origin of this request.
     * @param counterPartyState        a valid DatabaseState object containing the states both universes will reconcile.
     */
    public void handleSynchronizeCommunityState(
            final EndpointID counterPartyID, final FederationID counterPartyFederationID, final DatabaseState counterPartyState
    ) {
        // First, gather our current community state for the counterParty
        final DatabaseState myState = getMyCommunityState(counterPartyFederationID);
        // My state is limited to posts and communities the counterParty subscribes to. Only
        // counterPartyChanges are applied. Changes for this side are computed and then discarded,
        // and no version is recorded.
        LOG.log(Level.FINE, "Synchronizing Community information with {0}", counterPartyID);
        final DatabaseChanges counterPartyChanges = new DatabaseChanges();
        computeCommunityStateChanges(
                EndpointFactory.getMyFederationID(), myState, counterPartyFederationID, counterPartyState, counterPartyChanges
        );
        applyChangesToCounterParty(counterPartyFederationID, counterPartyID, counterPartyChanges);
    }

    /**
     * computeCommunityStateChanges -> computes the community changes that have to be applied to the counterParty
     *
     * @param myFederationID           the FederationID for the universe responding to a request from the sender.
     * @param myState                  the DatabaseState for this universe.
     * @param counterPartyFederationID a valid FederationID for the universe that originated the request
     * @param counterPartyState        the DatabaseState supplied by our partner
     * @param counterPartyChanges      the DatabaseChanges that will be sent back to the counterParty.
     */
    void computeCommunityStateChanges(
            final FederationID myFederationID, final DatabaseState myState,
            final FederationID counterPartyFederationID, final DatabaseState counterPartyState,
            final DatabaseChanges counterPartyChanges
    ) {
        // Local and dropped on return; it exists only so the two-way helpers have a target for
        // this side.
        DatabaseChanges myChanges = new DatabaseChanges();
        // Conversations the counterParty knows about that no longer exist here are deleted
        fixPurgedCommunitiesAndPosts(counterPartyState, counterPartyChanges);
        // Comes after fixPurgedCommunitiesAndPosts, which prunes from the counterParty's state
        // every conversation no longer held here and schedules its deletion there.
        determineConversationsToDelete(counterPartyState, myState, counterPartyChanges); // syncDeletedConversationJournalOtherToThis
        determineConversationsToLeave(myState, counterPartyState, counterPartyFederationID, myChanges, counterPartyChanges); // syncLeftConversations
        determineConversationsToLeave(counterPartyState, myState, myFederationID, counterPartyChanges, myChanges); // syncLeftConversations
        // Now, we will investigate alignment issues between our data sets
        reconcileCommunities(myFederationID, myState, counterPartyState, myChanges, counterPartyChanges);
        reconcileCommunities(counterPartyFederationID, counterPartyState, myState, counterPartyChanges, myChanges);
        // Message references go one way only, from my journals to the counterParty's.
        reconcileMessageReferences(myState, counterPartyState, counterPartyChanges, counterPartyFederationID);
        reconcileMessages(myState, counterPartyState, myChanges, counterPartyChanges, counterPartyFederationID);
        reconcileMessages(counterPartyState, myState, counterPartyChanges, myChanges, myFederationID);
    }

    /**
     * This method will be called to ensure that both my state and the state of my counterParty are in alignment with each other.
     *
     * @param counterPartyID    a valid EndpointID for a universe that wishes to synchronize with this universe.
     * @param counterPartyState the DatabaseState of the counterParty requesting this synchronization
     */
    public void handleSynchronizeState(final EndpointID counterPartyID, final DatabaseState counterPartyState) {
        // Connectivity is checked before the state is gathered and again between steps. A drop
        // stops the sync part-way: changes already applied stay, and the counterParty's version is
        // not recorded.
        Transporter transporter = Transporter.getInstance();
        if (!transporter.isConnected(counterPartyID)) {
            LOG.log(Level.FINE, "Unable to synchronize with {0}, counterParty is no longer connected", counterPartyID);
            return;
        }
        LOG.log(Level.FINE, "Processing synchronize state from {0}, version {1}", new Object[]{counterPartyID, counterPartyState.databaseVersion});
        Endpoint counterParty = EndpointFactory.getEndpoint(counterPartyID);
        Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
        // Before we proceed, we need a DatabaseState object for this server
        DatabaseState myState = getMyState(counterParty.getFederationID());
        DatabaseChanges myChanges = new DatabaseChanges();
        DatabaseChanges counterPartyChanges = new DatabaseChanges();

        computeStateChanges(myEndpoint, myState, myChanges, counterParty, counterPartyState, counterPartyChanges);

        if (!transporter.isConnected(counterPartyID)) {
            LOG.log(Level.FINE, "Unable to synchronize with {0}, counterParty is no longer connected", counterPartyID);
            return;
        }
        // My changes are applied before the counterParty's. The relationship lookup and the
        // conversation fetch inside applyChangesToMe block this thread until they are answered.
        applyChangesToMe(myEndpoint.getFederationID(), counterPartyID, myChanges);
        if (!transporter.isConnected(counterPartyID)) {
            LOG.log(Level.FINE, "Unable to synchronize with {0}, counterParty is no longer connected", counterPartyID);
            return;
        }
        applyChangesToCounterParty(counterParty.getFederationID(), counterPartyID, counterPartyChanges);
        // The counterParty's version is recorded only when every step ran with the link up. After
        // an abort, the stored version still differs from what the counterParty reports, so the
        // next validateDatabaseState starts another sync.
        if (!transporter.isConnected(counterPartyID)) {
            LOG.log(Level.FINE, "Unable to synchronize with {0}, counterParty is no longer connected", counterPartyID);
            return;
        }
        // Record the counterParty's version
        setDatabaseVersion(counterPartyID, counterPartyState.databaseVersion);
    }

    /**
     * Fills myChanges and counterPartyChanges from the two states but applies nothing itself;
     * applyChangesToMe and applyChangesToCounterParty do that. The helpers prune the two
     * DatabaseState objects as they go, through removeFederationArtifacts,
     * removeConversationArtifacts and removeMessageArtifacts. The step order therefore matters,
     * because each pruning step hides data from every later comparison. Most helpers are called
     * twice with the roles swapped so each side is checked against the other.
     */
    public void computeStateChanges(Endpoint myEndpoint, DatabaseState myState, DatabaseChanges myChanges,
                                    Endpoint counterPartyEndpoint, DatabaseState counterPartyState, DatabaseChanges counterPartyChanges) {
        EndpointID counterPartyID = counterPartyEndpoint.getEndpointID();
        FederationID counterPartyFederationID = counterPartyEndpoint.getFederationID();
        FederationID myFederationID = myEndpoint.getFederationID();
        boolean sameFederation = myFederationID.equals(counterPartyFederationID);
        // Any changes to the federations will impact how we handle alignment of federation members...
        if (sameFederation) {
            // Federation journals are compared only within one federation. They run first because
            // a revoked or outcasted federation is pruned from the receiving state before anything
            // else looks at it.
            reconcileFederationJournals(myState, myChanges, counterPartyState, counterPartyChanges);
        }
        // Deleted federation members are reconciled before the federation state maps are compared
        reconcileDeletedMembers(counterPartyState, counterPartyFederationID, myState, myChanges, sameFederation);
        // Runs before reconcileFederationStateMap so that endpoints already scheduled for deletion
        // on a side are gone from that side's federation members before the member lists are
        // compared.
        reconcileDeletedMembers(myState, myFederationID, counterPartyState, counterPartyChanges, sameFederation);
        if (sameFederation) {
            checkForMissingConversations(counterPartyState, myState, myChanges);
            checkForMissingConversations(myState, counterPartyState, counterPartyChanges);
            // Outcast messages and conversations
            reconcileOutcastMessages(counterPartyState, myState, myChanges);
            reconcileOutcastMessages(myState, counterPartyState, counterPartyChanges);
            reconcileOutcastConversationsJournal(counterPartyState, myState, myChanges);
            reconcileOutcastConversationsJournal(myState, counterPartyState, counterPartyChanges);
            // These operations will try to reconcile conversation voting and message voting
            reconcileConversationVoting(counterPartyState, myState, myChanges);
            reconcileConversationVoting(myState, counterPartyState, counterPartyChanges);
            reconcileMessageVoting(counterPartyState, myState, myChanges);
            reconcileMessageVoting(myState, counterPartyState, counterPartyChanges);
            reconcileConversationMarkers(counterPartyState, myState, myChanges);
            reconcileConversationMarkers(myState, counterPartyState, counterPartyChanges);
            // We will reconcile any messages that have a media marker set
            reconcileMediaMarkers(counterPartyState, myState, myChanges);
            reconcileMediaMarkers(myState, counterPartyState, counterPartyChanges);
            // Tag lists
            reconcileDotTags(counterPartyState, myState, myChanges);
            reconcileDotTags(myState, counterPartyState, counterPartyChanges);
            // Trusted Tags
            reconcileTrustedTags(counterPartyState, myState, myChanges);
            reconcileTrustedTags(myState, counterPartyState, counterPartyChanges);
        }
        // Compare what both sides know about the members of each federation
        reconcileFederationStateMap(myState, myChanges, counterPartyState, counterPartyChanges, sameFederation, myEndpoint.getEndpointID());
        // In each call the first state's members are compared with the second's. The endpoint ID
        // passed is the first party's own, so that party never requests its own record from the
        // other side.
        reconcileFederationStateMap(counterPartyState, counterPartyChanges, myState, myChanges, sameFederation, counterPartyID);
        // Now, look for conversations that should be deleted or that have been left
        determineConversationsToDelete(myState, counterPartyState, myChanges);
        determineConversationsToDelete(counterPartyState, myState, counterPartyChanges);
        determineConversationsToLeave(myState, counterPartyState, counterPartyFederationID, myChanges, counterPartyChanges);
        determineConversationsToLeave(counterPartyState, myState, myFederationID, counterPartyChanges, myChanges);
        // Subscribers of owned conversations
        long now = MiviVia.getSystemCurrentTimeMillis();
        // Both directions share one now. The check reads firstPartyChanges.conversationsToRequest
        // as filled so far by checkForMissingConversations and determineConversationsToLeave.
        // reconcileConversations runs later, so its requests do not keep a subscriber from being
        // deleted here.
        deleteSubscribersFromConversationOwnedBy(myState, myFederationID, myChanges, counterPartyState, counterPartyFederationID, counterPartyChanges, now);
        deleteSubscribersFromConversationOwnedBy(counterPartyState, counterPartyFederationID, counterPartyChanges, myState, myFederationID, myChanges, now);
        // Invitation tracking: invited again only to a conversation not held already (its acceptance may be on its way)
        counterPartyState.invitationMap.forEach((conversation, time) -> {
            // Invitation keys are Conversation objects, checked against conversationStateMap by
            // their ConversationID.
            if (!myState.conversationStateMap.containsKey(conversation.getConversationID())) {
                myChanges.conversationsInvitedToJoin.put(conversation, time);
            }
        });
        myState.invitationMap.forEach((conversation, time) -> {
            if (!counterPartyState.conversationStateMap.containsKey(conversation.getConversationID())) {
                counterPartyChanges.conversationsInvitedToJoin.put(conversation, time);
            }
        });
        // Both universes identify conversations that are missing or outdated on either side
        reconcileConversations(myFederationID, myState, counterPartyState, myChanges, counterPartyChanges);
        // Runs after the delete, leave and subscriber steps, so conversations pruned there are
        // neither pushed nor requested.
        reconcileConversations(counterPartyFederationID, counterPartyState, myState, counterPartyChanges, myChanges);
        // Both universes will identify areas of discrepancy in the message reference journals.
        reconcileMessageReferences(counterPartyState, myState, myChanges, myFederationID);
        // The argument order is swapped compared with the message steps. Each call checks the
        // first state's journals against the second's and schedules additions and deletions for
        // the second side only.
        reconcileMessageReferences(myState, counterPartyState, counterPartyChanges, counterPartyFederationID);
        // Finally, identify messages that are outdated or missing on either side
        reconcileMessages(myState, counterPartyState, myChanges, counterPartyChanges, counterPartyFederationID);
        reconcileMessages(counterPartyState, myState, counterPartyChanges, myChanges, myFederationID);
    }

    /**
     * This method will be called after alignment issues have been identified.
     *
     * @param federationID      FederationID for my universe
     * @param counterPartyID    the EndpointID of the counterParty
     * @param databaseChanges   the data structure containing all the changes to apply to me.
     */
    private void applyChangesToMe(final FederationID federationID, final EndpointID counterPartyID, final DatabaseChanges databaseChanges) {
        // The db- steps keep the same order as in applyChangesToCounterParty: revocations and
        // outcasts come before relationship requests, and endpoint deletions come before endpoint
        // requests. Here the ToRequest sets mean items to fetch from the counterParty. In
        // applyChangesToCounterParty the same sets mean items to push to it.
        Transporter transporter = Transporter.getInstance();
        SalutationManager salutationManager = SalutationManager.getInstance();
        // db-1 -- There are federations to revoke
        if (!databaseChanges.federationsToRevoke.isEmpty()) {
            LOG.log(Level.FINER, "Revoking {0} federations", databaseChanges.federationsToRevoke.size());
            databaseChanges.federationsToRevoke.forEach(
                    (fid, time) -> salutationManager.handleRevokeRelationship(fid, false, time, false)
            );
        }
        // db-2 -- There are federations to outcast
        if (!databaseChanges.federationsToOutcast.isEmpty()) {
            LOG.log(Level.FINER, "Outcasting {0} federations", databaseChanges.federationsToOutcast.size());
            databaseChanges.federationsToOutcast.forEach(
                    (fid, time) -> salutationManager.handleRevokeRelationship(fid, true, time, false)
            );
        }
        // db-3 -- Are there any federation to request a salutation with
        if (!databaseChanges.federationsToRequestARelationshipWith.isEmpty()) {
            LOG.log(Level.FINER, "Requesting relationship with {0} federations", databaseChanges.federationsToRequestARelationshipWith.size());
            List<String> federationIDStrings = new ArrayList<>();
            databaseChanges.federationsToRequestARelationshipWith.forEach(fid -> federationIDStrings.add(fid.toString()));
            // Asks for the signets of members of the listed federations. Every endpoint already
            // known here is passed as an exclusion.
            Projection projection = new Projection()
                    .setApplicationDefinedTag("beginReconcileFederations")
                    .addExclusions(EndpointFactory.getAllEndpointIDs())
                    .addProjectionEntry(
                            new ProjectionEntry()
                                    .setApplicationDefinedTag("by federation id")
                                    .addMatchAnyField(FieldType.federationID, federationIDStrings)
                                    .addReturnField(FieldType.signet)
                    );
            // Set by ack or nak. This thread polls it below, so the step blocks until a reply
            // arrives or the deadline passes.
            AtomicBoolean done = new AtomicBoolean(false);
            LookupService.lookup(
                    projection,
                    new ReplyHandler() {
                        @Override
                        public void ack(Payload payload) {
                            try {
                                LookupResults lookupResults = payload.getLookupResults();
                                if (lookupResults != null) {
                                    List<Signet> signets = new ArrayList<>();
                                    lookupResults.lookupResults.forEach(
                                            lookupResult -> LookupService.extractSignetsFromLookupResult(signets, lookupResult, LOG)
                                    );
                                    if (!signets.isEmpty()) {
                                        LOG.log(Level.FINER, "federationsToRequestARelationshipWith: got {0} signets to begin salutations with", signets.size());
                                        salutationManager.requestRelationship(signets, false, false, null);
                                    } else {
                                        LOG.log(Level.FINE, "federationsToRequestARelationshipWith -> no signets received from projection");
                                    }
                                }
                            } catch (Exception ex) {
                                // A failure while handling the results is only logged. The finally
                                // block still releases the waiting thread.
                                LOG.log(Level.FINE, "Fault during federation lookup", ex);

                            } finally {
                                done.set(true);
                            }
                        }

                        @Override
                        public void nak() {
                            LOG.log(Level.FINE, "NAK -> Failed federation lookup");
                            done.set(true);
                        }
                    },
                    TimeUnit.SECONDS.toMillis(30)
            );
            // One second beyond the 30 s lookup timeout, so the lookup's own reply or nak normally
            // arrives first. With 100 ms polling the thread is blocked for at most about 31.1 s.
            long maxWaitTime = MiviVia.getSystemCurrentTimeMillis() + TimeUnit.SECONDS.toMillis(31);
            boolean timeout = false;
            while (!done.get() && !timeout) {
                try {
                    TimeUnit.MILLISECONDS.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait as if the reply had arrived.
                    done.set(true);
                }
                timeout = MiviVia.getSystemCurrentTimeMillis() > maxWaitTime;
            }
            // A timeout is only logged and the later steps run regardless. A reply that arrives
            // after this point still requests relationships from the handler.
            if (timeout) {
                LOG.log(Level.WARNING, "Timeout out waiting for federationsToRequestARelationshipWith projection");
            }
        }

        // db-4 -- endpoints to delete
        if (!databaseChanges.endpointsToDelete.isEmpty()) {
            LOG.log(Level.FINER, "Deleting {0} endpoints", databaseChanges.endpointsToDelete.size());
            // Each deletion is stamped with the local current time, not with a time from the
            // counterParty.
            databaseChanges.endpointsToDelete.forEach(
                    endpointID -> EndpointFactory.handleDeleteEndpoint(endpointID, federationID, MiviVia.getSystemCurrentTimeMillis())
            );
        }
        // db-4 -- Are there any endpoints we need to request
        if (!databaseChanges.endpointsToRequest.isEmpty()) {
            LOG.log(Level.FINER, "Requesting {0} endpoints from {1}", new Object[]{databaseChanges.endpointsToRequest.size(), counterPartyID});
            // Only the request is sent. This method neither waits for nor handles the endpoints
            // that come back.
            transporter.synchronousSend(counterPartyID, Payload.getEndpoints(new ArrayList<>(databaseChanges.endpointsToRequest)));
        }
        // db-5 -- Are there any conversations to delete?
        if (!databaseChanges.conversationsToDelete.isEmpty()) {
            LOG.log(Level.FINER, "Delete {0} conversations", databaseChanges.conversationsToDelete.size());
            databaseChanges.conversationsToDelete.forEach(ConversationFactory::handleDeleteConversation);
        }
        // db-6 -- Are there any conversations we need to request from the counterParty?
        if (!databaseChanges.conversationsToRequest.isEmpty()) {
            LOG.log(Level.FINER, "Requesting {0} conversations from {1}", new Object[]{databaseChanges.conversationsToRequest.size(), counterPartyID});
            // Unlike the db-3 lookup, this wait has no deadline. It ends only on ack, nak or an
            // interrupt, and it runs on the calling thread.
            AtomicBoolean done = new AtomicBoolean(false);
            transporter.sendRequest(
                    counterPartyID,
                    Payload.getConversations(new ArrayList<>(databaseChanges.conversationsToRequest)),
                    -1,
                    new ReplyHandler() {
                        @Override
                        public void ack(final Payload payload) {
                            List<Conversation> list = payload.getConversations();
                            if (list != null) {
                                LOG.log(Level.FINER, "Received {0} conversations from {1}", new Object[]{list.size(), counterPartyID});
                                // Each received conversation is stored with the counterParty
                                // recorded as its source. A null list is logged and the wait still
                                // ends.
                                list.forEach(conversation -> ConversationFactory.handlePutConversation(conversation, counterPartyID));
                            } else {
                                LOG.log(Level.FINER, "Did not receive any conversations from request to {0}", counterPartyID);
                            }
                            done.set(true);
                        }

                        @Override
                        public void nak() {
                            LOG.log(Level.WARNING, "Failed to get conversations while synchronizing state with {0}", counterPartyID);
                            done.set(true);
                        }
                    }
            );
            while (!done.get()) {
                try {
                    TimeUnit.MILLISECONDS.sleep(250);
                } catch (InterruptedException ignored) {
                    done.set(true);
                }
            }
        }
        // db-7 -- Are there any subscribers to delete?
        if (!databaseChanges.subscribersToDeleteFromAConversation.isEmpty()) {
            databaseChanges.subscribersToDeleteFromAConversation.forEach(
                    (conversationID, subscriberMap) -> {
                        LOG.log(Level.FINER, "Delete {0} subscribers from conversation {1}", new Object[]{subscriberMap.size(), conversationID});
                        // One delete call per subscriber, each carrying its own time from the map.
                        subscriberMap.forEach(
                                (fid, time) -> ConversationFactory.handleDeleteSubscribersFromConversation(
                                        conversationID, Collections.singletonList(fid), time, false
                                )
                        );
                    }
            );
        }
        // db-8 -- There are conversations to invite us to join...
        if (!databaseChanges.conversationsInvitedToJoin.isEmpty()) {
            LOG.log(Level.FINER, "Invited to join {0} conversations", databaseChanges.conversationsInvitedToJoin.size());
            ConversationAgent conversationAgent = ConversationAgent.getInstance();
            databaseChanges.conversationsInvitedToJoin.forEach(conversationAgent::handleInviteToJoinConversation);
        }
        // db-9 -- Are there any messages to add to a conversation
        if (!databaseChanges.messagesToAddToAConversation.isEmpty()) {
            LOG.log(Level.FINER, "Adding message references to {0} conversations", databaseChanges.messagesToAddToAConversation.size());
            // One call per message, so each message keeps its own parent and time.
            databaseChanges.messagesToAddToAConversation.forEach(
                    (conversationID, messagesToAdd) -> messagesToAdd.forEach(
                            (messageID, messageStateContainer) -> ConversationFactory.handleAddMessagesToConversation(
                                    conversationID, messageStateContainer.parentMessageID, Collections.singletonList(messageID), messageStateContainer.when
                            )
                    )
            );
        }
        // db-10 -- Are there any messages that we need to be deleted?
        if (!databaseChanges.messagesToDeleteFromAConversation.isEmpty()) {
            LOG.log(Level.FINER, "Delete message references from {0} conversations", databaseChanges.messagesToDeleteFromAConversation.size());
            databaseChanges.messagesToDeleteFromAConversation.forEach(
                    (conversationID, messagesToDelete) -> messagesToDelete.forEach(
                            (messageID, time) -> ConversationFactory.handleDeleteMessagesFromConversation(conversationID, Collections.singletonList(messageID), time)
                    )
            );
        }
        // db-11 -- Are there any votes related to the conversation that need to be cast?
        if (!databaseChanges.conversationVotesToApply.isEmpty()) {
            LOG.log(Level.FINER, "Applying {0} conversation votes to me", databaseChanges.conversationVotesToApply.size());
            databaseChanges.conversationVotesToApply.forEach(
                    (conversationID, voteStateMachine) -> ConversationFactory.castMyVote(conversationID, voteStateMachine.vote, voteStateMachine.lastChanged, false)
            );
        }
        // db-12 -- Are there any conversation markers that we need to apply locally?
        if (!databaseChanges.markersToSend.isEmpty()) {
            LOG.log(Level.FINER, "Applying {0} conversation markers to me", databaseChanges.markersToSend.size());
            databaseChanges.markersToSend.forEach(
                    (conversationID, markerStateContainer) -> ConversationFactory.handleSetMarkers(
                            conversationID, markerStateContainer.previousMarker, markerStateContainer.currentMarker, false
                    )
            );
        }
        // db-13 -- Are there any messages which must be outcasted?
        if (!databaseChanges.messagesToOutcast.isEmpty()) {
            LOG.log(Level.FINER, "Outcast {0} messages from me", databaseChanges.messagesToOutcast.size());
            databaseChanges.messagesToOutcast.forEach(messageID -> MessageFactory.outcastMessage(messageID, false));
        }
        // db-14 -- Are there any messages that we need to request?
        if (!databaseChanges.messagesToRequest.isEmpty()) {
            LOG.log(Level.FINER, "Requesting {0} messages from {1}", new Object[]{databaseChanges.messagesToRequest.size(), counterPartyID});
            // The messages are only requested and never waited for. Removing them from
            // messagesThatAreMissing afterwards uses the probe ComparableMessageID(messageID,
            // false, 0). That probe matches an entry only if ComparableMessageID equality ignores
            // the flag and the time.
            transporter.synchronousSend(counterPartyID, Payload.getMessages(new ArrayList<>(databaseChanges.messagesToRequest)));
            // IMPORTANT: WE MUST REMOVE THESE MESSAGES FROM THE MESSAGES THAT ARE MISSING ARRAY LIST
            databaseChanges.messagesToRequest.forEach(messageID -> databaseChanges.messagesThatAreMissing.remove(new ComparableMessageID(messageID, false, 0)));
        }
        // db-14-1 db-14-2 -- We will request up to MAX_MISSING_MESSAGES_SIZE missing messages
        if (!databaseChanges.messagesThatAreMissing.isEmpty()) {
            ArrayList<MessageID> messageIDs = new ArrayList<>();
            // At most MAX_MISSING_MESSAGES_SIZE (16) missing messages are requested per sync. The
            // rest are left for a later sync, which finds them missing again if they still are.
            for (ComparableMessageID comparableMessageID : databaseChanges.messagesThatAreMissing.getSubList(0, MAX_MISSING_MESSAGES_SIZE)) {
                messageIDs.add(comparableMessageID.messageID);
            }
            LOG.log(Level.FINER, "Requesting {0} missing messages from {1}", new Object[]{messageIDs.size(), counterPartyID});
            transporter.synchronousSend(counterPartyID, Payload.getMessages(messageIDs));
        }
        // db-15 -- Are there any votes related to a message that need to be cast?
        if (!databaseChanges.messageVotesToApply.isEmpty()) {
            LOG.log(Level.FINER, "Applying {0} message votes to me", databaseChanges.messageVotesToApply.size());
            databaseChanges.messageVotesToApply.forEach(
                    (messageID, voteStateMachine) -> MessageFactory.castMyVote(null, messageID, voteStateMachine.vote, voteStateMachine.lastChanged, false)
            );
        }
        // db-16 -- Are there any media markers that need to be updated
        if (!databaseChanges.mediaMarkersToSet.isEmpty()) {
            LOG.log(Level.FINER, "Applying {0} message media markers to me", databaseChanges.mediaMarkersToSet.size());
            databaseChanges.mediaMarkersToSet.forEach(
                    (rootChunkID, mediaMarker) -> MessageFactory.setMediaMarker(rootChunkID, mediaMarker.marker, mediaMarker.lastChanged, false)
            );
        }
        // db-17-1 -- There are conversations to outcast
        if (!databaseChanges.conversationsToOutcast.isEmpty()) {
            LOG.log(Level.FINER, "Outcast {0} communities from me", databaseChanges.conversationsToOutcast.size());
            databaseChanges.conversationsToOutcast.forEach((conversationID, when) -> ConversationFactory.outcastConversation(conversationID, when, false));
        }
        // db-17-2 -- There are conversations to restore
        if (!databaseChanges.conversationsToRestore.isEmpty()) {
            LOG.log(Level.FINER, "Restore {0} communities to me", databaseChanges.conversationsToRestore.size());
            databaseChanges.conversationsToRestore.forEach((conversationID, when) -> ConversationFactory.restoreOutcastConversation(conversationID, when, false));
        }
        // db-18-1 -- There are DotTags to add to my federation Journals
        if (!databaseChanges.federationTagsToAdd.isEmpty()) {
            databaseChanges.federationTagsToAdd.forEach(
                    (fid, tagContainer) -> EndpointFactory.handleAddTag(tagContainer.tag, fid, tagContainer.when, false)
            );
        }
        // db-18-2 -- There are DotTags to delete from my federation journals
        if (!databaseChanges.federationTagsToDelete.isEmpty()) {
            databaseChanges.federationTagsToDelete.forEach(
                    (fid, tagContainer) -> EndpointFactory.handleDeleteTag(tagContainer.tag, fid, tagContainer.when, false, false)
            );
        }
        // db-18-3 -- There are DotTags to add to my conversation Journals
        if (!databaseChanges.conversationTagsToAdd.isEmpty()) {
            databaseChanges.conversationTagsToAdd.forEach(
                    (cid, container) -> ConversationFactory.handleAddTag(container.tag, cid, container.when, TagTarget.conversation, false)
            );
        }
        // db-18-4 -- There are DotTags to delete from my conversation journals
        if (!databaseChanges.conversationTagsToDelete.isEmpty()) {
            databaseChanges.conversationTagsToDelete.forEach(
                    (cid, container) -> ConversationFactory.handleDeleteTag(container.tag, cid, container.when, TagTarget.conversation, false, false)
            );
        }
        // db-18-5 -- There are DotTags to add to my conversation subscriber Journals
        if (!databaseChanges.conversationSubscribersTagsToAdd.isEmpty()) {
            databaseChanges.conversationSubscribersTagsToAdd.forEach(
                    (cid, container) -> ConversationFactory.handleAddTag(container.tag, cid, container.when, TagTarget.subscribers, false)
            );
        }
        // db-18-6 -- There are DotTags to delete from my conversation subscriber journals
        if (!databaseChanges.conversationSubscribersTagsToDelete.isEmpty()) {
            databaseChanges.conversationSubscribersTagsToDelete.forEach(
                    (cid, container) -> ConversationFactory.handleDeleteTag(container.tag, cid, container.when, TagTarget.subscribers, false, false)
            );
        }
        // db-18-7 -- There are DotTags to add to my conversation messages Journals
        if (!databaseChanges.conversationMessagesTagsToAdd.isEmpty()) {
            databaseChanges.conversationMessagesTagsToAdd.forEach(
                    (cid, container) -> ConversationFactory.handleAddTag(container.tag, cid, container.when, TagTarget.messages, false)
            );
        }
        // db-18-8 -- There are DotTags to delete from my conversation messages journals
        if (!databaseChanges.conversationMessagesTagsToDelete.isEmpty()) {
            databaseChanges.conversationMessagesTagsToDelete.forEach(
                    (cid, container) -> ConversationFactory.handleDeleteTag(container.tag, cid, container.when, TagTarget.messages, false, false)
            );
        }
        // db-18-9 -- There are DotTags to add to my message Journals
        if (!databaseChanges.messageTagsToAdd.isEmpty()) {
            databaseChanges.messageTagsToAdd.forEach(
                    (mid, container) -> MessageFactory.handleAddTag(container.tag, mid, container.when, false)
            );
        }
        // db-18-10 -- There are DotTags to delete from my message journals
        if (!databaseChanges.messageTagsToDelete.isEmpty()) {
            databaseChanges.messageTagsToDelete.forEach(
                    (mid, container) -> MessageFactory.handleDeleteTag(container.tag, mid, container.when, false, false)
            );
        }
        // db-19-1 -- There are TagIDs to add to my trusted tags journal;
        if (!databaseChanges.tagsToTrust.isEmpty()) {
            databaseChanges.tagsToTrust.forEach(
                    (tid, when) -> ConnectionAgent.getInstance().handleAddTrustedTag(tid, when, false)
            );
        }
        // db-19-2 -- There are TagIDs to delete from my trusted tags journal;
        if (!databaseChanges.tagsToNoLongerTrust.isEmpty()) {
            databaseChanges.tagsToNoLongerTrust.forEach(
                    (tid, when) -> ConnectionAgent.getInstance().handleRemoveTrustedTag(tid, when, false)
            );
        }
    }

    /**
     * On an MCP the payload is wrapped for replication to this single counterParty and sent
     * without waiting. Elsewhere it is sent synchronously. Every caller ignores the result, so a
     * failed send never stops the remaining steps.
     */
    private boolean sendToDestination(final EndpointID counterPartyID, Payload payload) {
        if (iAmAnMCP) {
            return Transporter.getInstance().send(counterPartyID, Payload.replicatePayload(Collections.singletonList(counterPartyID), payload));
        } else {
            return Transporter.getInstance().synchronousSend(counterPartyID, payload);
        }
    }

    /**
     * Mirrors applyChangesToMe step for step, but turns every change into a payload for the
     * counterParty. Here the ToRequest sets hold items this side sends.
     */
    private void applyChangesToCounterParty(
            final FederationID counterPartyFederationID, final EndpointID counterPartyID, final DatabaseChanges databaseChanges
    ) {
        // db-1 -- There are federations to revoke
        if (!databaseChanges.federationsToRevoke.isEmpty()) {
            LOG.log(Level.FINER, "Revoking {0} federations from {1}", new Object[]{databaseChanges.federationsToRevoke.size(), counterPartyID});
            databaseChanges.federationsToRevoke.forEach(
                    (fid, time) -> sendToDestination(counterPartyID, Payload.revokeRelationship(fid, false, time))
            );
        }
        // db-2 -- There are federations to outcast
        if (!databaseChanges.federationsToOutcast.isEmpty()) {
            LOG.log(Level.FINER, "Outcasting {0} federations from {1}", new Object[]{databaseChanges.federationsToOutcast.size(), counterPartyID});
            databaseChanges.federationsToOutcast.forEach(
                    (fid, time) -> sendToDestination(counterPartyID, Payload.revokeRelationship(fid, true, time))
            );
        }
        // db-3 -- We need to populate the other party with a list of Signets
        if (!databaseChanges.federationsToRequestARelationshipWith.isEmpty()) {
            LOG.log(
                    Level.FINER, "{0} is missing members from {1} federations",
                    new Object[]{counterPartyID, databaseChanges.federationsToRequestARelationshipWith.size()}
            );
            ArrayList<Signet> signetsToSend = new ArrayList<>();
            databaseChanges.federationsToRequestARelationshipWith.forEach(
                    fid -> EndpointFactory.getFederationMembers(fid).forEach(
                            endpoint -> signetsToSend.add(endpoint.getSignet())
                    )
            );
            // All known members of every listed federation go out together in a single putSignets
            // payload.
            sendToDestination(counterPartyID, Payload.putSignets(signetsToSend, false));
        }
        // db-4 -- Are there any endpoints to delete?
        if (!databaseChanges.endpointsToDelete.isEmpty()) {
            LOG.log(Level.FINER, "Deleting {0} endpoints from {1}", new Object[]{databaseChanges.endpointsToDelete.size(), counterPartyID});
            databaseChanges.endpointsToDelete.forEach(endpointID -> sendToDestination(counterPartyID, Payload.deleteEndpoint(endpointID, counterPartyFederationID)));
        }
        // db-4 -- Are there any endpoints to request
        if (!databaseChanges.endpointsToRequest.isEmpty()) {
            // We need to send details about the endpoints to the other party
            databaseChanges.endpointsToRequest.forEach(
                    endpointID -> sendToDestination(counterPartyID, Payload.putEndpoint(EndpointFactory.getEndpoint(endpointID)))
            );
        }
        // db-5 -- Are there any conversations to delete?
        if (!databaseChanges.conversationsToDelete.isEmpty()) {
            LOG.log(Level.FINEST, "Delete {0} conversations from {1}", new Object[]{databaseChanges.conversationsToDelete.size(), counterPartyID});
            databaseChanges.conversationsToDelete.forEach(
                    (conversationID, time) -> sendToDestination(counterPartyID, Payload.deleteConversation(conversationID, time))
            );
        }
        // db-6 -- Are there any conversations we need to send to the counterParty?
        if (!databaseChanges.conversationsToRequest.isEmpty()) {
            LOG.log(
                    Level.FINER, "Sending {0} updated conversations to {1}",
                    new Object[]{databaseChanges.conversationsToRequest.size(), counterPartyID}
            );
            // Sends the local copy of each conversation the counterParty needs.
            databaseChanges.conversationsToRequest.forEach(
                    conversationID -> sendToDestination(counterPartyID, Payload.putConversation(ConversationFactory.getConversation(conversationID)))
            );
        }
        // db-7 -- Are there any subscribers to delete from a conversation?
        if (!databaseChanges.subscribersToDeleteFromAConversation.isEmpty()) {
            databaseChanges.subscribersToDeleteFromAConversation.forEach(
                    (conversationID, subscriberMap) -> {
                        LOG.log(
                                Level.FINER,
                                "Informing {0} to delete {1} subscribers from conversation {2}",
                                new Object[]{counterPartyID, subscriberMap.size(), conversationID}
                        );
                        subscriberMap.forEach(
                                (fid, time) -> sendToDestination(
                                        counterPartyID, Payload.deleteSubscribersFromConversation(conversationID, Collections.singletonList(fid), time)
                                )
                        );
                    }
            );
        }
        // db-8 -- There are conversations to invite the counterParty to join...
        if (!databaseChanges.conversationsInvitedToJoin.isEmpty()) {
            LOG.log(Level.FINER, "Inviting {0} to {1} conversations", new Object[]{counterPartyID, databaseChanges.conversationsInvitedToJoin.size()});
            databaseChanges.conversationsInvitedToJoin.forEach(
                    (conversation, time) -> sendToDestination(counterPartyID, Payload.inviteToJoinConversation(conversation, time))
            );
        }
        // db-9 -- Are there any message that need to be added to a conversation on the other side?
        if (!databaseChanges.messagesToAddToAConversation.isEmpty()) {
            LOG.log(
                    Level.FINER, "Sending add message references to {0} conversations on {1}",
                    new Object[]{databaseChanges.messagesToAddToAConversation.size(), counterPartyID}
            );
            databaseChanges.messagesToAddToAConversation.forEach(
                    (conversationID, messagesToAdd) -> messagesToAdd.forEach(
                            (messageID, messageStateContainer) -> sendToDestination(
                                    counterPartyID,
                                    Payload.addMessagesToConversation(
                                            conversationID, messageStateContainer.parentMessageID,
                                            Collections.singletonList(messageID),
                                            messageStateContainer.when
                                    )
                            )
                    )
            );
        }
        // db-10 -- Are there any message references which need to be deleted on the other side?
        if (!databaseChanges.messagesToDeleteFromAConversation.isEmpty()) {
            LOG.log(
                    Level.FINER, "Sending delete message references from {0} conversations on {1}",
                    new Object[]{databaseChanges.messagesToDeleteFromAConversation.size(), counterPartyID}
            );
            databaseChanges.messagesToDeleteFromAConversation.forEach(
                    (conversationID, messagesToDelete) -> messagesToDelete.forEach(
                            (messageID, time) -> sendToDestination(
                                    counterPartyID, Payload.deleteMessagesFromConversation(conversationID, Collections.singletonList(messageID), time)
                            )
                    )
            );
        }
        // db-11 - Are there any conversation votes to apply to the other side?
        if (!databaseChanges.conversationVotesToApply.isEmpty()) {
            LOG.log(
                    Level.FINER, "Sending {0} conversation votes to {1}",
                    new Object[]{databaseChanges.conversationVotesToApply.size(), counterPartyID}
            );
            databaseChanges.conversationVotesToApply.forEach(
                    (conversationID, voteStateMachine) -> sendToDestination(
                            counterPartyID, Payload.castMyVote(conversationID, voteStateMachine.vote, voteStateMachine.lastChanged)
                    )
            );
        }
        // db-12 -- Are there any conversation markers to send to the other side?
        if (!databaseChanges.markersToSend.isEmpty()) {
            LOG.log(
                    Level.FINER, "Sending {0} conversation markers {1}",
                    new Object[]{databaseChanges.markersToSend.size(), counterPartyID}
            );
            databaseChanges.markersToSend.forEach(
                    (conversationID, markerStateContainer) -> sendToDestination(
                            counterPartyID,
                            Payload.setMarkers(conversationID, markerStateContainer.previousMarker, markerStateContainer.currentMarker)
                    )
            );
        }
        // db-13 -- Are there any message to outcast from the other side?
        if (!databaseChanges.messagesToOutcast.isEmpty()) {
            LOG.log(
                    Level.FINER, "Outcast {0} messages from {1}",
                    new Object[]{databaseChanges.messagesToOutcast.size(), counterPartyID}
            );
            databaseChanges.messagesToOutcast.forEach(
                    messageID -> sendToDestination(counterPartyID, Payload.outcastMessage(messageID))
            );
        }
        // db-14 -- Need to send some new messages to the other side...
        if (!databaseChanges.messagesToRequest.isEmpty()) {
            LOG.log(
                    Level.FINER, "Sending {0} updated messages to {1}",
                    new Object[]{databaseChanges.messagesToRequest.size(), counterPartyID}
            );
            databaseChanges.messagesToRequest.forEach(
                    messageID -> {
                        // A message not found locally is skipped and stays in
                        // messagesThatAreMissing, so the capped loop below tries it again.
                        Message messageToSend = MessageFactory.getMessage(messageID, false);
                        if (messageToSend != null) {
                            sendToDestination(counterPartyID, Payload.putMessage(messageToSend));
                            // Removed so the capped missing-message loop below does not send the
                            // same message a second time. The probe follows the same equality rule
                            // as in applyChangesToMe.
                            databaseChanges.messagesThatAreMissing.remove(
                                    new ComparableMessageID(messageID, false, 0)
                            );
                        }
                    }
            );
        }
        // db-15 -- We will send up to MAX_MISSING_MESSAGES_SIZE missing messages
        if (!databaseChanges.messagesThatAreMissing.isEmpty()) {
            // The log shows the full missing count, but at most MAX_MISSING_MESSAGES_SIZE messages
            // are sent.
            LOG.log(
                    Level.FINER, "Sending {0} missing messages to {1}",
                    new Object[]{databaseChanges.messagesThatAreMissing.size(), counterPartyID}
            );
            // Capped at 16 per sync; the rest wait for a later sync. Messages not found locally
            // are skipped.
            for (ComparableMessageID comparableMessageID : databaseChanges.messagesThatAreMissing.getSubList(0, MAX_MISSING_MESSAGES_SIZE)) {
                Message message = MessageFactory.getMessage(comparableMessageID.messageID, false);
                if (message != null) {
                    sendToDestination(counterPartyID, Payload.putMessage(message));
                }
            }
        }
        // db-16 -- Are there any message votes we need to publish?
        if (!databaseChanges.messageVotesToApply.isEmpty()) {
            LOG.log(
                    Level.FINER, "Sending {0} message votes to {1}",
                    new Object[]{databaseChanges.messageVotesToApply.size(), counterPartyID}
            );
            databaseChanges.messageVotesToApply.forEach(
                    (messageID, voteStateMachine) -> sendToDestination(
                            counterPartyID, Payload.castMyVote(null, messageID, voteStateMachine.vote, voteStateMachine.lastChanged)
                    )
            );
        }
        // db-17 -- Are there any media markers we need to be set?
        if (!databaseChanges.mediaMarkersToSet.isEmpty()) {
            LOG.log(
                    Level.FINER, "Sending {0} message media markers to {1}",
                    new Object[]{databaseChanges.mediaMarkersToSet.size(), counterPartyID}
            );
            databaseChanges.mediaMarkersToSet.forEach(
                    (rootChunkID, mediaMarker) -> sendToDestination(
                            counterPartyID, Payload.setMediaMarker(rootChunkID, mediaMarker)
                    )
            );
        }
        // db-18-1 -- Are there any conversation that should be outcasted?
        if (!databaseChanges.conversationsToOutcast.isEmpty()) {
            LOG.log(
                    Level.FINER, "Outcasted {0} conversations from {1}",
                    new Object[]{databaseChanges.conversationsToOutcast.size(), counterPartyID}
            );
            databaseChanges.conversationsToOutcast.forEach((conversationID, when) -> sendToDestination(counterPartyID, Payload.outcastConversation(conversationID, when)));
        }
        // db-18-2 -- Are there any conversation that should be restored?
        if (!databaseChanges.conversationsToRestore.isEmpty()) {
            LOG.log(
                    Level.FINER, "Restored {0} conversations from {1}",
                    new Object[]{databaseChanges.conversationsToRestore.size(), counterPartyID}
            );
            databaseChanges.conversationsToRestore.forEach((conversationID, when) -> sendToDestination(counterPartyID, Payload.restoreConversation(conversationID, when)));
        }
        // db-18-3 -- There are DotTags to add to federation journals
        if (!databaseChanges.federationTagsToAdd.isEmpty()) {
            databaseChanges.federationTagsToAdd.forEach(
                    (fid, tagContainer) -> sendToDestination(counterPartyID, Payload.addTag(fid, tagContainer.tag, tagContainer.when))
            );
        }
        // db-18-4 -- There are DotTags to delete from federation journals
        if (!databaseChanges.federationTagsToDelete.isEmpty()) {
            databaseChanges.federationTagsToDelete.forEach(
                    (fid, tagContainer) -> sendToDestination(counterPartyID, Payload.deleteTag(fid, tagContainer.tag, tagContainer.when))
            );
        }
        // db-18-5 -- There are DotTags to add to conversation journals
        if (!databaseChanges.conversationTagsToAdd.isEmpty()) {
            databaseChanges.conversationTagsToAdd.forEach(
                    (cid, container) -> sendToDestination(counterPartyID, Payload.addTag(cid, container.tag, container.when, TagTarget.conversation))
            );
        }
        // db-18-6 -- There are DotTags to delete from conversation journals
        if (!databaseChanges.conversationTagsToDelete.isEmpty()) {
            databaseChanges.conversationTagsToDelete.forEach(
                    (cid, container) -> sendToDestination(counterPartyID, Payload.deleteTag(cid, container.tag, container.when, TagTarget.conversation))
            );
        }
        // db-18-7 -- There are DotTags to add to conversation subscribers journals
        if (!databaseChanges.conversationSubscribersTagsToAdd.isEmpty()) {
            databaseChanges.conversationSubscribersTagsToAdd.forEach(
                    (cid, container) -> sendToDestination(counterPartyID, Payload.addTag(cid, container.tag, container.when, TagTarget.subscribers))
            );
        }
        // db-18-8 -- There are DotTags to delete from conversation subscribers journals
        if (!databaseChanges.conversationSubscribersTagsToDelete.isEmpty()) {
            databaseChanges.conversationSubscribersTagsToDelete.forEach(
                    (cid, container) -> sendToDestination(counterPartyID, Payload.deleteTag(cid, container.tag, container.when, TagTarget.subscribers))
            );
        }
        // db-18-9 -- There are DotTags to add to conversation message journals
        if (!databaseChanges.conversationMessagesTagsToAdd.isEmpty()) {
            databaseChanges.conversationMessagesTagsToAdd.forEach(
                    (cid, container) -> sendToDestination(counterPartyID, Payload.addTag(cid, container.tag, container.when, TagTarget.messages))
            );
        }
        // db-18-10 -- There are DotTags to delete from conversation message journals
        if (!databaseChanges.conversationMessagesTagsToDelete.isEmpty()) {
            databaseChanges.conversationMessagesTagsToDelete.forEach(
                    (cid, container) -> sendToDestination(counterPartyID, Payload.deleteTag(cid, container.tag, container.when, TagTarget.messages))
            );
        }
        // db-18-11 -- There are DotTags to add to message journals
        if (!databaseChanges.messageTagsToAdd.isEmpty()) {
            databaseChanges.messageTagsToAdd.forEach(
                    (mid, container) -> sendToDestination(counterPartyID, Payload.addTag(mid, container.tag, container.when))
            );
        }
        // db-18-12 -- There are DotTags to delete from message journals
        if (!databaseChanges.messageTagsToDelete.isEmpty()) {
            databaseChanges.messageTagsToDelete.forEach(
                    (mid, container) -> sendToDestination(counterPartyID, Payload.deleteTag(mid, container.tag, container.when))
            );
        }
        // db-19-1 -- There are TagIDs to add to the trusted tags journal
        if (!databaseChanges.tagsToTrust.isEmpty()) {
            databaseChanges.tagsToTrust.forEach(
                    (tid, when) -> sendToDestination(counterPartyID, Payload.addTrustedTag(tid, when))
            );
        }
        // db-19-2 -- There are TagIDs to delete from the trusted tags journal
        if (!databaseChanges.tagsToNoLongerTrust.isEmpty()) {
            databaseChanges.tagsToNoLongerTrust.forEach(
                    (tid, when) -> sendToDestination(counterPartyID, Payload.deleteTrustedTag(tid, when))
            );
        }
    }

    /**
     * Called only when both sides share a federation.
     */
    private void reconcileFederationJournals(
            final DatabaseState myState, final DatabaseChanges myChanges,
            final DatabaseState counterPartyState, final DatabaseChanges counterPartyChanges
    ) {
        // Compare the counterParty's federation state machines with mine
        counterPartyState.federationJournal.stateMachines.forEach(
                (federationID, counterPartyStateMachine) -> {
                    FederationStateMachine myStateMachine = myState.federationJournal.stateMachines.get(federationID);
                    if (myStateMachine != null) {
                        // Only differing states are resolved. Equal states leave both sides alone
                        // even when their lastChanged times differ.
                        if (myStateMachine.state != counterPartyStateMachine.state) {
                            // Conflict! The most recently changed state machine wins
                            if (myStateMachine.lastChanged > counterPartyStateMachine.lastChanged) {
                                applyFederationChanges(federationID, myStateMachine, counterPartyState, counterPartyChanges);
                            } else {
                                applyFederationChanges(federationID, counterPartyStateMachine, myState, myChanges);
                            }
                        }
                    } else {
                        // A federation I do not know about, accept the counterParty's state
                        applyFederationChanges(federationID, counterPartyStateMachine, myState, myChanges);
                    }
                }
        );
        // Now, raise a flag when a federation is missing from the other side
        myState.federationJournal.stateMachines.forEach(
                (federationID, myStateMachine) -> {
                    // A federation missing on the counterParty is pushed with my state, which also
                    // prunes it from the counterParty's state when it is revoked or outcasted.
                    if (!counterPartyState.federationJournal.stateMachines.containsKey(federationID)) {
                        applyFederationChanges(federationID, myStateMachine, counterPartyState, counterPartyChanges);
                    }
                }
        );
    }

    /**
     * Both databaseChanges and databaseState belong to the side that has to adopt stateMachine.
     */
    private void applyFederationChanges(
            final FederationID federationID, final FederationStateMachine stateMachine, final DatabaseState databaseState,
            final DatabaseChanges databaseChanges
    ) {
        boolean removed = false;
        switch (stateMachine.state) {
            case revoked:
                databaseChanges.federationsToRevoke.put(federationID, stateMachine.lastChanged);
                removed = true;
                break;
            case outcasted:
                databaseChanges.federationsToOutcast.put(federationID, stateMachine.lastChanged);
                removed = true;
                break;
            case associated:
                // The other side is associated with this federation, so a relationship has to be requested
                databaseChanges.federationsToRequestARelationshipWith.add(federationID);
                break;
        }
        if (removed) {
            // For a revoked or outcasted federation, its members, owned conversations, federation
            // tags and owned messages are pruned from the state of the side receiving the change.
            // Every later reconcile step therefore neither compares nor requests them. An
            // associated state prunes nothing, and any other state falls through the switch with
            // no change.
            removeFederationArtifacts(databaseState, federationID);
        }
    }

    /**
     * reconcileConversations -> identifies conversations that are outdated on either side, or owned by the first universe and missing there.
     *
     * @param firstFederationID   the FederationID of the first universe
     * @param firstState          DatabaseState for the first universe
     * @param secondState         DatabaseState for the second universe
     * @param firstChanges        the DatabaseChanges for the first universe
     * @param secondChanges       the DatabaseChanges for the second universe
     */
    private void reconcileConversations(
            final FederationID firstFederationID, final DatabaseState firstState, final DatabaseState secondState,
            final DatabaseChanges firstChanges, final DatabaseChanges secondChanges
    ) {
        // Both universes will work to identify conversations that are either missing or outdated on either side
        secondState.conversationStateMap.forEach(
                (conversationID, secondLastChanged) -> {
                    // Equal lastChanged counts as in sync. If first is 500 and second is 400, the
                    // conversation goes into secondChanges, so the first side sends it. If first
                    // is 400 and second is 500, the first side fetches it. A conversation only the
                    // second side has is requested by the first side only when the first
                    // federation owns it.
                    if (firstState.conversationStateMap.containsKey(conversationID)) {
                        long firstLastChanged = firstState.conversationStateMap.get(conversationID);
                        if (firstLastChanged > secondLastChanged) {
                            secondChanges.conversationsToRequest.add(conversationID);
                        } else if (firstLastChanged < secondLastChanged) {
                            firstChanges.conversationsToRequest.add(conversationID);
                        }
                    } else if (conversationID.isOwner(firstFederationID)) {
                        // The first universe owns this conversation but has no record of it
                        firstChanges.conversationsToRequest.add(conversationID);
                    }
                }
        );
    }

    /**
     * Same comparison as reconcileConversations, but a conversation missing on the first side is
     * requested when the first federation is a subscriber. That is judged by the local
     * ConversationFactory, even in the call where the first side is the counterParty.
     */
    private void reconcileCommunities(
            final FederationID firstFederationID, final DatabaseState firstState, final DatabaseState secondState,
            final DatabaseChanges firstChanges, final DatabaseChanges secondChanges
    ) {
        // Both universes will work to identify communities that are either missing or outdated on either side
        secondState.conversationStateMap.forEach(
                (conversationID, secondLastChanged) -> {
                    if (firstState.conversationStateMap.containsKey(conversationID)) {
                        long firstLastChanged = firstState.conversationStateMap.get(conversationID);
                        if (firstLastChanged > secondLastChanged) {
                            secondChanges.conversationsToRequest.add(conversationID);
                        } else if (firstLastChanged < secondLastChanged) {
                            firstChanges.conversationsToRequest.add(conversationID);
                        }
                    } else if (ConversationFactory.isSubscriber(conversationID, firstFederationID)) {
                        // The first universe is a subscriber of this conversation but has no record of it
                        firstChanges.conversationsToRequest.add(conversationID);
                    }
                }
        );
    }

    /**
     * reconcileDeletedMembers -&gt; the members deleted on the first side but not on the second side are added to the endpoints the second
     * side has to delete, and removed from the second state.
     *
     * @param firstState        the DatabaseState of the first universe
     * @param firstFederationID the FederationID of the first universe
     * @param secondState       the DatabaseState for the second universe
     * @param secondChanges     the DatabaseChanges for the second universe
     * @param sameFederation    true when both universes belong to the same federation
     */
    private void reconcileDeletedMembers(
            final DatabaseState firstState, final FederationID firstFederationID, final DatabaseState secondState, final DatabaseChanges secondChanges,
            final boolean sameFederation
    ) {
        // First, we will reconcile the associated federations
        firstState.federationJournal.getAssociatedFederations().forEach(
                fid -> {
                    // Read before the additions so the removal below drops only IDs the second
                    // side has already deleted.
                    List<EndpointID> secondDeletedMembers = secondState.federationJournal.getDeletedFederationMemberIDs(fid);
                    // Set difference. If the first side deleted {e1, e2} and the second deleted
                    // {e2}, the second must delete e1 only.
                    secondChanges.endpointsToDelete.addAll(firstState.federationJournal.getDeletedFederationMemberIDs(fid));
                    // Members already deleted on the second side need no deletion
                    secondDeletedMembers.forEach(secondChanges.endpointsToDelete::remove);
                    removeFederationMemberArtifacts(fid, secondChanges, secondState);
                }
        );
        // Now, we will reconcile on the federation of the first universe, but only if both databases are federation aligned
        if (sameFederation) {
            // The first side's own federation is handled only when both sides share it.
            // getAssociatedFederations above covers the other federations.
            secondChanges.endpointsToDelete.addAll(firstState.federationJournal.getDeletedFederationMemberIDs(firstFederationID));
            secondState.federationJournal.getDeletedFederationMemberIDs(firstFederationID).forEach(secondChanges.endpointsToDelete::remove);
            removeFederationMemberArtifacts(firstFederationID, secondChanges, secondState);
        }
    }

    /**
     * Set difference. If the first side has {a, b} outcast and the second has {b}, the second
     * outcasts a. Those messages are pruned from the second state, so later message steps neither
     * send nor request them.
     */
    private void reconcileOutcastMessages(final DatabaseState firstState, final DatabaseState secondState, final DatabaseChanges secondChanges) {
        secondChanges.messagesToOutcast.addAll(firstState.outcastMessageIDs);
        // Messages already outcast on the second side need no change
        secondState.outcastMessageIDs.forEach(secondChanges.messagesToOutcast::remove);
        removeMessageArtifacts(secondState, secondChanges.messagesToOutcast);
    }

    /**
     * reconcileConversationVoting -&gt; conversation votes that are newer on the first side, or missing on the second side, are applied to
     * the second side.
     *
     * @param firstPartyState        DatabaseState of the first party
     * @param secondPartyState       DatabaseState representing the other party's state
     * @param secondPartyChanges     DatabaseChanges for the other party
     */
    private void reconcileConversationVoting(
            final DatabaseState firstPartyState, final DatabaseState secondPartyState,
            final DatabaseChanges secondPartyChanges
    ) {
        // conversationVoteJournal
        if (firstPartyState.conversationVoteJournal != null && secondPartyState.conversationVoteJournal != null) {
            // Both journals are non-null only when each side gathered its state for its own
            // federation; otherwise no votes are compared. A strictly newer vote wins, and equal
            // lastChanged leaves the second side alone. The direction is first to second only;
            // computeStateChanges makes the mirror call.
            firstPartyState.conversationVoteJournal.forEach(
                    (conversationID, firstPartyStateMachine) -> {
                        VoteStateMachine secondPartyStateMachine = secondPartyState.conversationVoteJournal.get(conversationID);
                        if (secondPartyStateMachine != null) {
                            if (firstPartyStateMachine.lastChanged > secondPartyStateMachine.lastChanged) {
                                // The first state machine is more current, send the other party a copy
                                secondPartyChanges.conversationVotesToApply.put(conversationID, firstPartyStateMachine);
                            }
                        } else {
                            // The other party has no vote for this conversation
                            secondPartyChanges.conversationVotesToApply.put(conversationID, firstPartyStateMachine);
                        }
                    }
            );
        }
    }

    /**
     * This method will compare message votes between two data sets.
     */
    private void reconcileMessageVoting(
            final DatabaseState firstPartyState, final DatabaseState secondPartyState,
            final DatabaseChanges secondPartyChanges
    ) {
        // messageVoteJournal
        if (firstPartyState.messageVoteJournal != null && secondPartyState.messageVoteJournal != null) {
            // Same rule as conversation votes: a strictly newer or missing vote is sent, and equal
            // times send nothing.
            firstPartyState.messageVoteJournal.forEach(
                    (messageID, firstPartyStateMachine) -> {
                        VoteStateMachine secondPartyStateMachine = secondPartyState.messageVoteJournal.get(messageID);
                        if (secondPartyStateMachine != null) {
                            if (firstPartyStateMachine.lastChanged > secondPartyStateMachine.lastChanged) {
                                // The first state machine is more current, send the other party a copy
                                secondPartyChanges.messageVotesToApply.put(messageID, firstPartyStateMachine);
                            }
                        } else {
                            // The other party has no vote for this message
                            secondPartyChanges.messageVotesToApply.put(messageID, firstPartyStateMachine);
                        }
                    }
            );
        }
    }

    /**
     * reconcileOutcastConversationsJournal
     *
     * @param firstPartyState    the DatabaseState of the first party
     * @param secondPartyState   the DatabaseState of the second party
     * @param secondPartyChanges the DatabaseChanges required to be applied to the second party.
     */
    private void reconcileOutcastConversationsJournal(
            final DatabaseState firstPartyState,
            final DatabaseState secondPartyState, final DatabaseChanges secondPartyChanges
    ) {
        // outcastConversationJournal
        if (firstPartyState.outcastConversationJournal != null && secondPartyState.outcastConversationJournal != null) {
            // The boolean returned by outcastConversation on the second journal decides whether
            // the outcast is sent. The time carried is the first side's.
            firstPartyState.outcastConversationJournal.outcastConversations.forEach((conversationID, lastChanged) -> {
                if (secondPartyState.outcastConversationJournal.outcastConversation(conversationID, lastChanged)) {
                    secondPartyChanges.conversationsToOutcast.put(conversationID, lastChanged);
                }
            });
            // restored conversations
            firstPartyState.outcastConversationJournal.restoredConversations.forEach((conversationID, lastChanged) -> {
                // Restores are checked separately from outcasts; this method never compares an
                // outcast time with a restore time.
                if (secondPartyState.outcastConversationJournal.restoreConversation(conversationID, lastChanged)) {
                    secondPartyChanges.conversationsToRestore.put(conversationID, lastChanged);
                }
            });
        }
    }

    private void reconcileConversationMarkers(
            final DatabaseState firstPartyState,
            final DatabaseState secondPartyState, final DatabaseChanges secondPartyChanges
    ) {
        // markerStates
        if (firstPartyState.markerStates != null && secondPartyState.markerStates != null) {
            firstPartyState.markerStates.forEach(
                    (conversationID, firstPartyMarkers) -> {
                        MarkerStateContainer secondPartyMarkers = secondPartyState.markerStates.get(conversationID);
                        if (secondPartyMarkers != null) {
                            // Either marker being higher sends both markers as a pair. If first
                            // has previous 5, current 7 and second has previous 6, current 6, the
                            // pair is sent because 7 > 6. The second side then receives
                            // previousMarker 5 even though its own is higher.
                            if (
                                    firstPartyMarkers.currentMarker > secondPartyMarkers.currentMarker ||
                                            firstPartyMarkers.previousMarker > secondPartyMarkers.previousMarker
                            ) {
                                secondPartyChanges.markersToSend.put(conversationID, firstPartyMarkers);
                            }
                        } else {
                            secondPartyChanges.markersToSend.put(conversationID, firstPartyMarkers);
                        }
                    }
            );
        }
    }

    /**
     * This method will send media markers that are newer on the first side, or missing on the second side, to the second side.
     *
     * @param firstPartyState    my DatabaseState for this universe
     * @param secondPartyState   DatabaseState representing the other party's state
     * @param secondPartyChanges DatabaseChanges for the other party
     */
    private void reconcileMediaMarkers(
            final DatabaseState firstPartyState, final DatabaseState secondPartyState,
            final DatabaseChanges secondPartyChanges
    ) {
        if (firstPartyState.mediaMarkerJournal != null && secondPartyState.mediaMarkerJournal != null) {
            firstPartyState.mediaMarkerJournal.mediaMarkers.forEach(
                    (rootChunkID, firstPartyMarker) -> {
                        MediaMarker secondPartyMarker = secondPartyState.mediaMarkerJournal.mediaMarkers.get(rootChunkID);
                        if (secondPartyMarker != null) {
                            // Equal times keep the second side's marker.
                            if (firstPartyMarker.lastChanged > secondPartyMarker.lastChanged) {
                                secondPartyChanges.mediaMarkersToSet.put(rootChunkID, firstPartyMarker);
                            }
                            // Else, the other party's marker is at least as current
                        } else {
                            secondPartyChanges.mediaMarkersToSet.put(rootChunkID, firstPartyMarker);
                        }
                    }
            );
        }
    }

    /**
     * This method will inspect the trustedTagsJournals for alignment errors
     *
     * @param firstPartyState    my DatabaseState for this universe
     * @param secondPartyState   DatabaseState for the other party
     * @param secondPartyChanges DatabaseChanges
     */
    private void reconcileTrustedTags(
            final DatabaseState firstPartyState, final DatabaseState secondPartyState,
            final DatabaseChanges secondPartyChanges
    ) {
        TrustedTagsJournal firstPartyJournal = firstPartyState.trustedTagsJournal;
        TrustedTagsJournal secondPartyJournal = secondPartyState.trustedTagsJournal;
        // Both must be non null
        if (firstPartyJournal != null && secondPartyJournal != null) {
            // So, first we will check to add Tags to our trusted tags
            firstPartyJournal.trustedTags.forEach(
                    (federationID, when) -> {
                        // The trusted map and the no-longer-trusted map are compared
                        // independently. A newer time in one is never checked against the other.
                        if (secondPartyJournal.trustedTags.containsKey(federationID)) {
                            long secondWhen = secondPartyJournal.trustedTags.get(federationID);
                            if (when > secondWhen) {
                                secondPartyChanges.tagsToTrust.put(federationID, when);
                            }
                        } else {
                            secondPartyChanges.tagsToTrust.put(federationID, when);
                        }
                    }
            );
            // Now, we will check to ensure no longer trusted lists are matched
            firstPartyJournal.noLongerTrustedTags.forEach(
                    (federationID, when) -> {
                        if (secondPartyJournal.noLongerTrustedTags.containsKey(federationID)) {
                            long secondWhen = secondPartyJournal.noLongerTrustedTags.get(federationID);
                            if (when > secondWhen) {
                                secondPartyChanges.tagsToNoLongerTrust.put(federationID, when);
                            }
                        } else {
                            secondPartyChanges.tagsToNoLongerTrust.put(federationID, when);
                        }
                    }
            );
        }
    }

    /**
     * This method will send the dot tags that are newer on the first side, or missing on the second side, to the second side.
     *
     * @param firstPartyState    my DatabaseState for this universe
     * @param secondPartyState   DatabaseState representing the other party's state
     * @param secondPartyChanges DatabaseChanges for the other party
     */
    private void reconcileDotTags(
            final DatabaseState firstPartyState, final DatabaseState secondPartyState,
            final DatabaseChanges secondPartyChanges
    ) {
        // Both must be non-null
        if (firstPartyState.dotTagJournals != null && secondPartyState.dotTagJournals != null) {
            /*
             Here we will start to reconcile the Federation DotTag Lists...
             */
            firstPartyState.dotTagJournals.federationDotTags.forEach(
                    (federationID, firstPartyJournal) -> {
                        // All five journal kinds follow one rule. Each tag, active or deleted, on
                        // the first side is scheduled when the second journal lacks it or holds an
                        // older time; equal times schedule nothing. When the second side has no
                        // journal for the key, every tag is scheduled.
                        TagJournal secondPartyJournal = secondPartyState.dotTagJournals.federationDotTags.get(federationID);
                        if (secondPartyJournal != null) {
                            firstPartyJournal.activeTagReferences.forEach(
                                    (tag, when) -> {
                                        if (secondPartyJournal.activeTagReferences.containsKey(tag)) {
                                            long secondPartyWhen = secondPartyJournal.activeTagReferences.get(tag);
                                            if (when > secondPartyWhen) {
                                                secondPartyChanges.federationTagsToAdd.put(federationID, new TagContainer(tag, when));
                                            }
                                        } else {
                                            secondPartyChanges.federationTagsToAdd.put(federationID, new TagContainer(tag, when));
                                        }
                                    }
                            );
                            firstPartyJournal.deletedTagReferences.forEach(
                                    (tag, when) -> {
                                        if (secondPartyJournal.deletedTagReferences.containsKey(tag)) {
                                            long secondPartyWhen = secondPartyJournal.deletedTagReferences.get(tag);
                                            if (when > secondPartyWhen) {
                                                secondPartyChanges.federationTagsToDelete.put(federationID, new TagContainer(tag, when));
                                            }
                                        } else {
                                            secondPartyChanges.federationTagsToDelete.put(federationID, new TagContainer(tag, when));
                                        }
                                    }
                            );
                        } else {
                            // Here we just send all tags to the other party
                            firstPartyJournal.activeTagReferences.forEach((tag, when) -> secondPartyChanges.federationTagsToAdd.put(federationID, new TagContainer(tag, when)));
                            firstPartyJournal.deletedTagReferences.forEach((tag, when) -> secondPartyChanges.federationTagsToDelete.put(federationID, new TagContainer(tag, when)));
                        }
                    }
            );
            /*
             Here we will start to reconcile the conversation DotTag Lists...
             */
            firstPartyState.dotTagJournals.conversationDotTags.forEach(
                    (conversationID, firstPartyJournal) -> {
                        TagJournal secondPartyJournal = secondPartyState.dotTagJournals.conversationDotTags.get(conversationID);
                        if (secondPartyJournal != null) {
                            firstPartyJournal.activeTagReferences.forEach(
                                    (tag, when) -> {
                                        if (secondPartyJournal.activeTagReferences.containsKey(tag)) {
                                            long secondPartyWhen = secondPartyJournal.activeTagReferences.get(tag);
                                            if (when > secondPartyWhen) {
                                                secondPartyChanges.conversationTagsToAdd.put(conversationID, new TagContainer(tag, when));
                                            }
                                        } else {
                                            secondPartyChanges.conversationTagsToAdd.put(conversationID, new TagContainer(tag, when));
                                        }
                                    }
                            );
                            firstPartyJournal.deletedTagReferences.forEach(
                                    (tag, when) -> {
                                        if (secondPartyJournal.deletedTagReferences.containsKey(tag)) {
                                            long secondPartyWhen = secondPartyJournal.deletedTagReferences.get(tag);
                                            if (when > secondPartyWhen) {
                                                secondPartyChanges.conversationTagsToDelete.put(conversationID, new TagContainer(tag, when));
                                            }
                                        } else {
                                            secondPartyChanges.conversationTagsToDelete.put(conversationID, new TagContainer(tag, when));
                                        }
                                    }
                            );
                        } else {
                            // Here we just send all tags to the other party
                            firstPartyJournal.activeTagReferences.forEach((tag, when) -> secondPartyChanges.conversationTagsToAdd.put(conversationID, new TagContainer(tag, when)));
                            firstPartyJournal.deletedTagReferences.forEach((tag, when) -> secondPartyChanges.conversationTagsToDelete.put(conversationID, new TagContainer(tag, when)));
                        }
                    }
            );
            /*
             Here we will start to reconcile the conversationSubscribers DotTag Lists...
             */
            firstPartyState.dotTagJournals.conversationSubscribersDotTags.forEach(
                    (conversationID, firstPartyJournal) -> {
                        TagJournal secondPartyJournal = secondPartyState.dotTagJournals.conversationSubscribersDotTags.get(conversationID);
                        if (secondPartyJournal != null) {
                            firstPartyJournal.activeTagReferences.forEach(
                                    (tag, when) -> {
                                        if (secondPartyJournal.activeTagReferences.containsKey(tag)) {
                                            long secondPartyWhen = secondPartyJournal.activeTagReferences.get(tag);
                                            if (when > secondPartyWhen) {
                                                secondPartyChanges.conversationSubscribersTagsToAdd.put(conversationID, new TagContainer(tag, when));
                                            }
                                        } else {
                                            secondPartyChanges.conversationSubscribersTagsToAdd.put(conversationID, new TagContainer(tag, when));
                                        }
                                    }
                            );
                            firstPartyJournal.deletedTagReferences.forEach(
                                    (tag, when) -> {
                                        if (secondPartyJournal.deletedTagReferences.containsKey(tag)) {
                                            long secondPartyWhen = secondPartyJournal.deletedTagReferences.get(tag);
                                            if (when > secondPartyWhen) {
                                                secondPartyChanges.conversationSubscribersTagsToDelete.put(conversationID, new TagContainer(tag, when));
                                            }
                                        } else {
                                            secondPartyChanges.conversationSubscribersTagsToDelete.put(conversationID, new TagContainer(tag, when));
                                        }
                                    }
                            );
                        } else {
                            // Here we just send all tags to the other party
                            firstPartyJournal.activeTagReferences.forEach((tag, when) -> secondPartyChanges.conversationSubscribersTagsToAdd.put(conversationID, new TagContainer(tag, when)));
                            firstPartyJournal.deletedTagReferences.forEach((tag, when) -> secondPartyChanges.conversationSubscribersTagsToDelete.put(conversationID, new TagContainer(tag, when)));
                        }
                    }
            );
            /*
             Here we will start to reconcile the conversationMessages DotTag Lists...
             */
            firstPartyState.dotTagJournals.conversationMessagesDotTags.forEach(
                    (conversationID, firstPartyJournal) -> {
                        TagJournal secondPartyJournal = secondPartyState.dotTagJournals.conversationMessagesDotTags.get(conversationID);
                        if (secondPartyJournal != null) {
                            firstPartyJournal.activeTagReferences.forEach(
                                    (tag, when) -> {
                                        if (secondPartyJournal.activeTagReferences.containsKey(tag)) {
                                            long secondPartyWhen = secondPartyJournal.activeTagReferences.get(tag);
                                            if (when > secondPartyWhen) {
                                                secondPartyChanges.conversationMessagesTagsToAdd.put(conversationID, new TagContainer(tag, when));
                                            }
                                        } else {
                                            secondPartyChanges.conversationMessagesTagsToAdd.put(conversationID, new TagContainer(tag, when));
                                        }
                                    }
                            );
                            firstPartyJournal.deletedTagReferences.forEach(
                                    (tag, when) -> {
                                        if (secondPartyJournal.deletedTagReferences.containsKey(tag)) {
                                            long secondPartyWhen = secondPartyJournal.deletedTagReferences.get(tag);
                                            if (when > secondPartyWhen) {
                                                secondPartyChanges.conversationMessagesTagsToDelete.put(conversationID, new TagContainer(tag, when));
                                            }
                                        } else {
                                            secondPartyChanges.conversationMessagesTagsToDelete.put(conversationID, new TagContainer(tag, when));
                                        }
                                    }
                            );
                        } else {
                            // Here we just send all tags to the other party
                            firstPartyJournal.activeTagReferences.forEach((tag, when) -> secondPartyChanges.conversationMessagesTagsToAdd.put(conversationID, new TagContainer(tag, when)));
                            firstPartyJournal.deletedTagReferences.forEach((tag, when) -> secondPartyChanges.conversationMessagesTagsToDelete.put(conversationID, new TagContainer(tag, when)));
                        }
                    }
            );
            /*
             Here we will start to reconcile the message DotTag Lists...
             */

            firstPartyState.dotTagJournals.messageDotTags.forEach(
                    (messageID, firstPartyJournal) -> {
                        TagJournal secondPartyJournal = secondPartyState.dotTagJournals.messageDotTags.get(messageID);
                        if (secondPartyJournal != null) {
                            firstPartyJournal.activeTagReferences.forEach(
                                    (tag, when) -> {
                                        if (secondPartyJournal.activeTagReferences.containsKey(tag)) {
                                            long secondPartyWhen = secondPartyJournal.activeTagReferences.get(tag);
                                            if (when > secondPartyWhen) {
                                                secondPartyChanges.messageTagsToAdd.put(messageID, new TagContainer(tag, when));
                                            }
                                        } else {
                                            secondPartyChanges.messageTagsToAdd.put(messageID, new TagContainer(tag, when));
                                        }
                                    }
                            );
                            firstPartyJournal.deletedTagReferences.forEach(
                                    (tag, when) -> {
                                        if (secondPartyJournal.deletedTagReferences.containsKey(tag)) {
                                            long secondPartyWhen = secondPartyJournal.deletedTagReferences.get(tag);
                                            if (when > secondPartyWhen) {
                                                secondPartyChanges.messageTagsToDelete.put(messageID, new TagContainer(tag, when));
                                            }
                                        } else {
                                            secondPartyChanges.messageTagsToDelete.put(messageID, new TagContainer(tag, when));
                                        }
                                    }
                            );
                        } else {
                            firstPartyJournal.activeTagReferences.forEach((tag, when) -> secondPartyChanges.messageTagsToAdd.put(messageID, new TagContainer(tag, when)));
                            firstPartyJournal.deletedTagReferences.forEach((tag, when) -> secondPartyChanges.messageTagsToDelete.put(messageID, new TagContainer(tag, when)));
                        }
                    }
            );
        }
    }

    /**
     * checkForMissingConversations requests the conversations of the second state that the first state neither has nor has deleted or left.
     *
     * @param secondState   the other Database State
     * @param firstState    our DatabaseState object
     * @param firstChanges  the DatabaseChanges object being updated with any conversations that require updating
     */
    private void checkForMissingConversations(final DatabaseState secondState, final DatabaseState firstState, final DatabaseChanges firstChanges) {
        // Used only within one federation. A conversation deleted or left locally is not fetched
        // again, so a peer that still holds it cannot undo the leave.
        secondState.conversationStateMap.forEach(
                (conversationID, when) -> {
                    if (!firstState.conversationStateMap.containsKey(conversationID)) {
                        // We only want a missing conversation when it has not been deleted or left on the first side
                        if (!firstState.deletedConversationsJournal.isDeletedOrLeft(conversationID)) {
                            firstChanges.conversationsToRequest.add(conversationID);
                        }
                    }
                }
        );
    }

    /**
     * deleteSubscribersFromConversationOwnedBy
     *
     * @param firstPartyState        DatabaseState for the first party
     * @param firstPartyFederationID FederationID belonging to the first party
     * @param firstPartyChanges      DatabaseChanges for the first party
     * @param secondPartyState       DatabaseState object belonging to second party
     * @param secondPartyFederationID  FederationID for the second party
     * @param secondPartyChanges     DatabaseChanges for the second party
     * @param now                    the time used for the subscriber deletions
     * @apiNote When the owner of a conversation has no subscription record of the second party and is not requesting the conversation,
     * the second party is deleted as a subscriber on its side.
     */
    private void deleteSubscribersFromConversationOwnedBy(
            final DatabaseState firstPartyState,
            final FederationID firstPartyFederationID, final DatabaseChanges firstPartyChanges,
            final DatabaseState secondPartyState,
            final FederationID secondPartyFederationID, final DatabaseChanges secondPartyChanges,
            final long now
    ) {
        // Only conversations in the second state whose owner is the first party are checked. If
        // the owner has no subscription record, no pending request and no invitation for the
        // second party, the second party is told to drop itself as subscriber at time now. The
        // conversation is then pruned from the second state.
        getConversationsOwnedBy(secondPartyState, firstPartyFederationID).forEach(
                conversationID -> {
                    if (
                            !firstPartyState.subscriptionMap.containsKey(conversationID) &&
                                    !firstPartyChanges.conversationsToRequest.contains(conversationID) &&
                                    firstPartyState.invitationMap.keySet().stream().noneMatch(conversation -> conversationID.equals(conversation.getConversationID()))
                    ) {
                        secondPartyChanges.subscribersToDeleteFromAConversation.computeIfAbsent(
                                conversationID,
                                k -> new HashMap<>()
                        ).put(
                                secondPartyFederationID, now
                        );
                        removeConversationArtifacts(secondPartyState, conversationID);
                    }
                }
        );
    }

    private void fixPurgedCommunitiesAndPosts(
            final DatabaseState firstDatabaseState,
            final DatabaseChanges firstDatabaseChanges
    ) {
        // IDs are collected first and removed afterwards, so conversationStateMap is not altered
        // during its own forEach.
        ArrayList<ConversationID> conversationsToDelete = new ArrayList<>();
        firstDatabaseState.conversationStateMap.forEach((conversationID, lastChange) -> {
            // Checked against the local ConversationFactory. A conversation the first state holds
            // but this universe no longer has is pruned and scheduled for deletion on that side,
            // stamped with the current time.
            if (ConversationFactory.getConversation(conversationID) == null) {
                conversationsToDelete.add(conversationID);
            }
        });
        conversationsToDelete.forEach(conversationID -> {
            removeConversationArtifacts(firstDatabaseState, conversationID);
            firstDatabaseChanges.conversationsToDelete.put(conversationID, MiviVia.getSystemCurrentTimeMillis());
        });
    }

    private void determineConversationsToDelete(
            final DatabaseState firstDatabaseState,
            final DatabaseState secondDatabaseState,
            final DatabaseChanges firstDatabaseChanges
    ) {
        // syncDeletedConversationJournalOtherToThis
        if (secondDatabaseState.deletedConversationsJournal != null) {
            // Only conversations in the first side's subscriptionMap are deleted, and they carry
            // the second side's deletion time.
            secondDatabaseState.deletedConversationsJournal.getDeletedConversations().forEach(
                    (conversationID, secondPartyTime) -> {
                        if (firstDatabaseState.subscriptionMap.containsKey(conversationID)) {
                            // A subscribed conversation was deleted on the second side
                            firstDatabaseChanges.conversationsToDelete.put(conversationID, secondPartyTime);
                            removeConversationArtifacts(firstDatabaseState, conversationID);
                        }
                    }
            );
        }
    }

    private void reconcileFederationStateMap(
            final DatabaseState firstDatabaseState, final DatabaseChanges firstDatabaseChanges,
            final DatabaseState secondDatabaseState, final DatabaseChanges secondChanges,
            final boolean sameFederation, final EndpointID firstPartyEndpointID
    ) {
        // Compare the federation members known on both sides
        secondDatabaseState.federationStateMap.forEach(
                (federationID, secondPartyContainers) -> {
                    // A federation unknown on the first side is acted on only when both sides
                    // share a federation; otherwise it is ignored.
                    if (firstDatabaseState.federationStateMap.containsKey(federationID)) {
                        CopyOnWriteArrayList<EndpointStateContainer> firstPartyContainers = firstDatabaseState.federationStateMap.get(federationID);
                        // Now, we will compare lists of EndpointStateContainers
                        secondPartyContainers.forEach(
                                secondPartyContainer -> {
                                    EndpointID endpointID = secondPartyContainer.endpointID;
                                    long firstPartyLastChangedTime = getWhenLastChanged(firstPartyContainers, endpointID);
                                    // 0 from getWhenLastChanged means the endpoint is unknown, and
                                    // an endpoint whose whenLastChanged really is 0 looks the
                                    // same. An unknown member leads to a relationship request with
                                    // its federation, not to an endpoint request. If first is 200
                                    // and second is 150, the endpoint goes into
                                    // secondChanges.endpointsToRequest. If first is 150 and second
                                    // is 200, the first side requests it.
                                    if (firstPartyLastChangedTime == 0) {
                                        // The endpoint is unknown on the first side -> request a relationship with its federation
                                        firstDatabaseChanges.federationsToRequestARelationshipWith.add(federationID);
                                    } else if (firstPartyLastChangedTime > secondPartyContainer.whenLastChanged) {
                                        // The first side is more current, send the endpoint to the other party
                                        secondChanges.endpointsToRequest.add(endpointID);
                                    } else if (firstPartyLastChangedTime < secondPartyContainer.whenLastChanged) {
                                        // The partner's state is more current for this endpointID, unless the endpoint is the first party itself
                                        if (!endpointID.equals(firstPartyEndpointID)) {
                                            firstDatabaseChanges.endpointsToRequest.add(endpointID);
                                        }
                                    }
                                }
                        );
                    } else if (sameFederation) {
                        // The first side knows nothing about this federation
                        firstDatabaseChanges.federationsToRequestARelationshipWith.add(federationID);
                    }
                }
        );
    }

    /**
     * Returns a separate list, so callers can prune conversationStateMap while walking the result.
     */
    private List<ConversationID> getConversationsOwnedBy(final DatabaseState databaseState, final FederationID ownerFederationID) {
        ArrayList<ConversationID> result = new ArrayList<>();
        databaseState.conversationStateMap.forEach((conversationID, when) -> {
            if (conversationID.isOwner(ownerFederationID)) {
                result.add(conversationID);
            }
        });
        return result;
    }

    private void determineConversationsToLeave(
            final DatabaseState firstPartyState,
            final DatabaseState secondPartyState, final FederationID secondPartyFederationID,
            final DatabaseChanges firstPartyChanges, final DatabaseChanges secondPartyChanges
    ) {
        // syncLeftConversations
        if (secondPartyState.deletedConversationsJournal != null) {
            // Look for subscribed conversations that the second party has deleted or left
            HashMap<ConversationID, Long> secondPartyDeleted = secondPartyState.deletedConversationsJournal.getDeletedConversations();
            // Deletion wins over leaving. The times compared are firstPartyState.subscriptionMap
            // and the second party's leave time. If subscribed at 300 and left at 200, the party
            // resubscribed and needs the conversation. If subscribed at 100 and left at 200, it is
            // dropped as subscriber at 200. Equal times change nothing.
            HashMap<ConversationID, Long> secondPartyLeft = secondPartyState.deletedConversationsJournal.getLeftConversations();
            firstPartyState.subscriptionMap.forEach((conversationID, whenSubscribed) -> {
                if (secondPartyDeleted.containsKey(conversationID)) {
                    // The subscribed conversation was deleted by the other party
                    firstPartyChanges.conversationsToDelete.put(conversationID, secondPartyDeleted.get(conversationID));
                    removeConversationArtifacts(firstPartyState, conversationID);
                } else if (secondPartyLeft.containsKey(conversationID)) {
                    long whenLeftBySecondParty = secondPartyLeft.get(conversationID);
                    if (whenSubscribed > whenLeftBySecondParty) {
                        // Subscribed after leaving, the other party needs the conversation
                        secondPartyChanges.conversationsToRequest.add(conversationID);
                    } else if (whenSubscribed < whenLeftBySecondParty) {
                        // The other party left after subscribing, remove it as a subscriber
                        firstPartyChanges.subscribersToDeleteFromAConversation.computeIfAbsent(
                                conversationID,
                                k -> new HashMap<>()
                        ).put(secondPartyFederationID, whenLeftBySecondParty);
                        removeConversationArtifacts(firstPartyState, conversationID);
                    }
                } else if (!secondPartyState.conversationStateMap.containsKey(conversationID)) {
                    // The other party is subscribed but does not have the conversation
                    secondPartyChanges.conversationsToRequest.add(conversationID);
                }
            });
        }
    }

    private long getWhenLastChanged(final CopyOnWriteArrayList<EndpointStateContainer> containers, final EndpointID endpointID) {
        EndpointStateContainer endpointStateContainer = containers.stream().filter(
                x -> x.endpointID.equals(endpointID)
        ).findAny().orElse(null);
        // Linear scan of the members; 0 stands for an endpoint that is not present.
        return endpointStateContainer != null ? endpointStateContainer.whenLastChanged : 0;
    }

    private void reconcileMessageReferences(
            final DatabaseState firstPartyState, final DatabaseState secondPartyState,
            final DatabaseChanges secondPartyChanges, final FederationID secondPartyFederationID
    ) {
        firstPartyState.messageReferenceJournalMap.forEach(
                (conversationID, firstPartyJournal) -> {
                    // Conversations with a journal only on the first side are skipped here;
                    // reconcileConversations and the subscription steps cover those.
                    if (secondPartyState.messageReferenceJournalMap.containsKey(conversationID)) {
                        MessageReferenceJournal secondPartyJournal = secondPartyState.messageReferenceJournalMap.get(conversationID);
                        // First the active references
                        firstPartyJournal.activeMessageReferences.forEach(
                                (messageID, lastChanged) -> {
                                    // The parent comes from the first journal. The result of
                                    // addMessageReference on the second journal decides whether
                                    // the reference is scheduled. Only a scheduled reference leads
                                    // to a check whether the message itself is missing.
                                    MessageID parentMessageID = firstPartyJournal.getParentOf(messageID);
                                    // Check to see if the other party needs to add this reference
                                    if (secondPartyJournal.addMessageReference(parentMessageID, messageID, lastChanged)) {
                                        secondPartyChanges.messagesToAddToAConversation
                                                .computeIfAbsent(conversationID, k -> new HashMap<>())
                                                .put(messageID, new MessageStateContainer(parentMessageID, lastChanged));
                                        // The message itself is missing on the other side, send it if the other party may view it
                                        if (!secondPartyState.messageStateMap.containsKey(messageID)) {
                                            if (secondPartyHasRightsToView(secondPartyFederationID, secondPartyState, messageID)) {
                                                // The flag is true when the second party owns the
                                                // message.
                                                secondPartyChanges.messagesThatAreMissing.add(new ComparableMessageID(messageID, messageID.isOwner(secondPartyFederationID), lastChanged));
                                            }
                                        }
                                    }
                                }
                        );
                        // Now the deleted references
                        firstPartyJournal.deletedMessageReferences.forEach(
                                (messageID, lastChanged) -> {
                                    // A non-empty result from deleteMessageReference on the second
                                    // journal schedules the deletion with the first side's time.
                                    if (!secondPartyJournal.deleteMessageReference(messageID, lastChanged).isEmpty()) {
                                        secondPartyChanges.messagesToDeleteFromAConversation
                                                .computeIfAbsent(conversationID, k -> new HashMap<>())
                                                .put(messageID, lastChanged);
                                    }
                                }
                        );
                    }
                }
        );
    }

    private void reconcileMessages(
            final DatabaseState firstPartyState, final DatabaseState secondPartyState,
            final DatabaseChanges firstPartyChanges, final DatabaseChanges secondPartyChanges,
            final FederationID secondPartyFederationID
    ) {
        firstPartyState.messageStateMap.forEach(
                (messageID, firstPartyLastChanged) -> {
                    // Equal times change nothing. A message missing on the second side is always
                    // sent when that side owns it, with no rights check. Otherwise it is sent only
                    // when the second state references it and secondPartyHasRightsToView allows
                    // it. A message neither owned nor referenced by the second side is never
                    // pushed.
                    if (secondPartyState.messageStateMap.containsKey(messageID)) {
                        long secondPartyLastChanged = secondPartyState.messageStateMap.get(messageID);
                        if (secondPartyLastChanged > firstPartyLastChanged) {
                            // The other party has a more up to date version
                            firstPartyChanges.messagesToRequest.add(messageID);
                        } else if (secondPartyLastChanged < firstPartyLastChanged) {
                            // The first party has a more up to date version
                            secondPartyChanges.messagesToRequest.add(messageID);
                        }
                    } else if (messageID.isOwner(secondPartyFederationID)) {
                        // The other party owns this message but does not have it
                        secondPartyChanges.messagesThatAreMissing.add(new ComparableMessageID(messageID, true, firstPartyLastChanged));
                    } else if (referencesMessage(secondPartyState, messageID)) {
                        // The other party references this message but does not have it
                        if (secondPartyHasRightsToView(secondPartyFederationID, secondPartyState, messageID)) {
                            secondPartyChanges.messagesThatAreMissing.add(new ComparableMessageID(messageID, messageID.isOwner(secondPartyFederationID), firstPartyLastChanged));
                        }
                    }
                }
        );
    }

    /**
     * Decides whether a message missing on the second side may be sent to it. The outcast checks
     * come before the MCP shortcut, so even an MCP withholds outcast messages and messages of
     * outcast federations.
     */
    private boolean secondPartyHasRightsToView(final FederationID secondPartyFederationID, final DatabaseState secondPartyState, final MessageID messageID) {
        if (secondPartyState.outcastMessageIDs.contains(messageID)) {
            // Outcast messages are never viewed
            return false;
        }
        FederationID messageOwnerID = messageID.getOwner();
        if (secondPartyState.federationJournal.isOutcast(messageOwnerID)) {
            // Messages of an outcast federation are never viewed
            return false;
        }
        // MCPs have rights unless the message or its owner has been outcasted
        if (iAmAnMCP) {
            return true;
        }
        // The other party may view its own messages and messages of federations it knows
        return messageID.isOwner(secondPartyFederationID) || secondPartyState.federationStateMap.containsKey(messageOwnerID);
    }

    private boolean referencesMessage(final DatabaseState databaseState, final MessageID messageID) {
        // Stops at the first journal that references the message.
        for (MessageReferenceJournal messageReferenceJournal : databaseState.messageReferenceJournalMap.values()) {
            if (messageReferenceJournal.referencesMessage(messageID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * removeFederationMemberArtifacts -> removes the endpoints that are to be deleted from the members of the federation in the DatabaseState.
     *
     * @param federationID   the FederationID you ask about
     * @param databaseChanges the DatabaseChanges holding the endpoints to delete
     * @param databaseState  the DatabaseState holding the federation members
     */
    private void removeFederationMemberArtifacts(
            final FederationID federationID, final DatabaseChanges databaseChanges,
            final DatabaseState databaseState
    ) {
        CopyOnWriteArrayList<EndpointStateContainer> federationMembers = databaseState.federationStateMap.get(federationID);
        if (federationMembers != null) {
            // Every endpoint gathered in endpointsToDelete so far is matched, including IDs added
            // for other federations earlier in the same pass. An ID that is not a member of this
            // federation simply matches nothing.
            databaseChanges.endpointsToDelete.forEach(
                    endpointID -> federationMembers.forEach(
                            container -> {
                                if (Objects.equals(container.endpointID, endpointID)) {
                                    // federationMembers is a CopyOnWriteArrayList, so forEach
                                    // walks a snapshot; removing from the list inside it neither
                                    // throws nor skips elements.
                                    federationMembers.remove(container);
                                }
                            }
                    )
            );
        }
    }

    /**
     * removeFederationArtifacts -> removes the federation, its conversations, its dot tags and its messages from the DatabaseState.
     *
     * @param databaseState the DatabaseState to clean
     * @param federationID the FederationID to remove
     */
    private void removeFederationArtifacts(final DatabaseState databaseState, final FederationID federationID) {
        // Remove from the federation map
        databaseState.federationStateMap.remove(federationID);
        // Remove any conversations
        databaseState.conversationStateMap.forEach(
                (conversationID, when) -> {
                    // Owned conversations go through removeConversationArtifacts, which also drops
                    // their messages unless another conversation still references them.
                    if (conversationID.isOwner(federationID)) {
                        removeConversationArtifacts(databaseState, conversationID);
                    }
                }
        );
        // Remove the federation's dot tags
        if (databaseState.dotTagJournals != null) {
            // The federation's dot tags go with it, so reconcileDotTags no longer compares them.
            databaseState.dotTagJournals.federationDotTags.remove(federationID);
        }
        // Remove any messages owned by the federation
        databaseState.messageStateMap.forEach(
                (messageID, when) -> {
                    if (messageID.isOwner(federationID)) {
                        databaseState.messageStateMap.remove(messageID);
                    }
                }
        );
    }

    /**
     * removeConversationArtifacts -> removes the conversation, its message references, its dot tags and the messages no longer referenced
     * from the DatabaseState.
     *
     * @param databaseState   the DatabaseState to clean
     * @param conversationID the ConversationID to remove
     */
    private void removeConversationArtifacts(final DatabaseState databaseState, final ConversationID conversationID) {
        // The conversation's own journal is taken out of the map before anyReferences runs below,
        // so only other conversations can keep a message alive. For example, if message m is
        // referenced by conversations A and B, removing A leaves m in messageStateMap because B
        // still lists it. A message that only A referenced is removed together with its message
        // tags.
        databaseState.conversationStateMap.remove(conversationID);
        MessageReferenceJournal messageReferenceJournal = databaseState.messageReferenceJournalMap.remove(conversationID);
        HashSet<MessageID> messagesToDelete = new HashSet<>();
        if (messageReferenceJournal != null) {
            messageReferenceJournal.activeMessageReferences.forEach(
                    (messageID, when) -> {
                        // Only active references count, here and in anyReferences, so a message
                        // whose remaining references elsewhere are all deleted ones is removed as
                        // well.
                        if (!anyReferences(databaseState, messageID)) {
                            // Possible removal candidate if not referenced by any other conversations
                            messagesToDelete.add(messageID);
                        }
                    }
            );
        }
        if (databaseState.dotTagJournals != null) {
            databaseState.dotTagJournals.conversationDotTags.remove(conversationID);
            databaseState.dotTagJournals.conversationSubscribersDotTags.remove(conversationID);
            databaseState.dotTagJournals.conversationMessagesDotTags.remove(conversationID);
        }
        removeMessageArtifacts(databaseState, messagesToDelete);
    }

    /**
     * removeMessageArtifacts -> removes the messages and their dot tags from the DatabaseState.
     *
     * @param databaseState the DatabaseState to clean
     * @param messageIDs a set of MessageIDs to remove
     */
    private void removeMessageArtifacts(final DatabaseState databaseState, final HashSet<MessageID> messageIDs) {
        // dotTagJournals is null when the state was gathered for another federation, hence the
        // check.
        messageIDs.forEach(
                messageID -> {
                    databaseState.messageStateMap.remove(messageID);
                    if (databaseState.dotTagJournals != null) {
                        databaseState.dotTagJournals.messageDotTags.remove(messageID);
                    }
                }
        );
    }

    /**
     * anyReferences
     *
     * @param databaseState the DatabaseState to search
     * @param messageID     the MessageID to look for
     * @return true if any message reference journal still actively references the message
     */
    private boolean anyReferences(final DatabaseState databaseState, final MessageID messageID) {
        return databaseState.messageReferenceJournalMap.values().stream().anyMatch(journal -> journal.activeMessageReferences.containsKey(messageID));
    }

    /**
     * Builds the state for one counterParty federation. Votes, markers, outcast conversations,
     * media markers, dot tags and trusted tags are filled only when both share a federation.
     * Otherwise those fields stay null, and the reconcile steps skip on null.
     */
    public DatabaseState getMyState(final FederationID counterPartyFederationID) {
        DatabaseState state = new DatabaseState();
        LOG.log(Level.FINER, "Gathering database state to use with federation {0}", counterPartyFederationID);
        state.databaseVersion = getMyDatabaseVersion();
        // Record the state of every human and thing, grouped by federation
        EndpointFactory.getAllHumansAndThings().forEach(
                endpoint -> state.federationStateMap.computeIfAbsent(
                        endpoint.getFederationID(),
                        k -> new CopyOnWriteArrayList<>()
                ).add(
                        new EndpointStateContainer(endpoint.getEndpointID(), endpoint.getWhenFirstAssociated(), endpoint.getLastChanged())
                )
        );
        // Build the deletedConversationsJournal
        state.deletedConversationsJournal = ConversationFactory.getDeletedConversationsJournal();
        FederationID myFederationID = EndpointFactory.getMyFederationID();
        boolean sameFederation = myFederationID.equals(counterPartyFederationID);
        if (sameFederation) {
            state.conversationVoteJournal = new ConcurrentHashMap<>();
            state.messageVoteJournal = new ConcurrentHashMap<>();
            state.markerStates = new ConcurrentHashMap<>();
        }
        // Walk all conversations and record their state
        ConversationFactory.getAllConversationIDs().forEach(
                conversationID -> {
                    Conversation conversation = ConversationFactory.getConversation(conversationID);
                    if (conversation != null) {
                        if (sameFederation) {
                            // Conversation markers
                            ConversationMetaData conversationMetaData = ConversationFactory.getMetaData(conversationID);
                            // When both share a federation, markers are recorded for every
                            // existing conversation, whatever its type.
                            state.markerStates.put(
                                    conversationID,
                                    new MarkerStateContainer(conversationMetaData.previousMarker, conversationMetaData.currentMarker)
                            );
                        }
                        // A post adds only message votes. A community adds nothing here. Settings
                        // and vaultFileSystem are added only within the same federation, and the
                        // other listed types always. An unknown type is logged and left out of the
                        // state.
                        switch (conversation.getConversationType()) {
                            case post:
                                if (sameFederation) {
                                    conversation.getAllMessageReferences().forEach(
                                            messageID -> {
                                                // Message Vote Journal
                                                MessageMetaData messageMetaData = MessageFactory.conditionallyGetMetaData(messageID);
                                                // Only messages with a vote other than none enter
                                                // the journal.
                                                if (messageMetaData != null && !Vote.none.equals(messageMetaData.getMyVote())) {
                                                    state.messageVoteJournal.put(messageID, messageMetaData.getVoteStateMachine());
                                                }
                                            }
                                    );
                                }
                                break;
                            case community:
                                break;
                            case settings:
                            case vaultFileSystem:
                                // These are only shared within the same federation
                                if (sameFederation) {
                                    addConversationState(counterPartyFederationID, state, conversationID, conversation);
                                }
                                break;
                            case dashboard:
                            case scheduledScene:
                            case scene:
                            case jumpGate:
                            case starDrop:
                            case experience:
                            case scif:
                            case stream:
                            case messaging:
                                addConversationState(counterPartyFederationID, state, conversationID, conversation);
                                break;
                            default:
                                LOG.log(Level.WARNING, "Received unexpected conversation type in synchronizer {0}", conversation.getConversationType());
                        }
                    }
                }
        );
        /*
            Federation Journals
         */
        state.federationJournal = EndpointFactory.getFederationJournal();
        // Outcast message IDs are included for every counterParty, unlike the other journals
        // filled below.
        state.outcastMessageIDs.addAll(MessageFactory.getOutcasts());
        if (sameFederation) {
            state.outcastConversationJournal = ConversationFactory.getOutcastConversationJournal();
            state.conversationVoteJournal = ConversationFactory.getVoteJournal();
            state.mediaMarkerJournal = MessageFactory.getMediaMarkerJournal();
            // Now, lets collect the tags
            state.dotTagJournals = DotTagFactory.getDotTagJournals();
            state.trustedTagsJournal = ConnectionAgent.getInstance().getTrustedTagsJournal();
        }
        return state;
    }

    private void addConversationState(FederationID counterPartyFederationID, DatabaseState state, ConversationID conversationID, Conversation conversation) {
        state.conversationStateMap.put(conversationID, conversation.getLastChanged());
        // Only root references enter messageStateMap here, while the whole reference journal is
        // included.
        conversation.getRootMessageReferences().forEach(
                messageID -> {
                    MessageMetaData messageMetaData = MessageFactory.conditionallyGetMetaData(messageID);
                    if (messageMetaData != null) {
                        state.messageStateMap.put(messageID, messageMetaData.getLastChanged());
                    }
                }
        );
        state.messageReferenceJournalMap.put(conversationID, conversation.getMessageReferenceJournal());
        long whenSubscribed = conversation.getWhenSubscribed(counterPartyFederationID);
        // 0 means not subscribed or not invited, and such conversations get no entry.
        if (whenSubscribed > 0) {
            state.subscriptionMap.put(conversationID, whenSubscribed);
        }
        long whenInvited = conversation.getWhenInvited(counterPartyFederationID);
        if (whenInvited > 0) {
            state.invitationMap.put(conversation, whenInvited);
        }
    }
    /**
     * getMyCommunityState()
     *
     * @return a DatabaseState object prepared to enumerate the communities belonging to this Endpoint
     */
    public DatabaseState getMyCommunityState() {
        // Unfiltered, with subscription times taken for my own federation. It includes the
        // federation journal and outcast IDs but no deletedConversationsJournal.
        // synchronizeCommunities sends it to the replicator.
        DatabaseState state = new DatabaseState();
        LOG.log(Level.FINER, "Gathering community database state");
        // conversationStateMap, subscriptionMap, messageReferenceJournalMap, messageStateMap
        ConversationFactory.getAllConversationIDsByType(ConversationType.post).forEach(
                conversationID -> {
                    Conversation conversation = ConversationFactory.getConversation(conversationID);
                    if (conversation != null) {
                        extractDatabaseStateFromPost(state, conversationID, conversation, EndpointFactory.getMyFederationID());
                    }
                }
        );
        ConversationFactory.getAllConversationIDsByType(ConversationType.community).forEach(
                conversationID -> {
                    Conversation conversation = ConversationFactory.getConversation(conversationID);
                    if (conversation != null) {
                        extractDatabaseStateFromCommunity(state, conversationID, conversation, EndpointFactory.getMyFederationID());
                    }
                }
        );
        state.federationJournal = EndpointFactory.getFederationJournal();
        state.outcastMessageIDs.addAll(MessageFactory.getOutcasts());
        return state;
    }

    /**
     * getMyCommunityState()
     *
     * @param counterPartyFederationID the FederationID of the counterParty; only conversations it subscribes to are included
     * @return a DatabaseState object holding the communities and posts shared with the counterParty
     */
    public DatabaseState getMyCommunityState(final FederationID counterPartyFederationID) {
        // Limited to posts and communities the counterParty subscribes to. It includes the
        // deletedConversationsJournal but neither the federation journal nor outcast message IDs.
        DatabaseState state = new DatabaseState();
        LOG.log(Level.FINER, "Gathering community database state for {0}", counterPartyFederationID);
        state.deletedConversationsJournal = ConversationFactory.getDeletedConversationsJournal();
        // conversationStateMap, subscriptionMap, messageReferenceJournalMap, messageStateMap
        ConversationFactory.getAllConversationIDsByType(ConversationType.post).forEach(
                conversationID -> {
                    Conversation conversation = ConversationFactory.getConversation(conversationID);
                    if (conversation != null && ConversationFactory.isSubscriber(conversation, counterPartyFederationID)) {
                        extractDatabaseStateFromPost(state, conversationID, conversation, counterPartyFederationID);
                    }
                }
        );
        ConversationFactory.getAllConversationIDsByType(ConversationType.community).forEach(
                conversationID -> {
                    Conversation conversation = ConversationFactory.getConversation(conversationID);
                    if (conversation != null && ConversationFactory.isSubscriber(conversation, counterPartyFederationID)) {
                        extractDatabaseStateFromCommunity(state, conversationID, conversation, counterPartyFederationID);
                    }
                }
        );
        return state;
    }

    /**
     * extractDatabaseStateFromPost
     *
     * @param state                    DatabaseState to fill
     * @param conversationID           ConversationID of the post
     * @param conversation             the post Conversation
     * @param counterPartyFederationID FederationID whose subscription time is recorded
     */
    private void extractDatabaseStateFromPost(
            final DatabaseState state, final ConversationID conversationID,
            final Conversation conversation, final FederationID counterPartyFederationID
    ) {
        // conversationStateMap, subscriptionMap, messageReferenceJournalMap, messageStateMap
        state.conversationStateMap.put(conversationID, conversation.getLastChanged());
        // Recorded even when getWhenFirstSubscribed returns 0. All message references are walked
        // here, not just the roots.
        state.subscriptionMap.put(conversationID, conversation.getWhenFirstSubscribed(counterPartyFederationID));
        state.messageReferenceJournalMap.put(conversationID, conversation.getMessageReferenceJournal());
        conversation.getAllMessageReferences().forEach(
                messageID -> {
                    MessageMetaData messageMetaData = MessageFactory.conditionallyGetMetaData(messageID);
                    if (messageMetaData != null) {
                        state.messageStateMap.put(messageID, messageMetaData.getLastChanged());
                    }
                }
        );
    }

    /**
     * extractDatabaseStateFromCommunity
     *
     * @param state State for the Community
     * @param conversationID the ConversationID
     * @param conversation the Conversation in question
     * @param counterPartyFederationID the FederationID whose subscription time is recorded
     */
    private void extractDatabaseStateFromCommunity(
            final DatabaseState state, final ConversationID conversationID,
            final Conversation conversation, final FederationID counterPartyFederationID
    ) {
        // conversationStateMap, subscriptionMap
        state.conversationStateMap.put(conversationID, conversation.getLastChanged());
        // Communities carry only their lastChanged and subscription time, with no messages or
        // references.
        state.subscriptionMap.put(conversationID, conversation.getWhenFirstSubscribed(counterPartyFederationID));
    }

    /**
     * validateDatabaseState -> compares the versions seen by the counterParty with mine and starts a synchronization when they differ
     *
     * @param counterParty the Endpoint in question
     * @param databaseVersionContainer the versions as seen by the counterParty
     */
    public void validateDatabaseState(final Endpoint counterParty, final DatabaseVersionContainer databaseVersionContainer) {
        if (databaseVersionContainer != null) {
            final EndpointID counterPartyID = counterParty.getEndpointID();
            // Get my understanding of the other partner's version number
            long counterPartyDatabaseVersion = getDatabaseVersion(counterPartyID);
            // Get our last version
            long myDatabaseVersion = getMyDatabaseVersion();
            // Check the other partner's response with our knowledge of my version and my counterParty's version...
            if (
                    databaseVersionContainer.originVersion == counterPartyDatabaseVersion &&
                            myDatabaseVersion == databaseVersionContainer.destinationVersion
            ) {
                LOG.log(Level.FINER, "counterParty {0}, database versions in sync", counterPartyID);
            } else {
                // Things do not match up...
                LOG.log(
                        Level.FINE,
                        "My View[myVersion={0}, counterPartyVersion = {1}] counterParty View [myVersion = {2}, counterPartyVersion = {3}]",
                        new Object[]{
                                myDatabaseVersion,
                                counterPartyDatabaseVersion,
                                databaseVersionContainer.destinationVersion,
                                databaseVersionContainer.originVersion
                        }
                );
                // Only my state is sent from here, and the work runs later on the executor thread.
                sendSynchronizeState(counterPartyID, counterParty.getFederationID());
            }
        }
    }

    public void synchronizeCommunities() {
        // Does nothing unless this endpoint has the communities feature.
        if (MiviVia.getEndpointFeatures().contains(EndpointFeature.communities)) {
            executorService.submit(
                    () -> {
                        Transporter transporter = Transporter.getInstance();
                        // Only the replicator is asked. When it is disconnected the attempt is
                        // logged and not retried.
                        if (transporter.isReplicatorConnected()) {
                            LOG.log(Level.FINE, "Sending request to synchronize communities");
                            transporter.sendToReplicator(Payload.synchronizeState(EndpointFactory.getMyFederationID(), MY_ENDPOINT_ID, getMyCommunityState()));
                        } else {
                            LOG.log(Level.WARNING, "Unable to send database state to replicator, disconnected");
                        }
                    }
            );
        }
    }

    /**
     * sendSynchronizeState
     *
     * @param counterPartyID an EndpointID that represents the universe with which we wish to synchronize
     * @param federationID   the FederationID of the counterParty, used to gather my state for it
     */
    public void sendSynchronizeState(final EndpointID counterPartyID, final FederationID federationID) {
        // Runs on the single executor thread, so gathering the state does not block the caller.
        // Syncs run one at a time alongside version write-backs. Connectivity is checked when the
        // task runs, not when it is submitted.
        executorService.submit(
                () -> {
                    Transporter transporter = Transporter.getInstance();
                    if (transporter.isConnected(counterPartyID)) {
                        LOG.log(Level.FINER, "Starting autonomic state synchronization with {0}", counterPartyID);
                        transporter.send(counterPartyID, Payload.synchronizeState(getMyState(federationID)));
                    } else {
                        LOG.log(Level.WARNING, "Unable to send database state to {0}, disconnected", counterPartyID);
                    }
                }
        );
    }
}
