/*
 * Terminates a tunnel on the accepting side after a connect arrives through the core network. The
 * constructor takes the flow ID and transaction ID from that connect and sends a positive connect
 * reply via tag switch on the same flow. On success it routes serverTunnelConnected with the
 * caller's database version container. Failures route serverTunnelFailed once through destroy, and
 * later packets are stamped with the shared flow ID before being tag-switched.
 */
package io.miviVia.networking;

import io.miviVia.MiviViaException;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.utils.Utils;
import io.miviVia.vortex.agents.DatabaseVersionContainer;

import java.net.InetAddress;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MiviViaTunnelServer implements MiviViaSession {

    private static final Logger LOG = Logger.getLogger(MiviViaTunnelServer.class.getSimpleName());
    private static final EndpointID myEndpointID = EndpointFactory.getMyEndpointID();

    /**
     * If it is null, init destroys the session without sending anything.
     */
    private final EndpointID counterPartyID;
    private boolean destroyed = false;
    private final long sessionID;
    /**
     * Supplied by the caller and reused for the reply and every later packet, so all traffic
     * travels on the flow given at construction.
     */
    private final FlowID flowID;

    public MiviViaTunnelServer(EndpointID counterPartyID,
                                 DatabaseVersionContainer databaseVersionContainer,
                                 TransactionID transactionID,
                                 FlowID flowID) {
        this.counterPartyID = counterPartyID;
        this.flowID = flowID;
        sessionID = Utils.getSessionID();
        init(databaseVersionContainer, transactionID);
    }

    /**
     * The reply is built with the counterparty endpoint's signet. With a null transactionID
     * nothing is sent and no event is routed, so the session is reported neither connected nor
     * failed.
     */
    private void init(DatabaseVersionContainer databaseVersionContainer, TransactionID transactionID){

        if (counterPartyID != null) {
            Endpoint counterParty = EndpointFactory.getEndpoint(counterPartyID);
            if (counterParty != null){
                Payload connectReply;
                if (transactionID != null) {
                    // Answers the given transaction ID with a positive reply.
                    connectReply = Payload.connectReply(transactionID, true);
                    Packet ackPacket = new Packet(myEndpointID,
                            counterPartyID,
                            flowID,
                            counterParty.getSignet(),
                            connectReply.toString());
                    // Connected is reported only after the reply has been handed to the tag
                    // switch; a failed send destroys the session instead.
                    if (Transporter.getInstance().sendViaTagSwitch(ackPacket, this)) {
                        Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.serverTunnelConnected(counterPartyID, this, databaseVersionContainer));
                        log(Level.FINE, "Terminated tunnel via the core network");
                    } else {
                        log(Level.WARNING, "Unable to tag switch connect reply");
                        destroy();
                    }
                }
            } else {
                log(Level.WARNING, "No endpoint found for tunneled counter");
                destroy();
            }
        } else {
            log(Level.WARNING, "Counter party is null in tunnel terminator");
            destroy();
        }
    }

    /**
     * Skips formatting when the level is off; the counterparty appears in the prefix when known.
     */
    private void log(Level level, String message){
        if (LOG.isLoggable(level)) {
            if (counterPartyID != null) {
                LOG.log(level, "serverTunnel-{0} {1} ", new Object[]{counterPartyID, message});
            } else {
                LOG.log(level, "serverTunnel {0} ", message);
            }
        }
    }

    /**
     * Synchronized and guarded by destroyed, so serverTunnelFailed is routed at most once.
     */
    @Override
    public synchronized void destroy() {
        if(!destroyed){
            destroyed = true;
            Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.serverTunnelFailed(counterPartyID, this));
        }
    }

    @Override
    public ConnectionType getConnectionType(){
        return ConnectionType.serverTunnel;
    }

    @Override
    public long getSessionID() {
        return sessionID;
    }

    /**
     * Forces this session's flow ID onto each packet before tag-switching it; a failed send is
     * logged at INFO and destroys the session.
     */
    @Override
    public void write(Packet packet) {
        packet.setFlowID(flowID);
        if (! Transporter.getInstance().sendViaTagSwitch(packet, this)){
            log(Level.INFO, "Failed to send via tag switch");
            destroy();
        }
    }

    /**
     * Tunnels carry only Packets, so raw text writes always throw.
     */
    @Override
    public void write(String string) {
        throw new MiviViaException("Unsupported operation on a tunnel");

    }

    /**
     * Checks the transporter's view of the counterparty, not this session's destroyed flag.
     */
    @Override
    public boolean isConnected() {
        return Transporter.getInstance().isConnected(counterPartyID);
    }

    @Override
    public EndpointID getCounterPartyID() {
        return counterPartyID;
    }

    /**
     * No socket backs a tunnel, so both addresses are null.
     */
    @Override
    public InetAddress getLocalInetAddress() {
        return null;
    }

    @Override
    public InetAddress getRemoteInetAddress() {
        return null;
    }

    @Override
    public FlowID getFlowID(){
        return flowID;
    }

    /**
     * Equality uses only sessionID, matching hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MiviViaTunnelServer that = (MiviViaTunnelServer) o;
        return sessionID == that.sessionID;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionID);
    }
}
