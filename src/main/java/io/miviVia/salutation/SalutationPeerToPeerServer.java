/*
 * Handles one inbound salutation connection on the server side, both as a Netty string handler and
 * as a MiviViaSession. channelActive records the addresses and starts a read-idle timer. Each
 * decoded message is then parsed as a Packet on the Transporter executor and checked for
 * destination, command and counterparty, after which it is answered, handed to SalutationManager
 * or rejected. Any write ends the session once flushed, and timeouts, channel loss, faults and bad
 * input all go through destroy. sourceID is set only on the non-federating, non-outcast path, so
 * logs and cleanup may see it as null.
 */
package io.miviVia.salutation;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateHandler;
import io.miviVia.MiviVia;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointState;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONException;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.Constants;
import io.miviVia.networking.Packet;
import io.miviVia.networking.Payload;
import io.miviVia.networking.PayloadContainer;
import io.miviVia.networking.Transporter;
import io.miviVia.networking.MiviViaSession;
import io.miviVia.notification.Notification;
import io.miviVia.utils.Utils;
import io.miviVia.vortex.agents.ConnectionAgent;
import io.miviVia.vortex.agents.Reason;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used when a node receives an external connection attempt.
 */
public class SalutationPeerToPeerServer extends SimpleChannelInboundHandler<String> implements MiviViaSession {

    public static final Logger LOG = Logger.getLogger(SalutationPeerToPeerServer.class.getSimpleName());
    /**
     * The local endpoint ID is read once when the class loads, and incoming packets whose
     * destination differs from it are answered as zombies.
     */
    private static final EndpointID MY_ENDPOINT_ID = EndpointFactory.getMyEndpointID();

    /**
     * Obtained from Utils.getSessionID per instance; it alone defines equals and hashCode and
     * starts every log line.
     */
    private final long sessionID;
    /**
     * Makes repeated destroy calls no-ops once the first one has set it.
     */
    private boolean destroyed = false;
    /**
     * Set in channelActive and cleared by destroy; write and isConnected treat null as having no
     * live channel.
     */
    private ChannelHandlerContext myContext;
    /**
     * Assigned only when a non-federating request passes the outcast check and stays null
     * otherwise, including when destroy passes it to SalutationManager.
     */
    private EndpointID sourceID;
    private InetAddress localInetAddress;
    private InetAddress remoteInetAddress;

    //<editor-fold defaultstate="collapsed" desc="logging methods">
    private void log(Level level, String message) {
        // The level is checked first so that no formatting work is done when the level is off, and
        // the source ID joins the prefix once it is known.
        if (LOG.isLoggable(level)) {
            if (sourceID != null) {
                LOG.log(level, "{0} Salutation server-{1} {2} ", new Object[]{sessionID, sourceID, message});
            } else {
                LOG.log(level, "{0} Salutation server {1} ", new Object[]{sessionID, message});
            }
        }
    }

    private void log(Level level, String message, Object param) {
        if (LOG.isLoggable(level)) {
            // Formats the message with MessageFormat and then reuses the base overload so the
            // session prefix is still added.
            log(level, MessageFormat.format(message, param));
        }
    }

    private void log(Level level, String message, Object[] params) {
        if (LOG.isLoggable(level)) {
            log(level, MessageFormat.format(message, params));
        }

    }

    private void log(Level level, String message, Throwable thrown) {
        if (LOG.isLoggable(level)) {
            // The throwable is rendered through its toString after a leading colon, so no stack
            // trace is logged.
            log(level, MessageFormat.format(":{0} {1}", message, thrown));
        }
    }
    //</editor-fold>

    public SalutationPeerToPeerServer() {
        this.sessionID = Utils.getSessionID();
    }

    @Override
    public long getSessionID() {
        return sessionID;
    }

    @Override
    public ConnectionType getConnectionType() {
        return ConnectionType.server;
    }

    @Override
    public InetAddress getLocalInetAddress() {
        return this.localInetAddress;
    }

    @Override
    public InetAddress getRemoteInetAddress() {
        return this.remoteInetAddress;
    }

    @Override
    public void destroy() {
        // The flag is set before closing, so the channelInactive that follows close and calls
        // destroy again does nothing.
        if (!(this.destroyed)) {
            this.destroyed = true;
            if (this.myContext != null) {
                this.myContext.close();
            }
            this.myContext = null;
            // Removal is keyed by sourceID, which is still null if the session ends before a
            // non-federating request was accepted.
            SalutationManager.getInstance().removeServerConnection(this.sourceID);
        }
    }

    @Override
    public void write(String text) {
        if (this.myContext != null) {
            log(Level.FINER, "Sending reply");
            // The listener runs when the flush completes, whether it succeeds or not, and then
            // ends the session, so a reply is the last thing a session does.
            ChannelFuture cf = this.myContext.writeAndFlush(text);
            cf.addListener((ChannelFuture channelFuture) -> {
                log(Level.FINER, "Completed salutation with {0}", this.sourceID);
                destroy();
            });
        } else {
            log(Level.WARNING, "Attempt to send with no context");
        }
    }

