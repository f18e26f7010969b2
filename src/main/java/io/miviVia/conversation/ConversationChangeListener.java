/*
 * Callbacks for conversation changes, deletions, outcasts and vote changes; implementers must
 * provide the first three.
 */
package io.miviVia.conversation;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.Vote;
import io.miviVia.message.Message;
import io.miviVia.message.MessageID;

import java.util.List;

public interface ConversationChangeListener {
    void conversationChanged(Conversation conversation, ChangeType changeType, ChangeTarget changeTarget, List<MessageID> messageIDs);

    void conversationDeleted(Conversation conversation, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs);

    /**
     * Receives only the conversation's ID, not a Conversation object.
     */
    void conversationOutcasted(ConversationID conversationID, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs);

    /**
     * Empty by default, so a listener that ignores votes need not override it.
     */
    default void voteChanged(ConversationID conversationID, Vote currentVote, long deltaChange) {
    }
}
