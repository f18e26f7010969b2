/*
 * Carries one conversation or vault change as a single object whose eventType says which of the
 * other fields are filled. Each static factory creates a blank event, sets its type and copies in
 * only the arguments for that kind of change, leaving every other field null or zero. Only changed
 * is public; the other factories and all fields are package-private, so events of those kinds are
 * built and read within this package. toString prints every field, including the unset ones.
 */
package io.miviVia.conversation;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.Vote;
import io.miviVia.message.Message;
import io.miviVia.message.MessageID;

import java.util.List;

public final class ConversationChangeEvent {
    EventType eventType = EventType.shutdown;
    Conversation conversation;
    ChangeType changeType;
    ChangeTarget changeTarget;
    List<Message> messages;
    List<MessageID> messageIDs;
    VaultNode vaultNode, fromVaultNode, toVaultNode;
    ConversationID conversationID;
    Vote currentVote;
    /**
     * Set only by voteChanged; stays 0 for every other event type.
     */
    long deltaChange;

    /**
     * Vault events fill vaultNode, and a move also the from and to nodes, while outcast and
     * voteChanged carry a ConversationID instead of a Conversation.
     */
    enum EventType {changed, deleted, outcast, vaultChanged, vaultDeleted, shutdown, vaultMoved, voteChanged}

    private ConversationChangeEvent() {}

    /**
     * Sets nothing but the type; all data fields stay null.
     */
    static ConversationChangeEvent shutdown() {
        ConversationChangeEvent result = new ConversationChangeEvent();
        result.eventType = EventType.shutdown;
        return result;
    }

    public static ConversationChangeEvent changed(Conversation conversation, ChangeType changeType, ChangeTarget changeTarget, List<MessageID> messageIDs) {
        ConversationChangeEvent result = new ConversationChangeEvent();
        result.eventType = EventType.changed;
        result.conversation = conversation;
        result.changeType = changeType;
        result.changeTarget = changeTarget;
        result.messageIDs = messageIDs;
        return result;
    }

    /**
     * Deletion with the affected messages and their IDs; the overload below carries only the
     * conversation and target, leaving both lists null.
     */
    static ConversationChangeEvent delete(Conversation conversation, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {
        ConversationChangeEvent result = new ConversationChangeEvent();
        result.eventType = EventType.deleted;
        result.conversation = conversation;
        result.changeTarget = changeTarget;
        result.messages = messages;
        result.messageIDs = messageIDs;
        return result;
    }

    static ConversationChangeEvent delete(Conversation conversation, ChangeTarget changeTarget) {
        ConversationChangeEvent result = new ConversationChangeEvent();
        result.eventType = EventType.deleted;
        result.conversation = conversation;
        result.changeTarget = changeTarget;
        return result;
    }

    /**
     * Takes a ConversationID rather than a Conversation, so conversation stays null for this type.
     */
    static ConversationChangeEvent outcast(ConversationID conversationID, ChangeTarget changeTarget) {
        ConversationChangeEvent result = new ConversationChangeEvent();
        result.eventType = EventType.outcast;
        result.conversationID = conversationID;
        result.changeTarget = changeTarget;
        return result;
    }

    /**
     * Leaves changeTarget null; only vaultNode and changeType are set.
     */
    static ConversationChangeEvent vaultChanged(VaultNode vaultNode, ChangeType changeType) {
        ConversationChangeEvent result = new ConversationChangeEvent();
        result.eventType = EventType.vaultChanged;
        result.vaultNode = vaultNode;
        result.changeType = changeType;
        return result;
    }

    static ConversationChangeEvent vaultDeleted(VaultNode vaultNode) {
        ConversationChangeEvent result = new ConversationChangeEvent();
        result.eventType = EventType.vaultDeleted;
        result.vaultNode = vaultNode;
        return result;
    }

    /**
     * The only factory that sets fromVaultNode and toVaultNode.
     */
    static ConversationChangeEvent vaultMoved(VaultNode vaultNode, VaultNode fromVaultNode, VaultNode toVaultNode) {
        ConversationChangeEvent result = new ConversationChangeEvent();
        result.eventType = EventType.vaultMoved;
        result.vaultNode = vaultNode;
        result.fromVaultNode = fromVaultNode;
        result.toVaultNode = toVaultNode;
        return result;
    }

    /**
     * deltaChange is stored as given beside currentVote; no field other than these and the ID is
     * set.
     */
    static ConversationChangeEvent voteChanged(ConversationID conversationID, Vote currentVote, long deltaChange) {
        ConversationChangeEvent result = new ConversationChangeEvent();
        result.eventType = EventType.voteChanged;
        result.conversationID = conversationID;
        result.currentVote = currentVote;
        result.deltaChange = deltaChange;
        return result;
    }

    @Override
    public String toString() {
        return "ConversationChangeEvent{" +
                "eventType=" + eventType +
                ", conversation=" + conversation +
                ", changeType=" + changeType +
                ", changeTarget=" + changeTarget +
                ", messages=" + messages +
                ", messageIDs=" + messageIDs +
                ", vaultNode=" + vaultNode +
                ", fromVaultNode=" + fromVaultNode +
                ", toVaultNode=" + toVaultNode +
                ", conversationID =" + conversationID +
                ", currentVote =" + currentVote +
                ", deltaChange =" + deltaChange +
                '}';
    }
}
