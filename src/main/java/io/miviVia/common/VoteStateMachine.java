/*
 * Tracks one voter's current Vote and the time of its last accepted change. castVote returns how
 * much a tally must change, so votes can be switched without counting twice. State round-trips
 * through JSON, and lastChanged is written only when positive.
 */
package io.miviVia.common;

import io.miviVia.json.JSONObject;

public final class VoteStateMachine {
    private final static String STATE="a";
    private final static String LAST_CHANGED="b";
    public Vote vote;
    public long lastChanged;
    /**
     * Each instance has its own lock, including copies made by the copy constructor; it guards
     * castVote only.
     */
    private final Object LOCK=new Object();

    public VoteStateMachine(){
        vote=Vote.none;
        lastChanged=0;
    }
    public VoteStateMachine(VoteStateMachine voteStateMachine){
        this.vote=voteStateMachine.vote;
        this.lastChanged=voteStateMachine.lastChanged;
    }

    public JSONObject toJSON(){
        JSONObject result=new JSONObject();
        result.put(STATE,vote.name());
        if (lastChanged>0){
            result.put(LAST_CHANGED,lastChanged);
        }
        return result;
    }

    /**
     * An unrecognized state name leaves the vote at none; a missing time leaves 0.
     */
    public static VoteStateMachine fromJSON(JSONObject jsonObject){
        VoteStateMachine result=new VoteStateMachine();
        jsonObject.keySet().forEach(key->{
            switch(key){
                case STATE:
                    try{
                        result.vote=Vote.valueOf(jsonObject.getString(key));
                    }catch (Exception e){
                        // not set
                    }
                    break;
                case LAST_CHANGED:
                    result.lastChanged=jsonObject.getLong(key);
                    break;
                default:
                    // drop
                    break;
            }
        });
        return result;
    }

    // returns the change of the tally caused by this vote, or null if the vote is ignored
    public Long castVote(Vote vote,long when){
        synchronized(LOCK){
            if (Vote.none.equals( vote)){
                return null;
            }
            if (when >=this.lastChanged){
                this.lastChanged=when;
                long result=0;
                switch (this.vote){
                    case up:
                        if (vote==Vote.down){
                            result=-2;
                        }
                        break;
                    case down:
                        if (vote==Vote.up){
                            result=2;
                        }
                        break;
                    case none:
                    default:
                        switch(vote){
                            case up:
                                result=1;
                                this.vote=vote;
                                return result;
                            case down:
                                result=-1;
                                this.vote=vote;
                                return result;
                        }
                }
                this.vote=vote;
                return result;
            }
        }
        return null;
    }

    @Override
    public String toString(){
        return toJSON().toString(0);
    }
}
