/*
 * States a member's machine can hold; a new machine starts as deleted.
 */
package io.miviVia.conversation;

public enum SubscriberState {
    deleted,
    subscribed,
    moderator,
    invited
}
