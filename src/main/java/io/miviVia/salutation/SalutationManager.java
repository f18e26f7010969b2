package io.miviVia.salutation;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointState;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.AssistanceType;
import io.miviVia.networking.EventContainer;
import io.miviVia.networking.FlowID;
import io.miviVia.networking.Navigator;
import io.miviVia.networking.NavigatorPolicy;
import io.miviVia.networking.Packet;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.networking.TransactionID;
import io.miviVia.networking.Transporter;
import io.miviVia.networking.MiviViaSession;
import io.miviVia.notification.Notification;
import io.miviVia.subscription.TrustedTagMember;
import io.miviVia.subscription.WellKnownApplications;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagID;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;
import io.miviVia.vortex.agents.ConnectionAgent;
import io.miviVia.vortex.agents.Reason;
import io.miviVia.vortex.lookupService.FieldType;
import io.miviVia.vortex.lookupService.LookupResult;
import io.miviVia.vortex.lookupService.LookupResults;
import io.miviVia.vortex.lookupService.LookupService;
import io.miviVia.vortex.lookupService.Projection;
import io.miviVia.vortex.lookupService.ProjectionEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINER;
import static java.util.logging.Level.FINEST;
import static java.util.logging.Level.INFO;
import static java.util.logging.Level.SEVERE;
import static java.util.logging.Level.WARNING;

/**
 * Coordinates peer to peer and endpoint bootstrapping via the core network.
 */
@SuppressWarnings("unchecked")
public final class SalutationManager implements EndpointChangeListener {

    /**
     * Provides salutation events to subscribers
     */
    private static final SalutationManager INSTANCE;

    /**
     * Application logger
     */
    private static final Logger LOG = Logger.getLogger(SalutationManager.class.getSimpleName());

    /**
     * Listeners for salutation events
     */
    private final CopyOnWriteArrayList<SalutationListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Cached endpoints, used when an endpoint wants to bootstrap. We introduce the local
     * enpoint to previously discovered devices that will share in our federation.
     */
    private final CopyOnWriteArrayList<FederationID> federationCache = new CopyOnWriteArrayList<>();
    /**
     * Signets learned from introductions or used for salutations. They are persisted with
     * federationCache and dropped once the endpoint becomes known or is purged.
     */
    private final CopyOnWriteArrayList<Signet> signetCache = new CopyOnWriteArrayList<>();

    /**
     * Keep track of open sessions that are pending to accept or reject the relationship request.
     */
    private final Map<EndpointID, MiviViaSession> salutationServerSessions = new ConcurrentHashMap<>();

    /**
     * Tag switched salutation requests, awaiting an accept or reject
     */
    private final ConcurrentMap<Endpoint, FlowID> tagSwitchedRequests = new ConcurrentHashMap<>();

    /**
     * True when salution server is running
     */
    private boolean salutationServerRunning = false;

    /**
     * Runs salutation related threads
     */
    private final ScheduledExecutorService executorService =
            Executors.newScheduledThreadPool( 2, new ThreadFactoryWithNamePrefix("Salutation Manager") );

    /**
     * True until the application shuts down
     */
    private boolean keepRunning = true;

    /**
     * Governs which aspects of MiviVia are available
     */
    private NavigatorPolicy navigatorPolicy = NavigatorPolicy.offLine;

    /**
     * Only human and thing types will cache previous requests
     */
    private final boolean iAmAHumanOrThing =
            EndpointType.human.equals(MiviVia.getEndpointType()) ||
                    EndpointType.thing.equals(MiviVia.getEndpointType());

    /**
     * Replicators do reverse lookup for peer network information
     */
    private final boolean iAmAReplicator =
            EndpointType.replicator.equals(MiviVia.getEndpointType());

    /**
     * Singleton
     */
    static {
        // The instance is built here, before LOOKUP_SIGNETS_TIMEOUT further down is assigned,
        // because that value is not a compile-time constant. Nothing reached from the constructor
        // may read it, since it would still be 0 at that point.
        INSTANCE = new SalutationManager();
    }

    /**
     * Timeout for discovering signets
     */
    private static final long LOOKUP_SIGNETS_TIMEOUT = TimeUnit.SECONDS.toMillis(25);

    /**
     * Constructor
     */
    private SalutationManager() {
        // Instance field initializers such as iAmAHumanOrThing and the caches have already run at
        // this point, so init can rely on them.
        init();
    }

    /**
     * Restore cached endpoints, federations, and anything else the salutation manager needs
     */
    private void init() {

        // human and thing types directly support peer to peer
        if (iAmAHumanOrThing) {
            restoreCache();
        }

        // Update when endpoints are added/removed from the collective
        EndpointFactory.addEndpointChangeListener(this);
    }

