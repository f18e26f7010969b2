/*
 * Tries to establish a relationship with one counterparty by connecting to each of its network
 * addresses and sending a requestRelationship packet over the first channel that becomes active.
 * Construction starts a thread that builds the packet, launches every connect with this one shared
 * handler, then polls until a valid reply completes the salutation, fraud is flagged, the deadline
 * passes or the list of pending connects empties. Netty callbacks set the flags that thread reads.
 * If direct contact does not complete, the thread restarts discovery, sends a tag-switched
 * transaction answered through ack and nak, or purges the cache.
 */
package io.miviVia.salutation;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.miviVia.MiviVia;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONException;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.AssistanceType;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.Constants;
import io.miviVia.networking.Navigator;
import io.miviVia.networking.Packet;
import io.miviVia.networking.Payload;
import io.miviVia.networking.PayloadContainer;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.networking.Transporter;
import io.miviVia.networking.MiviViaSession;
import io.miviVia.notification.Notification;
import io.miviVia.utils.Utils;
import io.miviVia.vortex.agents.Reason;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINER;
import static java.util.logging.Level.FINEST;
import static java.util.logging.Level.INFO;
import static java.util.logging.Level.WARNING;

/**
 * Sharable is needed because this one instance is passed to every client bootstrap created in run,
 * so several channels share its fields.
 */
@ChannelHandler.Sharable
final class SalutationPeerToPeerClient extends SimpleChannelInboundHandler<String> implements ReplyHandler, Runnable, MiviViaSession {
    private static final Logger LOG = Logger.getLogger(SalutationPeerToPeerClient.class.getSimpleName());
    /**
     * 500 seconds; toSeconds on SECONDS returns its argument unchanged, and the value is used as
     * the reader idle time in seconds.
     */
    private static final long TIME_TO_WAIT_FOR_REPLY = TimeUnit.SECONDS.toSeconds(500);
    private final Signet counterPartySignet;
    private final boolean stripEndpoint;
    private final EndpointID counterPartyID;
    private final boolean inviteToJoinMyFederation;
    private final ConversationID conversationID;
    /**
     * Set once by destroy so a second call does nothing and a later channel activation is refused.
     */
    private boolean destroyed = false;
    /**
     * Flips to true for the first channel that becomes active; every later channel is closed
     * instead of used.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Set by a matching requestRelationshipReply; it ends the wait loop in run and skips every
     * fallback.
     */
    private boolean complete;
    /**
     * Set on a rejection marker, a rejected or unexpected reply, or a JSON error; it ends the wait
     * loop and turns the non-stripped fallback into a cache purge.
     */
    private boolean fraudDetected;
    /**
     * Pending connection attempts; a failed connect removes its own future, so an empty list tells
     * run that no address is left to wait on.
     */
    private final CopyOnWriteArrayList<ChannelFuture> futures = new CopyOnWriteArrayList<>();
    /**
     * Built in run before any connect is started, so channelActive and the tag-switched fallback
     * both find it set.
     */
    private Packet packet;
    private final long sessionID;
    private ChannelHandlerContext myContext;
    private InetAddress localInetAddress;
    private InetAddress remoteInetAddress;


    /**
     * Create a client to connect to a peer.
     *
     * @param signet                  of peer to connect to
     * @param stripEndpoint          whether my endpoint is stripped before it is sent
     * @param inviteToJoinMyFederation flag to request the counterparty to join my Federation
     * @param conversationID          uniquely identifies this request between endpoints
     */
    SalutationPeerToPeerClient(Signet signet, boolean stripEndpoint, boolean inviteToJoinMyFederation,
                               ConversationID conversationID) {
        counterPartySignet = signet;
        counterPartyID = signet.getEndpointID();
        this.stripEndpoint = stripEndpoint;
        this.inviteToJoinMyFederation = inviteToJoinMyFederation;
        this.conversationID = conversationID;
        sessionID = Utils.getSessionID();
        // Called last so every final field is assigned before the thread that reads them starts;
        // constructing the client therefore begins the salutation.
        init();
    }

    private void init() {
        new Thread(this, "Salutation client").start();
    }

