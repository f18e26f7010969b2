/*
 * Callback contract for assistance requests, keyed by type, origin and destination. Requests are
 * added or cancelled one at a time with a timestamp, and are purged or resolved in bulk for a
 * single destination.
 */
package io.miviVia.networking;

import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;

import java.util.List;

public interface AssistanceChangeListener
{
    void addAssistanceRequest(AssistanceType assistanceType, EndpointID originID, EndpointID destinationID, List<EndpointID> counterPartyIDs,
                              FederationID federationID, Boolean outcast, ConversationID conversationID, long when);

    void cancelAssistanceRequest(AssistanceType assistanceType, EndpointID originID, EndpointID destinationID, long when);

    void purgeAllAssistanceRequestsFor(EndpointID destinationID);

    void resolveAssistanceRequestsFor(EndpointID destinationID);
}
