package io.miviVia.networking;

import com.sun.management.UnixOperatingSystemMXBean;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.kqueue.KQueue;
import io.netty.channel.kqueue.KQueueEventLoopGroup;
import io.netty.channel.kqueue.KQueueServerSocketChannel;
import io.netty.channel.kqueue.KQueueSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.CharsetUtil;
import io.miviVia.MiviVia;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;
import io.miviVia.utils.Utils;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.miviVia.common.RecommendedReplicator;
import io.miviVia.json.JSONException;
import io.miviVia.json.JSONObject;
import io.miviVia.salutation.SalutationManager;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import io.miviVia.content.EmailDescriptor;
import io.miviVia.content.WebHookDescriptor;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.networking.Payload.Command;
import io.miviVia.subscription.SubscriptionManager;
import io.miviVia.subscription.TokenType;
import io.miviVia.utils.AtomicDouble;
import io.miviVia.vortex.agents.AutonomicSynchronizer;
import io.miviVia.vortex.agents.DatabaseState;
import io.miviVia.vortex.lookupService.LookupService;
import java.util.HashMap;
import io.miviVia.MiviViaException;
import io.miviVia.common.RemoteCommandResult;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.message.MediaMarker;
import io.miviVia.message.Message;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.notification.Notification;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagTarget;
import io.miviVia.vortex.agents.ConnectionAgent;
import io.miviVia.vortex.agents.ConversationAgent;
import io.miviVia.vortex.agents.Reason;
import io.miviVia.vortex.lookupService.Projection;
import io.miviVia.vortex.lookupService.ProjectionScope;
import io.miviVia.vortex.sentinel.SentinelGTSManager;
import io.miviVia.thing.SensorSpec;
import io.miviVia.vortex.sentinel.GTSInput;
import java.util.HashSet;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.miviVia.salutation.SalutationPeerToPeerServer;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.subscription.EndpointInformation;
import java.io.File;
import java.util.LinkedHashMap;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import java.util.Arrays;
import java.util.Collection;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINER;
import static java.util.logging.Level.FINEST;
import static java.util.logging.Level.SEVERE;
import static java.util.logging.Level.WARNING;

/**
 * Singleton reached through getInstance. The private constructor fixes the role flags, picks the
 * native or NIO transport and starts init. The instance then registers itself with
 * EndpointFactory, so endpointChanged and endpointDeleted receive endpoint updates and deletions.
 */
public final class Transporter implements EndpointChangeListener {

    private final static Logger LOG = Logger.getLogger(Transporter.class.getSimpleName());
    /**
     * Turns true only as the last step of the init thread, after the dispatchers, the fib, the
     * event dispatcher and the worker threads all exist. isReady exposes it so callers can wait
     * for setup to finish.
     */
    private boolean ready = false;
    /**
     * Loop guard for the event dispatcher and every host-stack worker, also checked by discovery.
     * Init sets it before starting any thread, because a loop that saw false would exit at once.
     * Shutdown clears it before posting the wake-up sentinels.
     */
    private boolean keepRunning;
    /**
     * Set by startZeroizerMode and not cleared anywhere in this class. While it is true,
     * processGeneralPurposePacket returns early for most data-changing commands and
     * startReplicatorDiscovery does nothing.
     */
    private boolean zeroizerMode = false;

    /**
     * Forwarding table with one FibEntry per counterparty. A key being present is what lets send,
     * sendReply and the tag switcher deliver directly, instead of going through a replicator or a
     * next hop.
     */
    private final Map<EndpointID, FibEntry> fib = new ConcurrentHashMap<>();
    /**
     * Fixed pool whose size is set in the constructor. The init thread fills the slots before
     * createFIB runs, because assignFibGroupDispatcher indexes into them. On humans, things and
     * replicators, slot 0 is given only to the link with their replicator or MCP, and other
     * counterparties draw from the higher slots.
     */
    private final FibGroupDispatcher[] fibGroupDispatchers;
    /**
     * Counterparty-to-dispatcher assignment, made once by computeIfAbsent, so routeFibEntryEvent
     * sends every event for one counterparty to the same dispatcher. When a counterparty has no
     * mapping, events for it are dropped.
     */
    private final ConcurrentMap<EndpointID, FibGroupDispatcher> fibGroupDispatcherMap = new ConcurrentHashMap<>();

    /**
     * Static monitor that guards myMCP in setMCP, isMCPDetected, isMyMCP, sendToMCP and
     * sendRequestToMCP. It also serializes startMCPDiscovery.
     */
    private static final Object MCP_LOCK = new Object();

    /**
     * Entry queue of the host stack, fed by queuePacketToHostStack, by fragment reassembly and by
     * bundle unpacking. Classifier threads parse each container and move it onto one of the queues
     * below.
     */
    private final BlockingQueue<PacketContainer> classifierPacketQueue = new LinkedBlockingQueue<>();
    /**
     * Command-specific queues filled only by classifyPacket. They are unbounded
     * LinkedBlockingQueues, so offer never fails for lack of space; a backlog shows up as memory
     * use and in the diagnostic report.
     */
    private final BlockingQueue<PacketContainer> replyPacketQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<PacketContainer> payloadFragmentPacketQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<PacketContainer> generalPurposePacketQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<PacketContainer> synchronizerPacketQueue = new LinkedBlockingQueue<>();
    /**
     * Drained only on replicators, where classifyPacket puts packets addressed to other endpoints
     * for tagSwitchPacket.
     */
    private final BlockingQueue<PacketContainer> tagSwitchQueue = new LinkedBlockingQueue<>();

    /**
     * Called only from the event dispatcher thread, so endpointConnected and
     * endpointBacklogChanged callbacks arrive one at a time, in queue order.
     */
    private final CopyOnWriteArrayList<EndpointConnectionChangeListener> connectionListeners = new CopyOnWriteArrayList<>();
    /**
     * Created by init only on an MCP and left null for every other role. Adding or removing
     * assistance listeners therefore needs the MCP role and a finished init.
     */
    private CopyOnWriteArrayList<AssistanceChangeListener> assistanceListeners;
    /**
     * FIFO consumed by the single event dispatcher thread. Producers go through
     * queueEndpointChangeEvent, except shutdown, which offers its sentinel directly.
     */
    private final BlockingQueue<EventContainer> endpointChangeEventQueue = new LinkedBlockingQueue<>();

    /**
     * Pending requests keyed by TransactionID. sendRequest, sendAssist and
     * sendTagSwitchedTransaction register an entry before the payload is queued, so a reply that
     * arrives quickly still finds it in processTransactionReply.
     */
    final ConcurrentMap<TransactionID, Transaction> transactions = new ConcurrentHashMap<>();

    /**
     * Counters read only by createDiagnosticReport. classifyPacket counts every non-shutdown
     * container it handles, and tagSwitchPacket counts each packet it queues for forwarding.
     */
    private final AtomicLong totalPacketsProcessed = new AtomicLong();
    private final AtomicLong totalPacketsForwarded = new AtomicLong();

    /**
     * Current replicator of a human or thing, set and cleared by setReplicator. Most readers copy
     * it into a local first, so a concurrent clear cannot happen between their null check and
     * their use.
     */
    private transient Endpoint myReplicator;
    /**
     * Current MCP of a replicator, written by setMCP under MCP_LOCK.
     */
    private transient Endpoint myMCP;

    /**
     * Role flags derived once from this endpoint's own type in the constructor. iAmAHumanOrThing
     * is true for both the human and the thing type.
     */
    private final boolean iAmAReplicator;
    private final boolean iAmAnMCP;
    private final boolean iAmAHumanOrThing;
    private final boolean iAmADirectory;
    private final boolean iAmAHuman;
    private final EndpointType myEndpointType;
    private final EndpointID myEndpointID;

    /**
     * Set by the bind listener once either the IPv4 or the IPv6 server channel binds, and cleared
     * by stopMiviViaServers. goUnrestricted and goCoreOnly read it to decide whether servers need
     * starting or stopping.
     */
    private boolean miviViaServerIsRunning;
    /**
     * Starts as offLine. setNavigatorPolicy accepts only certain transitions from the current
     * value and runs the matching mode change.
     */
    private NavigatorPolicy navigatorPolicy = NavigatorPolicy.offLine;
    /**
     * Reassemblies in progress, keyed by AssemblerID. processPayloadFragmentPacket adds and
     * completes them, and the aging task removes those that stop receiving fragments.
     */
    private final ConcurrentMap<AssemblerID, PayloadAssembler> payloadAssemblers = new ConcurrentHashMap<>();

    /**
     * One encoder and one decoder shared by every client and server pipeline. Netty's string
     * codecs are marked sharable, so a single instance can sit in many channels.
     */
    final static StringEncoder STRING_ENCODER = new StringEncoder(CharsetUtil.UTF_8);
    final static StringDecoder STRING_DECODER = new StringDecoder(CharsetUtil.UTF_8);

    /**
     * stopMiviViaServers shuts down the boss and server worker groups and sets them to null.
     * createEventLoopGroups rebuilds them the next time createServer is called. The client group
     * lives until shutdown.
     */
    private EventLoopGroup serverWorkerEventLoopGroup;
    private EventLoopGroup clientWorkerEventLoopGroup;
    private EventLoopGroup bossEventLoopGroup;

    /**
     * Shared scheduler for aging, touches, discovery rounds, transaction timeouts, delayed fib
     * events and listener fan-out. It has one thread per available processor.
     */
    private final ScheduledExecutorService sharedExecutorService = Executors.newScheduledThreadPool(Runtime.getRuntime()
            .availableProcessors(), new ThreadFactoryWithNamePrefix("Transporter"));

    /**
     * Chosen in the constructor with the same platform test as createEventLoopGroups, so the
     * channel classes match the type of event loop group: Epoll with Epoll, KQueue with KQueue,
     * NIO with NIO.
     */
    private final Class<? extends ServerChannel> serverSocketChannelClass;
    private final Class<? extends SocketChannel> clientSocketChannelClass;

    private static final long MAXIMUM_STALE_TRANSACTIONS = 10000L;
    /**
     * Used only on an MCP. removeTransaction moves finished or expired transactions here so
     * processTransactionReply can still ack a late reply; removeTransaction also trims the map
     * back to 10,000 entries.
     */
    private final ConcurrentMap<TransactionID, Transaction> staleTransactions = new ConcurrentHashMap<>();
    /**
     * Serializes the over-limit check and the eviction in removeTransaction.
     */
    private static final Object TX_LOCK = new Object();
    /**
     * Highest numeric file name used in the replicator queue directory.
     * restoreLastReplicatorFileNumber seeds it at startup, so new files continue the sequence
     * after the existing ones.
     */
    private final AtomicLong lastReplicatorFileNumber = new AtomicLong();

    /**
     * Number of classifier-plus-worker sets that startHostStack starts; the constructor sets it
     * from the processor count.
     */
    final int numberOfHostStacks;

    /**
     * First-reply-wins flag for discovery: the first handler to flip it from false to true acts on
     * its reply, and later replies in the same round are ignored. Replicator discovery and MCP
     * discovery share it, but only one of them starts for a given endpoint type.
     */
    private final AtomicBoolean coreDiscovered = new AtomicBoolean();
    /**
     * Static lock that guards peerToPeerTokens in getPeerToPeerToken, releasePeerToPeerToken,
     * resetPeerToPeerTokenCount and limitP2PConnections.
     */
    private final static ReentrantLock tokenLock = new ReentrantLock();
    /**
     * Peer-to-peer connection tokens left. They are consumed only while the policy is hybrid; mode
     * changes reset them to the maximum, and limitP2PConnections recharges them for existing
     * connections.
     */
    private long peerToPeerTokens = 0L;
    /**
     * Twice the number of available processors, with a floor of 4: 8 processors give 16 tokens, 1
     * processor gives 4.
     */
    private final long MAX_PEER_TO_PEER_TOKENS;
    /**
     * Window of 60,000 ms during which a counterparty counts as recently tried; the reconnection
     * attempt in releasePeerToPeerToken skips such counterparties.
     */
    private final long RECENT_P2P_CONNECTION_TIMEOUT = TimeUnit.SECONDS.toMillis(60L);
    /**
     * Maps each counterparty to the last time a token was taken or released for it. Entries older
     * than the window above are dropped lazily during releasePeerToPeerToken.
     */
    public final ConcurrentHashMap<EndpointID, Long> recentP2PConnections = new ConcurrentHashMap<>();

    /**
     * Listeners are added with addIfAbsent, so registering the same listener twice keeps a single
     * copy.
     */
    private final CopyOnWriteArrayList<SendEmailListener> sendEmailListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ProcessWebHookListener> processWebHookListeners = new CopyOnWriteArrayList<>();

    /**
     * Replicator-only flow state, created by init. flowTable maps a FlowID to its origin,
     * destination and next hop. endpointIDToFlowIDs indexes flow IDs under both endpoints, so
     * purges can find every flow that touches an endpoint.
     */
    private ConcurrentHashMap<FlowID, Flow> flowTable;
    private ConcurrentHashMap<EndpointID, Set<FlowID>> endpointIDToFlowIDs;
    /**
     * High-water mark of endpointChangeEventQueue. Each enqueue updates it, and
     * clearMaximumEventQueueDepth resets it.
     */
    public AtomicLong maxEventQueueDepth = new AtomicLong();

    /**
     * Runs once, during SingletonHelper's class initialization. Every field the rest of the class
     * treats as fixed is assigned here, and init then continues the setup on its own thread.
     */
    private Transporter() {
        Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
        myEndpointID = myEndpoint.getEndpointID();
        myEndpointType = myEndpoint.getEndpointType();
        iAmAReplicator = EndpointType.replicator.equals(myEndpointType);
        iAmAnMCP = EndpointType.mcp.equals(myEndpointType);
        iAmAHuman = EndpointType.human.equals(myEndpointType);
        iAmAHumanOrThing = iAmAHuman || EndpointType.thing.equals(myEndpointType);
        iAmADirectory = EndpointType.directory.equals(myEndpointType);
        // Core roles get several host stacks: one per 16 processors, with a minimum of 2. So 64
        // processors give 4 stacks and 8 processors give 2. All other roles get one.
        if (iAmAnMCP || iAmAReplicator || iAmADirectory) {
            numberOfHostStacks = Math.max(Runtime.getRuntime().availableProcessors() / 16, 2);
        } else {
            numberOfHostStacks = 1;
        }
        // An MCP gets one dispatcher per host stack, capped at 100, so 64 processors give 4. Every
        // other role gets a quarter of the processors with a minimum of 2; for example, 16
        // processors give 4. The minimum matters because non-MCP counterparties draw from slot 1
        // upward.
        if (iAmAnMCP) {
            fibGroupDispatchers = new FibGroupDispatcher[Math.min(100, numberOfHostStacks)];
        } else {
            fibGroupDispatchers = new FibGroupDispatcher[Math.max(2, Runtime.getRuntime().availableProcessors() / 4)];
        }
        // Must come after the array allocation above, because the worker thread count is derived
        // from fibGroupDispatchers.length. The array slots are still null at this point.
        createEventLoopGroups();
        // Native Epoll is used on Linux and native KQueue on macOS when the transport library
        // loads. Anything else falls back to the portable NIO channels.
        if (Utils.isLinux() && Epoll.isAvailable()) {
            LOG.log(Level.INFO, "Using Native Epoll");
            serverSocketChannelClass = EpollServerSocketChannel.class;
            clientSocketChannelClass = EpollSocketChannel.class;
        } else if (Utils.isOSX() && KQueue.isAvailable()) {
            LOG.log(Level.INFO, "Using Native KQueue");
            serverSocketChannelClass = KQueueServerSocketChannel.class;
            clientSocketChannelClass = KQueueSocketChannel.class;
        } else {
            LOG.log(Level.INFO, "Using classic NIO");
            serverSocketChannelClass = NioServerSocketChannel.class;
            clientSocketChannelClass = NioSocketChannel.class;
        }
        // Token budget for hybrid mode; the counter starts full.
        MAX_PEER_TO_PEER_TOKENS = Math.max(Runtime.getRuntime().availableProcessors() * 2, 4);
        peerToPeerTokens = MAX_PEER_TO_PEER_TOKENS;
        // Started last, so that every final field above is assigned before the setup thread reads
        // any of them.
        init();
    }

    /**
     * Picks the dispatcher for a counterparty the first time it is seen, then queues the startup
     * event that fits the current policy and relationship. createFIB passes existingRelationship
     * true for endpoints already on record; the event dispatcher passes false for endpoints
     * created later.
     */
    private void assignFibGroupDispatcher(Endpoint counterParty, boolean existingRelationship) {
        EndpointID counterPartyID = counterParty.getEndpointID();
        // computeIfAbsent keeps an earlier assignment, so calling this again for the same
        // counterparty reuses its dispatcher and only queues a new startup event.
        FibGroupDispatcher assignedFibGroupDispatcher = fibGroupDispatcherMap.computeIfAbsent(counterPartyID, k -> {
            FibGroupDispatcher fibGroupDispatcher;
            // On first assignment, the link to this endpoint's own core lands on slot 0, a
            // dispatcher that ordinary peers never share. An MCP spreads counterparties randomly
            // over all slots. Other roles pick randomly from slot 1 upward, which is why their
            // pool has at least two slots.
            if ((iAmAHumanOrThing && counterParty.isReplicator()) || (iAmAReplicator && counterParty.isMCP())) {
                fibGroupDispatcher = fibGroupDispatchers[0];
            } else if (iAmAnMCP) {
                fibGroupDispatcher = fibGroupDispatchers[ThreadLocalRandom.current().nextInt(0, fibGroupDispatchers.length)];
            } else {
                fibGroupDispatcher = fibGroupDispatchers[ThreadLocalRandom.current().nextInt(1, fibGroupDispatchers.length)];
            }
            LOG.log(Level.FINE, "CounterPartyID {0} assigned to fibGroupDispatcher {1}", new Object[]{counterPartyID, fibGroupDispatcher.groupNumber});
            return fibGroupDispatcher;
        });
        // Three startup flavours. coreOnly blocks peer-to-peer for humans and things. A known
        // non-core counterparty gets the plain startup. New counterparties and core links get the
        // extended startup.
        if (isOffLineEnabled() == false) {
            LOG.log(Level.FINER, "Starting up fibEntry for {0}", counterPartyID);
            if (isCoreOnly() && counterParty.isHumanOrThing()) {
                assignedFibGroupDispatcher.queueFibEntryEvent(FibEntryEvent.peerToPeerDisabled(counterPartyID));
            } else if (existingRelationship == true && !(counterParty.isReplicator() || counterParty.isMCP())) {
                assignedFibGroupDispatcher.queueFibEntryEvent(FibEntryEvent.startupFib(counterPartyID));
            } else {
                assignedFibGroupDispatcher.queueFibEntryEvent(FibEntryEvent.extendedStartupFib(counterPartyID));
            }
        } else {
            // While offline, no startup is queued. A core counterparty (MCP or replicator) is
            // forgotten instead: its dispatcher mapping and its endpoint record are removed and
            // the stored reference is cleared, so discovery must find it again after a connected
            // policy is set.
            LOG.log(Level.WARNING, "Offline when assigning fibDispatcher for endpoint {0}", counterPartyID);
            if (counterParty.isMCP()) {
                LOG.log(Level.FINE, "Need to restart MCP discovery");
                fibGroupDispatcherMap.remove(counterPartyID);
                EndpointFactory.handleDeleteEndpoint(counterPartyID, counterParty.getFederationID(), MiviVia.getSystemCurrentTimeMillis());
                setMCP(null);
            } else if (counterParty.isReplicator()) {
                LOG.log(Level.FINE, "Need to restart Replicator discovery");
                fibGroupDispatcherMap.remove(counterPartyID);
                EndpointFactory.handleDeleteEndpoint(counterPartyID, counterParty.getFederationID(), MiviVia.getSystemCurrentTimeMillis());
                setReplicator(null);
            }
        }
    }

    /**
     * Creates only the groups that are null. This lets createServer call it again after
     * stopMiviViaServers has shut down and cleared the boss and server worker groups. Each worker
     * group gets half the dispatcher count with a minimum of 2 threads; for example, 4 dispatchers
     * give 2 threads and 10 give 5.
     */
    private void createEventLoopGroups() {
        int clientServerThreads = Math.max(fibGroupDispatchers.length / 2, 2);
        if (Utils.isLinux() && Epoll.isAvailable()) {
            if (serverWorkerEventLoopGroup == null) {
                serverWorkerEventLoopGroup = new EpollEventLoopGroup(clientServerThreads);
            }
            if (clientWorkerEventLoopGroup == null) {
                clientWorkerEventLoopGroup = new EpollEventLoopGroup(clientServerThreads);
            }
            // Boss group sizes differ per transport: 8 threads for Epoll, 2 for KQueue and 1 for
            // NIO.
            if (bossEventLoopGroup == null) {
                bossEventLoopGroup = new EpollEventLoopGroup(8);
            }

        } else if (Utils.isOSX() && KQueue.isAvailable()) {
            if (serverWorkerEventLoopGroup == null) {
                serverWorkerEventLoopGroup = new KQueueEventLoopGroup(clientServerThreads);
            }
            if (clientWorkerEventLoopGroup == null) {
                clientWorkerEventLoopGroup = new KQueueEventLoopGroup(clientServerThreads);
            }
            if (bossEventLoopGroup == null) {
                bossEventLoopGroup = new KQueueEventLoopGroup(2);
            }

        } else {
            if (serverWorkerEventLoopGroup == null) {
                serverWorkerEventLoopGroup = new NioEventLoopGroup(clientServerThreads);
            }
            if (clientWorkerEventLoopGroup == null) {
                clientWorkerEventLoopGroup = new NioEventLoopGroup(clientServerThreads);
            }
            if (bossEventLoopGroup == null) {
                bossEventLoopGroup = new NioEventLoopGroup(1);
            }
        }
    }

