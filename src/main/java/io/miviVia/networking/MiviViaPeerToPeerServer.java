/*
 * Handles the accepting side of a direct TCP peer-to-peer link as a Netty inbound handler for text
 * lines, and exposes it as a MiviViaSession. A new channel first gets a connect-wait idle timer.
 * The first non-dot line goes to the transporter's executor, which checks the sender; on a valid
 * connect command it replies with its own connect packet, swaps in a keep-alive timer and reports
 * the session as connected. After that, every line except the dot keep-alive is queued to the host
 * stack. Writes report flow-control acks through FibEntryEvent, and destroy tears the session down
 * once and reports the failure.
 */
package io.miviVia.networking;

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
import io.miviVia.vortex.agents.Reason;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

final class MiviViaPeerToPeerServer extends SimpleChannelInboundHandler<String> implements MiviViaSession {

    @SuppressWarnings("WeakerAccess")
    public static final Logger LOG = Logger.getLogger(MiviViaPeerToPeerServer.class.getSimpleName());

    /**
     * Resolved once when the class loads; every session compares packet destinations against this
     * ID.
     */
    private static final EndpointID MY_ENDPOINT_ID = EndpointFactory.getMyEndpointID();
    /**
     * Decided once at class load. When true, the handshake must obtain a peer-to-peer token, and
     * zombie senders get a reply instead of a disconnect.
     */
    private static final boolean I_AM_A_HUMAN_OR_THING = EndpointFactory.getMyEndpoint().isHumanOrThing();

    private final long sessionID;
    /**
     * Makes destroy run its teardown and routing at most once; the read, idle and writability
     * callbacks also check it.
     */
    private boolean destroyed = false;
    /**
     * Cleared by destroy; the exception handlers in channelRead0 call destroy only while it is
     * still set.
     */
    private boolean keepRunning = true;
    /**
     * Holds the handshake task submitted from channelRead0, so destroy can cancel it with
     * interruption if it has not finished.
     */
    private Future<?> connectionFuture;

    /**
     * Tracks the handshake: waitForConnect until a valid connect command has been answered, then
     * connected, after which incoming lines go straight to the host stack.
     */
    private enum State {
        waitForConnect,
        connected
    }
    private State state = State.waitForConnect;

    /**
     * Null until the handshake task reads the packet's source ID; log, destroy and every routed
     * event depend on it.
     */
    private EndpointID counterPartyID;
    /**
     * Set in channelActive and cleared by destroy; write, isConnected and writeWithoutACK treat
     * null as a closed session.
     */
    private ChannelHandlerContext myContext;

    /**
     * Forwarding entry for the counterparty, looked up during the handshake; the writer-idle
     * keep-alive sends a dot only while it is alive.
     */
    private FibEntry fibEntry;

    /**
     * Both addresses are captured in channelActive and are null before it.
     */
    private InetAddress localInetAddress;
    private InetAddress remoteInetAddress;

    /**
     * Set only after Transporter grants a peer-to-peer token, so destroy releases a token only
     * when one was taken.
     */
    private boolean gotToken = false;

    /**
     * Each instance draws its own session ID, which equals and hashCode use.
     */
    public MiviViaPeerToPeerServer(){
        sessionID = Utils.getSessionID();
    }

    /**
     * Passes the message as a format argument, so braces inside it are not parsed again; the
     * counterparty appears in the prefix once it is known.
     */
    private void log(Level level, String message){
        if (LOG.isLoggable(level)) {
            if (counterPartyID != null) {
                LOG.log(level, "{0} server-{1} {2} ", new Object[]{sessionID, counterPartyID, message});
            } else {
                LOG.log(level, "{0} server {1} ", new Object[]{sessionID, message});
            }
        }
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

    /**
     * Formats the throwable by its string form only, without a stack trace.
     */
    private void log(Level level, String message, Throwable thrown) {
        if (LOG.isLoggable(level)) {
            log(level, MessageFormat.format(":{0} {1}", message, thrown));
        }
    }

    @Override
    public long getSessionID() {
        return sessionID;
    }

    @Override
    public ConnectionType getConnectionType(){
        return  ConnectionType.server;
    }

    /**
     * Cancels a pending handshake task, closes the channel, and, when the counterparty is known,
     * returns any held token and routes serverFailed. Before the handshake has identified the
     * sender, only the channel is closed.
     */
    @Override
    public void destroy() {
        if(!destroyed){
            destroyed=true;
            keepRunning = false;
            if ((connectionFuture != null) && !connectionFuture.isDone()){
                connectionFuture.cancel(true);
            }
            if (myContext != null){
                myContext.close();
            }
            myContext = null;
            log(Level.FINE,"Destroyed");
            if(counterPartyID != null){
                if (gotToken){
                    Transporter.getInstance().releasePeerToPeerToken(counterPartyID);
                }
                Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.serverFailed(counterPartyID, this));
            } else {
                log(Level.FINE, "No associated counterPartyID in destroy");
            }
        }
    }