    /**
     * Get the single instance for salution events
     *
     * @return salutation manager
     */
    public static SalutationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Register for membership related events
     *
     * @param listener that will receive membership events
     */
    public void addListener(SalutationListener listener) {
        // addIfAbsent keeps a listener from being registered twice and getting each event twice.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(SalutationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Can be used to discover if white star has already asked for introductions to the provided federation
     */
    public boolean isIntroductionRequested(FederationID federationID) {
        // True for federations asked about through a moderated or failed open introduction, or
        // restored from the cache file.
        return federationCache.contains(federationID);
    }

    /**
     * Source is requesting introductions for a set of federations. Let the
     * application decide whether to allow these federations to be revealed.
     *
     * @param requesterEndpointID identifies the requester
     * @param federationIDs       federations being requested
     */
    public void handleRequestIntroduction(EndpointID requesterEndpointID, List<FederationID> federationIDs) {
        LOG.log(FINE, "Handling request for introduction from {0}", requesterEndpointID);

        // done, if I don't even have a relationship with the requester
        if (!EndpointFactory.doIHaveARelationshipWith(requesterEndpointID))
            return;

        // build list of endpoints in the federations being exposed, including any stale or invalid
        List<Endpoint> list = new ArrayList<>();
        // One entry is added per requested federation ID, whatever getPrimaryEndpoint returns for
        // it.
        federationIDs.forEach( id -> list.add(EndpointFactory.getPrimaryEndpoint(id)) );

        // notify listeners
        if (!list.isEmpty()) {
            LOG.log(FINE, "Received introduction request from {0}", requesterEndpointID);
            // Each listener's exception is caught so that one failing listener does not stop the
            // rest from being notified.
            listeners.forEach( (listener) -> {
                try {
                    listener.requestIntroduction( EndpointFactory.getEndpoint(requesterEndpointID), list, federationIDs );
                } catch (Exception ex) {
                    LOG.log(SEVERE, "Exception will processing requestIntroduction-> {0}, {1} : {2}", new Object[] {requesterEndpointID, federationIDs, ex});
                    ex.printStackTrace();
                }
            } );
        }
    }

    /**
     * Request introductions via a conversationID
     *
     * @param conversationID where the request originated from
     * @param federationIDs  to share with the group
     */
    public void requestIntroduction(ConversationID conversationID, List<FederationID> federationIDs) {
        requestIntroduction( ConversationFactory.getConversation(conversationID), federationIDs );
    }

    /**
     * Request introductions via a conversation object
     *
     * @param conversation where the request originated from
     * @param federationIDs to share with the group
     */
    public void requestIntroduction(Conversation conversation, List<FederationID> federationIDs) {
        if (conversation != null) {
            ConversationID conversationID = conversation.getConversationID();

            // A conversation that allows none of the three introduction modes does nothing.
            if (conversation.isNoIntroduction()) {
                throw new MiviViaException("This conversation does not allow introductions " + conversationID);

            // handled by groupOwner in moderated communities
            } else if (conversation.isModeratedIntroduction()) {
                // Moderated introductions are remembered locally and then handed to the
                // conversation owner to decide.
                if (federationCache.addAllAbsent(federationIDs) > 0) {
                    writeBackCache();
                }
                Transporter.getInstance().sendToFederation( conversation.getOwner(), Payload.requestIntroduction(federationIDs) );
                LOG.log(FINE, "Sending request for introductions to {0}", conversation.getOwner());

            // open community allows anyone to share
            } else if (conversation.isOpenIntroduction()) {
                LOG.log(FINE, "Discovering signets via core for unknown subscribers of conversation {0}", conversationID);

                // build a list of projection entries for each federation to introduce to the group
                Projection projection = new Projection().setApplicationDefinedTag("requestIntroduction");
                federationIDs.forEach( federationID -> {
                    projection.addProjectionEntry(
                            new ProjectionEntry()
                                    .setApplicationDefinedTag(federationID.toString())
                                    .addMatchAnyField(FieldType.federationID, Collections.singletonList(federationID.toString()))
                                    .addReturnField(FieldType.signet)
                    );
                } );

                // lookup signets
                LookupService.lookup(projection, new ReplyHandler() {
                    @Override
                    public void ack(Payload payload) {
                        LookupResults lookupResults = payload.getLookupResults();
                        // An AtomicBoolean is used because the lambda below cannot assign a local
                        // variable. The cache is then written once after all results rather than
                        // per result.
                        AtomicBoolean cacheChanged = new AtomicBoolean(false);
                        if (lookupResults != null) {
                            lookupResults.lookupResults.forEach((lookupResult) -> {
                                FederationID federationID = FederationID.fromString(lookupResult.applicationDefinedTag);
                                List<Signet> signets = new ArrayList<>();
                                LookupService.extractSignetsFromLookupResult(signets, lookupResult, LOG);

                                if (federationCache.addIfAbsent(federationID)) {
                                    cacheChanged.set(true);
                                }
                                if (signetCache.addAllAbsent(signets) > 0) {
                                    cacheChanged.set(true);
                                }

                                // Requesters have already been introduced
                                requestRelationship( signets, false, false, null );
                            });

                            if (cacheChanged.get()) {
                                writeBackCache();
                            }
                        }
                    }

                    @Override
                    public void nak() {
                        LOG.log(FINE, "Failed lookup");

                        if (federationCache.addAllAbsent(federationIDs) > 0) {
                            writeBackCache();
                        }
                        Transporter.getInstance().sendToFederation( conversation.getOwner(), Payload.requestIntroduction(federationIDs) );
                        LOG.log(FINE, "Sending request for introductions to {0}", conversation.getOwner());
                    }
                }, TimeUnit.SECONDS.toMillis(5));
            }
        } else {
            // A null conversation, from either overload, is rejected instead of ignored.
            throw new MiviViaException("Can't request introduction to unknown conversation");
        }
    }

    /**
     * Make introductions for a set of federations being exposed to a new endpoint.
     *
     * @param requester      that wants to be introduced
     * @param federationIDs  being exposed
     */
    public void makeIntroductions(Endpoint requester, List<FederationID> federationIDs) {
        List<Signet> signets = new ArrayList<>();
        // Signets from all requested federations go out in one putSignets payload to the
        // requester.
        federationIDs.forEach( id -> signets.addAll(EndpointFactory.getSignetsForFederation(id)) );
        Transporter.getInstance().send( requester.getEndpointID(), Payload.putSignets(signets, false) );
        LOG.log(FINE, "Sending signets to {0}", requester.getEndpointID());
    }

    /**
     *
     * When another device tries to build a peer to peer connection, this gets called to allow white star application
     * to decide what to do.
     *
     * @param miviViaSession (sock) session for further communications
     * @param endpoint         requesting a connection
     * @param federating       if true, create relationships with everything about to join the collective
     * @param conversationID   optional, community to join upon relationship acceptance
     */
    public void handleRequestRelationship(MiviViaSession miviViaSession, Endpoint endpoint, boolean federating, ConversationID conversationID) {
        LOG.log(FINE, "Received relationship request from {0}:{0}", new Object[] {endpoint.getFederationID(), endpoint.getEndpointID()});

        // Only support compatible applications
        if (MiviVia.isIncompatible(endpoint.getApplicationType()) ) {
            LOG.log(FINE, "Rejecting connection request because the request is from an incompatible application {0}", endpoint.getApplicationType());

            Packet packet = new Packet( EndpointFactory.getMyEndpointID(), endpoint.getSignet(), Payload.requestRelationshipReply(Reason.incompatibleApplication));
            // Incompatible requesters are answered on the session directly and never tracked in
            // salutationServerSessions.
            miviViaSession.write(packet);

            return;
        }

        // establish the connection only if the user wants it
        endpoint.setEndpointState(EndpointState.adding);
        // The session is kept under the requester's endpoint ID until accept, reject,
        // acceptFederation or removeServerConnection takes it out. A second request from the same
        // endpoint replaces the earlier session.
        salutationServerSessions.put(endpoint.getEndpointID(), miviViaSession);
        // Listeners are notified on the executor, so the thread handling the session is not held
        // while the user decides.
        executorService.submit(() -> {
            listeners.forEach((listener) -> {
                // users get notified over background thread
                try {
                    if (federating) {
                        // Notify the user only if auto configured for federating, but not yet joined
                        if (ConnectionAgent.getInstance().isDiscoverable()) {
                            listener.requestToJoinFederation(endpoint, null);
                        }
                    } else {
                        LOG.log(FINER, "Notifying listener of a request for a relationship");
                        listener.requestRelationship(endpoint, conversationID, null);

                        // if a peer to peer and I'm a replicator, update device geoLocation
                        if (iAmAReplicator) {
                            Navigator.getInstance().getGeoLocation(miviViaSession.getRemoteInetAddress());
                        }
                    }
                } catch (Exception ex) {
                    LOG.log(SEVERE, "Exception while processing handleRequestRelationship-> {0} : {1}", new Object[] {endpoint.getEndpointID(), ex});
                    ex.printStackTrace();
                }
            });
        } );
    }

    /**
     * This request will be routed to this device (I can respond) via a tag switch (via a replicator) in cases where I
     * don't have any direct peer to peer communications with a device that is trying to connect. In either case
     * the application will be notified via requestRelationship.
     *
     * @param counterParty want's a relationship
     * @param federationID provided if this relationship is a multi-party request or null
     * @param emailAddress being sent in a multi-party request or null
     * @param conversationID optional community to join
     * @param transactionID used to respond to request
     * @param flowID used to route usage
     */
    public void handleRequestRelationshipTagSwitch(Endpoint counterParty, FederationID federationID,
                                                   String emailAddress, ConversationID conversationID,
                                                   TransactionID transactionID, FlowID flowID)
    {
        if (counterParty != null) {
            LOG.log(FINE, "Received requestRelationship from {0} via core network", counterParty.getEndpointID());
            Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
            EndpointID counterPartyEndpointID = counterParty.getEndpointID();

            // Only support compatible applications
            if (MiviVia.isIncompatible(counterParty.getApplicationType())) {
                LOG.log(FINE, "Rejecting connection request because the request is from an incompatible application {0}", counterParty.getApplicationType());

                Packet packet = new Packet(myEndpoint.getEndpointID(), counterParty.getSignet(), Payload.requestRelationshipReply(transactionID, Reason.incompatibleApplication));
                packet.setFlowID(flowID);
                Transporter.getInstance().sendViaTagSwitch(packet, null);
                handleNotifySalutationRejected(null, packet.getSourceID(), Reason.incompatibleApplication);

                return;
            }

            // found a spammer?
            if (!counterParty.isEmailValid()) {
                LOG.log(FINE, "Sentinel detected fraudulent salutation from {0}", counterPartyEndpointID);

                // REJECT the request via the far end source address
                Packet packet = new Packet(myEndpoint.getEndpointID(), counterParty.getSignet(), Payload.requestRelationshipReply(transactionID, Reason.invalidEmail));
                packet.setFlowID(flowID);
                Transporter.getInstance().sendViaTagSwitch(packet, null);
                handleNotifySalutationRejected(null, packet.getSourceID(), Reason.invalidEmail);

                // REVOKE any existing relationships
                FederationID counterPartyFederationID = counterParty.getFederationID();
                // An invalid email also revokes any relationship with the counterparty's whole
                // federation, without making it an outcast.
                if (EndpointFactory.doIHaveARelationshipWith(counterPartyFederationID)) {
                    getInstance().revokeRelationship(counterPartyFederationID, false);
                }

                return;
            }

            // outcasts don't get to talk to anyone cause they have been banned
            if (!EndpointFactory.isOutcast(counterParty.getFederationID())) {

                // relationship already exists
                if (EndpointFactory.doIHaveARelationshipWith(counterPartyEndpointID)) {
                    LOG.log(FINER, "Received a requestRelationship for an existing relationship with {0}", counterPartyEndpointID);

                    // respond directly
                    Packet packet = new Packet(myEndpoint.getEndpointID(), counterParty.getSignet(), Payload.requestRelationshipReply(myEndpoint, transactionID));
                    packet.setFlowID(flowID);
                    if (Transporter.getInstance().sendViaTagSwitch(packet, null)) {
                        Endpoint oldEndpoint = EndpointFactory.getEndpoint(counterPartyEndpointID);
                        // The stored endpoint is refreshed only when the reply went out and the
                        // existing entry is missing or normal. An endpoint in any other state
                        // keeps its current record.
                        if (oldEndpoint == null || oldEndpoint.isNormal()) {
                            // update with the new email and timestamp info, this will keep this device "in sync"
                            EndpointFactory.handlePutEndpoint(counterParty);
                        }
                    }
                } else {

                    // new relationship, pending acceptance by the application
                    counterParty.setEndpointState(EndpointState.adding);

                    // track this special tag switch request for application approval, for 30 minutes only
                    tagSwitchedRequests.put(counterParty, flowID);
                    executorService.schedule(() -> {
                        // Removal returns null when accept or reject already took the entry, so
                        // only a request that was really abandoned is logged.
                        if (tagSwitchedRequests.remove(counterParty) != null) {
                            LOG.log(FINE, "Timeout waiting for user to accept relationship request from {0}", counterParty.getEndpointID());
                        }
                    }, 30, TimeUnit.MINUTES);

                    // ask the application whether to forward address info back through the same path
                    listeners.forEach((listener) -> {
                        // Let the user decide what to do
                        try {
                            // It is treated as a federation join only when both federationID and
                            // emailAddress are present. Otherwise it is an ordinary relationship
                            // request.
                            if (federationID != null && emailAddress != null) {
                                listener.requestToJoinFederation(counterParty, transactionID);
                            } else {
                                listener.requestRelationship( counterParty, conversationID, transactionID );
                            }
                        } catch (Exception ex) {
                            LOG.log(SEVERE, "Exception will processing handleRequestRelationship-> {0} : {1}", new Object[] {counterPartyEndpointID, ex});
                            ex.printStackTrace();
                        }
                    });
                }

            // reject requests from outcasts
            } else {
                LOG.log(FINE, "Rejecting salutation request, {0} is an outcast", counterParty.getEndpointID());
                Packet packet = new Packet(myEndpoint.getEndpointID(), counterParty.getSignet(), Payload.requestRelationshipReply(transactionID, Reason.outcast));
                packet.setFlowID(flowID);
                Transporter.getInstance().sendViaTagSwitch(packet, null);
                handleNotifySalutationRejected(null, packet.getSourceID(), Reason.outcast);
            }
        } else {
            LOG.log(Level.WARNING, "Received requestRelationship without embedded endpoint object");
        }
    }

    /**
     * Call from salutation server connection when connection ends
     *
     * @param endpointID for this salutation connection
     */
    void removeServerConnection(EndpointID endpointID) {
        // A null ID is ignored, since no session can be stored under it.
        if (endpointID != null) {
            salutationServerSessions.remove(endpointID);
        }
    }

    /**
     * Core network or some other source has sent a set of signets to begin salutations with. This is to be used after
     * a device has been restored on a new network, or to add new devices to an existing federation.
     *
     * @param signets to begin salutations with
     * @param inviteToJoinMyFederation if true, the sender of these signets is also trying to invite me to their
     *                                 federation, so I need to let them know that I want to join.  Otherwise, I may
     *                                 be invited to join another federation.
     */
    public void handlePutSignets(List<Signet> signets, boolean inviteToJoinMyFederation) {
        LOG.log(FINE, "Received signets to begin salutations with");
        requestRelationship( signets, EndpointFactory.getMyEndpoint().isReplicator(), inviteToJoinMyFederation, null );
    }

    /**
     * Gets this device signet which contains endpoint and federation addresses
     *
     * @return signet for this device
     */
    public Signet getMySignet() {
        return EndpointFactory.getMyEndpoint().getSignet();
    }

    /**
     * This is a blocking operation that will not return until a lookup either succeeds or fails. This will
     * lookup the signets and provisioning status for all members that belong to the provided federationID. Please
     * be aware that stale results can be returned, always try to create a connection using the provided signet
     * to determine if it is stale or not.
     *
     * @param federationID to lookup
     * @return true if the signet is from a network provisioned device
     */
    public Map<Signet,Boolean> lookupSignets(FederationID federationID) {
        Map<Signet,Boolean> result = new HashMap<>();

        // Please do not include your own signet in the lookup
        Projection projection = new Projection()
                .setApplicationDefinedTag("lookup signets")
                .addExclusions( Collections.singletonList(EndpointFactory.getMyEndpointID()) )
                .addProjectionEntry(
                        new ProjectionEntry()
                                .setApplicationDefinedTag("federation search")
                                .addMatchAnyField(FieldType.federationID, Collections.singletonList(federationID.toString()))
                                .addReturnField(FieldType.signet)
                                .addReturnField(FieldType.online)
                                .setAssociateReturnValues()
                );

        Semaphore semaphore = new Semaphore(0);
        // This call blocks its thread for up to 25 seconds while the lookup service answers
        // through the handler.
        LookupService.lookup(projection, new ReplyHandler() {
            @Override
            public void ack(Payload payload) {
                LookupResults lookupResults = payload.getLookupResults();
                if (lookupResults != null) {
                    for (LookupResult lookupResult : lookupResults.lookupResults) {
                        for (Map<FieldType, byte[]> map : lookupResult.associatedReturnValues) {
                            Signet signet = LookupResult.getSignet(map);
                            if (signet != null) {
                                // The map value is the online flag returned with each signet. A
                                // nak or timeout yields whatever was collected, which may be an
                                // empty map.
                                result.put(signet, LookupResult.getOnline(map));
                            }
                        }
                    }
                }
                semaphore.release();
            }
            @Override
            public void nak() {
                LOG.log(Level.FINE, "NAK -> Failed federation lookup");
                semaphore.release();
            }
        }, LOOKUP_SIGNETS_TIMEOUT);

        try {
            // The wait matches the 25 seconds given to the lookup. An interrupt is swallowed and
            // the partial result is returned.
            if (!semaphore.tryAcquire(25, TimeUnit.SECONDS)) {
                LOG.log(Level.FINE, "Failed to get results in time");
            }
        } catch (Exception ex) {
            // just return what was collected so far
        }

        return result;
    }

    private List<Tag> getStarTagsFrom(Endpoint endpoint) {
        List<Tag> result = new ArrayList<>();
        endpoint.getPublicTags().forEach( (tag) -> {
            // Star tags whose IDs belong to well-known applications are excluded, so only
            // application-defined *:X tags are looked up.
            if (tag.isStarTag() && !WellKnownApplications.tagIDToApplicationType.containsKey(tag.tagID)) {
                result.add(tag);
            }
        });
        return result;
    }

    /**
     * Linear search by tag ID. Returns null when no tag in the list has that ID.
     */
    private Tag extractTag(TagID tagID, List<Tag> tags) {
        for (Tag tag : tags) {
            if (Objects.equals(tag.tagID, tagID)) {
                return tag;
            }
        }
        return null;
    }

    /**
     * Lookup trusted tag members for all *:X tags on this device, in this application.  Whatever was collected
     * is returned if the lookup fails or times out.
     *
     * @return trusted tag members for all *:X tags, empty if nothing was found
     */
    public Map<Tag, Set<TrustedTagMember>> lookupMyTrustedTagMembersByTag() {
        List<Tag> myStarTags = getStarTagsFrom(EndpointFactory.getMyEndpoint());
        Map<Tag, Set<TrustedTagMember>> result = new HashMap<>();

        // With no star tags, no lookup is made and an empty map is returned.
        if (myStarTags.isEmpty()) {
            return result;
        }

        Projection projection = new Projection().setApplicationDefinedTag("lookup trusted federation members");
        myStarTags.forEach((tag) -> {
            projection.addProjectionEntry(
                    new ProjectionEntry()
                            .setApplicationDefinedTag(tag.tagID.toString())
                            .addMatchAllField(FieldType.tagID, Collections.singletonList(tag.tagID.toString()))
                            .addMatchAllField(FieldType.applicationType, Collections.singletonList(MiviVia.getApplicationType().name()))
                            .addReturnField(FieldType.trustedTagMember)
            );
        });

        Semaphore semaphore = new Semaphore(0);
        LookupService.lookup(projection, new ReplyHandler() {
            @Override
            public void ack(Payload payload) {
                LookupResults lookupResults = payload.getLookupResults();
                if (lookupResults != null) {
                    for (LookupResult lookupResult : lookupResults.lookupResults) {
                        try {
                            TagID tagID = TagID.fromString(lookupResult.getApplicationDefinedTag());
                            Tag starTag = extractTag(tagID, myStarTags);
                            if (starTag != null) {
                                Set<TrustedTagMember> set = new HashSet<>();
                                result.put(starTag, set);
                                lookupResult.getReturnValues().forEach((fieldType, list) -> {
                                    if (FieldType.trustedTagMember.equals(fieldType)) {
                                        list.forEach((byteArray) -> {
                                            set.add(TrustedTagMember.fromByteArray(byteArray));
                                        });
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            // just skip parse errors
                        }
                    }
                }
                semaphore.release();
            }

            @Override
            public void nak() {
                LOG.log(Level.FINE, "NAK -> Failed tag lookup");
                semaphore.release();
            }
        }, LOOKUP_SIGNETS_TIMEOUT );

        try {
            if (!semaphore.tryAcquire(25, TimeUnit.SECONDS)) {
                LOG.log(Level.FINE, "Failed to get results in time");
            }
        } catch (Exception ex) {
            // just return what was collected so far
        }

        return result;
    }

    /**
     * Like above minus specific tag information
     *
     * @return trusted tag members for all *:X tags
     */
    public Set<TrustedTagMember> lookupMyTrustedTagMembers() {
        Map<Tag, Set<TrustedTagMember>> map = lookupMyTrustedTagMembersByTag();
        Set<TrustedTagMember> result = new HashSet<>();
        // Members are merged into one set, so a member trusted under several tags appears once and
        // the tag it came from is lost.
        map.values().forEach( result::addAll );
        return result;
    }

    /**
     * Fault tolerant version of connecting to other members of this white star installation. This
     * searches for any online and offline matching provisioned devices for the provided federationID so we don't
     * have to rely on an event to come from the socket layer to establish connectivity.
     *
     * @param federationID to connect to
     */
    public void addFederation(FederationID federationID) {

        // Exclude my own federation members, they can be queried directly
        Projection projection = new Projection()
                .setApplicationDefinedTag("beginFederation")
                .addExclusions( EndpointFactory.getAllOtherFederationMemberIDs(EndpointFactory.getMyFederationID()) )
                .addProjectionEntry(
                        new ProjectionEntry()
                                .setApplicationDefinedTag("federation ID search")
                                .addMatchAnyField(FieldType.federationID, Collections.singletonList(federationID.toString()))
                                .addReturnField(FieldType.signet)
                );

        // The lookup is asynchronous with a 5 second timeout. An empty result sends no
        // notification and starts no salutation.
        LookupService.lookup(projection, new ReplyHandler() {
            @Override
            public void ack(Payload payload) {
                LookupResults lookupResults = payload.getLookupResults();
                if (lookupResults != null) {
                    List<Signet> signets = new ArrayList<>();
                    lookupResults.lookupResults.forEach( (lookupResult) -> {
                        LookupService.extractSignetsFromLookupResult(signets, lookupResult, LOG);
                    } );
                    if (!signets.isEmpty()) {
                        LOG.log(FINE, "Found {0} other federation members, attempting to connect to them", signets.size());
                        MiviVia.getInstance().sendSystemNotification( EndpointFactory.getMyEndpointID(), Notification.vortexFederating(Reason.discoveredMembers));
                        requestRelationship(signets, false, true, null);
                    }
                }
            }

            @Override
            public void nak() {
                LOG.log(FINE, "NAK -> Failed federation lookup");
                MiviVia.getInstance().sendSystemNotification( EndpointFactory.getMyEndpointID(), Notification.vortexFailedToFederate(Reason.nak) );
            }
        }, TimeUnit.SECONDS.toMillis(5));
    }

    /**
     * Request a relationship with the provided federations
     *
     * @param federationIDs to connect to
     * @param strip         true to skip trimming signets with existing relationships or incompatible applications
     * @param inviteToJoinMyFederation if true, the receiver of these signets is inviting me to their
     *                                 federation, so I need to let them know that I want to join
     * @param conversationID on invite accept
     */
    public void requestRelationship( final Set<FederationID> federationIDs, final boolean strip, final boolean inviteToJoinMyFederation, final ConversationID conversationID) {
        if (isOffLineEnabled()) {
            LOG.log(FINE, "Unable to request relationships with other devices while off line");

        } else {
            // Runs on its own thread because it blocks on the lookup below. The caller returns at
            // once, and an empty or failed lookup only logs.
            new Thread(()->{
                final ArrayList<Signet> signets = new ArrayList<>();
                final ArrayList<String> federationIDStrings = new ArrayList<>();
                federationIDs.forEach( (federationID) -> {
                    federationIDStrings.add(federationID.toString());
                });

                Projection projection = new Projection()
                        .addProjectionEntry(
                                new ProjectionEntry()
                                        .addMatchAnyField(FieldType.federationID, federationIDStrings)
                                        .addReturnField(FieldType.signet)
                        );

                final Semaphore semaphore = new Semaphore(0);
                LookupService.lookup(projection, new ReplyHandler() {
                    @Override
                    public void ack(Payload payload) {
                        LookupResults lookupResults = payload.getLookupResults();
                        if (lookupResults != null) {
                            lookupResults.lookupResults.forEach( (lookupResult) -> {
                                LookupService.extractSignetsFromLookupResult(signets, lookupResult, LOG);
                            } );
                        }
                        // The release in ack and the acquire below order the writes to signets
                        // before this thread reads them.
                        semaphore.release();
                    }

                    @Override
                    public void nak() {
                        LOG.log(Level.WARNING, "NAK when trying to resolve federationIDs to signets");
                        semaphore.release();
                    }
                }, LOOKUP_SIGNETS_TIMEOUT);

                try {
                    if (!semaphore.tryAcquire(LOOKUP_SIGNETS_TIMEOUT + 5, TimeUnit.SECONDS)) {
                        LOG.log(Level.WARNING, "Failed to complete federationIDs to signets projection in time");
                        return;
                    }
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "Failed to resolve federationIDs to signets", ex);
                    return;
                }

                // The whole list goes through requestRelationship(List), so the same strip and
                // trimming rules apply as for directly supplied signets.
                requestRelationship(signets, strip, inviteToJoinMyFederation, conversationID);
            },"LookupFederations").start();
        }
    }

    /**
     * Request a relationship with the provided signets
     *
     * @param signets always trimmed by each relationship
     * @param strip   true to skip trimming signets with existing relationships or incompatible applications
     * @param inviteToJoinMyFederation if true, the receiver of these signets is inviting me to their
     *                                 federation, so I need to let them know that I want to join
     * @param conversationID on invite accept
     */
    public void requestRelationship( List<Signet> signets, final boolean strip, final boolean inviteToJoinMyFederation, final ConversationID conversationID) {

        // must provide some signets
        if (signets == null) {
            throw new MiviViaException("Can not request relationship with null signet");

        // optionally trim, but not the counterparty of a request to join its conversation
        } else {
            // Trimming is skipped when strip is true and when a conversationID is given. This way
            // the counterparty of a conversation invite is contacted even if a relationship
            // already exists.
            if (!strip && conversationID == null) {
                // trimSignets removes entries from the caller's list, so that list must be
                // modifiable whenever trimming applies.
                trimSignets(signets);
            }
        }

        if (!signets.isEmpty()) {
            if (isOffLineEnabled()) {
                LOG.log(WARNING, "Unable to do salutation when navigator is offLine");

            } else {
                LOG.log(FINE, "Sending salutation to {0} signets, strip={1}, inviteToJoin={2}, conversationID={3}",
                        new Object[]{signets.size(), strip, inviteToJoinMyFederation, conversationID});

                // cache the signets, write through if any changes (outcasts and endpoints have different sources)
                if (signetCache.addAllAbsent(signets) > 0) {
                    writeBackCache();
                }

                // start and keep track of each salutation
                final long now = MiviVia.getSystemCurrentTimeMillis();
                signets.forEach((signet) -> {
                    // Reaching out to a federation clears any outcast mark for it, stamped with
                    // the same time as the batch.
                    EndpointFactory.removeOutcast(signet.getFederationID(), now);
                    LOG.log(FINER, "Starting salutation to {0}", signet.getEndpointID());
                    // The client objects are not kept here. Each signet gets its own salutation.
                    new SalutationPeerToPeerClient(signet, strip, inviteToJoinMyFederation, conversationID);
                });
            }
        } else {
            LOG.log(FINER, "No signets left to request relationship from");
        }
    }

    /**
     * Remove any endpoints that we already have relationships with or any invalid application types
     *
     * @param signets to trim
     */
    public void trimSignets(List<Signet> signets) {

        // Since there may be multiple endpoints using the same federationID in the signets,
        // build a separate list of signets we want to exclude from the request
        final ArrayList<Signet> existingRelationship = new ArrayList<>();
        final ArrayList<Signet> incompatibleApplication = new ArrayList<>();

        signets.forEach( (signet) -> {
            if (EndpointFactory.getEndpoint(signet.getEndpointID()) != null) {
                existingRelationship.add(signet);
            }
            if (MiviVia.isIncompatible(signet.getApplicationType())) {
                incompatibleApplication.add(signet);
            }
        });

        if (!existingRelationship.isEmpty()) {
            // remove takes out one equal element per collected entry. A signet collected in both
            // lists is removed once, and its second remove finds nothing.
            existingRelationship.forEach( signets::remove );
            LOG.log(FINER, "Trimmed {0} signets because I already have a relationship with them", existingRelationship.size());
        }
        if (!incompatibleApplication.isEmpty()) {
            incompatibleApplication.forEach(signets::remove );
            LOG.log(FINER, "Trimmed {0} signets because they are an incompatible application", incompatibleApplication.size());
        }
    }

    /**
     * Restores discovered cached endpoints
     */
    private void restoreCache() {
        SecureFile file = SecureFileSystem.getSecureFile("invitationCache");

        if (!file.isEmpty()) {

            JSONObject map = file.getJSONObject();
            JSONArray array;

            array = map.getJSONArray("a");
            for (int i=0; i<array.length(); i++) {
                federationCache.addIfAbsent( FederationID.fromString(array.getString(i)) );
            }

            array = map.getJSONArray("b");
            for (int i=0; i<array.length(); i++) {
                // Signets are stored with toByteArray in writeBackCache, so fromByteArray here
                // must accept that same form.
                signetCache.addIfAbsent( Signet.fromByteArray(array.getByteArray(i)) );
            }

            LOG.log(FINE, "Restored {0} federations, {1} signets", new Object[] {federationCache.size(), signetCache.size()});
        }
    }

    /**
     * Updates all cached endpoints
     */
    private void writeBackCache() {

        // only human and thing devices will cache remote endpoints
        if (iAmAHumanOrThing) {

            // If no endpoints, don't keep the file around
            if (federationCache.isEmpty()) {
                SecureFileSystem.deleteSecureFile("invitationCache");

                // write out the updated cache already!
            } else {
                SecureFile file = SecureFileSystem.createSecureFile("invitationCache");

                JSONObject map = new JSONObject();

                JSONArray federationIDArray = new JSONArray();
                federationCache.forEach( (federationID) -> {
                    federationIDArray.put(federationID.toString());
                });
                map.put(FEDERATION_IDS, federationIDArray);

                JSONArray signetArray = new JSONArray();
                signetCache.forEach( (signet) -> {
                    signetArray.put(signet.toByteArray());
                });
                map.put(SIGNETS, signetArray);

                file.putJSON(map);
                file.save();
            }
        }
    }
    private static final String FEDERATION_IDS = "a";
    private static final String SIGNETS = "b";

    /**
     * Get a cached signet, with status and geo for the endpoint
     *
     * @param endpointID to lookup
     * @return signet for endpoint or null
     */
    public Signet getSignetFromCache(EndpointID endpointID) {
        // Linear scan. Returns the first signet with that endpoint ID, or null.
        for (Signet signet : signetCache) {
            if (Objects.equals(signet.getEndpointID(), endpointID)) {
                return signet;
            }
        }
        return null;
    }

    /**
     * Server can accept the relationship and send details back to the client, or deprovision the session
     *
     * @param counterParty details
     * @param conversationID to attempt to join
     * @param transactionID null for direct connections, non-null for tag switched connections
     */
    public void acceptRelationship( Endpoint counterParty, ConversationID conversationID, TransactionID transactionID) {
        // Removing the session first means a later accept or reject for the same endpoint falls
        // through to the tag-switched path.
        MiviViaSession miviViaSession = salutationServerSessions.remove(counterParty.getEndpointID());
        Endpoint myEndpoint = EndpointFactory.getMyEndpoint();

        // this is a standard peer to peer valid connection, using local sockets API
        if (miviViaSession != null) {
            LOG.log(FINEST, "Found miviVia server session to accept with");

            if (miviViaSession.isConnected()) {
                LOG.log(FINEST, "MiviVia server session is still connected");

                // counterParty is ready to start communications
                counterParty.setEndpointState(EndpointState.normal);
                EndpointFactory.handlePutEndpoint(counterParty);

                // Reply to client
                Packet packet = new Packet( myEndpoint.getEndpointID(), counterParty.getSignet(), Payload.requestRelationshipReply(myEndpoint));
                miviViaSession.write(packet);
                LOG.log(FINE, "Now associated with {0}", counterParty.getEndpointID());

                // Add to supplied community if the user wanted that
                addCounterPartyToConversation(counterParty, conversationID);
            } else {
                LOG.log(FINE, "Not able to accept relationship, session ended");
            }

        // Turn the tables and use the core network to accept the request
        } else {
            // A null flow means the 30 minute reaper or an earlier accept or reject already
            // removed the request.
            FlowID flowID = tagSwitchedRequests.get(counterParty);

            // make sure the request wasn't reaped
            if (flowID != null) {
                tagSwitchedRequests.remove(counterParty);

                // Reply to client via core network
                Packet packet = new Packet( myEndpoint.getEndpointID(), counterParty.getSignet(), Payload.requestRelationshipReply(myEndpoint, transactionID));
                packet.setFlowID(flowID);
                // On the core network path the endpoint is only marked normal and stored if the
                // reply was actually sent.
                if (Transporter.getInstance().sendViaTagSwitch(packet, null)) {
                    // counterParty is ready to start communications
                    counterParty.setEndpointState(EndpointState.normal);
                    EndpointFactory.handlePutEndpoint(counterParty);

                    LOG.log(FINE, "Now associated with {0}", counterParty.getEndpointID());

                    // Add to supplied community if the user wanted that
                    addCounterPartyToConversation(counterParty, conversationID);
                }
            } else {
                LOG.log(FINE, "Accepted a relationship with {0} that has timed out", counterParty.getEndpointID());
            }
        }
    }

    /**
     * Deprovision the socket connection
     *
     * @param counterParty details
     * @param transactionID null for direct connections, non-null for tag switched connections
     * @param reason why the connection was rejected
     */
    public void rejectRelationship( Endpoint counterParty, TransactionID transactionID, Reason reason ) {
        MiviViaSession miviViaSession = salutationServerSessions.remove(counterParty.getEndpointID());
        Endpoint myEndpoint = EndpointFactory.getMyEndpoint();

        // this is a standard peer to peer valid connection, using local sockets API
        if (miviViaSession != null) {
            LOG.log(FINEST, "Found miviVia server session to reject with");

            if (miviViaSession.isConnected()) {
                LOG.log(FINEST, "MiviVia server session is still connected");

                // Reply to client
                Packet packet = new Packet( myEndpoint.getEndpointID(), counterParty.getSignet(), Payload.requestRelationshipReply(reason));
                miviViaSession.write(packet);

            } else {
                LOG.log(FINE, "Not able to reject relationship, session ended");
            }

        // Turn the tables and use the core network to reject the request
        } else {
            FlowID flowID = tagSwitchedRequests.get(counterParty);

            // make sure the request wasn't reaped
            if (flowID != null) {
                tagSwitchedRequests.remove(counterParty);

                // Reply to client via core network
                Packet packet = new Packet( myEndpoint.getEndpointID(), counterParty.getSignet(), Payload.requestRelationshipReply(transactionID, reason));

                packet.setFlowID(flowID);
                if (Transporter.getInstance().sendViaTagSwitch(packet, null)) {
                    LOG.log(FINE, "Rejected relationship with {0}", counterParty.getEndpointID());

                }
            }
        }
    }

    /**
     * Notifies listeners that a salutation was rejected
     */
    void handleNotifySalutationRejected(FederationID federationID, EndpointID endpointID, Reason reason) {
        listeners.forEach( listener -> {
            try {
                listener.salutationRejected(federationID, endpointID, reason);
            } catch (Exception ex) {
                LOG.log(WARNING, "Exception while processing salutationRejected -> {0}, {1}, {2} : {3}", new Object[] {federationID, endpointID, reason, ex});
                ex.printStackTrace();
            }
        });
    }

    /**
     * User has decided to join a community group with this device.
     *
     * @param counterParty was the source
     * @param conversationID to add
     */
    void addCounterPartyToConversation(Endpoint counterParty, ConversationID conversationID) {
        // With no conversation nothing is queued, so a plain relationship adds no community
        // membership.
        if (conversationID != null) {
            FederationID federationID = counterParty.getFederationID();
            LOG.log(FINE, "Attempting to add {0} to community {1}", new Object[] {federationID, conversationID});
            Transporter.getInstance().queueEndpointChangeEvent(EventContainer.inviteToConversation(federationID, conversationID, MiviVia.getSystemCurrentTimeMillis()));
        }
    }

    /**
     * Server can accept the federation request and send details back to the client, or deprovision the session
     *
     * @param counterParty details
     * @param transactionID null for direct connections, non-null for tag switched connections
     */
    public void acceptFederation( Endpoint counterParty, TransactionID transactionID) {
        // The session is removed before requestToJoin, so it is gone from the map whether joining
        // succeeds or not.
        MiviViaSession miviViaSession = salutationServerSessions.remove(counterParty.getEndpointID());

        // Connect to the collective and let everyone else now about this device, all members will federate
        if (ConnectionAgent.getInstance().requestToJoin(counterParty)) {

            Endpoint myEndpoint = EndpointFactory.getMyEndpoint();

            // this is a standard peer to peer valid connection, using local sockets API
            if (miviViaSession != null) {

                // counterParty is ready to start communications, it remains up to the application to start the session
                if (miviViaSession.isConnected()) {

                    finishFederating(counterParty);

                    miviViaSession.write(new Packet( myEndpoint.getEndpointID(), counterParty.getSignet(), Payload.requestRelationshipReply(myEndpoint)).toString());
                    LOG.log(FINE, "Now associated with {0}", counterParty.getEndpointID());

                } else {
                    LOG.log(FINE, "Not able to accept connection, session ended");
                }

                // Turn the tables and use the core network to accept the request
            } else {
                FlowID flowID = tagSwitchedRequests.get(counterParty);

                // make sure the request wasn't reaped
                if (flowID != null) {
                    tagSwitchedRequests.remove(counterParty);

                    // Reply to client via core network
                    Packet packet = new Packet( myEndpoint.getEndpointID(), counterParty.getSignet(), Payload.requestRelationshipReply(myEndpoint, transactionID));

                    packet.setFlowID(flowID);
                    if (Transporter.getInstance().sendViaTagSwitch(packet, null)) {
                        finishFederating(counterParty);
                    }
                } else {
                    LOG.log(FINE, "Accepted federation with {0} that has timed out", counterParty.getEndpointID() );
                }
            }
        } else {
            // If joining the collective fails, a direct request loses its session. A tag-switched
            // request is just dropped, without any reply.
            if (miviViaSession != null) {
                miviViaSession.destroy();
            } else {
                tagSwitchedRequests.remove(counterParty);
            }
        }
    }

    private void finishFederating(Endpoint counterParty) {
        counterParty.setEndpointState(EndpointState.normal);
        EndpointFactory.handlePutEndpoint(counterParty);
    }

    /**
     * Removes a device locally and from myFederation.  A device of my own federation is also reported to the
     * replicator with a fraud assistRequest.
     *
     * @param endpointID to delete
     * @return true if the device is outside my federation, or the replicator accepted the assistRequest
     */
    public boolean removeDevice(EndpointID endpointID) {
        // The cached signet is purged even when the endpoint turns out to be unknown and false is
        // returned.
        purgeCache(endpointID);

        FederationID myFederationID = EndpointFactory.getMyFederationID();
        Endpoint endpoint = EndpointFactory.getEndpoint(endpointID);

        // unknown endpoint
        if (endpoint == null) {
            return false;
        } else {
            FederationID counterPartyFederationID = endpoint.getFederationID();

            EndpointID replicatorID = Transporter.getInstance().getReplicatorEndpointID();
            final Semaphore semaphore = new Semaphore(0);
            final AtomicBoolean result = new AtomicBoolean(false);
            long when = MiviVia.getSystemCurrentTimeMillis();
            EndpointID myEndpointID = EndpointFactory.getMyEndpointID();

            // locally remove regardless of result
            EndpointFactory.handleDeleteEndpoint(endpointID, counterPartyFederationID, when);
            Transporter.getInstance().sendToFederation( myFederationID, Payload.deleteEndpoint(endpointID, counterPartyFederationID));

            // unfriend an outsider
            if (!Objects.equals(myFederationID, counterPartyFederationID)) {
                return true;

            // mark my own device as probably fraudulent, the replicator is expected to enforce this
            } else {
                // Without a replicator the device has still been deleted, but false is returned.
                if (replicatorID != null) {
                    Payload payload = Payload.assistRequest(AssistanceType.fraud, myEndpointID, endpointID, when, null);
                    Transporter.getInstance().sendRequest(replicatorID, payload, TimeUnit.SECONDS.toMillis(5), new ReplyHandler() {
                        @Override
                        public void ack(Payload payload) {
                            if (!payload.getBooleanValue()) {
                                LOG.log(FINE, "Failed to register fraud assist, status is false");
                            } else {
                                LOG.log(FINE, "Registered fraud assist");
                                result.set(true);
                            }
                            semaphore.release();
                        }

                        @Override
                        public void nak() {
                            LOG.log(FINE, "Failed to register fraud assist, timeout");
                            semaphore.release();
                        }
                    });

                    try {
                        // This waits with no time limit. It relies on sendRequest calling ack or
                        // nak, with a 5 second timeout. An interrupt returns false.
                        semaphore.acquire();
                    } catch (InterruptedException e) {
                        return false;
                    }
                } else {
                    return false;
                }
            }

            return result.get();
        }
    }

    /**
     * Revoke the relationship with the counterParty federation on every member of my federation, and optionally
     * make the offending federation an outcast.  Members that can't be reached directly are handled through an
     * assistRequest to the replicator.
     *
     * @param counterPartyFederationID to remove and possibly make an outcast
     * @param makeOutcast true to never allow any more unsolicited communications from the offending federation
     */
    public void revokeRelationship( FederationID counterPartyFederationID, boolean makeOutcast) {
        FederationID myFederationID = EndpointFactory.getMyFederationID();
        // Revoking my own federation is refused, so it can never be deleted or made an outcast
        // through this path.
        if (myFederationID.equals(counterPartyFederationID)) {
            throw new MiviViaException("Not allowed to revoke your own federation");

        // remove devices from my federation
        } else {

            // each device deletes locally
            long when = MiviVia.getSystemCurrentTimeMillis();

            // remove myself since I'm going to manually update my state anyway
            List<EndpointID> myFederationMemberIDs = EndpointFactory.getFederationMemberIDs(myFederationID);
            EndpointID myEndpointID = EndpointFactory.getMyEndpointID();
            // My own ID is taken out of the member list because local state is updated by
            // handleRevokeRelationship below, not by a message to myself.
            myFederationMemberIDs.remove(myEndpointID);

            Transporter transporter = Transporter.getInstance();
            // One timestamp is shared by every member's message and the local update, so all
            // copies of the revocation carry the same time.
            Payload payload = Payload.revokeRelationship(counterPartyFederationID, makeOutcast, when);

            // Notify each of my other federation members
            myFederationMemberIDs.forEach( (toEndpointID) -> {

                // if a member of my federation is connected to me, then I can deliver my message directly
                if (transporter.isConnected(toEndpointID)) {

                    // try direct first
                    if (!transporter.send(toEndpointID, payload)) {

                        // fall back to the replicator
                        Payload assistRequestPayload = Payload.revokeRelationshipAssistRequest(toEndpointID, counterPartyFederationID, makeOutcast, when);
                        transporter.sendToReplicator(assistRequestPayload, assistRequestPayload.toString() );
                    }
                } else {
                    Payload assistRequestPayload = Payload.revokeRelationshipAssistRequest(toEndpointID, counterPartyFederationID, makeOutcast, when);
                    transporter.sendToReplicator(assistRequestPayload, assistRequestPayload.toString() );
                }
            } );

            // update local state now
            handleRevokeRelationship(counterPartyFederationID, makeOutcast, when, true);
        }
    }

    /**
     * This occurs on the replicator or on any federation member already participating in the delete
     *
     * @param counterPartyFederationID to delete
     * @param makeOutcast if true mark the federation as un-recoverable without human intervention
     * @param when for purging offline devices at a later time
     * @param revokedByMe if true this is being executed locally before the counterParty has been scrubbed
     */
    public void handleRevokeRelationship(FederationID counterPartyFederationID, boolean makeOutcast, long when, boolean revokedByMe) {
        LOG.log(FINE, "Revoking relationship with {0}, makeOutcast is {1}", new Object[] {counterPartyFederationID, makeOutcast});
        // This is captured before any deletion, because the deletions below would change the
        // answer used for the outcast purge.
        boolean iHaveARelationshipWithCounterParty = EndpointFactory.doIHaveARelationshipWith(counterPartyFederationID);

        // revoked by me, delete each counterParty endpoint locally and via the replicator
        if (revokedByMe) {
            Transporter transporter = Transporter.getInstance();
            List<Endpoint> counterPartyMembers = EndpointFactory.getFederationMembers(counterPartyFederationID);

            // Ask the replicator to also delete the counterParty endpoints
            FederationID myFederationID = EndpointFactory.getMyFederationID();
            counterPartyMembers.forEach( (counterPartyMember) -> {
                EndpointID counterPartyID = counterPartyMember.getEndpointID();
                Payload payload = Payload.deleteFederationAssistRequest(counterPartyID, myFederationID, when);

                // A false return from sendToReplicator is only logged as queued. The local delete
                // below happens either way.
                if (!transporter.sendToReplicator(payload, payload.toString())) {
                    LOG.log(FINE, "Delete federation assist queued");
                }

                // update locally
                LOG.log(FINE, "Locally delete counterParty {0}", counterPartyID);
                EndpointFactory.handleDeleteEndpoint(counterPartyID, counterPartyFederationID, when);
            } );

        // revoked elsewhere, delete the whole federation locally
        } else {
            LOG.log(FINE, "Locally delete federation {0}", counterPartyFederationID);
            EndpointFactory.handleDeleteFederation(counterPartyFederationID, when);
        }

        // keep the offending federation out from now on
        if (makeOutcast) {
            LOG.log(FINE, "Outcast federation {0}", counterPartyFederationID);
            EndpointFactory.outcastFederation(counterPartyFederationID, when);

            // no relationship with this federation, purge it now
            if (!iHaveARelationshipWithCounterParty) {
                EndpointFactory.purgeFederation(counterPartyFederationID, null);
            }
        }
    }

    /**
     * @return true when the salutation server is running
     */
    private boolean isServerRunning() {
        return salutationServerRunning;
    }

    boolean isPeerToPeerEnabled() {
        // Only unrestricted and hybrid allow direct peer connections. coreOnly and offLine do not.
        return NavigatorPolicy.unrestricted.equals(navigatorPolicy) ||
                NavigatorPolicy.hybrid.equals(navigatorPolicy);
    }

    boolean isOffLineEnabled() {
        return NavigatorPolicy.offLine.equals(navigatorPolicy);
    }

    public void setNavigatorPolicy(NavigatorPolicy policy) {
        // Transitions are keyed on the current policy, then the requested one. Requesting the
        // current policy, or moving between unrestricted and hybrid, matches no inner case and
        // leaves navigatorPolicy and the server untouched.
        switch(navigatorPolicy) {
            case unrestricted:
            case hybrid:
                switch(policy) {
                    case coreOnly:
                        navigatorPolicy = policy;
                        LOG.log(FINER, "Starting coreOnly mode");
                        if (isServerRunning()) {
                            stopSalutationServer();
                        }
                        break;

                    case offLine:
                        navigatorPolicy = policy;
                        LOG.log(FINER, "Starting off line mode");
                        if (isServerRunning()) {
                            stopSalutationServer();
                        }
                        break;
                }
                break;

            case coreOnly:
                switch(policy) {
                    case unrestricted:
                    case hybrid:
                        navigatorPolicy = policy;
                        LOG.log(FINER, "Starting {0} mode", policy);
                        if (!isServerRunning()) {
                            startSalutationServer();
                        }
                        break;

                    // Unlike the other branches, the server is stopped before the policy changes
                    // to offLine.
                    case offLine:
                        LOG.log(FINER, "Starting off line mode");
                        if (isServerRunning()) {
                            stopSalutationServer();
                        }
                        navigatorPolicy = policy;
                        break;
                }
                break;

            case offLine:
                switch(policy) {
                    case unrestricted:
                    case hybrid:
                        navigatorPolicy = policy;
                        LOG.log(FINER, "Starting {0} mode", policy);
                        if (!isServerRunning()) {
                            startSalutationServer();
                        }
                        break;

                    case coreOnly:
                        navigatorPolicy = policy;
                        LOG.log(FINER, "Starting coreOnly mode");
                        if (isServerRunning()) {
                            stopSalutationServer();
                        }
                        break;
                }
                break;

            // Reached only if the current policy is none of unrestricted, hybrid, coreOnly or
            // offLine. The policy is left unchanged.
            default:
                LOG.log(WARNING, "Unsupported navigator policy {0}", policy.name());
                break;
        }
    }

    /**
     * Stop all services
     */
    public void shutdown() {
        // Only the first call shuts down. Later calls do nothing.
        if (keepRunning) {
            keepRunning = false;
            LOG.log(INFO, "Shutdown");
            // shutdownNow also cancels pending 30 minute reapers and queued listener
            // notifications. Entries still in tagSwitchedRequests then never time out.
            executorService.shutdownNow();
            signetCache.clear();
            stopSalutationServer();
            listeners.clear();
        }
    }

    /**
     * Turns on connection requests between miviVia installations
     */
    private void startSalutationServer() {

        // Create the server
        ServerBootstrap serverBootstrap = Transporter.getInstance().createServer(Transporter.ServerHandlerType.salutation);

        // Start both
        ChannelFuture ipv4ChannelFuture = serverBootstrap.bind(Navigator.getInstance().getSalutationIPV4Port());
        ChannelFuture ipv6ChannelFuture = serverBootstrap.bind(Navigator.getInstance().getSalutationIPV6Port());

        // Monitor status and connections
        ipv4ChannelFuture.addListener( future -> {
            if (future.isSuccess()) {
                LOG.log(FINE, "IPv4 Salutation Server Running");
                salutationServerRunning = true;
            } else {
                LOG.log(SEVERE, "IPv4 Failed to start Salutation Server");
            }
        });
        ipv4ChannelFuture.channel().closeFuture().addListener( future -> LOG.log(FINE, "IPv4 Salutation Server Stopped"));

        ipv6ChannelFuture.addListener( future -> {
            if (future.isSuccess()) {
                LOG.log(FINE, "IPv6 Salutation Server Running");
                salutationServerRunning = true;
            } else {
                LOG.log(SEVERE, "IPv6 Failed to start Salutation Server");
            }
        });
        ipv6ChannelFuture.channel().closeFuture().addListener( future -> LOG.log(FINE, "IPv6 Salutation Server Stopped"));
    }

    /**
     * Stop trying to connect to other peers
     */
    private void stopSalutationServer() {
        salutationServerRunning = false;
    }

    /**
     * Forget all about federationID
     *
     * @param federationID to forget about
     */
    public void purgeCache( FederationID federationID ) {
        LOG.log(FINE, "Purged cache for federation {0}", federationID);
        if (federationCache.remove(federationID)) {
            LOG.log(FINE, "Federation {0} removed", federationID);
            writeBackCache();
        }
    }

    /**
     * Update cached endpoint
     *
     * @param endpoint to forget about
     */
    private void purgeCache( Endpoint endpoint ) {
        EndpointID endpointID = endpoint.getEndpointID();
        LOG.log(FINER, "Purging endpoint {0}", endpointID);

        // Removing from a CopyOnWriteArrayList during iteration is allowed, because the loop walks
        // a snapshot. Only the first matching signet is removed.
        for (Signet signet : signetCache) {
            if (signet.getEndpointID().equals(endpointID)) {
                signetCache.remove( signet );
                LOG.log(FINEST, "Removed signet for {0}", endpointID);
                writeBackCache();
                break;
            }
        }

        // The endpoint's federation is dropped from the cache too, so no further introductions are
        // asked for it.
        purgeCache( endpoint.getFederationID() );
    }

    /**
     * Make signet fresh, forget endpoint only
     *
     * @param endpointID for endpoint to purge
     */
    public void purgeCache( EndpointID endpointID ) {
        LOG.log(FINER, "Purging cache for endpoint {0}, but not the federation", endpointID);

        // make the signet fresh
        for (Signet signet : signetCache) {
            if (signet.getEndpointID().equals(endpointID)) {
                signetCache.remove( signet );
                writeBackCache();
                return;
            }
        }
    }

    @Override
    public void endpointChanged(Endpoint endpoint, ChangeType changeType, ChangeTarget changeTarget) {
        // Once an endpoint is added, its cached signet and federation are no longer needed, since
        // the relationship itself now holds that information.
        if (ChangeType.add.equals(changeType)) {
            purgeCache(endpoint);
        }
    }

    @Override
    public void endpointDeleted(Endpoint endpoint, ChangeTarget changeTarget) {
        // Only deletions aimed at a single endpoint purge the cache. Other change targets are
        // ignored here.
        if (ChangeTarget.endpoint.equals(changeTarget)) {
            purgeCache(endpoint);
        }
    }

}
