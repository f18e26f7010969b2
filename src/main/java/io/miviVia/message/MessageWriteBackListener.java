/*
 * Callback receiving a message ID, its change type and the current write-back queue depth.
 */
package io.miviVia.message;

import io.miviVia.common.ChangeType;

public interface MessageWriteBackListener {

    void writeBackQueueUpdate(MessageID messageID, ChangeType changeType, long queueDepth);
}
