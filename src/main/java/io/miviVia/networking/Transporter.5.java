package io.miviVia.networking;
import io.miviVia.MiviVia;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.json.JSONObject;
import io.miviVia.thing.SensorSpec;
import io.miviVia.vortex.sentinel.GTSInput;
import io.miviVia.vortex.sentinel.SentinelGTSManager;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Transporter implements EndpointChangeListener {

    private static final Logger			LOG				    = Logger.getLogger(Transporter.class.getSimpleName());

    // Forwarding Information Base entries
    private final Map<EndpointID,FibEntry>               fib                 = new ConcurrentHashMap<>();  // a map of the transport objects, by EndpointID

    private final BlockingQueue<PacketContainer>        replyPacketQueue					      = new LinkedBlockingQueue<>();
    private final BlockingQueue<PacketContainer>        payloadFragmentPacketQueue			  = new LinkedBlockingQueue<>();
    private final BlockingQueue<PacketContainer>        generalPurposePacketQueue			  = new LinkedBlockingQueue<>();
    private final BlockingQueue<PacketContainer>        synchronizerPacketQueue			    = new LinkedBlockingQueue<>();
    private final BlockingQueue<PacketContainer>        tagSwitchQueue			            = new LinkedBlockingQueue<>();
    
    private final AtomicLong                            totalPacketsProcessed               = new AtomicLong();
    private final AtomicLong                            totalPacketsForwarded               = new AtomicLong();
    
    private transient Endpoint                          myMCP;
    
    private final boolean                               iAmAReplicator;
    private final boolean                               iAmAHumanOrThing;
    private final EndpointID                            myEndpointID;
    private ConcurrentHashMap<FlowID,Flow>              flowTable;
    private ConcurrentHashMap<EndpointID,Set<FlowID>>   endpointIDToFlowIDs;
    
    private void classifyPacket(PacketContainer packetContainer) {
        
        if (!packetContainer.shutdown) {
            
            totalPacketsProcessed.incrementAndGet();

            EndpointID sourceID = null;             // the sourceID of the remote End point, if it is available

            if (packetContainer.rawPacket != null) {        // raw packet present, need to wrap the payload in a packet container

                try {

                    packetContainer.packet = Packet.fromJSON(new JSONObject(packetContainer.rawPacket));           // strip off the packet and get a payload container from it
                    packetContainer.rawPacket = null;

                    if (iAmAReplicator && !packetContainer.packet.getDestinationID().equals(myEndpointID)) {    // replicators only tag switch other People's packets
                    
                        tagSwitchQueue.put(packetContainer);                    // hand the packet over to the tag switch queue
                        return;
                    }
                    
                    sourceID = packetContainer.packet.sourceID;
                    packetContainer.payloadContainer = packetContainer.packet.getPayloadContainer();

                    if (packetContainer.payloadContainer == null) {         // unable to extract a payload from the packet
                        LOG.log(Level.WARNING, "Session {0}, Unable to extract payload from {1}", new Object [] {packetContainer.miviViaSession, packetContainer.sourceID});

                        if (packetContainer.miviViaSession != null && Objects.equals(packetContainer.miviViaSession.getCounterPartyID(), packetContainer.packet.getSourceID())) {
                            
                            packetContainer.miviViaSession.destroy();
                        }

                        packetContainer.packet = null;
                        return;
                    }
                    
                } catch (Exception ex) {

                    LOG.log(Level.WARNING, "Session {0}, Unable to extract payload from {1} : {2}", new Object[] {packetContainer.miviViaSession, packetContainer.sourceID, ex});
                    
                    if (packetContainer.miviViaSession != null) {
                        
                        packetContainer.miviViaSession.destroy();
                    }

                    packetContainer.packet = null;
                    packetContainer.rawPacket = null;
                    packetContainer.payloadContainer = null;
                    return;
                }
            }
            
            if (packetContainer.packet == null || packetContainer.payloadContainer == null) { // malformed packet container
                
                LOG.log(Level.WARNING, "Malformed packet container");
                
                if (packetContainer.miviViaSession != null) {
                    
                    packetContainer.miviViaSession.destroy();
                }
                return;
            }
            
            PayloadContainer payloadContainer;
            payloadContainer = packetContainer.payloadContainer;

            if (iAmAHumanOrThing && sourceID != null && packetContainer.miviViaSession != null) {            // record metrics if the remote endpoint is known
                EndpointID counterPartyID = packetContainer.miviViaSession.getCounterPartyID();

                if (counterPartyID != null && !counterPartyID.equals(sourceID)) {
                    
                    FibEntry fibEntry = getFibEntry(sourceID);
                    if (fibEntry != null) {

                        fibEntry.incrementPacketsReceived();
                    }
                }
            }

            Payload payload = payloadContainer.payload;

            Payload.Command command = payload.getCommand();

            LOG.log(Level.FINEST, "Classify command -> {0}", command);
            
            switch (command) {
                case lookupResults:
                case requestRelationshipReply:
                case reply:
                case routedReply:
                case pingReply:
                case putConversationReply:
                case trustedTagMemberReply:
                case assistRequestReply:
                case assistReply:
                                { replyPacketQueue.offer(packetContainer); break; }

                case payloadFragment:
                                { payloadFragmentPacketQueue.offer(packetContainer); break; }

                case setDatabaseVersion:
                case synchronizeState:
                                { synchronizerPacketQueue.offer(packetContainer); break; }

                default:        { generalPurposePacketQueue.offer(packetContainer); break; }
            }
        } else {

            replyPacketQueue.clear();
            replyPacketQueue.offer(packetContainer);

            generalPurposePacketQueue.clear();
            generalPurposePacketQueue.offer(packetContainer);
            
            tagSwitchQueue.clear();
            tagSwitchQueue.offer(packetContainer);
            
            payloadFragmentPacketQueue.clear();
            payloadFragmentPacketQueue.offer(packetContainer);

            synchronizerPacketQueue.clear();
            synchronizerPacketQueue.offer(packetContainer);
        }
    }
    
    private void tagSwitchPacket(PacketContainer packetContainer) {
        
        if (!packetContainer.shutdown) {

            Packet packet = packetContainer.packet;
            
            EndpointID sourceID = packetContainer.sourceID;
            EndpointID originID = packet.getSourceID();
            EndpointID finalDestinationID = packet.getDestinationID();
            
            FlowID flowID = packet.getFlowID();
            
            if (packet.isIntermediateSignature()) {
                
                if (!packet.isIntermediateValid(sourceID)) {
                    
                    LOG.log(Level.WARNING, "Invalid intermediate signature on packet from {0}", originID);
                    return;
                }

                if (!fib.containsKey(finalDestinationID)) {
                    
                    LOG.log(Level.WARNING, "Destination for packet from {0} -> {1} not present", new Object[] {originID, finalDestinationID});
                    
                    send (sourceID, Payload.poisonFlow(originID, finalDestinationID, flowID));
                    return;
                }
                
                packet.removeIntermediateSignature();
                
                if (!flowTable.containsKey(flowID)) {
                    
                    purgeStaleFlows(originID, finalDestinationID);
                    
                    LOG.log(Level.FINER, "Adding flow {0}, from {1} to {2} via {3}", new Object[] {flowID, finalDestinationID, originID, sourceID});
                    flowTable.put(flowID, new Flow(flowID, finalDestinationID, originID, sourceID));
                    
                    endpointIDToFlowIDs.computeIfAbsent(originID, k -> ConcurrentHashMap.newKeySet()).add(flowID);
                    endpointIDToFlowIDs.computeIfAbsent(finalDestinationID, k -> ConcurrentHashMap.newKeySet()).add(flowID);
                }
                
                LOG.log(Level.FINER, "Tag switching packet from fid{0} : {1} to {2} via {3}", new Object [] {flowID, originID, finalDestinationID, sourceID});
                routeFibEntryEvent(FibEntryEvent.queuePayloadContainer(finalDestinationID, new PayloadContainer(packet)));
                
                totalPacketsForwarded.incrementAndGet();
                
                if (packet.isContentTrackingUUID()) {       // some folks want to know
                    
                    Endpoint destinationEndpoint = EndpointFactory.getEndpoint(finalDestinationID);
                    Endpoint replicator = EndpointFactory.getMyEndpoint();
                    
                    SensorSpec contentSensor = destinationEndpoint.getContentSensor();
                    
                    if (contentSensor != null) {
                        
                        Map<String,String> labels = SentinelGTSManager.getInstance().getBaseLabels(5);
                        
                        labels.put("sourceEndpointID", sourceID.toString());
                        labels.put("destinationEndpointID", finalDestinationID.toString());
                        labels.put("destinationFederationID", destinationEndpoint.getFederationID().toString());
                        labels.put("replicatorEndpointID", replicator.getEndpointID().toString());
                        labels.put("contentTrackingUUID", packet.contentTrackingUUID.toString());
                        
                        GTSInput gtsInput = GTSInput.builder()
                                .setTimeStamp(MiviVia.getSystemCurrentTimeMillis(), TimeUnit.MILLISECONDS)
                                .setGTSClassName ("io.miviVia.content.L5Relay")
                                .setGeoLocation(Navigator.getInstance().getMyGeoLocation())
                                .setLabels(labels);
                                
                        SentinelGTSManager.getInstance().recordGTS(contentSensor.writeToken, gtsInput);
                    }
                }
                
            } else {

                if (!packet.isOriginValid()) {
                    
                    LOG.log(Level.WARNING, "Unable to switch packet from {0} to {1}, invalid origin signature", new Object[] {originID, finalDestinationID});
                    return;
                }
            
                if (fib.containsKey(finalDestinationID)) {

                    if (!flowTable.containsKey(flowID)) {

                        purgeStaleFlows(originID, finalDestinationID);

                        LOG.log(Level.FINER, "Adding flow {0}, from {1} to {2} via {3}", new Object[] {flowID, originID, finalDestinationID, myEndpointID});
                        flowTable.put(flowID, new Flow(flowID, originID, finalDestinationID, myEndpointID));
                        
                        endpointIDToFlowIDs.computeIfAbsent(originID, k -> ConcurrentHashMap.newKeySet()).add(flowID);
                        endpointIDToFlowIDs.computeIfAbsent(finalDestinationID, k -> ConcurrentHashMap.newKeySet()).add(flowID);
                    }
                    
                    LOG.log(Level.FINER, "Tag switching packet from {0} to {1}", new Object [] {originID, finalDestinationID});
                    routeFibEntryEvent(FibEntryEvent.queuePayloadContainer(finalDestinationID, new PayloadContainer(packet)));
                    totalPacketsForwarded.incrementAndGet();

                    if (packet.isContentTrackingUUID()) {       // some folks want to know
                        
                        Endpoint sourceEndpoint = EndpointFactory.getEndpoint(sourceID);
                        Endpoint destinationEndpoint = EndpointFactory.getEndpoint(finalDestinationID);
                        Endpoint replicator = EndpointFactory.getMyEndpoint();
                        
                        SensorSpec contentSensor = sourceEndpoint.getContentSensor();

                        if (contentSensor != null) {

                            Map<String,String> labels = SentinelGTSManager.getInstance().getBaseLabels(6);
                            
                            labels.put("sourceEndpointID", sourceID.toString());
                            labels.put("sourceFederationID", sourceEndpoint.getFederationID().toString());
                            labels.put("destinationEndpointID", finalDestinationID.toString());
                            labels.put("destinationFederationID", destinationEndpoint.getFederationID().toString());
                            labels.put("replicatorEndpointID", replicator.getEndpointID().toString());
                            labels.put("contentTrackingUUID", packet.contentTrackingUUID.toString());

                            GTSInput gtsInput = GTSInput.builder()
                                    .setTimeStamp(MiviVia.getSystemCurrentTimeMillis(), TimeUnit.MILLISECONDS)
                                    .setGTSClassName ("io.miviVia.content.L5Relay")
                                    .setGeoLocation(Navigator.getInstance().getMyGeoLocation())
                                    .setLabels(labels);

                            SentinelGTSManager.getInstance().recordGTS(contentSensor.writeToken, gtsInput);
                         }
                     }
                } else {
                    
                    Flow flow = flowTable.get(flowID);
                    
                    if (flow != null) {         // we have a flow in the table, so we can use the nextHopID
                
                        if (!isValidNextHop(flow.nextHopID)) {
                            
                            LOG.log(Level.WARNING, "Unable to tag switch packet from {0} to {1}, next hop not valid", new Object[] {originID, finalDestinationID});
                            
                            purgeFlow(flowID, flow);
                            
                            send (originID, Payload.poisonTunnel(finalDestinationID, flowID));
                            return;
                        }
                        
                        packetContainer.packet.addIntermediateSignature();
                        
                        LOG.log(Level.FINER, "Tag switching packet using flow {0} from {1} to {2} via {3}", new Object[] {flowID, originID, finalDestinationID, flow.nextHopID});
                        routeFibEntryEvent(FibEntryEvent.queuePayloadContainer(flow.nextHopID, new PayloadContainer(packetContainer.packet)));
                        totalPacketsForwarded.incrementAndGet();

                        if (packet.isContentTrackingUUID()) {       // some folks want to know
                            
                            Endpoint sourceEndpoint = EndpointFactory.getEndpoint(sourceID);
                            Endpoint replicator = EndpointFactory.getMyEndpoint();
                            
                            SensorSpec contentSensor = sourceEndpoint.getContentSensor();
                            
                            if (contentSensor != null) {
                                
                                Map<String,String> labels = SentinelGTSManager.getInstance().getBaseLabels(6);

                                labels.put("sourceEndpointID", sourceID.toString());
                                labels.put("sourceFederationID", sourceEndpoint.getFederationID().toString());
                                labels.put("destinationEndpointID", finalDestinationID.toString());
                                labels.put("replicatorEndpointID", replicator.getEndpointID().toString());
                                labels.put("nextHopEndpointID", flow.nextHopID.toString());
                                labels.put("contentTrackingUUID", packet.contentTrackingUUID.toString());

                                GTSInput gtsInput = GTSInput.builder()
                                        .setTimeStamp(MiviVia.getSystemCurrentTimeMillis(), TimeUnit.MILLISECONDS)
                                        .setGTSClassName ("io.miviVia.content.L5Relay")
                                        .setGeoLocation(Navigator.getInstance().getMyGeoLocation())
                                        .setLabels(labels);

                                SentinelGTSManager.getInstance().recordGTS(contentSensor.writeToken, gtsInput);
                            }
                        }
                    } else {         // no flow table entry present, maybe ask the MCP if there is a route
                        
                        Endpoint endpoint = EndpointFactory.getEndpoint(sourceID);
                        
                        if (endpoint != null) {     // sourceID is known
                            
                            if (endpoint.isHumanOrThing()) {     // regular message person, they can ask the MCP if they want

                                LOG.log(Level.FINER, "No flow table entry for {0} -> {1} found, need to ask MCP for nextHop", new Object[] {originID, finalDestinationID});

                                resolveNextHop(packetContainer);

                            } else {    // replicators can't ask the MCP for nextHop info

                                LOG.log(Level.WARNING, "Max hops exceeded from {0} -> {1}, poisoning flow", new Object[] {originID, finalDestinationID});

                                send (sourceID, Payload.poisonFlow(originID, finalDestinationID, flowID));
                            }
                        } else {            // packet from an unknown source ID, poison the tunnel or the flow
                        
                            LOG.log(Level.WARNING, "Received tag switch packet from unknown origin {0}", sourceID);

                            if (sourceID.equals(originID)) {
                                send (originID, Payload.poisonTunnel(finalDestinationID, flowID));

                            } else {
                                send (sourceID, Payload.poisonFlow(originID, finalDestinationID, flowID));
                            }
                        }
                    }
                }
            }
        }
    }
    
    private boolean isValidNextHop (EndpointID nextHopID) {

        FibEntry nextHopFib = fib.get(nextHopID);
        
        if (nextHopFib != null) {
        
            return nextHopFib.isConnected();
        }
        
        return false;
    }

    private void resolveNextHop (PacketContainer packetContainer) {

        Packet packet = packetContainer.packet;
        EndpointID originID = packet.getSourceID();
        EndpointID finalDestinationID = packet.getDestinationID();
        FlowID flowID = packet.getFlowID();

        Endpoint mcp = myMCP;

    
        if (isMCPDetected()) {
            
            sendRequest (mcp.getEndpointID(), Payload.getNextHop(finalDestinationID), Constants.TIME_TO_WAIT_FOR_CORE_ACK, new ReplyHandler() {

                @Override
                public void ack (Payload replyPayload) {

                    EndpointID nextHopID = replyPayload.getEndpointID();

                    if (replyPayload.getBooleanValue()) {           // zombie flag present, the MCP is letting us know the destination is zombified
                        
                        LOG.log(Level.FINER, "Zombie destination detected by core when attempting to resolve nextHopID from {0} to {1}", new Object[] {originID, finalDestinationID});
                        
                        send (originID, Payload.deleteEndpoint(finalDestinationID, null, true, MiviVia.getSystemCurrentTimeMillis()));
                        send (originID, Payload.poisonTunnel(finalDestinationID, flowID));

                    } else if (nextHopID != null && isValidNextHop(nextHopID)) {        // we got a valid response from the MCP
                   
                        LOG.log(Level.FINER, "Tag switching packet from {0} to {1}", new Object [] {originID, finalDestinationID});
                        packetContainer.packet.addIntermediateSignature();                  
                            
                        if (!flowTable.containsKey(flowID)) {

                            purgeStaleFlows(originID, finalDestinationID);

                            LOG.log(Level.FINER, "Adding flow {0} from {1} to {2} via {3}", new Object[] {flowID, originID, finalDestinationID, nextHopID});
                            flowTable.put(flowID, new Flow(flowID, originID, finalDestinationID, nextHopID));

                            endpointIDToFlowIDs.computeIfAbsent(originID, k -> ConcurrentHashMap.newKeySet()).add(flowID);
                            endpointIDToFlowIDs.computeIfAbsent(finalDestinationID, k -> ConcurrentHashMap.newKeySet()).add(flowID);
                        }


                        LOG.log(Level.FINEST, "Tag switching packet from {0} to {1} via {2}", new Object[] {originID, finalDestinationID, nextHopID});
                        routeFibEntryEvent(FibEntryEvent.queuePayloadContainer(nextHopID, new PayloadContainer(packet)));
                        
                        if (packet.isContentTrackingUUID()) {       // some folks want to know
                            
                            Endpoint sourceEndpoint = EndpointFactory.getEndpoint(originID);
                            Endpoint replicator = EndpointFactory.getMyEndpoint();
                            
                            SensorSpec contentSensor = sourceEndpoint.getContentSensor();
                            
                            if (contentSensor != null) {
                                
                                Map<String,String> labels = SentinelGTSManager.getInstance().getBaseLabels(6);

                                labels.put("sourceEndpointID", originID.toString());
                                labels.put("sourceFederationID", sourceEndpoint.getFederationID().toString());
                                labels.put("destinationEndpointID", finalDestinationID.toString());
                                labels.put("replicatorEndpointID", replicator.getEndpointID().toString());
                                labels.put("nextHopEndpointID", nextHopID.toString());
                                labels.put("contentTrackingUUID", packet.contentTrackingUUID.toString());

                                GTSInput gtsInput = GTSInput.builder()
                                        .setTimeStamp(MiviVia.getSystemCurrentTimeMillis(), TimeUnit.MILLISECONDS)
                                        .setGTSClassName ("io.miviVia.content.L5Relay")
                                        .setGeoLocation(Navigator.getInstance().getMyGeoLocation())
                                        .setLabels(labels);

                                SentinelGTSManager.getInstance().recordGTS(contentSensor.writeToken, gtsInput);
                            }
                        }
                        
                    } else {            // the MCP returned no usable next hop
                        
                        if (nextHopID != null) {
                            
                            LOG.log(Level.FINER, "Next hop is broken from {0} -> {1} via {2}, attempting to re-link", new Object[] {originID, finalDestinationID, nextHopID});
                            Payload payload = Payload.requestIntroduction(nextHopID);
                            sendToMCP(payload, payload.toString());

                        } else {
    
                            LOG.log(Level.FINER, "No next hop from {0} -> {1}", new Object[] {originID, finalDestinationID});
                        }
    
                        send (originID, Payload.poisonTunnel(finalDestinationID, flowID));       
                    }
                }
            
                @Override
                public void nak () {
                    
                    LOG.log(Level.FINE, "Request to resolve next hop timed out for packet from {0} -> {1}", new Object[] {originID, finalDestinationID});
                    send (originID, Payload.poisonTunnel(finalDestinationID, flowID));
                }

            });
            
        } else {                // no MCP present to ask about the nextHop
                    
            LOG.log(Level.WARNING, "No MCP present to resolve next hop from {0} -> {1}", new Object[] {originID, finalDestinationID});
            send (originID, Payload.poisonTunnel(finalDestinationID, flowID));
        }
    }
    
    private void purgeFlow (FlowID flowID, Flow flow) {

        LOG.log(Level.FINEST, "Purging flow {0}", flowID);
        
        flowTable.remove(flowID);
        
        endpointIDToFlowIDs.computeIfPresent(flow.originID, (id, set) -> {
            set.remove(flowID);
            return set.isEmpty() ? null : set;
        });
    
        endpointIDToFlowIDs.computeIfPresent(flow.destinationID, (id, set) -> {
            set.remove(flowID);
            return set.isEmpty() ? null : set;
        });
    }
    
    private void purgeStaleFlows (EndpointID originID, EndpointID destinationID) {
        
        LOG.log(Level.FINEST, "Purging stale flows from {0} to {1}", new Object[] {originID, destinationID});
        
        Set<FlowID> allFlowIDs = new HashSet<>();

        Set<FlowID> set = endpointIDToFlowIDs.get(originID);
        if (set != null) {
            allFlowIDs.addAll(set);
        }
        set = endpointIDToFlowIDs.get(destinationID);
        
        if (set != null) {
            allFlowIDs.addAll(set);
        }
        
        allFlowIDs.forEach(flowID -> {

            Flow flow = flowTable.get(flowID);

            if (flow != null && ((flow.originID.equals(originID) && flow.destinationID.equals(destinationID)) || (flow.destinationID.equals(originID) && flow.originID.equals(destinationID)))) {
                
                purgeFlow (flowID, flow);
            }
        });        
    }

}
