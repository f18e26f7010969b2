/*
 * Opens the client end of a tunnel to a counterparty through the core network instead of a direct
 * socket. The constructor at once sends a tag-switched connect transaction carrying the local
 * database version container and this session's flow ID. The reply handler routes
 * clientTunnelConnected on a positive ack; a refusal, a nak or any missing prerequisite calls
 * destroy, which routes clientTunnelFailed once. Later packets are sent stamped with the same flow
 * ID.
 */
package io.miviVia.networking;

import io.miviVia.MiviViaException;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.Signet;
import io.miviVia.utils.Utils;
import io.miviVia.vortex.agents.AutonomicSynchronizer;
import io.miviVia.vortex.agents.DatabaseVersionContainer;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MiviViaTunnelClient implements MiviViaSession {

    private static final Logger LOG = Logger.getLogger(MiviViaTunnelClient.class.getSimpleName());
    private static final EndpointID MY_ENDPOINT_ID = EndpointFactory.getMyEndpointID();

    /**
     * Fixed at construction; if it is null, init destroys the session at once.
     */
    private final EndpointID counterPartyID;
    private boolean destroyed = false;
    private boolean keepRunning = true;
    private final long sessionID;
    /**
     * Refers to this session so the anonymous ReplyHandler can pass the session itself, not the
     * handler, to FibEntryEvent.
     */
    private final MiviViaTunnelClient instance;
    /**
     * Created per session and stamped on the connect packet and every later packet, so all of the
     * tunnel's traffic shares one flow.
     */
    private final FlowID flowID = new FlowID();

    /**
     * Fields are assigned before init runs, since init and its reply handler read counterPartyID
     * and the flow ID; construction itself starts the connection.
     */
    public MiviViaTunnelClient(EndpointID counterPartyID) {
        this.instance = this;
        this.counterPartyID = counterPartyID;
        sessionID = Utils.getSessionID();
        init();
    }

    /**
     * Needs a known counterparty endpoint with a signet, because the connect packet is built with
     * that signet; each missing piece is logged and destroys the session.
     */
    private void init() {

        if (counterPartyID != null) {
            Endpoint counterParty = EndpointFactory.getEndpoint(counterPartyID);
            if (counterParty != null) {
                Signet counterPartySignet = counterParty.getSignet();
                if (counterPartySignet != null) {
                    log(Level.FINE, "Sending tunnel connect command");
                    // The counterparty's database version container goes into the connect payload,
                    // so the far end receives it with the connection request.
                    DatabaseVersionContainer databaseVersionContainer = AutonomicSynchronizer.getInstance()
                            .getDatabaseVersionContainer(counterPartyID);
                    Payload connectPayload = Payload.connect(databaseVersionContainer, true);
                    Packet packet = new Packet(MY_ENDPOINT_ID,
                            counterPartyID,
                            flowID,
                            counterPartySignet,
                            connectPayload.toString());
                    // Sent as a transaction keyed by the payload's transaction ID, so the matching
                    // reply reaches this handler.
                    Transporter.getInstance().sendTagSwitchedTransaction(packet,
                            connectPayload.getTransactionID(),
                            new ReplyHandler() {
                                @Override
                                public void ack(Payload ack) {
                                    // A reply whose boolean value is false means the destination
                                    // refused the connection.
                                    if (ack.getBooleanValue()) {
                                        Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.clientTunnelConnected(counterPartyID, instance));
                                    } else {
                                        log(Level.INFO, "Attempt to connect to destination rejected");
                                        destroy();
                                    }
                                }

                                @Override
                                public void nak() {
                                    log(Level.INFO, "Unable to tag switch connect to destination");
                                    destroy();
                                }
                            });
                } else {
                    if (keepRunning){
                        log(Level.WARNING, "Unable to start tunnel, no signet for destination");
                        destroy();
                    }
                }
            } else {
                log(Level.WARNING, "No endpoint found");
                destroy();
            }
        } else {
            log(Level.WARNING, "Counter party is null");
            destroy();
        }
    }

    /**
     * Unlike the other overloads, this one does not check isLoggable; the logger drops the record
     * itself when the level is off.
     */
    private void log(Level level, String message) {
        LOG.log(level, "clientTunnel-{0} {1} ", new Object[]{counterPartyID, message});
    }

    private void log(Level level, String message, Object param1) {
        if (LOG.isLoggable(level)) {
            log(level, MessageFormat.format(message, param1));
        }
    }

    private void log(Level level, String message, Object[] params) {
        if (LOG.isLoggable(level)) {
            log(level, MessageFormat.format(message, params));
        }
    }

    private void log(Level level, String message, Throwable thrown) {
        if (LOG.isLoggable(level)) {
            log(level, MessageFormat.format(":{0} {1}", message, thrown));
        }
    }

    /**
     * Synchronized and guarded by destroyed, so clientTunnelFailed is routed only once even if the
     * reply handler and a failed write both call it.
     */
    @Override
    public synchronized void destroy() {
        if (!destroyed) {
            destroyed = true;
            keepRunning = false;
            Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.clientTunnelFailed(counterPartyID, this));
        }
    }

    @Override
    public ConnectionType getConnectionType() {
        return ConnectionType.clientTunnel;
    }

    @Override
    public long getSessionID() {
        return sessionID;
    }

    /**
     * Overwrites any flow ID on the packet with this session's, then tag-switches it; a failed
     * send destroys the session.
     */
    @Override
    public void write(Packet packet) {
        packet.setFlowID(flowID);
        if (! Transporter.getInstance().sendViaTagSwitch(packet, this)) {
            log(Level.WARNING, "Failed to tag switch packet");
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

    @Override
    public boolean isConnected() {
        // Reports the transporter's view of the counterparty and does not consult destroyed.
        return Transporter.getInstance().isConnected(counterPartyID);
    }

    @Override
    public EndpointID getCounterPartyID() {
        return counterPartyID;
    }

    /**
     * A tunnel has no socket, so both addresses are null.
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MiviViaTunnelClient that = (MiviViaTunnelClient) o;
        return sessionID == that.sessionID;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionID);
    }
}
