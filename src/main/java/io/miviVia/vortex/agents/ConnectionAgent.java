/*
 * Decides how this node joins federations, which trusted tags it keeps, and whether it accepts
 * relationship requests. It is a singleton built on first use. Construction registers it for
 * endpoint changes and, on human endpoints only, for connection and salutation events. It then
 * restores a trusted-tag journal from a secure file. Each accepted journal change is written back
 * to that file. A change made locally is also broadcast to the own federation and sent to the
 * replicator, and a positive reply clears the tag's dirty mark. Dirty entries are resent three
 * minutes after a replicator connects. A single-thread scheduler runs the discovery window, that
 * delayed resend and trusted-relationship checks; it exists only on human or thing endpoints.
 */
package io.miviVia.vortex.agents;

import io.miviVia.MiviVia;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.EndpointConnectionChangeListener;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.networking.TransactionID;
import io.miviVia.networking.Transporter;
import io.miviVia.notification.Notification;
import io.miviVia.salutation.SalutationListener;
import io.miviVia.salutation.SalutationManager;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagID;
import io.miviVia.tag.TagType;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionAgent implements EndpointChangeListener,
                                        EndpointConnectionChangeListener,
                                        SalutationListener {

    private static final Logger LOG = Logger.getLogger(ConnectionAgent.class.getSimpleName());

    /**
     * The amount of time to wait for a lookup result before the request times out.
     */
    private static final long TIME_TO_WAIT_FOR_LOOKUP_RESULT = TimeUnit.SECONDS.toMillis(60);

    /**
     * The period of time a device can be discoverable to a request to join a federation.
     */
    private static final long DISCOVERY_TIMEOUT = TimeUnit.SECONDS.toMillis(120);

    //////////////////////////////////
    // Instance Variables
    //////////////////////////////////
    private final ConcurrentHashMap<String, FederationID> emailAddressToFederationID = new ConcurrentHashMap<>();
    /**
     * Filled with the email map above by updateKnowledgeBaseFor, from each federation's primary
     * human endpoint. Emptied per federation by purgeKnowledgeBaseFor. If two federations share a
     * name, the one recorded later overwrites the earlier entry.
     */
    private final ConcurrentHashMap<String, FederationID> familyNameToFederationID = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<String> rejectedEmailAddresses = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<String> rejectedFamilyNames = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<FederationID> revokedFederationIDs = new CopyOnWriteArrayList<>();
    /**
     * Read once from MiviVia when the singleton is built, so these three flags stay fixed for the
     * life of the process.
     */
    private final boolean iAmAHuman = EndpointType.human.equals(MiviVia.getEndpointType());
    private final boolean iAmAThing = EndpointType.thing.equals(MiviVia.getEndpointType());
    private final boolean iAmAHumanOrThing = iAmAThing || iAmAHuman;
    private final EndpointID myEndpointID;
    /**
     * Cached so endpointChanged can tell a real rename of this endpoint from other endpoint
     * updates.
     */
    private String myCurrentEndpointName;
    /**
     * Null when this endpoint is neither human nor thing.
     */
    private final ScheduledExecutorService executor;
    /**
     * Non-null exactly while a discovery window is open. It is cleared either by the timer task
     * itself after DISCOVERY_TIMEOUT or by cancelDiscoveryTimeout.
     */
    private ScheduledFuture<?> scheduledFuture;
    /**
     * Only guards shutdown, so the executor is shut down at most once.
     */
    private boolean keepRunning = true;
    /**
     * Assigned by restoreTrustedFederationsJournal at the end of init; every branch there sets it.
     */
    private TrustedTagsJournal trustedTagsJournal;

    /**
     * The JVM initialises this holder class on the first getInstance call, so INSTANCE is created
     * once and lazily without explicit locking.
     */
    private static class SingletonHelper {
        private static final ConnectionAgent INSTANCE = new ConnectionAgent();
    }

    public static ConnectionAgent getInstance() {
        return ConnectionAgent.SingletonHelper.INSTANCE;
    }

    /**
     * The endpoint ID and name are read before init registers listeners, because endpointChanged
     * compares incoming endpoints against them.
     */
    private ConnectionAgent() {

        Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
        myEndpointID = myEndpoint.getEndpointID();
        myCurrentEndpointName = myEndpoint.getEndpointName();
        if (iAmAHumanOrThing) {
            executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("Connection Agent"));
        } else {
            executor = null;
        }
        init();
    }

    /**
     * On human endpoints, the email and family-name maps are built from every known federation
     * before the connection and salutation listeners are added. The endpoint-change listener is
     * added for every endpoint type. The trusted journal is restored last.
     */
    private void init() {

        LOG.log(Level.INFO, "Starting Connection Agent");
        if (iAmAHuman) {
            EndpointFactory.getAllFederationIDs()
                    .forEach(this::updateKnowledgeBaseFor);
            restoreWorkingMemory();
            Transporter.getInstance()
                    .addEndpointConnectionChangeListener(this);
            SalutationManager.getInstance()
                    .addListener(this);
        }
        EndpointFactory.addEndpointChangeListener(this);
        restoreTrustedFederationsJournal();
    }

    /**
     * An empty file and a file that fails to parse both leave a new empty journal in memory, so a
     * journal that cannot be read is replaced without error.
     */
    private void restoreTrustedFederationsJournal() {

        SecureFile secureFile = SecureFileSystem.getSecureFile("trustedFederations");
        if (!secureFile.isEmpty()) {
            try {
                JSONObject json = secureFile.getJSONObject();
                trustedTagsJournal = TrustedTagsJournal.fromJSON(json);
                LOG.log(Level.FINE, "Restored trusted federations");
            } catch (Exception ignored) {
                trustedTagsJournal = new TrustedTagsJournal();
            }
        } else {
            trustedTagsJournal = new TrustedTagsJournal();
        }
    }

    /**
     * Rewrites the whole journal as JSON and saves it. It is called after each journal change that
     * reports true, including a cleared dirty mark.
     */
    private void writeBackTrustedTagsJournal() {

        SecureFile secureFile = SecureFileSystem.getSecureFile("trustedFederations");
        secureFile.putJSON(trustedTagsJournal.toJSON());
        secureFile.save();
    }

    public TrustedTagsJournal getTrustedTagsJournal() {
        return trustedTagsJournal.getCopy();
    }

    /**
     * The journal decides whether the change applies; when it returns false, nothing is saved or
     * sent. Only a locally made change is broadcast to the own federation and sent to the
     * replicator. A change received from a peer is just stored, so it is not relayed again.
     */
    public void handleAddTrustedTag(TagID tagID, long when, boolean iDidThis) {

        if (trustedTagsJournal.addTrustedTag(tagID, when, iDidThis)) {
            writeBackTrustedTagsJournal();
            LOG.log(Level.FINE, "Added tagID {0} to trusted tag journal", tagID);
            if (iDidThis) {
                Transporter.getInstance()
                        .sendToFederation(EndpointFactory.getMyFederationID(), Payload.addTrustedTag(tagID, when));
                sendAddTrustedTag(tagID);
            }
        }
    }

    /**
     * Mirrors handleAddTrustedTag with a removal payload and the remove dirty flavor.
     */
    public void handleRemoveTrustedTag(TagID tagID, long when, boolean iDidThis) {

        if (trustedTagsJournal.removeTrustedTag(tagID, when, iDidThis)) {
            writeBackTrustedTagsJournal();
            LOG.log(Level.FINE, "Deleted tag {0} from trusted tags journal", tagID);
            if (iDidThis) {
                Transporter.getInstance()
                        .sendToFederation(EndpointFactory.getMyFederationID(),
                                          Payload.deleteTrustedTag(tagID, when));
                sendRemoveTrustedTag(tagID);
            }
        }
    }

    /**
     * Sends the tag to the replicator with a five-second timeout. Only an ack carrying true clears
     * the journal's add mark, and the file is rewritten only if that clear reports a change. A
     * false ack or a timeout leaves the mark, so the next replicatorDetected pass resends the tag.
     */
    private void sendAddTrustedTag(TagID tagID) {

        Payload payload = Payload.addTrustedTagMember(tagID);
        EndpointID replicatorID = Transporter.getInstance()
                .getReplicatorEndpointID();
        // With no replicator known, the request is dropped here; any dirty mark stays for a later
        // resend.
        if (replicatorID != null) {
            Transporter.getInstance()
                    .sendRequest(replicatorID, payload, TimeUnit.SECONDS.toMillis(5), new ReplyHandler() {
                        @Override
                        public void ack(Payload payload) {
                            if (!payload.getBooleanValue()) {
                                LOG.log(Level.FINE, "Failed to add trusted tag {0}", tagID);
                            } else {
                                LOG.log(Level.FINE, "Added trusted tag {0}", tagID);
                                if (trustedTagsJournal.clearDirty(tagID, TrustedTagsJournal.DirtyFlavor.add)) {
                                    writeBackTrustedTagsJournal();
                                }
                            }
                        }

                        @Override
                        public void nak() {
                            LOG.log(Level.FINE, "Failed to add trusted tag, timeout");
                        }
                    });
        } else {
            LOG.log(Level.INFO, "No replicator to send add trusted tag to");
        }
    }

    /**
     * Same flow as sendAddTrustedTag, but it sends the removal payload and clears the remove dirty
     * mark on a true ack.
     */
    private void sendRemoveTrustedTag(TagID tagID) {

        Payload payload = Payload.removeTrustedTagMember(tagID);
        EndpointID replicatorID = Transporter.getInstance()
                .getReplicatorEndpointID();
        if (replicatorID != null) {
            Transporter.getInstance()
                    .sendRequest(replicatorID, payload, TimeUnit.SECONDS.toMillis(5), new ReplyHandler() {
                        @Override
                        public void ack(Payload payload) {
                            if (!payload.getBooleanValue()) {
                                LOG.log(Level.FINE, "Failed to remove trusted tag {0}", tagID);
                            } else {
                                LOG.log(Level.FINE, "Removed trusted tag {0}", tagID);
                                if (trustedTagsJournal.clearDirty(tagID, TrustedTagsJournal.DirtyFlavor.remove)) {
                                    writeBackTrustedTagsJournal();
                                }
                            }
                        }

                        @Override
                        public void nak() {
                            LOG.log(Level.FINE, "Failed to remove trusted tag, timeout");
                        }
                    });
        } else {
            LOG.log(Level.INFO, "No replicator to send remove trusted tag to");
        }
    }

    public boolean isTagTrusted(TagID tagID) {
        return trustedTagsJournal.isTagTrusted(tagID);
    }

    public List<TagID> getTrustedTags() {
        return trustedTagsJournal.getTrustedTags();
    }

    /**
     * True while the discovery timer is pending, that is between enableDiscovery and either the
     * timeout or a join.
     */
    public boolean isDiscoverable() {
        return scheduledFuture != null;
    }

    /**
     * Calling this again restarts the window rather than extending it. For example, enabling at 0
     * s and again at 100 s closes the window at 220 s, not at 120 s. The scheduled callable only
     * clears the field.
     */
    public void enableDiscovery() {

        cancelDiscoveryTimeout();
        scheduledFuture = executor.schedule(() -> {
            scheduledFuture = null;
            return null;
        }, DISCOVERY_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    /**
     * My device is requesting to join a federation
     *
     * @param counterParty is the other device in the request
     * @return true if the request can be made
     */
    public boolean requestToJoin(Endpoint counterParty) {

        // Both conditions are needed: an open window and a human counterparty. A successful join
        // closes the window, so each window allows one join.
        if (isDiscoverable() && counterParty.isHuman()) {
            cancelDiscoveryTimeout();
            EndpointFactory.joinFederation(counterParty.getFederationID());
            LOG.log(Level.FINE, "Joined federation {0}", counterParty.getFederationID());
            return true;
        }
        LOG.log(Level.WARNING, "Request to join a federation while discovery is not enabled");
        return false;
    }

    /**
     * Cancel the discovery timeout
     */
    private void cancelDiscoveryTimeout() {

        // Read into a local, because the timer task may set the field to null on the executor
        // thread between the check and the cancel.
        ScheduledFuture<?> future = scheduledFuture;
        if (future != null && !future.isDone()) {
            future.cancel(true);
        }
        // Cleared even when the future had already finished, so isDiscoverable turns false right
        // away.
        scheduledFuture = null;
    }

    /**
     * Notify the system that re-federation is under way, then generate a new federationID and join it.
     */
    public void reFederate(Reason reason) {

        // The notification is sent before a fresh FederationID is created and joined, so listeners
        // hear of the re-federation before membership changes.
        LOG.log(Level.INFO, "ReFederating");
        MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(),
                                                       Notification.vortexFederating(reason));
        EndpointFactory.joinFederation(new FederationID());
    }

    /**
     * A replicator for my federation has been discovered/connected. If there are dirty trustedTags waiting to be sent do so after 3 minutes.
     */
    public void replicatorDetected() {

        // The dirty map is read when the task runs, three minutes later, not when it is scheduled.
        // Each key is resent; an entry whose flavor is not add is sent as a removal.
        executor.schedule(() -> {
            trustedTagsJournal.dirtyMap.forEach((federationID, dirtyFlavor) -> {
                if (TrustedTagsJournal.DirtyFlavor.add.equals(dirtyFlavor)) {
                    sendAddTrustedTag(federationID);
                } else {
                    sendRemoveTrustedTag(federationID);
                }
            });
        }, 3, TimeUnit.MINUTES);

    }

    /**
     * Repeated calls only log. shutdownNow also drops queued tasks such as a pending discovery
     * timeout or resend.
     */
    public void shutdown() {
        LOG.log(Level.INFO, "Shut down");
        if (keepRunning) {
            keepRunning = false;
            if (executor != null) {
                executor.shutdownNow();
            }
        }
    }

    /**********************************************************************************
     *
     * Helper methods
     *
     *********************************************************************************/

    /**
     * Record the non-empty email address and family name of a federation's primary human endpoint
     * in the knowledge base
     *
     * @param federationID is the federationID to check
     */
    private void updateKnowledgeBaseFor(FederationID federationID) {

        // A missing or non-human primary endpoint adds nothing, and empty strings never become
        // keys, so a federation can have an email entry without a name entry.
        Endpoint endpoint = EndpointFactory.getPrimaryEndpoint(federationID);
        if (endpoint != null && endpoint.isHuman()) {
            String emailAddress = endpoint.getSignedEmailAddress().emailAddress;
            if (!emailAddress.isEmpty()) {
                emailAddressToFederationID.put(emailAddress, federationID);
            }
            String familyName = endpoint.getFamilyName();
            if (!familyName.isEmpty()) {
                familyNameToFederationID.put(familyName, federationID);
            }
        }
    }

    /**
     * Remove all entries in the knowledge base for a federationID
     *
     * @param federationID is the federationID to remove from the knowledge base
     */
    private void purgeKnowledgeBaseFor(FederationID federationID) {

        // Removing while iterating is allowed on ConcurrentHashMap, whose iterators are weakly
        // consistent and do not throw ConcurrentModificationException.
        emailAddressToFederationID.forEach((email, fid) -> {
            if (fid.equals(federationID)) {
                emailAddressToFederationID.remove(email);
            }
        });
        familyNameToFederationID.forEach((familyName, fid) -> {
            if (fid.equals(federationID)) {
                familyNameToFederationID.remove(familyName);
            }
        });
    }

    private void restoreWorkingMemory() {

        LOG.log(Level.FINER, "Restoring working memory");
    }

    private void writeBackWorkingMemory() {

        LOG.log(Level.FINER, "Saving working memory");
    }

    /**
     * Delete every other endpoint of the new endpoint's federation that was created earlier, is not
     * connected and shares a network address with the new endpoint.
     *
     * @param newEndpoint is the endpoint to check
     */
    public void purgeDuplicateEndpointsOf(Endpoint newEndpoint) {

        // The newest endpoint is kept and older look-alikes are removed. For example, an old
        // member created at 100 and a new one created at 200 that share a network address are
        // compared; if the old one is not connected, it is deleted. Equal creation times delete
        // neither endpoint. The new endpoint itself is skipped by the ID check.
        EndpointID newEndpointID = newEndpoint.getEndpointID();
        Transporter transporter = Transporter.getInstance();
        List<InetAddress> newAddresses = newEndpoint.getSignet().getNetworkAddresses();

        EndpointFactory
                .getFederationMembers(newEndpoint.getFederationID())
                .forEach(oldEndpoint -> {

                    EndpointID oldEndpointID = oldEndpoint.getEndpointID();
                    List<InetAddress> oldAddresses = oldEndpoint.getSignet().getNetworkAddresses();
                    if (!oldEndpointID.equals(newEndpointID) &&
                        oldEndpoint.getCreated() < newEndpoint.getCreated() &&
                        !transporter.isConnected(oldEndpointID) &&
                        !Collections.disjoint(oldAddresses, newAddresses)) {
                        LOG.log(Level.FINE, "Purging duplicate of endpoint {0}", newEndpointID);
                        // The deletion is stamped with the current system time, and a notification
                        // naming duplicateDetected follows each deletion.
                        EndpointFactory.handleDeleteEndpoint(oldEndpointID,
                                                             oldEndpoint.getFederationID(),
                                                             MiviVia.getSystemCurrentTimeMillis());
                        MiviVia.getInstance()
                                .sendSystemNotification(EndpointFactory.getMyEndpointID(),
                                                        Notification.vortexDeletedEndpoint(oldEndpointID,
                                                                                           Reason.duplicateDetected));
                    }
                });
    }

    ///////////////////////////////////
    // EndpointChangeListener methods
    ///////////////////////////////////
    @Override
    public void endpointChanged(Endpoint endpoint, ChangeType changeType, ChangeTarget changeTarget) {

        // Only a human endpoint purges duplicates, and only on signet or endpoint changes of human
        // endpoints, since the purge compares signet network addresses.
        if (iAmAHuman &&
            (ChangeTarget.signet.equals(changeTarget) || ChangeTarget.endpoint.equals(changeTarget)) &&
            endpoint.isHuman()) {
            purgeDuplicateEndpointsOf(endpoint);
        }
        // When a thing endpoint's own name changes, every trusted tag is marked for add and resent
        // to the replicator. putIfAbsent keeps an existing mark, including a pending remove.
        if (iAmAThing &&
            ChangeTarget.endpoint.equals(changeTarget) &&
            endpoint.getEndpointID().equals(myEndpointID) &&
            !Objects.equals(myCurrentEndpointName, endpoint.getEndpointName())) {
            myCurrentEndpointName = endpoint.getEndpointName();
            trustedTagsJournal.trustedTags.forEach((federationID, aLong) -> {
                trustedTagsJournal.dirtyMap.putIfAbsent(federationID, TrustedTagsJournal.DirtyFlavor.add);
                sendAddTrustedTag(federationID);
            });
        }
    }

    @Override
    public void endpointDeleted(Endpoint endpoint, ChangeTarget changeTarget) {

        // Only a deletion whose target is a whole federation clears its knowledge-base entries;
        // other deletions leave the maps unchanged.
        if (ChangeTarget.federation.equals(changeTarget)) {
            purgeKnowledgeBaseFor(endpoint.getFederationID());
        }
    }

    ///////////////////////////////////
    // EndpointConnectionChangeListener methods
    ///////////////////////////////////
    @Override
    public void endpointConnected(Endpoint endpoint, boolean isConnected, ConnectionType connectionType) {

        // Only a replicator that has just connected triggers the delayed resend; disconnects are
        // ignored.
        if (endpoint.isReplicator() && isConnected) {
            replicatorDetected();
        }
    }

    @Override
    public void endpointBacklogChanged(Endpoint endpoint,
                                       boolean inSync,
                                       double percentComplete,
                                       ConnectionType connectionType) {
    }

    ///////////////////////////////////
    // SalutationListener methods
    ///////////////////////////////////
    @Override
    public void receiveSignet(String phoneNumber, String endpointName, Signet signet) {

    }

    @Override
    public void requestToJoinFederation(Endpoint endpoint, TransactionID transactionID) {

    }

    @Override
    public void requestRelationship(Endpoint endpoint,
                                    ConversationID conversationID,
                                    TransactionID transactionID) {

        // The endpoint factory's policy picks the outcome. autonomic accepts at once; user only
        // logs and leaves the request open; vortex sends a lackOfKnowledge notification without
        // accepting.
        switch (EndpointFactory.getConnectionDecisionPolicy()) {
            case autonomic:
                SalutationManager.getInstance().acceptRelationship(endpoint, conversationID, transactionID);
                MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(),
                                                               Notification.vortexAcceptConnection(endpoint.getFederationID(),
                                                                                                   Reason.automatic));

                break;
            case user:
                LOG.log(Level.FINE, "User must decide about accepting connection from {0}", endpoint.getFederationID());
                break;
            case vortex:
                MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(),
                                                               Notification.vortexCanNotAcceptConnection(endpoint.getFederationID(),
                                                                                                         Reason.lackOfKnowledge));
                break;
            case acceptTrustedRelationships:
                // The check runs on the agent's executor, not on the listener thread. The first
                // public star tag that the journal trusts decides the outcome, and later tags are
                // not examined. For example, with tags plain, untrusted star and trusted star that
                // fails validation, the result is a rejection with invalidStarTag.
                executor.submit(() -> {
                    FederationID counterPartyFederationID = endpoint.getFederationID();
                    for(Tag tag: endpoint.getPublicTags()) {
                        if (TagType.star.equals(tag.tagType) && trustedTagsJournal.isTagTrusted(tag.tagID)) {
                            // The signing data is built with the counterparty's own federation ID,
                            // so a star tag is validated against the federation that presents it.
                            if (io.miviVia.security.SecurityManager.getInstance().isStarTagValid(tag, tag.getSigningData(counterPartyFederationID))) {
                                SalutationManager.getInstance().acceptRelationship(endpoint, conversationID, transactionID);
                                MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(),
                                                                               Notification.vortexAcceptConnection(endpoint.getFederationID(),
                                                                                                                   Reason.validStarTag));
                            } else {
                                MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(),
                                                                               Notification.vortexRejectedConnection(endpoint.getFederationID(),
                                                                                                                     Reason.invalidStarTag));
                            }
                            return;
                        }
                    }
                    // Reached only when no public tag is both a star tag and trusted; the request
                    // is then rejected with noStarTagDetected.
                    MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(),
                                                                   Notification.vortexRejectedConnection(endpoint.getFederationID(),
                                                                                                         Reason.noStarTagDetected));
                });
                break;
        }
    }

    @Override
    public void requestIntroduction(Endpoint requester,
                                    List<Endpoint> endpoints,
                                    List<FederationID> federationIDs) {

    }
}
