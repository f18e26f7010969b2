package io.miviVia.conversation;

/**
 * Options for how a conversation handles introductions, posts, replies and payments.
 */
public enum ConversationFeature {noIntroduction, moderatedIntroduction, openIntroduction, anyoneCanPost, noRepliesAllowed, sticky, acceptsPayments, freezeReplies}
