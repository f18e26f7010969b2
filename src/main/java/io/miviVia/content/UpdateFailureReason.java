/*
 * Reasons an update to a message or conversation can fail.
 */
package io.miviVia.content;

public enum UpdateFailureReason {
    messageWasOutcast,
    conversationWasOutcast,
    messageNotFound,
    conversationNotFound,
    failedToAddRootChunk,
    noRightToChangeMessage,
    wrongTypeOfConversation,
    noRightToChangeConversation,
    notConnected,
    failedToPublish,
    invalidParent
}
