/*
 * Callback interface told when a message changes or is deleted, with the change type and target.
 */
package io.miviVia.message;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;

public interface MessageChangeListener {

    void messageChanged(Message message, ChangeType changeType, ChangeTarget changeTarget);
    void messageDeleted(Message message, MessageID id, ChangeTarget changeTarget);

}
