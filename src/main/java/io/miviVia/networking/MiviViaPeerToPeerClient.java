/*
 * Opens an outbound session to one counterparty. The constructor starts a thread that resolves the
 * counterparty's signet, builds a connect packet and dials every signet address at once, with this
 * one handler shared by all the resulting channels. The first channel to become active becomes the
 * session: it records its addresses and sends the connect packet, and any later channel is closed.
 * The handshake finishes when the remote side replies with a connect command from the expected
 * source; after that, messages are queued to the host stack. Every failure path calls destroy,
 * which closes the channels, releases any peer-to-peer token and routes clientFailed to the
 * Transporter.
 */
package io.miviVia.networking;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.miviVia.MiviVia;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONException;
import io.miviVia.json.JSONObject;
import io.miviVia.notification.Notification;
import io.miviVia.utils.Utils;
import io.miviVia.vortex.agents.AutonomicSynchronizer;
import io.miviVia.vortex.agents.DatabaseVersionContainer;
import io.miviVia.vortex.agents.Reason;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Establishes connections to remote MiviVia Servers.
 */
@ChannelHandler.Sharable
final class MiviViaPeerToPeerClient extends SimpleChannelInboundHandler<String> implements MiviViaSession, Runnable {
    private static final Logger LOG=Logger.getLogger(MiviViaPeerToPeerClient.class.getSimpleName());
    /**
     * Tracks the handshake. It stays waitForConnect until channelRead0 accepts a connect reply,
     * then becomes connected, and it decides how '*', '-' and other messages are treated.
     */
    private enum State{waitForConnect, connected}
    private State state=State.waitForConnect;
    private static final EndpointID MY_ENDPOINT_ID=EndpointFactory.getMyEndpointID();
    private final FibEntry fibEntry;
    private final EndpointID counterPartyID;
    /**
     * Cleared by destroy and checked in channelRead0's catch blocks so a failing message does not
     * trigger a second teardown.
     */
    private boolean keepRunning=true;
    /**
     * Guards destroy against repeated teardown and makes later Netty callbacks close their channel
     * instead of processing it.
     */
    private boolean destroyed=false;
    /**
     * Atomic because channelActive can fire for several parallel attempts on different event-loop
     * threads; compareAndSet lets exactly one channel win, and run polls it to end its wait.
     */
    private final AtomicBoolean connected=new AtomicBoolean(false);
    /**
     * Outstanding connection attempts. It is changed from listener and handler threads while run
     * polls isEmpty and destroy iterates it, and an empty list ends run's wait early.
     */
    private final CopyOnWriteArrayList<ChannelFuture> futures =new CopyOnWriteArrayList<>();
    /**
     * Built in run before any connect is issued, written once by the winning channel, then set to
     * null.
     */
    private String connectCommandString;
    private final long sessionID;
    private ChannelHandlerContext myContext;
    private InetAddress localInetAddress;
    private InetAddress remoteInetAddress;
    /**
     * Set only after Transporter grants a token, so destroy releases a token only if one was
     * taken.
     */
    private boolean gotToken=false;

    MiviViaPeerToPeerClient(FibEntry fibEntry, EndpointID counterPartyID){
        this.fibEntry=fibEntry;
        this.counterPartyID=counterPartyID;
        sessionID=Utils.getSessionID();
        // The attempt starts on its own thread as soon as the client is constructed, so the
        // constructor returns without waiting for the network.
        init();
    }

    private void init() {
        new Thread(this, "MiviViaClient - "+counterPartyID).start();
    }

    @Override
    public long getSessionID() {
        return sessionID;
    }

    @Override
    public ConnectionType getConnectionType() {
        return ConnectionType.client;
    }

    private void log(Level level, String message){
        LOG.log(level, "{0} client-{1} {2} ", new Object[]{sessionID, counterPartyID, message});
    }

    /**
     * Formatting is skipped when the level is disabled; the base overload then prefixes the
     * session ID and counterparty ID.
     */
    private void log(Level level, String message, Object param1){
        if (LOG.isLoggable(level)) {
            log(level, MessageFormat.format(message, param1));
        }
    }

    private void log(Level level, String message, Object[] params){
        if (LOG.isLoggable(level)) {
            log(level, MessageFormat.format(message, params));
        }
    }

    /**
     * The throwable appears through its toString after the message; the stack trace is not passed
     * to the logger.
     */
    private void log(Level level, String message, Throwable thrown){
        if (LOG.isLoggable(level)){
            log(level, MessageFormat.format(":{0} {1}", message, thrown));
        }
    }

