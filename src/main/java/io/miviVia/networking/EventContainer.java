/*
 * Carries one event of any kind in a single flat object. Each static factory sets eventType plus
 * only the fields that kind uses, and leaves the rest at null, false or zero. connectionType is
 * the only final field, and it is none for every kind except connected and backlogChanged. The
 * other fields are mutable and package-private, so code in this package can read them directly
 * once it has checked eventType.
 */
package io.miviVia.networking;

import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;

import java.util.List;

public final class EventContainer
{

    /**
     * Each kind has exactly one factory below, and six of them mirror methods of
     * AssistanceChangeListener and EndpointConnectionChangeListener.
     */
    enum EventType{
        connected,
        backlogChanged,
        addAssistanceRequest,
        cancelAssistanceRequest,
        purgeAssistanceRequestsFor,
        resolveAssistanceRequestsFor,
        shutdown,
        purgeFibEntry,
        createFibEntry,
        inviteToConversation
    };

    EventType eventType;
    Endpoint endpoint;
    boolean isConnected;
    boolean inSync;
    double percentComplete;
    /**
     * This field can be set only through the private constructor, so each factory must choose it
     * when it creates the object.
     */
    final ConnectionType connectionType;
    /**
     * For purgeFibEntry events this field holds the counterparty ID, not an origin.
     */
    EndpointID originID;
    EndpointID destinationID;
    List<EndpointID> counterPartyIDs;
    AssistanceType assistanceType;
    FibEntry fibEntry;
    Boolean outcast;
    ConversationID conversationID;
    /**
     * Only addAssistanceRequest, cancelAssistanceRequest and inviteToConversation set this field;
     * every other kind leaves it at 0.
     */
    long when;
    FederationID federationID;

    /**
     * The constructor is private, so the factories are the only way to build an event.
     */
    private EventContainer(ConnectionType connectionType)
    {
        this.connectionType = connectionType;
    }

    public static EventContainer createFibEntry(Endpoint counterParty)
    {
        EventContainer result = new EventContainer(ConnectionType.none);
        result.eventType = EventType.createFibEntry;
        // A createFibEntry event keeps the whole counterparty Endpoint here rather than an ID, so
        // readers should take it from endpoint, not from originID.
        result.endpoint = counterParty;
        return result;
    }

    public static EventContainer inviteToConversation(FederationID federationID, ConversationID conversationID, long when)
    {
        EventContainer result = new EventContainer(ConnectionType.none);
        result.eventType = EventType.inviteToConversation;
        result.federationID = federationID;
        result.conversationID = conversationID;
        result.when = when;
        return result;
    }

    static EventContainer purgeFibEntry(EndpointID counterPartyID, FibEntry fibEntry)
    {
        EventContainer result = new EventContainer(ConnectionType.none);
        result.eventType = EventType.purgeFibEntry;
        // There is no separate field for a single counterparty ID, so it goes into originID, and
        // readers of purgeFibEntry events must look there.
        result.originID = counterPartyID;
        result.fibEntry = fibEntry;
        return result;
    }

    static EventContainer shutdown()
    {
        EventContainer result = new EventContainer(ConnectionType.none);
        result.eventType = EventType.shutdown;
        return result;
    }

    static EventContainer connected(Endpoint endpoint, boolean isConnected, ConnectionType connectionType)
    {
        // This factory and backlogChanged are the only ones that pass a caller-supplied connection
        // type into the final field.
        EventContainer result = new EventContainer(connectionType);
        result.endpoint = endpoint;
        result.isConnected = isConnected;
        result.eventType = EventType.connected;
        return result;
    }

    static EventContainer backlogChanged(Endpoint endpoint, boolean inSync, double percentComplete, ConnectionType connectionType)
    {
        EventContainer result = new EventContainer(connectionType);
        result.endpoint = endpoint;
        result.inSync = inSync;
        result.percentComplete = percentComplete;
        result.eventType = EventType.backlogChanged;
        return result;
    }

    public static EventContainer addAssistanceRequest(AssistanceType assistanceType, EndpointID originID, EndpointID destinationID, List<EndpointID> counterPartyIDs, FederationID federationID, Boolean outcast, ConversationID conversationID, long when)
    {
        EventContainer result = new EventContainer(ConnectionType.none);
        result.assistanceType = assistanceType;
        result.originID = originID;
        result.destinationID = destinationID;
        // The list is stored by reference, not copied, so later changes the caller makes to it
        // show through this event.
        result.counterPartyIDs = counterPartyIDs;
        result.eventType = EventType.addAssistanceRequest;
        result.when = when;
        result.federationID = federationID;
        result.conversationID = conversationID;
        result.outcast = outcast;
        return result;
    }

    public static EventContainer cancelAssistanceRequest(AssistanceType assistanceType, EndpointID originID, EndpointID destinationID, long when)
    {
        // A cancel leaves counterPartyIDs, federationID, outcast and conversationID null, since
        // only type, both IDs and the time identify the request.
        EventContainer result = new EventContainer(ConnectionType.none);
        result.assistanceType = assistanceType;
        result.originID = originID;
        result.destinationID = destinationID;
        result.eventType = EventType.cancelAssistanceRequest;
        result.when = when;
        return result;
    }

    public static EventContainer purgeAssistanceRequestsFor(EndpointID destinationID)
    {
        EventContainer result = new EventContainer(ConnectionType.none);
        result.destinationID = destinationID;
        result.eventType = EventType.purgeAssistanceRequestsFor;
        return result;
    }

    public static EventContainer resolveAssistanceRequestsFor(EndpointID destinationID)
    {
        EventContainer result = new EventContainer(ConnectionType.none);
        result.destinationID = destinationID;
        result.eventType = EventType.resolveAssistanceRequestsFor;
        return result;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("EventContainer{");
        sb.append("eventType=").append(eventType);
        // endpoint is set only for createFibEntry, connected and backlogChanged events, so it is
        // guarded here; the other fields are appended as they are, and null prints as the text
        // null.
        if(endpoint != null)
        {
            sb.append(", endpointID=").append(endpoint.getEndpointID());
        }
        sb.append(", isConnected=").append(isConnected);
        sb.append(", inSync=").append(inSync);
        sb.append(", percentComplete=").append(percentComplete);
        sb.append(", connectionType=").append(connectionType);
        sb.append(", originID=").append(originID);
        sb.append(", destinationID=").append(destinationID);
        sb.append(", counterPartyIDs=").append(counterPartyIDs);
        sb.append(", assistanceType=").append(assistanceType);
        sb.append(", outcast= ").append(outcast);
        sb.append(", conversationID= ").append(conversationID);
        sb.append(", when= ").append(when);
        sb.append(", federationID= ").append(federationID);
        sb.append('}');
        return sb.toString();
    }
}
