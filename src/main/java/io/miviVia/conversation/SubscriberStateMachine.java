/*
 * Holds one member's state and two timestamps. Each change is applied only if its time is at least
 * the last accepted time, so changes that arrive out of order settle on the latest one, and on
 * equal times the later call wins. Mutators synchronize on a private lock per machine, and the
 * fields round-trip through JSON under one-letter keys.
 */
package io.miviVia.conversation;

import io.miviVia.json.JSONObject;

public final class SubscriberStateMachine {

    private static final String STATE = "a";
    private static final String LAST_CHANGED = "b";
    private static final String TIME_JOINED = "c";

    /**
     * A machine starts deleted with zero times, and fromJSON keeps these defaults for any key that
     * is absent.
     */
    SubscriberState state = SubscriberState.deleted;
    long lastChanged = 0L;
    /**
     * Set only when addSubscriber or addModerator moves the state into subscribed or moderator;
     * invites and deletes leave it unchanged.
     */
    long timeJoined = 0L;
    private final Object LOCK = new Object();

    JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(STATE, this.state.name());
        // Zero times are left out of the JSON, and fromJSON reads them back as 0.
        if (this.lastChanged > 0L) result.put(LAST_CHANGED, this.lastChanged);
        if (this.timeJoined > 0L) result.put(TIME_JOINED, this.timeJoined);
        return result;
    }

    static SubscriberStateMachine fromJSON(JSONObject json) {
        SubscriberStateMachine result = new SubscriberStateMachine();
        json.keySet().forEach(key -> {
            switch (key) {
                case (TIME_JOINED):
                    result.timeJoined = json.getLong(key);
                    break;
                case (STATE):
                    // An unknown state name leaves the default deleted state instead of failing
                    // the whole load.
                    try {
                        result.state = SubscriberState.valueOf(json.getString(key));
                    } catch (Exception e) {
                        // Do nothing.
                    }
                    break;
                case (LAST_CHANGED):
                    result.lastChanged = json.getLong(key);
                    break;
            }
        });
        return result;
    }

    boolean isSubscriber() {
        // Moderators count as subscribers as well.
        return SubscriberState.subscribed.equals(this.state) || SubscriberState.moderator.equals(this.state);
    }

    boolean isModerator() {
        return SubscriberState.moderator.equals(this.state);
    }

    boolean isInvited() {
        return SubscriberState.invited.equals(this.state);
    }

    boolean isDeleted() {
        return SubscriberState.deleted.equals(this.state);
    }

    boolean addModerator(long lastChanged) {
        synchronized (LOCK) {
            // Equal times are accepted too. For example, after addSubscriber(100),
            // deleteSubscriber(90) returns false and the state stays subscribed, while
            // deleteSubscriber(100) returns true and deletes.
            if (lastChanged >= this.lastChanged) {
                this.lastChanged = lastChanged;
                // Adding an existing moderator again updates only lastChanged and keeps
                // timeJoined; the method returns true whenever the time is accepted, even if the
                // state does not change.
                if (!SubscriberState.moderator.equals(this.state)) {
                    this.timeJoined = lastChanged;
                    this.state = SubscriberState.moderator;
                }
                return true;
            } else {
                return false;
            }
        }
    }

    boolean deleteModerator(long lastChanged) {
        synchronized (LOCK) {
            if (lastChanged >= this.lastChanged) {
                this.lastChanged = lastChanged;
                if (!SubscriberState.deleted.equals(this.state)) {
                    this.state = SubscriberState.deleted;
                }
                return true;
            } else {
                return false;
            }
        }
    }

    boolean addSubscriber(long lastChanged) {
        synchronized (LOCK) {
            if (lastChanged >= this.lastChanged) {
                this.lastChanged = lastChanged;
                // Moving in from moderator, invited or deleted resets timeJoined to this time.
                if (!SubscriberState.subscribed.equals(this.state)) {
                    this.timeJoined = lastChanged;
                    this.state = SubscriberState.subscribed;
                }
                return true;
            } else {
                return false;
            }
        }
    }

    boolean deleteSubscriber(long lastChanged) {
        synchronized (LOCK) {
            if (lastChanged >= this.lastChanged) {
                this.lastChanged = lastChanged;
                if (!SubscriberState.deleted.equals(this.state)) {
                    this.state = SubscriberState.deleted;
                }
                return true;
            } else {
                return false;
            }
        }
    }

    boolean inviteSubscriber(long lastChanged) {
        synchronized (LOCK) {
            if (lastChanged >= this.lastChanged) {
                this.lastChanged = lastChanged;
                // Inviting leaves timeJoined unchanged, so it keeps the time from any earlier
                // membership.
                if (!SubscriberState.invited.equals(this.state)) {
                    this.state = SubscriberState.invited;
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Has the same effect as the two delete methods: any state becomes deleted.
     */
    boolean rejectInvitation(long lastChanged) {
        synchronized (LOCK) {
            if (lastChanged >= this.lastChanged) {
                this.lastChanged = lastChanged;
                if (!SubscriberState.deleted.equals(this.state)) {
                    this.state = SubscriberState.deleted;
                }
                return true;
            } else {
                return false;
            }
        }
    }

}