    @Override
    public void run() {
        // If the counterparty endpoint or its signet is missing, the thread destroys the session
        // before any connection is attempted.
        try {
            log(Level.FINE, "Starting peer-to-peer connection");
            Endpoint counterParty= EndpointFactory.getEndpoint(counterPartyID);
            if (counterParty==null){
                log(Level.WARNING, "Not associated with counterParty");
                destroy();
                return;
            }
            Signet signet=counterParty.getSignet();
            if (signet==null){
                log(Level.WARNING, "Guardian found no signet associated with counterParty");
                destroy();
                return;
            }
            LinkedList<InetAddress> networkAddresses=signet.getNetworkAddresses();
            // Site-local addresses are rejected only when this endpoint is human or thing and the
            // counterparty is a replicator; any other combination leaves the flag false.
            boolean rejectSiteLocal=false;
            switch(MiviVia.getEndpointType()) {
                case human:
                case thing:
                    if (counterParty.isReplicator()) {
                        rejectSiteLocal = true;
                    }
            }
            List<InetAddress> trimmed = Navigator.getInstance().trimAddresses(counterPartyID, networkAddresses, rejectSiteLocal);
            // The list Navigator returns is only logged; the dial loop below iterates
            // networkAddresses.
            if (!trimmed.isEmpty()) {
                log(Level.FINER, "Navigator trimmed the following address from the connection attempt {0}", trimmed);
            }
            // Human or thing counterparties need a peer-to-peer token, and a refusal ends the
            // session here. Their connect payload carries the local database version container,
            // while other counterparties get a connect payload built with null.
            if (counterParty.isHumanOrThing()){
                if (!Transporter.getInstance().getPeerToPeerToken(counterPartyID)){
                    log(Level.INFO, "Peer to peer limit exceeded");
                    destroy();
                    return;
                }
                gotToken=true;
                DatabaseVersionContainer databaseVersionContainer = AutonomicSynchronizer.getInstance().getDatabaseVersionContainer(counterPartyID);
                connectCommandString=new Packet(MY_ENDPOINT_ID, counterPartyID, signet, Payload.connect(databaseVersionContainer, false).toString()).toString();
            }else {
                connectCommandString = new Packet(MY_ENDPOINT_ID, counterPartyID, signet, Payload.connect(null, false).toString()).toString();
            }
            int basePort =counterParty.getBasePort();
            // One bootstrap per address, each wired to this same handler, which is why the class
            // is Sharable. The port comes from the counterparty's base port and depends on the
            // address family: IPv4 or IPv6.
            networkAddresses.forEach((inetAddress)->{
                Bootstrap client= Transporter.getInstance().createClient(this);
                int miviViaPort;
                if (inetAddress instanceof Inet4Address){
                    miviViaPort= Navigator.getInstance().getMiviViaIPV4Port(basePort);
                }else{
                    miviViaPort= Navigator.getInstance().getMiviViaIPV6Port(basePort);
                }
                log(Level.FINEST, "Navigator starting peer to peer connection via {0}:{1}", new Object[]{inetAddress, miviViaPort});
                ChannelFuture channelFuture=client.connect(inetAddress, miviViaPort);
                log(Level.FINEST, "Mapping remoteAddress {0} to channel {1}", new Object[]{inetAddress, channelFuture.channel().toString()});
                futures.add(channelFuture);
                // A failed attempt drops out of futures so that, once every address has failed,
                // the wait loop below ends without waiting for the timeout.
                channelFuture.addListener((future) -> {
                    if (future.isSuccess()){
                        LOG.log(Level.FINE, "Connected to {0}:{1}", new Object[]{inetAddress, miviViaPort});
                    }else{
                        LOG.log(Level.FINER, "Client failed to connect to {0}:{1}", new Object[]{inetAddress, miviViaPort});
                        futures.remove(channelFuture);
                    }
                });
            });
            //wait until one of the futures succeeds
            long connectionTimeout=MiviVia.getSystemCurrentTimeMillis()+Constants.TIME_TO_WAIT_FOR_PEER_TO_PEER_CONNECTION;
            // Polls every 50 ms. connected flips on channelActive, before the remote connect
            // reply, so leaving this loop does not mean the handshake is complete.
            while(!connected.get()
                    && MiviVia.getSystemCurrentTimeMillis()<connectionTimeout
                    && !futures.isEmpty()){
                TimeUnit.MILLISECONDS.sleep(50);
            }
            // On success the thread simply ends and the session lives on through Netty callbacks;
            // otherwise the session is torn down.
            if (!connected.get()){
                log(Level.FINE, "Navigator was unable to connect peer to peer");
                destroy();
            }
        } catch (Exception ex) {
            log(Level.WARNING,"Unexpected fault", ex);
            destroy();
        }
    }

