/*
 * Holds per-message metadata: who has viewed the message and when, the local vote, the
 * conversations that reference it, and a lastChanged timestamp. addViewedBy and setLastChanged
 * work together so that a view counts only if it is not older than the latest change, and moving
 * lastChanged forward drops older views. The state round-trips through toJSON and fromJSON with
 * single-letter keys. The getters hand out copies of the vote machine and the viewer map.
 */
package io.miviVia.message;

import io.miviVia.common.Vote;
import io.miviVia.common.VoteStateMachine;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MessageMetaData {

    private static final String VIEWED_BY_MAP = "b";
    private static final String VOTE_STATE_MACHINE = "c";
    private static final String CONVERSATION_REFERENCES = "d";
    private static final String LAST_CHANGED = "e";

    public MessageID messageID;
    public ConcurrentMap<FederationID, Long> viewedByMap = new ConcurrentHashMap<>();
    /**
     * Starts at Long.MIN_VALUE, so any view time is accepted until setLastChanged is first called.
     */
    private long lastChanged = Long.MIN_VALUE; // the last time the data on this object changed
    private VoteStateMachine voteStateMachine = new VoteStateMachine();
    public CopyOnWriteArrayList<ConversationID> conversationReferences = new CopyOnWriteArrayList<>();


    /**
     * The viewer map is omitted when empty and the vote when it is none. Conversation references
     * and lastChanged are always written, even if the list is empty.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();

        if (!viewedByMap.isEmpty()) {
            JSONObject map = new JSONObject();
            viewedByMap.forEach((key, value) -> {
                map.put(key.toString(), value.longValue());
            });
            result.put(VIEWED_BY_MAP, map);
        }

        if (!Vote.none.equals(voteStateMachine.vote)) {
            result.put(VOTE_STATE_MACHINE, voteStateMachine.toJSON());
        }

        JSONArray array = new JSONArray();
        conversationReferences.forEach(conversationID -> array.put(conversationID.toJSON()));
        result.put(CONVERSATION_REFERENCES, array);

        result.put(LAST_CHANGED, lastChanged);

        return result;
    }

    /**
     * Absent keys keep the defaults from field initialisation, so a minimal object yields no
     * viewers, no vote and lastChanged at Long.MIN_VALUE.
     */
    public static MessageMetaData fromJSON(JSONObject json) {
        MessageMetaData result = new MessageMetaData();

        json.keySet().forEach(key-> {
            switch (key) {
                case VIEWED_BY_MAP:
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(fid-> {
                        result.viewedByMap.put(FederationID.fromString(fid), map.getLong(fid));
                    });
                    break;

                case VOTE_STATE_MACHINE:
                    result.voteStateMachine = VoteStateMachine.fromJSON(json.getJSONObject(key));
                    break;

                case CONVERSATION_REFERENCES:
                    JSONArray array = json.getJSONArray(key);
                    for(int i=0; i<array.length(); i++) {
                        ConversationID conversationID = ConversationID.fromJSON(array.getJSONObject(i));
                        result.conversationReferences.add(conversationID);
                    }
                    break;

                case LAST_CHANGED:
                    result.lastChanged = json.getLong(key);
                    break;

            }
        });

        return result;
    }


    Long castMyVote(Vote vote, long when) {
        return voteStateMachine.castVote(vote, when);
    }

    public Vote getMyVote() {
        return voteStateMachine.vote;
    }

    /**
     * Returns a copy, so callers can't change the stored vote without going through castMyVote.
     */
    public VoteStateMachine getVoteStateMachine() {
        return new VoteStateMachine(voteStateMachine);
    }

    public boolean isVotedUp() {
        return Vote.up.equals(voteStateMachine.vote);
    }

    public boolean isVotedDown() {
        return Vote.down.equals(voteStateMachine.vote);
    }

    /**
     * Returns true only for a viewer not seen before. Example: with lastChanged 100, a view at 90
     * is rejected and returns false. A repeat viewer at 120 has its time updated but still returns
     * false.
     */
    public boolean addViewedBy(FederationID federationID, long whenViewed) {

        if (whenViewed < lastChanged) {
            return false;
        }

        if (viewedByMap.containsKey(federationID)) {
            viewedByMap.put(federationID, whenViewed);
            return false;
        }

        viewedByMap.put(federationID, whenViewed);

        return true;
    }

    public boolean isViewedBy(FederationID federationID) {
        return viewedByMap.containsKey(federationID);
    }

    /**
     * Returns true when every listed ID is in the map; an empty list returns true.
     */
    public boolean isViewedByAll(List<FederationID> federationIDS) {

        return !federationIDS.stream().anyMatch((federationID) -> {
            return !viewedByMap.containsKey(federationID);
        });

    }

    /**
     * Only moves lastChanged forward. Example: with views {A:50, B:150}, calling
     * setLastChanged(100) removes A and returns true. A later call with 80 does nothing and
     * returns false. Removing entries inside forEach is permitted because the map is a
     * ConcurrentHashMap.
     */
    public boolean setLastChanged(long lastChanged) {

        if (lastChanged > this.lastChanged) {
            // go through and delete any viewed by's that are before the last changed time
            this.lastChanged = lastChanged;
            AtomicBoolean changed = new AtomicBoolean();
            viewedByMap.forEach((federationID, oldTime) -> {
                if (oldTime < lastChanged) {
                    viewedByMap.remove(federationID);
                    changed.set(true);
                }
            });
            return changed.get();
        }

        return false;
    }

    public long getLastChanged() {
        return lastChanged;
    }

    public List<FederationID> getViewedByList() {
        return new ArrayList<>(viewedByMap.keySet());
    }

    /**
     * Removes the viewer only when the given time is strictly later than the recorded view.
     * Example: a recorded view at 200 survives a delete at 200 and is removed by a delete at 201.
     */
    public boolean deleteViewedBy(FederationID federationID, long time) {
        if (viewedByMap.containsKey(federationID)) {
            long oldTime = viewedByMap.get(federationID).longValue();
            if (time > oldTime) {
                viewedByMap.remove(federationID);
                return true;
            }else {
                return false;
            }
        }

        return false;
    }

    /**
     * Returns a snapshot copy; changes to it do not affect this metadata.
     */
    public ConcurrentMap<FederationID, Long> getViewedByMap() {
        return new ConcurrentHashMap<>(viewedByMap);
    }
}
