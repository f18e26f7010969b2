/*
 * Maintains the link to one counterparty endpoint. handleFibEntryEvent runs a state machine over
 * ConnectionState that starts, accepts, switches or drops direct client and server sessions and
 * relay tunnels, while three priority queues hold outgoing payloads and tag-switch packets.
 * Sending goes one container at a time: sendNextPayload picks a queue by a fixed interleave and
 * writes one container, and payloadACK releases it and sends the next. Between two human or thing
 * endpoints, some payload commands are also stored as numbered files and replayed oldest first
 * once connected. Connection and backlog changes reach listeners through Transporter.
 */
package io.miviVia.networking;

import io.miviVia.MiviVia;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointMetaData;
import io.miviVia.endpoint.EndpointState;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.vortex.agents.AutonomicSynchronizer;
import io.miviVia.vortex.agents.DatabaseVersionContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One instance of this class per counterParty.
 */
public final class FibEntry {

    private static final Logger LOG = Logger.getLogger(FibEntry.class.getSimpleName());
    /**
     * The local endpoint ID and role flags are read from EndpointFactory once, when the class is
     * initialized, and every instance shares them. The local endpoint must therefore be set up in
     * the factory before the first FibEntry is used, and later role changes are not seen here. The
     * role checks in this class pair these flags with the counterparty flags below, for example
     * I_AM_A_REPLICATOR with counterPartyIsMCP.
     */
    private static final EndpointID MY_ENDPOINT_ID = EndpointFactory.getMyEndpointID();
    private static final boolean I_AM_A_REPLICATOR = EndpointFactory.getMyEndpoint().isReplicator();
    private static final boolean I_AM_AN_MCP = EndpointFactory.getMyEndpoint().isMCP();
    private static final boolean I_AM_A_DIRECTORY = EndpointFactory.getMyEndpoint().isDirectory();
    private static final boolean I_AM_A_HUMAN_OR_THING = EndpointFactory.getMyEndpoint().isHumanOrThing();
    private static final EndpointType MY_ENDPOINT_TYPE = EndpointFactory.getMyEndpoint().getEndpointType();
    /**
     * Fixed identity of the counterparty. The counterParty reference below is different:
     * isCounterPartyValid and isShouldQuarantine replace it from EndpointFactory, so it follows
     * the latest Endpoint object for this ID.
     */
    private final EndpointID counterPartyID;
    //
    // Endpoint of my counter party
    private Endpoint counterParty;
    /**
     * Session that currently carries traffic, or null while disconnected. setActiveSession and
     * switchActiveSession replace it and destroy the session they replace, and dropActiveSession
     * clears it. Failure, ping and poison events are compared against it so that events from older
     * sessions are ignored.
     */
    private MiviViaSession activeSession;

    /**
     * Outgoing containers waiting to be sent, split three ways by priority.
     * determineQueueToSavePayloadTo maps priority 0 to expeditePayloadContainers, 1 to
     * priorityPayloadContainers and any other value to this bulk queue, and
     * determineQueueToGetPayloadFrom interleaves the three when sending.
     */
    final LinkedList<PayloadContainer> payloadContainers = new LinkedList<>();
    final LinkedList<PayloadContainer> priorityPayloadContainers = new LinkedList<>();
    final LinkedList<PayloadContainer> expeditePayloadContainers = new LinkedList<>();
    /**
     * Lengths of the send interleave. In each cycle of eight picks, the first seven favour
     * expedited and priority and the eighth goes to bulk. Within those seven, each run of two
     * expedited picks is followed by one priority pick. With all three queues non-empty, a cycle
     * yields five expedited, two priority and one bulk container.
     */
    private static final int PRIORITY_PATTERN_LENGTH = 7;
    private static final int EXPEDITED_PATTERN_LENGTH = 2;
    /**
     * Boolean.getBoolean reads the recordEventHistory system property once, when the class loads,
     * so setting it later has no effect. While it is false, eventHistory stays empty.
     */
    private static final boolean recordEventHistory = Boolean.getBoolean("recordEventHistory");
    /**
     * Position counters of the interleave in determineQueueToGetPayloadFrom. They persist between
     * calls and both return to zero at the end of each cycle.
     */
    int patternLengthCounter = 0;
    int expeditedLengthCounter = 0;
    /**
     * destroy clears this flag so that its teardown runs only once. After that,
     * handleFibEntryEvent no longer logs exceptions.
     */
    private boolean keepRunning = true;
    /**
     * Inputs to the progress value reported in sendNextPayload, which is sessionTotal /
     * (sessionTotal + queued count); lastPercentage holds the last value reported. resetBacklog
     * and the empty-queue path set lastPercentage to -1, so the next computed value differs by
     * more than 0.09999 and is reported.
     */
    private double sessionTotal = 0;
    private double lastPercentage = 0.0;

    /**
     * States of the link. The CORE_ONLY variants are the states used while peer-to-peer is
     * disabled. Most of them keep only tunnels and destroy direct client or server sessions, and
     * peerToPeerDisabled or peerToPeerEnabled usually moves between a state and its CORE_ONLY
     * twin. PENDING_* names mean a session in pendingSession or pendingClient is still being set
     * up. Compound names such as CLIENT_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION mean one
     * session is active while another is being tried.
     */
    public enum ConnectionState {
        OFF_LINE,
        WAIT,
        WAIT_CORE_ONLY,
        PENDING_CLIENT_CONNECTION,
        PENDING_CLIENT_CONNECTION_PENDING_SERVER_TUNNEL_CONNECTION,
        CLIENT_CONNECTED,
        CLIENT_CONNECTED_PENDING_SERVER_TUNNEL_CONNECTION,
        SERVER_CONNECTED,
        SERVER_CONNECTED_PENDING_SERVER_TUNNEL_CONNECTION,
        PENDING_CLIENT_TUNNEL_CONNECTION,
        PENDING_CLIENT_TUNNEL_CONNECTION_CORE_ONLY,
        CLIENT_TUNNEL_CONNECTED,
        CLIENT_TUNNEL_CONNECTED_CORE_ONLY,
        CLIENT_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION,
        PENDING_SERVER_TUNNEL_CONNECTION,
        SERVER_TUNNEL_CONNECTED,
        PENDING_SERVER_TUNNEL_CONNECTION_CORE_ONLY,
        SERVER_TUNNEL_CONNECTED_CORE_ONLY,
        SERVER_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION,
        DELAY_STARTING_CLIENT_CONNECTION,
        DELAY_STARTING_CLIENT_TUNNEL_CONNECTION,
        WAITING_FOR_CONNECTION_ASSIST,
        WAITING_FOR_CONNECTION_ASSIST_CORE_ONLY,
        NO_NETWORK,
        NO_NETWORK_CORE_ONLY,
        ZEROIZING,
        DESTROYED,
        QUARANTINE,
        QUARANTINE_CORE_ONLY
    }
    /**
     * Every entry starts OFF_LINE. In that state only startupFib, extendedStartupFib,
     * peerToPeerEnabled and peerToPeerDisabled begin a connection; other connection events are
     * ignored or their sessions destroyed.
     */
    private ConnectionState connectionState = ConnectionState.OFF_LINE;
    //
    // Active and pending connections
    private MiviViaSession pendingSession;
    /**
     * pendingSession above holds a tunnel client or tunnel server that is still being set up. This
     * field holds the flow ID of that tunnel or of a received connect command.
     * rejectConnectionRequest sends its reply on this flow, dropPendingTunnel clears it, and
     * pingCounterParty sets it to the active session's flow.
     */
    private FlowID pendingFlowID = null;
    /**
     * Direct client that is still connecting, either the first attempt or a speculative one next
     * to a tunnel. Failure events are matched against it by identity (==). setActiveSession clears
     * it, which is why some handlers save it before that call and restore it after.
     */
    private MiviViaSession pendingClient;
    /**
     * Counterparty roles are captured once, at construction. Unlike the counterParty reference
     * they are never refreshed, so role-based branches keep the roles the endpoint had when this
     * entry was created.
     */
    final boolean counterPartyIsReplicator;
    final boolean counterPartyIsMCP;
    final boolean counterPartyIsHumanOrThing;
    final boolean counterPartyIsReplicatorOrMCP;
    final boolean counterPartyIsDirectory;
    /**
     * True on the end whose ID is less than or equal to the counterparty's. The serverConnected
     * and clientConnected handlers use it as a tie-break: this end destroys incoming server
     * sessions and keeps its own client, and the other end does the reverse, so the two ends
     * settle on one direct session. The flag also selects the shorter reconnect delay.
     */
    final boolean preferPeerToPeerClientConnections;
    /**
     * Set to the same value as preferPeerToPeerClientConnections, so the end that prefers the
     * direct client role also opens the client side of a relay tunnel. isShouldStartTunnel reads
     * this flag.
     */
    final boolean preferTunnelClientConnections;
    /**
     * The one container that has been written but not yet acknowledged; at most one is ever in
     * flight. sendNextPayload writes only while this is null, payloadACK clears it, and
     * purgePayloadQueue drops it without deleting its stored file.
     */
    private PayloadContainer activePayloadContainer;
    /**
     * May be null when the factory has no metadata for this ID. Every use below checks for null,
     * and getNetworkStatistics then reports -1 for the packet counts.
     */
    private final EndpointMetaData metaData;
    /**
     * Shared by all instances to add jitter to reconnect delays.
     */
    private static final Random random = new Random();
    /**
     * Sum of the payloadString lengths of queued payload containers; tag-switch packets are not
     * counted. Decrements are clamped at zero, and purgePayloadQueue resets the sum.
     */
    private long totalBytesInBacklog;
    /**
     * Largest number of queued entries seen. This is a count, not bytes, since it is compared with
     * getTotalQueueSize. Only clearNetworkStatistics resets it.
     */
    private long peakPayloadBacklog;
    /**
     * Assist requests made since the last successful connection; setActiveSession,
     * switchActiveSession and cancelAssistRequest reset it. With MAX_CONSECUTIVE_ASSISTS at 3, the
     * first two requests go out at once. From the third on, delayAssistRequest waits one second
     * per attempt: 3 s, 4 s, 5 s and so on, up to 180 s.
     */
    private long consecutiveConnectionAssists = 0;
    private static final long MAX_CONSECUTIVE_ASSISTS = 3;
    /**
     * Set true by the first setActiveSession and cleared by dropActiveSession; switchActiveSession
     * leaves it set. sendNextPayload writes and reads stored payloads only while it is true.
     */
    private boolean connected = false;
    /**
     * Keeps testConnection to one ping at a time. Each reply callback clears it.
     */
    private boolean doingPing = false;
    /**
     * Creation time, which isExpired uses to age out human or thing entries that never connected.
     */
    private final long fibCreationTime = MiviVia.getSystemCurrentTimeMillis();
    /**
     * Highest number used for a stored payload file. The constructor restores it from disk, and
     * each new file takes the next number, so file names rise in queue order and the smallest name
     * is the oldest file.
     */
    private long lastFileNumber;
    /**
     * Details of the last connect command that was accepted or deferred.
     * startServerTunnelConnection reads them, so handlers assign them before calling it.
     * setActiveSession and rejectConnectionRequest clear them.
     */
    private TransactionID pendingTransactionID;
    private DatabaseVersionContainer pendingDatabaseVersionContainer;
    /**
     * Cap on the debug event history. removeEldestEntry drops the oldest entry once a put pushes
     * the size past 500.
     */
    final int MAXIMUM_DEBUG_RECORDS = 500;
    /**
     * Insertion-ordered map from each handled event to the state reached after handling it. It is
     * filled only when recordEventHistory is set. A put with an event equal to an existing key
     * replaces the state but keeps the key's original position, as an insertion-ordered
     * LinkedHashMap does. destroy writes the map to a file for MCP-replicator links.
     */
    final LinkedHashMap<FibEntryEvent, ConnectionState> eventHistory = new LinkedHashMap<FibEntryEvent, ConnectionState>() {
        @Override
        public boolean removeEldestEntry(Map.Entry<FibEntryEvent, ConnectionState> eldest) {
            return size() > MAXIMUM_DEBUG_RECORDS;
        }
    };
    /**
     * Virtual directory queue/<counterparty file name> under SecureFileSystem. It holds this
     * counterparty's stored payload files, each named by a decimal number.
     */
    private final String queueVirtualDirectory;
    /**
     * Type of the event being handled. It is kept only so that setConnectionState can name the
     * event in its log lines.
     */
    private FibEntryEvent.EventType currentEvent;

    /**
     * Returns a copy, so a caller can iterate over it while new events keep being recorded.
     */
    LinkedHashMap<FibEntryEvent, ConnectionState> getEventHistory() {
        return new LinkedHashMap<>(eventHistory);
    }

    /**
     * Empties the debug history. Recording continues with the next event if recordEventHistory is
     * set.
     */
    void clearEventHistory() {
        eventHistory.clear();
    }

    /**
     * Caches the counterparty's identity, its roles and the metadata handle. No connection is
     * started here: the entry stays OFF_LINE until handleFibEntryEvent receives a startup or
     * peer-to-peer event.
     */
    FibEntry(Endpoint counterParty) {
        counterPartyID = counterParty.getEndpointID();
        queueVirtualDirectory = "queue" + File.separator + counterPartyID.getFileName();
        this.counterParty = counterParty;
        counterPartyIsReplicator = counterParty.isReplicator();
        counterPartyIsMCP = counterParty.isMCP();
        counterPartyIsReplicatorOrMCP = counterPartyIsReplicator || counterPartyIsMCP;
        counterPartyIsHumanOrThing = counterParty.isHumanOrThing();
        counterPartyIsDirectory = counterParty.isDirectory();
        // Both preference flags come from this one ID comparison, so they are always equal for a
        // given entry.
        preferPeerToPeerClientConnections = MY_ENDPOINT_ID.lessThanOrEqualTo(counterPartyID);
        preferTunnelClientConnections = preferPeerToPeerClientConnections;
        metaData = EndpointFactory.getMetaData(counterPartyID);
        // Only pairs of human or thing endpoints store payloads on disk (see
        // savePayloadToStorage), so only they need lastFileNumber raised above the numbers already
        // in the queue directory. Without this step a new file could reuse a number that is still
        // on disk.
        if (I_AM_A_HUMAN_OR_THING && counterPartyIsHumanOrThing) {
            restoreLastFileNumber();
        }
    }

    /**
     * Every log line is prefixed with the counterparty ID and the current state, which gives a
     * per-counterparty trace of the state machine.
     */
    private void log(Level level, String message) {
        LOG.log(level, "{0}[{1}] {2} ", new Object[]{counterPartyID, connectionState, message});
    }

    /**
     * Formats the message only when the level is enabled, which saves the MessageFormat work on
     * the event path.
     */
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
     * Renders the message and the throwable's toString as ":message throwable"; the stack trace is
     * not included.
     */
    private void log(Level level, String message, Throwable thrown) {
        if (LOG.isLoggable(level)) {
            log(level, MessageFormat.format(":{0} {1}", message, thrown));
        }
    }

    /**
     * The only place where connectionState changes. A call with the current state just logs that
     * the event left it unchanged.
     */
    private void setConnectionState(ConnectionState state) {
        if (!connectionState.equals(state)) {
            log(Level.FINE, "Event ({0}) new state [{1}]", new Object[]{currentEvent, state});
            connectionState = state;
        } else {
            log(Level.FINE, "Event ({0}) processed, state unchanged", currentEvent);
        }
    }

