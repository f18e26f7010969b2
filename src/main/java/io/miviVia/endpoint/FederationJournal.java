/*
 * Records a state machine for each federation, in state associated, revoked or outcasted, and
 * separately the member endpoints recorded as deleted for each federation. The associate, revoke
 * and outcast methods create a machine in the requested state for a federation seen for the first
 * time. Otherwise they delegate to that machine's own changeState. isOutcast for an endpoint
 * consults the deleted-member lists before the endpoint's known federation. The journal persists
 * as JSON under one-letter keys, and createCopy rebuilds it through that form.
 */
package io.miviVia.endpoint;

import io.miviVia.endpoint.FederationStateMachine.State;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.salutation.SalutationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This journal holds the federations I am associated with, have revoked or have outcasted, and the members of
 * federations (mine included) that were deleted.
 */
public final class FederationJournal {

    /**
     * These keys are part of the persisted form: fromJSON skips keys it does not know, so renaming
     * one makes existing journals load without that part.
     */
    private static final String STATE_MACHINES = "a";
    private static final String DELETED_MEMBERS = "b";

    public final ConcurrentMap<FederationID, FederationStateMachine> stateMachines = new ConcurrentHashMap<>();

    /**
     * Kept apart from the state machines, as my own federation has deleted members too.
     */
    private final ConcurrentMap<FederationID, CopyOnWriteArrayList<EndpointID>> deletedMembers = new ConcurrentHashMap<>();

    public FederationJournal() {
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        JSONObject map = new JSONObject();
        this.stateMachines.forEach((fid, stateMachine) -> map.put(fid.toString(), stateMachine.toJSON()));
        result.put(STATE_MACHINES, map);
        // The state-machine map is written even when empty, but the deleted-members key only when
        // non-empty; fromJSON then leaves that map empty.
        if (!this.deletedMembers.isEmpty()) {
            JSONObject members = new JSONObject();
            this.deletedMembers.forEach((fid, endpointIDs) -> {
                JSONArray array = new JSONArray();
                endpointIDs.forEach(endpointID -> array.put(endpointID.toString()));
                members.put(fid.toString(), array);
            });
            result.put(DELETED_MEMBERS, members);
        }
        return result;
    }

    public static FederationJournal fromJSON(JSONObject json) {
        FederationJournal result = new FederationJournal();
        json.keySet().forEach(key -> {
            switch (key) {
                case STATE_MACHINES:
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(fid -> result.stateMachines.put(FederationID.fromString(fid), FederationStateMachine.fromJSON(map.getJSONObject(fid))));
                    break;
                case DELETED_MEMBERS:
                    JSONObject members = json.getJSONObject(key);
                    members.keySet().forEach(fid -> {
                        JSONArray array = members.getJSONArray(fid);
                        CopyOnWriteArrayList<EndpointID> endpointIDs = new CopyOnWriteArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            endpointIDs.add(EndpointID.fromString(array.getString(i)));
                        }
                        result.deletedMembers.put(FederationID.fromString(fid), endpointIDs);
                    });
                    break;
            }
        });
        return result;
    }

    FederationJournal createCopy() {
        // A round trip through toJSON and fromJSON, so the copy holds freshly built maps and lists
        // filled from the serialized form rather than this journal's own.
        return fromJSON(toJSON());
    }

    private boolean changeState(FederationID federationID, State state, long when) {
        FederationStateMachine sm = this.stateMachines.get(federationID);
        // An unknown federation gets a machine created in the requested state, reported as a
        // change. If another thread inserted one first, putIfAbsent returns that machine and its
        // changeState decides the result.
        if (sm == null) {
            sm = this.stateMachines.putIfAbsent(federationID, new FederationStateMachine(state, when));
            if (sm == null) {
                return true;
            }
        }
        return sm.changeState(state, when);
    }

    boolean associate(FederationID federationID, long when) {
        return changeState(federationID, State.associated, when);
    }

    boolean revoke(FederationID federationID, long when) {
        return changeState(federationID, State.revoked, when);
    }

    boolean outcast(FederationID federationID, long when) {
        return changeState(federationID, State.outcasted, when);
    }

    public boolean isOutcast(FederationID federationID) {
        FederationStateMachine sm = this.stateMachines.get(federationID);
        return sm != null && State.outcasted.equals(sm.state);
    }

    /**
     * Is this endpoint a member of an outcasted federation; its endpoint may already be deleted
     * @param endpointID the endpoint to check
     * @return true if its federation is known and outcasted
     */
    boolean isOutcast(EndpointID endpointID) {
        // Deleted members are checked first, as such an endpoint may no longer resolve through the
        // factory; the first list holding it decides, even when its federation is not outcast.
        for (Map.Entry<FederationID, CopyOnWriteArrayList<EndpointID>> entry : this.deletedMembers.entrySet()) {
            if (entry.getValue().contains(endpointID)) {
                return isOutcast(entry.getKey());
            }
        }
        // Otherwise the federation comes from the endpoint itself or, failing that, from a cached
        // signet; with neither, the answer is false.
        FederationID federationID = EndpointFactory.getFederationID(endpointID);
        if (federationID == null) {
            Signet signet = SalutationManager.getInstance().getSignetFromCache(endpointID);
            federationID = signet != null ? signet.getFederationID() : null;
        }
        return federationID != null && isOutcast(federationID);
    }

    Map<FederationID, Long> getOutcastedFederationsMap() {
        Map<FederationID, Long> result = new HashMap<>();
        this.stateMachines.forEach((fid, sm) -> {
            if (State.outcasted.equals(sm.state)) {
                // Maps each outcasted federation to its machine's lastChanged value; the result is
                // a new HashMap, so callers may change it freely.
                result.put(fid, sm.lastChanged);
            }
        });
        return result;
    }

    long getTotalOutcasted() {
        return this.stateMachines.values().stream().filter(sm -> State.outcasted.equals(sm.state)).count();
    }

    public Collection<FederationID> getAssociatedFederations() {
        List<FederationID> result = new ArrayList<>();
        this.stateMachines.forEach((fid, sm) -> {
            if (State.associated.equals(sm.state)) {
                result.add(fid);
            }
        });
        return result;
    }

    public List<EndpointID> getDeletedFederationMemberIDs(FederationID federationID) {
        List<EndpointID> endpointIDs = this.deletedMembers.get(federationID);
        // A copy, empty for a federation with no recorded deletions, so callers never touch the
        // shared list.
        return endpointIDs != null ? new ArrayList<>(endpointIDs) : new ArrayList<>();
    }

    boolean deleteFederationMember(FederationID federationID, EndpointID endpointID) {
        // computeIfAbsent creates the federation's list atomically and addIfAbsent keeps each
        // endpoint once, so recording the same member twice returns false the second time.
        return this.deletedMembers.computeIfAbsent(federationID, k -> new CopyOnWriteArrayList<>()).addIfAbsent(endpointID);
    }

    boolean purgeJournal() {
        // True only if the journal held something before clearing, so purging an empty journal
        // reports no change.
        boolean changed = !this.stateMachines.isEmpty() || !this.deletedMembers.isEmpty();
        this.stateMachines.clear();
        this.deletedMembers.clear();
        return changed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FederationJournal that = (FederationJournal) o;
        // Deleted-member lists compare as ordered lists, so the same members recorded in another
        // order make two journals unequal.
        return Objects.equals(stateMachines, that.stateMachines) && Objects.equals(deletedMembers, that.deletedMembers);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stateMachines, deletedMembers);
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }
}