    /**
     * Does the setup that needs a running instance, on a separate thread, so the singleton
     * constructor returns promptly. The order matters. The dispatchers exist before createFIB
     * assigns them, keepRunning is set before any loop starts, and the event dispatcher runs
     * before createFIB and before the listener registration.
     */
    private void init() {
        new Thread(() -> {
            // Create array of fib group dispatchers
            for (int i = 0; i < fibGroupDispatchers.length; i++) {
                fibGroupDispatchers[i] = new FibGroupDispatcher(i);
            }
            keepRunning = true;
            startEventDispatcher();
            createFIB();
            EndpointFactory.addEndpointChangeListener(this);
            startHostStack(numberOfHostStacks);
            // Role-specific services. Humans and things age out stalled fragment reassemblies and
            // restore the replicator queue counter. Replicators create their flow tables and start
            // fib aging and touches. An MCP creates its assistance listener list. Directory
            // endpoints start none of these.
            switch (myEndpointType) {
                case human:
                case thing:
                    startPayloadAssemblerAging();
                    restoreLastReplicatorFileNumber();
                    break;
                case replicator:
                    flowTable = new ConcurrentHashMap<>();
                    endpointIDToFlowIDs = new ConcurrentHashMap<>();
                    startFibAging();
                    startTouchService();
                    break;
                case mcp:
                    assistanceListeners = new CopyOnWriteArrayList<>();
                    break;
                default:
                    break;
            }
            ready = true;
        }).start();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Replicator-only task that runs every MAX_SERVER_WAIT_TIME ms. Any fib entry that reports
     * expired against a cutoff one interval in the past gets an expired event. The try block stops
     * an exception from cancelling later runs, since a ScheduledExecutorService stops repeating a
     * task that throws.
     */
    private void startFibAging() {
        LOG.log(Level.FINE, "Started fib aging");
        getExecutorService().scheduleAtFixedRate(() -> {
            long metric = MiviVia.getSystemCurrentTimeMillis() - Constants.MAX_SERVER_WAIT_TIME;
            AtomicLong counter = new AtomicLong();
            try {
                fib.forEach((counterPartyID, fibEntry) -> {
                    if (fibEntry.isExpired(metric)) {
                        routeFibEntryEvent(FibEntryEvent.expired(counterPartyID));
                        LOG.log(Level.WARNING, "{0} failed to connect after salutation", counterPartyID);
                        counter.incrementAndGet();
                    }
                });
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Unexpected exception in fib aging", ex);
            }
        }, Constants.MAX_SERVER_WAIT_TIME, Constants.MAX_SERVER_WAIT_TIME, TimeUnit.MILLISECONDS);
    }

    /**
     * Counts how many counterparties are mapped to the given dispatcher by scanning the whole
     * assignment map. Only the diagnostic report uses it.
     */
    private long getTotalAssigned(FibGroupDispatcher fibGroupDispatcher) {
        AtomicLong count = new AtomicLong();
        fibGroupDispatcherMap.values().forEach(dispatcher -> {
            if (dispatcher.equals(fibGroupDispatcher)) {
                count.incrementAndGet();
            }
        });
        return count.get();
    }

    /**
     * Writes a plain-text snapshot to DiagnosticReport-<millis>.log in the working directory. Each
     * section has its own try block, so a failure in one section does not stop the later sections.
     * Any failure to open or write the file is swallowed.
     */
    public void createDiagnosticReport() {
        try (FileWriter fileWriter = new FileWriter("DiagnosticReport-" + MiviVia.getSystemCurrentTimeMillis() + ".log")) {

            fileWriter.write("transactions = " + transactions.size() + "\n");
            // The flow and MCP sections run only on a replicator, the only role that creates
            // flowTable.
            if (iAmAReplicator) {
                fileWriter.write("total flows = " + flowTable.size() + "\n");
                fileWriter.write("============== MCP ===============\n");
                try {
                    // The MCP reference is copied once, so a concurrent setMCP(null) cannot clear
                    // it between the null check and the lookup.
                    Endpoint endpoint = myMCP;
                    if (endpoint != null) {
                        fileWriter.write("MCP detected\n");
                        FibEntry fibEntry = getFibEntry(endpoint.getEndpointID());
                        if (fibEntry != null) {
                            fileWriter.write("MCP fibEntry found\n");
                            fileWriter.write("MCP backlog is " + fibEntry.getTotalBacklog() + " packets\n");
                        } else {
                            fileWriter.write("No MCP fibEntry found\n");
                        }
                    } else {
                        fileWriter.write("No MCP detected\n");
                    }
                } catch (Exception e) {
                }
            }
            fileWriter.write("============== Navigator ===============\n");
            fileWriter.write("Navigator policy = " + Navigator.getInstance().getNavigatorPolicy() + "\n");
            ConcurrentMap<EndpointID, Set<InetAddress>> zombies = Navigator.getInstance().getZombies();
            if (zombies.isEmpty()) {
                fileWriter.write("No zombies detected\n");
            } else {
                fileWriter.write("detected " + zombies.size() + " zombies as follows:\n");
                for (EndpointID endpointID : zombies.keySet()) {

                    try {
                        Set<InetAddress> set = zombies.get(endpointID);
                        fileWriter.write(endpointID + " -> ");
                        for (InetAddress inetAddress : set) {
                            try {
                                fileWriter.write(inetAddress.toString() + ", ");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        fileWriter.write("\n");
                    } catch (Exception e) {
                    }
                }
            }
            fileWriter.write("============== FibDispatchers ===============\n");
            for (FibGroupDispatcher fibGroupDispatcher : fibGroupDispatchers) {
                try {
                    fileWriter.write("FibGroupDispatcher [" + fibGroupDispatcher.groupNumber + "] backlog = " + fibGroupDispatcher.getEventBacklog() + ", assigned = " + getTotalAssigned(fibGroupDispatcher) + "\n");
                } catch (Exception e) {
                }
            }

            fileWriter.write("============== Network Statistics ===============\n");
            try {

                if (fib.isEmpty()) {
                    fileWriter.write("The fib is empty\n");
                } else {

                    for (FibEntry fibEntry : fib.values()) {
                        try {
                            fileWriter.write(fibEntry.getNetworkStatistics() + "\n");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
            }
            fileWriter.write("============== Endpoints ===============\n");
            try {
                List<Endpoint> endpoints = EndpointFactory.getAllOtherEndpoints();
                if (endpoints.isEmpty()) {
                    fileWriter.write("There are no other endpoints\n");
                } else {
                    fileWriter.write("There are " + endpoints.size() + " endpoints in the system\n");
                    for (Endpoint ep : endpoints) {
                        try {
                            fileWriter.write("ep -> " + ep.getEndpointID() + " type=" + ep.getEndpointType() + " version=" + ep.getApiVersion() + "\n");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
            }
            fileWriter.write("============== Host Stack ===============\n");
            try {
                fileWriter.write("classifier backlog = " + classifierPacketQueue.size() + "\n");
                fileWriter.write("reply backlog = " + replyPacketQueue.size() + "\n");
                fileWriter.write("general purpose backlog = " + generalPurposePacketQueue.size() + "\n");
                fileWriter.write("tunnel packet backlog = " + tagSwitchQueue.size() + "\n");
                fileWriter.write("packets processed = " + totalPacketsProcessed.get() + "\n");
                fileWriter.write("packets forwarded = " + totalPacketsForwarded.get() + "\n");
            } catch (Exception e) {
            }
            fileWriter.write("============== Operating System ===============\n");
            try {
                OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
                fileWriter.write("Arch = " + operatingSystemMXBean.getArch() + "\n");
                fileWriter.write("Name = " + operatingSystemMXBean.getName() + "\n");
                fileWriter.write("Version = " + operatingSystemMXBean.getVersion() + "\n");
                fileWriter.write("Available processors = " + operatingSystemMXBean.getAvailableProcessors() + "\n");
                fileWriter.write("System average load = " + operatingSystemMXBean.getSystemLoadAverage() + "\n");
                if (operatingSystemMXBean instanceof UnixOperatingSystemMXBean) {
                    UnixOperatingSystemMXBean x = (UnixOperatingSystemMXBean) operatingSystemMXBean;
                    fileWriter.write("Number of files open = " + x.getOpenFileDescriptorCount() + "\n");
                    fileWriter.write("Committed virtual memory size = " + x.getCommittedVirtualMemorySize() + "\n");
                    fileWriter.write("Free physical memory size = " + x.getFreePhysicalMemorySize() + "\n");
                    fileWriter.write("Free swap space size = " + x.getFreeSwapSpaceSize() + "\n");
                    fileWriter.write("Process cpu load = " + x.getProcessCpuLoad() + "\n");
                    fileWriter.write("System cpu load = " + x.getSystemCpuLoad() + "\n");
                }

            } catch (Exception e) {
            }
            fileWriter.write("============== Threads ===============\n");
            try {
                ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
                // dumpAllThreads(true, true) includes the locked monitors and synchronizers of
                // every live thread.
                for (ThreadInfo threadInfo : threadMXBean.dumpAllThreads(true, true)) {
                    try {
                        fileWriter.write(threadInfo.toString() + "\n");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception e) {
            }
            fileWriter.flush();
        } catch (Exception e) {
        }
    }

    //  -------------------------------------   sender  -------------------------------------

    private void startTouchService() {
        // Replicator-only task that runs every TIME_BETWEEN_EACH_TOUCH ms. It collects the
        // counterparties whose fib entries ask for a touch and reports them to the MCP in a single
        // touch payload, which the MCP passes to handleTouch. Nothing is sent when the list is
        // empty.
        LOG.log(Level.FINE, "Started touch service");
        getExecutorService().scheduleAtFixedRate(() -> {
            try {
                long now = MiviVia.getSystemCurrentTimeMillis();
                List<EndpointID> endpointIDs = new ArrayList<>();
                fib.forEach((counterPartyID, fibEntry) -> {
                    if (fibEntry.isNeedTouch(now)) {
                        endpointIDs.add(counterPartyID);
                    }

                });

                if (!endpointIDs.isEmpty()) {
                    Payload payload = Payload.touch(endpointIDs);
                    sendToMCP(payload, payload.toString());
                    LOG.log(Level.FINE, "Touched {0} endpoints", endpointIDs.size());
                } else {
                    LOG.log(Level.FINE, "No endpoints to touch");
                }

            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Unexpected exception in fib aging", ex);
            }
        }, Constants.TIME_BETWEEN_EACH_TOUCH, Constants.TIME_BETWEEN_EACH_TOUCH, TimeUnit.MILLISECONDS);
    }

    /**
     * Schedules a timeout fib event for the counterparty after delay ms. The event goes through
     * routeFibEntryEvent when it fires, so it is dropped if the counterparty's dispatcher mapping
     * is gone by then.
     */
    void scheduleDelay(EndpointID counterPartyID, long delay) {
        getExecutorService().schedule(() -> {
            routeFibEntryEvent(FibEntryEvent.timeout(counterPartyID));
        }, delay, TimeUnit.MILLISECONDS);
    }

    //  -------------------------------------   event dispatcher   -------------------------------------

    private void startEventDispatcher() {
        // Starts the single thread that handles endpointChangeEventQueue in FIFO order. With one
        // consumer, fib creation, purges, connection callbacks and assistance callbacks run one at
        // a time, and an event queued after another is handled after it. Listener exceptions are
        // caught per listener, so one failing listener does not stop the others.
        LOG.log(Level.FINE, "Starting event dispatcher");
        new Thread(() -> {
            while (keepRunning) {
                try {
                    final EventContainer eventContainer = endpointChangeEventQueue.take();
                    LOG.log(Level.FINER, "endpointChangeEventQueue-> processing event {0}", eventContainer);
                    switch (eventContainer.eventType) {
                        case createFibEntry: {
                            // createFibEntry keeps an existing entry. assignFibGroupDispatcher
                            // then reuses any existing dispatcher mapping and queues the startup
                            // event for a new relationship.
                            fib.computeIfAbsent(eventContainer.endpoint.getEndpointID(), k -> new FibEntry(eventContainer.endpoint));
                            assignFibGroupDispatcher(eventContainer.endpoint, false);
                            break;
                        }
                        //  after the createFibEntry that handlePutEndpoint queued, so the invitation has a route
                        case inviteToConversation: {
                            ConversationFactory.inviteSubscribersToConversation(eventContainer.conversationID, Collections.singletonList(eventContainer.federationID), eventContainer.when);
                            break;
                        }
                        case purgeFibEntry: {
                            EndpointID counterPartyID = eventContainer.originID;
                            FibEntry fibEntry = eventContainer.fibEntry;
                            if (counterPartyID != null && fibEntry != null) {
                                // The two-argument remove deletes the entry only if the current
                                // value equals the FibEntry that asked to be purged. A newer entry
                                // created for the same counterparty in the meantime therefore
                                // survives. The dispatcher mapping is removed only when the
                                // removal succeeds.
                                if (fib.remove(counterPartyID, fibEntry)) {
                                    LOG.log(Level.FINER, "Purged fibEntry for {0}", counterPartyID);
                                    fibGroupDispatcherMap.remove(counterPartyID);
                                } else {
                                    LOG.log(Level.FINER, "Ignoring purgeFib -> key/value pair do not match");
                                }
                            }
                            break;
                        }

                        case connected: {
                            connectionListeners.forEach(listener -> {
                                try {
                                    listener.endpointConnected(eventContainer.endpoint, eventContainer.isConnected, eventContainer.connectionType);
                                } catch (Exception ex) {
                                    LOG.log(Level.SEVERE, "Exception while processing endpointConnected -> {0} : {1}", new Object[]{eventContainer, ex});
                                    ex.printStackTrace();
                                }
                            });
                            break;
                        }

                        //  the backlog synchronization state changed
                        case backlogChanged: {
                            connectionListeners.forEach(listener -> {
                                try {
                                    listener.endpointBacklogChanged(eventContainer.endpoint, eventContainer.inSync, eventContainer.percentComplete, eventContainer.connectionType);
                                } catch (Exception ex) {
                                    LOG.log(Level.SEVERE, "Exception while processing endpointBacklogChanged-> {0} : {1}", new Object[]{eventContainer, ex});
                                    ex.printStackTrace();
                                }
                            });
                            break;
                        }
                        // The loop ends at its next check, because shutdown clears keepRunning
                        // before offering this event; the event only wakes the blocked take.
                        case shutdown: {
                            LOG.log(Level.FINE, "Event dispatcher shut down");
                            break;
                        }
                        // The assistance cases only run where assistanceListeners exists, which is
                        // on an MCP. processGeneralPurposePacket queues these events only when
                        // iAmAnMCP is true.
                        case addAssistanceRequest: {
                            assistanceListeners.forEach(listener -> {
                                try {
                                    listener.addAssistanceRequest(
                                            eventContainer.assistanceType,
                                            eventContainer.originID,
                                            eventContainer.destinationID,
                                            eventContainer.counterPartyIDs,
                                            eventContainer.federationID,
                                            eventContainer.outcast,
                                            eventContainer.conversationID,
                                            eventContainer.when);
                                } catch (Exception ex) {
                                    LOG.log(Level.SEVERE, "Exception while processing addAssistanceRequest-> {0} : {1}", new Object[]{eventContainer, ex});
                                    ex.printStackTrace();
                                }
                            });
                            break;
                        }
                        case cancelAssistanceRequest: {
                            assistanceListeners.forEach(listener -> {
                                try {
                                    listener.cancelAssistanceRequest(
                                            eventContainer.assistanceType,
                                            eventContainer.originID,
                                            eventContainer.destinationID,
                                            eventContainer.when);
                                } catch (Exception ex) {
                                    LOG.log(Level.SEVERE, "Exception while processing cancelAssistanceRequest-> {0} : {1}", new Object[]{eventContainer, ex});
                                    ex.printStackTrace();
                                }
                            });
                            break;
                        }
                        case purgeAssistanceRequestsFor: {
                            assistanceListeners.forEach(listener -> {
                                try {
                                    listener.purgeAllAssistanceRequestsFor(eventContainer.destinationID);
                                } catch (Exception ex) {
                                    LOG.log(Level.SEVERE, "Exception while processing purgeAssistanceRequestsFor-> {0} : {1}", new Object[]{eventContainer, ex});
                                    ex.printStackTrace();
                                }
                            });
                            break;
                        }
                        case resolveAssistanceRequestsFor: {
                            assistanceListeners.forEach(listener -> {
                                try {
                                    listener.resolveAssistanceRequestsFor(eventContainer.destinationID);
                                } catch (Exception ex) {
                                    LOG.log(Level.SEVERE, "Exception while processing resolveAssistanceRequestsFor-> {0} : {1}", new Object[]{eventContainer, ex});
                                    ex.printStackTrace();
                                }
                            });
                            break;
                        }
                        default: {

                        }
                    }
                } catch (Exception ex) {
                    // Exceptions after shutdown, such as an interrupted take, are expected and are
                    // not logged.
                    if (keepRunning) {
                        LOG.log(Level.SEVERE, "Fault in event dispatcher", ex);
                    }
                }
            }
        }, "Event dispatcher").start();
    }

    /**
     * Enqueues the event for the dispatcher and raises the recorded maximum when the queue is now
     * deeper. For example, a depth of 12 after a previous maximum of 9 records 12.
     */
    public void queueEndpointChangeEvent(EventContainer eventContainer) {
        endpointChangeEventQueue.offer(eventContainer);
        long depth = endpointChangeEventQueue.size();
        if (depth > maxEventQueueDepth.get()) {
            maxEventQueueDepth.set(depth);
        }
    }

    /**
     * A first check against the current entry. The dispatcher repeats the comparison with a
     * two-argument remove, because the entry may be replaced before the queued event is handled.
     */
    public void purgeFibEntry(EndpointID counterPartyID, FibEntry fibEntry) {
        FibEntry value = fib.get(counterPartyID);
        //  only purge if the entry is still the current one
        if (Objects.equals(value, fibEntry)) {
            queueEndpointChangeEvent(EventContainer.purgeFibEntry(counterPartyID, fibEntry));
        }
    }

    //  Debugging
    public long getCurrentEventQueueDepth() {
        return endpointChangeEventQueue.size();
    }

    public long getMaximumEventQueueDepth() {
        return maxEventQueueDepth.get();
    }

    public void clearMaximumEventQueueDepth() {
        maxEventQueueDepth.set(0);
    }

    //  -------------------------------------   payload assembler aging   -------------------------------------

    private void startPayloadAssemblerAging() {
        // Human and thing task, with MAX_INTER_FRAGMENT_INTERVAL ms between runs. An assembler
        // that has waited too long is dropped. If it belongs to a transaction, that transaction is
        // nak'ed, so its reply handler hears of the failure at once.
        getExecutorService().scheduleWithFixedDelay(() -> {
            LOG.log(Level.FINE, "Starting payload assembler aging");
            long now = MiviVia.getSystemCurrentTimeMillis();
            payloadAssemblers.forEach((assemblerID, assembler) -> {
                if (assembler.hasExpired(now)) {
                    LOG.log(Level.FINE, "Payload assembler {0} aged out", assemblerID);
                    payloadAssemblers.remove(assemblerID);

                    //  tell the transaction that all is lost
                    if (assembler.transactionID != null) {
                        Transaction transaction = transactions.get(assembler.transactionID);
                        if (transaction != null) {
                            transaction.nak();
                        }
                    }
                }
            });
        }, Constants.MAX_INTER_FRAGMENT_INTERVAL, Constants.MAX_INTER_FRAGMENT_INTERVAL, TimeUnit.MILLISECONDS);
    }
    //  -------------------------------------   host stack  -------------------------------------

    //  Starts the worker threads that take packets off their queues and process them,
    //  one set of workers per packet processor
    private void startHostStack(int totalPacketProcessors) {
        // Each stack adds five threads (classifier, reply, fragment, general purpose,
        // synchronizer), plus a tag switch thread on replicators. A replicator with 4 stacks
        // therefore runs 24 such threads, all blocking on take from the shared queues.
        for (int i = 0; i < totalPacketProcessors; i++) {

            //  classifies incoming packets
            new Thread(() -> {
                while (keepRunning) {
                    try {
                        classifyPacket(classifierPacketQueue.take());
                    } catch (OutOfMemoryError ex) {
                        LOG.log(Level.WARNING, "Unable to classify packet, out of memory");
                        //  Try garbage collecting and dropping the packet, out of memory exceptions should
                        //  not crash threads
                        System.gc();
                    } catch (Exception ex) {
                        if (keepRunning) {
                            ex.printStackTrace();
                        }
                    }
                }
            }, "Packet Classifier " + i).start();

            //  processes reply packets
            new Thread(() -> {
                while (keepRunning) {
                    try {
                        processReplyPacket(replyPacketQueue.take());
                    } catch (OutOfMemoryError ex) {
                        LOG.log(Level.WARNING, "Unable to process reply packet, out of memory");
                        //  Try garbage collecting and dropping the packet, out of memory exceptions should
                        //  not crash threads
                        System.gc();
                    } catch (Exception ex) {
                        if (keepRunning) {
                            ex.printStackTrace();
                        }
                    }
                }
            }, "Transaction Worker " + i).start();

            //  processes payload fragments
            new Thread(() -> {
                while (keepRunning) {
                    try {
                        processPayloadFragmentPacket(payloadFragmentPacketQueue.take());
                    } catch (OutOfMemoryError ex) {
                        LOG.log(Level.WARNING, "Unable to process payload fragment packet, out of memory");
                        //  Try garbage collecting and dropping the packet, out of memory exceptions should
                        //  not crash threads
                        System.gc();
                    } catch (Exception ex) {
                        if (keepRunning) {
                            ex.printStackTrace();
                        }
                    }
                }
            }, "Payload Fragment Worker " + i).start();

            //  processes general purpose packets
            new Thread(() -> {
                while (keepRunning) {
                    try {
                        processGeneralPurposePacket(generalPurposePacketQueue.take());
                    } catch (OutOfMemoryError ex) {
                        LOG.log(Level.WARNING, "Unable to process general purpose packet, out of memory");
                        //  Try garbage collecting and dropping the packet, out of memory exceptions should
                        //  not crash threads
                        System.gc();
                    } catch (Exception ex) {
                        if (keepRunning) {
                            ex.printStackTrace();
                        }
                    }
                }
            }, "General Purpose Worker " + i).start();

            //  processes synchronizer packets
            new Thread(() -> {
                while (keepRunning) {
                    try {
                        processSynchronizerPacket(synchronizerPacketQueue.take());
                    } catch (OutOfMemoryError ex) {
                        LOG.log(Level.WARNING, "Unable to process synchronizer packet, out of memory");
                        //  Try garbage collecting and dropping the packet, out of memory exceptions should
                        //  not crash threads
                        System.gc();
                    } catch (Exception ex) {
                        if (keepRunning) {
                            ex.printStackTrace();
                        }
                    }
                }
            }, "Synchronizer Worker " + i).start();

            //  only replicators tag switch packets
            if (iAmAReplicator) {
                new Thread(() -> {
                    while (keepRunning) {
                        try {
                            tagSwitchPacket(tagSwitchQueue.take());
                        } catch (OutOfMemoryError ex) {
                            LOG.log(Level.WARNING, "Unable to process tunnel packet, out of memory");
                            //  Try garbage collecting and dropping the packet, out of memory exceptions should
                            //  not crash threads
                            System.gc();
                        } catch (Exception ex) {
                            if (keepRunning) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }, "Tag Switch Worker " + i).start();
            }
        }
        LOG.log(Level.FINER, "Started {0} packet processors", totalPacketProcessors);
    }

    //  -------------------------------------   miviVia server    -------------------------------------

    private void startMiviViaServers() {
        // Binds one bootstrap twice, once per address family. Each bind completes asynchronously
        // and either success marks the server as running, so the flag can be true with only one
        // family listening.
        ServerBootstrap serverBootstrap = createServer(ServerHandlerType.miviVia);
        ChannelFuture ipv4ChannelFuture = serverBootstrap.bind(Navigator.getInstance().getMiviViaIPV4Port());
        ChannelFuture ipv6ChannelFuture = serverBootstrap.bind(Navigator.getInstance().getMiviViaIPV6Port());
        ipv4ChannelFuture.addListener(future -> {
            if (future.isSuccess()) {
                LOG.log(Level.FINER, "IPv4 MiviVia Server Running");
                miviViaServerIsRunning = true;
            } else {
                LOG.log(Level.SEVERE, "IPv4 Failed to start MiviVia Server");
            }
        });
        ipv4ChannelFuture.channel().closeFuture().addListener(future -> LOG.log(Level.FINER, "IPv4 MiviVia Server Stopped"));

        ipv6ChannelFuture.addListener(future -> {
            if (future.isSuccess()) {
                LOG.log(Level.FINER, "IPv6 MiviVia Server Running");
                miviViaServerIsRunning = true;
            } else {
                LOG.log(Level.SEVERE, "IPv6 Failed to start MiviVia Server");
            }
        });
        ipv6ChannelFuture.channel().closeFuture().addListener(future -> LOG.log(Level.FINER, "IPv6 MiviVia Server Stopped"));
    }

    /**
     * Builds a fib entry for every endpoint already known at startup and assigns its dispatcher
     * inside computeIfAbsent. It passes existingRelationship true, so known peers get the plain
     * startup event unless the policy is offline or coreOnly.
     */
    private void createFIB() {
        //  Create a fib for each of your counter parties.
        EndpointFactory.getAllOtherEndpoints().forEach(endpoint -> {
            fib.computeIfAbsent(endpoint.getEndpointID(), k -> {
                FibEntry fibEntry = new FibEntry(endpoint);
                //  assign the fib to its group dispatcher
                assignFibGroupDispatcher(endpoint, true);
                return fibEntry;
            });
        });
    }
    //  -------------------------------------   replicator discovery   -------------------------------------

    private final Object REPLICATOR_LOCK = new Object();

    /**
     * Handles of the repeating discovery tasks. Null means no discovery is scheduled, which is
     * what the start methods check before scheduling another.
     */
    private ScheduledFuture replicatorDiscoveryFuture;
    private ScheduledFuture mcpDiscoveryFuture;

    /**
     * cancel(false) lets a round already in progress finish. Clearing the handle lets a later
     * startReplicatorDiscovery schedule a fresh task.
     */
    private void stopReplicatorDiscovery() {
        if (replicatorDiscoveryFuture != null) {
            replicatorDiscoveryFuture.cancel(false);
            replicatorDiscoveryFuture = null;
        }
    }

    public boolean isReplicatorDiscovery() {
        return replicatorDiscoveryFuture != null;
    }

    /**
     * Starts discovery only for humans and things, and only when all of these hold: no discovery
     * is scheduled, the policy allows connections, no mandatory update is pending, zeroize mode is
     * off and the transporter is running. REPLICATOR_LOCK stops two callers from scheduling twice.
     */
    public void startReplicatorDiscovery() {
        synchronized (REPLICATOR_LOCK) {
            //  No Replicator discovery unless we have good connectivity
            if (replicatorDiscoveryFuture == null && !NavigatorPolicy.offLine.equals(navigatorPolicy) && !NavigatorPolicy.mandatoryUpdateRequired.equals(navigatorPolicy) && !zeroizerMode && keepRunning && iAmAHumanOrThing) {
                doReplicatorDiscovery();
            }
        }
    }

    /**
     * The first round runs after 100 ms, and each later round starts 3,000 ms after the previous
     * one ends. A round connects to each core address the Navigator selects, on the load balancer
     * port for that address family, and expects one JSON line describing a recommended replicator.
     * coreDiscovered is reset at the start so the first reply can win.
     */
    private void doReplicatorDiscovery() {
        LOG.log(Level.FINER, "Staring Replicator Discovery");
        coreDiscovered.set(false);
        replicatorDiscoveryFuture = getExecutorService().scheduleWithFixedDelay(() -> {
            if (myReplicator == null && !NavigatorPolicy.offLine.equals(navigatorPolicy) && keepRunning && !zeroizerMode) {

                //  try all the core addresses
                ArrayList<InetAddress> coreAddresses = Navigator.getInstance().selectCoreAddresses();
                for (InetAddress coreAddress : coreAddresses) {
                    LOG.log(Level.FINE, "Attempting discovery using address {0}", coreAddress);
                    Bootstrap clientBootstrap = createClient(new SimpleChannelInboundHandler<String>() {
                        @Override
                        protected void channelRead0(ChannelHandlerContext ctx, String message) {
                            // Only a line that starts like a JSON object is parsed; anything else
                            // closes the channel with a warning.
                            if (message.startsWith("{")) {
                                try {
                                    RecommendedReplicator recommendedReplicator = RecommendedReplicator.fromJSON(new JSONObject(message));
                                    // Several core addresses may answer in the same round; only
                                    // the first successful parse goes on.
                                    if (coreDiscovered.compareAndSet(false, true)) {

                                        //  Check for mandatory required update
                                        if (MiviVia.getAPIVersion() < recommendedReplicator.getMinimumAPIVersion(MiviVia.getSoftwareDistribution())) {
                                            LOG.log(Level.WARNING, "Mandatory update required, current api {0}, required {1}, softwareDistribution {2}", new Object[]{MiviVia.getAPIVersion(), recommendedReplicator.getMinimumAPIVersion(MiviVia.getSoftwareDistribution()), MiviVia.getSoftwareDistribution().name()});
                                            Navigator.getInstance().setNavigatorPolicy(NavigatorPolicy.mandatoryUpdateRequired);
                                            MiviVia.mandatorySoftwareUpdateRequired();
                                        } else {
                                            LOG.log(Level.FINER, "Got signet from {0}, Starting salutations with replicator", coreAddress);
                                            // Discovery stops before the relationship request. If
                                            // the replicator is lost later, setReplicator(null)
                                            // starts discovery again.
                                            stopReplicatorDiscovery();
                                            //  hand the core's public key to the security manager
                                            io.miviVia.security.SecurityManager.getInstance().setCoreEncodedPublicKey(recommendedReplicator.coreSignet.getFederationID(), recommendedReplicator.coreSignet.getEncodedPublicKey());
                                            SalutationManager.getInstance().requestRelationship(Collections.singletonList(recommendedReplicator.signet), true, false, null);
                                        }
                                    }
                                } catch (JSONException ex) {
                                    LOG.log(Level.FINEST, "JSON error trying to discover replicator", ex);
                                } finally {
                                    // The channel is closed whether or not the JSON parsed, so
                                    // each discovery connection carries a single reply.
                                    ctx.channel().close();
                                    LOG.log(Level.FINER, "Replicator Discovery client done at {0}", coreAddress);
                                }
                            } else {
                                ctx.channel().close();
                                LOG.log(Level.WARNING, "Got bad JSON object from core during discovery [{0}]", message);
                            }
                        }
                    });
                    // Picks the IPv4 or IPv6 load balancer port to match the address family of
                    // each core address.
                    clientBootstrap.remoteAddress(new InetSocketAddress(coreAddress, coreAddress instanceof Inet4Address ? Navigator.getInstance().getLoadBalancerIPV4Port() : Navigator.getInstance().getLoadBalancerIPV6Port()));
                    ChannelFuture channelFuture = clientBootstrap.connect();
                    channelFuture.addListener(future -> {
                        if (future.isSuccess()) {
                            LOG.log(Level.FINER, "Connected to load balancer port at {0}", coreAddress);
                        } else {
                            LOG.log(Level.FINER, "Failed to connect to load balancer port at {0}", coreAddress);
                        }
                    });
                }
            } else {
                // Reached when the round finds a replicator already set, the policy offline,
                // shutdown started or zeroize mode on. The state is checked again under the lock
                // before the task is cancelled.
                synchronized (REPLICATOR_LOCK) {
                    if (myReplicator != null || NavigatorPolicy.offLine.equals(navigatorPolicy) || !keepRunning || zeroizerMode) {
                        LOG.log(Level.FINEST, "Replicator discovery complete");
                        stopReplicatorDiscovery();
                    } else {
                        coreDiscovered.set(false);
                    }
                }
            }
        }, 100, 3000, TimeUnit.MILLISECONDS);
    }

    //  -------------------------------------   mcp discovery   -------------------------------------

    private void stopMCPDiscovery() {
        if (mcpDiscoveryFuture != null) {
            mcpDiscoveryFuture.cancel(false);
            mcpDiscoveryFuture = null;
        }
    }

    private boolean isMCPDiscovery() {
        return mcpDiscoveryFuture != null;
    }

    /**
     * Starts MCP discovery only on a running replicator whose policy is not offline and that has
     * no discovery scheduled. MCP_LOCK stops concurrent callers from scheduling twice.
     */
    private void startMCPDiscovery() {
        synchronized (MCP_LOCK) {
            //  No MCP discovery unless we have good connectivity
            if (mcpDiscoveryFuture == null && !NavigatorPolicy.offLine.equals(navigatorPolicy) && iAmAReplicator && keepRunning) {
                doMCPDiscovery();
            }
        }
    }

    /**
     * Uses the same round timing as replicator discovery: first after 100 ms, then 3,000 ms
     * between rounds. It connects to the Navigator's discovery port and expects the MCP's own
     * signet as the JSON reply. A round makes no connections while this endpoint's signet lists no
     * network addresses.
     */
    private void doMCPDiscovery() {
        LOG.log(Level.FINE, "Staring MCP Discovery");
        coreDiscovered.set(false);
        mcpDiscoveryFuture = getExecutorService().scheduleWithFixedDelay(() -> {
            if ((myMCP == null) && !NavigatorPolicy.offLine.equals(navigatorPolicy) && keepRunning) {
                // we are looking for the MCP
                ArrayList<InetAddress> coreAddresses = Navigator.getInstance().selectCoreAddresses();
                for (InetAddress coreAddress : coreAddresses) {
                    Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
                    if (!myEndpoint.getSignet().getNetworkAddresses().isEmpty()) {
                        Bootstrap clientBootstrap = createClient(new SimpleChannelInboundHandler<String>() {
                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, String message) {
                                if (message.startsWith("{")) {
                                    try {
                                        // we got a signet from the MCP
                                        Signet mcpSignet = Signet.fromJSON(new JSONObject(message));
                                        // The first parsed signet wins: discovery stops, the MCP's
                                        // public key is recorded for its federation, and a
                                        // relationship request starts salutation with the MCP.
                                        if (coreDiscovered.compareAndSet(false, true)) {
                                            LOG.log(FINER, "Signet extracted from {0}, Starting salutations with MCP", coreAddress);
                                            stopMCPDiscovery();
                                            io.miviVia.security.SecurityManager.getInstance().setCoreEncodedPublicKey(mcpSignet.getFederationID(), mcpSignet.getEncodedPublicKey());
                                            SalutationManager.getInstance().requestRelationship(Collections.singletonList(mcpSignet),
                                                    true, false, null);
                                        }
                                    } catch (JSONException ex) {
                                        LOG.log(FINEST, "JSON error trying to discover MCP", ex);
                                    } finally {
                                        ctx.channel().close();
                                        LOG.log(FINER, "MCP Discovery client done");
                                    }
                                } else {
                                    ctx.channel().close();
                                    LOG.log(Level.WARNING, "Got bad JSON Object from MCP during discovery {0}", message);
                                }
                            }
                        });
                        clientBootstrap.remoteAddress(coreAddress, Navigator.getInstance().getDiscoveryPort());

                        // Start the client.
                        ChannelFuture channelFuture = clientBootstrap.connect();
                        channelFuture.addListener(future -> {
                            if(future.isSuccess()) {
                                LOG.log(FINER, "Connected to MCP discovery port");
                            } else {
                                LOG.log(FINER, "Failed to connect to MCP discovery port");
                            }
                        });
                    }
                }
            } else {
                // Reached when an MCP is already set, the policy is offline or shutdown has
                // started. coreDiscovered is reset when the replicator reference is null, the
                // policy is not offline and the transporter is running; otherwise the task is
                // cancelled.
                synchronized (MCP_LOCK) {
                    if ((myReplicator == null) && !NavigatorPolicy.offLine.equals(navigatorPolicy) && keepRunning) {
                        // still looking for our replicator
                        coreDiscovered.set(false);
                    } else {
                        LOG.log(FINEST, "MCP discovery complete");
                        stopMCPDiscovery();
                    }
                }
            }
        }, 100, 3000L, TimeUnit.MILLISECONDS);
    }


    /*
     * Methods pertaining to sending email
     */

    public void addSendEmailListener(SendEmailListener listener) {
        sendEmailListeners.addIfAbsent(listener);
    }

    public void removeSendEmailListener(SendEmailListener listener) {
        sendEmailListeners.remove(listener);
    }

    /**
     * Runs every listener on the executor and totals the amounts they return. A positive total is
     * charged as emailSent tokens: to the sender's federation on an MCP or a replicator, and to
     * this endpoint's own subscription elsewhere. For example, listeners returning 1.0 and 0.0
     * consume 1.0 token, and a listener that throws adds nothing. With no listeners the request is
     * only logged.
     */
    public void handleSendEmail(FederationID fromFederationID, EmailDescriptor emailDescriptor) {
        if(sendEmailListeners.isEmpty()) {
            LOG.log(Level.WARNING, "Unhandled sendEmail: {0}, {1}", new Object[]{fromFederationID, emailDescriptor});
        } else {
            getExecutorService().submit(() -> {
                AtomicDouble count = new AtomicDouble();
                sendEmailListeners.forEach((SendEmailListener listener) -> {
                    try {
                        count.addAndGet(listener.sendEmail(fromFederationID, emailDescriptor));
                    } catch (Exception ex) {
                        LOG.log(WARNING, "Fault in sending system notification", ex);
                    }
                });
                if(count.get() > 0) {
                    HashMap<TokenType, Double> tokens = new HashMap<>();
                    tokens.put(TokenType.emailSent, count.get());
                    if(iAmAnMCP) {
                        SubscriptionManager.getInstance().handleConsumeTokens(fromFederationID, tokens);
                    } else if(iAmAReplicator) {
                        SubscriptionManager.getInstance().consumeTokensFor(fromFederationID, tokens);
                    } else {
                        SubscriptionManager.getInstance().consumeTokens(tokens);
                    }
                }
            });

        }
    }

    // asks the replicator to send the email
    public void sendEmail(EmailDescriptor emailDescriptor) {
        sendToReplicator(Payload.sendEmail(emailDescriptor));
    }


    /*
     * methods pertaining to web hook processing
     */

    public void addProcessWebHookListener(ProcessWebHookListener listener) {
        processWebHookListeners.addIfAbsent(listener);
    }

    public void removeProcessWebHookListener(ProcessWebHookListener listener) {
        processWebHookListeners.remove(listener);
    }

    /**
     * Routes a web hook by role. Humans and things hand it to their replicator. A replicator runs
     * it locally when it has listeners and otherwise passes it to the MCP. An MCP runs it locally.
     * Other roles do nothing.
     */
    public void callWebHook(WebHookDescriptor webHookDescriptor) {
        if (iAmAHumanOrThing) {
            sendToReplicator(Payload.callWebHook(webHookDescriptor));
        } else if (iAmAReplicator) {
            if (!processWebHookListeners.isEmpty()) {
                handleCallWebHook(EndpointFactory.getMyFederationID(), webHookDescriptor);
            } else {
                Payload payload = Payload.callWebHook(webHookDescriptor);
                sendToMCP(payload, payload.toString());
            }
        } else if (iAmAnMCP) {
            handleCallWebHook(EndpointFactory.getMyFederationID(), webHookDescriptor);
        }
    }

    /*
     * Runs every web hook listener on the executor, then consumes webHookCalled tokens.
     */
    public void handleCallWebHook(FederationID fromFederationID, WebHookDescriptor webHookDescriptor) {
        if(processWebHookListeners.isEmpty()) {
            LOG.log(Level.WARNING, "Unhandled callWebHook: {0}, {1}", new Object[]{fromFederationID, webHookDescriptor});
        } else {
            getExecutorService().submit(() -> {
                processWebHookListeners.forEach((ProcessWebHookListener listener) -> {
                    try {
                        listener.processWebHook(fromFederationID, webHookDescriptor);
                    } catch (Exception ex) {
                        LOG.log(WARNING, "Fault in calling web hook", ex);
                    }
                });
                // consume tokens
                HashMap<TokenType, Double> tokens = new HashMap<>();
                // One token per registered listener, counted after the calls, so listeners that
                // threw are still charged: three listeners with one failure consume 3.0 tokens.
                tokens.put(TokenType.webHookCalled, (double) processWebHookListeners.size());
                if(iAmAnMCP) {
                    SubscriptionManager.getInstance().handleConsumeTokens(fromFederationID, tokens);
                    LOG.log(FINER, "MCP consumed webHookCall tokens");
                } else if(iAmAReplicator) {
                    SubscriptionManager.getInstance().consumeTokensFor(fromFederationID, tokens);
                    LOG.log(FINER, "Replicator consumed webHookCall tokens for federation {0}", fromFederationID);
                } else {
                    SubscriptionManager.getInstance().consumeTokens(tokens);
                    LOG.log(FINER, "Endpoint Consumed webHookCall tokens for myFederation");
                }
            });
        }
    }


    /*
     * Methods supporting transaction (reply, nak) processing
     */

    private void processTransactionReply(Payload payload) {
        // Matches a reply to its pending Transaction and acks it with the reply payload. On an
        // MCP, an unknown ID is also looked up among the stale transactions, which are removed as
        // they are acked. The log then shows how many ms after expiresAfter the reply arrived.
        TransactionID transactionID = payload.getTransactionID();
        if (transactionID != null) {
            Transaction transaction = transactions.get(transactionID);
            if (transaction != null) {
                LOG.log(FINER, "Received reply for transaction {0}", transactionID);
                transaction.ack(payload);
            } else if(iAmAnMCP) {
                transaction = staleTransactions.remove(transactionID);
                if (transaction != null) {
                    LOG.log(WARNING, "Processed stale transaction {0}, {1} ms late", new Object[]{transactionID, MiviVia.getSystemCurrentTimeMillis() - transaction.expiresAfter});
                    transaction.ack(payload);
                } else {
                    LOG.log(Level.WARNING, "Unable to find transaction {0}", transactionID);
                }
            } else {
                LOG.log(Level.WARNING, "Unable to find transaction {0}", transactionID);
            }
        } else {
            LOG.log(Level.WARNING, "Transaction ID missing from reply");
        }
    }

    /**
     * Fails the single pending transaction named by the payload. A payload without a transaction
     * ID is ignored.
     */
    void nakTransaction(Payload payload) {
        TransactionID transactionID = payload.getTransactionID();
        if (transactionID != null) {
            Transaction transaction = transactions.get(transactionID);
            if (transaction != null) {
                transaction.nak();
            } else {
                LOG.log(Level.WARNING, "Unable to find transaction {0} to nak", transactionID);
            }
        }
    }

    // naks every pending transaction with the given counterparty
    void nakAssociatedTransactions(EndpointID counterPartyID) {
        transactions.forEach((transactionID, transaction) -> {
            if (transaction.counterPartyID.equals(counterPartyID)) {
                transaction.nak();
            }
        });
    }

    /**
     * Used by startZeroizerMode to fail every outstanding request at once.
     */
    void nakAllTransactions() {
        transactions.forEach((transactionID, transaction) -> {
            transaction.nak();
        });
    }

    /**
     * Handles reply-type commands. On replicators the forwarding cases pass replies toward the
     * endpoint named in the payload, or toward the MCP. The role a reply is meant for processes it
     * through processTransactionReply. Shutdown sentinels are skipped.
     */
    private void processReplyPacket(PacketContainer packetContainer) {
        if(!packetContainer.shutdown) {
            EndpointID sourceID = packetContainer.packet.sourceID;
            // The packet wrapper is dropped once its source has been read; only the payload
            // container is needed from here on.
            packetContainer.packet = null;
            PayloadContainer payloadContainer = packetContainer.payloadContainer;
            Payload payload = payloadContainer.payload;
            Command command = payload.getCommand();
            LOG.log(FINEST, "Processing command -> {0}", command);
            switch (command) {
                case lookupResults:
                    // A replicator checks its fib before its own ID, so a result addressed to a
                    // connected counterparty is forwarded. One addressed to the replicator itself
                    // is handled as a transaction reply when it carries an ID, and as unsolicited
                    // lookup results otherwise.
                    if (iAmAReplicator) {
                        EndpointID finalDestinationID = payload.getEndpointID();
                        if (fib.containsKey(finalDestinationID)) {
                            // we have an active route to destinationID, prepare packet and send.
                            send(finalDestinationID, payload, payloadContainer.payloadString);
                            LOG.log(FINER, "Forwarding lookupResults to {0}", finalDestinationID);
                        } else if(myEndpointID.equals(finalDestinationID)) {
                            TransactionID transactionID = payload.getTransactionID();
                            if(transactionID != null) {
                                processTransactionReply(payload);
                            } else {
                                LookupService.handleLookupResults(payload.getLookupResults());
                            }
                        } else {
                            LOG.log(WARNING, "Can not forward lookupResults to {0}, not in fib", finalDestinationID);
                        }
                    } else if(iAmAHumanOrThing) {
                        // if we initiated the transaction or not
                        TransactionID transactionID = payload.getTransactionID();
                        if(transactionID != null) {
                            processTransactionReply(payload);
                        } else {
                            LookupService.handleLookupResults(payload.getLookupResults());
                        }
                    }
                    break;
                case requestRelationshipReply:
                case reply:
                    processTransactionReply(payload);
                    break;
                case routedReply:
                    // A routedReply with an endpoint ID goes to that endpoint: it is processed
                    // here when that endpoint is this one, and a replicator forwards it otherwise.
                    // Without an endpoint ID the reply is meant for the MCP: the MCP processes it
                    // and a replicator relays it.
                    EndpointID destinationID = payload.getEndpointID();
                    if (destinationID != null) {
                        // Reply is bound for an endpoint
                        if (EndpointFactory.getMyEndpointID().equals(destinationID)) {
                            processTransactionReply(payload);
                        } else if(iAmAReplicator) {
                            send(destinationID, payload, payloadContainer.payloadString);
                        }
                    } else {
                        // Reply is from something to MCP
                        if(iAmAnMCP) {
                            processTransactionReply(payload);
                        } else if(iAmAReplicator) {
                            sendToMCP(payload, payloadContainer.payloadString);
                        }
                    }
                    break;
                case pingReply:
                    // A pingReply for another endpoint is forwarded with send, which returns false
                    // with a warning when there is no fib entry or route.
                    destinationID = payload.getEndpointID();
                    if (EndpointFactory.getMyEndpointID().equals(destinationID)) {
                        processTransactionReply(payload);
                    } else {
                        // send to destination endpointID
                        send(destinationID, payload, payloadContainer.payloadString);
                    }
                    break;
                // This case and the two after it share one rule. A replicator forwards the reply
                // to the endpoint named in the payload and logs when there is no route. Every
                // other role treats the reply as its own transaction reply.
                case putConversationReply:
                    if(iAmAReplicator) {
                        destinationID = payload.getEndpointID();
                        if(destinationID != null) {
                            if (send(destinationID, payload, payloadContainer.payloadString)) {
                                LOG.log(FINER, "Forwarding putConversationReply for transaction {0} to destination {1}",
                                        new Object[]{payload.getTransactionID(), destinationID});
                            } else {
                                LOG.log(WARNING, "Can not send putConversationReply to destination, no route to {0}", destinationID);
                            }
                        }
                    } else {
                        processTransactionReply(payload);
                    }
                    break;
                case trustedTagMemberReply:
                    if(iAmAReplicator) {
                        destinationID = payload.getEndpointID();
                        if(destinationID != null) {
                            if (send(destinationID, payload, payloadContainer.payloadString)) {
                                LOG.log(FINER, "Forwarding trustedFederationMemberReply for transaction {0} to destination {1}",
                                        new Object[]{payload.getTransactionID(), destinationID});
                            } else {
                                LOG.log(WARNING, "Can not send trustedFederationMemberReply to destination, no route to {0}", destinationID);
                            }
                        }
                    } else {
                        processTransactionReply(payload);
                    }
                    break;
                case assistRequestReply:
                    if(iAmAReplicator) {
                        destinationID = payload.getEndpointID();
                        if(destinationID != null) {
                            if (send(destinationID, payload, payloadContainer.payloadString)) {
                                LOG.log(FINER, "Forwarding assistRequestReply for transaction {0} to destination {1}",
                                        new Object[]{payload.getTransactionID(), destinationID});
                            } else {
                                LOG.log(WARNING, "Can not send assistRequestReply to destination, no route to {0}", destinationID);
                            }
                        }
                    } else {
                        processTransactionReply(payload);
                    }
                    break;
                // An assistReply travels from an endpoint to the MCP: a replicator relays it and
                // the MCP completes the transaction. Other roles ignore it.
                case assistReply:
                    if(iAmAReplicator) {
                        if(sendToMCP(payload, payloadContainer.payloadString)) {
                            LOG.log(FINER, "Forwarding AssistReply for transaction {0} to MCP", payload.getTransactionID());
                        } else {
                            LOG.log(WARNING, "Can not send AssistReply to MCP, no MCP connected!");
                        }
                    } else if(iAmAnMCP) {
                        processTransactionReply(payload);
                    }
                    break;
                default:
                    LOG.log(SEVERE, "Unexpected command received on replyPacketQueue {0}", command);
                    break;
            }
        }
    }

    /**
     * Collects the fragments of a split payload. Each fragment extends its transaction's timeout,
     * so a long multi-fragment reply does not time out while parts are still arriving. Fragments
     * are grouped by AssemblerID, and computeIfAbsent gives concurrent fragment workers the same
     * assembler for one ID.
     */
    private void processPayloadFragmentPacket(PacketContainer packetContainer) {
        if(!packetContainer.shutdown) {
            EndpointID sourceID = packetContainer.packet.getSourceID();
            packetContainer.packet = null;
            PayloadContainer payloadContainer = packetContainer.payloadContainer;
            Payload payload = payloadContainer.payload;
            Command command = payload.getCommand();
            LOG.log(FINEST, "Processing command -> {0}", command);
            switch (command) {
                case payloadFragment:
                    TransactionID transactionID = payload.getTransactionID();
                    if(transactionID != null) {
                        Transaction transaction = transactions.get(transactionID);
                        if(transaction != null) {
                            transaction.extendTimeout();
                            LOG.log(FINER, "payloadFragment: Extended transaction {0}", payload.getTransactionID());
                        }
                    }
                    FragmentInformation fragmentInformation = payload.getFragmentInformation();
                    // use assemblerID as the key to slotting in the same assembler
                    AssemblerID assemblerID = fragmentInformation.assemblerID;
                    LOG.log(FINE, "Assembler {0} received fragment", assemblerID);
                    PayloadAssembler payloadAssembler = payloadAssemblers.computeIfAbsent(assemblerID,
                            k -> new PayloadAssembler(transactionID, fragmentInformation));
                    boolean done = payloadAssembler.addFragment(fragmentInformation, payload.getStringByteArray());
                    payload.clearStringByteArray(); // clear the bytes as their values are moved into the assembler or payloadassembler is complete
                    if(done) {
                        LOG.log(FINE, "Assembling fragmented payload {0} from {1} parts", new Object[]{assemblerID, payloadAssembler.fragmentCount});
                        // The completed assembler is removed before requeuing, so the aging task
                        // does not later treat it as stalled and nak its transaction.
                        payloadAssemblers.remove(assemblerID);
                        // queue the reassembled payload back to the host stack
                        PayloadContainer assembledPayloadContainer = payloadAssembler.getPayloadContainer();
                        // The reassembled payload is wrapped in a new packet, from the original
                        // sender to this endpoint, and sent back through the classifier, which
                        // routes it by its real command. The container has no raw text, so the
                        // packet is not parsed again.
                        PacketContainer assembledPacketContainer = new PacketContainer(new Packet(sourceID, myEndpointID, assembledPayloadContainer), assembledPayloadContainer);
                        queuePacketToHostStack(assembledPacketContainer);
                    } else {
                        LOG.log(FINEST, "Expecting more fragments for assembler {0}", assemblerID);
                    }
                    break;
                default:
                    LOG.log(SEVERE, "Unexpected command received on payloadFragmentQueue {0}", command);
                    break;
            }
        }
    }

    /**
     * Handles database synchronization. Database versions are recorded per sender. A replicator
     * relays synchronizeState to the MCP, the MCP merges it per federation, and a human or thing
     * applies it for the sender. A payload without a database state is skipped.
     */
    private void processSynchronizerPacket(PacketContainer packetContainer) {
        if(!packetContainer.shutdown) {
            EndpointID sourceID = packetContainer.packet.getSourceID();
            packetContainer.packet.getDestinationID();
            packetContainer.packet = null;
            PayloadContainer payloadContainer = packetContainer.payloadContainer;
            Payload payload = payloadContainer.payload;
            Command command = payload.getCommand();
            LOG.log(FINEST, "Processing command -> {0}", command);
            switch (command) {
                case setDatabaseVersion:
                    AutonomicSynchronizer.getInstance().setDatabaseVersion(sourceID, payload.getLongValue());
                    break;
                case synchronizeState:
                    if(iAmAReplicator) {
                        sendToMCP(payload, payloadContainer.payloadString);
                        LOG.log(FINER, "Forwarding synchronize state for {0} to MCP", sourceID);
                    } else if(iAmAnMCP) {
                        DatabaseState state = payload.getDatabaseState();
                        if(state != null) {
                            AutonomicSynchronizer.getInstance().handleSynchronizeCommunityState(payload.getOriginID(), payload.getFederationID(), state);
                        }
                    } else if(iAmAHumanOrThing) {
                        DatabaseState state = payload.getDatabaseState();
                        if(state != null) {
                            AutonomicSynchronizer.getInstance().handleSynchronizeState(sourceID, state);
                        }
                    }
                    break;
                default:
                    LOG.log(WARNING, "Unknown command [{0}] received from [{1}] on the generalPurposeQueue",
                            new Object[]{payload.getCommand(), sourceID});
                    break;
            }
        }
    }

    /**
     * Handles every command not claimed by the reply, fragment or synchronizer queues. Many cases
     * follow one pattern: a replicator relays the payload to the MCP, and other roles apply it
     * locally. While zeroize mode is on, the data-changing cases return at once, so nothing
     * further is stored.
     */
    private void processGeneralPurposePacket(PacketContainer packetContainer) {
        if (!packetContainer.shutdown) {
            EndpointID sourceID = packetContainer.packet.getSourceID();
            EndpointID destinationID = packetContainer.packet.getDestinationID();
            FlowID flowID = packetContainer.packet.getFlowID();

            packetContainer.packet = null;  // just to make it a little easier on GC

            PayloadContainer payloadContainer = packetContainer.payloadContainer;
            Payload payload = payloadContainer.payload;

            Payload.Command command = payload.getCommand();
            LOG.log(Level.FINEST, "Processing command -> {0}", command);
            switch (command) {
                    case addTrustedTag:
                        ConnectionAgent.getInstance().handleAddTrustedTag(payload.getTagID(), payload.getLongValue(),false);
                        break;

                    case deleteTrustedTag:
                        ConnectionAgent.getInstance().handleRemoveTrustedTag(payload.getTagID(), payload.getLongValue(), false);
                        break;

                // GTS inputs are recorded against the sender's remote network address, as seen by
                // its fib entry, so inputs from a sender with no fib entry are dropped.
                case gtsInputs: {
                    FibEntry fibEntry = getFibEntry(sourceID);
                    if (fibEntry != null) {
                        SentinelGTSManager.getInstance().handleRecordGTSs(fibEntry.getNetworkStatistics().getRemoteInetAddress(), payload.getWriteTokenToGTSInputs());
                    } else {
                        LOG.log(Level.WARNING, "Received GTSInput from unknown sourceID {0}", sourceID);
                    }
                    
                    break;
                }
                // A replicator relays trusted tag member changes to the MCP. When no MCP is
                // connected, it answers the origin itself with a failed trustedTagMemberReply, so
                // the origin's transaction ends. The MCP applies the change and replies with
                // success.
                case addTrustedTagMember: {
                    EndpointID originID = payload.getOriginID();
                    TransactionID transactionID = payload.getTransactionID();
                    if (iAmAReplicator) {
                        if (sendToMCP(payload, payloadContainer.payloadString)) {
                            LOG.log(Level.FINER, "Forwarding addTrustedTagMember to MCP");
                        } else {
                            LOG.log(Level.WARNING, "Can not forward addTrustedTagMember, no MCP");
                            sendReply(originID, Payload.trustedTagMemberReply(originID, transactionID, false));
                        }

                    } else if (iAmAnMCP) {
                        SubscriptionManager.getInstance().handleAddTrustedTagMember(payload.getTagID(), payload.getTrustedTagMember());
                        sendReply(originID, Payload.trustedTagMemberReply(originID, transactionID, true));
                    }
                }

                break;

                // Follows the same relay-or-apply pattern as addTrustedTagMember, including the
                // failed reply when no MCP is connected.
                case removeTrustedTagMember: {
                    EndpointID originID = payload.getOriginID();
                    TransactionID transactionID = payload.getTransactionID();

                    if (iAmAReplicator) {
                        if (sendToMCP(payload, payloadContainer.payloadString)) {
                            LOG.log(Level.FINER, "Forwarding removeTrustedTagMember to MCP");
                        } else {
                            LOG.log(Level.WARNING, "Can not forward removeTrustedTagMember, no MCP");
                            sendReply(originID, Payload.trustedTagMemberReply(originID, transactionID, false));
                        }

                    } else if (iAmAnMCP) {
                        SubscriptionManager.getInstance().handleRemoveTrustedTagMember(payload.getTagID(), payload.getTrustedTagMember());
                        sendReply(originID, Payload.trustedTagMemberReply(originID, transactionID, true));
                    }
                }
                break;

                // A replicator unwraps the inner payload and delivers it to each listed endpoint
                // through the multi-destination send. The MCP builds these wrappers in sendRequest
                // and sendToFederation.
                case replicatePayload: {
                    if (iAmAReplicator) {
                        Payload payloadToReplicate = payload.getPayloadValue();
                        List<EndpointID> endpointIDs = payload.getEndpointIDs();
                        LOG.log(Level.FINE, "Replicating [{0}] to {1} endpoints", new Object[]{payloadToReplicate.getCommand(), endpointIDs.size()});
                        send(endpointIDs, payloadToReplicate);
                    }
                }
                break;

                // A bundle is unpacked and each inner payload is requeued through the classifier,
                // with the bundle's sender as its source, so each is handled by its own command.
                // Humans and things reject bundles.
                case payloadBundle: {
                    if (iAmAnMCP || iAmAReplicator) {
                        List<Payload> payloads = payload.getPayloads();
                        LOG.log(Level.FINE, "Received a bundle of {0} payloads containing {1} bytes to process", new Object[]{payloads.size(), payload.getLongValue()});

                        payloads.forEach(p -> {
                            queuePacketToHostStack(new PacketContainer(new Packet(sourceID), new PayloadContainer(p, p.toString())));
                        });
                    } else {
                        LOG.log(Level.WARNING, "Illegally received a payloadBundle");
                    }
                }
                break;

                // The destination comes from the payload when it is set, and from the packet
                // otherwise. A ping for another endpoint is forwarded. A ping carrying an origin
                // gets a pingReply routed back through sendReply. A direct ping gets a pingReply
                // relabelled as a plain reply, so the sender's reply queue hands it straight to
                // processTransactionReply.
                case ping: {
                    EndpointID finalDestinationID = (payload.getEndpointID() != null) ? payload.getEndpointID() : destinationID;
                    EndpointID originID = payload.getOriginID();
                    if (!EndpointFactory.getMyEndpointID().equals(finalDestinationID)) {
                        send(finalDestinationID, payload, payloadContainer.payloadString);
                    } else if (originID != null) {  // core ping
                        LOG.log(Level.FINEST, "Got ping from {0}", originID);
                        sendReply(originID, Payload.pingReply(payload.getTransactionID(), originID, payload.getStringValue()));
                    } else {
                        Payload replyPayload = Payload.pingReply(payload.getTransactionID(), sourceID, payload.getStringValue());
                        replyPayload.command = Payload.Command.reply;
                        sendReply(sourceID, replyPayload);
                    }
                }
                break;

                // Each requested endpoint that is known here is sent back as its own putEndpoint
                // payload. Unknown IDs are skipped without a reply.
                case getEndpoints: {
                    List<EndpointID> list = payload.getEndpointIDs();
                    if (list != null) {
                        LOG.log(Level.FINE, "Received a request to get {0} endpoints from {1}", new Object[]{list.size(), sourceID});
                        list.forEach(endpointID -> {
                            Endpoint endpoint = EndpointFactory.getEndpoint(endpointID);
                            if (endpoint != null) {
                                send(sourceID, Payload.putEndpoint(endpoint));
                            }
                        });
                    }
                }

                break;

                // This return, like the other zeroize checks, leaves processGeneralPurposePacket
                // entirely, not just the switch, so the payload is dropped.
                case putEndpoint: {
                    if (zeroizerMode) {
                        return;
                    }
                    EndpointFactory.handlePutEndpoint(payload.getEndpoint());
                }
                break;

                // The boolean flag marks a zombie deletion. In that case a system notification is
                // raised for this endpoint before the deletion is applied with the payload's
                // timestamp.
                case deleteEndpoint: {
                    if (payload.getBooleanValue()) {
                        MiviVia.getInstance().sendSystemNotification(myEndpointID, Notification.vortexDeletedEndpoint(payload.getEndpointID(), Reason.zombie));
                    }
                    EndpointFactory.handleDeleteEndpoint(payload.getEndpointID(), payload.getFederationID(), payload.getLongValue());
                }
                break;

                case deleteFederation: {
                    EndpointFactory.handleDeleteFederation(payload.getFederationID(), payload.getLongValue());
                }
                break;

                case revokeRelationship:{
                    SalutationManager.getInstance().handleRevokeRelationship(payload.getFederationID(), payload.getBooleanValue(), payload.getLongValue(), false);
                }
                break;    
                    
                case putSignet: {
                    if (zeroizerMode) {
                        return;
                    }
                    EndpointFactory.handlePutSignet(payload.getEndpointID(), payload.getSignet());
                }
                break;

                case putEndpointHyperContent: {
                    if (zeroizerMode) {
                        return;
                    }
                    EndpointFactory.handlePutHyperContent(payload.getEndpointID(), payload.getHyperContent(), payload.getLongValue());
                }
                break;

                case setCommandedValue: {
                    if (zeroizerMode) {
                        return;
                    }
                    EndpointFactory.handleSetCommandedValue(payload.getOriginID(), payload.getActuatorType(), (int) payload.getLongValue(), payload.getStringValue(), payload.getLongValue2(), false);
                }
                break;

                case removeCommandedValue: {
                    if (zeroizerMode) {
                        return;
                    }
                    EndpointFactory.handleRemoveCommandedValue(payload.getOriginID(), payload.getActuatorType(), (int) payload.getLongValue(), payload.getLongValue2(), false);
                }
                break;

                case addCoreSensor: {
                    if (zeroizerMode) {
                        return;
                    }
                    EndpointFactory.handleAddCoreSensor(payload.getSensorSpec());
                }
                break;

                case removeCoreSensor: {
                    if (zeroizerMode) {
                        return;
                    }
                    EndpointFactory.handleRemoveCoreSensor(payload.getSensorSpec());
                }
                break;

                // Collects the conversations found here and answers with a single
                // getConversationsReply tied to the request's transaction. Missing IDs are left
                // out, so the reply can list fewer conversations than were asked for, or none.
                case getConversations: {
                    List<ConversationID> listOfConversationIDs = payload.getConversationIDs();
                    if (listOfConversationIDs != null) {
                        LOG.log(Level.FINE, "Received a request to get {0} conversations from {1}", new Object[]{listOfConversationIDs.size(), sourceID});
                        List<Conversation> listOfConversations = new ArrayList<>();
                        listOfConversationIDs.forEach(conversationID -> {
                            Conversation conversation = ConversationFactory.getConversation(conversationID);
                            if (conversation != null) {
                                LOG.log(Level.FINE, "Sending conversation {0} to {1}", new Object[]{conversationID, sourceID});
                                listOfConversations.add(conversation);
                            } else {
                                LOG.log(Level.FINE, "Unable to find requested conversation {0}", conversationID);
                            }
                        });
                        sendReply(sourceID, Payload.getConversationsReply(listOfConversations, payload.getTransactionID()));
                    }
                }

                break;

                // Replicators relay putConversation to the MCP. An MCP answers a transactional
                // request (both transaction ID and origin ID present) by sending the outcome of
                // the put to the origin. Without those IDs, and on humans and things, the
                // conversation is simply stored with the sender as its source.
                case putConversation: {
                    if (iAmAReplicator) {
                        if (sendToMCP(payload, payloadContainer.payloadString)) {
                            LOG.log(Level.FINER, "Forwarding {0} to MCP", command);
                        } else {
                            LOG.log(Level.WARNING, "Can not {0} to MCP, no MCP", command);
                        }

                    } else {
                        if (zeroizerMode) {
                            return;
                        }
                        Conversation conversation = payload.getConversation();
                        if (iAmAnMCP) {
                            TransactionID transactionID = payload.getTransactionID();
                            EndpointID originID = payload.getOriginID();
                            if (transactionID != null && originID != null) {
                                send(originID, Payload.putConversationAsTransactionReply(EndpointFactory.getMyFederationID(), originID, transactionID, ConversationFactory.handlePutConversationAsATransaction(conversation, sourceID, originID)));
                            } else {
                                ConversationFactory.handlePutConversation(conversation, sourceID);
                            }

                        } else {
                            ConversationFactory.handlePutConversation(conversation, sourceID);
                        }
                    }
                }

                break;

                case acceptConversation: {
                    if (zeroizerMode) {
                        return;
                    }
                    ConversationFactory.handleAcceptConversation(payload.getConversationID(), sourceID, payload.getLongValue());
                }
                break;

                case rejectConversation: {
                    if (zeroizerMode) {
                        return;
                    }
                    ConversationFactory.handleRejectConversation(payload.getConversationID(), payload.getFederationID(), payload.getLongValue());
                }
                break;

                // An invitation that names a conversation ID adds the listed federations to that
                // conversation. One without an ID carries the whole conversation and goes to the
                // ConversationAgent.
                case inviteToJoinConversation: {
                    if (zeroizerMode) {
                        return;
                    }
                    ConversationID conversationID = payload.getConversationID();
                    if (conversationID != null) {
                        ConversationFactory.handleInviteToJoin(conversationID, payload.getFederationIDs(), payload.getLongValue());
                    } else {
                        ConversationAgent.getInstance().handleInviteToJoinConversation(payload.getConversation(), payload.getLongValue());
                    }
                }
                break;

                case deleteConversation: {
                    if (iAmAReplicator) {
                        if (sendToMCP(payload, payloadContainer.payloadString)) {
                            LOG.log(Level.FINER, "Forwarding {0} to MCP", command);
                        } else {
                            LOG.log(Level.WARNING, "Can not {0} to MCP, no MCP", command);
                        }

                    } else {
                        if (zeroizerMode) {
                            return;
                        }
                        ConversationFactory.handleDeleteConversation(payload.getConversationID(), payload.getLongValue());
                    }
                }
                break;

                case putConversationHyperContent: {
                    if (iAmAReplicator) {
                        if (sendToMCP(payload, payloadContainer.payloadString)) {
                            LOG.log(Level.FINER, "Forwarding {0} to MCP", command);
                        } else {
                            LOG.log(Level.WARNING, "Can not {0} to MCP, no MCP", command);
                        }

                    } else {
                        if (zeroizerMode) {
                            return;
                        }
                        ConversationFactory.handlePutHyperContent(payload.getConversationID(), payload.getHyperContent(), payload.getLongValue(), false);
                    }
                }
                break;

                case addSubscribersToConversation: {
                    if (iAmAReplicator) {
                        if (sendToMCP(payload, payloadContainer.payloadString)) {
                            LOG.log(Level.FINER, "Forwarding {0} to MCP", command);
                        } else {
                            LOG.log(Level.WARNING, "Can not {0} to MCP, no MCP", command);
                        }

                    } else {
                        if (zeroizerMode) {
                            return;
                        }
                        ConversationFactory.handleAddSubscribersToConversation(payload.getConversationID(), payload.getFederationIDs(), payload.getBooleanValue(), payload.getLongValue());
                    }
                }
                break;

                case deleteSubscribersFromConversation: {
                    if (iAmAReplicator) {
                        if (sendToMCP(payload, payloadContainer.payloadString)) {
                            LOG.log(Level.FINER, "Forwarding {0} to MCP", command);
                        } else {
                            LOG.log(Level.WARNING, "Can not {0} to MCP, no MCP", command);
                        }

                    } else {
                        if (zeroizerMode) {
                            return;
                        }
                        ConversationFactory.handleDeleteSubscribersFromConversation(payload.getConversationID(), payload.getFederationIDs(), payload.getLongValue(), false);
                    }
                }
                break;

                case addMessagesToConversation: {
                    if (iAmAReplicator) {
                        if (sendToMCP(payload, payloadContainer.payloadString)) {
                            LOG.log(Level.FINER, "Forwarding {0} to MCP", command);
                        } else {
                            LOG.log(Level.WARNING, "Can not {0} to MCP, no MCP", command);
                        }

                    } else {
                        if (zeroizerMode) {
                            return;
                        }
                        ConversationFactory.handleAddMessagesToConversation(payload.getConversationID(), payload.getMessageID(), payload.getMessageIDs(), payload.getLongValue());
                    }
                }
                break;

                case deleteMessagesFromConversation: {
                    if (iAmAReplicator) {
                        if (sendToMCP(payload, payloadContainer.payloadString)) {
                            LOG.log(Level.FINER, "Forwarding {0} to MCP", command);
                        } else {
                            LOG.log(Level.WARNING, "Can not {0} to MCP, no MCP", command);
                        }

                    } else {
                        if (zeroizerMode) {
                            return;
                        }
                        ConversationFactory.handleDeleteMessagesFromConversation(payload.getConversationID(), payload.getMessageIDs(), payload.getLongValue());
                    }
                }
                break;

                case outcastMessage: {
                    MessageFactory.outcastMessage(payload.getMessageID(), false);
                }

                break;

                case outcastConversation: {
                    ConversationFactory.outcastConversation(payload.getConversationID(), payload.getLongValue(), false);
                }

                break;

                case restoreConversation: {
                    ConversationFactory.restoreOutcastConversation(payload.getConversationID(), payload.getLongValue(), false);
                }

                break;

                case castMyVote: { // this handles both casting your vote on a conversation or a message
                    ConversationID conversationID = payload.getConversationID();
                    MessageID messageID = payload.getMessageID();
                    if (messageID == null) {
                        ConversationFactory.castMyVote(conversationID, payload.getVote(), payload.getLongValue(), false);

                    } else {
                        MessageFactory.castMyVote(conversationID, messageID, payload.getVote(), payload.getLongValue(), false);
                    }
                }

                break;

                // Replicators relay vote changes. Elsewhere, a message ID selects a message-level
                // change and its absence a conversation-level one.
                case putVoteChange: {
                    if (iAmAReplicator) {
                        if (sendToMCP(payload, payloadContainer.payloadString)) {
                            LOG.log(Level.FINER, "Forwarding {0} to MCP", command);
                        } else {
                            LOG.log(Level.WARNING, "Can not {0} to MCP, no MCP", command);
                        }

                    } else {
                        MessageID messageID = payload.getMessageID();
                        if (messageID != null) {
                            MessageFactory.handlePutVoteChange(payload.getConversationID(), messageID, payload.getLongValue());
                        } else {
                            ConversationFactory.handlePutVoteChange(payload.getConversationID(), payload.getLongValue());
                        }
                    }
                }

                break;

                case setMarkers: {
                    ConversationFactory.handleSetMarkers(payload.getConversationID(), payload.getLongValue(), payload.getLongValue2(), false);
                }
                break;

                // Each message found is sent back separately as putMessage. Missing messages and a
                // missing list are only logged.
                case getMessages: {
                    List<MessageID> list = payload.getMessageIDs();
                    if (list != null) {
                        LOG.log(Level.FINE, "Received a request to get {0} messages from {1}", new Object[]{list.size(), sourceID});
                        list.forEach(messageID -> {
                            Message message = MessageFactory.getMessage(messageID, false);
                            if (message != null) {
                                send(sourceID, Payload.putMessage(message));
                            } else {
                                LOG.log(Level.WARNING, "Message {0} was null on getMessages from {1}", new Object[]{messageID, sourceID});
                            }
                        });
                    } else {
                        LOG.log(Level.WARNING, "Message list was empty on getMessages from {0}", sourceID);
                    }
                }
                break;

                case putMessage: {
                    if (iAmAReplicator) {
                        if (sendToMCP(payload, payloadContainer.payloadString)) {
                            LOG.log(Level.FINER, "Forwarding {0} to MCP", command);
                        } else {
                            LOG.log(Level.WARNING, "Can not {0} to MCP, no MCP", command);
                        }

                    } else {
                        if (zeroizerMode) {
                            return;
                        }
                        MessageFactory.handlePutMessage(payload.getMessage(), false);
                    }
                }
                break;

                // A replicator delivers the notification only to a counterparty in its fib. A
                // human or thing shows it unless zeroize mode is on.
                case putSystemNotification: {
                    if (iAmAReplicator) {
                        if (fib.containsKey(payload.getEndpointID())) {
                            send(payload.getEndpointID(), payload, payloadContainer.payloadString);
                            LOG.log(Level.FINER, "Forwarding putNotification from {0} to {1}", new Object[]{payload.getOriginID(), payload.getEndpointID()});
                        } else {
                            LOG.log(Level.WARNING, "Can not send putNotification to {0}, not in fib", payload.getEndpointID());
                        }
                    } else if (iAmAHumanOrThing && zeroizerMode==false) {
                        MiviVia.getInstance().sendSystemNotification(sourceID, payload.getNotification());
                    }
                }
                break;

                case sendEmail: {
                    if (iAmAReplicator) {
                        if (sendToMCP(payload, payloadContainer.payloadString)) {
                            LOG.log(Level.FINER, "Forwarding {0} to MCP", command);
                        } else {
                            LOG.log(Level.WARNING, "Can not send {0} to MCP, no MCP", command);
                        }

                    } else {
                        handleSendEmail(payload.getFederationID(), payload.getEmailDescriptor());
                    }
                }
                break;

                // A replicator forwards the remote command to the named endpoint. If it cannot, it
                // answers the MCP with a nak remote command result tied to the transaction. Other
                // roles run the command locally.
                case remoteCommand:
                    if (iAmAReplicator) {
                        if (send(payload.getEndpointID(), payload, payloadContainer.payloadString)) {
                            LOG.log(Level.FINER, "Sent remoteCommand to {0}", payload.getEndpointID());
                        } else {
                            LOG.log(Level.WARNING, "Failed to send remoteCommand to {0}", payload.getEndpointID());
                            Payload reply = Payload.remoteCommandReply(RemoteCommandResult.nak(), payload.getTransactionID());
                            sendToMCP(reply, reply.toString());
                        }

                    } else {
                        EndpointFactory.handleRemoteCommand(payload.getStringValue(), payload.getTransactionID());
                    }

                    break;

                // For any role, local listeners come before forwarding. Without them, a replicator
                // passes the call to the MCP and a human or thing passes it to its replicator.
                case callWebHook: {
                    if (!processWebHookListeners.isEmpty()) { // handle WebHooks locally
                        LOG.log(Level.FINER, "Processing webHook call");
                        handleCallWebHook(payload.getFederationID(), payload.getWebHookDescriptor());

                    } else if (iAmAReplicator) { // forward the webHook to the MCP
                        LOG.log(Level.FINER, "Forwarding webHook to MCP");
                        sendToMCP(payload, payloadContainer.payloadString);

                    } else if (iAmAHumanOrThing) { // forward the webHook to my replicator
                        LOG.log(Level.FINER, "Forwarding webHook to Replicator");
                        sendToReplicator(payload);
                    }
                }

                break;

                case deleteMessage: {
                    if (iAmAReplicator) {
                        if (sendToMCP(payload, payloadContainer.payloadString)) {
                            LOG.log(Level.FINER, "Forwarding {0} to MCP", command);
                        } else {
                            LOG.log(Level.WARNING, "Can not {0} to MCP, no MCP", command);
                        }

                    } else {
                        if (zeroizerMode) {
                            return;
                        }
                        MessageFactory.handleDeleteMessage(payload.getMessageID());
                    }
                }

                break;

                case putMessageHyperContent: {
                    if (iAmAReplicator) {
                        if (sendToMCP(payload, payloadContainer.payloadString)) {
                            LOG.log(Level.FINER, "Forwarding {0} to MCP", command);
                        } else {
                            LOG.log(Level.WARNING, "Can not send {0} to MCP, no MCP", command);
                        }

                    } else {
                        if (zeroizerMode) {
                            return;
                        }
                        MessageFactory.handlePutHyperContent(payload.getMessageID(), payload.getHyperContent(), payload.getLongValue(), false);
                    }
                }

                break;

                // Unlike most relayed commands, addMessageViewer and updateTransferStatus travel
                // from a replicator to the endpoint named in the payload, and only when that
                // endpoint is in the fib.
                case addMessageViewer: {
                    if (zeroizerMode) {
                        return;
                    }
                    if (iAmAReplicator) {
                        EndpointID finalDestinationID = payload.getEndpointID();
                        if (fib.containsKey(finalDestinationID)) {
                            send(finalDestinationID, payload, payloadContainer.payloadString);
                            LOG.log(Level.FINER, "Forwarding addMessageViewer to {0}", finalDestinationID);
                        } else {
                            LOG.log(Level.WARNING, "Can not send addMessageViewer to {0}, not in fib", finalDestinationID);
                        }

                    } else {
                        MessageFactory.handleAddMessageViewer(payload.getMessageID(), payload.getFederationID(), payload.getLongValue(), false);
                    }
                }

                break;

                case updateTransferStatus: {
                    if (iAmAReplicator) {
                        EndpointID finalDestinationID = payload.getEndpointID();
                        if (fib.containsKey(finalDestinationID)) {
                            send(finalDestinationID, payload, payloadContainer.payloadString);
                            LOG.log(Level.FINER, "Forwarding transferStatus to {0}", finalDestinationID);
                        } else {
                            LOG.log(Level.WARNING, "Can not send transferStatus to {0}, not in fib", finalDestinationID);
                        }

                    } else {
                        MessageFactory.handleUpdateSendStatus(payload.getFederationID(), payload.getConversationID(), payload.getMessageID(), payload.getRootChunkID(), payload.getLongValue(), payload.getLongValue2(), payload.getLongValue3(), payload.getBooleanValue());
                    }
                }

                break;

                // Applied directly in every role. The media marker carries both the marker and the
                // time it last changed.
                case setMediaMarker: {
                    MediaMarker mediaMarker = payload.getMediaMarker();
                    MessageFactory.setMediaMarker(payload.getRootChunkID(), mediaMarker.marker, mediaMarker.lastChanged, false);
                }

                break;

                case deleteMessageViewer: {
                    if (zeroizerMode) {
                        return;
                    }
                    MessageFactory.handleDeleteMessageViewer(payload.getMessageID(), payload.getFederationID(), payload.getLongValue(), false);
                }

                break;

                case getMessage: {
                    if (zeroizerMode) {
                        return;
                    }
                    MessageFactory.handleGetMessage(payload.getOriginID(), payload.getTransactionID(), payload.getMessageID(), payload.payloadPriority);
                }
                break;

                // The tag target picks the owner. Federation tags go to EndpointFactory. The
                // messages, subscribers and conversation targets all go to ConversationFactory,
                // with the target passed along. Message tags go to MessageFactory.
                case addTag: {
                    if (zeroizerMode) {
                        return;
                    }
                    Tag tag = payload.getTag();
                    TagTarget tagTarget = payload.getTagTarget();
                    long when = payload.getLongValue();

                    switch (tagTarget) {
                        case federation:
                            EndpointFactory.handleAddTag(tag, payload.getFederationID(), when, false);
                            break;

                        case messages:
                        case subscribers:
                        case conversation:
                            ConversationFactory.handleAddTag(tag, payload.getConversationID(), when, tagTarget, false);
                            break;

                        case message:
                            MessageFactory.handleAddTag(tag, payload.getMessageID(), when, false);
                            break;
                    }
                }

                break;

                case deleteTag: {
                    if (zeroizerMode) {
                        return;
                    }
                    Tag tag = payload.getTag();
                    TagTarget tagTarget = payload.getTagTarget();
                    long when = payload.getLongValue();
                    switch (tagTarget) {
                        case federation:
                            EndpointFactory.handleDeleteTag(tag, payload.getFederationID(), when, false, false);
                            break;

                        case messages:
                        case subscribers:
                        case conversation:
                            ConversationFactory.handleDeleteTag(tag, payload.getConversationID(), when, tagTarget, false, false);
                            break;

                        case message:
                            MessageFactory.handleDeleteTag(tag, payload.getMessageID(), when, false, false);
                            break;

                    }
                }

                break;

                // Relationship requests are handed to SalutationManager together with the packet's
                // flow ID.
                case requestRelationship: {
                    SalutationManager.getInstance().handleRequestRelationshipTagSwitch(payload.getEndpoint(), payload.getFederationID(), payload.getStringValue(), payload.getConversationID(), payload.getTransactionID(), flowID);
                }

                break;

                // On an MCP, a request that names an endpoint is answered directly with that
                // endpoint's signet, and the method returns. In all other cases, including an MCP
                // request without an endpoint ID, SalutationManager handles it with the listed
                // federations.
                case requestIntroduction: {
                    if (zeroizerMode) {
                        return;
                    }
                    if (iAmAnMCP) {
                        EndpointID endpointID = payload.getEndpointID();
                        if (endpointID != null) {
                            Endpoint endpoint = EndpointFactory.getEndpoint(endpointID);
                            if (endpoint != null) {
                                LOG.log(Level.FINE, "Request from {0} to re-link to {1}", new Object[]{sourceID, endpointID});
                                send(sourceID, Payload.putSignets(Collections.singletonList(endpoint.getSignet()), false));
                            } else {
                                LOG.log(Level.WARNING, "Request from {0} to re-link to {1}, but {1} is no longer present", new Object[]{sourceID, endpointID});
                            }
                            return;
                        }
                    }

                    SalutationManager.getInstance().handleRequestIntroduction(sourceID, payload.getFederationIDs());
                }

                break;

                case putSignets: {
                    if (zeroizerMode) {
                        return;
                    }
                    SalutationManager.getInstance().handlePutSignets(payload.getSignets(), payload.getBooleanValue());
                }
                break;

                case putBackupSet: {
                    // backup sets are not stored
                    if (zeroizerMode) {
                    }
                }
                break;

                // Replicators relay zeroization. An MCP purges the endpoint's stored information.
                // Other roles apply it, recording the sender.
                case zeroize: {
                    EndpointID endpointID = payload.getEndpointID();
                    if (iAmAReplicator) {
                        if (sendToMCP(payload, payloadContainer.payloadString)) {
                            LOG.log(Level.FINER, "Forwarding zeroization for {0} to MCP", endpointID);
                        } else {
                            LOG.log(Level.WARNING, "Can not send zeroization for {0} to MCP, no MCP", endpointID);
                        }

                    } else if (iAmAnMCP) {
                        if(SubscriptionManager.getInstance().purgeEndpointInformation(endpointID)){
                            LOG.log(Level.FINE, "Core zeroized {0}", endpointID);
                        }else{
                            LOG.log(Level.WARNING, "Failed to zeroize {0}", endpointID);
                        }

                    } else {
                        EndpointFactory.handleZeroize(sourceID,endpointID);
                    }
                }
                break;

                // The MCP records the connection, asks the event dispatcher to resolve pending
                // assistance requests for the endpoint and refreshes the connection status of
                // conversations. The resolve request is queued rather than run here because
                // assistance listeners run only on the dispatcher thread.
                case endpointConnected: {
                    if (iAmAnMCP) {
                        Endpoint endpoint = payload.getEndpoint();
                        EndpointID endpointID = endpoint.getEndpointID();
                        SubscriptionManager.getInstance().handleEndpointConnected(sourceID, endpoint);
                        queueEndpointChangeEvent(EventContainer.resolveAssistanceRequestsFor(endpointID));
                        ConversationFactory.updateConnectionStatus(endpointID);
                    }
                }

                break;

                case endpointDisconnected: {     // handled by the Core (MCP)
                    if (iAmAnMCP) {
                        EndpointID endpointID = payload.getEndpointID();
                        SubscriptionManager.getInstance().handleEndpointDisconnected(sourceID, endpointID);
                        ConversationFactory.updateConnectionStatus(endpointID);
                    }
                }

                break;

                // When the poisoned endpoint has a fib entry, the event goes to that entry.
                // Otherwise only the first pending transaction with that counterparty is nak'ed,
                // because the loop breaks after one match.
                case poisonTunnel: {
                    EndpointID endpointID = payload.getEndpointID();
                    if (endpointID != null) {
                        LOG.log(Level.FINE, "Tunnel to {0} poisoned", endpointID);
                        if (fib.containsKey(endpointID)) {
                            routeFibEntryEvent(FibEntryEvent.poisonTunnel(endpointID, payload.getFlowID()));
                        } else {
                            // it might be that they sent us a transaction, if so nak it
                            for (Transaction transaction : transactions.values()) {
                                if (endpointID.equals(transaction.counterPartyID)) {
                                    transaction.nak();
                                    break;
                                }
                            }
                        }
                    } else {
                        LOG.log(Level.WARNING, "Malformed poison tunnel command");
                    }
                }

                break;

                // On a replicator, the AssistanceType decides whether the assist goes to its
                // destination or back to its origin. If that endpoint is not in the fib and the
                // assist is transactional, the MCP is told the assist failed. A human or thing
                // first acknowledges a transactional assist to its replicator and then acts on it.
                case assist: {
                    AssistanceType assistanceType = payload.getAssistanceType();
                    TransactionID transactionID = payload.getTransactionID();
                    if (iAmAReplicator) {
                        EndpointID endpointID = AssistanceType.isRoutedByDestination(assistanceType) ? payload.getEndpointID() : payload.getOriginID();
                        if (fib.containsKey(endpointID)) {
                            send(endpointID, payload, payloadContainer.payloadString);
                            LOG.log(Level.FINER, "Forwarding {0} to {1}", new Object[]{assistanceType, endpointID});
                        } else {
                            LOG.log(Level.WARNING, "Can not send {0} to {1}, not in fib", new Object[]{assistanceType, endpointID});
                            // for a transaction, inform the Core that the assistance failed
                            if (transactionID != null) {
                                Payload assistReply = Payload.assistReply(transactionID, false);
                                sendToMCP(assistReply, assistReply.toString());
                                LOG.log(Level.FINER, "Sent assist reply failed to MCP for transaction {0}", transactionID);
                            }
                        }
                    } else if (iAmAHumanOrThing) {
                        if (transactionID != null) {// acknowledge the assist
                            Payload assistReply = Payload.assistReply(transactionID, true);
                            sendToReplicator(assistReply, assistReply.toString());
                            LOG.log(Level.FINER, "Sent assist reply for transaction {0}", transactionID);
                        }
                        // fraud is passed to the security manager with the flaggedByCore reason.
                        // The other types act on the endpoint, signet, federation or relationship
                        // named in the payload, and log a warning when a required ID is missing.
                        switch (assistanceType){
                            case fraud:
                                LOG.log(Level.SEVERE,"This device is has been flagged by the core and must zeroize itself");
                                io.miviVia.security.SecurityManager.getInstance().handleFraud(Reason.flaggedByCore);
                                break;
                            case duplicateDetected:{
                                EndpointID endpointID = payload.getEndpointID();
                                Endpoint endpoint = EndpointFactory.getEndpoint(endpointID);
                                if(endpoint != null){
                                    LOG.log(Level.FINE, "Received duplicatedDetected assist -> duplicate is {0}", endpointID);
                                    EndpointFactory.handleDeleteEndpoint(endpointID, endpoint.getFederationID(), payload.getLongValue());
                                    MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(), Notification.vortexDeletedEndpoint(endpointID, Reason.duplicateDetected));
                                }else{
                                    LOG.log(Level.WARNING, "Got duplicateDetected assist without an endpointID");
                                }
                            }
                            break;
                            case connection:{
                                EndpointID endpointID = payload.getEndpointID();
                                if (endpointID != null) {
                                    if(EndpointFactory.handlePutSignet(endpointID, payload.getSignet())){
                                        LOG.log(Level.FINE, "Received connection assist for {0}, with new signet", endpointID);
                                    }else{
                                        LOG.log(Level.FINE, "Received connection assist for {0}", endpointID);
                                    }

                                    routeFibEntryEvent(FibEntryEvent.connectionAssist(endpointID));
                                } else {
                                    LOG.log(Level.WARNING, "Got connection assist without an endpointID");
                                }
                            }
                            break;

                            // When the assist carries no federation ID, it is looked up from the
                            // origin endpoint.
                            case deleteEndpoint: {
                                EndpointID originID = payload.getOriginID();
                                FederationID federationID = payload.getFederationID();
                                if (federationID == null) {
                                    federationID = EndpointFactory.getFederationID(originID);
                                }
                                if (originID != null) {
                                    LOG.log(Level.FINER, "Received delete assist for endpoint {0}", originID);
                                    EndpointFactory.handleDeleteEndpoint(originID, federationID, payload.getLongValue());
                                } else {
                                    LOG.log(Level.WARNING, "Got delete assist without a originID");
                                }
                            }
                            break;

                            case zeroization: {
                                EndpointID originID = payload.getOriginID();
                                if (originID != null) {
                                    LOG.log(Level.FINER, "Received zeroization assist for endpoint {0}", originID);
                                    EndpointFactory.handleZeroize(sourceID,originID);
                                } else {
                                    LOG.log(Level.WARNING, "Got zeroization assist without a originID");
                                }
                            }
                            break;

                            // Salutation assists from outcast federations are ignored. For an
                            // unknown counterparty a relationship is requested; for a known one
                            // only its signet is refreshed.
                            case salutation: {
                                Signet signet = payload.getSignet();
                                FederationID federationID = signet.getFederationID();

                                if (!EndpointFactory.isOutcast(federationID)) { // only handle the request if the federationID not an outcast
                                    EndpointID counterPartyID = signet.getEndpointID();

                                    if (EndpointFactory.getEndpoint(counterPartyID) == null) {
                                        LOG.log(Level.FINER, "Processing salutationAssist to {0}", counterPartyID);
                                        SalutationManager.getInstance().requestRelationship(Collections.singletonList(signet), false, false, payload.getConversationID());
                                    } else {
                                        LOG.log(Level.FINER, "Already associated with {0}", counterPartyID);
                                        EndpointFactory.handlePutSignet(counterPartyID, signet);
                                    }
                                } else {
                                    LOG.log(Level.FINER, "Ignoring salutation assist from {0} because they are an outcast", federationID);
                                }
                            }
                            break;
                            
                            case revokeRelationship:{
                                LOG.log(Level.FINER, "Processing revokeRelationship Assist");
                                SalutationManager.getInstance().handleRevokeRelationship(payload.getFederationID(), payload.getBooleanValue(), payload.getLongValue(), false);
                            }
                            break;
                            
                            case deleteFederation:{
                                LOG.log(Level.FINER, "Processing deleteFederation Assist");
                                EndpointFactory.handleDeleteFederation(payload.getFederationID(), payload.getLongValue());
                            }
                            break;
                        }
                    }
                }

                break;

                // Only human endpoints act on re-federation and join orders; things and core roles
                // ignore them.
                case reFederate: {
                    if (iAmAHuman) {
                        LOG.log(Level.WARNING, "Start re-federation of this endpoint");
                        ConnectionAgent.getInstance().reFederate(payload.getReason());
                    }
                }
                break;

                // Joining a federation contacts the other members in two ways. Online members are
                // saluted directly, in the background. For each offline member, an assist request
                // asks the replicator to arrange a salutation, waiting 5,000 ms. A failure to
                // send, a negative answer or a timeout purges that member from the
                // SalutationManager cache.
                case joinFederation: {
                    if (iAmAHuman) {
                        FederationID federationID = payload.getFederationID();
                        LOG.log(Level.INFO, "Ordered to join federation {0}", federationID);
                        EndpointFactory.joinFederation(federationID);
                        SalutationManager salutationManager = SalutationManager.getInstance();
                        List<Signet> signetsOnline = payload.getSignets();
                        List<Signet> signetsOffline = payload.getSignetsOffline();
                        salutationManager.trimSignets(signetsOnline);
                        salutationManager.trimSignets(signetsOffline);

                        if (!signetsOnline.isEmpty()) {
                            LOG.log(Level.FINE, "Found {0} other federation members online, attempting to connect to them", signetsOnline.size());
                            getExecutorService().submit(() -> { // in the background
                                salutationManager.requestRelationship(signetsOnline, false, false, null);
                            });
                        }

                        if (!signetsOffline.isEmpty()) {
                            LOG.log(Level.FINE, "Found {0} other federation members offline, asking for salutation assist to them", signetsOffline.size());
                            // One timestamp is taken for the whole batch, so every assist request
                            // carries the same time.
                            long when = MiviVia.getSystemCurrentTimeMillis();
                            signetsOffline.forEach(signet -> {
                                final EndpointID counterPartyID = signet.getEndpointID();
                                Payload assistRequest = Payload.assistRequest(AssistanceType.salutation, myEndpointID, counterPartyID, when, null);
                                EndpointID replicatorID = getReplicatorEndpointID();
                                if (replicatorID != null) {
                                    if (sendRequest(replicatorID, assistRequest, TimeUnit.SECONDS.toMillis(5), new ReplyHandler() {
                                        @Override
                                        public void ack(Payload payload) {
                                            if (payload.getBooleanValue()) {
                                                LOG.log(Level.FINE, "Asked for salutation assist");
                                            } else {
                                                LOG.log(Level.FINE, "Unable to ask for salutation assist, status = false");
                                                SalutationManager.getInstance().purgeCache(counterPartyID);
                                            }
                                        }

                                        @Override
                                        public void nak() {
                                            LOG.log(Level.FINE, "Unable to ask for salutation assist, timeout");
                                            SalutationManager.getInstance().purgeCache(counterPartyID);
                                        }

                                    })) {
                                        LOG.log(Level.FINE, "Asking for salutation assistance");
                                    } else {
                                        LOG.log(Level.FINE, "Unable to ask for salutation assistance, cancel invitation history");
                                        SalutationManager.getInstance().purgeCache(counterPartyID);
                                    }
                                } else {
                                    LOG.log(Level.FINE, "Unable to ask for salutation assistance, no replicator");
                                }
                            });
                        }
                    }
                }
                break;

                case noop:
                    LOG.log(Level.FINE, "NOOP received from {0}", sourceID);
                    break;
                
                // Replicators relay the token consumption that endpoints report, and the MCP
                // charges it to the named federation.
                case consumeTokens:
                    if (iAmAReplicator) {
                        if(sendToMCP(payload, payloadContainer.payloadString)){
                            LOG.log(Level.FINER, "Forwarding consumeTokens to MCP");
                        }
                    } else if (iAmAnMCP) {
                        SubscriptionManager.getInstance().handleConsumeTokens(payload.getFederationID(), payload.getTokens());
                    }
                    break;

                // A replicator relays assist requests to the MCP. Without an MCP, it answers the
                // origin with a failed assistRequestReply when the type requires a transaction.
                // The MCP validates the request, hands it to the assistance listeners through the
                // event dispatcher and, for transactional types, confirms receipt. A request that
                // fails validation is logged and ignored.
                case assistRequest: {
                    AssistanceType assistanceType = payload.getAssistanceType();
                    TransactionID transactionID = payload.getTransactionID();
                    EndpointID originID = payload.getOriginID();
                    if(iAmAReplicator) {
                        if (sendToMCP(payload, payloadContainer.payloadString)) {
                            LOG.log(Level.FINER, "Forwarding {0} assist request for {1} -> {2} to MCP", new Object[]{assistanceType, payload.getOriginID(), payload.getEndpointID()});
                        } else {
                            LOG.log(Level.WARNING, "Can not send {0}, no MCP", assistanceType);
                            LOG.log(Level.WARNING, "Unable to forward assist request transaction from {0}", sourceID);
                            if (AssistanceType.isTransactionRequired(payload.getAssistanceType())) {   // let the originating endpoint know the request was unable to be sent
                                sendReply(originID, Payload.assistRequestReply(originID, transactionID, false));
                            }
                        }
                    }else if(iAmAnMCP){
                        try{
                            validateAssistanceRequest(payload);
                            queueEndpointChangeEvent(EventContainer.addAssistanceRequest(assistanceType, originID, payload.getEndpointID(), payload.getEndpointIDs(), payload.getFederationID(), payload.getBooleanValue(), payload.getConversationID(), payload.getLongValue()));
                            if (AssistanceType.isTransactionRequired(assistanceType)) { // let the origin know the request was received
                                LOG.log(Level.FINEST, "Accepting {0} assist request transaction from {1}", new Object[]{assistanceType, originID});
                                sendReply(originID, Payload.assistRequestReply(originID, transactionID, true));
                            }
                        }catch (MiviViaException ex) {
                            LOG.log(Level.WARNING, "Ignoring assistRequest: [{0}], {1}", new Object[]{payload, ex.toString()});
                        }
                    }
                }
                break;
                
                // Cancellation mirrors assistRequest but sends no reply: replicators relay it, and
                // the MCP queues it for the assistance listeners.
                case cancelAssistRequest: {
                    AssistanceType assistanceType = payload.getAssistanceType();
                    if (iAmAReplicator) {
                        if(sendToMCP(payload, payloadContainer.payloadString)) {
                            LOG.log(Level.FINER,"Forwarding cancel {0} assist request for {1} -> {2} to MCP", new Object[]{assistanceType,payload.getOriginID(),payload.getEndpointID()});
                        }else {
                            LOG.log(Level.WARNING,"Can not forward cancel {0} assist request, no MCP",assistanceType);
                        }
                    } else if(iAmAnMCP){
                        queueEndpointChangeEvent(EventContainer.cancelAssistanceRequest(assistanceType, payload.getOriginID(), payload.getEndpointID(), payload.getLongValue()));
                        LOG.log(Level.FINER,"Processing cancel {0} assist request for {1} -> {2} to MCP", new Object[]{assistanceType,payload.getOriginID(),payload.getEndpointID()});
                    }
                }
                break;
                
                // Only an MCP handles next-hop lookups and touches; replicators send them from
                // resolveNextHop and from the touch service.
                case getNextHop: {
                    if (iAmAnMCP) {
                        SubscriptionManager.getInstance().handleGetNextHop(sourceID, payload.getTransactionID(), payload.getEndpointID());
                    }
                }
                break;

                case touch: {
                    if (iAmAnMCP) {
                        SubscriptionManager.getInstance().handleTouch(payload.getEndpointIDs());
                    }
                }
                break;

                // A connect command from a counterparty with a fib entry is passed to that entry,
                // together with the transaction, the database version data and the flow ID.
                // Without a fib entry, the replicator is asked to drop the tunnel.
                case connect: {
                    if (fib.containsKey(sourceID)) {
                        LOG.log(Level.FINE, "Received connect command from {0}", sourceID);
                        routeFibEntryEvent(FibEntryEvent.receivedConnectCommand(sourceID, payload.getTransactionID(), payload.getDatabaseVersionContainer(), flowID));
                    } else {
                        LOG.log(Level.WARNING, "Connect failed, no fibEntry for counterParty {0}", sourceID);
                        sendToReplicator(Payload.dropTunnel(sourceID, myEndpointID, flowID));
                    }
                }
                break;

                // A replicator tears down the fib entry of the named endpoint, if there is one.
                case poisonFib: {
                    if (iAmAReplicator) {
                        EndpointID endpointID = payload.getEndpointID();
                        FibEntry fibEntry = fib.get(endpointID);
                        if(fibEntry != null) {
                            LOG.log(Level.FINER, "Poisoning fib for {0}", endpointID);
                            routeFibEntryEvent(FibEntryEvent.destroy(endpointID));
                        }
                    }
                }
                break;

                // Removes the flow, then tells one local end to poison its tunnel: the origin when
                // it is a fib counterparty here, the destination otherwise.
                case poisonFlow: {
                    EndpointID originID = payload.getOriginID();
                    EndpointID finalDestinationID = payload.getEndpointID();
                    FlowID fid = payload.getFlowID();
                    LOG.log(Level.FINER, "Poisoning flow {0} from {1} -> {2} via {3}", new Object[]{fid,originID, finalDestinationID,sourceID});
                    Flow flow = flowTable.get(fid);
                    if(flow!=null){
                        purgeFlow(fid, flow);
                        if(fib.containsKey(flow.originID)){
                            LOG.log(Level.FINEST, "Sending poisonTunnel for flow {0} from {1} -> {2} via {3} to {4}", new Object[]{fid, originID, finalDestinationID,sourceID,originID});
                            send(originID,Payload.poisonTunnel(finalDestinationID,fid));
                        }else{
                            LOG.log(Level.FINEST, "Sending poisonTunnel for flow {0} from {1} -> {2} via {3} to {4}", new Object[]{fid, finalDestinationID, originID,sourceID,originID});
                            send(finalDestinationID,Payload.poisonTunnel(originID,fid));
                        }
                    }else{
                        LOG.log(Level.FINER, "No flow table entry found for flow {0} from {1} -> {2} for poisonFlow", new Object[]{fid, originID, finalDestinationID});
                    }
                }
                break;

                // Handles a request to drop a tunnel; without a flow ID there is nothing to drop.
                // If the flow's next hop is another replicator, the drop continues to it as
                // poisonFlow. If this replicator is the last hop, the local end is told to poison
                // its tunnel, with the destination chosen when it is in the fib.
                case dropTunnel: {
                    EndpointID originID = payload.getOriginID();
                    EndpointID finalDestinationID = payload.getEndpointID();
                    FlowID fid = payload.getFlowID();
                    if(fid==null) {
                        LOG.log(Level.FINEST,"Was not able to get a flow ID for dropTunnel from {0} -> {1}, no tunnel to drop", new Object[]{originID, finalDestinationID});
                        return;
                    }
                    LOG.log(Level.FINEST,"Processing dropTunnel flowID {0}, from {1} -> {2}", new Object[]{fid,originID,finalDestinationID});

                    Flow flow = flowTable.remove(fid);
                    if(flow != null) {
                        LOG.log(Level.FINER, "Dropping tunnel between {0} and {1}", new Object[]{originID, finalDestinationID});

                        if (!myEndpointID.equals(flow.nextHopID)) {
                            send(flow.nextHopID, Payload.poisonFlow(originID, finalDestinationID, fid));
                            LOG.log(Level.FINEST, "Poising flow from {0} to {1} via {2}", new Object[]{originID, finalDestinationID, flow.nextHopID});
                        } else {
                            if (fib.containsKey(finalDestinationID)) {

                                LOG.log(Level.FINEST, "Notifying {0} to poison tunnel to {1}", new Object[]{finalDestinationID, originID});
                                send(finalDestinationID, Payload.poisonTunnel(originID, fid));
                            } else {
                                LOG.log(Level.FINEST, "Notifying {0} to poison tunnel to {1}", new Object[]{originID, finalDestinationID});
                                send(originID, Payload.poisonTunnel(finalDestinationID, fid));
                            }
                        }
                    }else{
                        LOG.log(Level.FINEST,"No flow table entry to remove from flow table for dropTunnel from {0} -> {1}",new Object[]{originID,finalDestinationID});
                    }
                }
                break;

                // A replicator answers projections with external scope itself and relays the rest
                // to the MCP. The MCP processes every projection it receives.
                case lookup:{
                    if(iAmAReplicator){
                        Projection projection = payload.getProjection();
                        if(projection.projectionScope.equals(ProjectionScope.external)){
                            LookupService.handleProcessExternalProjection(payload.getOriginID(), projection, payload.getTransactionID());
                        }else{
                            if(sendToMCP(payload, payloadContainer.payloadString)){
                                LOG.log(Level.FINER, "Sent lookup for {0} to MCP", payload.getOriginID());
                            }else{
                                LOG.log(Level.WARNING, "Can not send lookup, no MCP");
                            }
                        }
                    }else if(iAmAnMCP){
                        Projection projection = payload.getProjection();
                        EndpointID originID = payload.getOriginID();
                        LookupService.handleProcessProjection(originID, projection, payload.getTransactionID());
                    }   // else a human and no response to a lookup
                }
                break;

                // Unknown commands are logged with a field read from the raw payload JSON, not
                // from the parsed command.
                default:
                    LOG.log(Level.WARNING, "Unknown command [{0}] received from [{1}] on the generalPurposeQueue", new Object[]{new JSONObject(payloadContainer.payloadString).getString("h"),sourceID});
                    break;
            }
        }
    }

    /**
     * Parses raw packets and sorts them onto the work queues. A shutdown sentinel instead clears
     * each downstream queue and leaves a sentinel in it, so blocked workers wake up, see
     * keepRunning false and exit.
     */
    private void classifyPacket(PacketContainer packetContainer) {
        
        if (!packetContainer.shutdown) {
            
            // Counted before parsing, so malformed and forwarded packets are included.
            totalPacketsProcessed.incrementAndGet();

            EndpointID sourceID = null;             // the sourceID of the remote End point, if it is available

            // A raw packet arrives as text and is parsed here. Containers built internally, such
            // as reassembled or unbundled payloads, already carry a packet and a payload and skip
            // this step, which leaves sourceID null.
            if (packetContainer.rawPacket != null) {        // raw packet present, need to wrap the payload in a packet container

                try {

                    packetContainer.packet = Packet.fromJSON(new JSONObject(packetContainer.rawPacket));           // strip off the packet and get a payload container from it
                    packetContainer.rawPacket = null;

                    // Replicators divert packets addressed to anyone else before the payload is
                    // extracted, so relayed payloads are not parsed here.
                    if (iAmAReplicator && !packetContainer.packet.getDestinationID().equals(myEndpointID)) {    // replicators only tag switch other People's packets
                    
                        tagSwitchQueue.put(packetContainer);                    // hand the packet over to the tag switch queue
                        return;
                    }
                    
                    sourceID = packetContainer.packet.sourceID;
                    packetContainer.payloadContainer = packetContainer.packet.getPayloadContainer();

                    if (packetContainer.payloadContainer == null) {         // unable to extract a payload from the packet
                        LOG.log(Level.WARNING, "Session {0}, Unable to extract payload from {1}", new Object [] {packetContainer.miviViaSession, packetContainer.sourceID});

                        // The session is destroyed only when its counterparty is the packet's
                        // claimed source, so a bad payload that came over another counterparty's
                        // session leaves that session up. A parse exception, handled below,
                        // destroys whatever session is attached.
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

            // On humans and things, a packet that arrived over another counterparty's session is
            // counted against the fib entry of the original sender, not against the session's
            // counterparty.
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
            
            // Replies, fragments and synchronization each have their own queue, so a slow
            // general-purpose command does not hold them up. Everything else, including unknown
            // commands, goes to the general-purpose queue.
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

            // Each downstream queue is cleared and given the sentinel. Workers skip the sentinel's
            // body, and because keepRunning is already false their loops end.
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
    
    /**
     * Forwards packets that a replicator received for other endpoints. A packet already signed by
     * another replicator (an intermediate signature) must be for a local counterparty. A packet
     * signed by its origin is delivered locally, sent along a known flow, or, when it comes
     * straight from a human or thing, routed through the MCP. Each accepted path records the flow
     * and queues the packet on the chosen fib entry.
     */
    private void tagSwitchPacket(PacketContainer packetContainer) {
        
        if (!packetContainer.shutdown) {

            Packet packet = packetContainer.packet;
            
            // sourceID is the container's immediate sender, while originID is the packet's own
            // source field. The two differ when another replicator relayed the packet.
            EndpointID sourceID = packetContainer.sourceID;
            EndpointID originID = packet.getSourceID();
            EndpointID finalDestinationID = packet.getDestinationID();
            
            FlowID flowID = packet.getFlowID();
            
            if (packet.isIntermediateSignature()) {
                
                // The intermediate signature must verify for the immediate sender. A packet that
                // fails is dropped without a reply.
                if (!packet.isIntermediateValid(sourceID)) {
                    
                    LOG.log(Level.WARNING, "Invalid intermediate signature on packet from {0}", originID);
                    return;
                }

                // An intermediate-signed packet is accepted only for a destination in this fib.
                // Otherwise the sending replicator is told to poison the flow.
                if (!fib.containsKey(finalDestinationID)) {
                    
                    LOG.log(Level.WARNING, "Destination for packet from {0} -> {1} not present", new Object[] {originID, finalDestinationID});
                    
                    send (sourceID, Payload.poisonFlow(originID, finalDestinationID, flowID));
                    return;
                }
                
                // The intermediate signature is stripped before local delivery.
                packet.removeIntermediateSignature();
                
                // The origin and destination arguments are swapped compared with the origin-signed
                // branch, and the sending replicator becomes the next hop. A later origin-signed
                // packet on this flow ID from the local endpoint is therefore sent back to that
                // replicator.
                if (!flowTable.containsKey(flowID)) {
                    
                    // Older flows between the same two endpoints, in either direction, are purged
                    // first, so the pair keeps only the newest flow ID.
                    purgeStaleFlows(originID, finalDestinationID);
                    
                    LOG.log(Level.FINER, "Adding flow {0}, from {1} to {2} via {3}", new Object[] {flowID, finalDestinationID, originID, sourceID});
                    flowTable.put(flowID, new Flow(flowID, finalDestinationID, originID, sourceID));
                    
                    endpointIDToFlowIDs.computeIfAbsent(originID, k -> ConcurrentHashMap.newKeySet()).add(flowID);
                    endpointIDToFlowIDs.computeIfAbsent(finalDestinationID, k -> ConcurrentHashMap.newKeySet()).add(flowID);
                }
                
                LOG.log(Level.FINER, "Tag switching packet from fid{0} : {1} to {2} via {3}", new Object [] {flowID, originID, finalDestinationID, sourceID});
                routeFibEntryEvent(FibEntryEvent.queuePayloadContainer(finalDestinationID, new PayloadContainer(packet)));
                
                totalPacketsForwarded.incrementAndGet();
                
                // A content-tracked packet records a relay event through the destination's content
                // sensor, when it has one.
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

                // A packet that comes straight from its origin must carry a valid origin
                // signature. Invalid ones are dropped and only logged.
                if (!packet.isOriginValid()) {
                    
                    LOG.log(Level.WARNING, "Unable to switch packet from {0} to {1}, invalid origin signature", new Object[] {originID, finalDestinationID});
                    return;
                }
            
                // Local destination: the flow is recorded with this replicator as next hop and the
                // packet is delivered directly.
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
                    
                    // Remote destination with a known flow: the flow's next hop must still be a
                    // connected counterparty. If it is not, the flow is purged and the origin is
                    // told to poison its tunnel.
                    if (flow != null) {         // we have a flow in the table, so we can use the nextHopID
                
                        if (!isValidNextHop(flow.nextHopID)) {
                            
                            LOG.log(Level.WARNING, "Unable to tag switch packet from {0} to {1}, next hop not valid", new Object[] {originID, finalDestinationID});
                            
                            purgeFlow(flowID, flow);
                            
                            send (originID, Payload.poisonTunnel(finalDestinationID, flowID));
                            return;
                        }
                        
                        // The intermediate signature lets the next replicator accept the packet
                        // through the intermediate branch above.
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
                        
                        // No flow yet. Only a packet that comes directly from a known human or
                        // thing may start a next-hop lookup at the MCP. A packet relayed by a
                        // known replicator with no flow is rejected with poisonFlow back to that
                        // replicator. An unknown sender gets poisonTunnel if it is the origin, and
                        // poisonFlow otherwise.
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
    
    /**
     * A next hop is usable only while its fib entry reports a connection; a missing entry counts
     * as unusable.
     */
    private boolean isValidNextHop (EndpointID nextHopID) {

        FibEntry nextHopFib = fib.get(nextHopID);
        
        if (nextHopFib != null) {
        
            return nextHopFib.isConnected();
        }
        
        return false;
    }

    /**
     * Asks the MCP for the next replicator toward the destination and waits
     * TIME_TO_WAIT_FOR_CORE_ACK. A zombie answer makes the origin delete the destination and
     * poison its tunnel. A connected next hop gets the packet with an intermediate signature, and
     * the flow is recorded. A next hop that is not connected makes this replicator ask the MCP for
     * a re-introduction. A failure, a timeout or a missing MCP poisons the origin's tunnel.
     */
    private void resolveNextHop (PacketContainer packetContainer) {

        Packet packet = packetContainer.packet;
        EndpointID originID = packet.getSourceID();
        EndpointID finalDestinationID = packet.getDestinationID();
        FlowID flowID = packet.getFlowID();

        Endpoint mcp = myMCP;

    
        // isMCPDetected also starts MCP discovery when no MCP is set and none is scheduled.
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
    
    /**
     * Removes the flow and takes its ID out of both endpoints' index sets. computeIfPresent
     * returning null deletes a set that has become empty, so the index holds no empty entries.
     */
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
    
    /**
     * Finds every flow that touches either endpoint and purges those that link exactly this pair,
     * in either direction. For example, with flows f1 from A to B, f2 from B to A and f3 from A to
     * C, purging for A and B removes f1 and f2 and keeps f3.
     */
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

	/**
	 * Records or clears the MCP under MCP_LOCK. A new MCP is sent an endpointConnected payload for
	 * every human or thing currently connected here. Losing the MCP restarts discovery.
	 */
	void setMCP(Endpoint MCP)
	{
		synchronized(MCP_LOCK)
		{
			this.myMCP = MCP;
			if(myMCP != null) //set MCP
				LOG.log(Level.FINER, "MCP set to {0}", MCP.getEndpointID());
			else //remove MCP
				LOG.log(Level.FINER, "MCP lost");
		}
		if(myMCP != null)
		{
			LOG.log(Level.FINE,"Sending connection backlog to MCP");
			EndpointFactory.getAllOtherEndpoints().forEach(ep -> {
				if(ep.isHumanOrThing() && isConnected(ep.getEndpointID()))
				{
					Payload payload = Payload.endpointConnected(ep);
					if(!sendToMCP(payload, payload.toString()))
						LOG.log(Level.WARNING, "Unable to send endpointConnected to MCP");
				}
			});
		}
		else
		{
			LOG.log(Level.FINER, "MCP lost");
			startMCPDiscovery();
		}
	}

	/**
	 * Besides answering, this starts MCP discovery when there is no MCP and none is scheduled.
	 * startMCPDiscovery itself still limits that to running replicators that are not offline.
	 */
	public boolean isMCPDetected()
	{
		synchronized(MCP_LOCK)
		{
			if(myMCP == null && !isMCPDiscovery())
				startMCPDiscovery();
			return myMCP != null;
		}
	}
	
	boolean isMyMCP(EndpointID endpointID)
	{
		synchronized(MCP_LOCK)
		{
			return myMCP != null ? myMCP.getEndpointID().equals(endpointID) : false;
		}
	}

	/**
	 * Has an effect only on humans and things. Setting a replicator stops discovery, tells the fib
	 * entry of every human or thing counterparty that the replicator is connected, and starts
	 * community synchronization. Clearing it sends the matching disconnected events only if a
	 * replicator was set, then restarts discovery.
	 */
	void setReplicator(Endpoint replicator)
	{
		if(iAmAHumanOrThing)
		{
			if(replicator != null) // set replicator
			{
				stopReplicatorDiscovery();
				myReplicator = replicator;
				LOG.log(Level.FINER, "Replicator set to {0}", replicator.getEndpointID());
				fib.forEach((counterPartyID, fibEntry) -> {
					if(fibEntry.counterPartyIsHumanOrThing)
						routeFibEntryEvent(FibEntryEvent.replicatorConnected(counterPartyID));
				});
				AutonomicSynchronizer.getInstance().synchronizeCommunities();
			}
			else // remove replicator
			{
				LOG.log(Level.FINER, "Replicator lost");
				if(myReplicator != null)
				{
					myReplicator = null;
					fib.forEach((counterPartyID, fibEntry) -> {
						if(fibEntry.counterPartyIsHumanOrThing)
							routeFibEntryEvent(FibEntryEvent.replicatorDisconnected(counterPartyID));
					});
				}
				startReplicatorDiscovery();
			}
		}
	}
	
	/**
	 * True only when a replicator is set and its fib entry reports a connection.
	 */
	public boolean isReplicatorConnected()
	{
		Endpoint replicator = this.myReplicator;
		return replicator != null && isConnected(replicator.getEndpointID());
	}
	
	public boolean isMCPConnected()
	{
		Endpoint mcp = this.myMCP;
		return mcp != null && isConnected(mcp.getEndpointID());
	}
	
	public FederationID getReplicatorFederationID()
	{
		Endpoint replicator = this.myReplicator;
		return replicator != null ? replicator.getFederationID() : null;
	}
	
	public EndpointID getReplicatorEndpointID()
	{
		Endpoint replicator = this.myReplicator;
		return replicator != null ? replicator.getEndpointID() : null;
	}
	
	/**
	 * Entry point for packets handed in from elsewhere in the package. offer on the unbounded
	 * queue does not block.
	 */
	void queuePacketToHostStack(PacketContainer packetContainer)
	{
		classifierPacketQueue.offer(packetContainer);											 
	}
	
	FibEntry getFibEntry(EndpointID counterPartyID) //TODO should be removed -> bad design, should have just one place (Transport) where FIB is managed
	{
		if(counterPartyID != null)
			return fib.get(counterPartyID);
		else
			return null;
	}
	
	/**
	 * Stays true until the first setNavigatorPolicy call finishes, whether or not that call was
	 * accepted. On that first change, goUnrestricted sends startupFib instead of
	 * peerToPeerEnabled.
	 */
	boolean firstPolicyChange = true;

	private boolean isServerRunning()
	{
		return miviViaServerIsRunning;
	}

	boolean isOffLineEnabled()
	{
		return NavigatorPolicy.offLine.equals(navigatorPolicy);
	}
	
	/**
	 * Peer-to-peer is allowed under unrestricted and hybrid; hybrid also rations it with tokens.
	 */
	boolean isPeerToPeerEnabled()
	{
		return NavigatorPolicy.unrestricted.equals(navigatorPolicy) || NavigatorPolicy.hybrid.equals(navigatorPolicy);
	}
	
	boolean isCoreOnly()
	{
		return NavigatorPolicy.coreOnly.equals(navigatorPolicy);
	}

	/**
	 * Humans and things look for a replicator and replicators look for an MCP; other roles do no
	 * discovery.
	 */
	public void conditionallyStartDiscovery()
	{
		switch(myEndpointType)
		{
		case human:
		case thing:
			startReplicatorDiscovery();
			break;
		case replicator:
			startMCPDiscovery();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Records the attempt time. In hybrid mode it then takes one token under tokenLock, returning
	 * false when none are left and telling the Navigator the new count. Other policies grant every
	 * request without touching the counter.
	 */
	public boolean getPeerToPeerToken(EndpointID counterPartyID)
	{
		recentP2PConnections.put(counterPartyID, MiviVia.getSystemCurrentTimeMillis());
		if(NavigatorPolicy.hybrid.equals(navigatorPolicy))
		{
			try
			{
				tokenLock.lock();
				if(peerToPeerTokens>0)
				{
					--peerToPeerTokens;
					Navigator.getInstance().queueEvent(NavigatorEvent.peerToPeerTokenCountChange(MAX_PEER_TO_PEER_TOKENS, peerToPeerTokens));
					return true;
				}
				return false;
			}
			finally
			{
				tokenLock.unlock();
			}
		}
		else
			return true;
	}
	
	public long getRemainingPeerToPeerTokens()
	{
		return this.peerToPeerTokens;
	}
	
	public long getMaximumPeerToPeerTokens()
	{
		return MAX_PEER_TO_PEER_TOKENS;
	}
	
	/**
	 * Returns a token, never going above the maximum, and then tries to reuse it. Among human or
	 * thing counterparties not on the best connection type, entries older than 60,000 ms are
	 * dropped from recentP2PConnections, and the first counterparty with no recent entry gets one
	 * manual connection attempt. The releasing counterparty was just stamped, so it is not the one
	 * retried.
	 */
	public void releasePeerToPeerToken(EndpointID counterPartyID)
	{
		recentP2PConnections.put(counterPartyID, MiviVia.getSystemCurrentTimeMillis());
		if(NavigatorPolicy.hybrid.equals(navigatorPolicy))
		{
			try
			{
				tokenLock.lock();
				if(peerToPeerTokens<MAX_PEER_TO_PEER_TOKENS)
				{
					++peerToPeerTokens;
					Navigator.getInstance().queueEvent(NavigatorEvent.peerToPeerTokenCountChange(MAX_PEER_TO_PEER_TOKENS, peerToPeerTokens));
				}
				AtomicBoolean once = new AtomicBoolean(true);
				fib.forEach((endpointID, fibEntry) -> {
					if(fibEntry.counterPartyIsHumanOrThing && !fibEntry.getConnectionType().isBest())
						if(once.get())
						{
							recentP2PConnections.computeIfPresent(endpointID, (id, when) -> {
								if(MiviVia.getSystemCurrentTimeMillis()-when>RECENT_P2P_CONNECTION_TIMEOUT)
									return null;
								else
									return when;
							});
							if(!recentP2PConnections.containsKey(endpointID))
							{// attempt at most one reconnection per released token
								once.set(false);
								routeFibEntryEvent(FibEntryEvent.manuallyAttemptConnection(endpointID));
							}
						}
				});
			}
			finally
			{
				tokenLock.unlock();
			}
		}
	}

	/**
	 * Accepts only transitions between different policies. Hybrid can go to unrestricted, coreOnly
	 * or offLine. Unrestricted can go to hybrid (which rations existing connections), coreOnly or
	 * offLine. CoreOnly can go to hybrid or unrestricted (both start servers) or offLine. OffLine
	 * can go to any connected policy and then restarts discovery. Any other request, such as
	 * hybrid to hybrid, only logs a warning and leaves the policy unchanged.
	 */
	public void setNavigatorPolicy(NavigatorPolicy policy)
	{
		switch(this.navigatorPolicy)
		{
		case hybrid:
			switch(policy)
			{
			case unrestricted: this.navigatorPolicy = policy; goUnrestricted(); break;
			case coreOnly:     this.navigatorPolicy = policy; goCoreOnly(); break;
			case offLine:      this.navigatorPolicy = policy; goOffLine(); break;
			default: LOG.log(Level.WARNING, "Unsupported navigator policy {0}", policy.name());
			}
			break;
		case unrestricted:
			switch(policy)
			{
			case hybrid:  this.navigatorPolicy = policy; limitP2PConnections(); break;
			case coreOnly: this.navigatorPolicy = policy; goCoreOnly(); break;
			case offLine:  this.navigatorPolicy = policy; goOffLine(); break;
			default: LOG.log(Level.WARNING, "Unsupported navigator policy {0}", policy.name());
			}
			break;
		case coreOnly: 
			switch(policy)
			{
			case hybrid:
			case unrestricted: this.navigatorPolicy = policy; goUnrestricted(); break;
			case offLine:      this.navigatorPolicy = policy; goOffLine(); break;
			default: LOG.log(Level.WARNING, "Unsupported navigator policy {0}", policy.name());
			}
			break;
		case offLine:
			switch(policy)
			{
			case hybrid:
			case unrestricted:     this.navigatorPolicy = policy; goUnrestricted(); conditionallyStartDiscovery(); break;
			case coreOnly:         this.navigatorPolicy = policy; goCoreOnlyFromOffline(); conditionallyStartDiscovery(); break;
			default: LOG.log(Level.WARNING, "Unsupported navigator policy {0}", policy.name());
			}
			break;
		default:
			LOG.log(Level.WARNING, "Unsupported navigator policy {0}", policy.name());
		}
		this.firstPolicyChange = false;
	}
	
	/**
	 * Refills the tokens to the maximum, and tells the Navigator only when the count actually
	 * changed.
	 */
	private void resetPeerToPeerTokenCount()
	{
		try
		{
			tokenLock.lock();
			if(peerToPeerTokens != MAX_PEER_TO_PEER_TOKENS)
			{
				peerToPeerTokens = MAX_PEER_TO_PEER_TOKENS;
				Navigator.getInstance().queueEvent(NavigatorEvent.peerToPeerTokenCountChange(MAX_PEER_TO_PEER_TOKENS, peerToPeerTokens));
			}
		}
		finally
		{
			tokenLock.unlock();
		}
	}
	
	/**
	 * Used when going from unrestricted to hybrid. It refills the tokens, charges one for each
	 * human or thing counterparty already on the best connection type, and drops the session of
	 * each such counterparty once the tokens run out. With a maximum of 4 and 6 such
	 * counterparties, 4 keep their sessions and 2 are dropped, chosen by map iteration order.
	 */
	private void limitP2PConnections()
	{
		try
		{
			tokenLock.lock();
			peerToPeerTokens = MAX_PEER_TO_PEER_TOKENS;
			fib.forEach((counterPartyID, fibEntry) -> {
				if(fibEntry.counterPartyIsHumanOrThing && fibEntry.getConnectionType().isBest())
					if(peerToPeerTokens>0)
						peerToPeerTokens--;
					else
						routeFibEntryEvent(FibEntryEvent.dropSession(counterPartyID, fibEntry.getActiveSession()));
			});
			if(peerToPeerTokens != MAX_PEER_TO_PEER_TOKENS)
				Navigator.getInstance().queueEvent(NavigatorEvent.peerToPeerTokenCountChange(MAX_PEER_TO_PEER_TOKENS, peerToPeerTokens));
		}
		finally
		{
			tokenLock.unlock();
		}
	}
	
	/**
	 * Going from offline to coreOnly: goOffLine has already stopped the servers, so only
	 * peer-to-peer is disabled for human and thing counterparties.
	 */
	private void goCoreOnlyFromOffline()
	{
		LOG.log(Level.FINER, "Starting coreOnly mode");
		resetPeerToPeerTokenCount();
		fib.forEach((counterPartyID, fibEntry) -> {
			if(fibEntry.counterPartyIsHumanOrThing)
				routeFibEntryEvent(FibEntryEvent.peerToPeerDisabled(counterPartyID));
		});
	}
	
	/**
	 * Dropping peerToPeer connections, shutting down ServerSocket and insuring that any peer to peer attempts are disabled
	 */
	private void goCoreOnly()
	{
		// The server-running flag decides whether the switch does anything. When servers are not
		// running, the fib entries are not told to disable peer-to-peer.
		resetPeerToPeerTokenCount();
		if(isServerRunning())
		{
			LOG.log(Level.FINER, "Starting coreOnly mode");
			fib.forEach((counterPartyID, fibEntry) -> {
				if(fibEntry.counterPartyIsHumanOrThing)
					routeFibEntryEvent(FibEntryEvent.peerToPeerDisabled(counterPartyID));
			});
			stopMiviViaServers();
		}
		else
			LOG.log(Level.FINE, "Already in coreOnly mode");
	}
	
	/**
	 * Starts the servers and enables peer-to-peer on human and thing entries only when servers are
	 * not already running. On the very first policy change the entries get a full startup instead.
	 */
	private void goUnrestricted()
	{
		resetPeerToPeerTokenCount();
		if(!isServerRunning())
		{
			LOG.log(Level.FINER, "Starting unrestricted mode");
			startMiviViaServers();
			fib.forEach((counterPartyID, fibEntry) -> {
				if(fibEntry.counterPartyIsHumanOrThing)
					if(firstPolicyChange)
						routeFibEntryEvent(FibEntryEvent.startupFib(counterPartyID));
					else
						routeFibEntryEvent(FibEntryEvent.peerToPeerEnabled(counterPartyID));
			});
		}
		else
			LOG.log(Level.FINE, "Already in unrestricted mode");
	}
	
	/**
	 * Every fib entry, core links included, is told to go offline; replicator discovery stops and
	 * the servers are shut down.
	 */
	private void goOffLine()
	{
		resetPeerToPeerTokenCount();
		LOG.log(Level.FINER, "Starting off line mode");
		stopReplicatorDiscovery(); // replicator no longer needed
		fib.forEach((counterPartyID, fibEntry) -> routeFibEntryEvent(FibEntryEvent.offLine(counterPartyID)));
		stopMiviViaServers();// server no longer needed
	}
	
	/**
	 * Builds a client bootstrap on the shared client worker group. Each channel frames input by
	 * line up to MAXIMUM_PAYLOAD_LENGTH, decodes and encodes UTF-8 text, and ends with the
	 * caller's handler, which receives one String per line. SO_LINGER 0 makes a close reset the
	 * connection instead of lingering.
	 */
	public synchronized Bootstrap createClient(ChannelInboundHandlerAdapter handler)
	{
		Bootstrap clientBootstrap = new Bootstrap();
		clientBootstrap.group(clientWorkerEventLoopGroup)
		 .channel(clientSocketChannelClass)
		 .option(ChannelOption.SO_REUSEADDR, true)
         .option(ChannelOption.SO_LINGER, 0)
         .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, Constants.TIME_TO_WAIT_FOR_TCP_CONNECTIONS)
         .option(ChannelOption.TCP_NODELAY, true)
		 .option(ChannelOption.IP_TOS, 0xbc) //TODO experiment with different values for responsive vs background connections
         .option(ChannelOption.WRITE_BUFFER_WATER_MARK, Constants.WATER_MARK_RANGE)
		 .handler(new ChannelInitializer<SocketChannel>() 
		    {
			    @Override
			    protected void initChannel(SocketChannel ch)
			    {	    	
			    	ChannelPipeline pipeline = ch.pipeline();
			    	pipeline.addLast("json",new LineBasedFrameDecoder(Constants.MAXIMUM_PAYLOAD_LENGTH));
			    	pipeline.addLast(STRING_DECODER);
		    		pipeline.addLast(STRING_ENCODER);
			    	pipeline.addLast(handler);
			    }
		    });
		return clientBootstrap;
	}
	
	public ScheduledExecutorService getExecutorService()
	{
		return sharedExecutorService;
	}
	
	public enum ServerHandlerType
	{
		miviVia,
		salutation
	}
	
	/**
	 * Recreates any group that stopMiviViaServers stopped before building, so a server can start
	 * again after a mode change. Server channels get the same line framing and UTF-8 codecs as
	 * clients. The last handler is a SalutationPeerToPeerServer or a MiviViaPeerToPeerServer,
	 * depending on the type. synchronized stops two callers from rebuilding the groups at once.
	 */
	public synchronized ServerBootstrap createServer(ServerHandlerType serverHandlerType)
	{
		createEventLoopGroups();
		final ServerBootstrap serverBootstrap = new ServerBootstrap()
			.group(bossEventLoopGroup, serverWorkerEventLoopGroup)
			.channel(serverSocketChannelClass)
			.option(ChannelOption.SO_BACKLOG, 1024)
			.option(ChannelOption.SO_LINGER, 0)
			.option(ChannelOption.TCP_NODELAY, true)
			.childOption(ChannelOption.SO_REUSEADDR, true)
			.childOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, Constants.TIME_TO_WAIT_FOR_TCP_CONNECTIONS)
			.childOption(ChannelOption.TCP_NODELAY, true)
			.childOption(ChannelOption.SO_REUSEADDR, true)
			.childOption(ChannelOption.IP_TOS, 0xbc) //TODO experiment with different values for responsive vs background connections
	        .childOption(ChannelOption.WRITE_BUFFER_WATER_MARK, Constants.WATER_MARK_RANGE)
			.childHandler(new ChannelInitializer<Channel>()
			    {
				    @Override
				    protected void initChannel(Channel ch)
				    {
				    	ChannelPipeline pipeline = ch.pipeline();
				    	pipeline.addLast("json",new LineBasedFrameDecoder(Constants.MAXIMUM_PAYLOAD_LENGTH));
				    	pipeline.addLast(STRING_DECODER);
			    		pipeline.addLast(STRING_ENCODER);
			    		switch(serverHandlerType)
			    		{
			    		case salutation:
			    			pipeline.addLast(new SalutationPeerToPeerServer());
			    			break;
			    		case miviVia:
			    			pipeline.addLast(new MiviViaPeerToPeerServer());
			    			break;
			    		}
				    }
			    });
		return serverBootstrap;
	}

	
	/**
	 * Sends a recycle event to the fib entry of a known counterparty; human and thing
	 * counterparties also have their flows poisoned.
	 */
	public void recycleEndpoint(Endpoint counterParty)
	{
		final EndpointID counterPartyID = counterParty.getEndpointID();
		if(fib.containsKey(counterPartyID))
		{
			routeFibEntryEvent(FibEntryEvent.recycle(counterPartyID));
			LOG.log(Level.FINE, "Recycled counterParty {0}", counterPartyID);
		}
		else
			LOG.log(Level.FINEST, "Ignoring request to recycle counterParty {0}, because not found in fib", counterPartyID);
		if(counterParty.isHumanOrThing())
			poisonFlowsAssociatedWithEndpoint(counterPartyID);
	}

	/**
	 * Delivers a fib event to the counterparty's assigned dispatcher. Without an assignment the
	 * event is dropped; an inbound serverConnected session is destroyed first, so it does not stay
	 * open with no fib entry to own it.
	 */
	void routeFibEntryEvent(FibEntryEvent event)
	{
		final FibGroupDispatcher dispatcher = fibGroupDispatcherMap.get(event.counterPartyID);
		if(dispatcher != null)
			dispatcher.queueFibEntryEvent(event);
		else
		{
			if(FibEntryEvent.EventType.serverConnected.equals(event.eventType))
			{
				LOG.log(Level.FINER, "routeFibEntry could not forward serverConnect, calling server.destroy()");
				event.session.destroy();
			}
			LOG.log(Level.FINER, "No fibEntryDispatcher found for counterPartyID {0} -> event {1}", new Object[]{event.counterPartyID, event.eventType});
		}
	}
	
	/**
	 * Holder class. The JVM initializes it, and so runs the constructor, on the first getInstance
	 * call, and class initialization happens once even with concurrent callers.
	 */
	private static class SingletonHelper
	{
		private static final Transporter INSTANCE = new Transporter();
	}
	
	public static Transporter getInstance()
	{
		return SingletonHelper.INSTANCE;
	}
	
	public void addEndpointConnectionChangeListener(EndpointConnectionChangeListener listener)
	{
		this.connectionListeners.addIfAbsent(listener);
	}
	
	public void removeEndpointConnectionChangeListener(EndpointConnectionChangeListener listener)
	{
		this.connectionListeners.remove(listener);
	}
	
	public boolean isEndpointConnectionChangeListeners()
	{
		return !this.connectionListeners.isEmpty();
	}
	
	/**
	 * Works only on an MCP after init, where the list exists.
	 */
	public void addAssistanceChangeListener(AssistanceChangeListener listener)
	{
		this.assistanceListeners.addIfAbsent(listener);
	}
	
	public void removeAssistanceChangeListener(AssistanceChangeListener listener)
	{
		this.assistanceListeners.remove(listener);
	}
	
	public boolean isConnected(EndpointID endpointID)
	{
		FibEntry fibEntry = fib.get(endpointID);
		if(fibEntry != null)
			return fibEntry.isConnected();
		else
			return false;
	}
	
	/**
	 * Collects statistics from every fib entry, skipping any entry whose statistics throw.
	 */
	public List<NetworkStatistics> getNetworkStatistics()
	{
		ArrayList<NetworkStatistics> result = new ArrayList<>();
		fib.values().forEach(fibEntry -> {
			try
			{
				NetworkStatistics networkStatistics = fibEntry.getNetworkStatistics();
				result.add(networkStatistics);
			} catch(Exception e){}
		});
		return result;
	}

    public LinkedHashMap<FibEntryEvent, FibEntry.ConnectionState> getEventHistory(EndpointID endpointID) {
        FibEntry fibEntry = fib.get(endpointID);
        if (fibEntry != null) {
            return fibEntry.getEventHistory();
        }
        return new LinkedHashMap<>();
    }

    public void clearEventHistory(EndpointID endpointID) {
        FibEntry fibEntry = fib.get(endpointID);
        if (fibEntry != null) {
            fibEntry.clearEventHistory();
        }
    }

    /**
     * Snapshot map from each counterparty to its event history, built by iterating the live fib.
     */
    public HashMap<EndpointID, LinkedHashMap<FibEntryEvent, FibEntry.ConnectionState>> getAllEventHistory() {
        HashMap<EndpointID, LinkedHashMap<FibEntryEvent, FibEntry.ConnectionState>> result = new HashMap<>();
        fib.forEach((endpointID, fibEntry) -> result.put(endpointID, fibEntry.getEventHistory()));
        return result;
    }

    public NetworkStatistics getNetworkStatistics(EndpointID counterPartyID) {
        FibEntry fibEntry = fib.get(counterPartyID);
        if (fibEntry != null) {
            try {
                return fibEntry.getNetworkStatistics();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public void clearNetworkStatistics() {
        try {
            fib.values().forEach(FibEntry::clearNetworkStatistics);
        } catch (Exception e) {
        }
    }

    public void clearNetworkStatistics(EndpointID counterPartyID) {
        FibEntry fibEntry = fib.get(counterPartyID);
        if (fibEntry != null) {
            try {
                fibEntry.clearNetworkStatistics();
            } catch (Exception e) {
            }
        }
    }

    public List<EndpointID> getActiveConnections() {
        ArrayList<EndpointID> result = new ArrayList<>();
        fib.forEach((endpointID, fibEntry) -> {
            if (fibEntry.isConnected()) {
                result.add(endpointID);
            }
        });
        return result;
    }

    /**
     * Returns the live table, not a copy. It is null on roles other than replicator, and on a
     * replicator after shutdown.
     */
    public ConcurrentHashMap<FlowID, Flow> getFlowTable() {
        return flowTable;
    }

    /**
     * Enters zeroize mode: every fib entry gets a zeroize event and every pending transaction is
     * nak'ed. The flag is set first, so inbound data commands are refused from that moment on.
     */
    public void startZeroizerMode() {
        zeroizerMode = true;
        fib.keySet().forEach(counterPartyID -> routeFibEntryEvent(FibEntryEvent.zeroize(counterPartyID)));
        nakAllTransactions();
    }

    public int getTotalFibEntries() {
        return fib.size();
    }

    /**
     * Sum of the backlogs of all fib entries; 0 when the fib is empty.
     */
    public long getTotalBacklog() {
        return fib.values().stream().map(FibEntry::getTotalBacklog).reduce(0L, Long::sum);
    }

    public long getReplicatorBacklog() {
        if (myReplicator != null) {
            FibEntry fibEntry = fib.get(myReplicator.getEndpointID());
            if (fibEntry != null) {
                return fibEntry.getTotalBacklog();
            }
        }
        LOG.log(Level.FINE, "No replicators to get backlog from");
        return 0L;
    }

    /**
     * Exposes the live fib map itself; changes made through it bypass dispatcher assignment.
     */
    public Map<EndpointID, FibEntry> getFib() {
        return fib;
    }

    public void manuallyAttemptConnection(EndpointID counterPartyID) {
        LOG.log(Level.FINE, "Manually attempting connection to {0}", counterPartyID);
        routeFibEntryEvent(FibEntryEvent.manuallyAttemptConnection(counterPartyID));
    }

    public void manuallyAttemptConnections() {
        LOG.log(Level.FINE, "Manually attempting connections");
        fib.keySet().forEach(counterPartyID -> routeFibEntryEvent(FibEntryEvent.manuallyAttemptConnection(counterPartyID)));
    }

    public ConnectionType getEndpointConnectionType(EndpointID endpointID) {
        FibEntry fibEntry = fib.get(endpointID);
        if (fibEntry != null) {
            return fibEntry.getConnectionType();
        }
        return ConnectionType.none;
    }

    /**
     * Returns the best connection type to any member of the federation.
     *
     * @param federationID
     * @return ConnectionType
     */
    public ConnectionType getFederationConnectionType(FederationID federationID) {
        // Starts at none and replaces the running result with a member's type whenever
        // result.isBetter(other) holds, returning early once the result is the best type. A
        // federation with no members gives none.
        ConnectionType result = ConnectionType.none;
        for (EndpointID endpointID:EndpointFactory.getFederationMemberIDs(federationID)) {
            ConnectionType otherConnectionType = getEndpointConnectionType(endpointID);
            if (result.isBetter(otherConnectionType)) {
                result = otherConnectionType;
                if (result.isBest()) return result;
            }
        }
        return result;
    }

    /**
     *
     * @param destinationID
     * @param payload
     * @param timeToWait time to wait for the reply in ms, or -1 to calculate it from the backlog
     * @return true if request was sent
     */
    public boolean sendRequest(EndpointID destinationID, Payload payload, long timeToWait, ReplyHandler replyHandler) {
        // For a malformed assistRequest, validateAssistanceRequest throws MiviViaException before
        // anything is registered or sent.
        validateAssistanceRequest(payload);
        if (destinationID == null) {
            return false;
        }
        try {
            FibEntry fibEntry = fib.get(destinationID);
            final String payloadString = payload.toString();
            TransactionID transactionID = payload.getTransactionID();
            if (transactionID==null) {
                new Exception("TRACE").printStackTrace();
                LOG.log(Level.WARNING, "Failed to sendRequest, payload is missing a transactionID");
                return false;
            }

            // Worked numbers for a backlog of 1,000,000 bytes. A direct connection adds (3,000,000
            // + 1,000,000) / 4 = 1,000,000 ms to the peer-to-peer minimum. A tunnel counts the
            // backlog twice: (4,000,000 + 1,000,000) x 12 = 60,000,000, which becomes 60 s on top
            // of the tunnel minimum. With an empty backlog a tunnel adds 36 s.
            if (timeToWait==-1L) {

                //
                // Timeout in ms = PEER_TO_PEER_MINIMUM_TIME + bytes/4 or...
                //                 TUNNEL_MINIMUM_TIME + one second per MB of 12 times the round trip bytes
                //
                if (fibEntry != null) {
                    long backlog = fibEntry.getTotalBytesInBacklog();
                    long payloadLength=3000000L+backlog;
                    switch(fibEntry.getConnectionType()) {
                        case server:
                        case client:
                            timeToWait = Constants.PEER_TO_PEER_MINIMUM_TIME + payloadLength/4L;
                            break;
                        case clientTunnel:
                        case serverTunnel:
                            long roundTripPayloadLength = (payloadLength + backlog)*12L;
                            timeToWait = Constants.TUNNEL_MINIMUM_TIME + TimeUnit.SECONDS.toMillis(roundTripPayloadLength/1000000L);
                            break;
                        // A fib entry whose connection type is none fails the request before any
                        // transaction is registered.
                        case none:
                            //
                            // Probably the fibEntry was established but the connection has been zapped
                            //
                            LOG.log(Level.FINER, "Unable to send transaction because {0} is not connected", destinationID);
                            return false;
                    }
                } else {
                    //
                    // Send via local replicator, estimating at least 3MB of backlog
                    //
                    long backlog=0;
                    // Without a direct entry, the estimate uses the replicator's backlog, or 0
                    // when there is no replicator, with the same tunnel formula.
                    EndpointID replicatorID = getReplicatorEndpointID();
                    if (replicatorID != null) {
                        FibEntry replicatorFibEntry = fib.get(replicatorID);
                        if (replicatorFibEntry != null) {
                            backlog = replicatorFibEntry.getTotalBytesInBacklog();
                        }
                    }
                    long payloadLength=3000000L+backlog;
                    long roundTripPayloadLength = (payloadLength + backlog)*12L;
                    timeToWait = Constants.TUNNEL_MINIMUM_TIME + TimeUnit.SECONDS.toMillis(roundTripPayloadLength/1000000L);
                }
                LOG.log(Level.FINEST, "Calculated time to wait for transaction as {0} ms", timeToWait);
            }

            // Registered before sending, so a fast reply finds it. Every failure path below naks
            // it, so its handler is told.
            Transaction transaction = new Transaction(transactionID, replyHandler, timeToWait, getExecutorService(), destinationID);
            transactions.put(transactionID, transaction);

            if (fibEntry != null) {
                LOG.log(Level.FINER, "Registered transaction {0} for {1} ms",new Object[]{transactionID,timeToWait});
                if (!send(destinationID, payload, payloadString)) {
                    LOG.log(Level.FINE, "Failed to send request");
                    transaction.nak();
                    return false;
                }
                LOG.log(Level.FINER, "Sent transaction {0}", transactionID);
                return true;
            }

            // A replicator sends requests only to counterparties in its own fib; any other
            // destination fails at once.
            if (iAmAReplicator) {
                LOG.log(Level.WARNING, "Write the replicator request code!!!");
                transaction.nak();
                return false;
            }

            // Humans and things send a request for a non-counterparty through their replicator.
            if (!iAmAnMCP) {
                //
                // HoT send to the local Replicator: it will handle it from here.
                //
                EndpointID replicatorID = getReplicatorEndpointID();
                if (replicatorID != null) {
                    if (!send(replicatorID, payload, payloadString)) {
                        transaction.nak();
                        return false;
                    }
                    return true;
                }
                transaction.nak();
                return false;
            }
            // An MCP reaches a non-counterparty through the next-hop replicator recorded for it,
            // wrapping the request in replicatePayload so that replicator delivers it.
            EndpointInformation endpointInformation = SubscriptionManager.getInstance().getEndpointInformation(destinationID);
            if (endpointInformation == null) {
                LOG.log(Level.FINE, "No subscriber entry for {0}", destinationID);
                transaction.nak();
                return false;
            }
            EndpointID nextHopID = endpointInformation.getNextHopID();
            if (nextHopID == null) {
                LOG.log(Level.FINE, "No next hop to {0}", destinationID);
                transaction.nak();
                return false;
            }
            //
            // MCP forward to the next hop along the chain of replicators
            //
            Payload replicatePayload = Payload.replicatePayload(Collections.singletonList(destinationID), payload);
            if (!send(nextHopID, replicatePayload)) {
                LOG.log(Level.FINER, "Unable to send replicatePayload to replicator");
                transaction.nak();
                return false;
            }
            LOG.log(Level.FINER, "Sent request to {0}", destinationID);
            return true;

        } catch (OutOfMemoryError ex) {
            LOG.log(Level.WARNING, "Unable to send message because I'm out of memory");
            System.gc();
            return false;
        }
    }

    /**
     * Registers and sends a transactional payload without estimating a timeout or validating it.
     * ConcurrentHashMap rejects null keys, so the payload must carry a transaction ID.
     */
    public void sendAssist(EndpointID destinationID, Payload payload, long timeToWait, ReplyHandler replyHandler) {
        if (destinationID == null) {
            return;
        }
        TransactionID transactionID = payload.getTransactionID();
        Transaction transaction = new Transaction(transactionID, replyHandler, timeToWait, getExecutorService(), destinationID);
        transactions.put(transactionID, transaction);

        try {
            if (!send(destinationID, payload, payload.toString())) {
                LOG.log(Level.FINE, "Failed to send payload to replicator");
                transaction.nak();
            } else {
                LOG.log(Level.FINER, "Sent assist transaction {0}", transactionID);
            }
        } catch (OutOfMemoryError ex) {
            LOG.log(Level.WARNING, "Unable to send message because I'm out of memory");
            System.gc();
            transaction.nak();
        }
    }

    /**
     * Routes a transactionFailed event to the counterparty's fib entry when it is connected
     *
     * @param counterPartyID endpointID
     */
    void handleFailedRequest(EndpointID counterPartyID) {
        if (counterPartyID == null) return;
        FibEntry fibEntry = getFibEntry(counterPartyID);
        if (fibEntry != null) {
            MiviViaSession miviViaSession = fibEntry.getActiveSession();
            // Only a connected entry, direct or tunnelled, is told its transaction failed; entries
            // without a connection are left alone.
            switch (getEndpointConnectionType(counterPartyID)) {
                case server:
                case client:
                case clientTunnel:
                case serverTunnel:
                    routeFibEntryEvent(FibEntryEvent.transactionFailed(counterPartyID,miviViaSession));
                    break;
            }
        }
    }

    /**
     * A replicator's core is its MCP, and every other role's core is its replicator; both need a
     * connected fib entry.
     */
    private boolean isCoreReady() {
        if (iAmAReplicator) {
            if (isMCPConnected()) return true;
            LOG.log(Level.FINER, "Waiting for MCP Connection");
        } else {
            if (isReplicatorConnected()) return true;
            LOG.log(Level.FINER, "Waiting for Replicator Connection");
        }
        return false;
    }

    /**
     * Waits for the core link by polling every 250 ms, for at most timeToWait or 10,000 ms,
     * whichever is longer, and then sends under the matching lock. For example, a timeToWait of
     * 5,000 waits up to 10 s, and 30,000 waits up to 30 s. Interrupts during the wait are ignored.
     */
    public boolean sendRequestToCore(Payload payload, long timeToWait, ReplyHandler replyHandler) {
        validateAssistanceRequest(payload);
        long maxDelay = MiviVia.getSystemCurrentTimeMillis()+Math.max(timeToWait,TimeUnit.SECONDS.toMillis(10));
        while (!isCoreReady()) {
            try {
                TimeUnit.MILLISECONDS.sleep(250);
            } catch (InterruptedException e) {
            }
            if (MiviVia.getSystemCurrentTimeMillis()>maxDelay) {
                if (iAmAReplicator) {
                    LOG.log(Level.WARNING, "No MCP, unable to send request to core");
                } else {
                    LOG.log(Level.WARNING, "No replicator, unable to send request to core: {0}",payload);
                    new Exception("Trace").printStackTrace();
                }
                return false;
            }
        }
        if (iAmAReplicator) {
            synchronized (MCP_LOCK) {
                if (myMCP != null) {
                    return sendRequest(myMCP.getEndpointID(), payload, timeToWait, replyHandler);
                }
                LOG.log(Level.WARNING, "Unable to send request, MCP is offline");
                return false;
            }
        }
        synchronized (REPLICATOR_LOCK) {
            if (myReplicator != null) {
                return sendRequest(myReplicator.getEndpointID(), payload, timeToWait, replyHandler);
            }
            LOG.log(Level.WARNING, "Unable to send request, REPLICATOR is offline");
            return false;
        }
    }

    /**
     * Routes a reply. It goes directly when the destination is a counterparty. On an MCP it goes
     * through the recorded next hop and is dropped silently when there is none. On humans and
     * things it goes through the replicator. A replicator without a direct entry only logs.
     */
    public void sendReply(EndpointID destinationID, Payload payload) {
        if (destinationID == null) {
            new Throwable("Attempt to sendReply with null destinationID: " + payload.toJSON().toString(0)).printStackTrace();
            return;
        }
        if (fib.containsKey(destinationID)) {
            send(destinationID, payload);
        } else {
            if (iAmAnMCP) {
                EndpointInformation endpointInformation = SubscriptionManager.getInstance().getEndpointInformation(destinationID);
                if (endpointInformation != null) {
                    EndpointID nextHopID = endpointInformation.getNextHopID();
                    if (nextHopID != null) {
                        send(nextHopID, payload);
                    }
                }
                return;
            }
            if (iAmAReplicator) {
                LOG.log(Level.WARNING,"Need to implement sendReply for replicator misses !!!");
                return;
            }
            EndpointID replicatorID = getReplicatorEndpointID();
            if (replicatorID != null) {
                send(replicatorID, payload);
            }
        }
    }

    /**
     * Checks only assistRequest payloads. Transactional types need a transaction ID, some types
     * need an origin, and destination-routed types need an endpoint ID or an endpoint list. A
     * violation throws MiviViaException, which callers such as the MCP's assistRequest case catch
     * in order to ignore the request.
     */
    private void validateAssistanceRequest(Payload payload) {
        if (Payload.Command.assistRequest.equals(payload.command)) {
            AssistanceType assistanceType = payload.getAssistanceType();
            if (AssistanceType.isTransactionRequired(assistanceType)) {
                TransactionID transactionID = payload.getTransactionID();
                if (transactionID==null) {
                    throw new MiviViaException("Invalid assistRequest: "+assistanceType.name()+", missing transactionID");
                }
            }
            if (AssistanceType.isOriginIDRequired(assistanceType)) {
                if (payload.getOriginID()==null) {
                    throw new MiviViaException("Invalid assistRequest: "+assistanceType.name()+", no originID");
                }
            }
            if (AssistanceType.isRoutedByDestination(assistanceType)) {
                if (payload.getEndpointID()==null && payload.getEndpointIDs()==null) {
                    throw new MiviViaException("Invalid assistRequest: "+assistanceType.name()+", no destinationID");
                }
            }
        }
    }

    public boolean sendToReplicator(Payload payload) {
        return sendToReplicator(payload, payload.toString());
    }

    /**
     * Persists qualifying payloads first, then queues to the fib entry of the current replicator.
     * When no replicator is set, the first known replicator ID is used if it has a fib entry; when
     * a replicator is set but has no fib entry, that list is not tried. Returns false when neither
     * works, and any persisted copy stays in storage.
     */
    public boolean sendToReplicator(Payload payload, String payloadString) {
        PayloadContainer payloadContainer = new PayloadContainer(payload,payloadString);
        saveReplicatorPayloadToStorage(payloadContainer);
        validateAssistanceRequest(payload);
        Endpoint replicator = myReplicator;
        if (replicator != null) {
            FibEntry fibEntry = fib.get(replicator.getEndpointID());
            if (fibEntry != null) {
                routeFibEntryEvent(FibEntryEvent.queuePayloadContainer(replicator.getEndpointID(), payloadContainer));
                return true;
            }
        } else {
            List<EndpointID> replicatorIDs = EndpointFactory.getReplicatorIDs();
            if (!replicatorIDs.isEmpty()) {
                EndpointID endpointID = replicatorIDs.get(0);
                FibEntry fibEntry = fib.get(endpointID);
                if (fibEntry != null) {
                    routeFibEntryEvent(FibEntryEvent.queuePayloadContainer(endpointID, payloadContainer));
                    return true;
                }
            }
        }
        return false;
    }

    //
    // Replicator queue
    //

    private String getReplicatorQueueVirtualDirectory() {
        return "replicatorQueue";
    }

    /**
     * Paths are relative to the secure file system's virtual root: file 13 becomes
     * replicatorQueue/13, using the platform separator.
     */
    public String getReplicatorQueueVirtualPath(String fileName) {
        return getReplicatorQueueVirtualDirectory()+ File.separator+fileName;
    }

    /**
     * Scans the queue directory at startup and keeps the largest numeric name. Files 7, 12 and 9
     * set the counter to 12, so the next saved file is 13. Names that are not numbers are deleted.
     */
    private void restoreLastReplicatorFileNumber() {
        //
        // Cycle through the replicator pending queue and find the highest file #
        //
        SecureFileSystem.getVirtualFiles(getReplicatorQueueVirtualDirectory())
            .forEach(virtualPath -> {
                File file = new File(virtualPath);
                String fileNameString = file.getName();
                try {
                    long number=Long.parseLong(fileNameString);
                    if (number > lastReplicatorFileNumber.get()) {
                        lastReplicatorFileNumber.set(number);
                    }
                } catch (Exception ex) {
                    LOG.log(Level.WARNING,"Detected illegal file name {0} in payload queue",fileNameString);
                    SecureFileSystem.deleteVirtualFile(virtualPath);
                }
            });
    }

    /**
     * Picks the smallest number, which is the oldest queued payload, so stored payloads are
     * replayed in the order they were saved. With files 7, 12 and 9 it returns the path of 7.
     * Returns null for an empty directory.
     */
    private String getNextReplicatorPayloadVirtualPath() {
        String nextVirtualPath = null;
        long nextFileNumber = Long.MAX_VALUE;
        for (String virtualPath : SecureFileSystem.getVirtualFiles(getReplicatorQueueVirtualDirectory())) {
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
        return nextVirtualPath;
    }

    /**
     * Loads the oldest stored payload and tags it with its file name, so the file can be removed
     * later through deleteReplicatorPayloadContainer. A file that cannot be read or yields no
     * payload is deleted and null is returned, so the next call moves on to the following file.
     */
    PayloadContainer fetchReplicatorPayloadContainerFromStorage() {
        String nextVirtualPath = getNextReplicatorPayloadVirtualPath();
        if (nextVirtualPath != null) {
            try {
                Payload payload = SecureFileSystem.getPayloadFromVirtualFile(nextVirtualPath);
                if (payload != null) {
                    PayloadContainer payloadContainer = new PayloadContainer(payload,payload.toString());
                    payloadContainer.payloadFileName = new File(nextVirtualPath).getName();
                    LOG.log(Level.FINE,"fetched stored payload {0}", nextVirtualPath);
                    return payloadContainer;
                }
            } catch (Exception ex) {
                LOG.log(Level.WARNING,"Fault reading payload object",ex);
            }
            SecureFileSystem.deleteVirtualFile(nextVirtualPath);
        }
        return null;
    }

    /**
     * Only humans and things persist, and only assistRequest payloads without a transaction ID.
     * The file name comes from incrementing the counter. A failed save clears payloadFileName, so
     * the container is no longer marked as stored.
     */
    private String saveReplicatorPayloadToStorage(PayloadContainer payloadContainer) {
        if (iAmAHumanOrThing) {
            switch (payloadContainer.payload.command) {
                case assistRequest:
                    if (payloadContainer.payload.getTransactionID() == null) {
                        try {
                            //
                            // Assign the filename
                            //
                            payloadContainer.payloadFileName = String.valueOf(lastReplicatorFileNumber.incrementAndGet());
                            String virtualPath = getReplicatorQueueVirtualPath(payloadContainer.payloadFileName);
                            if (SecureFileSystem.savePayloadStringToVirtualFile(payloadContainer.payloadString, virtualPath)) {
                                LOG.log(Level.FINE, "Stored payload {0}", payloadContainer.payloadFileName);
                            } else {
                                payloadContainer.payloadFileName = null;
                            }
                        } catch (Exception ex) {
                            LOG.log(Level.WARNING, "Could not persist payload ->{0}: {1}", new Object[]{payloadContainer.payload.getCommand(), ex.toString()});
                            payloadContainer.payloadFileName = null;
                        }
                    }
                    break;
            }
        }
        return null;
    }

    void deleteReplicatorPayloadContainer(PayloadContainer payloadContainer) {
        if (SecureFileSystem.deleteVirtualFile(getReplicatorQueueVirtualPath(payloadContainer.payloadFileName))) {
            LOG.log(Level.FINE, "Deleted stored payload {0}", payloadContainer.payloadFileName);
        }
    }

    //
    // MCP Delivery
    //
    public boolean sendToMCP(Payload payload, String payloadString) {
        // Queues to the MCP's fib entry under MCP_LOCK. Returns false when no MCP is set or the
        // MCP has no fib entry.
        synchronized (MCP_LOCK) {
            if (myMCP != null) {
                FibEntry fibEntry = fib.get(myMCP.getEndpointID());
                if (fibEntry != null) {
                    routeFibEntryEvent(FibEntryEvent.queuePayloadContainer(myMCP.getEndpointID(), new PayloadContainer(payload,payloadString)));
                    return true;
                }
            }
        }
        return false;
    }

    public void sendRequestToMCP(Payload payload, long timeToWait, ReplyHandler replyHandler) {
        // Without an MCP, the handler is nak'ed at once and no transaction is registered.
        synchronized(MCP_LOCK) {
            if (myMCP != null) {
                sendRequest(myMCP.getEndpointID(),payload,timeToWait,replyHandler);
                return;
            }
        }
        replyHandler.nak();
    }

    //
    // Local methods
    //

    void removeTransaction(TransactionID transactionID) {
        // On an MCP, a removed transaction is kept as stale, so a late reply can still be acked.
        // When the stale map grows past 10,000 entries, the one with the earliest expiresAfter is
        // evicted, so the map settles at 10,000: the insert that makes it 10,001 causes one
        // eviction.
        Transaction transaction = transactions.remove(transactionID);
        if (transaction != null) {
            LOG.log(Level.FINER, "Removed transaction {0}", transactionID);
            //
            // Keep a queue of stale transactions
            //

            if (iAmAnMCP) {
                staleTransactions.put(transactionID, transaction);
                //
                // Cleanup when stale reply queue is congested
                //
                synchronized (TX_LOCK) {
                    if (staleTransactions.size()> 10_000L) {
                        Map.Entry<TransactionID, Transaction> toBeRemoved = getToBeRemoved();
                        if (toBeRemoved != null) {
                            staleTransactions.remove(toBeRemoved.getKey());
                        }
                    }
                }
            }

        } else {
            LOG.log(Level.FINE, "Unable to find transaction {0} to remove it",transactionID);
        }
    }

    /**
     * Linear scan of the stale map for the entry with the smallest expiresAfter; null when the map
     * is empty.
     */
    private Map.Entry<TransactionID, Transaction> getToBeRemoved() {
        Map.Entry<TransactionID, Transaction> toBeRemoved = null;
        for (Map.Entry<TransactionID, Transaction> entry:staleTransactions.entrySet()) {
            if (toBeRemoved == null) {
                toBeRemoved = entry;
            } else {
                if (entry.getValue().expiresAfter<toBeRemoved.getValue().expiresAfter) {
                    toBeRemoved = entry;
                }
            }
        }
        return toBeRemoved;
    }

    public boolean sendViaTagSwitch(Packet packetToTagSwitch, MiviViaSession miviViaSession)
    {
        // Hands a packet that is already built, together with its session, to the replicator's fib
        // entry for tag switching. Returns false with a warning when there is no replicator or no
        // fib entry.
        final Endpoint replicator = myReplicator;

        if(replicator != null) {
            final FibEntry fibEntry = fib.get(replicator.getEndpointID());

            if(fibEntry != null) {
                routeFibEntryEvent(FibEntryEvent.queuePayloadContainer(replicator.getEndpointID(), new PayloadContainer(packetToTagSwitch, miviViaSession)));
                return true;
            }
        }

        LOG.log(Level.WARNING, "No replicator to tag switch with");
        return false;
    }

    /**
     * Registers the transaction against the packet's final destination, with a timeout from
     * getTimeToWait, then queues the packet to the replicator. Without a replicator link, the
     * handler is nak'ed.
     */
    public void sendTagSwitchedTransaction(Packet packetToTagSwitch, TransactionID transactionID, ReplyHandler replyHandler) {
        final Endpoint replicator = myReplicator;

        if(replicator != null)
        {
            final FibEntry fibEntry = fib.get(replicator.getEndpointID());

            if(fibEntry != null) {
                final long timeToWait = getTimeToWait(fibEntry);
                final Transaction transaction = new Transaction(transactionID, replyHandler, timeToWait, getExecutorService(), packetToTagSwitch.getDestinationID());
                transactions.put(transactionID, transaction);
                routeFibEntryEvent(FibEntryEvent.queuePayloadContainer(replicator.getEndpointID(), new PayloadContainer(packetToTagSwitch)));
                return;
            }
        }

        replyHandler.nak();
        LOG.log(Level.WARNING, "No replicator to tag switch with");
    }

    /**
     * Estimates how long to wait for a reply: the minimum tunnel time plus the time to move
     * 3000000 bytes and the current backlog at one megabit per second.
     * @param fibEntry
     * @return
     */
    private long getTimeToWait(FibEntry fibEntry) {
        // An empty backlog gives 3,000,000 x 8 = 24,000,000, which is 24 s on top of the tunnel
        // minimum; a backlog of 500,000 bytes gives 28 s. The integer division drops any partial
        // second.
        final long backlog = fibEntry.getTotalBytesInBacklog();
        final long roundTripPayloadLength = (3_000_000 + backlog) * 8;
        return Constants.TUNNEL_MINIMUM_TIME + TimeUnit.SECONDS.toMillis(roundTripPayloadLength/1_000_000);
    }

    /**
     * Sends a ping request from this endpoint; the receiver answers it in the ping case of
     * processGeneralPurposePacket.
     */
    public void ping(EndpointID destinationID, ReplyHandler replyHandler, long timeToWait, String message) {
        sendRequest(destinationID, Payload.ping(EndpointFactory.getMyEndpointID(), destinationID, message), timeToWait, replyHandler);
    }

    /**
     * Splits a length into near-equal parts, one more than the number of whole 2,700,000 blocks.
     * Sizes differ by at most one, and the larger ones come last. For example, 5,400,001 gives 3
     * fragments of 1,800,000, 1,800,000 and 1,800,001, and 6,000,000 gives three of 2,000,000.
     */
    static int[] calculateFragmentSizes(final int payloadLength) {
        final int savePayloadLength = 2_700_000;
        final int numberOfFragments = payloadLength / savePayloadLength + 1;
        final int[] result = new int[numberOfFragments];
        final int remainder = payloadLength % numberOfFragments;
        final int normalPayloadSize = payloadLength / numberOfFragments;

        if(remainder != 0) {
            // The last remainder fragments take the extra byte: for 5,400,001 the remainder is 1,
            // so only index 2 gets 1,800,001.
            final int plusOneIndex = numberOfFragments - remainder;
            final int normalPayloadSizePlusOne = normalPayloadSize + 1;

            for(int i = 0; i < numberOfFragments; i++) {
                if(i >= plusOneIndex) {
                    result[i] = normalPayloadSizePlusOne;
                } else {
                    result[i] = normalPayloadSize;
                }
            }
        } else {
            Arrays.fill(result, normalPayloadSize);
        }

        return result;
    }

    /**
     * Returns null when no split happens: for payloads of at most 3,000,000 characters, for every
     * role other than human or thing, and after an out-of-memory error. Larger payloads are
     * encoded to bytes and cut into the sizes from calculateFragmentSizes; an ASCII payload of
     * 3,000,001 characters becomes two fragments of 1,500,000 and 1,500,001 bytes.
     */
    private byte[][] splitPayloadIntoFragments(final String payloadString) {
         if(iAmAHumanOrThing) {
             try {
                 final int payloadLength = payloadString.length();

                 if(payloadLength <= 3_000_000) {
                     return null;
                 }

                 // getBytes uses the platform default charset, so the byte count split here can be
                 // larger than the character count checked above.
                 final byte[] source = payloadString.getBytes();
                 final int[] fragmentSizes = calculateFragmentSizes(source.length);
                 final int totalFragments = fragmentSizes.length;
                 final byte[][] result = new byte[totalFragments][];
                 LOG.log(Level.FINE, "Split payload into {0} fragments with lengths {1}", new Object[]{totalFragments, Arrays.toString(fragmentSizes)});
                 int startIndex = 0;

                 for(int i = 0; i < totalFragments; i++) {
                     final int fragmentSize = fragmentSizes[i];
                     result[i] = new byte[fragmentSize];
                     System.arraycopy(source, startIndex, result[i], 0, fragmentSize);
                     startIndex += fragmentSize;
                 }

                 return result;
             } catch (OutOfMemoryError ex) {
                 LOG.log(Level.WARNING, "Unable to send message because I'm out of memory");
                 System.gc();
             }
         }

         return null;
    }

    /**
     * A noop goes to every member; receivers only log it.
     */
    public void sendNOOP(FederationID federationID) {
        sendToFederation(federationID, Payload.noop());
    }

    /**
     * On an MCP, computeNextHops groups the destinations by replicator, and each replicator gets
     * one replicatePayload for its group. Elsewhere, the members of all federations are collected
     * into a set, which removes duplicates, and are sent to directly.
     */
    public void sendToFederation(Collection<FederationID> federationIDs, Payload payload) {
        if(iAmAnMCP) {
            SubscriptionManager.getInstance().computeNextHops(federationIDs).forEach((replicatorID, destinationIDs) -> send(replicatorID, Payload.replicatePayload(destinationIDs, payload)));
        } else {
            final HashSet<EndpointID> destinationIDs = new HashSet<>();
            federationIDs.forEach(federationID -> destinationIDs.addAll(EndpointFactory.getAllOtherFederationMemberIDs(federationID)));

            if(!destinationIDs.isEmpty()) {
                send(destinationIDs, payload);
            }
        }
    }

    public void sendToFederation(FederationID federationID, Payload payload)
    {
        sendToFederation(Collections.singletonList(federationID), payload);
    }

    /**
     * Serializes and splits the payload once, then sends the same fragments, all under one
     * AssemblerID, to every destination; each receiver assembles its own copy. Fragment offsets
     * add up, so three fragments of 1,800,000 bytes start at 0, 1,800,000 and 3,600,000.
     */
    public void send(Collection<EndpointID> destinationIDs, Payload payload) {
        try {
            String payloadString = payload.toString();
            final byte[][] fragments = splitPayloadIntoFragments(payloadString);

            if(fragments != null) {
                final AssemblerID assemblerID = new AssemblerID();
                final TransactionID transactionID = payload.getTransactionID();
                final long totalSize = Arrays.stream(fragments).mapToLong(fragment -> fragment.length).sum();
                payloadString = null;
                long startIndex = 0;

                for(int i = 0; i < fragments.length; i++) {
                    final FragmentInformation fragmentInformation = new FragmentInformation(assemblerID, totalSize, fragments.length, i, startIndex);
                    startIndex += fragments[i].length;
                    final Payload payloadFragment = Payload.payloadFragment(transactionID, fragmentInformation, fragments[i]);
                    final String payloadFragmentString = payloadFragment.toString();
                    LOG.log(Level.FINE, "Sending fragment {0} to {1}", new Object[]{fragmentInformation, destinationIDs});
                    destinationIDs.forEach(destinationID -> send(destinationID, payloadFragment, payloadFragmentString));
                }
            } else {
                for(EndpointID destinationID: destinationIDs) {
                    send(destinationID, payload, payloadString);
                }
            }
        } catch (OutOfMemoryError ex) {
            LOG.log(Level.WARNING, "Unable to send message because I'm out of memory");
            System.gc();
        }
    }

    public void scheduleSend(Runnable runnable, long delay) {
        getExecutorService().schedule(runnable, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Convenience overload that serializes the payload. An out-of-memory error during
     * serialization or queueing returns false.
     */
    public boolean send(EndpointID destinationID, Payload payload) {
        try {
            return send(destinationID, payload, payload.toString());
        } catch (OutOfMemoryError ex) {
            LOG.log(Level.WARNING, "Unable to send message because I'm out of memory");
            System.gc();
        }

        return false;
    }

    /**
     * Sends at once when connected. Otherwise it hands ExecuteOnConnectionHelper the send action,
     * a timeout warning and the given timeout.
     */
    public void sendOnConnection(EndpointID destinationID, Payload payload, String payloadString, long timeout) {
        if(isConnected(destinationID)) {
            send(destinationID, payload, payloadString);
        } else {
            new ExecuteOnConnectionHelper(destinationID, timeout, () -> send(destinationID, payload, payloadString),  () -> {
                // On Timeout
                LOG.log(Level.WARNING, "Unable to send to {0}, timeout", destinationID);
            });
        }
    }

    /**
     * Queues the payload. On humans and things it then polls every 50 ms until the destination's
     * backlog falls below 2 (true) or its fib entry disappears (false). Other roles return true as
     * soon as the payload is queued. If shutdown stops the wait, the result is false.
     */
    public boolean synchronousSend(EndpointID destinationID, Payload payload) {
        try {
            if(send(destinationID, payload, payload.toString())) {
                if (iAmAHumanOrThing) {
                    while(keepRunning) {
                        final FibEntry fibEntry = fib.get(destinationID);

                        if(fibEntry == null) {
                            return false;
                        } else if(fibEntry.getTotalBacklog() < 2) {
                            return true;
                        }

                        TimeUnit.MILLISECONDS.sleep(50);
                    }
                } else {
                    return true;
                }
            }
        } catch (OutOfMemoryError | InterruptedException ex) {
            LOG.log(Level.WARNING, "Unable to send message because I'm out of memory");
            System.gc();
        }

        return false;
    }

    /**
     * Core send path. A counterparty in the fib gets the payload queued on its entry, split into
     * fragments when it is large. An MCP reaches any other endpoint through the next hop recorded
     * for it, without splitting. Every other case returns false with a warning.
     */
    public boolean send(EndpointID destinationID, Payload payload, String payloadString) {
        if (destinationID != null) {
            final FibEntry fibEntry = fib.get(destinationID);

            if (fibEntry != null) {
                if (!Payload.Command.payloadFragment.equals(payload.getCommand())) {
                    final byte[][] fragments = splitPayloadIntoFragments(payloadString);

                    if (fragments != null) {
                        final AssemblerID assemblerID = new AssemblerID();
                        final TransactionID transactionID = payload.getTransactionID();
                        final long totalSize = Arrays.stream(fragments).mapToLong(fragment -> fragment.length).sum();
                        // The whole string is released once the fragments exist, since only the
                        // fragment copies are queued.
                        payloadString = null;
                        long startIndex = 0;

                        for (int i = 0; i < fragments.length; i++) {
                            final FragmentInformation fragmentInformation = new FragmentInformation(assemblerID, totalSize, fragments.length, i, startIndex);
                            startIndex += fragments[i].length;
                            final Payload payloadFragment = Payload.payloadFragment(transactionID, fragmentInformation, fragments[i]);
                            final String payloadFragmentString = payloadFragment.toString();
                            routeFibEntryEvent(FibEntryEvent.queuePayloadContainer(destinationID, new PayloadContainer(payloadFragment, payloadFragmentString)));
                            LOG.log(Level.FINE, "Queued fragment {0}, to {1}", new Object[]{fragmentInformation, destinationID});
                        }
                    } else {
                        routeFibEntryEvent(FibEntryEvent.queuePayloadContainer(destinationID, new PayloadContainer(payload, payloadString)));
                        LOG.log(Level.FINEST, "Queued packet to {0}", destinationID);
                    }
                } else {
                    // Mustn't fragment fragments
                    routeFibEntryEvent(FibEntryEvent.queuePayloadContainer(destinationID, new PayloadContainer(payload, payloadString)));
                    LOG.log(Level.FINEST, "Queued packet to {0}", destinationID);
                }

                return true;
            } else if (iAmAnMCP) {
                final EndpointInformation endpointInformation = SubscriptionManager.getInstance().getEndpointInformation(destinationID);

                if(endpointInformation != null) {
                    final EndpointID nextHopID = endpointInformation.getNextHopID();

                    if(nextHopID != null) {
                        final FibEntry nextHopFibEntry = fib.get(nextHopID);

                        if(nextHopFibEntry != null) {
                            routeFibEntryEvent(FibEntryEvent.queuePayloadContainer(nextHopID, new PayloadContainer(payload, payloadString)));
                            LOG.log(Level.FINER, "Sending packet to {0} via {1}", new Object[]{destinationID, nextHopID});
                            return true;
                        } else {
                            LOG.log(Level.WARNING, "Can not send packet to {0}, No fibEntry for nextHopID {1}", new Object[]{destinationID, nextHopID});
                            return false;
                        }
                    } else {
                        LOG.log(Level.FINER, "Can not send to {0}, endpoint is disconnected", destinationID);
                        return false;
                    }
                } else {
                    LOG.log(Level.WARNING, "Can not send to {0}, FederationInformation is null", destinationID);
                    return false;
                }
            } else {
                LOG.log(Level.WARNING, "Can not send to {0}, destination is unknown to system", destinationID);
                return false;
            }
        } else {
            LOG.log(Level.WARNING, "Null destinationID in send");
            return false;
        }
    }

    /**
     * Stops in an order that lets threads wind down. keepRunning is cleared before the sentinels
     * are posted, so each woken loop exits. Then come the servers, the client group and the
     * executor; shutdownNow also cancels the aging, touch and discovery tasks. Role-specific
     * tables, the dispatchers and the shared maps are cleared last.
     */
    public synchronized void shutdown() {
        LOG.log(Level.FINE, "Shutdown Transporter");
        connectionListeners.clear();
        EndpointFactory.removeEndpointChangeListener(this);
        keepRunning = false;
        endpointChangeEventQueue.clear();
        endpointChangeEventQueue.offer(EventContainer.shutdown());
        classifierPacketQueue.clear();

        // One sentinel is posted per processor. Each classifier that takes one passes a sentinel
        // on to the downstream queues.
        for(int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            classifierPacketQueue.offer(PacketContainer.SHUTDOWN);
        }

        LOG.log(Level.FINER, "Posted shutdown to RECEIVE_QUEUE");
        LOG.log(Level.FINER, "Terminated executor");
        stopMiviViaServers();

        if(clientWorkerEventLoopGroup != null) {
            clientWorkerEventLoopGroup.shutdownGracefully(0, 0, TimeUnit.SECONDS);
            LOG.log(Level.FINE, "Shutdown client event loop group");
            clientWorkerEventLoopGroup = null;
        }

        sharedExecutorService.shutdownNow();
        LOG.log(Level.FINE, "Shutdown sharedExecutorService");

        if(iAmAnMCP) {
            assistanceListeners.clear();
            assistanceListeners = null;
            staleTransactions.clear();
        } else if(iAmAReplicator) {
            flowTable.clear();
            flowTable = null;
            endpointIDToFlowIDs.clear();
            endpointIDToFlowIDs = null;
        }

        sendEmailListeners.clear();
        Navigator.getInstance().setNavigatorPolicy(NavigatorPolicy.offLine);
        for(FibGroupDispatcher dispatcher: fibGroupDispatchers) {
            dispatcher.queueFibEntryEvent(FibEntryEvent.shutdown());
        }

        fibGroupDispatcherMap.clear();
        transactions.clear();
        fib.clear();
    }

    /**
     * Shutting down the boss and server worker groups closes the server channels bound on them,
     * with a 100 ms quiet period and a 500 ms timeout. The groups are set to null so createServer
     * can rebuild them.
     */
    private void stopMiviViaServers() {
        miviViaServerIsRunning = false;

        if(bossEventLoopGroup != null) {
            bossEventLoopGroup.shutdownGracefully(100, 500, TimeUnit.MILLISECONDS);
            bossEventLoopGroup = null;
            LOG.log(Level.FINE, "Shutdown boss event loop group");
        }

        if(serverWorkerEventLoopGroup != null) {
            serverWorkerEventLoopGroup.shutdownGracefully(100, 500, TimeUnit.MILLISECONDS);
            serverWorkerEventLoopGroup = null;
            LOG.log(Level.FINE, "Shutdown worker event loop group");
        }
    }

    @Override
    public void endpointChanged(final Endpoint counterParty, final ChangeType changeType, final ChangeTarget changeTarget) {
        // Reacts to endpoint updates. A counterparty's new signet goes to its fib entry. A change
        // to this endpoint's own signet goes to every entry, as noNetwork if no network addresses
        // remain and as mySignetChanged otherwise. An endpoint update with an invalid email
        // revokes the relationship in the background, and one that ends quarantine releases the
        // entry.
        final EndpointID counterPartyID = counterParty.getEndpointID();

        if(ChangeType.update.equals(changeType)) {
            if(ChangeTarget.signet.equals(changeTarget)) {
                final FibEntry fibEntry = fib.get(counterPartyID);

                if(fibEntry != null) {
                    // Tell the fib entry that the counter party's signet changed
                    routeFibEntryEvent(FibEntryEvent.counterPartySignetChanged(counterPartyID));
                } else if(!myEndpointID.equals(counterPartyID)) {
                    LOG.log(Level.WARNING, "Received update for unknown endpoint {0}", counterPartyID);
                } else if(counterParty.getSignet().getNetworkAddresses().isEmpty()) {
                    fib.forEach((id, fe) -> routeFibEntryEvent(FibEntryEvent.noNetwork(id)));
                } else {
                    fib.forEach((id, fe) -> routeFibEntryEvent(FibEntryEvent.mySignetChanged(id)));
                }
            } else if(ChangeTarget.endpoint.equals(changeTarget)) {
                final FibEntry fibEntry = getFibEntry(counterPartyID);

                if(fibEntry != null) {
                    if(!counterParty.isEmailValid()) {
                        getExecutorService().submit(() -> {
                            LOG.log(Level.WARNING, "Sentinel detected fraudulent endpoint {0}, invalid email address detected", counterPartyID);
                            final FederationID counterPartyFederationID = counterParty.getFederationID();
                            SalutationManager.getInstance().revokeRelationship(counterPartyFederationID, false);
                        });
                    } else if(fibEntry.isQuarantined() && !counterParty.isQuarantined()) {
                        LOG.log(Level.FINE, "Release counterParty {0} from quarantine", counterPartyID);
                        routeFibEntryEvent(FibEntryEvent.release(counterPartyID));
                    }
                }
            }
        }

        // Whatever the change type, a replicator re-sends endpointConnected to the MCP when a
        // connected human or thing changes its signet or endpoint record, so the MCP receives the
        // updated endpoint.
        if(iAmAReplicator && (ChangeTarget.signet.equals(changeTarget) || ChangeTarget.endpoint.equals(changeTarget)) && counterParty.isHumanOrThing() && isConnected(counterPartyID)) {
            final Payload payload = Payload.endpointConnected(counterParty);
            sendToMCP(payload, payload.toString());
        }
    }

    @Override
    public void endpointDeleted(final Endpoint deletedEndpoint, final ChangeTarget changeTarget) {
        // Only deletions of a whole endpoint take effect, and the endpoint's fib entry is
        // destroyed. On a replicator, a deleted human or thing is reported to the MCP as
        // disconnected and its flows are poisoned; a deleted replicator has every flow through it
        // poisoned.
        if(ChangeTarget.endpoint.equals(changeTarget)) {
            final EndpointID deletedEndpointID = deletedEndpoint.getEndpointID();
            LOG.log(Level.FINE, "Endpoint {0} deleted from fib", deletedEndpointID);
            routeFibEntryEvent(FibEntryEvent.destroy(deletedEndpointID));

            if(iAmAReplicator) {
                switch (deletedEndpoint.getEndpointType()) {
                    case thing:
                    case human:
                        try {
                            final Payload payload = Payload.endpointDisconnected(deletedEndpointID);
                            sendToMCP(payload, payload.toString());
                            poisonFlowsAssociatedWithEndpoint(deletedEndpointID);
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }

                        break;
                    case replicator:
                        try {
                            poisonFlowsAssociatedWithNextHopID(deletedEndpointID);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        break;
                }
            }
        }
    }

    /**
     * Each flow that uses the deleted replicator as next hop is purged, and both of its ends that
     * are local counterparties are told to poison their tunnel to the other end.
     */
    private void poisonFlowsAssociatedWithNextHopID(final EndpointID nextHopID) {
        flowTable.forEach((flowID, flow) -> {
            if (nextHopID.equals(flow.nextHopID)) {
                LOG.log(Level.FINER, "Purging flow {0} from {1} -> {2} via {3}", new Object[]{flowID, flow.originID, flow.destinationID, flow.nextHopID});
                purgeFlow(flowID, flow);

                // Find fib for flow.originID and tell it to poison its tunnel
                final FibEntry originFib = fib.get(flow.originID);

                if (originFib != null) {
                    LOG.log(Level.FINER, "Poison tunnel for flow {0} from {1} -> {2} via {3}", new Object[]{flowID, flow.originID, flow.destinationID, flow.nextHopID});
                    send(flow.originID, Payload.poisonTunnel(flow.destinationID, flowID));
                }

                // Find fib for flow.destinationID and tell it to poison its tunnel
                final FibEntry destinationFib = fib.get(flow.destinationID);

                if (destinationFib != null) {
                    LOG.log(Level.FINER, "Poison tunnel for flow {0} from {1} -> {2} via {3}", new Object[]{flowID, flow.destinationID, flow.originID, flow.nextHopID});
                    send(flow.destinationID, Payload.poisonTunnel(flow.originID, flowID));
                }
            }
        });
    }

    /**
     * For each flow that touches the deleted endpoint: when another replicator is the next hop,
     * that replicator is sent poisonFlow, with the endpoint order set by which end was deleted.
     * When this replicator is the last hop, the surviving end is told to poison its tunnel to the
     * deleted one. Iterating the concurrent key set while purgeFlow removes from it is allowed.
     */
    private void poisonFlowsAssociatedWithEndpoint(final EndpointID deletedEndpointID) {
        LOG.log(Level.FINE, "Poisoning flows associated with {0}", deletedEndpointID);

        final Set<FlowID> flows = endpointIDToFlowIDs.get(deletedEndpointID);

        if (flows != null) {
            flows.forEach(flowID -> {
                final Flow flow = flowTable.get(flowID);

                if (flow != null) {
                    purgeFlow(flowID, flow);

                    if (!flow.nextHopID.equals(myEndpointID)) {
                        LOG.log(Level.FINER, "Poison flow {0} from {1} -> {2}", new Object[]{flowID, flow.originID, flow.destinationID});

                        if (deletedEndpointID.equals(flow.originID)) {
                            send(flow.nextHopID, Payload.poisonFlow(flow.destinationID, flow.originID, flowID));
                        } else {
                            send(flow.nextHopID, Payload.poisonFlow(flow.originID, flow.destinationID, flowID));
                        }
                    } else {
                        if (deletedEndpointID.equals(flow.originID)) {
                            send(flow.destinationID, Payload.poisonTunnel(flow.originID, flowID));
                        } else {
                            send(flow.originID, Payload.poisonTunnel(flow.destinationID, flowID));
                        }

                        LOG.log(Level.FINER, "Poison tunnel for flow {0} from {1} -> {2} via {3}", new Object[]{flowID, flow.originID, flow.destinationID, flow.nextHopID});
                    }
                }
            });
        }
    }

}
