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

public final class Transporter implements EndpointChangeListener {

    private final static Logger LOG = Logger.getLogger(Transporter.class.getSimpleName());
    private boolean ready = false;
    private boolean keepRunning;
    private boolean zeroizerMode = false;

    private final Map<EndpointID, FibEntry> fib = new ConcurrentHashMap<>();
    private final FibGroupDispatcher[] fibGroupDispatchers;
    private final ConcurrentMap<EndpointID, FibGroupDispatcher> fibGroupDispatcherMap = new ConcurrentHashMap<>();

    private static final Object MCP_LOCK = new Object();

    private final BlockingQueue<PacketContainer> classifierPacketQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<PacketContainer> replyPacketQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<PacketContainer> payloadFragmentPacketQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<PacketContainer> generalPurposePacketQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<PacketContainer> synchronizerPacketQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<PacketContainer> tagSwitchQueue = new LinkedBlockingQueue<>();

    private final CopyOnWriteArrayList<EndpointConnectionChangeListener> connectionListeners = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<AssistanceChangeListener> assistanceListeners;
    private final BlockingQueue<EventContainer> endpointChangeEventQueue = new LinkedBlockingQueue<>();

    final ConcurrentMap<TransactionID, Transaction> transactions = new ConcurrentHashMap<>();

    private final AtomicLong totalPacketsProcessed = new AtomicLong();
    private final AtomicLong totalPacketsForwarded = new AtomicLong();

    private transient Endpoint myReplicator;
    private transient Endpoint myMCP;

    private final boolean iAmAReplicator;
    private final boolean iAmAnMCP;
    private final boolean iAmAHumanOrThing;
    private final boolean iAmADirectory;
    private final boolean iAmAHuman;
    private final EndpointType myEndpointType;
    private final EndpointID myEndpointID;

    private boolean miviViaServerIsRunning;
    private NavigatorPolicy navigatorPolicy = NavigatorPolicy.offLine;
    private final ConcurrentMap<AssemblerID, PayloadAssembler> payloadAssemblers = new ConcurrentHashMap<>();

    final static StringEncoder STRING_ENCODER = new StringEncoder(CharsetUtil.UTF_8);
    final static StringDecoder STRING_DECODER = new StringDecoder(CharsetUtil.UTF_8);

    private EventLoopGroup serverWorkerEventLoopGroup;
    private EventLoopGroup clientWorkerEventLoopGroup;
    private EventLoopGroup bossEventLoopGroup;

    private final ScheduledExecutorService sharedExecutorService = Executors.newScheduledThreadPool(Runtime.getRuntime()
            .availableProcessors(), new ThreadFactoryWithNamePrefix("Transporter"));

    private final Class<? extends ServerChannel> serverSocketChannelClass;
    private final Class<? extends SocketChannel> clientSocketChannelClass;

    private static final long MAXIMUM_STALE_TRANSACTIONS = 10000L;
    private final ConcurrentMap<TransactionID, Transaction> staleTransactions = new ConcurrentHashMap<>();
    private static final Object TX_LOCK = new Object();
    private final AtomicLong lastReplicatorFileNumber = new AtomicLong();

    final int numberOfHostStacks;

    private final AtomicBoolean coreDiscovered = new AtomicBoolean();
    private final static ReentrantLock tokenLock = new ReentrantLock();
    private long peerToPeerTokens = 0L;
    private final long MAX_PEER_TO_PEER_TOKENS;
    private final long RECENT_P2P_CONNECTION_TIMEOUT = TimeUnit.SECONDS.toMillis(60L);
    public final ConcurrentHashMap<EndpointID, Long> recentP2PConnections = new ConcurrentHashMap<>();

    private final CopyOnWriteArrayList<SendEmailListener> sendEmailListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ProcessWebHookListener> processWebHookListeners = new CopyOnWriteArrayList<>();

    private ConcurrentHashMap<FlowID, Flow> flowTable;
    private ConcurrentHashMap<EndpointID, Set<FlowID>> endpointIDToFlowIDs;
    public AtomicLong maxEventQueueDepth = new AtomicLong();

    private Transporter() {
        Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
        myEndpointID = myEndpoint.getEndpointID();
        myEndpointType = myEndpoint.getEndpointType();
        iAmAReplicator = EndpointType.replicator.equals(myEndpointType);
        iAmAnMCP = EndpointType.mcp.equals(myEndpointType);
        iAmAHuman = EndpointType.human.equals(myEndpointType);
        iAmAHumanOrThing = iAmAHuman || EndpointType.thing.equals(myEndpointType);
        iAmADirectory = EndpointType.directory.equals(myEndpointType);
        if (iAmAnMCP || iAmAReplicator || iAmADirectory) {
            numberOfHostStacks = Math.max(Runtime.getRuntime().availableProcessors() / 16, 2);
        } else {
            numberOfHostStacks = 1;
        }
        if (iAmAnMCP) {
            fibGroupDispatchers = new FibGroupDispatcher[Math.min(100, numberOfHostStacks)];
        } else {
            fibGroupDispatchers = new FibGroupDispatcher[Math.max(2, Runtime.getRuntime().availableProcessors() / 4)];
        }
        createEventLoopGroups();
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
        MAX_PEER_TO_PEER_TOKENS = Math.max(Runtime.getRuntime().availableProcessors() * 2, 4);
        peerToPeerTokens = MAX_PEER_TO_PEER_TOKENS;
        init();
    }

    private void assignFibGroupDispatcher(Endpoint counterParty, boolean existingRelationship) {
        EndpointID counterPartyID = counterParty.getEndpointID();
        FibGroupDispatcher assignedFibGroupDispatcher = fibGroupDispatcherMap.computeIfAbsent(counterPartyID, k -> {
            FibGroupDispatcher fibGroupDispatcher;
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

    private void createEventLoopGroups() {
        int clientServerThreads = Math.max(fibGroupDispatchers.length / 2, 2);
        if (Utils.isLinux() && Epoll.isAvailable()) {
            if (serverWorkerEventLoopGroup == null) {
                serverWorkerEventLoopGroup = new EpollEventLoopGroup(clientServerThreads);
            }
            if (clientWorkerEventLoopGroup == null) {
                clientWorkerEventLoopGroup = new EpollEventLoopGroup(clientServerThreads);
            }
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

    private long getTotalAssigned(FibGroupDispatcher fibGroupDispatcher) {
        AtomicLong count = new AtomicLong();
        fibGroupDispatcherMap.values().forEach(dispatcher -> {
            if (dispatcher.equals(fibGroupDispatcher)) {
                count.incrementAndGet();
            }
        });
        return count.get();
    }

    public void createDiagnosticReport() {
        try (FileWriter fileWriter = new FileWriter("DiagnosticReport-" + MiviVia.getSystemCurrentTimeMillis() + ".log")) {

            fileWriter.write("transactions = " + transactions.size() + "\n");
            if (iAmAReplicator) {
                fileWriter.write("total flows = " + flowTable.size() + "\n");
                fileWriter.write("============== MCP ===============\n");
                try {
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

}