    /**
     * A write is not refused when the outbound buffer is short; a warning is logged and the text
     * is queued anyway. An ack event is routed at once while the channel stays writable; otherwise
     * the ack waits for channelWritabilityChanged. A write with no context destroys the session.
     */
    @Override
    public void write(String text) {
        if (myContext != null){
            if (text.length() > myContext.channel().bytesBeforeUnwritable()){
                LOG.log(Level.WARNING, "Not enough space in the TCP/IP stack for next packet, needed {0}, have {1}", new Object[]{text.length(), myContext.channel().bytesBeforeUnwritable()});
            }
            writeWithoutACK(text);
            if (myContext.channel().isWritable()) {
                Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.ack(counterPartyID, this));
            }
        } else{
            log(Level.WARNING,"Context not set on write");
            destroy();
        }
    }

    /**
     * Uses the void promise, so no completion future is created and no ack event is routed;
     * handshake replies and keep-alive dots go this way.
     */
    private void writeWithoutACK(String text){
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
        // Returns false after destroy, because destroy clears the context.
        if (myContext != null){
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

    /**
     * Completes the deferred ack from write: once Netty reports the channel writable again, the
     * flow is told it can send more, unless the session is destroyed.
     */
    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) {
        log(Level.FINEST, "Channel writable {0}", ctx.channel().isWritable());
        if (ctx.channel().isWritable() && !destroyed){
            Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.ack(counterPartyID, this));
        }
    }
    /**
     * Installs a reader-only idle handler at the head of the pipeline; if no line arrives within
     * MAX_SERVER_WAIT_TIME seconds, userEventTriggered destroys the session.
     */
    private void setTimeToWaitForConnect(ChannelHandlerContext ctx){
        ctx.channel().pipeline()
                .addFirst("timeToWaitForConnect",
                        new IdleStateHandler(Constants.MAX_SERVER_WAIT_TIME, 0, 0, TimeUnit.SECONDS));
    }

    /**
     * Drops the pipeline's first handler, which must still be the connect-wait timer added in
     * channelActive. It then installs a keep-alive handler that fires reader idle after 60 seconds
     * and writer idle after 30 seconds.
     */
    private void setKeepAliveTimer(ChannelHandlerContext ctx){
        ctx.channel().pipeline().removeFirst();
        ctx.channel().pipeline().addFirst("keepAliveTimer", new IdleStateHandler(60, 30, 0, TimeUnit.SECONDS));
    }

    /**
     * Records the context and socket addresses first, since destroy and write use the context. In
     * offline mode the connection is closed at once; otherwise the connect-wait timer starts.
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        myContext = ctx;
        localInetAddress = ((InetSocketAddress) ctx.channel().localAddress()).getAddress();
        remoteInetAddress = ((InetSocketAddress)ctx.channel().remoteAddress()).getAddress();
        if (Transporter.getInstance().isOffLineEnabled()){
            destroy();
            log(Level.FINE, "Offline when server connected");
        } else {
            setTimeToWaitForConnect(ctx);
            log(Level.FINER, "Channel active");
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        log(Level.FINEST, "Channel inactive");
        destroy();
    }

    /**
     * Reader idle always destroys the session; the log only shows whether it came before or after
     * the handshake. Writer idle comes only from the keep-alive handler, since the connect-wait
     * timer's writer time is 0. It sends a dot while the forwarding entry is alive and destroys
     * the session otherwise.
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        if (evt instanceof IdleStateEvent) {
            if (destroyed){
                ctx.close();
                log(Level.WARNING, "Destroyed when I received sessionIdle");
            } else {
                IdleState idleState = ((IdleStateEvent) evt).state();
                if (IdleState.READER_IDLE == idleState) {
                    if (State.connected.equals(state)) {
                        log(Level.WARNING, "Keep alive timeout");
                    } else {
                        log(Level.WARNING, "Failed to receive connect command");
                    }
                    destroy();
                } else if (IdleState.WRITER_IDLE == idleState) {
                    if (fibEntry != null && fibEntry.isAlive()) {
                        log(Level.FINEST, "Tx DOT");
                        writeWithoutACK(".\n");
                    } else {
                        destroy();
                    }
                }
            }
        }
    }

    /**
     * Dots are keep-alives and are dropped. In waitForConnect the line is the handshake packet and
     * is processed on the transporter's executor rather than the event loop, since it may poll for
     * a forwarding entry. Once connected, each line is queued to the host stack tagged with the
     * counterparty.
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, String message) {
        if (destroyed) {
            ctx.close();
            log(Level.WARNING,"I was destroyed when I received a message");
        } else if (".".equals(message)) {
            log(Level.FINEST, "RX DOT");
        } else {
            try {
                if (state == State.waitForConnect) {
                    // The task checks, in order: the sender is not an outcast, its endpoint is
                    // known, its API version is at least 47000, this endpoint has a relationship
                    // with it and is the packet's destination, and a payload could be extracted.
                    connectionFuture = Transporter.getInstance().getExecutorService().submit(() -> {
                        Packet packet = Packet.fromJSON(new JSONObject(message));
                        counterPartyID = packet.getSourceID();
                        if (EndpointFactory.isOutcast(counterPartyID)) {
                            MiviVia.getInstance().sendSystemNotification(
                                    EndpointFactory.getMyEndpointID(),
                                    Notification.sentinelRejectedConnection(counterPartyID, Reason.outcast));
                            // An outcast gets a one-character reply, and the channel is left open
                            // by this branch.
                            writeWithoutACK("-\n");
                        } else {
                            Endpoint counterParty = EndpointFactory.getEndpoint(counterPartyID);
                            if (counterParty == null){
                                log(Level.WARNING, "CounterParty is null");
                                destroy();
                            } else if (counterParty.getApiVersion() < 47000){
                                log(Level.WARNING, "Navigator rejecting peer to peer connection because counterParty API version is to low {0}", counterParty.getApiVersion());
                                destroy();
                            } else {
                                if (EndpointFactory.doIHaveARelationshipWith(counterPartyID) && MY_ENDPOINT_ID.equals(packet.getDestinationID())) {
                                    PayloadContainer payloadContainer = packet.getPayloadContainer();
                                    if (payloadContainer == null) {
                                        log(Level.WARNING, "Guardian was unable to extract a payload from the packet, probably a crypto error");
                                        destroy();
                                        return;
                                    }
                                    Payload payload = payloadContainer.payload;

                                    // The keep-alive timer replaces the connect-wait timer before
                                    // the command is checked, so a packet with another command
                                    // leaves the channel on the keep-alive timer while state stays
                                    // waitForConnect.
                                    setKeepAliveTimer(ctx);
                                    if (payload.getCommand() == Payload.Command.connect) {
                                        // Only a human-or-thing endpoint limits peer-to-peer
                                        // links. A refused token ends the session before gotToken
                                        // is set, so destroy releases nothing.
                                        if (I_AM_A_HUMAN_OR_THING){
                                            if (!Transporter.getInstance().getPeerToPeerToken(counterPartyID)){
                                                log(Level.INFO, "Peer to peer limit exceeded");
                                                destroy();
                                                return;
                                            }
                                            gotToken = true;
                                        }
                                        fibEntry = Transporter.getInstance().getFibEntry(counterPartyID);
                                        // A missing entry is fatal for a human-or-thing
                                        // counterparty; for any other counterparty the task polls
                                        // for the entry instead.
                                        if (fibEntry == null){
                                            if (counterParty.isHumanOrThing()){
                                                log(Level.WARNING, "No fib Entry for this counterParty {0}", counterPartyID);
                                                destroy();
                                                return;
                                            } else {
                                                //wait for fib entry to be present.
                                                long timeout = MiviVia.getSystemCurrentTimeMillis() + TimeUnit.MILLISECONDS.toMillis(500);
                                                while (MiviVia.getSystemCurrentTimeMillis() < timeout){
                                                    fibEntry = Transporter.getInstance().getFibEntry(counterPartyID);
                                                    if (fibEntry != null){
                                                        break;
                                                    }
                                                }
                                                if (fibEntry == null){
                                                    log(Level.WARNING, "No fib Entry for this counterParty after waiting");
                                                    destroy();
                                                    return;
                                                }
                                            }
                                        }
                                        // The signet for the reply is looked up from the received
                                        // packet; without it no reply packet can be built.
                                        Signet signet = io.miviVia.security.SecurityManager.getInstance().getSignet(packet);
                                        if (signet == null){
                                            log(Level.WARNING, "No signet for counterParty");
                                            destroy();
                                            return;
                                        }
                                        log(Level.FINER, "received connect command");
                                        // Once state is connected, later lines skip the handshake
                                        // and go to the host stack.
                                        state = State.connected;
                                        // The reply's connect payload carries no database version
                                        // container.
                                        writeWithoutACK(new Packet(MY_ENDPOINT_ID,
                                                counterPartyID,
                                                signet,
                                                Payload.connect(null, false).toString()).toString());
                                        log(Level.FINER, "sending connectCommand, now connected");
                                        // Reports the session as connected, together with the
                                        // database version container the peer sent in its connect
                                        // payload.
                                        Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.
                                                serverConnected(counterPartyID, this, payload.getDatabaseVersionContainer()));
                                    }
                                } else {
                                    // Each flag is true when that check failed: no relationship,
                                    // or the packet is addressed to another endpoint.
                                    log(Level.WARNING, "Sentinel detected ZOMBIE =====> {0}/{1}",
                                            new Object[]{
                                                    !EndpointFactory.doIHaveARelationshipWith(counterPartyID),
                                                    !MY_ENDPOINT_ID.equals(packet.getDestinationID())});
                                    MiviVia.getInstance().sendSystemNotification(
                                            EndpointFactory.getMyEndpointID(),
                                            Notification.sentinelRejectedConnection(counterPartyID, Reason.zombie));
                                    // A human-or-thing endpoint answers with a one-character reply
                                    // and keeps the channel; any other endpoint closes it.
                                    if (I_AM_A_HUMAN_OR_THING){
                                        writeWithoutACK("*\n");
                                    } else {
                                        log(Level.WARNING, "Ignoring zombie, rejecting connection");
                                        destroy();
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // Connected lines are passed on as raw text and are not parsed here.
                    log(Level.FINEST, "Rx Packet");
                    Transporter.getInstance().queuePacketToHostStack(new PacketContainer(counterPartyID, this, message));
                    if (fibEntry != null){
                        fibEntry.incrementPacketsReceived();
                    } else {
                        fibEntry = Transporter.getInstance().getFibEntry(counterPartyID);
                    }
                }
            } catch (JSONException ex) {
                log(Level.WARNING,"JSON Exception", ex);
                // Exceptions raised on this thread, such as from submitting or queuing, end the
                // session unless destroy has already run.
                if (keepRunning){
                    destroy();
                }
            } catch (Exception ex){
                log(Level.WARNING,"Unexpected fault", ex);
                if (keepRunning){
                    destroy();
                }
            }
        }
    }

    /**
     * Any pipeline exception ends the session; destroy reports serverFailed if the counterparty is
     * known.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log(Level.WARNING,"Fault detected in active session", cause);
        destroy();
    }

    /**
     * Equality uses only sessionID, so two handlers are equal only if they share an ID.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MiviViaPeerToPeerServer that = (MiviViaPeerToPeerServer) o;
        return sessionID == that.sessionID;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionID);
    }
}
