package io.miviVia.networking;

import io.miviVia.endpoint.EndpointID;

/**
 * A replicator's tag switching flow table entry: the two ends of a tunnel and the next hop toward the destination.
 * A nextHopID equal to my endpointID means both ends are connected to me.
 */
public final class Flow {

    public final FlowID flowID;
    public final EndpointID originID;
    public final EndpointID destinationID;
    public final EndpointID nextHopID;

    Flow(FlowID flowID, EndpointID originID, EndpointID destinationID, EndpointID nextHopID) {
        this.flowID = flowID;
        this.originID = originID;
        this.destinationID = destinationID;
        this.nextHopID = nextHopID;
    }

    @Override
    public String toString() {
        return "Flow{flowID=" + flowID + ", originID=" + originID + ", destinationID=" + destinationID + ", nextHopID=" + nextHopID + '}';
    }
}