    @Override
    public void destroy() {
        // The winning channel's future is still in futures, so this also closes the live session
        // channel. Clearing myContext makes later writes fail into destroy again, where the flag
        // turns them into no-ops. clientFailed is routed on every first teardown, whatever the
        // cause.
        if (!destroyed) {
            keepRunning = false;
            destroyed = true;
            myContext = null;
            futures.forEach((future)->future.channel().close());
            futures.clear();
            log(Level.FINE, "Destroyed");
            if (fibEntry.counterPartyIsHumanOrThing && gotToken) {
                Transporter.getInstance().releasePeerToPeerToken(counterPartyID);
            }
            Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.clientFailed(counterPartyID, this));
        }
    }

    @Override
    public void write(String text) {
        if (myContext != null) {
            // An oversized packet is only warned about and is still written.
            if (text.length() > myContext.channel().bytesBeforeUnwritable()) {
                LOG.log(Level.WARNING, "Not enough space in the TCP/IP stack for next packet, needed {0}, have {1}", new Object[]{text.length(), myContext.channel().bytesBeforeUnwritable()});
            }
            log(Level.FINER, "Sending {0} bytes", text.length());
            // The ack event is routed only if the channel is still writable after this write;
            // otherwise channelWritabilityChanged routes it once the buffer drains, which paces
            // the sender.
            writeWithoutACK(text);
            if (myContext.channel().isWritable()) {
                Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.ack(counterPartyID, this));
            }
        } else {
            log(Level.WARNING, "Context not set on write");
            destroy();
        }
    }

    private void writeWithoutACK(String text) {
        if (myContext!=null){
            // A void promise allocates no future, so the caller gets no per-write completion.
            myContext.writeAndFlush(text, myContext.voidPromise());
        }
    }

    @Override
    public void write(Packet packet) {
        write(packet.toString());
    }

    @Override
    public boolean isConnected() {
        // True only when a channel has won and is still active; before channelActive or after
        // destroy this is false.
        if (myContext!=null){
            return myContext.channel().isActive();
        }
        return false;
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

    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) {
        log(Level.FINEST, "Channel writable {0}", ctx.channel().isWritable());
        // Completes the flow control started in write: when the outbound buffer drains below the
        // watermark, the pending ack is released, unless the session was torn down.
        if (ctx.channel().isWritable() && !destroyed) {
            Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.ack(counterPartyID, this));
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // Only the first channel to activate before teardown becomes the session; every other
        // channel, or any channel after destroy, is closed here.
        if (connected.compareAndSet(false, true) && !destroyed) {
            log(Level.FINEST, "Channel active {0}", ctx.channel());
            myContext = ctx;
            localInetAddress=((InetSocketAddress)ctx.channel().localAddress()).getAddress();
            remoteInetAddress=((InetSocketAddress)ctx.channel().remoteAddress()).getAddress();
            // The connect packet is written without routing an ack, because the session is not yet
            // reported as connected.
            writeWithoutACK(connectCommandString);
            connectCommandString=null;
            log(Level.FINEST, "Sent connect command");
        } else {
            futures.remove(ctx.close());
            log(Level.FINER, "Navigator abandon connection via {0}, already connected", ctx.channel().remoteAddress());
        }
    }

    private void setKeepAliveTimer(ChannelHandlerContext ctx){
        // The timer is added at the head of the pipeline once the handshake completes: 60 s
        // without reads causes teardown, and 30 s without writes sends a keepalive dot.
        ctx.channel().pipeline().addFirst("keepAliveTimer", new IdleStateHandler(60L, 30L, 0L, TimeUnit.SECONDS));
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        log(Level.FINER, "Channel inactive {0}", ctx.channel());
        // Only the session channel's closure tears down the session; closures of losing attempts
        // just drop their entry.
        if (ctx==myContext){
            destroy();
        }else {
            futures.remove(ctx.close());
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        if (evt instanceof IdleStateEvent) {
            if (destroyed){
                ctx.close();
                log(Level.WARNING, "Destroyed when I received sessionIdle");
            }else {
                IdleState idleState = ((IdleStateEvent) evt).state();
                // Read idleness always destroys; the state only selects the log text.
                if (IdleState.READER_IDLE == idleState) {
                    if (State.connected.equals(state)) {
                        log(Level.WARNING, "Keep alive timeout");
                    } else {
                        log(Level.WARNING, "Failed to receive connect command");
                    }
                    destroy();
                } else if (IdleState.WRITER_IDLE == idleState) {
                    // The dot is sent while the FIB entry is alive; otherwise write idleness ends
                    // the session.
                    if (fibEntry.isAlive()) {
                        log(Level.FINEST, "Tx DOT");
                        writeWithoutACK(".\n");
                    } else {
                        destroy();
                    }
                }
            }
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, String message) {
        if (destroyed){
            ctx.close();
            log(Level.WARNING, "Destroyed when I received a message");
        } else {
            // Single-character control messages are matched before any JSON parsing: '.' is a
            // keepalive, '*' flags a zombie and '-' flags an outcast.
            switch (message) {
                case ".":
                    log(Level.FINEST, "RX DOT");
                    break;
                case "*":
                    // During the handshake, '*' records the remote IP as a zombie for this
                    // counterparty with Navigator; after it, a zombie-abandonment notification is
                    // sent instead. Both cases end the session.
                    if (State.waitForConnect.equals(state)) {
                        SocketAddress socketAddress = ctx.channel().remoteAddress();
                        if (socketAddress != null) {
                            InetAddress inetAddress = ((InetSocketAddress) socketAddress).getAddress();
                            Navigator.getInstance().recordZombie(counterPartyID, inetAddress);
                        }
                        log(Level.WARNING, "Sentinel detected possible Zombie: Wrong endpoint at IP address {0}", ctx.channel().remoteAddress());
                    } else {
                        MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(), Notification.sentinelAbandonedConnection(Reason.zombie));
                    }
                    destroy();
                    break;
                case "-":
                    // During the handshake, '-' also deletes the counterparty endpoint locally,
                    // stamped with the current time; after it, the reason becomes outcastAttack
                    // and nothing is deleted.
                    if (State.waitForConnect.equals(state)) {
                        MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(), Notification.sentinelAbandonedConnection(Reason.outcast));
                        EndpointFactory.handleDeleteEndpoint(counterPartyID, EndpointFactory.getFederationID(counterPartyID), MiviVia.getSystemCurrentTimeMillis());
                    } else {
                        MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(), Notification.sentinelAbandonedConnection(Reason.outcastAttack));
                    }
                    destroy();
                    break;
                default:
                    try {
                        // While waiting, the only accepted message is a packet whose payload is a
                        // connect command with counterPartyID as source. Anything else, including
                        // an undecryptable payload, ends the session.
                        if (state == State.waitForConnect) {
                            Packet packet = Packet.fromJSON(new JSONObject(message));
                            PayloadContainer payloadContainer = packet.getPayloadContainer();
                            if (payloadContainer == null) {
                                log(Level.FINE, "Guardian was unable to extract Payload from packet, probably a crypto error");
                                destroy();
                            } else {
                                Payload payload = payloadContainer.payload;
                                if (Payload.Command.connect.equals(payload.getCommand())) {
                                    if (counterPartyID.equals(packet.getSourceID())) {
                                        setKeepAliveTimer(ctx);
                                        state = State.connected;
                                        log(Level.FINER, "Received connect command, now connected");
                                        // Installing the keepalive timer and setting state before
                                        // routing clientConnected means the router sees a session
                                        // that is already in the connected state.
                                        Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.clientConnected(counterPartyID, this));
                                    } else {
                                        log(Level.WARNING, "Sentinel detected connect from wrong counterParty.  Received {0}", packet.getSourceID());
                                        destroy();
                                    }
                                } else {
                                    log(Level.WARNING, "Sentinel detected wrong command type {0}", payload.getCommand());
                                    destroy();
                                }
                            }
                        } else {
                            log(Level.FINEST, "Rx Packet");
                            // After the handshake, messages are forwarded as raw text, tagged with
                            // the counterparty and this session, without being parsed here.
                            Transporter.getInstance().queuePacketToHostStack(new PacketContainer(counterPartyID, this, message));
                            fibEntry.incrementPacketsReceived();
                        }
                    } catch (JSONException ex) {
                        log(Level.WARNING, "JSON Exception", ex);
                        if (keepRunning) {
                            destroy();
                        }
                    } catch (Exception ex) {
                        log(Level.WARNING, "Unexpected fault", ex);
                        if (keepRunning) {
                            destroy();
                        }
                    }
            }
        }
    }

    /**
     * A fault on the session channel ends the session; a fault on a losing attempt closes only
     * that channel.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        if (ctx==myContext){
            log(Level.WARNING, "Fault detected in active session", cause);
            destroy();
        } else{
            log(Level.WARNING, "Fault detected in inactive session", cause);
            futures.remove(ctx.close());
        }
    }

    /**
     * Identity rests on sessionID alone, so two clients for the same counterparty are never equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MiviViaPeerToPeerClient that = (MiviViaPeerToPeerClient) o;
        return sessionID == that.sessionID;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionID);
    }

}
