package io.miviVia.endpoint;

import io.miviVia.json.JSONObject;

import java.util.Objects;

/**
 * The state of my relationship with a federation and when it last changed; the newest change wins.
 */
public final class FederationStateMachine {

    /**
     * Short keys of the stored form; fromJSON reads the same keys, so renaming either one makes
     * earlier saved JSON unreadable.
     */
    private static final String STATE = "a";
    private static final String LAST_CHANGED = "b";

    public enum State {
        associated,
        revoked,
        outcasted
    }

    public State state;
    public long lastChanged;
    private final Object LOCK = new Object();

    FederationStateMachine(State state, long lastChanged) {
        this.state = state;
        this.lastChanged = lastChanged;
    }

    JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(STATE, this.state.name());
        result.put(LAST_CHANGED, this.lastChanged);
        return result;
    }

    /**
     * State.valueOf throws IllegalArgumentException on a state name this enum does not hold.
     */
    static FederationStateMachine fromJSON(JSONObject json) {
        return new FederationStateMachine(State.valueOf(json.getString(STATE)), json.getLong(LAST_CHANGED));
    }

    /**
     * Move to a state, unless a newer change is known
     * @param state the new state
     * @param lastChanged when the change happened
     * @return true if the state changed
     */
    boolean changeState(State state, long lastChanged) {
        synchronized (LOCK) {
            // An older change is refused, but an equal time is not, so of two calls with the same
            // time the later one wins. For example, with lastChanged 100, changeState(revoked, 90)
            // returns false.
            if (lastChanged < this.lastChanged) {
                return false;
            }
            // The same state only moves the time forward, so a later call with an older time is
            // still refused. It returns false because the state stays as it was.
            if (state.equals(this.state)) {
                this.lastChanged = lastChanged;
                return false;
            }
            this.state = state;
            this.lastChanged = lastChanged;
            return true;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FederationStateMachine that = (FederationStateMachine) o;
        return lastChanged == that.lastChanged && state == that.state;
    }

    @Override
    public int hashCode() {
        return Objects.hash(state, lastChanged);
    }
}
