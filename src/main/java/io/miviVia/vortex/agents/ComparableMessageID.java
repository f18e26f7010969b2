package io.miviVia.vortex.agents;

import io.miviVia.message.MessageID;

/**
 * A message the other party is missing, in the order it should get it: first the messages it owns, then the most
 * recently changed. Two are equal when they name the same message.
 */
final class ComparableMessageID implements Comparable<ComparableMessageID> {

    final MessageID messageID;
    private final boolean owner;
    private final long lastChanged;

    /**
     * @param messageID   the missing message
     * @param owner       true if the party that is missing it owns it
     * @param lastChanged when the message last changed
     */
    ComparableMessageID(MessageID messageID, boolean owner, long lastChanged) {
        this.messageID = messageID;
        this.owner = owner;
        this.lastChanged = lastChanged;
    }

    @Override
    public int compareTo(ComparableMessageID other) {
        if (owner != other.owner) {
            return owner ? -1 : 1;
        }
        if (lastChanged != other.lastChanged) {
            return lastChanged > other.lastChanged ? -1 : 1;
        }
        return messageID.toString().compareTo(other.messageID.toString());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return messageID.equals(((ComparableMessageID) obj).messageID);
    }

    @Override
    public int hashCode() {
        return messageID.hashCode();
    }

    @Override
    public String toString() {
        return "ComparableMessageID{messageID=" + messageID + ", owner=" + owner + ", lastChanged=" + lastChanged + "}";
    }
}
