/*
 * Carries one endpoint notification, built through a static factory for each event type. Each
 * factory fills only the fields its type needs and leaves the rest null. A changed event holds the
 * endpoint, change type and target, and a deleted event omits the change type. A remote command
 * holds only the command text and transaction id, and a shutdown holds only its type.
 */
package io.miviVia.endpoint;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.networking.TransactionID;

public final class EndpointChangeEvent
    {
        enum EventType
            {
            changed,
            deleted,
            shutdown,
            remoteCommand
            }

        EventType eventType;
        Endpoint endpoint;
        ChangeType changeType;
        ChangeTarget changeTarget;

        String commandLine;
        TransactionID transactionID;

        /**
         * Private so that every instance comes from a factory and always has eventType set.
         */
        private EndpointChangeEvent()
            {
            }

        static EndpointChangeEvent shutdown()
            {
            EndpointChangeEvent result = new EndpointChangeEvent();
            result.eventType = EventType.shutdown;
            return result;
            }

        public static EndpointChangeEvent changed(Endpoint endpoint, ChangeType changeType, ChangeTarget changeTarget)
            {
            EndpointChangeEvent result = new EndpointChangeEvent();
            result.eventType = EventType.changed;
            result.endpoint = endpoint;
            result.changeType = changeType;
            result.changeTarget = changeTarget;
            return result;
            }

        public static EndpointChangeEvent deleted(Endpoint endpoint, ChangeTarget changeTarget)
            {
            EndpointChangeEvent result = new EndpointChangeEvent();
            result.eventType = EventType.deleted;
            result.endpoint = endpoint;
            result.changeTarget = changeTarget;
            return result;
            }

        public static EndpointChangeEvent remoteCommand(String commandLine, TransactionID transactionID)
            {
            EndpointChangeEvent result = new EndpointChangeEvent();
            result.eventType = EventType.remoteCommand;
            result.commandLine = commandLine;
            result.transactionID = transactionID;
            return result;
            }

        @Override
        public String toString()
            {
            // Prints every field, so fields that the event type does not use show as null.
            return "EndpointChangeEvent{" + "eventType=" + eventType + ", endpoint=" + endpoint + ", changeType=" + changeType + ", changeTarget=" + changeTarget + ", commandLine='" + commandLine + "', transactionID=" + transactionID + "}";
            }
    }
