package io.miviVia.tag;

/**
 * What a tag is put on.
 */
public enum TagTarget {
    /** a federation */
    federation,
    /** a conversation itself */
    conversation,
    /** the subscribers of a conversation */
    subscribers,
    /** the messages of a conversation */
    messages,
    /** a message */
    message,
    /** a target this release does not know */
    unknown
}
