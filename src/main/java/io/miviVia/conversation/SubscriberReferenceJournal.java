/*
 * Tracks, for each federation ID, a SubscriberStateMachine that records whether the member is
 * subscribed, a moderator, invited or deleted, and when that last changed. Every mutator creates a
 * machine in the deleted state the first time it sees an ID, then passes the timestamp to that
 * machine, which decides whether the change is new enough to accept. Batch variants apply one time
 * to many IDs. Queries filter the map by state and count moderators as subscribers. The map is
 * stored in JSON, and purgeStateMachines drops old deleted entries.
 */
package io.miviVia.conversation;

import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SubscriberReferenceJournal {

    private static final String STATE_MACHINES = "d";

    /**
     * A map key is unique, so each ID has one machine and appears in at most one state list at a
     * time.
     */
    final ConcurrentMap<FederationID, SubscriberStateMachine> stateMachines = new ConcurrentHashMap<>();

    JSONObject toJSON() {
        JSONObject result = new JSONObject();
        JSONObject map = new JSONObject();
        // Keys are the IDs' string form, which fromJSON turns back into IDs with
        // FederationID.fromString.
        this.stateMachines.forEach((fid, stateMachine) -> map.put(fid.toString(), stateMachine.toJSON()));
        result.put(STATE_MACHINES, map);
        return result;
    }

    static SubscriberReferenceJournal fromJSON(JSONObject json) {
        SubscriberReferenceJournal result = new SubscriberReferenceJournal();
        // Keys other than the state-machine key are ignored, and a JSON object without that key
        // yields an empty journal.
        json.keySet().forEach(key -> {
            switch (key) {
                case (STATE_MACHINES):
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(fid -> result.stateMachines.put(FederationID.fromString(fid), SubscriberStateMachine.fromJSON(map.getJSONObject(fid))));
            }
        });
        return result;
    }

    /**
     * Returns a journal with at most this one entry; the machine object is put in as is, so later
     * changes to it show in both journals.
     */
    public SubscriberReferenceJournal strip(FederationID federationID) {
        SubscriberReferenceJournal result = new SubscriberReferenceJournal();
        SubscriberStateMachine stateMachine = this.stateMachines.get(federationID);
        if (stateMachine != null) {
            result.stateMachines.put(federationID, stateMachine);
        }
        return result;
    }

    boolean addModerators(List<FederationID> federationIDs, long time) {
        // The stream is fully consumed, so every ID is applied; | gives true if any machine
        // accepted its change, and an empty list gives false.
        return federationIDs.stream().map(federationID -> addModerator(federationID, time)).reduce(false, (accumulator, item) -> accumulator | item);
    }

    boolean addModerator(FederationID federationID, long lastChanged) {
        SubscriberStateMachine sm = this.stateMachines.get(federationID);
        // A first change for an ID creates its machine in the deleted state with time 0, so the
        // machine accepts any change timed 0 or later.
        if (sm == null) {
            sm = new SubscriberStateMachine();
            this.stateMachines.put(federationID, sm);
        }
        return sm.addModerator(lastChanged);
    }

    boolean deleteModerators(List<FederationID> federationIDs, long time) {
        return federationIDs.stream().map(federationID -> deleteModerator(federationID, time)).reduce(false, (accumulator, item) -> accumulator | item);
    }

    boolean deleteModerator(FederationID federationID, long lastChanged) {
        SubscriberStateMachine sm = this.stateMachines.get(federationID);
        // A delete for an unknown ID still leaves an entry that records its time, so a later add
        // timed earlier is refused until purgeStateMachines removes that entry.
        if (sm == null) {
            sm = new SubscriberStateMachine();
            this.stateMachines.put(federationID, sm);
        }
        return sm.deleteModerator(lastChanged);
    }

    boolean isModerator(FederationID federationID) {
        // Looks the ID up without creating an entry, so an unknown ID reads as not a moderator.
        SubscriberStateMachine sm = this.stateMachines.get(federationID);
        return sm != null && sm.isModerator();
    }

    boolean addSubscribers(List<FederationID> federationIDs, long time) {
        return federationIDs.stream().map(federationID -> addSubscriber(federationID, time)).reduce(false, (accumulator, item) -> accumulator | item);
    }

    boolean addSubscriber(FederationID federationID, long lastChanged) {
        SubscriberStateMachine sm = this.stateMachines.get(federationID);
        if (sm == null) {
            sm = new SubscriberStateMachine();
            this.stateMachines.put(federationID, sm);
        }
        return sm.addSubscriber(lastChanged);
    }

    boolean deleteSubscribers(List<FederationID> federationIDs, long time) {
        return federationIDs.stream().map(federationID -> deleteSubscriber(federationID, time)).reduce(false, (accumulator, item) -> accumulator | item);
    }

    boolean deleteSubscriber(FederationID federationID, long lastChanged) {
        SubscriberStateMachine sm = this.stateMachines.get(federationID);
        if (sm == null) {
            sm = new SubscriberStateMachine();
            this.stateMachines.put(federationID, sm);
        }
        return sm.deleteSubscriber(lastChanged);
    }

    boolean isSubscriber(FederationID federationID) {
        SubscriberStateMachine sm = this.stateMachines.get(federationID);
        return sm != null && sm.isSubscriber();
    }

    private List<FederationID> getSubscribersByState(SubscriberState state) {
        ArrayList<FederationID> result = new ArrayList<>();
        this.stateMachines.forEach((fid, sm) -> {
            if (state.equals(sm.state)) {
                result.add(fid);
            }
        });
        return result;
    }

    List<FederationID> getSubscriberReferences() {
        // Subscribed IDs come first, then moderators; no ID can appear twice because each has one
        // state.
        List<FederationID> result = getSubscribersByState(SubscriberState.subscribed);
        result.addAll(getSubscribersByState(SubscriberState.moderator));
        return result;
    }

    List<FederationID> getModerators() {
        return getSubscribersByState(SubscriberState.moderator);
    }

    List<FederationID> getDeletedSubscriberReferences() {
        return getSubscribersByState(SubscriberState.deleted);
    }

    List<FederationID> getOtherSubscriberReferences() {
        List<FederationID> result = getSubscriberReferences();
        // List.remove(Object) drops this node's own ID if it is present, leaving only the other
        // members.
        result.remove(EndpointFactory.getMyFederationID()); // If found (could be empty) then removed from result list.
        return result;
    }

    /**
     * Counts subscribed and moderator entries together; invited and deleted entries are not
     * counted.
     */
    long getTotalSubscribers() {
        return getSubscriberReferences().size();
    }

    List<String> getActiveSubscriberNames() {
        List<String> result = new ArrayList<>();
        getSubscriberReferences().forEach(subscriberID -> {
            // IDs without a primary endpoint are skipped, so this list can be shorter than the
            // subscriber list.
            Endpoint endpoint = EndpointFactory.getPrimaryEndpoint(subscriberID);
            if (endpoint != null) result.add(endpoint.getEndpointName());
        });
        return result;
    }

    boolean inviteSubscribers(List<FederationID> federationIDs, long time) {
        return federationIDs.stream().map(federationID -> inviteSubscriber(federationID, time)).reduce(false, (accumulator, item) -> accumulator | item);
    }

    boolean inviteSubscriber(FederationID federationID, long lastChanged) {
        SubscriberStateMachine sm = this.stateMachines.get(federationID);
        if (sm == null) {
            sm = new SubscriberStateMachine();
            this.stateMachines.put(federationID, sm);
        }
        return sm.inviteSubscriber(lastChanged);
    }

    boolean rejectInvitation(FederationID federationID, long lastChanged) {
        SubscriberStateMachine sm = this.stateMachines.get(federationID);
        if (sm == null) {
            sm = new SubscriberStateMachine();
            this.stateMachines.put(federationID, sm);
        }
        return sm.rejectInvitation(lastChanged);
    }

    boolean isInvited(FederationID federationID) {
        SubscriberStateMachine sm = this.stateMachines.get(federationID);
        return sm != null && sm.isInvited();
    }

    long getTotalInvited() {
        return this.stateMachines.values().stream().filter(SubscriberStateMachine::isInvited).count();
    }

    List<FederationID> getInvitedFederationIDs() {
        return getSubscribersByState(SubscriberState.invited);
    }

    /**
     * Returns 0 when the ID is unknown or no longer invited, because lastChanged is the invite
     * time only while the state is invited.
     */
    long getWhenInvited(FederationID federationID) {
        SubscriberStateMachine sm = this.stateMachines.get(federationID);
        if (sm != null && sm.isInvited()) {
            return sm.lastChanged;
        }
        return 0L;
    }

    long getWhenSubscribed(FederationID federationID) {
        SubscriberStateMachine sm = this.stateMachines.get(federationID);
        if (sm != null && sm.isSubscriber()) {
            return sm.lastChanged;
        }
        return 0L;
    }
    
    /**
     * timeJoined is set each time the machine enters subscribed or moderator from another state,
     * so a move from subscribed to moderator also resets it; returns 0 for a non-subscriber.
     */
    long getWhenFirstSubscribed(FederationID federationID) {
        SubscriberStateMachine sm = this.stateMachines.get(federationID);
        if (sm != null && sm.isSubscriber()) {
            return sm.timeJoined;
        }
        return 0L;
    }
    
    /**
     * ConcurrentHashMap allows removal inside its own forEach. Only deleted entries last changed
     * before olderThan are removed: with olderThan 1000, an entry at 999 goes and one at 1000
     * stays. After an entry is purged, an older add for that ID is accepted again.
     */
    boolean purgeStateMachines(long olderThan) {
        AtomicBoolean changed = new AtomicBoolean();
        this.stateMachines.forEach((fid, sm) -> {
            if (sm.isDeleted() && sm.lastChanged < olderThan) {
                this.stateMachines.remove(fid);
                changed.set(true);
            }
        });
        return changed.get();
    }
    
    long getTotalStateMachines(){
        return this.stateMachines.size();
    }
    
    long getTotalDeleted(){
        return this.stateMachines.values().stream().filter(SubscriberStateMachine::isDeleted).count();
    }
}
