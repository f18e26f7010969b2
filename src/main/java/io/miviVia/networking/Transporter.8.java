package io.miviVia.networking;
import io.netty.channel.EventLoopGroup;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.salutation.SalutationManager;
import io.miviVia.subscription.EndpointInformation;
import io.miviVia.subscription.SubscriptionManager;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Transporter implements EndpointChangeListener
{
    private static final Logger LOG = Logger.getLogger(Transporter.class.getSimpleName());

    private boolean keepRunning;
    private final Map<EndpointID, FibEntry>fib = new ConcurrentHashMap<>();
    private final FibGroupDispatcher[] fibGroupDispatchers;
    private final ConcurrentMap<EndpointID, FibGroupDispatcher> fibGroupDispatcherMap = new ConcurrentHashMap<>();
    private final BlockingQueue<PacketContainer> classifierPacketQueue = new LinkedBlockingQueue<>();
    private final CopyOnWriteArrayList<EndpointConnectionChangeListener> connectionListeners = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<AssistanceChangeListener> assistanceListeners;
    private final BlockingQueue<EventContainer> endpointChangeEventQueue = new LinkedBlockingQueue<>();
    final ConcurrentMap<TransactionID, Transaction> transactions = new ConcurrentHashMap<>();
    private transient Endpoint myReplicator;
    private final boolean iAmAReplicator;
    private final boolean iAmAnMCP;
    private final boolean iAmAHumanOrThing;
    private final EndpointID myEndpointID;
    private boolean miviViaServerIsRunning;
    private EventLoopGroup serverWorkerEventLoopGroup;
    private EventLoopGroup clientWorkerEventLoopGroup;
    private EventLoopGroup bossEventLoopGroup;
    private final ScheduledExecutorService sharedExecutorService = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors(), new ThreadFactoryWithNamePrefix("Transporter"));
    private final ConcurrentMap<TransactionID, Transaction> staleTransactions = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<SendEmailListener> sendEmailListeners = new CopyOnWriteArrayList<>();
    private ConcurrentHashMap<FlowID, Flow>flowTable;
    private ConcurrentHashMap<EndpointID, Set<FlowID>>endpointIDToFlowIDs;

    public boolean sendViaTagSwitch(Packet packetToTagSwitch, MiviViaSession miviViaSession)
    {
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
        final long backlog = fibEntry.getTotalBytesInBacklog();
        final long roundTripPayloadLength = (3_000_000 + backlog) * 8;
        return Constants.TUNNEL_MINIMUM_TIME + TimeUnit.SECONDS.toMillis(roundTripPayloadLength/1_000_000);
    }

    public void ping(EndpointID destinationID, ReplyHandler replyHandler, long timeToWait, String message) {
        sendRequest(destinationID, Payload.ping(EndpointFactory.getMyEndpointID(), destinationID, message), timeToWait, replyHandler);
    }

    static int[] calculateFragmentSizes(final int payloadLength) {
        final int savePayloadLength = 2_700_000;
        final int numberOfFragments = payloadLength / savePayloadLength + 1;
        final int[] result = new int[numberOfFragments];
        final int remainder = payloadLength % numberOfFragments;
        final int normalPayloadSize = payloadLength / numberOfFragments;

        if(remainder != 0) {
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

    private byte[][] splitPayloadIntoFragments(final String payloadString) {
         if(iAmAHumanOrThing) {
             try {
                 final int payloadLength = payloadString.length();

                 if(payloadLength <= 3_000_000) {
                     return null;
                 }

                 final int[] fragmentSizes = calculateFragmentSizes(payloadLength);
                 final int totalFragments = fragmentSizes.length;
                 final byte[][] result = new byte[totalFragments][];
                 LOG.log(Level.FINE, "Split payload into {0} fragments with lengths {1}", new Object[]{totalFragments, Arrays.toString(fragmentSizes)});
                 final byte[] source = payloadString.getBytes();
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

    public void sendNOOP(FederationID federationID) {
        sendToFederation(federationID, Payload.noop());
    }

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

    public void send(Collection<EndpointID> destinationIDs, Payload payload) {
        try {
            String payloadString = payload.toString();
            final byte[][] fragments = splitPayloadIntoFragments(payloadString);

            if(fragments != null) {
                final AssemblerID assemblerID = new AssemblerID();
                final TransactionID transactionID = payload.getTransactionID();
                final long totalSize = payloadString.length();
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

    public boolean send(EndpointID destinationID, Payload payload) {
        try {
            return send(destinationID, payload, payload.toString());
        } catch (OutOfMemoryError ex) {
            LOG.log(Level.WARNING, "Unable to send message because I'm out of memory");
            System.gc();
        }

        return false;
    }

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

    public boolean send(EndpointID destinationID, Payload payload, String payloadString) {
        if (destinationID != null) {
            final FibEntry fibEntry = fib.get(destinationID);

            if (fibEntry != null) {
                if (!Payload.Command.payloadFragment.equals(payload.getCommand())) {
                    final byte[][] fragments = splitPayloadIntoFragments(payloadString);

                    if (fragments != null) {
                        final AssemblerID assemblerID = new AssemblerID();
                        final TransactionID transactionID = payload.getTransactionID();
                        final long totalSize = payloadString.length();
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

    public synchronized void shutdown() {
        LOG.log(Level.FINE, "Shutdown Transporter");
        connectionListeners.clear();
        EndpointFactory.removeEndpointChangeListener(this);
        keepRunning = false;
        endpointChangeEventQueue.clear();
        endpointChangeEventQueue.offer(EventContainer.shutdown());
        classifierPacketQueue.clear();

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

        if(iAmAReplicator && (ChangeTarget.signet.equals(changeTarget) || ChangeTarget.endpoint.equals(changeTarget)) && counterParty.isHumanOrThing() && isConnected(counterPartyID)) {
            final Payload payload = Payload.endpointConnected(counterParty);
            sendToMCP(payload, payload.toString());
        }
    }

    @Override
    public void endpointDeleted(final Endpoint deletedEndpoint, final ChangeTarget changeTarget) {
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