    @Override
    public void run() {
        // strip(stripEndpoint) decides whether my own endpoint is sent in stripped form; the same
        // endpoint supplies the packet's source ID.
        Endpoint myEndpoint = EndpointFactory.getMyEndpoint().strip(stripEndpoint);
        Payload payload = Payload.requestRelationship(myEndpoint, inviteToJoinMyFederation, conversationID);
        packet = new Packet(myEndpoint.getEndpointID(), counterPartySignet, payload);
        // Direct connections are tried only when peer to peer is enabled or the endpoint is
        // stripped; otherwise complete stays false and control goes straight to the fallback
        // below.
        if (SalutationManager.getInstance().isPeerToPeerEnabled() || stripEndpoint) {
            //peer to peer connections are generally configured with all addresses: IPV4, IPV6 and site local.
            LinkedList<InetAddress> networkAddresses = counterPartySignet.getNetworkAddresses();
            //Here we do some simple discrimination depending on the type of endpoint we are talking about
            boolean rejectSiteLocal = false;
            // Only human and thing endpoints reject site local addresses, and only when stripped;
            // that case has no break but falls into default, which just breaks.
            switch (MiviVia.getEndpointType()) {
                case human:
                case thing:
                    //Human and thing endpoints skip site local addresses when the endpoint is stripped
                    rejectSiteLocal = stripEndpoint;
                default:
                    break;
            }
            //Here Navigator can filter out addresses this device has previously deemed impossible to connect to
            List<InetAddress> trimmed = Navigator.getInstance().trimAddresses(counterPartyID, networkAddresses, rejectSiteLocal);
            // The returned list is only logged; the connects below iterate networkAddresses, and
            // when it is empty no attempt is made.
            if (!trimmed.isEmpty()) {
                log(FINER, "Navigator trimmed the following address from the connection attempt {0}", trimmed);
            }
            if (networkAddresses.isEmpty()) {
                log(FINER, "Navigator could not find any IP Addresses to use");
            } else {
                int basePort = counterPartySignet.getBasePort();
                networkAddresses.forEach((inetAddress) -> {
                    //Black hole addresses are already trimmed, now Navigator can customize port depending on address type
                    Bootstrap client = Transporter.getInstance().createClient(this);
                    // IPv4 and IPv6 addresses get different salutation ports, each derived by
                    // Navigator from the signet's base port.
                    int salutationPort = (inetAddress instanceof Inet4Address) ? Navigator.getInstance().getSalutationIPV4Port(basePort) : Navigator.getInstance().getSalutationIPV6Port(basePort);
                    ChannelFuture channelFuture = client.connect(inetAddress, salutationPort);
                    futures.add(channelFuture);
                    // On failure the future is dropped from the list; for example, with three
                    // addresses of which two fail, the loop below keeps waiting on the third, and
                    // once all three fail it stops early.
                    channelFuture.addListener(connectFuture -> {
                        if (connectFuture.isSuccess()) {
                            log(FINER, "Salutation client connected to {0}:{1}", new Object[]{inetAddress, salutationPort});
                        } else {
                            log(FINE, "Salutation client failed to connect to {0}:{1}", new Object[]{inetAddress, salutationPort});
                            futures.remove(channelFuture);
                        }
                    });
                });
                // Absolute deadline in the same millisecond clock the loop checks.
                long connectionTimeout = MiviVia.getSystemCurrentTimeMillis() + Constants.TIME_TO_WAIT_FOR_SALUTATION_TO_COMPLETE;
                // Polls every 50 ms; an interrupt is swallowed so only the loop's own conditions
                // end the wait.
                while ((!complete) && (MiviVia.getSystemCurrentTimeMillis() < connectionTimeout) &&
                        (!fraudDetected) && (!futures.isEmpty())) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(50);
                    } catch (InterruptedException e) {//ignore
                    }
                }
            }
        }

        // Reached both after the wait loop and when no direct attempt was made.
        if (!complete) {
            log(FINER, "Navigator: peer to peer salutation to {0} did not complete", counterPartyID);
            // A stripped salutation never tunnels; it only restarts replicator discovery.
            if (stripEndpoint) {
                Transporter.getInstance().conditionallyStartDiscovery();
                log(FINER, "Restarted replicator discovery");
            } else {
                if (!fraudDetected) {
                    // Passing this as the reply handler routes the outcome to ack or nak below.
                    log(FINER, "Tag switching salutation request");
                    //The tag switched version of salutation always includes the endpoint for the caller
                    Transporter.getInstance().sendTagSwitchedTransaction(packet, payload.getTransactionID(), this);
                } else {
                    // Fraud blocks the tunnel and purges the counterparty from the salutation
                    // cache instead.
                    log(FINE, "Guardian detected potential fraud while attempting to connect to {0}", counterPartyID);
                    SalutationManager.getInstance().purgeCache(counterPartyID);
                }
            }
        }
    }

    /**
     * Sends the counterparty's signet, as a one-element list with the invite flag, to my own
     * federation; stripped salutations skip this.
     */
    private void distributeToFederation() {
        if (!stripEndpoint) {//Without a stripped endpoint, attempt to link with a Federation
            Transporter.getInstance().sendToFederation(EndpointFactory.getMyFederationID(), Payload.putSignets(Collections.singletonList(counterPartySignet), inviteToJoinMyFederation));
        }
    }

    /**
     * Answers the tag-switched transaction: a rejection is reported to the manager with the
     * signet's federation ID and the reason, otherwise the returned endpoint is stored and shared
     * with the federation.
     */
    @Override
    public void ack(Payload payload) {
        log(FINER, "Got ACK to request for relationship via tunnel");
        if (payload.isRejectSalutation()) {
            LOG.log(INFO, "Salutation rejected from {0}, reason {1}", new Object[]{counterPartyID, payload.getReason()});
            SalutationManager.getInstance().handleNotifySalutationRejected(counterPartySignet != null ? counterPartySignet.getFederationID() : null, counterPartyID, payload.getReason());
        } else {
            Endpoint counterParty = payload.getEndpoint();
            EndpointFactory.handlePutEndpoint(counterParty);
            LOG.log(FINE, "Now associated with {0}", counterParty.getEndpointID());
            distributeToFederation();
        }
    }

    /**
     * Called when the tag-switched transaction fails; hands the work to the replicator with an
     * assistance request carrying both endpoint IDs, the current time and the conversation ID.
     */
    @Override
    public void nak() {
        log(FINER, "Got NAK to request for relationship via tunnel");
        //In failure mode, ask the replicator to attempt the salutation. Basically, divide up the work.
        //Some peers might be reachable by peer to peer easier than others.
        Payload assistRequest = Payload.assistRequest(
                AssistanceType.salutation,
                EndpointFactory.getMyEndpointID(),
                counterPartyID,
                MiviVia.getSystemCurrentTimeMillis(),
                conversationID);
        EndpointID replicatorID = Transporter.getInstance().getReplicatorEndpointID();
        if (replicatorID != null) {
            // The replicator has 5000 ms to answer; a false reply, a timeout or a failed send each
            // purge the counterparty from the salutation cache.
            if (Transporter.getInstance().sendRequest(replicatorID, assistRequest, TimeUnit.SECONDS.toMillis(5), new ReplyHandler() {
                        @Override
                        public void ack(Payload payload) {
                            if (payload.getBooleanValue()) {
                                log(FINE, "Asked for salutation assist");
                            } else {
                                log(FINE, "Unable to ask for salutation assist, status = false");
                                SalutationManager.getInstance().purgeCache(counterPartyID);
                            }
                        }

                        @Override
                        public void nak() {
                            log(FINE, "Unable to ask for salutation assist, timeout");
                            SalutationManager.getInstance().purgeCache(counterPartyID);
                        }
                    }
            )) {
                log(FINE, "Asking for salutation assistance");
            } else {
                log(FINE, "Unable to ask for salutation assistance, send request failed");
                SalutationManager.getInstance().purgeCache(counterPartyID);
            }
        } else {
            // Without a replicator nothing is purged; the failure is only logged.
            log(FINE, "Unable to ask for salutation assistance, no replicator");
        }
    }


    /**
     * Every entry is prefixed with this session ID and the counterparty ID so interleaved sessions
     * can be told apart.
     */
    private void log(Level logLevel, String message) {
        LOG.log(logLevel, "{0} Salutation client-{1} {2} ", new Object[]{sessionID, counterPartyID, message});
    }

    private void log(Level logLevel, String pattern, Object arg1) {
        // Formatting is skipped when the level is disabled, so FINER and FINEST messages cost
        // nothing when those levels are off.
        if (LOG.isLoggable(logLevel)) {
            log(logLevel, MessageFormat.format(pattern, arg1));
        }
    }

    private void log(Level logLevel, String pattern, Object[] args) {
        if (LOG.isLoggable(logLevel)) {
            log(logLevel, MessageFormat.format(pattern, args));
        }
    }

    /**
     * Only the exception's string form is kept, and only at FINEST.
     */
    private void log(Throwable ex) {
        if (LOG.isLoggable(FINEST)) {
            log(FINEST, MessageFormat.format("{0} {1}", "JSON error trying to process requestRelationshipReply", ex));
        }
    }

    @Override
    public long getSessionID() {
        return sessionID;
    }

    @Override
    public ConnectionType getConnectionType() {
        return ConnectionType.client;
    }

    @Override
    public void destroy() {
        // Idempotent; dropping the context makes write a no-op and isConnected false, and every
        // pending channel is closed.
        if (!destroyed) {
            destroyed = true;
            myContext = null;
            futures.forEach(channelFuture -> channelFuture.channel().close());
            futures.clear();
            log(FINE, "Destroyed");
        }
    }

    @Override
    public void write(String text) {
        // Before a channel is accepted, or after destroy, the text is dropped; the void promise
        // means no completion is tracked for the write.
        if (myContext != null) {
            myContext.writeAndFlush(text, myContext.voidPromise());
        }
    }

    @Override
    public void write(Packet packet) {
        write(packet.toString());
    }

    @Override
    public boolean isConnected() {
        // True only after a channel has been accepted in channelActive and while it is still
        // active.
        if (myContext != null) {
            return myContext.channel().isActive();
        } else {
            return false;
        }
    }

    @Override
    public EndpointID getCounterPartyID() {
        return counterPartyID;
    }

    @Override
    public InetAddress getLocalInetAddress() {
        return localInetAddress;
    }

    @Override
    public InetAddress getRemoteInetAddress() {
        return remoteInetAddress;
    }

    private void setResponseTime(ChannelHandlerContext ctx) {
        // Added first in the pipeline; after TIME_TO_WAIT_FOR_REPLY seconds without a read it
        // fires an IdleStateEvent that userEventTriggered turns into a close.
        ctx.channel().pipeline().addFirst("responseTime", new IdleStateHandler(TIME_TO_WAIT_FOR_REPLY, 0, 0, TimeUnit.SECONDS));
    }


    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // compareAndSet lets exactly one channel through even when several connect at once;
        // destroyed is checked after it, so a destroyed client still takes the flag and then
        // closes the channel.
        if (connected.compareAndSet(false, true) && !destroyed) {
            myContext = ctx;
            // Addresses of the accepted channel are kept for getLocalInetAddress and
            // getRemoteInetAddress.
            localInetAddress = ((InetSocketAddress) ctx.channel().localAddress()).getAddress();
            remoteInetAddress = ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress();
            //Start by sending my requestRelationship packet
            write(packet.toString());
            // The idle timer starts only after the request is written, so it measures the wait for
            // a reply.
            setResponseTime(ctx);
            log(FINE, "Sent requestRelationship via {0}", ctx.channel().remoteAddress());
        } else {//already connected
            // Later channels are closed so only one conversation with the counterparty runs.
            futures.remove(ctx.close());
            log(FINER, "Navigator abandon connection via {0}, already connected", ctx.channel().remoteAddress());
        }
    }


    /**
     * Each response is either a one-character status marker or a JSON packet; whatever arrives,
     * the finally block closes the channel, so one response is handled per connection.
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, String msg) {
        log(FINER, "Processing salutation response");
        try {
            switch (msg) {
                // A plus or minus means the counterparty abandoned the connection, with reason
                // invalidEmail or outcast; both raise a system notification, report the rejection
                // and set fraudDetected.
                case "+":
                    fraudDetected = true;
                    MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(), Notification.sentinelAbandonedConnection(Reason.invalidEmail));
                    SalutationManager.getInstance().handleNotifySalutationRejected(counterPartySignet != null ? counterPartySignet.getFederationID() : null, counterPartyID, Reason.invalidEmail);
                    return;
                case "-":
                    fraudDetected = true;
                    MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(), Notification.sentinelAbandonedConnection(Reason.outcast));
                    SalutationManager.getInstance().handleNotifySalutationRejected(counterPartySignet != null ? counterPartySignet.getFederationID() : null, counterPartyID, Reason.outcast);
                    return;
                // An asterisk means the wrong endpoint answered at this address; the address is
                // recorded through Navigator as a zombie for this counterparty, and the rejection
                // is reported only when a remote address is known.
                case "*":
                    SocketAddress socketAddress = ctx.channel().remoteAddress();
                    if (socketAddress != null) {
                        InetAddress inetAddress = ((InetSocketAddress) socketAddress).getAddress();
                        Navigator.getInstance().recordZombie(counterPartyID, inetAddress);
                        SalutationManager.getInstance().handleNotifySalutationRejected(counterPartySignet != null ? counterPartySignet.getFederationID() : null, counterPartyID, Reason.zombie);
                    }
                    log(WARNING, "Sentinel detected possible Zombie: Wrong endpoint at IP address {0}", ctx.channel().remoteAddress());
                    return;
            }
            //Not a status marker, so expect JSON
            Transporter.getInstance().getExecutorService().submit(() -> {
                // Parsing runs on the transporter's executor rather than the channel's event loop,
                // so it can finish after the channel has been closed.
                Packet replyPacket = Packet.fromJSON(new JSONObject(msg));
                PayloadContainer payloadContainer = replyPacket.getPayloadContainer();
                if (payloadContainer != null) {
                    Payload replyPayload = payloadContainer.payload;
                    // Only requestRelationshipReply is accepted; any other command counts as
                    // fraud.
                    if (Payload.Command.requestRelationshipReply.equals(replyPayload.getCommand())) {
                        //If the receiver already has a relationship with the transmitter of this command, it should reject a second
                        //or subsequent salutation.
                        if (replyPayload.isRejectSalutation()) {
                            // A rejection sets fraudDetected, which stops the wait in run and
                            // blocks the tag-switched fallback.
                            fraudDetected = true;
                            SalutationManager.getInstance().handleNotifySalutationRejected(counterPartySignet != null ? counterPartySignet.getFederationID() : null, counterPartyID, replyPayload.getReason());
                        } else {
                            Endpoint counterParty = replyPayload.getEndpoint();
                            // The replying endpoint must be the one this client was created for; a
                            // mismatch sets neither flag, so run keeps waiting and, once the wait
                            // ends, tunnels.
                            if (counterParty.getEndpointID().equals(counterPartyID)) {
                                log(FINE, "Got requestRelationshipReply");
                                EndpointFactory.handlePutEndpoint(counterParty);
                                // Setting complete lets the wait loop in run stop and skip every
                                // fallback.
                                complete = true;
                                distributeToFederation();
                            } else {
                                log(WARNING, "Sentinel detected wrong counterPartyID {0}, might be able to tunnel", counterParty.getEndpointID());
                            }
                        }
                    } else {
                        log(WARNING, "Sentinel detected unexpected salutation command: {0}", replyPayload.getCommand());
                        fraudDetected = true;
                    }
                } else {
                    // A packet with no payload container counts as fraud.
                    fraudDetected = true;
                    log(WARNING, "Guardian was unable to extract payloadContainer form packet");
                }
            });
        } catch (JSONException ex) {
            log(ex);
            fraudDetected = true;
        } finally {
            futures.remove(ctx.close());
        }
    }


    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        log(FINEST, "Channel inactive");
        // Closing here covers a peer that drops the connection before replying.
        futures.remove(ctx.close());
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        // Only the idle event from setResponseTime is handled; other user events are ignored.
        if (evt instanceof IdleStateEvent) {
            log(FINER, "Timed out waiting to complete salutation");
            futures.remove(ctx.close());
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log(WARNING, "Fault detected", cause);
        futures.remove(ctx.close());
    }

    /**
     * Two clients are equal when they share a session ID; hashCode uses the same field, keeping
     * the pair consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SalutationPeerToPeerClient that = (SalutationPeerToPeerClient) o;
        return sessionID == that.sessionID;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionID);
    }
}