    /**
     * Handle the incoming FIB event
     *
     * @param event
     */
    void handleFibEntryEvent(FibEntryEvent event) {
        // Runs one event through the state machine: zeroize first, then a switch on
        // connectionState and, inside it, a switch on the event type. Branches often call helpers
        // that set a new state themselves, so the state after the call is the last one any of them
        // set. The listed no-op cases are events a state expects but ignores; unlisted events are
        // logged. Any exception is caught so that one bad event does not stop later ones.
        try {
            // Stored before anything else, so that every setConnectionState call during this event
            // logs which event caused it.
            currentEvent = event.eventType;
            //
            // Priority events independent of current state
            //
            if (FibEntryEvent.EventType.zeroize.equals(currentEvent)) {
                // Zeroize is handled in every state. It purges the queues and NAKs associated
                // transactions but does not change the state, so later events are still handled by
                // the current state.
                startZeroizationMode();
                return;
            }
            //
            // Handle event based on current state
            //
            switch (connectionState) {
                // NO_NETWORK: nothing can connect. Payloads are stored instead of queued, incoming
                // connect commands are refused, and any session that still completes is destroyed.
                // A replicator connecting or a change to this endpoint's own signet ends the wait.
                case NO_NETWORK:
                    switch (currentEvent) {
                        // Between two human or thing endpoints the reconnect is delayed with
                        // jitter. Other pairings go straight to
                        // conditionallyStartClientConnection, which starts a client or settles in
                        // WAIT depending on role.
                        case replicatorConnected:
                        case mySignetChanged:
                            resetBacklog();
                            if (I_AM_A_HUMAN_OR_THING && counterPartyIsHumanOrThing) {
                                delayStartingClientConnection();
                            } else {
                                conditionallyStartClientConnection();
                            }
                            break;
                        case peerToPeerDisabled:
                            setConnectionState(ConnectionState.NO_NETWORK_CORE_ONLY);
                            break;
                        case queuePayloadContainer:
                            savePayloadToStorage(event.payloadContainer, true);
                            break;
                        case receivedConnectCommand:
                            // The request's transaction and flow IDs are stored first because
                            // rejectConnectionRequest builds its negative reply from these fields
                            // and then clears them. Every state that refuses connect commands uses
                            // this store-then-reject order.
                            pendingTransactionID = event.transactionID;
                            pendingDatabaseVersionContainer = event.databaseVersionContainer;
                            pendingFlowID = event.flowID;
                            rejectConnectionRequest();
                            break;
                        case serverTunnelConnected:
                        case serverConnected:
                        case clientTunnelConnected:
                        case clientConnected:
                            // A session that completes while the network is down is not used;
                            // destroying it keeps activeSession empty.
                            event.session.destroy();
                            break;
                        case offLine:
                        case peerToPeerEnabled:
                        case counterPartySignetChanged:
                            break;
                        default:
                            log(Level.FINE, "Unexpected event {0}, no network", event.eventType);
                            break;
                    }
                    break;
                // NO_NETWORK_CORE_ONLY: NO_NETWORK with peer-to-peer disabled. Only a human or
                // thing pair reacts when the replicator returns. The end that prefers the tunnel
                // client role opens a core-only tunnel, and the other end waits in WAIT_CORE_ONLY
                // to be reached.
                case NO_NETWORK_CORE_ONLY:
                    switch (currentEvent) {
                        case replicatorConnected:
                        case mySignetChanged:
                            if (I_AM_A_HUMAN_OR_THING && counterPartyIsHumanOrThing) {
                                resetBacklog();
                                if (preferTunnelClientConnections) {
                                    startClientTunnelConnectionCoreOnly();
                                } else {
                                    setConnectionState(ConnectionState.WAIT_CORE_ONLY);
                                }
                            }
                            break;
                        case peerToPeerDisabled:
                        case offLine:
                        case counterPartySignetChanged:
                            break;
                        case queuePayloadContainer:
                            savePayloadToStorage(event.payloadContainer, true);
                            break;
                        case receivedConnectCommand:
                            pendingTransactionID = event.transactionID;
                            pendingDatabaseVersionContainer = event.databaseVersionContainer;
                            pendingFlowID = event.flowID;
                            rejectConnectionRequest();
                            break;
                        case serverTunnelConnected:
                        case serverConnected:
                        case clientTunnelConnected:
                        case clientConnected:
                            event.session.destroy();
                            break;
                        case peerToPeerEnabled:
                            setConnectionState(ConnectionState.NO_NETWORK);
                            break;
                        default:
                            log(Level.FINE, "Unexpected event {0}, no network", event.eventType);
                            break;
                    }
                    break;
                // OFF_LINE: the initial state. Failures and signet or replicator events are
                // ignored, payloads are stored and connect commands refused until a startup or
                // peer-to-peer event arrives.
                case OFF_LINE:
                    switch (currentEvent) {
                        case replicatorConnected:
                        case mySignetChanged:
                        case counterPartySignetChanged:
                        case noNetwork:
                        case replicatorDisconnected:
                        case manuallyAttemptConnection:
                        case clientFailed:
                        case serverFailed:
                            break;
                        // With peer-to-peer disabled only a relay tunnel is possible, so the
                        // delayed tunnel start is used. delayStartingClientTunnelConnection
                        // settles in WAIT_CORE_ONLY if this end should not open the tunnel.
                        case peerToPeerDisabled:
                            resetBacklog();
                            delayStartingClientTunnelConnection();
                            break;
                        case queuePayloadContainer:
                            savePayloadToStorage(event.payloadContainer, true);
                            break;
                        case receivedConnectCommand:
                            pendingTransactionID = event.transactionID;
                            pendingDatabaseVersionContainer = event.databaseVersionContainer;
                            pendingFlowID = event.flowID;
                            rejectConnectionRequest();
                            break;
                        case serverTunnelConnected:
                        case serverConnected:
                        case clientTunnelConnected:
                        case clientConnected:
                            event.session.destroy();
                            break;
                        case peerToPeerEnabled:
                        // Normal startup: reset the progress report, then start a client after a
                        // short random delay. Replicator and MCP roles that do not initiate wait
                        // instead.
                        case startupFib:
                            resetBacklog();
                            delayStartingClientConnection();
                            break;
                        case extendedStartupFib:
                            // Extended startup takes the same path, with delays about two seconds
                            // longer on average.
                            resetBacklog();
                            delayStartingNewClientConnection();
                            break;
                        case destroy:
                            destroy();
                            break;
                        default:
                            log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                            break;
                    }
                    break;
                // WAIT: this end does not start a connection itself. It uses whatever session the
                // other side or the relay completes, and it accepts a tunnel when a connect
                // command arrives.
                case WAIT:
                    switch (currentEvent) {
                        case replicatorConnected:
                            log(Level.FINE, "Replicator connected");
                            conditionallyStartClientConnection();
                            break;
                        case mySignetChanged:
                        case counterPartySignetChanged:
                        case replicatorDisconnected:
                        case recycle:
                        case clientTunnelFailed:
                        case serverTunnelFailed:
                        case poisonTunnel:
                            break;
                        case peerToPeerDisabled:
                            setConnectionState(ConnectionState.WAIT_CORE_ONLY);
                            break;
                        case queuePayloadContainer:
                            savePayloadToStorage(event.payloadContainer, true);
                            break;
                        case receivedConnectCommand:
                            // The connect command is accepted. startServerTunnelConnection reads
                            // the two pending fields set just above, so they must be assigned
                            // before the call.
                            pendingTransactionID = event.transactionID;
                            pendingDatabaseVersionContainer = event.databaseVersionContainer;
                            startServerTunnelConnection(event.flowID);
                            setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                            break;
                        case serverTunnelConnected:
                            log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                            // setActiveSession installs the session, announces the connection on
                            // first use and starts draining the queues.
                            setActiveSession(event);
                            setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED);
                            break;
                        case serverConnected:
                            log(Level.FINE, "Session {0} server connected", event.session.getSessionID());
                            setActiveSession(event);
                            setConnectionState(ConnectionState.SERVER_CONNECTED);
                            break;
                        case clientTunnelConnected:
                            log(Level.FINE, "Session {0} client tunnel connected", event.session.getSessionID());
                            setActiveSession(event);
                            setConnectionState(ConnectionState.CLIENT_TUNNEL_CONNECTED);
                            break;
                        case clientConnected:
                            log(Level.FINE, "Session {0} client connected", event.session.getSessionID());
                            setActiveSession(event);
                            setConnectionState(ConnectionState.CLIENT_CONNECTED);
                            break;
                        case offLine:
                            // Going offline from a waiting state releases the entry when the
                            // counterparty is transient or no longer valid, and then records
                            // OFF_LINE.
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.OFF_LINE);
                            break;
                        case noNetwork:
                            log(Level.FINE, "No network detected");
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.NO_NETWORK);
                            break;
                        case manuallyAttemptConnection:
                            // A manual retry starts a connection straight away if this end opens
                            // tunnels. Otherwise askForConnectionAssist runs; its conditions match
                            // isShouldStartTunnel's, so it ends in WAIT unless those conditions
                            // changed in between.
                            if (isShouldStartTunnel()) {
                                conditionallyStartClientConnection();
                            } else {
                                askForConnectionAssist();
                            }
                            break;
                        case clientFailed:
                        case serverFailed:
                            cleanupTransientCounterParties();
                            break;
                        case destroy:
                            destroy();
                            break;
                        case ack:
                            // An ACK can still arrive for a container sent on a session that has
                            // since dropped. payloadACK clears that container and tries the next
                            // one, which writes nothing while not connected.
                            payloadACK();
                            break;
                        case expired:
                            log(Level.FINE, "Timeout while waiting for server connection");
                            // Expiry while waiting ends the entry for good through destroy.
                            destroy();
                            break;
                        case assistRequestFailed:
                            // A failed assist registration is retried only while a replicator is
                            // connected, because the request goes to the replicator.
                            if (Transporter.getInstance().isReplicatorConnected()) {
                                askForConnectionAssist();
                            }
                            break;
                        default:
                            log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                            break;
                    }
                    break;
                // WAIT_CORE_ONLY: WAIT with peer-to-peer disabled. Only tunnels are used; direct
                // client and server sessions are destroyed.
                case WAIT_CORE_ONLY:
                    switch (currentEvent) {
                        case replicatorConnected:
                            log(Level.FINE, "Replicator connected");
                            if (isShouldStartTunnel()) {
                                startClientTunnelConnectionCoreOnly();
                            }
                            break;
                        case mySignetChanged:
                        case peerToPeerDisabled:
                        case counterPartySignetChanged:
                        case replicatorDisconnected:
                        case clientTunnelFailed:
                        case serverTunnelFailed:
                        case poisonTunnel:
                            break;
                        case queuePayloadContainer:
                            savePayloadToStorage(event.payloadContainer, true);
                            break;
                        case receivedConnectCommand:
                            pendingTransactionID = event.transactionID;
                            pendingDatabaseVersionContainer = event.databaseVersionContainer;
                            startServerTunnelConnection(event.flowID);
                            setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION_CORE_ONLY);
                            break;
                        case serverTunnelConnected:
                            log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                            setActiveSession(event);
                            setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED_CORE_ONLY);
                            break;
                        case serverConnected:
                            log(Level.FINE, "Rejecting server session {0}", event.session.getSessionID());
                            event.session.destroy();
                            break;
                        case clientTunnelConnected:
                            log(Level.FINE, "Session {0} client tunnel connected, flowID {1}", new Object[]{event.session.getSessionID(), event.session.getFlowID()});
                            setActiveSession(event);
                            setConnectionState(ConnectionState.CLIENT_TUNNEL_CONNECTED_CORE_ONLY);
                            break;
                        case clientConnected:
                            log(Level.FINE, "Rejecting client session {0}", event.session.getSessionID());
                            event.session.destroy();
                            break;
                        case offLine:
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.OFF_LINE);
                            break;
                        case peerToPeerEnabled:
                            // When peer-to-peer comes back the entry tries a direct client, and
                            // conditionallyStartClientConnection sets the next state.
                            conditionallyStartClientConnection();
                            break;
                        case noNetwork:
                            log(Level.FINE, "No network detected");
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.NO_NETWORK_CORE_ONLY);
                            break;
                        case manuallyAttemptConnection:
                            if (isShouldStartTunnel()) {
                                startClientTunnelConnectionCoreOnly();
                            }
                            break;
                        case clientFailed:
                        case serverFailed:
                            cleanupTransientCounterParties();
                            break;
                        case destroy:
                            destroy();
                            break;
                        case ack:
                            payloadACK();
                            break;
                        case expired:
                            log(Level.FINE, "Timeout while waiting for server connection");
                            destroy();
                            break;
                        case assistRequestFailed:
                            if (Transporter.getInstance().isReplicatorConnected()) {
                                askForConnectionAssistCoreOnly();
                            }
                            break;
                        default:
                            log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                            break;
                    }
                    break;
                // PENDING_CLIENT_CONNECTION: a direct client is being set up in pendingClient. A
                // tunnel that completes meanwhile is used while the client keeps trying, so a
                // direct connection can still replace the tunnel later.
                case PENDING_CLIENT_CONNECTION:
                    switch (currentEvent) {
                        case replicatorConnected:
                        case peerToPeerEnabled:
                        case replicatorDisconnected:
                        case manuallyAttemptConnection:
                        case serverFailed:
                        case poisonTunnel:
                        case timeout:
                        case connectionAssist:
                            break;
                        case peerToPeerDisabled:
                            // Peer-to-peer was switched off, so the direct attempt and any pending
                            // tunnel are dropped and the core-only path is taken: a tunnel if this
                            // end opens tunnels, otherwise an assist request.
                            dropPendingConnection();
                            if (isShouldStartTunnel()) {
                                startClientTunnelConnectionCoreOnly();
                            } else {
                                askForConnectionAssistCoreOnly();
                            }
                            break;
                        case queuePayloadContainer:
                            savePayloadToStorage(event.payloadContainer, true);
                            break;
                        case receivedConnectCommand:
                            pendingTransactionID = event.transactionID;
                            pendingDatabaseVersionContainer = event.databaseVersionContainer;
                            startServerTunnelConnection(event.flowID);
                            setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION_PENDING_SERVER_TUNNEL_CONNECTION);
                            break;
                        case serverTunnelConnected:
                            log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                            // setActiveSession clears pendingClient. Saving the client here and
                            // restoring it after the call keeps the direct client attempt alive
                            // while the tunnel becomes the active session.
                            MiviViaSession pc = pendingClient;
                            pendingClient = null;
                            setActiveSession(event);
                            pendingClient = pc;
                            setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION);
                            break;
                        case serverConnected:
                            // Tie-break between two direct connections. The end that prefers the
                            // client role destroys the incoming server session and keeps waiting
                            // for its own client; the other end drops its pending client and uses
                            // the server session.
                            if (preferPeerToPeerClientConnections) {
                                event.session.destroy();
                            } else {
                                dropPendingConnection();
                                setActiveSession(event);
                                setConnectionState(ConnectionState.SERVER_CONNECTED);
                            }
                            break;
                        case clientTunnelConnected:
                            log(Level.FINE, "Session {0} client tunnel connected", event.session.getSessionID());
                            MiviViaSession pc2 = pendingClient;
                            pendingClient = null;
                            setActiveSession(event);
                            pendingClient = pc2;
                            setConnectionState(ConnectionState.CLIENT_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION);
                            break;
                        case clientConnected:
                            log(Level.FINE, "Session {0} client connected", event.session.getSessionID());
                            setConnectionState(ConnectionState.CLIENT_CONNECTED);
                            setActiveSession(event);
                            break;
                        case offLine:
                            dropPendingConnection();
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.OFF_LINE);
                            break;
                        case noNetwork:
                            log(Level.FINE, "No network detected");
                            dropPendingConnection();
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.NO_NETWORK);
                            break;
                        case clientFailed:
                        case dropSession:
                            log(Level.FINE, "Pending client failed or was dropped");
                            // The identity comparison ignores failures of older clients, so only
                            // the current pendingClient moves the entry on. After it fails, a
                            // human or thing pair may fall back to a tunnel. Otherwise the entry
                            // waits, after first telling the replicator to drop any tunnel for a
                            // human or thing counterparty, or releasing a transient counterparty.
                            if (event.session == pendingClient) {
                                dropPendingConnection();
                                if (isShouldStartTunnel()) {
                                    startClientTunnelConnection();
                                } else {
                                    if (counterPartyIsHumanOrThing) {
                                        sendDropTunnel();
                                    } else {
                                        cleanupTransientCounterParties();
                                    }
                                    setConnectionState(ConnectionState.WAIT);
                                }
                            } else {
                                log(Level.FINER, "Ignoring clientFailed, session does not match");
                            }
                            break;
                        case destroy:
                            dropPendingConnection();
                            destroy();
                            break;
                        case ack:
                            payloadACK();
                            break;
                        default:
                            log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                            break;
                    }
                    break;
                // PENDING_CLIENT_CONNECTION_PENDING_SERVER_TUNNEL_CONNECTION: a direct client and
                // an accepted tunnel server are both being set up, and whichever completes first
                // decides the next state.
                case PENDING_CLIENT_CONNECTION_PENDING_SERVER_TUNNEL_CONNECTION:
                    switch (currentEvent) {
                        case replicatorConnected:
                        case peerToPeerEnabled:
                        case replicatorDisconnected:
                        case manuallyAttemptConnection:
                        case serverFailed:
                        case poisonTunnel:
                        case timeout:
                        case connectionAssist:
                            break;
                        case peerToPeerDisabled:
                            // Only the tunnel attempt survives peer-to-peer being disabled.
                            dropPendingClient();
                            setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION_CORE_ONLY);
                            break;
                        case queuePayloadContainer:
                            savePayloadToStorage(event.payloadContainer, true);
                            break;
                        case receivedConnectCommand:
                            // A second connect command replaces the first. The earlier request is
                            // refused using the pending fields still stored, then the new
                            // request's fields are stored before the tunnel server is restarted
                            // for it.
                            rejectConnectionRequest();
                            pendingTransactionID = event.transactionID;
                            pendingDatabaseVersionContainer = event.databaseVersionContainer;
                            startServerTunnelConnection(event.flowID);
                            break;
                        case serverTunnelConnected:
                            log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                            MiviViaSession pc = pendingClient;
                            pendingClient = null;
                            setActiveSession(event);
                            pendingClient = pc;
                            setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION);
                            break;
                        case serverConnected:
                            dropPendingConnection();
                            setActiveSession(event);
                            setConnectionState(ConnectionState.SERVER_CONNECTED);
                            break;
                        case clientConnected:
                            log(Level.FINE, "Session {0} client connected", event.session.getSessionID());
                            // A direct client wins over the pending tunnel, which is destroyed.
                            dropPendingTunnel();
                            setConnectionState(ConnectionState.CLIENT_CONNECTED);
                            setActiveSession(event);
                            break;
                        case offLine:
                            dropPendingConnection();
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.OFF_LINE);
                            break;
                        case noNetwork:
                            log(Level.FINE, "No network detected");
                            dropPendingConnection();
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.NO_NETWORK);
                            break;
                        case clientFailed:
                        case dropSession:
                            if (event.session == pendingClient) {
                                log(Level.FINE, "Pending client failed or was dropped");
                                // With the client gone, the entry keeps waiting for the tunnel
                                // alone.
                                dropPendingClient();
                                setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                            } else {
                                log(Level.FINER, "Ignoring clientFailed, session does not match");
                            }
                            break;
                        case destroy:
                            dropPendingConnection();
                            destroy();
                            break;
                        case ack:
                            payloadACK();
                            break;
                        default:
                            log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                            break;
                    }
                    break;
                // CLIENT_CONNECTED: this end's direct client carries traffic. Queued payloads are
                // sent, surplus sessions are destroyed or swapped in, and a failure of the active
                // session leads to reconnecting.
                case CLIENT_CONNECTED:
                    switch (currentEvent) {
                        case replicatorConnected:
                        case peerToPeerEnabled:
                        case replicatorDisconnected:
                        case serverFailed:
                        case clientTunnelFailed:
                        case serverTunnelFailed:
                        case poisonTunnel:
                        case timeout:
                        case pingACK:
                            break;
                        case mySignetChanged:
                        case counterPartySignetChanged:
                        case manuallyAttemptConnection:
                            // Signet changes and manual retries trigger a ping test only between
                            // human or thing endpoints. If the test fails, the pingNAK that
                            // follows drops the session and starts over.
                            if (I_AM_A_HUMAN_OR_THING && counterPartyIsHumanOrThing) {
                                testConnection(event);
                            }
                            break;
                        case peerToPeerDisabled:
                            // Losing peer-to-peer ends the direct session and purges its queue,
                            // then the core-only path is tried.
                            dropActiveSession();
                            purgePayloadQueue();
                            if (isShouldStartTunnel()) {
                                startClientTunnelConnectionCoreOnly();
                            } else {
                                askForConnectionAssistCoreOnly();
                            }
                            break;
                        case queuePayloadContainer:
                            // queuePayload returns false when the payload replaced a queued one or
                            // was dropped for a counterparty being deleted. In those cases nothing
                            // new was added, so no send is started.
                            if (queuePayload(event)) {
                                sendNextPayload();
                            }
                            break;
                        case receivedConnectCommand:
                            // A connect command that arrives while a direct client is up is not
                            // acted on yet. Its details are kept and a ping tests the direct link.
                            // A later pingACK refuses the request; a pingNAK drops the session and
                            // accepts the tunnel on the stored flow.
                            pendingTransactionID = event.transactionID;
                            pendingDatabaseVersionContainer = event.databaseVersionContainer;
                            pendingFlowID = event.flowID;
                            testConnection(event);
                            setConnectionState(ConnectionState.CLIENT_CONNECTED_PENDING_SERVER_TUNNEL_CONNECTION);
                            break;
                        case serverTunnelConnected:
                        case clientTunnelConnected:
                            event.session.destroy();
                            break;
                        case serverConnected:
                            if (preferPeerToPeerClientConnections) {
                                event.session.destroy();
                            } else {
                                switchActiveSession(event);
                                setConnectionState(ConnectionState.SERVER_CONNECTED);
                            }
                            break;
                        case clientConnected:
                            // A newer direct client replaces the current one; switchActiveSession
                            // purges the queue that belonged to the old session.
                            switchActiveSession(event);
                            break;
                        case offLine:
                            dropActiveSession();
                            purgePayloadQueue();
                            setConnectionState(ConnectionState.OFF_LINE);
                            break;
                        case noNetwork:
                            log(Level.FINE, "No network detected");
                            dropActiveSession();
                            purgePayloadQueue();
                            setConnectionState(ConnectionState.NO_NETWORK);
                            break;
                        case clientFailed:
                        case dropSession:
                            // Failure events for any session other than activeSession are stale
                            // and ignored. If the counterparty is still valid a reconnect is
                            // scheduled; otherwise the entry waits.
                            if (Objects.equals(event.session, activeSession)) {
                                log(Level.FINE, "Session {0} client failed or was dropped", event.session.getSessionID());
                                dropActiveSession();
                                purgePayloadQueue();
                                if (isCounterPartyValid()) {
                                    delayStartingClientConnection();
                                } else {
                                    setConnectionState(ConnectionState.WAIT);
                                }
                            } else {
                                log(Level.FINER, "Ignoring clientFailed, wrong session");
                            }
                            break;
                        case destroy:
                            dropActiveSession();
                            destroy();
                            break;
                        case ack:
                            payloadACK();
                            break;
                        case sendNextPayload:
                            sendNextPayload();
                            break;
                        case transactionFailed:
                            // A failed transaction on the active session starts a ping test
                            // instead of dropping the session at once.
                            if (Objects.equals(event.session, activeSession)) {
                                testConnection(event);
                            }
                            break;
                        case pingNAK:
                            // The ping found the active link dead, so the session is dropped, the
                            // queue purged and a new connection attempted.
                            if (Objects.equals(event.session, activeSession)) {
                                dropActiveSession();
                                purgePayloadQueue();
                                conditionallyStartClientConnection();
                            }
                            break;
                        default:
                            log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                            break;
                    }
                    break;
                // CLIENT_CONNECTED_PENDING_SERVER_TUNNEL_CONNECTION: the direct client is up while
                // a deferred connect command waits for the ping result.
                case CLIENT_CONNECTED_PENDING_SERVER_TUNNEL_CONNECTION:
                    switch (currentEvent) {
                        case replicatorConnected:
                        case mySignetChanged:
                        case peerToPeerEnabled:
                        case counterPartySignetChanged:
                        case replicatorDisconnected:
                        case manuallyAttemptConnection:
                        case serverFailed:
                        case clientTunnelFailed:
                        case serverTunnelFailed:
                        case poisonTunnel:
                            break;
                        case peerToPeerDisabled:
                            // fall through
                        case clientFailed:
                        case dropSession:
                            // The active session is dropped and its queue purged. No new state is
                            // set here, so the entry remains in this state until a ping result or
                            // a tunnel event arrives.
                            dropActiveSession();
                            purgePayloadQueue();
                            break;
                        case queuePayloadContainer:
                            if (queuePayload(event)) {
                                sendNextPayload();
                            }
                            break;
                        case receivedConnectCommand:
                            log(Level.FINE, "Received unexpected connectCommand, attempt to start server tunnel connection");
                            // As in the other pending-tunnel states, the earlier request is
                            // refused before the new one is stored and accepted.
                            rejectConnectionRequest();
                            pendingTransactionID = event.transactionID;
                            pendingDatabaseVersionContainer = event.databaseVersionContainer;
                            startServerTunnelConnection(event.flowID);
                            break;
                        case serverTunnelConnected:
                            // The tunnel the command asked for now replaces the direct client as
                            // the active session.
                            switchActiveSession(event);
                            setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED);
                            break;
                        case serverConnected:
                            if (preferPeerToPeerClientConnections) {
                                event.session.destroy();
                            } else {
                                switchActiveSession(event);
                                setConnectionState(ConnectionState.SERVER_CONNECTED_PENDING_SERVER_TUNNEL_CONNECTION);
                            }
                            break;
                        case offLine:
                            rejectConnectionRequest();
                            dropActiveSession();
                            purgePayloadQueue();
                            setConnectionState(ConnectionState.OFF_LINE);
                            break;
                        case noNetwork:
                            log(Level.FINE, "No network detected");
                            rejectConnectionRequest();
                            dropActiveSession();
                            purgePayloadQueue();
                            setConnectionState(ConnectionState.NO_NETWORK);
                            break;
                        case destroy:
                            dropActiveSession();
                            destroy();
                            break;
                        case ack:
                            payloadACK();
                            break;
                        case sendNextPayload:
                            sendNextPayload();
                            break;
                        case transactionFailed:
                            if (Objects.equals(event.session, activeSession)) {
                                testConnection(event);
                            }
                            break;
                        case pingACK:
                            // The direct link answered, so the deferred connect command is refused
                            // and the entry returns to plain CLIENT_CONNECTED.
                            rejectConnectionRequest();
                            setConnectionState(ConnectionState.CLIENT_CONNECTED);
                            break;
                        case pingNAK:
                            if (Objects.equals(event.session, activeSession)) {
                                dropActiveSession();
                                purgePayloadQueue();
                                // The stored details of the deferred connect command decide what
                                // happens next. If both IDs are present, the tunnel is accepted on
                                // that flow; otherwise the replicator is asked for a connection
                                // assist.
                                if (pendingTransactionID != null && pendingFlowID != null) {
                                    startServerTunnelConnection(pendingFlowID);
                                    setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                                } else {
                                    askForConnectionAssist();
                                }
                            }
                            break;
                        default:
                            log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                            break;
                    }
                    break;
                // SERVER_CONNECTED: the counterparty's direct client connected to this end.
                // Handling mirrors CLIENT_CONNECTED, with the tie-break reversed for incoming
                // client sessions.
                case SERVER_CONNECTED:
                    switch (currentEvent) {
                        case replicatorConnected:
                        case peerToPeerEnabled:
                        case replicatorDisconnected:
                        case clientFailed:
                        case recycle:
                        case clientTunnelFailed:
                        case serverTunnelFailed:
                        case poisonTunnel:
                        case timeout:
                        case connectionAssist:
                        case pingACK:
                            break;
                        case mySignetChanged:
                        case counterPartySignetChanged:
                        case manuallyAttemptConnection:
                            // Unlike CLIENT_CONNECTED, the ping test here runs for every pairing
                            // of endpoint roles.
                            testConnection(event);
                            break;
                        case peerToPeerDisabled:
                            dropActiveSession();
                            purgePayloadQueue();
                            if (isShouldStartTunnel()) {
                                startClientTunnelConnectionCoreOnly();
                            } else {
                                askForConnectionAssistCoreOnly();
                            }
                            break;
                        case queuePayloadContainer:
                            if (queuePayload(event)) {
                                sendNextPayload();
                            }
                            break;
                        case receivedConnectCommand:
                            log(Level.FINE, "Received connect command");
                            pendingTransactionID = event.transactionID;
                            pendingDatabaseVersionContainer = event.databaseVersionContainer;
                            pendingFlowID = event.flowID;
                            testConnection(event);
                            setConnectionState(ConnectionState.SERVER_CONNECTED_PENDING_SERVER_TUNNEL_CONNECTION);
                            break;
                        case serverTunnelConnected:
                        case clientTunnelConnected:
                            event.session.destroy();
                            break;
                        case serverConnected:
                            switchActiveSession(event);
                            break;
                        case clientConnected:
                            log(Level.FINE, "Session {0} client connected", event.session.getSessionID());
                            // The end that prefers the client role switches to the new client
                            // session. The other end destroys that session and keeps its server
                            // session.
                            if (preferPeerToPeerClientConnections) {
                                setConnectionState(ConnectionState.CLIENT_CONNECTED);
                                switchActiveSession(event);
                            } else {
                                event.session.destroy();
                            }
                            break;
                        case offLine:
                            dropActiveSession();
                            purgePayloadQueue();
                            setConnectionState(ConnectionState.OFF_LINE);
                            break;
                        case noNetwork:
                            log(Level.FINE, "No network detected");
                            dropActiveSession();
                            purgePayloadQueue();
                            setConnectionState(ConnectionState.NO_NETWORK);
                            break;
                        case serverFailed:
                        case dropSession:
                            // Only a failure of the active session leads to a reconnect, which is
                            // delayed with jitter.
                            if (Objects.equals(event.session, activeSession)) {
                                log(Level.FINE, "Session {0} Server failed or was dropped", event.session.getSessionID());
                                dropActiveSession();
                                purgePayloadQueue();
                                delayStartingClientConnection();
                            } else {
                                log(Level.FINE, "Session {0} Old server failed", activeSession.getSessionID());
                            }
                            break;
                        case destroy:
                            destroy();
                            break;
                        case ack:
                            payloadACK();
                            break;
                        case sendNextPayload:
                            sendNextPayload();
                            break;
                        case transactionFailed:
                            if (Objects.equals(event.session, activeSession)) {
                                testConnection(event);
                            }
                            break;
                        case pingNAK:
                            if (Objects.equals(event.session, activeSession)) {
                                dropActiveSession();
                                purgePayloadQueue();
                                conditionallyStartClientConnection();
                            }
                            break;
                        default:
                            log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                            break;
                    }
                    break;
                // SERVER_CONNECTED_PENDING_SERVER_TUNNEL_CONNECTION: a server session is active
                // while a deferred connect command waits for the ping result. It is the
                // counterpart of CLIENT_CONNECTED_PENDING_SERVER_TUNNEL_CONNECTION.
                case SERVER_CONNECTED_PENDING_SERVER_TUNNEL_CONNECTION:
                    switch (currentEvent) {
                        case replicatorConnected:
                        case mySignetChanged:
                        case peerToPeerEnabled:
                        case counterPartySignetChanged:
                        case replicatorDisconnected:
                        case manuallyAttemptConnection:
                        case clientFailed:
                        case clientTunnelFailed:
                        case serverTunnelFailed:
                        case poisonTunnel:
                            break;
                        case peerToPeerDisabled:
                            dropActiveSession();
                            purgePayloadQueue();
                            // The server session is dropped; the tunnel the command asked for is
                            // still awaited, now in its core-only form.
                            setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION_CORE_ONLY);
                            break;
                        case queuePayloadContainer:
                            if (queuePayload(event)) {
                                sendNextPayload();
                            }
                            break;
                        case receivedConnectCommand:
                            log(Level.FINE, "Received unexpected connectCommand, attempt to start server tunnel connection");
                            rejectConnectionRequest();
                            pendingTransactionID = event.transactionID;
                            pendingDatabaseVersionContainer = event.databaseVersionContainer;
                            startServerTunnelConnection(event.flowID);
                            break;
                        case serverTunnelConnected:
                            switchActiveSession(event);
                            setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED);
                            break;
                        case serverConnected:
                            if (preferPeerToPeerClientConnections) {
                                event.session.destroy();
                            } else {
                                switchActiveSession(event);
                            }
                            break;
                        case offLine:
                            rejectConnectionRequest();
                            dropActiveSession();
                            purgePayloadQueue();
                            setConnectionState(ConnectionState.OFF_LINE);
                            break;
                        case noNetwork:
                            log(Level.FINE, "No network detected");
                            rejectConnectionRequest();
                            dropActiveSession();
                            purgePayloadQueue();
                            setConnectionState(ConnectionState.NO_NETWORK);
                            break;
                        case serverFailed:
                        case dropSession:
                            dropActiveSession();
                            purgePayloadQueue();
                            // With the server session gone, the tunnel is the only remaining
                            // route, so the entry waits for it.
                            setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                            break;
                        case destroy:
                            dropActiveSession();
                            destroy();
                            break;
                        case ack:
                            payloadACK();
                            break;
                        case sendNextPayload:
                            sendNextPayload();
                            break;
                        case transactionFailed:
                            if (Objects.equals(event.session, activeSession)) {
                                testConnection(event);
                            }
                            break;
                        case pingACK:
                            rejectConnectionRequest();
                            setConnectionState(ConnectionState.SERVER_CONNECTED);
                            break;
                        case pingNAK:
                            if (Objects.equals(event.session, activeSession)) {
                                dropActiveSession();
                                purgePayloadQueue();
                                // Accept the tunnel if the deferred request's IDs are still
                                // stored; otherwise try a direct client again.
                                if (pendingTransactionID != null && pendingFlowID != null) {
                                    startServerTunnelConnection(pendingFlowID);
                                    setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                                } else {
                                    conditionallyStartClientConnection();
                                }
                            }
                            break;
                        default:
                            log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                            break;
                    }
                    break;
                // PENDING_CLIENT_TUNNEL_CONNECTION: this end opened a relay tunnel client, held in
                // pendingSession. A direct session that completes first wins, and the tunnel is
                // dropped.
                case PENDING_CLIENT_TUNNEL_CONNECTION:
                    switch (event.eventType) {
                        case replicatorConnected:
                        case manuallyAttemptConnection:
                        case clientFailed:
                        case serverFailed:
                        case ack:
                            break;
                        case peerToPeerDisabled:
                            setConnectionState(ConnectionState.PENDING_CLIENT_TUNNEL_CONNECTION_CORE_ONLY);
                            break;
                        case queuePayloadContainer:
                            savePayloadToStorage(event.payloadContainer, true);
                            break;
                        case serverConnected:
                            dropPendingTunnel();
                            setConnectionState(ConnectionState.SERVER_CONNECTED);
                            setActiveSession(event);
                            break;
                        case clientTunnelConnected:
                            log(Level.FINE, "Session {0} client tunnel connected", event.session.getSessionID());
                            setActiveSession(event);
                            setConnectionState(ConnectionState.CLIENT_TUNNEL_CONNECTED);
                            break;
                        case clientConnected:
                            dropPendingTunnel();
                            setConnectionState(ConnectionState.CLIENT_CONNECTED);
                            setActiveSession(event);
                            break;
                        case offLine:
                            dropPendingTunnel();
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.OFF_LINE);
                            break;
                        case counterPartySignetChanged:
                            log(Level.FINE, "Conditionally starting a client connection because counterParty signet changed");
                            // A new counterparty signet may make a direct connection possible, so
                            // the tunnel attempt is abandoned in favour of a direct one.
                            dropPendingTunnel();
                            conditionallyStartClientConnection();
                            break;
                        case noNetwork:
                            log(Level.FINE, "No network detected");
                            dropPendingTunnel();
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.NO_NETWORK);
                            break;
                        case replicatorDisconnected:
                            // The tunnel depends on the replicator, so losing the replicator ends
                            // the attempt. askForConnectionAssist then chooses between an assist
                            // request and WAIT.
                            dropPendingTunnel();
                            askForConnectionAssist();
                            break;
                        case destroy:
                            dropPendingTunnel();
                            destroy();
                            break;
                        case clientTunnelFailed:
                            // Only a failure of the current pendingSession counts; failures of
                            // earlier tunnels are logged and ignored.
                            if (Objects.equals(event.session, pendingSession)) {
                                dropPendingTunnel();
                                askForConnectionAssist();
                            } else {
                                log(Level.FINE, "Ignoring stale client tunnel failed");
                            }
                            break;
                        case poisonTunnel:
                            // Poison events are matched by flow ID against the pending tunnel.
                            // With no pending tunnel, the event matches only if it carries no flow
                            // ID.
                            if (Objects.equals(event.flowID, pendingSession != null ? pendingSession.getFlowID() : null)) {
                                dropPendingTunnel();
                                askForConnectionAssist();
                            } else {
                                log(Level.FINE, "Ignoring stale poisonTunnel");
                            }
                            break;
                        default:
                            log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                            break;
                    }
                    break;
                // PENDING_CLIENT_TUNNEL_CONNECTION_CORE_ONLY: the same tunnel attempt with
                // peer-to-peer disabled, so direct sessions are destroyed and every fallback stays
                // core-only.
                case PENDING_CLIENT_TUNNEL_CONNECTION_CORE_ONLY:
                    switch (event.eventType) {
                        case replicatorConnected:
                        case peerToPeerDisabled:
                        case counterPartySignetChanged:
                        case manuallyAttemptConnection:
                        case clientFailed:
                        case serverFailed:
                        case ack:
                            break;
                        case queuePayloadContainer:
                            savePayloadToStorage(event.payloadContainer, true);
                            break;
                        case serverConnected:
                        case clientConnected:
                            event.session.destroy();
                            break;
                        case clientTunnelConnected:
                            log(Level.FINE, "Session {0} client tunnel connected", event.session.getSessionID());
                            setActiveSession(event);
                            setConnectionState(ConnectionState.CLIENT_TUNNEL_CONNECTED_CORE_ONLY);
                            break;
                        case offLine:
                            dropPendingTunnel();
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.OFF_LINE);
                            break;
                        case peerToPeerEnabled:
                            // With peer-to-peer back, the tunnel attempt is dropped in favour of a
                            // direct client.
                            dropPendingTunnel();
                            cleanupTransientCounterParties();
                            conditionallyStartClientConnection();
                            break;
                        case noNetwork:
                            log(Level.FINE, "No network detected");
                            dropPendingTunnel();
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.NO_NETWORK_CORE_ONLY);
                            break;
                        case replicatorDisconnected:
                            dropPendingTunnel();
                            cleanupTransientCounterParties();
                            askForConnectionAssistCoreOnly();
                            break;
                        case destroy:
                            dropPendingTunnel();
                            destroy();
                            break;
                        case clientTunnelFailed:
                            if (Objects.equals(event.session, pendingSession)) {
                                dropPendingTunnel();
                                cleanupTransientCounterParties();
                                askForConnectionAssistCoreOnly();
                            } else {
                                log(Level.FINE, "Ignoring stale client tunnel failed");
                            }
                            break;
                        case poisonTunnel:
                            if (Objects.equals(event.flowID, pendingSession != null ? pendingSession.getFlowID() : null)) {
                                dropPendingTunnel();
                                cleanupTransientCounterParties();
                                askForConnectionAssistCoreOnly();
                            } else {
                                log(Level.FINE, "Ignoring stale poison tunnel");
                            }
                            break;
                        default:
                            log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                            break;
                    }
                    break;
                // CLIENT_TUNNEL_CONNECTED: traffic goes through this end's relay tunnel client.
                // The entry keeps looking for a direct connection and switches to it as soon as
                // one completes.
                case CLIENT_TUNNEL_CONNECTED:
                    switch (currentEvent) {
                        case replicatorConnected:
                        case clientFailed:
                        case serverFailed:
                        case pingACK:
                            break;
                        case mySignetChanged:
                        case counterPartySignetChanged:
                        case connectionAssist:
                            // A signet change or an assist from the counterparty starts a direct
                            // client attempt while the tunnel stays active.
                            // attemptPeerToPeerConnection does nothing if peer-to-peer is disabled
                            // and the counterparty is not a replicator.
                            attemptPeerToPeerConnection(ConnectionState.CLIENT_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION);
                            break;
                        case peerToPeerDisabled:
                            setConnectionState(ConnectionState.CLIENT_TUNNEL_CONNECTED_CORE_ONLY);
                            break;
                        case queuePayloadContainer:
                            if (queuePayload(event)) {
                                sendNextPayload();
                            }
                            break;
                        case serverConnected:
                            // A direct session replaces the tunnel. The replicator is told to drop
                            // the tunnel first, then switchActiveSession purges the tunnel's queue
                            // and destroys the tunnel session.
                            sendDropTunnel();
                            setConnectionState(ConnectionState.SERVER_CONNECTED);
                            switchActiveSession(event);
                            break;
                        case clientConnected:
                            sendDropTunnel();
                            setConnectionState(ConnectionState.CLIENT_CONNECTED);
                            switchActiveSession(event);
                            break;
                        case offLine:
                            sendDropTunnel();
                            dropActiveSession();
                            purgePayloadQueue();
                            setConnectionState(ConnectionState.OFF_LINE);
                            break;
                        case noNetwork:
                            log(Level.FINE, "No network detected");
                            dropActiveSession();
                            purgePayloadQueue();
                            setConnectionState(ConnectionState.NO_NETWORK);
                            break;
                        case replicatorDisconnected:
                            dropActiveSession();
                            purgePayloadQueue();
                            // The tunnel depends on the replicator, so it is dropped and a direct
                            // client is tried.
                            conditionallyStartClientConnection();
                            break;
                        case manuallyAttemptConnection:
                            // A manual retry only sends a ping over the tunnel; no reply handler
                            // is attached here.
                            pingCounterParty();
                            break;
                        case destroy:
                            dropActiveSession();
                            destroy();
                            break;
                        case ack:
                            payloadACK();
                            break;
                        case clientTunnelFailed:
                            // Only a failure of the active tunnel counts. The replicator is told
                            // to drop that tunnel before an assist is requested.
                            if (Objects.equals(activeSession, event.session)) {
                                log(Level.FINE, "Session {0} client tunnel failed", event.session.getSessionID());
                                sendDropTunnel();
                                dropActiveSession();
                                purgePayloadQueue();
                                askForConnectionAssist();
                            } else {
                                log(Level.FINE, "Ignoring stale client tunnel failed");
                            }
                            break;
                        case poisonTunnel:
                            // A poison event names a flow. Only the active tunnel's flow is acted
                            // on, and no dropTunnel is sent in this case.
                            if (Objects.equals(event.flowID, activeSession != null ? activeSession.getFlowID() : null)) {
                                log(Level.FINE, "Poisoning tunnel");
                                dropActiveSession();
                                purgePayloadQueue();
                                askForConnectionAssist();
                            } else {
                                log(Level.FINE, "Ignoring stale poison tunnel");
                            }
                            break;
                        case sendNextPayload:
                            sendNextPayload();
                            break;
                        case transactionFailed:
                            if (Objects.equals(event.session, activeSession)) {
                                testConnection(event);
                            }
                            break;
                        case pingNAK:
                            if (Objects.equals(event.session, activeSession)) {
                                sendDropTunnel();
                                dropActiveSession();
                                purgePayloadQueue();
                                askForConnectionAssist();
                            }
                            break;
                        default:
                            log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                            break;
                    }
                    break;
                // CLIENT_TUNNEL_CONNECTED_CORE_ONLY: CLIENT_TUNNEL_CONNECTED with peer-to-peer
                // disabled. Direct sessions are destroyed, and every fallback stays core-only.
                case CLIENT_TUNNEL_CONNECTED_CORE_ONLY:
                    switch (currentEvent) {
                        case replicatorConnected:
                        case mySignetChanged:
                        case peerToPeerDisabled:
                        case counterPartySignetChanged:
                        case clientFailed:
                        case serverFailed:
                        case connectionAssist:
                        case pingACK:
                            break;
                        case queuePayloadContainer:
                            if (queuePayload(event)) {
                                sendNextPayload();
                            }
                            break;
                        case serverConnected:
                        case clientConnected:
                            event.session.destroy();
                            break;
                        case offLine:
                            sendDropTunnel();
                            dropActiveSession();
                            purgePayloadQueue();
                            setConnectionState(ConnectionState.OFF_LINE);
                            break;
                        case peerToPeerEnabled:
                            // Once peer-to-peer is enabled again both ends are prompted: this end
                            // starts a direct client attempt, and the counterparty is sent an
                            // assist asking it to try as well.
                            attemptPeerToPeerConnection(ConnectionState.CLIENT_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION);
                            askCounterPartyToAttemptPeerToPeer();
                            break;
                        case noNetwork:
                            log(Level.FINE, "No network detected");
                            dropActiveSession();
                            purgePayloadQueue();
                            setConnectionState(ConnectionState.NO_NETWORK_CORE_ONLY);
                            break;
                        case replicatorDisconnected:
                            dropActiveSession();
                            purgePayloadQueue();
                            askForConnectionAssistCoreOnly();
                            break;
                        case manuallyAttemptConnection:
                            pingCounterParty();
                            break;
                        case destroy:
                            dropActiveSession();
                            destroy();
                            break;
                        case ack:
                            payloadACK();
                            break;
                        case clientTunnelFailed:
                            if (Objects.equals(activeSession, event.session)) {
                                log(Level.FINE, "Session {0} client tunnel failed", event.session.getSessionID());
                                sendDropTunnel();
                                dropActiveSession();
                                purgePayloadQueue();
                                askForConnectionAssistCoreOnly();
                            } else {
                                log(Level.FINE, "Ignoring stale client tunnel failed");
                            }
                            break;
                        case poisonTunnel:
                            if (Objects.equals(event.flowID, activeSession != null ? activeSession.getFlowID() : null)) {
                                log(Level.FINE, "Poisoning tunnel");
                                dropActiveSession();
                                purgePayloadQueue();
                                askForConnectionAssistCoreOnly();
                            } else {
                                log(Level.FINE, "Ignoring stale poison tunnel");
                            }
                            break;
                        case sendNextPayload:
                            sendNextPayload();
                            break;
                        case transactionFailed:
                            if (Objects.equals(event.session, activeSession)) {
                                testConnection(event);
                            }
                            break;
                        case pingNAK:
                            if (Objects.equals(event.session, activeSession)) {
                                log(Level.FINE, "Session {0} pingNAK", event.session.getSessionID());
                                sendDropTunnel();
                                dropActiveSession();
                                purgePayloadQueue();
                                askForConnectionAssistCoreOnly();
                            }
                            break;
                        default:
                            log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                            break;
                    }
                    break;
                // CLIENT_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION: the tunnel carries traffic
                // while a direct client is tried. If the tunnel is lost, the entry falls back to
                // PENDING_CLIENT_CONNECTION, where the client keeps trying.
                case CLIENT_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION:
                    switch (currentEvent) {
                        case replicatorConnected:
                        case receivedConnectCommand:
                        case serverTunnelConnected:
                        case clientTunnelConnected:
                        case peerToPeerEnabled:
                        case manuallyAttemptConnection:
                        case serverFailed:
                        case timeout:
                        case pingACK:
                            break;
                        case peerToPeerDisabled:
                            dropPendingConnection();
                            setConnectionState(ConnectionState.CLIENT_TUNNEL_CONNECTED_CORE_ONLY);
                            break;
                        case queuePayloadContainer:
                            if (queuePayload(event)) {
                                sendNextPayload();
                            }
                            break;
                        case serverConnected:
                            sendDropTunnel();
                            switchActiveSession(event);
                            setConnectionState(ConnectionState.SERVER_CONNECTED);
                            break;
                        case clientConnected:
                            log(Level.FINE, "Session {0} client connected", event.session.getSessionID());
                            sendDropTunnel();
                            setConnectionState(ConnectionState.CLIENT_CONNECTED);
                            switchActiveSession(event);
                            break;
                        case offLine:
                            dropPendingConnection();
                            dropActiveSession();
                            purgePayloadQueue();
                            setConnectionState(ConnectionState.OFF_LINE);
                            break;
                        case counterPartySignetChanged:
                            dropPendingConnection();
                            // Passing the current state leaves the state as it is, while a fresh
                            // direct client attempt replaces the one just dropped.
                            attemptPeerToPeerConnection(connectionState);
                            break;
                        case noNetwork:
                            log(Level.FINE, "No network detected");
                            dropPendingConnection();
                            dropActiveSession();
                            purgePayloadQueue();
                            setConnectionState(ConnectionState.NO_NETWORK);
                            break;
                        case replicatorDisconnected:
                            log(Level.FINE, "Dropping tunnel and switching to pending client connection");
                            dropActiveSession();
                            purgePayloadQueue();
                            setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION);
                            break;
                        case clientFailed:
                        case dropSession:
                            // If the direct client attempt fails, the tunnel continues on its own.
                            if (event.session == pendingClient) {
                                log(Level.FINE, "Pending client failed or was dropped");
                                dropPendingClient();
                                setConnectionState(ConnectionState.CLIENT_TUNNEL_CONNECTED);
                            }
                            break;
                        case destroy:
                            dropPendingConnection();
                            dropActiveSession();
                            destroy();
                            break;
                        case ack:
                            payloadACK();
                            break;
                        case clientTunnelFailed:
                        case pingNAK:
                            // On a tunnel failure or a failed ping, the replicator is told to drop
                            // the tunnel and the entry waits for the direct client.
                            if (Objects.equals(event.session, activeSession)) {
                                sendDropTunnel();
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION);
                            }
                            break;
                        case poisonTunnel:
                            if (Objects.equals(event.flowID, activeSession != null ? activeSession.getFlowID() : null)) {
                                log(Level.FINE, "Dropping tunnel and switching to pending client connection");
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION);
                            } else {
                                log(Level.FINE, "Ignoring stale poison tunnel");
                            }
                            break;
                        case sendNextPayload:
                            sendNextPayload();
                            break;
                        case transactionFailed:
                            testConnection(event);
                            break;
                        default:
                            log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                            break;
                    }
                    break;
                // PENDING_SERVER_TUNNEL_CONNECTION: a tunnel server for an accepted connect
                // command is in pendingSession. A direct server session wins over it, and a
                // repeated connect command replaces the request.
                case PENDING_SERVER_TUNNEL_CONNECTION:
                    switch (currentEvent) {
                        case replicatorConnected:
                        case mySignetChanged:
                        case clientConnected:
                        case counterPartySignetChanged:
                        case manuallyAttemptConnection:
                        case clientFailed:
                        case serverFailed:
                        case assistRequestFailed:
                        case recycle:
                        case clientTunnelFailed:
                        case poisonTunnel:
                            break;
                        case peerToPeerDisabled:
                            setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION_CORE_ONLY);
                            break;
                        case queuePayloadContainer:
                            savePayloadToStorage(event.payloadContainer, true);
                            break;
                        case receivedConnectCommand:
                            rejectConnectionRequest();
                            pendingTransactionID = event.transactionID;
                            pendingDatabaseVersionContainer = event.databaseVersionContainer;
                            startServerTunnelConnection(event.flowID);
                            break;
                        case serverTunnelConnected:
                            log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                            setActiveSession(event);
                            setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED);
                            break;
                        case serverConnected:
                            log(Level.FINE, "Session {0} server connected", event.session.getSessionID());
                            // A direct server session wins over the tunnel.
                            dropPendingTunnel();
                            setActiveSession(event);
                            setConnectionState(ConnectionState.SERVER_CONNECTED);
                            break;
                        case offLine:
                            dropPendingTunnel();
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.OFF_LINE);
                            break;
                        case noNetwork:
                            log(Level.FINE, "No network detected");
                            dropActiveSession();
                            purgePayloadQueue();
                            setConnectionState(ConnectionState.NO_NETWORK);
                            break;
                        case replicatorDisconnected:
                            // Without the replicator the tunnel cannot complete, so it is dropped
                            // and the entry waits.
                            dropPendingTunnel();
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.WAIT);
                            break;
                        case destroy:
                            destroy();
                            break;
                        case ack:
                            payloadACK();
                            break;
                        case serverTunnelFailed:
                            // Failures of earlier tunnel servers are ignored by comparing against
                            // pendingSession.
                            if (Objects.equals(event.session, pendingSession)) {
                                dropPendingTunnel();
                                cleanupTransientCounterParties();
                                setConnectionState(ConnectionState.WAIT);
                            } else {
                                log(Level.FINE, "Ignoring stale server tunnel failed");
                            }
                            break;
                        default:
                            log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                            break;
                    }
                    break;
                // SERVER_TUNNEL_CONNECTED: traffic flows over a tunnel this end accepted. As in
                // CLIENT_TUNNEL_CONNECTED, a direct session replaces it; but when the tunnel
                // fails, this end waits in WAIT instead of asking for an assist.
                case SERVER_TUNNEL_CONNECTED:
                    switch (currentEvent) {
                        case replicatorConnected:
                        case clientFailed:
                        case serverFailed:
                        case pingACK:
                            break;
                        case mySignetChanged:
                        case counterPartySignetChanged:
                        case timeout:
                        case connectionAssist:
                            // Signet changes, timeouts and assists start a direct client attempt
                            // alongside the tunnel.
                            attemptPeerToPeerConnection(ConnectionState.SERVER_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION);
                            break;
                        case peerToPeerDisabled:
                            setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED_CORE_ONLY);
                            break;
                        case queuePayloadContainer:
                            if (queuePayload(event)) {
                                sendNextPayload();
                            }
                            break;
                        case receivedConnectCommand:
                            // A new connect command starts a replacement tunnel server. The
                            // current tunnel keeps working until the new one connects and
                            // setActiveSession destroys the old session.
                            pendingTransactionID = event.transactionID;
                            pendingDatabaseVersionContainer = event.databaseVersionContainer;
                            startServerTunnelConnection(event.flowID);
                            setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                            break;
                        case serverTunnelConnected:
                            log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                            // A newer server tunnel replaces the current one.
                            switchActiveSession(event);
                            break;
                        case serverConnected:
                            log(Level.FINE, "Session {0} server connected", event.session.getSessionID());
                            sendDropTunnel();
                            setConnectionState(ConnectionState.SERVER_CONNECTED);
                            switchActiveSession(event);
                            break;
                        case clientConnected:
                            sendDropTunnel();
                            setConnectionState(ConnectionState.CLIENT_CONNECTED);
                            switchActiveSession(event);
                            break;
                        case offLine:
                            dropActiveSession();
                            purgePayloadQueue();
                            setConnectionState(ConnectionState.OFF_LINE);
                            break;
                        case noNetwork:
                            log(Level.FINE, "No network detected");
                            dropActiveSession();
                            purgePayloadQueue();
                            setConnectionState(ConnectionState.NO_NETWORK);
                            break;
                        case replicatorDisconnected:
                            dropActiveSession();
                            purgePayloadQueue();
                            conditionallyStartClientConnection();
                            break;
                        case manuallyAttemptConnection:
                            pingCounterParty();
                            break;
                        case destroy:
                            dropActiveSession();
                            destroy();
                            break;
                        case ack:
                            payloadACK();
                            break;
                        case serverTunnelFailed:
                            if (Objects.equals(event.session, activeSession)) {
                                log(Level.FINE, "Session {0} server tunnel failed", event.session.getSessionID());
                                sendDropTunnel();
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.WAIT);
                            } else {
                                log(Level.FINE, "Ignoring stale server tunnel failed");
                            }
                            break;
                        case poisonTunnel:
                            if (Objects.equals(event.flowID, activeSession != null ? activeSession.getFlowID() : null)) {
                                log(Level.FINE, "Poisoning tunnel");
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.WAIT);
                            } else {
                                log(Level.FINE, "Ignoring stale poison tunnel");
                            }
                            break;
                        case sendNextPayload:
                            sendNextPayload();
                            break;
                        case transactionFailed:
                            if (Objects.equals(event.session, activeSession)) {
                                testConnection(event);
                            }
                            break;
                        case pingNAK:
                            if (Objects.equals(event.session, activeSession)) {
                                log(Level.FINE, "Session {0} pingNAK", event.session.getSessionID());
                                sendDropTunnel();
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.WAIT);
                            }
                            break;
                        default:
                            log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                            break;
                    }
                    break;
                // PENDING_SERVER_TUNNEL_CONNECTION_CORE_ONLY: PENDING_SERVER_TUNNEL_CONNECTION
                // with peer-to-peer disabled; direct sessions are destroyed.
                case PENDING_SERVER_TUNNEL_CONNECTION_CORE_ONLY:
                    switch (currentEvent) {
                        case mySignetChanged:
                        case counterPartySignetChanged:
                        case manuallyAttemptConnection:
                        case clientFailed:
                        case serverFailed:
                        case assistRequestFailed:
                        case recycle:
                        case clientTunnelFailed:
                        case poisonTunnel:
                        case transactionFailed:
                            break;
                        case queuePayloadContainer:
                            savePayloadToStorage(event.payloadContainer, true);
                            break;
                        case receivedConnectCommand:
                            rejectConnectionRequest();
                            pendingTransactionID = event.transactionID;
                            pendingDatabaseVersionContainer = event.databaseVersionContainer;
                            startServerTunnelConnection(event.flowID);
                            break;
                        case serverTunnelConnected:
                            log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                            setActiveSession(event);
                            setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED_CORE_ONLY);
                            break;
                        case serverConnected:
                            log(Level.FINE, "Session {0} server connected", event.session.getSessionID());
                            event.session.destroy();
                            break;
                        case clientConnected:
                            log(Level.FINE, "Session {0} client connected", event.session.getSessionID());
                            event.session.destroy();
                            break;
                        case offLine:
                            dropPendingTunnel();
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.OFF_LINE);
                            break;
                        case peerToPeerEnabled:
                            // The state is set first, so it stays PENDING_SERVER_TUNNEL_CONNECTION
                            // if attemptPeerToPeerConnection declines. When a direct client is
                            // started, the state moves on to the combined pending state.
                            setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                            attemptPeerToPeerConnection(ConnectionState.PENDING_CLIENT_CONNECTION_PENDING_SERVER_TUNNEL_CONNECTION);
                            break;
                        case noNetwork:
                            log(Level.FINE, "No network detected");
                            dropActiveSession();
                            purgePayloadQueue();
                            setConnectionState(ConnectionState.NO_NETWORK_CORE_ONLY);
                            break;
                        case replicatorDisconnected:
                            dropPendingTunnel();
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.WAIT_CORE_ONLY);
                            break;
                        case destroy:
                            destroy();
                            break;
                        case ack:
                            payloadACK();
                            break;
                        case serverTunnelFailed:
                            if (Objects.equals(event.session, pendingSession)) {
                                dropPendingTunnel();
                                cleanupTransientCounterParties();
                                setConnectionState(ConnectionState.WAIT_CORE_ONLY);
                            } else {
                                log(Level.FINE, "Ignoring stale server tunnel failed");
                            }
                            break;
                        default:
                            log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                            break;
                    }
                    break;
                // SERVER_TUNNEL_CONNECTED_CORE_ONLY: the core-only form of
                // SERVER_TUNNEL_CONNECTED. When the tunnel fails, the entry waits in
                // WAIT_CORE_ONLY.
                case SERVER_TUNNEL_CONNECTED_CORE_ONLY:
                    switch (currentEvent) {
                        case replicatorConnected:
                        case mySignetChanged:
                        case peerToPeerDisabled:
                        case counterPartySignetChanged:
                        case clientFailed:
                        case serverFailed:
                        case timeout:
                        case connectionAssist:
                        case pingACK:
                            break;
                        case queuePayloadContainer:
                            if (queuePayload(event)) {
                                sendNextPayload();
                            }
                            break;
                        case receivedConnectCommand:
                            pendingTransactionID = event.transactionID;
                            pendingDatabaseVersionContainer = event.databaseVersionContainer;
                            startServerTunnelConnection(event.flowID);
                            setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION_CORE_ONLY);
                            break;
                        case serverTunnelConnected:
                            log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                            // Containers queued for the old tunnel are discarded, not sent on the
                            // new one.
                            purgePayloadQueue();
                            switchActiveSession(event);
                            break;
                        case serverConnected:
                        case clientConnected:
                            event.session.destroy();
                            break;
                        case offLine:
                            dropActiveSession();
                            purgePayloadQueue();
                            setConnectionState(ConnectionState.OFF_LINE);
                            break;
                        case peerToPeerEnabled:
                            attemptPeerToPeerConnection(ConnectionState.SERVER_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION);
                            // As in CLIENT_TUNNEL_CONNECTED_CORE_ONLY, both ends are prompted to
                            // try a direct connection.
                            askCounterPartyToAttemptPeerToPeer();
                            break;
                        case noNetwork:
                            log(Level.FINE, "No network detected");
                            dropActiveSession();
                            purgePayloadQueue();
                            setConnectionState(ConnectionState.NO_NETWORK_CORE_ONLY);
                            break;
                        case replicatorDisconnected:
                            dropActiveSession();
                            purgePayloadQueue();
                            setConnectionState(ConnectionState.WAIT_CORE_ONLY);
                            break;
                        case manuallyAttemptConnection:
                            pingCounterParty();
                            break;
                        case destroy:
                            dropActiveSession();
                            destroy();
                            break;
                        case ack:
                            payloadACK();
                            break;
                        case serverTunnelFailed:
                            if (Objects.equals(event.session, activeSession)) {
                                log(Level.FINE, "Session {0} server tunnel failed", event.session.getSessionID());
                                sendDropTunnel();
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.WAIT_CORE_ONLY);
                            } else {
                                log(Level.FINE, "Ignoring stale server tunnel  failed");
                            }
                            break;
                        case poisonTunnel:
                            if (Objects.equals(event.flowID, activeSession != null ? activeSession.getFlowID() : null)) {
                                log(Level.FINE, "Poisoning tunnel");
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.WAIT_CORE_ONLY);
                            } else {
                                log(Level.FINE, "Ignoring stale poison tunnel");
                            }
                            break;
                        case sendNextPayload:
                            sendNextPayload();
                            break;
                        case transactionFailed:
                            if (Objects.equals(event.session, activeSession)) {
                                testConnection(event);
                            }
                            break;
                        case pingNAK:
                            if (Objects.equals(event.session, activeSession)) {
                                log(Level.FINE, "Session {0} pingNAK", event.session.getSessionID());
                                sendDropTunnel();
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.WAIT_CORE_ONLY);
                            }
                            break;
                        default:
                            log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                            break;
                    }
                    break;
                // SERVER_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION: an accepted tunnel is active
                // while a direct client is tried in pendingClient. It is the counterpart of
                // CLIENT_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION.
                case SERVER_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION:
                    switch (currentEvent) {
                        case replicatorConnected:
                        case clientTunnelConnected:
                        case peerToPeerEnabled:
                        case manuallyAttemptConnection:
                        case serverFailed:
                        case pingACK:
                            break;
                        case peerToPeerDisabled:
                            dropPendingClient();
                            setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED_CORE_ONLY);
                            break;
                        case queuePayloadContainer:
                            if (queuePayload(event)) {
                                sendNextPayload();
                            }
                            break;
                        case receivedConnectCommand:
                            pendingTransactionID = event.transactionID;
                            pendingDatabaseVersionContainer = event.databaseVersionContainer;
                            startServerTunnelConnection(event.flowID);
                            // A new connect command returns to the combined pending state, with
                            // the new tunnel server and the existing client attempt both in
                            // progress.
                            setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION_PENDING_SERVER_TUNNEL_CONNECTION);
                            break;
                        case serverTunnelConnected:
                            log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                            switchActiveSession(event);
                            break;
                        case serverConnected:
                            sendDropTunnel();
                            switchActiveSession(event);
                            setConnectionState(ConnectionState.SERVER_CONNECTED);
                            break;
                        case clientConnected:
                            log(Level.FINE, "Session {0} client connected", event.session.getSessionID());
                            sendDropTunnel();
                            setConnectionState(ConnectionState.CLIENT_CONNECTED);
                            switchActiveSession(event);
                            break;
                        case offLine:
                            dropPendingConnection();
                            dropActiveSession();
                            purgePayloadQueue();
                            setConnectionState(ConnectionState.OFF_LINE);
                            break;
                        case counterPartySignetChanged:
                            dropPendingConnection();
                            attemptPeerToPeerConnection(connectionState);
                            break;
                        case noNetwork:
                            log(Level.FINE, "No network detected");
                            dropActiveSession();
                            dropPendingConnection();
                            purgePayloadQueue();
                            setConnectionState(ConnectionState.NO_NETWORK);
                            break;
                        case replicatorDisconnected:
                            log(Level.FINE, "Dropping tunnel and switching to pending client connection");
                            dropActiveSession();
                            purgePayloadQueue();
                            setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION);
                            break;
                        case clientFailed:
                        case dropSession:
                            log(Level.FINE, "Pending client failed or was dropped");
                            // The direct client attempt is dropped and the tunnel continues on its
                            // own.
                            dropPendingConnection();
                            setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED);
                            break;
                        case destroy:
                            dropPendingConnection();
                            dropActiveSession();
                            purgePayloadQueue();
                            destroy();
                            break;
                        case ack:
                            payloadACK();
                            break;
                        case serverTunnelFailed:
                            if (Objects.equals(event.session, activeSession)) {
                                log(Level.FINE, "Session {0} server tunnel failed", event.session.getSessionID());
                                sendDropTunnel();
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION);
                            } else {
                                log(Level.FINE, "Ignoring stale server tunnel failed");
                            }
                            break;
                        case poisonTunnel:
                            if (Objects.equals(event.flowID, activeSession != null ? activeSession.getFlowID() : null)) {
                                log(Level.FINE, "Dropping tunnel and switching to pending client connection");
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION);
                            } else {
                                log(Level.FINE, "Ignoring stale poison tunnel");
                            }
                            break;
                        case sendNextPayload:
                            sendNextPayload();
                            break;
                        case transactionFailed:
                            if (Objects.equals(event.session, activeSession)) {
                                testConnection(event);
                            }
                            break;
                        case pingNAK:
                            if (Objects.equals(event.session, activeSession)) {
                                log(Level.FINE, "Session {0} pingNAK", event.session.getSessionID());
                                sendDropTunnel();
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION);
                            }
                            break;
                        default:
                            log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                            break;
                    }
                    break;
                // DELAY_STARTING_CLIENT_CONNECTION: a jittered wait before trying a direct client.
                // Sessions started by the other side are used during the wait, and a timeout
                // starts the attempt.
                case DELAY_STARTING_CLIENT_CONNECTION:
                    switch (currentEvent) {
                        case replicatorConnected:
                        case peerToPeerEnabled:
                        case counterPartySignetChanged:
                        case replicatorDisconnected:
                        case manuallyAttemptConnection:
                        case recycle:
                            break;
                        case peerToPeerDisabled:
                            // Peer-to-peer was turned off during the delay, so the entry goes
                            // straight to the core-only tunnel or an assist request.
                            if (isShouldStartTunnel()) {
                                startClientTunnelConnectionCoreOnly();
                            } else {
                                askForConnectionAssistCoreOnly();
                            }
                            break;
                        case queuePayloadContainer:
                            savePayloadToStorage(event.payloadContainer, true);
                            break;
                        case receivedConnectCommand:
                            pendingTransactionID = event.transactionID;
                            pendingDatabaseVersionContainer = event.databaseVersionContainer;
                            startServerTunnelConnection(event.flowID);
                            setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                            break;
                        case serverTunnelConnected:
                            log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                            setActiveSession(event);
                            setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED);
                            break;
                        case serverConnected:
                            setActiveSession(event);
                            setConnectionState(ConnectionState.SERVER_CONNECTED);
                            break;
                        case clientTunnelConnected:
                            log(Level.FINE, "Session {0} client tunnel connected", event.session.getSessionID());
                            setActiveSession(event);
                            setConnectionState(ConnectionState.CLIENT_TUNNEL_CONNECTED);
                            break;
                        case clientConnected:
                            setActiveSession(event);
                            setConnectionState(ConnectionState.CLIENT_CONNECTED);
                            break;
                        case offLine:
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.OFF_LINE);
                            break;
                        case noNetwork:
                            log(Level.FINE, "No network detected");
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.NO_NETWORK);
                            break;
                        case destroy:
                            destroy();
                            break;
                        case timeout:
                            // The delay has passed. The client is started, or the entry waits if
                            // this end's role or the counterparty's state calls for it.
                            conditionallyStartClientConnection();
                            break;
                        default:
                            log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                            break;
                    }
                    break;
                // DELAY_STARTING_CLIENT_TUNNEL_CONNECTION: a jittered wait before opening a
                // core-only tunnel client; a timeout opens it.
                case DELAY_STARTING_CLIENT_TUNNEL_CONNECTION:
                    switch (currentEvent) {
                        case replicatorConnected:
                        case peerToPeerDisabled:
                        case peerToPeerEnabled:
                        case counterPartySignetChanged:
                        case replicatorDisconnected:
                        case manuallyAttemptConnection:
                        case recycle:
                            break;
                        case queuePayloadContainer:
                            savePayloadToStorage(event.payloadContainer, true);
                            break;
                        case receivedConnectCommand:
                            pendingTransactionID = event.transactionID;
                            pendingDatabaseVersionContainer = event.databaseVersionContainer;
                            startServerTunnelConnection(event.flowID);
                            setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                            break;
                        case serverTunnelConnected:
                            log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                            setActiveSession(event);
                            setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED);
                            break;
                        case serverConnected:
                            setActiveSession(event);
                            setConnectionState(ConnectionState.SERVER_CONNECTED);
                            break;
                        case clientTunnelConnected:
                            log(Level.FINE, "Session {0} client tunnel connected", event.session.getSessionID());
                            setActiveSession(event);
                            setConnectionState(ConnectionState.CLIENT_TUNNEL_CONNECTED);
                            break;
                        case clientConnected:
                            setActiveSession(event);
                            setConnectionState(ConnectionState.CLIENT_CONNECTED);
                            break;
                        case offLine:
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.OFF_LINE);
                            break;
                        case noNetwork:
                            log(Level.FINE, "No network detected");
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.NO_NETWORK);
                            break;
                        case destroy:
                            destroy();
                            break;
                        case timeout:
                            startClientTunnelConnectionCoreOnly();
                            break;
                        default:
                            log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                            break;
                    }
                    break;
                // WAITING_FOR_CONNECTION_ASSIST: an assist request went to the replicator. Any
                // session or connect command that arrives cancels that request before it is used.
                case WAITING_FOR_CONNECTION_ASSIST:
                    switch (currentEvent) {
                        case replicatorConnected:
                            // The replicator came back, so the assist request is made again.
                            askForConnectionAssist();
                            break;
                        case mySignetChanged:
                        case peerToPeerEnabled:
                        case replicatorDisconnected:
                        case ack:
                        case clientTunnelFailed:
                        case poisonTunnel:
                            break;
                        case peerToPeerDisabled:
                            setConnectionState(ConnectionState.WAITING_FOR_CONNECTION_ASSIST_CORE_ONLY);
                            break;
                        case queuePayloadContainer:
                            savePayloadToStorage(event.payloadContainer, true);
                            break;
                        case receivedConnectCommand:
                            // The counterparty reached this end by itself, so the outstanding
                            // assist request is withdrawn.
                            cancelAssistRequest();
                            pendingTransactionID = event.transactionID;
                            pendingDatabaseVersionContainer = event.databaseVersionContainer;
                            startServerTunnelConnection(event.flowID);
                            setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                            break;
                        case serverTunnelConnected:
                            log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                            cancelAssistRequest();
                            setActiveSession(event);
                            setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED);
                            break;
                        case serverConnected:
                            cancelAssistRequest();
                            setActiveSession(event);
                            setConnectionState(ConnectionState.SERVER_CONNECTED);
                            break;
                        case clientTunnelConnected:
                            log(Level.FINE, "Session {0} client tunnel connected", event.session.getSessionID());
                            cancelAssistRequest();
                            setActiveSession(event);
                            setConnectionState(ConnectionState.CLIENT_TUNNEL_CONNECTED);
                            break;
                        case clientConnected:
                            cancelAssistRequest();
                            setActiveSession(event);
                            setConnectionState(ConnectionState.CLIENT_CONNECTED);
                            break;
                        case offLine:
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.OFF_LINE);
                            break;
                        case counterPartySignetChanged:
                            cancelAssistRequest();
                            log(Level.FINE, "Conditionally starting a client connection because counterParty signet changed");
                            conditionallyStartClientConnection();
                            break;
                        case noNetwork:
                            log(Level.FINER, "No network detected");
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.NO_NETWORK);
                            break;
                        case manuallyAttemptConnection:
                            log(Level.FINE, "Manual attempt to conditionally start a client connection");
                            cancelAssistRequest();
                            conditionallyStartClientConnection();
                            break;
                        case destroy:
                            cancelAssistRequest();
                            destroy();
                            break;
                        case assistRequestFailed:
                            if (Transporter.getInstance().isReplicatorConnected()) {
                                askForConnectionAssist();
                            }
                            break;
                        case timeout:
                            // A timeout sends the assist request. delayAssistRequest schedules a
                            // delay instead of sending, and the entry stays in this state until
                            // then.
                            sendAssistRequest();
                            break;
                        case connectionAssist:
                            log(Level.FINE, "Received a connection assist");
                            // The counterparty was prompted through the replicator, so a direct
                            // client is tried now.
                            conditionallyStartClientConnection();
                            break;
                        default:
                            log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                            break;
                    }
                    break;
                // WAITING_FOR_CONNECTION_ASSIST_CORE_ONLY: the same wait with peer-to-peer
                // disabled. Only tunnels are used, and an assist leads to a tunnel client if this
                // end opens tunnels.
                case WAITING_FOR_CONNECTION_ASSIST_CORE_ONLY:
                    switch (currentEvent) {
                        case replicatorConnected:
                            askForConnectionAssistCoreOnly();
                            break;
                        case mySignetChanged:
                        case peerToPeerDisabled:
                        case counterPartySignetChanged:
                        case replicatorDisconnected:
                        case ack:
                        case clientTunnelFailed:
                        case poisonTunnel:
                            break;
                        case queuePayloadContainer:
                            savePayloadToStorage(event.payloadContainer, true);
                            break;
                        case receivedConnectCommand:
                            cancelAssistRequest();
                            pendingTransactionID = event.transactionID;
                            pendingDatabaseVersionContainer = event.databaseVersionContainer;
                            startServerTunnelConnection(event.flowID);
                            setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                            break;
                        case serverTunnelConnected:
                            log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                            cancelAssistRequest();
                            setActiveSession(event);
                            setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED_CORE_ONLY);
                            break;
                        case serverConnected:
                        case clientConnected:
                            event.session.destroy();
                            break;
                        case clientTunnelConnected:
                            log(Level.FINE, "Session {0} client tunnel connected", event.session.getSessionID());
                            cancelAssistRequest();
                            setActiveSession(event);
                            setConnectionState(ConnectionState.CLIENT_TUNNEL_CONNECTED_CORE_ONLY);
                            break;
                        case offLine:
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.OFF_LINE);
                            break;
                        case peerToPeerEnabled:
                            setConnectionState(ConnectionState.WAITING_FOR_CONNECTION_ASSIST);
                            break;
                        case noNetwork:
                            log(Level.FINER, "No network detected");
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.NO_NETWORK_CORE_ONLY);
                            break;
                        case manuallyAttemptConnection:
                            log(Level.FINE, "Manual attempt to conditionally start a client connection");
                            cancelAssistRequest();
                            if (isShouldStartTunnel()) {
                                startClientTunnelConnectionCoreOnly();
                            } else {
                                askForConnectionAssistCoreOnly();
                            }
                            break;
                        case destroy:
                            cancelAssistRequest();
                            destroy();
                            break;
                        case assistRequestFailed:
                            if (Transporter.getInstance().isReplicatorConnected()) {
                                askForConnectionAssistCoreOnly();
                            }
                            break;
                        case timeout:
                            sendAssistRequest();
                            break;
                        case connectionAssist:
                            log(Level.FINE, "Received a connection assist");
                            if (isShouldStartTunnel()) {
                                startClientTunnelConnectionCoreOnly();
                            }
                            break;
                        default:
                            log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                            break;
                    }
                    break;
                // ZEROIZING: entered when the counterparty is neither normal nor adding. New
                // sessions are destroyed and connect commands refused; only destroy leaves this
                // state.
                case ZEROIZING:
                    switch (currentEvent) {
                        case replicatorConnected:
                        case mySignetChanged:
                        case peerToPeerDisabled:
                        case queuePayloadContainer:
                        case offLine:
                        case peerToPeerEnabled:
                        case counterPartySignetChanged:
                        case noNetwork:
                        case replicatorDisconnected:
                        case manuallyAttemptConnection:
                            break;
                        case receivedConnectCommand:
                            pendingTransactionID = event.transactionID;
                            pendingDatabaseVersionContainer = event.databaseVersionContainer;
                            pendingFlowID = event.flowID;
                            rejectConnectionRequest();
                            break;
                        case serverTunnelConnected:
                        case serverConnected:
                        case clientTunnelConnected:
                        case clientConnected:
                            event.session.destroy();
                            break;
                        case destroy:
                            destroy();
                            break;
                        case poisonTunnel:
                            if (Objects.equals(event.flowID, activeSession != null ? activeSession.getFlowID() : null)) {
                                // A poison event for the still-active flow drops that session.
                                dropActiveSession();
                            } else {
                                log(Level.FINE, "Ignoring stale poison tunnel");
                            }
                            break;
                        default:
                            log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                            break;
                    }
                    break;
                // DESTROYED: the final state, set by destroy. Late sessions are destroyed and
                // connect commands refused. A further destroy event does nothing, because
                // keepRunning is already false.
                case DESTROYED:
                    switch (currentEvent) {
                        case replicatorConnected:
                        case mySignetChanged:
                        case peerToPeerDisabled:
                        case queuePayloadContainer:
                        case offLine:
                        case peerToPeerEnabled:
                        case counterPartySignetChanged:
                        case noNetwork:
                        case replicatorDisconnected:
                        case manuallyAttemptConnection:
                        case clientFailed:
                        case serverFailed:
                        case clientTunnelFailed:
                        case serverTunnelFailed:
                            break;
                        case receivedConnectCommand:
                            pendingTransactionID = event.transactionID;
                            pendingDatabaseVersionContainer = event.databaseVersionContainer;
                            pendingFlowID = event.flowID;
                            rejectConnectionRequest();
                            break;
                        case serverTunnelConnected:
                        case serverConnected:
                        case clientTunnelConnected:
                        case clientConnected:
                            event.session.destroy();
                            // After the late session is destroyed, the cleanup call releases the
                            // entry through Transporter when the counterparty is transient or no
                            // longer valid.
                            cleanupTransientCounterParties();
                            break;
                        case destroy:
                            destroy();
                            break;
                        case poisonTunnel:
                            if (Objects.equals(event.flowID, activeSession != null ? activeSession.getFlowID() : null)) {
                                log(Level.FINE, "Poisoning tunnel");
                                dropActiveSession();
                                purgePayloadQueue();
                            } else {
                                log(Level.FINE, "Ignoring stale poison tunnel");
                            }
                            break;
                        default:
                            log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                            break;
                    }
                    break;
                // QUARANTINE: the counterparty endpoint is flagged as quarantined, so this end
                // opens no client connections and destroys client sessions. Incoming server
                // sessions and accepted tunnels are still used, and release lifts the quarantine.
                case QUARANTINE:
                    switch (currentEvent) {
                        case mySignetChanged:
                        case counterPartySignetChanged:
                        case replicatorDisconnected:
                        case manuallyAttemptConnection:
                        case clientFailed:
                        case serverFailed:
                        case ack:
                        case assistRequestFailed:
                        case recycle:
                        case clientTunnelFailed:
                        case serverTunnelFailed:
                        case poisonTunnel:
                            break;
                        case peerToPeerDisabled:
                            setConnectionState(ConnectionState.QUARANTINE_CORE_ONLY);
                            break;
                        case queuePayloadContainer:
                            savePayloadToStorage(event.payloadContainer, true);
                            break;
                        case receivedConnectCommand:
                            pendingTransactionID = event.transactionID;
                            pendingDatabaseVersionContainer = event.databaseVersionContainer;
                            startServerTunnelConnection(event.flowID);
                            setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                            break;
                        case serverTunnelConnected:
                            log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                            setActiveSession(event);
                            setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED);
                            break;
                        case serverConnected:
                            log(Level.FINE, "Session {0} server connected", event.session.getSessionID());
                            setActiveSession(event);
                            setConnectionState(ConnectionState.SERVER_CONNECTED);
                            break;
                        case clientTunnelConnected:
                        case clientConnected:
                            log(Level.FINE, "Session {0} client connected", event.session.getSessionID());
                            event.session.destroy();
                            break;
                        case offLine:
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.OFF_LINE);
                            break;
                        case noNetwork:
                            log(Level.FINE, "No network detected");
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.NO_NETWORK);
                            break;
                        case destroy:
                            destroy();
                            break;
                        case release:
                            // On release a client connection is tried again; startClientConnection
                            // checks the quarantine flag again first.
                            conditionallyStartClientConnection();
                            break;
                        default:
                            log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                            break;
                    }
                    break;
                // QUARANTINE_CORE_ONLY: quarantine with peer-to-peer disabled. Sessions and
                // connect commands it accepts lead to the states without the CORE_ONLY suffix.
                case QUARANTINE_CORE_ONLY:
                    switch (currentEvent) {
                        case mySignetChanged:
                        case counterPartySignetChanged:
                        case replicatorDisconnected:
                        case manuallyAttemptConnection:
                        case clientFailed:
                        case serverFailed:
                        case ack:
                        case assistRequestFailed:
                        case recycle:
                        case clientTunnelFailed:
                        case serverTunnelFailed:
                        case poisonTunnel:
                            break;
                        case queuePayloadContainer:
                            savePayloadToStorage(event.payloadContainer, true);
                            break;
                        case receivedConnectCommand:
                            pendingTransactionID = event.transactionID;
                            pendingDatabaseVersionContainer = event.databaseVersionContainer;
                            startServerTunnelConnection(event.flowID);
                            setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                            break;
                        case serverTunnelConnected:
                            log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                            setActiveSession(event);
                            setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED);
                            break;
                        case serverConnected:
                            log(Level.FINE, "Session {0} server connected", event.session.getSessionID());
                            setActiveSession(event);
                            setConnectionState(ConnectionState.SERVER_CONNECTED);
                            break;
                        case clientTunnelConnected:
                        case clientConnected:
                            log(Level.FINE, "Session {0} client connected", event.session.getSessionID());
                            event.session.destroy();
                            break;
                        case offLine:
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.OFF_LINE);
                            break;
                        case peerToPeerEnabled:
                            setConnectionState(ConnectionState.QUARANTINE);
                            break;
                        case noNetwork:
                            log(Level.FINE, "No network detected");
                            cleanupTransientCounterParties();
                            setConnectionState(ConnectionState.NO_NETWORK);
                            break;
                        case destroy:
                            destroy();
                            break;
                        case release:
                            // On release the core-only path resumes: the end that opens tunnels
                            // opens one, and the other end waits.
                            resetBacklog();
                            if (preferTunnelClientConnections) {
                                startClientTunnelConnectionCoreOnly();
                            } else {
                                setConnectionState(ConnectionState.WAIT_CORE_ONLY);
                            }
                            break;
                        default:
                            log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                            break;
                    }
                    break;
                // Every ConnectionState has a case above. This default matters only for a state
                // added without one, whose events would then be ignored without a log line.
                default:
                    break;
            }
        } catch (Exception ex) {
            // Before destroy, a fault is logged at SEVERE with its full stack trace and also
            // printed to standard error. After destroy, faults are not reported.
            if (keepRunning) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                log(Level.SEVERE, "Fault in event handler: event = {0}, stackTrace = {1}", new Object[]{event, sw.toString()});
                ex.printStackTrace();
            }
        }
        // The history records each event with the state reached after handling it, including when
        // the handler threw.
        if (recordEventHistory) {
            eventHistory.put(event, connectionState);
        }
    }

    /**
     * Writes a ping packet straight onto the active session and sets pendingFlowID to that
     * session's flow. Unlike testConnection, no reply handler or timeout is set up. Without an
     * active session it does nothing.
     */
    private void pingCounterParty() {
        if (activeSession != null) {
            pendingFlowID = activeSession.getFlowID();
            Payload payload = Payload.ping(MY_ENDPOINT_ID, counterPartyID, "");
            Packet packet = new Packet(MY_ENDPOINT_ID, counterPartyID, counterParty.getSignet(), payload.toString());
            activeSession.write(packet);
        }
    }

    /**
     * Refuses the connect command held in pendingTransactionID and pendingFlowID by sending a
     * negative connectReply through tag switching. It then clears all three pending fields, so the
     * same request cannot be answered twice or picked up by a later startServerTunnelConnection.
     */
    private void rejectConnectionRequest() {
        Payload payload = Payload.connectReply(pendingTransactionID, false);
        Packet packet = new Packet(MY_ENDPOINT_ID, counterPartyID, pendingFlowID, counterParty.getSignet(), payload.toString());
        // A failed send is only logged; the pending fields are cleared regardless.
        if (Transporter.getInstance().sendViaTagSwitch(packet, null) == false) {
            log(Level.WARNING, "Unable to send reject connection reply");
        }
        pendingTransactionID = null;
        pendingDatabaseVersionContainer = null;
        pendingFlowID = null;
    }

    /**
     * Tests the direct link with a Transporter ping that times out after 3 seconds. The reply
     * handler turns the outcome into a pingACK or pingNAK event for this counterparty, and the
     * current state acts on that event. doingPing keeps one test in flight; further requests are
     * ignored until a reply or timeout clears it.
     */
    private void testConnection(FibEntryEvent event) {
        if (doingPing == false) {
            doingPing = true;
            log(Level.FINE, "Testing peer to peer connection");
            Transporter.getInstance().ping(counterPartyID, new ReplyHandler() {
                @Override
                public void ack(Payload payload) {
                    // The event carries the triggering event's transaction ID and whatever session
                    // is active when the reply arrives. pingNAK handlers compare that session with
                    // activeSession to ignore results for a session that has since been replaced.
                    Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.pingACK(counterPartyID, event.transactionID, activeSession));
                    doingPing = false;
                }

                @Override
                public void nak() {
                    Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.pingNAK(counterPartyID, event.transactionID, activeSession));
                    doingPing = false;
                }
            }, TimeUnit.SECONDS.toMillis(3), "testConnection");
        } else {
            log(Level.FINE, "Ignoring attempt to start another ping, already pinging");
        }
    }

    /**
     * Handles the counterparty's ACK for the in-flight container: counts a sent packet, releases
     * the container and sends the next one. An ACK with nothing in flight still counts a packet
     * and tries to send.
     */
    private void payloadACK() {
        incrementPacketsSent();
        if (activePayloadContainer != null) {
            if (activePayloadContainer.isPayload()) {
                // The stored file of a payload is deleted only now, after the ACK. The backlog
                // then shrinks by the payload's length, clamped at zero. Example: a backlog of 300
                // and a 120-character payload leave 180.
                deletePayloadContainer(activePayloadContainer);
                totalBytesInBacklog = Math.max(0, totalBytesInBacklog - activePayloadContainer.payloadString.length());
            } else if (activePayloadContainer.isTagSwitchPacket() && I_AM_A_HUMAN_OR_THING) {
                // For a relayed tag-switch packet, an ack FibEntryEvent is routed for the packet's
                // destination ID, passing the acknowledgement on.
                Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.ack(activePayloadContainer.tagSwitchPacket.getDestinationID(), null));
            }
            activePayloadContainer = null;
        }
        sendNextPayload();
    }

    private String getQueueVirtualDirectory() {
        return queueVirtualDirectory;
    }

    /**
     * Virtual path of a stored payload file: the queue directory, the platform separator, then the
     * file name, for example queue/<counterparty>/17.
     */
    public String getVirtualPath(String fileName) {
        return getQueueVirtualDirectory() + File.separator + fileName;
    }

    /**
     * Scans the queue directory for the highest numeric file name, so that new files are numbered
     * after every existing one. Names that do not parse as a long are logged and deleted. Example:
     * files 3, 9 and 12 leave lastFileNumber at 12, and the next stored payload is written as 13.
     */
    private void restoreLastFileNumber() {
        SecureFileSystem.getVirtualFiles(getQueueVirtualDirectory()).forEach(virtualPath -> {
            File file = new File(virtualPath);
            String fileNameString = file.getName();
            try {
                long number = Long.parseLong(fileNameString);
                if (number > lastFileNumber) {
                    lastFileNumber = number;
                }
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Detected illegal file name {0} in payload queue", fileNameString);
                SecureFileSystem.deleteVirtualFile(virtualPath);
            }
        });
    }

    /**
     * Stores a payload in this counterparty's queue directory, only between human or thing
     * endpoints and only for the listed commands; this method keeps no copy of other payloads,
     * tag-switch packets or other pairings. The file is named by the next lastFileNumber. With
     * dropTransactions set, used when a payload arrives while not connected, request-style
     * commands are also NAKed so that their callers fail at once.
     */
    private void savePayloadToStorage(PayloadContainer payloadContainer, boolean dropTransactions) {
        if (I_AM_A_HUMAN_OR_THING && counterPartyIsHumanOrThing && payloadContainer.isPayload()) {
            switch (payloadContainer.payload.getCommand()) {
                case addMessageViewer:
                case putSignet:
                case deleteEndpoint:
                case inviteToJoinConversation:
                case acceptConversation:
                case rejectConversation:
                case requestIntroduction:
                    try {
                        // The number is taken before saving, so a failed save leaves a gap in the
                        // numbering. Gaps do not affect fetchPayloadContainerFromStorage, which
                        // only looks for the smallest number.
                        payloadContainer.payloadFileName = String.valueOf(++lastFileNumber);
                        String virtualPath = getVirtualPath(payloadContainer.payloadFileName);
                        if (SecureFileSystem.savePayloadStringToVirtualFile(payloadContainer.payloadString, virtualPath)) {
                            log(Level.FINE, "Stored payload {0}", payloadContainer.payloadFileName);
                        } else {
                            // A null file name tells deletePayloadContainer and purgePayloadQueue
                            // that there is no file to remove.
                            payloadContainer.payloadFileName = null;
                        }
                    } catch (Exception ex) {
                        log(Level.WARNING, "Could not persist payload ->{0}: {1}", new Object[]{payloadContainer.payload.getCommand(), ex.toString()});
                        payloadContainer.payloadFileName = null;
                    }
                    break;
            }
            // nakTransaction fails only commands that wait for a reply. None of the stored
            // commands are among them, so stored commands stay on disk to be sent later.
            if (dropTransactions) {
                nakTransaction(payloadContainer);
            }
        }
    }

    /**
     * Removes the stored copy of a container on a human or thing end. For a human or thing
     * counterparty that copy is a file in the queue directory; for a replicator counterparty it is
     * held by Transporter. Containers without a file name are skipped.
     */
    private void deletePayloadContainer(PayloadContainer payloadContainer) {
        if (I_AM_A_HUMAN_OR_THING && payloadContainer.isPayload() && payloadContainer.payloadFileName != null) {
            if (counterPartyIsHumanOrThing) {
                if (SecureFileSystem.deleteVirtualFile(getVirtualPath(payloadContainer.payloadFileName))) {
                    log(Level.FINE, "Deleted stored payload {0}", payloadContainer.payloadFileName);
                }
            } else if (counterPartyIsReplicator) {
                Transporter.getInstance().deleteReplicatorPayloadContainer(payloadContainer);
            }
        }
    }

    /**
     * Supplies the next stored payload when the in-memory queues are empty. For a human or thing
     * counterparty it reads the file with the smallest number, which is the oldest; for a
     * replicator counterparty it asks Transporter. It returns null when nothing is stored or this
     * end is not human or thing. The file stays on disk until payloadACK deletes it.
     */
    private PayloadContainer fetchPayloadContainerFromStorage() {
        if (I_AM_A_HUMAN_OR_THING) {
            if (counterPartyIsHumanOrThing) {
                List<String> virtualPaths = SecureFileSystem.getVirtualFiles(getQueueVirtualDirectory());
                if (virtualPaths.isEmpty() == false) {
                    // Starts above every possible number so that the first parsable file wins.
                    // Example: files 13, 14 and 20 give 13.
                    long nextFileNumber = Long.MAX_VALUE;
                    String nextVirtualPath = null;
                    for (String virtualPath : virtualPaths) {
                        File file = new File(virtualPath);
                        String fileNameString = file.getName();
                        try {
                            long number = Long.parseLong(fileNameString);
                            if (number < nextFileNumber) {
                                nextFileNumber = number;
                                nextVirtualPath = virtualPath;
                            }
                        } catch (Exception ex) {
                            LOG.log(Level.WARNING, "Detected illegal file name {0} in payload queue", fileNameString);
                            SecureFileSystem.deleteVirtualFile(virtualPath);
                        }
                    }
                    if (nextVirtualPath != null) {
                        try {
                            Payload payload = SecureFileSystem.getPayloadFromVirtualFile(nextVirtualPath);
                            if (payload != null) {
                                PayloadContainer payloadContainer = new PayloadContainer(payload, payload.toString());
                                payloadContainer.payloadFileName = String.valueOf(nextFileNumber);
                                log(Level.FINE, "fetched stored payload {0}", nextVirtualPath);
                                // A stored revoke marks the counterparty as deleting, just as
                                // queuePayload does for a live one, so later payloads are refused.
                                if (isRevokeRelationship(payload)) {
                                    counterParty.setEndpointState(EndpointState.deleting);
                                }
                                return payloadContainer;
                            }
                        } catch (Exception ex) {
                            LOG.log(Level.WARNING, "Fault reading payload object", ex);
                        }
                        // Reached when the file yields no payload or reading it throws. The file
                        // is deleted so that the next call moves on to the following number.
                        SecureFileSystem.deleteVirtualFile(nextVirtualPath);
                    }
                }
            } else if (counterPartyIsReplicator) {
                return Transporter.getInstance().fetchReplicatorPayloadContainerFromStorage();
            }
        }
        return null;
    }

    long getTotalBytesInBacklog() {
        return totalBytesInBacklog;
    }

    /**
     * Removes the whole queue directory of a human or thing counterparty.
     * cleanupTransientCounterParties uses it when the counterparty is no longer valid.
     */
    private void deletePayloadQueue() {
        if (counterPartyIsHumanOrThing) {
            if (SecureFileSystem.deleteVirtualDirectory(getQueueVirtualDirectory()) > 0) {
                log(Level.FINEST, "Deleted payload queue");
            }
        }
    }

    /**
     * True when the counterparty endpoint is in the deleting state; queuePayload then refuses new
     * payloads.
     */
    private boolean isDeleting() {
        return EndpointState.deleting.equals(counterParty.getEndpointState());
    }

    /**
     * A revoke is either a deleteEndpoint that names this endpoint or a deleteFederation that
     * names this end's federation. Every other command returns false.
     */
    private boolean isRevokeRelationship(Payload payload) {
        switch (payload.getCommand()) {
            case deleteEndpoint:
                return MY_ENDPOINT_ID.equals(payload.getEndpointID());
            case deleteFederation:
                return EndpointFactory.getMyFederationID().equals(payload.getFederationID());
        }
        return false;
    }

    /**
     * Adds a container to the queue chosen by its priority and returns whether a new entry was
     * added; callers send only when it was. Payloads are stored when eligible and counted in the
     * byte backlog. Between human or thing endpoints, a queued payload that isReplaceableBy the
     * new one is updated in place instead. Tag-switch packets are queued without storage or byte
     * counting.
     */
    private boolean queuePayload(FibEntryEvent event) {
        boolean addPayload = true;
        LinkedList<PayloadContainer> selectedQueue = determineQueueToSavePayloadTo(event.payloadContainer);
        if (event.payloadContainer.isPayload()) {
            Payload payload = event.payloadContainer.payload;
            String payloadString = event.payloadContainer.payloadString;
            // revoke relationship payloads purge the queue and are always added to the expedited queue
            if (isRevokeRelationship(payload)) {
                // A revoke overrides everything queued. The counterparty is marked deleting, the
                // queues are purged, and the revoke alone goes into the expedited queue, stored if
                // eligible. The purge has just cleared the in-flight container, so the backlog
                // becomes the revoke's length.
                counterParty.setEndpointState(EndpointState.deleting);
                purgePayloadQueue();
                savePayloadToStorage(event.payloadContainer, false);
                expeditePayloadContainers.addLast(event.payloadContainer);
                totalBytesInBacklog = event.payloadContainer.payloadString.length() + ((activePayloadContainer != null) ? activePayloadContainer.payloadString.length() : 0);
                return true;
            }

            // Once the counterparty is being deleted, new payloads are dropped and false is
            // returned; nothing is stored for them.
            if (isDeleting() == true) {
                return false;
            }

            int payloadLength = payloadString.length();
            if ((I_AM_A_HUMAN_OR_THING && counterPartyIsHumanOrThing)) {
                // Search for a queued payload that the new one replaces
                for (PayloadContainer container : selectedQueue) {
                    // Only the first replaceable payload in the same queue is updated, and its
                    // byte count is swapped for the new payload's. Example: replacing a queued
                    // 200-character payload with a 150-character one lowers the backlog by 50.
                    if (container.isPayload() && container.isReplaceableBy(payload)) {
                        totalBytesInBacklog = Math.max(0, totalBytesInBacklog - container.payloadString.length());
                        container.payload = payload;
                        container.payloadString = payloadString;
                        totalBytesInBacklog += payloadLength;
                        log(Level.FINE, "Replacing older {0} with newer payload", payload.getCommand());
                        addPayload = false;
                        // A stored copy is rewritten: the old file is deleted and the container is
                        // saved again through savePayloadToStorage, which gives it a new, higher
                        // number when its command is one that is stored.
                        if (container.payloadFileName != null) {
                            deletePayloadContainer(container);
                            savePayloadToStorage(container, false);
                        }
                        break;
                    }
                }
            }
            if (addPayload) {
                savePayloadToStorage(event.payloadContainer, false);
                selectedQueue.addLast(event.payloadContainer);
                totalBytesInBacklog += payloadLength;
                // The peak counts entries, not bytes.
                long backlog = getTotalQueueSize();
                if (backlog > peakPayloadBacklog) {
                    peakPayloadBacklog = backlog;
                }
            }
        } else if (event.payloadContainer.isTagSwitchPacket()) {
            selectedQueue.addLast(event.payloadContainer);
        }
        return addPayload;
    }

    /**
     * Maps a container's priority to a queue: 0 to expedited, 1 to priority, any other value to
     * bulk. Tag-switch packets use the packet's priority field; payloads use the payload's
     * priority.
     */
    LinkedList<PayloadContainer> determineQueueToSavePayloadTo(PayloadContainer payloadContainer) {
        if (payloadContainer.isTagSwitchPacket()) {
            switch (payloadContainer.tagSwitchPacket.priority) {
                case 0:
                    return expeditePayloadContainers;
                case 1:
                    return priorityPayloadContainers;
                default:
                    return payloadContainers;
            }
        }
        switch (payloadContainer.payload.getPayloadPriority()) {
            case 0:
                return expeditePayloadContainers;
            case 1:
                return priorityPayloadContainers;
            default:
                return payloadContainers;
        }
    }

    /**
     * Chooses the queue to send from next and advances the interleave counters. It returns an
     * empty queue only when all three are empty; in that case it returns the bulk queue.
     */
    LinkedList<PayloadContainer> determineQueueToGetPayloadFrom() {
        // The counter is post-incremented, so values 0 to 6 enter the favoured branch and the
        // eighth call reaches the cycle end below. With all queues non-empty the sequence is
        // expedited, expedited, priority, expedited, expedited, priority, expedited, bulk.
        if (patternLengthCounter++ < PRIORITY_PATTERN_LENGTH) {
            if (expeditedLengthCounter++ < EXPEDITED_PATTERN_LENGTH) {
                if (!expeditePayloadContainers.isEmpty()) {
                    return expeditePayloadContainers;
                }
                if (!priorityPayloadContainers.isEmpty()) {
                    // Taking priority because expedited is empty undoes the increment, so priority
                    // picks do not use up the expedited run.
                    expeditedLengthCounter = Math.max(0, expeditedLengthCounter - 1);
                    return priorityPayloadContainers;
                }
            } else {
                // Each third favoured pick tries priority first. If priority is empty, expedited
                // is taken and counted as the first pick of the next run.
                expeditedLengthCounter = 0;
                if (!priorityPayloadContainers.isEmpty()) {
                    return priorityPayloadContainers;
                }
                if (!expeditePayloadContainers.isEmpty()) {
                    expeditedLengthCounter++;
                    return expeditePayloadContainers;
                }
            }
        }
        // Reached on the eighth call, or earlier when both favoured queues are empty. Either way
        // the cycle restarts, and bulk is preferred with the other queues as fallbacks.
        patternLengthCounter = 0;
        expeditedLengthCounter = 0;
        if (!payloadContainers.isEmpty()) {
            return payloadContainers;
        }
        if (!expeditePayloadContainers.isEmpty()) {
            return expeditePayloadContainers;
        }
        if (!priorityPayloadContainers.isEmpty()) {
            return priorityPayloadContainers;
        }
        // return the default queue even if it is empty
        return payloadContainers;
    }

    /**
     * Number of entries across the three queues; the in-flight container is not included
     * (getTotalBacklog adds it).
     */
    private int getTotalQueueSize() {
        return expeditePayloadContainers.size() + payloadContainers.size() + priorityPayloadContainers.size();
    }

    /**
     * Writes one container when connected and nothing is in flight, first loading one stored
     * payload if every queue is empty. When the queues were empty on entry and nothing was
     * written, it reports the backlog as cleared and applies a pending delete or add of the
     * counterparty endpoint.
     */
    private void sendNextPayload() {
        // Measured before any stored payload is loaded, so the empty-queue branch below runs only
        // when nothing was queued on entry.
        boolean queuesEmpty = getTotalQueueSize() == 0;
        // Storage is read one payload at a time, and only once memory holds nothing queued or in
        // flight.
        if (isConnected() && queuesEmpty && activePayloadContainer == null) {
            PayloadContainer payloadContainer = fetchPayloadContainerFromStorage();
            if (payloadContainer != null) {
                LinkedList<PayloadContainer> selectedQueue = determineQueueToSavePayloadTo(payloadContainer);
                selectedQueue.addLast(payloadContainer);
                totalBytesInBacklog += payloadContainer.payloadString.length();
                long backlog = getTotalQueueSize();
                if (backlog > peakPayloadBacklog) {
                    peakPayloadBacklog = backlog;
                }
            }
        }
        LinkedList<PayloadContainer> selectedQueue = determineQueueToGetPayloadFrom();
        if (selectedQueue == expeditePayloadContainers) {
            log(Level.FINEST, "Selected expedited queue, {0}/{1}", new Object[]{patternLengthCounter, expeditedLengthCounter});
        } else if (selectedQueue == priorityPayloadContainers) {
            log(Level.FINEST, "Selected priority queue, {0}/{1}", new Object[]{patternLengthCounter, expeditedLengthCounter});
        } else {
            log(Level.FINEST, "Selected bulk queue, {0}/{1}", new Object[]{patternLengthCounter, expeditedLengthCounter});
        }
        // This keeps at most one container in flight. selectedQueue is empty only when all three
        // queues are empty.
        if (isConnected() && !selectedQueue.isEmpty() && activePayloadContainer == null) {
            // Nothing is written to an invalid counterparty; the container stays queued.
            if (isCounterPartyValid()) {
                if (I_AM_A_HUMAN_OR_THING) {
                    // Progress value for listeners, reported only when it moves by more than about
                    // 0.1 from the last report. Example: after resetBacklog sets lastPercentage to
                    // -1, a value of 0.0 differs by 1.0 and is reported.
                    double percentage = sessionTotal / (sessionTotal + getTotalQueueSize());
                    if (Math.abs(lastPercentage - percentage) > .09999) {
                        lastPercentage = percentage;
                        if (Transporter.getInstance().isEndpointConnectionChangeListeners()) {
                            Transporter.getInstance().queueEndpointChangeEvent(EventContainer.backlogChanged(counterParty, false, lastPercentage, getConnectionType()));
                        }
                    }
                } else if ((I_AM_AN_MCP && counterPartyIsReplicator) || (I_AM_A_REPLICATOR && counterPartyIsMCP)) {
                    // On MCP-replicator links several queued payloads are merged into one
                    // payloadBundle. Containers are taken in scheduling order until the queues are
                    // drained or the summed length reaches MAXIMUM_BUNDLED_PAYLOAD_SIZE. The
                    // bundle is then put at the front of the last queue selected, so the
                    // removeFirst below sends it.
                    if (getTotalQueueSize() > 1) {
                        ArrayList<Payload> list = new ArrayList<>();
                        long totalSize = 0;
                        // The size check runs before each removal, so the last payload taken can
                        // push the total past the limit.
                        while (!selectedQueue.isEmpty() && totalSize < Constants.MAXIMUM_BUNDLED_PAYLOAD_SIZE) {
                            PayloadContainer payloadContainer = selectedQueue.removeFirst();
                            payloadContainer.payload.getPayloadPriority();
                            list.add(payloadContainer.payload);
                            totalSize += payloadContainer.payloadString.length();
                            selectedQueue = determineQueueToGetPayloadFrom();
                            if (selectedQueue == expeditePayloadContainers) {
                                log(Level.FINEST, "Selected expedited queue, {0}/{1}", new Object[]{patternLengthCounter, expeditedLengthCounter});
                            } else if (selectedQueue == priorityPayloadContainers) {
                                log(Level.FINEST, "Selected priority queue, {0}/{1}", new Object[]{patternLengthCounter, expeditedLengthCounter});
                            } else {
                                log(Level.FINEST, "Selected bulk queue, {0}/{1}", new Object[]{patternLengthCounter, expeditedLengthCounter});
                            }
                        }
                        log(Level.FINEST, "Bundled {0} payloads totaling {1} bytes", new Object[]{list.size(), totalSize});
                        Payload payload = Payload.payloadBundle(list, totalSize);
                        LOG.log(Level.FINE, "Bundled {0} payloads containing {1} bytes", new Object[]{list.size(), totalSize});
                        selectedQueue.addFirst(new PayloadContainer(payload, payload.toString()));
                    }
                }

                // The container stays in activePayloadContainer until payloadACK or
                // purgePayloadQueue clears it.
                activePayloadContainer = selectedQueue.removeFirst();
                Packet packet = null;
                if (activePayloadContainer.isPayload()) {
                    // A payload is wrapped in a new packet addressed to the counterparty with its
                    // current signet, carrying the payload's priority and tracking UUID. A
                    // tag-switch packet is relayed as it was built.
                    packet = new Packet(MY_ENDPOINT_ID, counterPartyID, counterParty.getSignet(), activePayloadContainer.payloadString);
                    packet.priority = activePayloadContainer.payload.getPayloadPriority();
                    packet.contentTrackingUUID = activePayloadContainer.payload.contentTrackingUUID;
                } else if (activePayloadContainer.isTagSwitchPacket()) {
                    packet = activePayloadContainer.tagSwitchPacket;
                }
                if (packet != null) {
                    // Direct sessions take the packet's string form, and tunnels take the Packet
                    // object. With no active session getConnectionType returns none, and nothing
                    // is written.
                    switch (getConnectionType()) {
                        case server:
                        case client:
                            activeSession.write(packet.toString());
                            break;
                        case serverTunnel:
                            // fall through
                        case clientTunnel:
                            activeSession.write(packet);
                            log(Level.FINER, "Tunneling payload");
                            break;
                    }
                } else {
                    log(Level.WARNING, "Unable to form packet");
                }
            }
        } else if (queuesEmpty) {
            // Reached when the queues were empty on entry and nothing was written, for example
            // while a container is still in flight or while disconnected. Human or thing ends
            // reset the progress values and report a complete backlog (1.0).
            if (I_AM_A_HUMAN_OR_THING) {
                sessionTotal = 0;
                lastPercentage = -1;
                if (Transporter.getInstance().isEndpointConnectionChangeListeners()) {
                    Transporter.getInstance().queueEndpointChangeEvent(EventContainer.backlogChanged(counterParty, true, 1.0, getConnectionType()));
                }
            }
            // With nothing queued, a counterparty marked deleting is deleted through
            // EndpointFactory. A counterparty still being added is set to normal and passed to
            // handlePutEndpoint, but only if setEndpointState reports success. A counterparty that
            // is no longer valid ends the entry.
            if (isCounterPartyValid()) {
                switch (counterParty.getEndpointState()) {
                    case deleting:
                        EndpointFactory.handleDeleteEndpoint(counterPartyID, counterParty.getFederationID(), MiviVia.getSystemCurrentTimeMillis());
                        break;
                    case adding:
                        if (counterParty.setEndpointState(EndpointState.normal)) {
                            EndpointFactory.handlePutEndpoint(counterParty);
                        }
                }
            } else {
                destroy();
            }
        }
    }

    /**
     * Discards everything pending for this counterparty. It NAKs associated transactions through
     * Transporter, forgets the in-flight container, deletes the stored copies of queued
     * containers, clears the three queues and zeroes the byte backlog. The in-flight container's
     * stored file, if any, stays on disk, and peakPayloadBacklog is kept.
     */
    private void purgePayloadQueue() {
        Transporter.getInstance().nakAssociatedTransactions(counterPartyID);
        if (activePayloadContainer != null) {
            activePayloadContainer = null;
        }
        expeditePayloadContainers.forEach(pc -> {
            if (pc.payloadFileName != null) {
                deletePayloadContainer(pc);
            }
        });
        expeditePayloadContainers.clear();
        priorityPayloadContainers.forEach(pc -> {
            if (pc.payloadFileName != null) {
                deletePayloadContainer(pc);
            }
        });
        priorityPayloadContainers.clear();
        payloadContainers.forEach(pc -> {
            if (pc.payloadFileName != null) {
                deletePayloadContainer(pc);
            }
        });
        payloadContainers.clear();
        totalBytesInBacklog = 0;
    }

    /**
     * Fails request-style commands that wait for a reply (ping, lookup and the get queries) so
     * their callers are not left waiting while there is no connection. Other commands are not
     * touched.
     */
    private void nakTransaction(PayloadContainer payloadContainer) {
        Payload.Command command = payloadContainer.payload.getCommand();
        switch (command) {
            case ping:
            case lookup:
            case getEndpoints:
            case getConversations:
            case getMessage:
            case getBackupSet:
                log(Level.FINE, "NAK transaction for command [{0}], no connection", command.name());
                Transporter.getInstance().nakTransaction(payloadContainer.payload);
                break;
        }
    }

    /**
     * Accepts a connect command by creating a tunnel server for the given flow with the stored
     * transaction ID and database version; any pending tunnel is dropped first.
     * pendingTransactionID and pendingDatabaseVersionContainer must already hold the request's
     * values.
     */
    private void startServerTunnelConnection(FlowID flowID) {
        log(Level.FINE, "Received tunnelServer connect command, flowID {0}", flowID);
        dropPendingTunnel();
        pendingSession = new MiviViaTunnelServer(counterPartyID, pendingDatabaseVersionContainer, pendingTransactionID, flowID);
        // dropPendingTunnel cleared pendingFlowID, so it is set again for the new tunnel.
        pendingFlowID = flowID;
    }

    /**
     * Starts a new progress run: sessionTotal becomes 0 and lastPercentage -1, so the next send
     * reports progress. Human or thing ends also tell listeners the backlog is complete (1.0),
     * with the current connection type.
     */
    private void resetBacklog() {
        sessionTotal = 0;
        lastPercentage = -1;
        if (I_AM_A_HUMAN_OR_THING && Transporter.getInstance().isEndpointConnectionChangeListeners()) {
            Transporter.getInstance().queueEndpointChangeEvent(EventContainer.backlogChanged(counterParty, true, 1.0, getConnectionType()));
        }
    }

    /**
     * Replicators facing human or thing endpoints and MCPs facing replicators do not start
     * connections; they wait in WAIT. Other pairings enter DELAY_STARTING_CLIENT_CONNECTION,
     * schedule a jittered delay through Transporter, and start the client when that state receives
     * a timeout.
     */
    private void delayStartingClientConnection() {
        if ((I_AM_A_REPLICATOR && counterPartyIsHumanOrThing) || (I_AM_AN_MCP && counterPartyIsReplicator)) {
            setConnectionState(ConnectionState.WAIT);
        } else {
            setConnectionState(ConnectionState.DELAY_STARTING_CLIENT_CONNECTION);
            // The delay is drawn from a Gaussian: about 450 ms (standard deviation 150) on the end
            // that prefers the client role and about 1250 ms (standard deviation 750) on the
            // other, so the preferring end usually tries first. Example: a draw of 1.0 gives 600
            // ms or 2000 ms; a draw of -0.5 gives 375 ms or 875 ms.
            long randomDelay = preferPeerToPeerClientConnections
                    ? (long) (450.0 + random.nextGaussian() * 150)
                    : (long) (1250.0 + random.nextGaussian() * 750);
            Transporter.getInstance().scheduleDelay(counterPartyID, TimeUnit.MILLISECONDS.toMillis(randomDelay));
        }
    }

    /**
     * Same jitter before opening a core-only tunnel, used only when this end should open tunnels.
     * Otherwise the entry waits in WAIT_CORE_ONLY for the counterparty's tunnel.
     */
    private void delayStartingClientTunnelConnection() {
        if (isShouldStartTunnel()) {
            setConnectionState(ConnectionState.DELAY_STARTING_CLIENT_TUNNEL_CONNECTION);
            long randomDelay = preferPeerToPeerClientConnections
                    ? (long) (450.0 + random.nextGaussian() * 150)
                    : (long) (1250.0 + random.nextGaussian() * 750);
            Transporter.getInstance().scheduleDelay(counterPartyID, TimeUnit.MILLISECONDS.toMillis(randomDelay));
        } else {
            setConnectionState(ConnectionState.WAIT_CORE_ONLY);
        }
    }

    /**
     * Variant for extended startup, with the same roles and state but both mean delays two seconds
     * longer. Example: a draw of 1.0 gives 2600 ms or 4000 ms.
     */
    private void delayStartingNewClientConnection() {
        if ((I_AM_A_REPLICATOR && counterPartyIsHumanOrThing) || (I_AM_AN_MCP && counterPartyIsReplicator)) {
            setConnectionState(ConnectionState.WAIT);
        } else {
            setConnectionState(ConnectionState.DELAY_STARTING_CLIENT_CONNECTION);
            long randomDelay = preferPeerToPeerClientConnections
                    ? (long) (2450.0 + random.nextGaussian() * 150)
                    : (long) (3250.0 + random.nextGaussian() * 750);
            Transporter.getInstance().scheduleDelay(counterPartyID, TimeUnit.MILLISECONDS.toMillis(randomDelay));
        }
    }

    /**
     * Starts a direct client attempt and moves to nextState, but only when peer-to-peer is enabled
     * in Transporter or the counterparty is a replicator. Otherwise neither the state nor
     * pendingClient changes. The current session stays active in both cases.
     */
    private void attemptPeerToPeerConnection(ConnectionState nextState) {
        if (Transporter.getInstance().isPeerToPeerEnabled() || counterPartyIsReplicator) {
            log(Level.FINE, "Starting speculative client connection");
            setConnectionState(nextState);
            pendingClient = new MiviViaPeerToPeerClient(this, counterPartyID);
        }
    }

    /**
     * Refreshes counterParty from EndpointFactory and returns its quarantine flag. An endpoint
     * unknown to the factory counts as not quarantined and leaves the cached reference unchanged.
     */
    private boolean isShouldQuarantine() {
        Endpoint endpoint = EndpointFactory.getEndpoint(counterPartyID);
        if (endpoint != null) {
            counterParty = endpoint;
            return counterParty.isQuarantined();
        }
        return false;
    }

    /**
     * True in either quarantine state.
     */
    boolean isQuarantined() {
        switch (connectionState) {
            case QUARANTINE:
            case QUARANTINE_CORE_ONLY:
                return true;
        }
        return false;
    }

    /**
     * Starts a direct client only when the counterparty is valid and this end's type initiates
     * connections. Human and thing ends always start one, and replicators only toward replicators
     * or MCPs; MCPs and the other replicator pairings wait. Endpoint types not listed leave the
     * state unchanged.
     */
    private void conditionallyStartClientConnection() {
        if (isCounterPartyValid()) {
            log(Level.FINER, "Conditionally starting client connection");
            switch (MY_ENDPOINT_TYPE) {
                case replicator:
                    if (counterPartyIsReplicatorOrMCP) {
                        startClientConnection();
                    } else {
                        setConnectionState(ConnectionState.WAIT);
                    }
                    break;
                case human:
                case thing:
                    startClientConnection();
                    break;
                case mcp:
                    setConnectionState(ConnectionState.WAIT);
                    break;
            }
        } else {
            log(Level.FINER, "Need to wait for the counterParty to do something");
            setConnectionState(ConnectionState.WAIT);
        }
    }

    /**
     * Abandons both pending attempts, then releases the entry if the counterparty is transient or
     * no longer valid.
     */
    private void dropPendingConnection() {
        dropPendingClient();
        dropPendingTunnel();
        cleanupTransientCounterParties();
    }

    private void dropPendingClient() {
        if (pendingClient != null) {
            pendingClient.destroy();
            pendingClient = null;
        }
    }

    /**
     * pendingFlowID is cleared together with the session, and only when a pending session existed.
     */
    private void dropPendingTunnel() {
        if (pendingSession != null) {
            pendingSession.destroy();
            pendingSession = null;
            pendingFlowID = null;
        }
    }

    /**
     * Asks the replicator to tear down the tunnel for the active session's flow, or for a null
     * flow when no session is active. It is sent only for human or thing counterparties.
     */
    private void sendDropTunnel() {
        if (counterPartyIsHumanOrThing) {
            Payload payload = Payload.dropTunnel(MY_ENDPOINT_ID, counterPartyID, activeSession != null ? activeSession.getFlowID() : null);
            Transporter.getInstance().sendToReplicator(payload, payload.toString());
        }
    }

    /**
     * Core-only twin of askForConnectionAssist. The counting and back-off are the same; it ends in
     * WAITING_FOR_CONNECTION_ASSIST_CORE_ONLY, or in WAIT_CORE_ONLY when this end should not ask.
     */
    private void askForConnectionAssistCoreOnly() {
        if (isShouldAskForAssist()) {
            log(Level.FINE, "Asked for connection assist");
            consecutiveConnectionAssists++;
            if (consecutiveConnectionAssists < MAX_CONSECUTIVE_ASSISTS) {
                sendAssistRequest();
            } else {
                delayAssistRequest();
            }
            setConnectionState(ConnectionState.WAITING_FOR_CONNECTION_ASSIST_CORE_ONLY);
        } else {
            setConnectionState(ConnectionState.WAIT_CORE_ONLY);
        }
    }

    /**
     * Backs off instead of asking: the delay is one second per consecutive attempt, capped at 180
     * s. Example: the fifth consecutive attempt waits 5 s.
     */
    private void delayAssistRequest() {
        log(Level.INFO, "Delaying connection assist, {0} consecutive assists", consecutiveConnectionAssists);
        Transporter.getInstance().scheduleDelay(counterPartyID, TimeUnit.SECONDS.toMillis(Math.min(consecutiveConnectionAssists, 180)));
    }

    /**
     * Registers a connection assist with the connected replicator and waits up to 5 s for a reply.
     * A negative reply or a timeout raises assistRequestFailed for this counterparty, which the
     * waiting states retry while a replicator is connected. When no replicator ID is known,
     * nothing is sent.
     */
    private void sendAssistRequest() {
        if (isShouldAskForAssist()) {
            Payload payload = Payload.assistRequest(AssistanceType.connection,
                    MY_ENDPOINT_ID,
                    counterPartyID,
                    MiviVia.getSystemCurrentTimeMillis(),
                    null);
            EndpointID replicatorEndpointID = Transporter.getInstance().getReplicatorEndpointID();
            if (replicatorEndpointID != null) {
                Transporter.getInstance().sendRequest(replicatorEndpointID, payload, TimeUnit.SECONDS.toMillis(5), new ReplyHandler() {
                    @Override
                    public void ack(Payload payload) {
                        if (payload.getBooleanValue() == false) {
                            FibEntry.this.log(Level.FINE, "Failed to register connection assist, status is false");
                            Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.assistRequestFailed(counterPartyID));
                        } else {
                            FibEntry.this.log(Level.FINE, "Registered connection assist");
                        }
                    }

                    @Override
                    public void nak() {
                        FibEntry.this.log(Level.FINE, "Failed to register connection assist, timeout");
                        Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.assistRequestFailed(counterPartyID));
                    }
                });
            }
        }
    }

    /**
     * Counts the attempt, then sends the request or backs off, and waits in
     * WAITING_FOR_CONNECTION_ASSIST; if this end should not ask, it only moves to WAIT. Example:
     * the first two calls send at once, and the third schedules a 3 s delay.
     */
    private void askForConnectionAssist() {
        if (isShouldAskForAssist()) {
            log(Level.FINE, "Asked for connection assist");
            consecutiveConnectionAssists++;
            if (consecutiveConnectionAssists < MAX_CONSECUTIVE_ASSISTS) {
                sendAssistRequest();
            } else {
                delayAssistRequest();
            }
            setConnectionState(ConnectionState.WAITING_FOR_CONNECTION_ASSIST);
        } else {
            setConnectionState(ConnectionState.WAIT);
        }
    }

    /**
     * Sends an assist straight to the counterparty, naming this end and its signet, asking it to
     * try a direct connection too. It is used when peer-to-peer is enabled while a core-only
     * tunnel is up.
     */
    private void askCounterPartyToAttemptPeerToPeer() {
        Transporter.getInstance().send(counterPartyID,
                Payload.assist(AssistanceType.connection,
                        counterPartyID,
                        MY_ENDPOINT_ID,
                        EndpointFactory.getMyEndpoint().getSignet(),
                        null,
                        null,
                        MiviVia.getSystemCurrentTimeMillis(),
                        false
                )
        );
    }

    /**
     * Conditions for this end to open a relay tunnel: both ends human or thing, a replicator
     * connected, this end preferring the tunnel client role, and a valid counterparty. Because
     * both preference flags are equal, it gives the same result as isShouldAskForAssist when both
     * are evaluated at the same moment.
     */
    private boolean isShouldStartTunnel() {
        return I_AM_A_HUMAN_OR_THING && counterPartyIsHumanOrThing && Transporter.getInstance().isReplicatorConnected() && preferTunnelClientConnections && isCounterPartyValid();
    }

    /**
     * Uses the peer-to-peer preference flag, so only the end that prefers the client role asks for
     * assists, and the other end waits to be reached.
     */
    private boolean isShouldAskForAssist() {
        return I_AM_A_HUMAN_OR_THING && counterPartyIsHumanOrThing && Transporter.getInstance().isReplicatorConnected() && preferPeerToPeerClientConnections && isCounterPartyValid();
    }

    /**
     * Releases the entry when its counterparty should not outlive the connection. MCPs and
     * replicators release every valid counterparty, human or thing ends release a replicator, and
     * a human or thing counterparty of a human or thing end is kept. An invalid counterparty is
     * released in every case. Many disconnect paths call this, dropActiveSession among them, so it
     * can run more than once per drop.
     */
    private void cleanupTransientCounterParties() {
        if (isCounterPartyValid()) {
            if (I_AM_AN_MCP || I_AM_A_REPLICATOR) {
                log(Level.FINER, "Delete transient counterParty");
                counterParty.setEndpointState(EndpointState.deleting);
                EndpointFactory.handleDeleteEndpoint(counterPartyID, counterParty.getFederationID(), MiviVia.getSystemCurrentTimeMillis());
                if (I_AM_A_REPLICATOR) {
                    // When a link to another replicator breaks, the end that prefers the client
                    // role asks the MCP for a new introduction to that replicator's federation.
                    if (counterPartyIsReplicator && preferPeerToPeerClientConnections) {
                        log(Level.FINE, "Replicator to replicator link broken, asking MCP to fix");
                        Payload payload = Payload.requestIntroduction(Collections.singletonList(counterParty.getFederationID()));
                        Transporter.getInstance().sendToMCP(payload, payload.toString());
                    }
                    // Losing the MCP clears Transporter's MCP reference.
                    if (counterPartyIsMCP) {
                        log(Level.FINE, "lost connection to MCP");
                        Transporter.getInstance().setMCP(null);
                    }
                }
                Transporter.getInstance().purgeFibEntry(counterPartyID, this);
            } else if (I_AM_A_HUMAN_OR_THING && counterPartyIsReplicator) {
                // Human or thing ends delete the replicator endpoint and clear Transporter's
                // replicator reference.
                log(Level.FINE, "Delete Replicator from endpoint");
                counterParty.setEndpointState(EndpointState.deleting);
                EndpointFactory.handleDeleteEndpoint(counterPartyID, counterParty.getFederationID(), MiviVia.getSystemCurrentTimeMillis());
                Transporter.getInstance().setReplicator(null);
                Transporter.getInstance().purgeFibEntry(counterPartyID, this);
            }
        } else {
            // The counterparty has left the normal state or vanished from the factory. The cached
            // endpoint is marked deleting; a replicator's reference is cleared, otherwise the
            // queue directory is deleted, and the entry is released.
            counterParty.setEndpointState(EndpointState.deleting);
            log(Level.FINE, "fibEntry is no longer valid, request to purge", counterPartyID);
            if (counterParty.isReplicator()) {
                Transporter.getInstance().setReplicator(null);
            } else {
                deletePayloadQueue();
            }
            Transporter.getInstance().purgeFibEntry(counterPartyID, this);
        }
    }

    /**
     * Makes event.session the active session, discarding pending attempts and connect details and
     * destroying the previous session. On the first connection it registers the link by role: the
     * replicator for human or thing ends, the MCP for replicators, or a database check between
     * human or thing peers. Listeners and metadata are updated, then sending starts. A null
     * session is only logged.
     */
    private void setActiveSession(FibEntryEvent event) {
        consecutiveConnectionAssists = 0;
        MiviViaSession nextSession = event.session;
        if (nextSession != null) {
            boolean notify = false;
            // Pending fields are cleared because the new session takes their place. Handlers that
            // want to keep a direct client attempt save pendingClient before this call and restore
            // it afterwards.
            pendingSession = null;
            pendingClient = null;
            pendingTransactionID = null;
            pendingDatabaseVersionContainer = null;
            final MiviViaSession lastSession = activeSession;
            // activeSession already refers to the new session when the old session's destroy runs.
            activeSession = nextSession;
            if (lastSession != null) {
                lastSession.destroy();
                notify = true;
            }
            if (connected == false) {
                connected = true;
                if (I_AM_A_HUMAN_OR_THING && counterPartyIsReplicator) {
                    Transporter.getInstance().setReplicator(counterParty);
                } else if (I_AM_A_REPLICATOR) {
                    if (counterPartyIsMCP) {
                        Transporter.getInstance().setMCP(counterParty);
                    } else if (counterPartyIsHumanOrThing) {
                        // A replicator that gains a human or thing client tells the MCP with an
                        // endpointConnected payload.
                        Payload payload = Payload.endpointConnected(counterParty);
                        Transporter.getInstance().sendToMCP(payload, payload.toString());
                    }
                } else if (I_AM_A_HUMAN_OR_THING && counterPartyIsHumanOrThing) {
                    // Between human or thing peers, AutonomicSynchronizer checks the database
                    // versions carried by the event.
                    AutonomicSynchronizer.getInstance().validateDatabaseState(counterParty, event.databaseVersionContainer);
                }
                notify = true;
            }
            // notify is false only when a session is installed while already connected and no
            // previous session existed, so no duplicate connected event is sent in that case.
            if (notify) {
                if (metaData != null) {
                    metaData.setLastConnected();
                }
                log(Level.FINE, "Now connected via {0} connection", getConnectionType());
                if (Transporter.getInstance().isEndpointConnectionChangeListeners()) {
                    Transporter.getInstance().queueEndpointChangeEvent(EventContainer.connected(counterParty, true, getConnectionType()));
                }
            }
            // Sending starts at once; a stored payload is loaded when the queues are empty.
            sendNextPayload();
        } else {
            log(Level.WARNING, "Attempt to add a null connection");
        }
    }

    /**
     * Replaces the active session with event.session while staying connected. The old session's
     * queue is purged, NAKing associated transactions, pending attempts are forgotten, the old
     * session is destroyed, and listeners learn the new connection type. Unlike setActiveSession
     * it keeps the pending connect fields, and it hands over to setActiveSession when no session
     * is active.
     */
    private void switchActiveSession(FibEntryEvent event) {
        MiviViaSession nextSession = event.session;
        consecutiveConnectionAssists = 0;
        if (activeSession != null) {
            log(Level.FINE, "Switching active connection from {0} to {1} connection", new Object[]{getConnectionType(), nextSession.getConnectionType()});
            // Queued containers are discarded rather than moved to the new session, and
            // purgePayloadQueue also deletes their stored files.
            purgePayloadQueue();
            pendingSession = null;
            pendingClient = null;
            final MiviViaSession lastSession = activeSession;
            activeSession = nextSession;
            lastSession.destroy();
            if (metaData != null) {
                metaData.setLastConnected();
            }
            if (Transporter.getInstance().isEndpointConnectionChangeListeners()) {
                Transporter.getInstance().queueEndpointChangeEvent(EventContainer.connected(counterParty, true, getConnectionType()));
            }
            if (I_AM_A_HUMAN_OR_THING && counterPartyIsHumanOrThing) {
                AutonomicSynchronizer.getInstance().validateDatabaseState(counterParty, event.databaseVersionContainer);
            }
            sendNextPayload();
        } else {
            // add a new connection instead
            setActiveSession(event);
        }
    }

    /**
     * Withdraws a registered connection assist at the replicator once the counterparty has been
     * reached another way, and resets the consecutive-assist count. It acts only for human or
     * thing counterparties, the only ones assists are requested for.
     */
    private void cancelAssistRequest() {
        if (counterPartyIsHumanOrThing) {
            Payload payload = Payload.cancelAssistRequest(AssistanceType.connection,
                    MY_ENDPOINT_ID,
                    counterPartyID,
                    MiviVia.getSystemCurrentTimeMillis());
            Transporter.getInstance().sendToReplicator(payload, payload.toString());
            consecutiveConnectionAssists = 0;
        }
    }

    /**
     * Ends the active connection: clears connected, releases a transient or invalid counterparty,
     * and destroys the session. Queues are left alone; callers purge them separately.
     */
    private void dropActiveSession() {
        boolean notify = false;
        // Listeners are told only when the link was up, so repeated drops send a single
        // disconnected event.
        if (connected) {
            connected = false;
            log(Level.FINE, "No longer connected");
            notify = true;
        }
        cleanupTransientCounterParties();
        if (activeSession != null) {
            final MiviViaSession lastSession = activeSession;
            activeSession = null;
            lastSession.destroy();
        }
        if (notify && Transporter.getInstance().isEndpointConnectionChangeListeners()) {
            Transporter.getInstance().queueEndpointChangeEvent(EventContainer.connected(counterParty, false, ConnectionType.none));
        }
    }

    /**
     * Refreshes counterParty from EndpointFactory and returns whether it is in the normal state. A
     * missing endpoint is logged, counts as invalid and leaves the cached reference unchanged.
     * Most connection decisions call this, so the cached endpoint keeps up with the factory.
     */
    private boolean isCounterPartyValid() {
        Endpoint endpoint = EndpointFactory.getEndpoint(counterPartyID);
        if (endpoint != null) {
            counterParty = endpoint;
            return counterParty.isNormal();
        }
        log(Level.WARNING, "Counter party is not valid");
        return false;
    }

    /**
     * Starts a direct client to the counterparty, except that a quarantined counterparty leads to
     * QUARANTINE and one that is neither normal nor adding leads to ZEROIZING. The state is set
     * before the client is created.
     */
    private void startClientConnection() {
        if (isShouldQuarantine()) {
            log(Level.FINE, "Quarantine counterParty");
            setConnectionState(ConnectionState.QUARANTINE);
        } else {
            if (counterParty.isNormalOrAdding()) {
                setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION);
                log(Level.FINE, "Starting client connection");
                pendingClient = new MiviViaPeerToPeerClient(this, counterPartyID);
            } else {
                setConnectionState(ConnectionState.ZEROIZING);
                log(Level.FINE, "Failed to start connection, counterParty is zeroizing");
            }
        }
    }

    /**
     * Core-only tunnel start, with the same quarantine and zeroizing checks as
     * startClientConnection. Any pending tunnel is replaced by a new tunnel client, whose flow ID
     * is recorded in pendingFlowID.
     */
    private void startClientTunnelConnectionCoreOnly() {
        if (isShouldQuarantine()) {
            log(Level.FINE, "Quarantine counterParty");
            dropPendingTunnel();
            setConnectionState(ConnectionState.QUARANTINE_CORE_ONLY);
        } else {
            if (counterParty.isNormalOrAdding()) {
                setConnectionState(ConnectionState.PENDING_CLIENT_TUNNEL_CONNECTION_CORE_ONLY);
                log(Level.FINE, "Starting client tunnel");
                dropPendingTunnel();
                pendingSession = new MiviViaTunnelClient(counterPartyID);
                pendingFlowID = pendingSession.getFlowID();
            } else {
                setConnectionState(ConnectionState.ZEROIZING);
                log(Level.FINE, "Failed to start connection, counterParty is zeroizing");
            }
        }
    }

    /**
     * Same as startClientTunnelConnectionCoreOnly, but it moves to the states without the
     * CORE_ONLY suffix.
     */
    private void startClientTunnelConnection() {
        if (isShouldQuarantine()) {
            log(Level.FINE, "Quarantine counterParty");
            dropPendingTunnel();
            setConnectionState(ConnectionState.QUARANTINE);
        } else {
            if (counterParty.isNormalOrAdding()) {
                setConnectionState(ConnectionState.PENDING_CLIENT_TUNNEL_CONNECTION);
                log(Level.FINE, "Starting client tunnel");
                dropPendingTunnel();
                pendingSession = new MiviViaTunnelClient(counterPartyID);
                pendingFlowID = pendingSession.getFlowID();
            } else {
                setConnectionState(ConnectionState.ZEROIZING);
                log(Level.FINE, "Failed to start connection, counterParty is zeroizing");
            }
        }
    }

    /**
     * Tears the entry down once; keepRunning stops repeat runs. The state becomes DESTROYED, the
     * session and pending attempts are dropped and a transient counterparty is released; queues
     * are not purged here. For MCP-replicator links the event history is written to a file in the
     * working directory, named by the current date and the counterparty's file name, one "event
     * --> STATE" line per entry.
     */
    private void destroy() {
        if (keepRunning) {
            setConnectionState(ConnectionState.DESTROYED);
            log(Level.FINE, "Destroy called");
            // Cleared before teardown, so an exception thrown by the following calls is not logged
            // by handleFibEntryEvent.
            keepRunning = false;
            dropActiveSession();
            dropPendingConnection();
            cleanupTransientCounterParties();
            if ((I_AM_A_REPLICATOR && counterPartyIsMCP) || (I_AM_AN_MCP && counterPartyIsReplicator)) {
                try (FileOutputStream fos = new FileOutputStream(new Date(System.currentTimeMillis()) + " - " + counterParty.getEndpointID().getFileName())) {
                    eventHistory.forEach((event, state) -> {
                        try {
                            fos.write(event.toString().getBytes());
                            fos.write(" --> ".getBytes());
                            fos.write(state.name().getBytes());
                            fos.write("\n".getBytes());
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    });
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    boolean isAlive() {
        return keepRunning;
    }

    /**
     * Only human or thing counterparties that are not connected can expire, and only when this
     * entry was created before metric, a cut-off time in milliseconds. Example: a metric of now
     * minus 600000 expires such entries older than ten minutes.
     */
    boolean isExpired(long metric) {
        if (connected == false && counterPartyIsHumanOrThing == true) {
            return fibCreationTime < metric;
        } else {
            return false;
        }
    }

    /**
     * A human or thing end needs a touch when the counterparty was last connected more than
     * TIME_BETWEEN_EACH_TOUCH ago. Without metadata it never does.
     */
    boolean isNeedTouch(long now) {
        if (metaData != null) {
            return I_AM_A_HUMAN_OR_THING && (now - metaData.whenLastConnected) > Constants.TIME_BETWEEN_EACH_TOUCH;
        } else {
            return false;
        }
    }

    /**
     * Returns none when no session is active or the session cannot report its type.
     */
    ConnectionType getConnectionType() {
        try {
            if (activeSession != null) {
                return activeSession.getConnectionType();
            } else {
                return ConnectionType.none;
            }
        } catch (Exception ex) {
            return ConnectionType.none;
        }
    }

    MiviViaSession getActiveSession() {
        return activeSession;
    }

    boolean isConnected() {
        return connected;
    }

    /**
     * The counters live in the metadata; with no metadata the call is ignored.
     */
    void incrementPacketsReceived() {
        if (metaData != null) {
            metaData.incrementTotalPacketsReceived();
        }
    }

    void incrementPacketsSent() {
        if (metaData != null) {
            metaData.incrementTotalPacketsSent();
        }
    }

    /**
     * Zeroize only purges queued data and NAKs associated transactions; the connection and the
     * state are kept.
     */
    private void startZeroizationMode() {
        purgePayloadQueue();
        log(Level.FINE, "Start zeroizer mode");
    }

    /**
     * Entries waiting plus the one in flight. Example: two expedited and three bulk containers
     * queued, with one in flight, give 6.
     */
    long getTotalBacklog() {
        if (activePayloadContainer != null) {
            return getTotalQueueSize() + 1;
        } else {
            return getTotalQueueSize();
        }
    }

    /**
     * Snapshot for diagnostics. Addresses are looked up on a best-effort basis and stay null on
     * any failure. Uptime is the seconds since the last connection, counted only while connected.
     * Without metadata, the packet counts are -1.
     */
    NetworkStatistics getNetworkStatistics() {
        String endpointType = EndpointType.unknown.name();
        if (counterParty != null) {
            endpointType = counterParty.getEndpointType().name();
        }
        InetAddress localInetAddress = null;
        try {
            if (activeSession != null) {
                localInetAddress = activeSession.getLocalInetAddress();
            }
        } catch (Exception ex) {
        }
        InetAddress remoteInetAddress = null;
        try {
            if (activeSession != null) {
                remoteInetAddress = activeSession.getRemoteInetAddress();
            }
        } catch (Exception ex) {
        }

        long upTime = 0;
        if (metaData != null) {
            if (connected) {
                upTime = TimeUnit.MILLISECONDS.toSeconds(MiviVia.getSystemCurrentTimeMillis() - metaData.whenLastConnected);
            }
            return new NetworkStatistics(counterPartyID,
                    endpointType,
                    upTime,
                    metaData.totalPacketsSent,
                    metaData.totalPacketsReceived,
                    getTotalBacklog(),
                    getConnectionType(),
                    isAssistRequested(),
                    peakPayloadBacklog,
                    localInetAddress,
                    remoteInetAddress);
        } else {
            return new NetworkStatistics(counterPartyID,
                    endpointType,
                    upTime,
                    -1L,
                    -1L,
                    getTotalBacklog(),
                    getConnectionType(),
                    isAssistRequested(),
                    peakPayloadBacklog,
                    localInetAddress,
                    remoteInetAddress);
        }
    }

    /**
     * True while waiting for a connection assist, in either variant.
     */
    boolean isAssistRequested() {
        if (connectionState != null) {
            return ConnectionState.WAITING_FOR_CONNECTION_ASSIST.equals(connectionState) || ConnectionState.WAITING_FOR_CONNECTION_ASSIST_CORE_ONLY.equals(connectionState);
        }
        return false;
    }

    /**
     * Resets the metadata counters and the peak backlog; the current queues are not affected.
     */
    void clearNetworkStatistics() {
        if (metaData != null) {
            metaData.clearNetworkStatistics();
        }
        peakPayloadBacklog = 0;
    }
}
