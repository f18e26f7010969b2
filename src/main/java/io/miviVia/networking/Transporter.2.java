package io.miviVia.networking;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.miviVia.MiviVia;
import io.miviVia.common.RecommendedReplicator;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.json.JSONException;
import io.miviVia.json.JSONObject;
import io.miviVia.salutation.SalutationManager;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Transporter implements EndpointChangeListener {
    private static final Logger LOG = Logger.getLogger(Transporter.class.getSimpleName());

    //  runtime
    private boolean keepRunning;
    private boolean zeroizerMode = false;

    private final Map<EndpointID, FibEntry> fib = new ConcurrentHashMap<>();

    //  fib group dispatchers
    private final ConcurrentMap<EndpointID, FibGroupDispatcher> fibGroupDispatcherMap = new ConcurrentHashMap<>();

    //  mcp mutex
    private static final Object MCP_LOCK = new Object();

    //  packet queues
    private final BlockingQueue<PacketContainer> classifierPacketQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<PacketContainer> replyPacketQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<PacketContainer> payloadFragmentPacketQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<PacketContainer> generalPurposePacketQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<PacketContainer> synchronizerPacketQueue = new LinkedBlockingQueue<>();

    //  tag switch packets
    private final BlockingQueue<PacketContainer> tagSwitchQueue = new LinkedBlockingQueue<>();

    //  listeners
    private final CopyOnWriteArrayList<EndpointConnectionChangeListener> connectionListeners = new CopyOnWriteArrayList<>();

    //  assistance listener
    private CopyOnWriteArrayList<AssistanceChangeListener> assistanceListeners;
    private final BlockingQueue<EventContainer> endpointChangeEventQueue = new LinkedBlockingQueue<>();

    //  transactions
    final ConcurrentMap<TransactionID, Transaction> transactions = new ConcurrentHashMap<>();

    //  the replicator this endpoint is attached to, null until discovered
    private transient Endpoint myReplicator;

    private final boolean iAmAReplicator;
    private final boolean iAmAHumanOrThing;

    //  true once a miviVia server has bound successfully
    private boolean miviViaServerIsRunning;

    private NavigatorPolicy navigatorPolicy = NavigatorPolicy.offLine;

    //  payload assemblers by assembler id
    private final ConcurrentMap<AssemblerID, PayloadAssembler> payloadAssemblers = new ConcurrentHashMap<>();

    public enum ServerHandlerType {
        miviVia, salutation
    }

    //  discovery
    private final AtomicBoolean coreDiscovered = new AtomicBoolean();

    //  debugging
    public AtomicLong maxEventQueueDepth = new AtomicLong();

    //  -------------------------------------   sender  -------------------------------------

    private void startTouchService() {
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

    void scheduleDelay(EndpointID counterPartyID, long delay) {
        getExecutorService().schedule(() -> {
            routeFibEntryEvent(FibEntryEvent.timeout(counterPartyID));
        }, delay, TimeUnit.MILLISECONDS);
    }

    //  -------------------------------------   event dispatcher   -------------------------------------

    private void startEventDispatcher() {
        LOG.log(Level.FINE, "Starting event dispatcher");
        new Thread(() -> {
            while (keepRunning) {
                try {
                    final EventContainer eventContainer = endpointChangeEventQueue.take();
                    LOG.log(Level.FINER, "endpointChangeEventQueue-> processing event {0}", eventContainer);
                    switch (eventContainer.eventType) {
                        case createFibEntry: {
                            fib.computeIfAbsent(eventContainer.endpoint.getEndpointID(), k -> new FibEntry(eventContainer.endpoint));
                            assignFibGroupDispatcher(eventContainer.endpoint, false);
                            break;
                        }
                        case purgeFibEntry: {
                            EndpointID counterPartyID = eventContainer.originID;
                            FibEntry fibEntry = eventContainer.fibEntry;
                            if (counterPartyID != null && fibEntry != null) {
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
                        case shutdown: {
                            LOG.log(Level.FINE, "Event dispatcher shut down");
                            break;
                        }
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
                    if (keepRunning) {
                        LOG.log(Level.SEVERE, "Fault in event dispatcher", ex);
                    }
                }
            }
        }, "Event dispatcher").start();
    }

    public void queueEndpointChangeEvent(EventContainer eventContainer) {
        endpointChangeEventQueue.offer(eventContainer);
        long depth = endpointChangeEventQueue.size();
        if (depth > maxEventQueueDepth.get()) {
            maxEventQueueDepth.set(depth);
        }
    }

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

    private ScheduledFuture replicatorDiscoveryFuture;
    private ScheduledFuture mcpDiscoveryFuture;

    private void stopReplicatorDiscovery() {
        if (replicatorDiscoveryFuture != null) {
            replicatorDiscoveryFuture.cancel(false);
            replicatorDiscoveryFuture = null;
        }
    }

    public boolean isReplicatorDiscovery() {
        return replicatorDiscoveryFuture != null;
    }

    public void startReplicatorDiscovery() {
        synchronized (REPLICATOR_LOCK) {
            //  No Replicator discovery unless we have good connectivity
            if (replicatorDiscoveryFuture == null && !NavigatorPolicy.offLine.equals(navigatorPolicy) && !NavigatorPolicy.mandatoryUpdateRequired.equals(navigatorPolicy) && !zeroizerMode && keepRunning && iAmAHumanOrThing) {
                doReplicatorDiscovery();
            }
        }
    }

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
                            if (message.startsWith("{")) {
                                try {
                                    RecommendedReplicator recommendedReplicator = RecommendedReplicator.fromJSON(new JSONObject(message));
                                    if (coreDiscovered.compareAndSet(false, true)) {

                                        //  Check for mandatory required update
                                        if (MiviVia.getAPIVersion() < recommendedReplicator.getMinimumAPIVersion(MiviVia.getSoftwareDistribution())) {
                                            LOG.log(Level.WARNING, "Mandatory update required, current api {0}, required {1}, softwareDistribution {2}", new Object[]{MiviVia.getAPIVersion(), recommendedReplicator.getMinimumAPIVersion(MiviVia.getSoftwareDistribution()), MiviVia.getSoftwareDistribution().name()});
                                            Navigator.getInstance().setNavigatorPolicy(NavigatorPolicy.mandatoryUpdateRequired);
                                            MiviVia.mandatorySoftwareUpdateRequired();
                                        } else {
                                            LOG.log(Level.FINER, "Got signet from {0}, Starting salutations with replicator", coreAddress);
                                            stopReplicatorDiscovery();
                                            //  hand the core's public key to the security manager
                                            io.miviVia.security.SecurityManager.getInstance().setCoreEncodedPublicKey(recommendedReplicator.coreSignet.getFederationID(), recommendedReplicator.coreSignet.getEncodedPublicKey());
                                            SalutationManager.getInstance().requestRelationship(Collections.singletonList(recommendedReplicator.signet), true, false, null);
                                        }
                                    }
                                } catch (JSONException ex) {
                                    LOG.log(Level.FINEST, "JSON error trying to discover replicator", ex);
                                } finally {
                                    ctx.channel().close();
                                    LOG.log(Level.FINER, "Replicator Discovery client done at {0}", coreAddress);
                                }
                            } else {
                                ctx.channel().close();
                                LOG.log(Level.WARNING, "Got bad JSON object from core during discovery [{0}]", message);
                            }
                        }
                    });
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

    private void startMCPDiscovery() {
        synchronized (MCP_LOCK) {
            //  No MCP discovery unless we have good connectivity
            if (mcpDiscoveryFuture == null && !NavigatorPolicy.offLine.equals(navigatorPolicy) && iAmAReplicator && keepRunning) {
                doMCPDiscovery();
            }
        }
    }
}