    @Override
    public void write(Packet packet) {
        write(packet.toString());
    }

    @Override
    public boolean isConnected() {
        // Returns false after destroy, because destroy nulls the context.
        if (this.myContext != null) {
            return this.myContext.channel().isActive();
        }
        return false;
    }

    @Override
    public EndpointID getCounterPartyID() {
        // Always null, whatever sourceID has been recorded.
        return null;
    }

    private void setTimeToWaitForRequest(ChannelHandlerContext ctx) {
        // Sets a read-idle timeout only, in seconds: if no request arrives within
        // TIME_TO_WAIT_TO_RECEIVE_CONNECT_COMMAND seconds, Netty fires an idle event that
        // userEventTriggered turns into destroy. The timer is added first so
        // setTimeToWaitForAccept can remove it with removeFirst.
        ctx.channel().pipeline().addFirst("timeToWaitForRequest",
                new IdleStateHandler(Constants.TIME_TO_WAIT_TO_RECEIVE_CONNECT_COMMAND, 0, 0, TimeUnit.SECONDS));
    }

    private void setTimeToWaitForAccept(ChannelHandlerContext ctx) {
        // Assumes the first pipeline handler is still the request timer added by
        // setTimeToWaitForRequest; removing it stops the read timeout before the accept timer
        // starts.
        ctx.channel().pipeline().removeFirst();

        // Sets a write-idle timeout only, in milliseconds: the session ends if nothing is written
        // within TIME_TO_WAIT_FOR_SALUTATION_TO_COMPLETE ms.
        ctx.channel().pipeline().addFirst("timeToWaitForAccept",
                new IdleStateHandler(0, Constants.TIME_TO_WAIT_FOR_SALUTATION_TO_COMPLETE, 0, TimeUnit.MILLISECONDS));
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        this.myContext = ctx;
        // Both addresses are cast to InetSocketAddress, and only their IP parts are kept, without
        // ports.
        this.localInetAddress = ((InetSocketAddress) ctx.channel().localAddress()).getAddress();
        this.remoteInetAddress = ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress();
        setTimeToWaitForRequest(ctx);
        log(Level.FINER, "session started from {0}", ctx.channel().remoteAddress());

    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        log(Level.FINEST, "channel inactive");
        destroy();

    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, String message) {
        // Parsing and all decisions run on the Transporter executor rather than the channel's
        // event loop, so ctx is used from another thread and every reply goes through write.
        Transporter.getInstance().getExecutorService().submit(() -> {
            try {
                // Malformed JSON throws JSONException, which is caught below and ends the session
                // without a reply.
                Packet packet = Packet.fromJSON(new JSONObject(message));

                PayloadContainer payloadContainer = packet.getPayloadContainer();
                if (payloadContainer == null) {
                    log(Level.WARNING, "Guardian was unable to extract payload container");
                    destroy();
                    return;
                }

                // A packet addressed to another endpoint gets a one-line "*" reply, which closes
                // the session after the flush, and a zombie rejection; no relationship state
                // changes.
                if (!MY_ENDPOINT_ID.equals(packet.getDestinationID())) {
                    write("*\n");
                    log(Level.WARNING, "Sentinel detected possible zombie salutation from {0}", packet.getSourceID());
                    SalutationManager.getInstance().handleNotifySalutationRejected(null, packet.getSourceID(), Reason.zombie);
                    return;
                }

                Payload payload = payloadContainer.payload;
                Payload.Command command = payload.getCommand();
                log(Level.FINEST, "Extracted payload with command {0}", command);

                // Only requestRelationship is handled; any other command destroys the session
                // without a reply.
                if (Payload.Command.requestRelationship.equals(command)) {
                    Endpoint counterParty = payload.getEndpoint();

                    // An invalid email gets a "+" reply and a rejection, and any existing
                    // relationship with that federation is revoked.
                    if (!counterParty.isEmailValid()) {
                        write("+\n");
                        log(Level.WARNING, "Sentinel detected fraudulent salutation from {0}, invalid email address detected", packet.getSourceID());
                        SalutationManager.getInstance().handleNotifySalutationRejected(null, packet.getSourceID(), Reason.invalidEmail);

                        FederationID counterPartyFederationID = counterParty.getFederationID();
                        if (EndpointFactory.doIHaveARelationshipWith(counterPartyFederationID)) {
                            SalutationManager.getInstance().revokeRelationship(counterPartyFederationID, false);
                        }
                        return;
                    }

                    // From here the read timer is replaced by the write timer, even in branches
                    // that reject later on.
                    setTimeToWaitForAccept(ctx);
                    FederationID counterPartyFederationID = counterParty.getFederationID();
                    boolean federating = payload.getBooleanValue();
                    ConversationID conversationID = payload.getConversationID();

                    // Federation requests are refused without a written reply when this node is
                    // not discoverable; otherwise SalutationManager takes over with this session
                    // and a null conversation ID.
                    if (federating) {
                        if (!ConnectionAgent.getInstance().isDiscoverable()) { //Check if my environment is discoverable
                            MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(),
                                    Notification.vortexRejectedFederation(counterPartyFederationID, Reason.discoveryNotEnabled));
                            SalutationManager.getInstance().handleNotifySalutationRejected(counterPartyFederationID, packet.getSourceID(), Reason.discoveryNotEnabled);
                            destroy();
                            return;
                        }
                        log(Level.FINE, "{0} would like to federate with this device", packet.getSourceID());
                        SalutationManager.getInstance().handleRequestRelationship(this, counterParty, true, null);
                        return;
                    }

                    log(Level.FINER, "Request is from {0}:{1}", new Object[]{counterPartyFederationID, counterParty.getEndpointID()});
                    // Outcast federations get a "-" reply and a rejection; all others proceed
                    // according to their relationship state.
                    if (!EndpointFactory.isOutcast(counterPartyFederationID)) {
                        log(Level.FINEST, "{0} is not an outcast", counterPartyFederationID);
                        Endpoint primaryEndpoint = EndpointFactory.getPrimaryEndpoint(counterPartyFederationID);
                        this.sourceID = packet.getSourceID();
                        // An existing relationship means a primary endpoint exists and is in the
                        // normal state; anything else, including a null primary, goes to the
                        // new-relationship path.
                        if ((primaryEndpoint != null) && EndpointState.normal.equals(primaryEndpoint.getEndpointState())) {
                            Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
                            // When the request carries this node's own endpoint ID, nothing is
                            // written, so the session stays open until the accept timer ends it.
                            if (!counterParty.getEndpointID().equals(myEndpoint.getEndpointID())) {  //Check to be sure I am not trying to federate with myself
                                // On replicator or MCP nodes, the counterparty endpoint is
                                // recycled through Transporter before it is stored.
                                if (myEndpoint.isReplicator() || myEndpoint.isMCP()) {
                                    Transporter.getInstance().recycleEndpoint(counterParty);
                                }
                                Endpoint oldEndpoint = EndpointFactory.getEndpoint(counterParty.getEndpointID());
                                // A stored endpoint in a non-normal state is left as it is; a
                                // missing or normal one is replaced through handlePutEndpoint.
                                if ((oldEndpoint != null) && !oldEndpoint.isNormal()) {
                                    log(Level.INFO, "Not putting endpoint, oldEndpoint = {0}, state = {1}", new Object[]{oldEndpoint, oldEndpoint.getEndpointState().name()});
                                } else {
                                    EndpointFactory.handlePutEndpoint(counterParty);
                                }
                                log(Level.FINER, "Vortex detected existing relationship with {0}", counterPartyFederationID);
                                Payload replyPayload = Payload.requestRelationshipReply(myEndpoint);
                                // The reply is addressed to the counterparty's signet, and write
                                // closes the session once it is flushed; the conversation update
                                // and notification below run right after the write is queued.
                                write(new Packet(myEndpoint.getEndpointID(), counterParty.getSignet(), replyPayload).toString());
                                SalutationManager.getInstance().addCounterPartyToConversation(counterParty, conversationID);
                                MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(),
                                        Notification.vortexAcceptConnection(counterPartyFederationID, Reason.discoveredMembers));
                            }
                        } else {//No existing relationship
                            log(Level.FINER, "Detected new relationship with {0}", counterPartyFederationID);
                            // A new relationship is handed to SalutationManager together with this
                            // session, which later writes the reply.
                            SalutationManager.getInstance().handleRequestRelationship(this, counterParty, false, conversationID);
                        }
                    } else {
                        log(Level.FINE, "Sentinel rejecting requestRelationship from {0} - OUTCAST", counterPartyFederationID);
                        write("-\n");
                        SalutationManager.getInstance().handleNotifySalutationRejected(counterPartyFederationID, packet.getSourceID(), Reason.outcast);
                    }
                } else {
                    log(Level.WARNING, "Sentinel detected unexpected command: {0}", command);
                    destroy();
                }
            } catch (JSONException ex) {
                log(Level.FINEST, "JSON Error", ex);
                destroy();
            }
        });
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        // Any user event, including the idle events from either timer, ends the session; the log
        // message only differs on whether sourceID is known.
        if (this.sourceID != null) {
            log(Level.FINER, "Timeout waiting for salutation to complete for {0}", this.sourceID);
        } else {
            log(Level.FINER, "Timeout wait for salutation command");
        }
        destroy();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log(Level.WARNING, "Fault detected in session", cause);
        destroy();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SalutationPeerToPeerServer that = (SalutationPeerToPeerServer) o;
        // Identity rests on the session ID alone, which matches hashCode.
        return sessionID == that.sessionID;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionID);
    }
}
