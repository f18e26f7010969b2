/*
 * Pairs a parent message id with a long value in final fields and gives a readable toString; it
 * has no JSON form and no equals override.
 */
package io.miviVia.vortex.agents;

import io.miviVia.message.MessageID;

public final class MessageStateContainer {

    public final MessageID parentMessageID;
    public final long when;

    public MessageStateContainer(MessageID parentMessageID, long when) {
        this.parentMessageID = parentMessageID;
        this.when = when;
    }

    @Override
    public String toString() {
        return "MessageStateContainer{" +
                "parentMessageID=" + parentMessageID +
                ", when=" + when +
                '}';
    }
}
