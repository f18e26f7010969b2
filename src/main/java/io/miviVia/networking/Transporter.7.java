package io.miviVia.networking;
import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.subscription.EndpointInformation;
import io.miviVia.subscription.SubscriptionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

final public class Transporter implements EndpointChangeListener {

    private static final Logger LOG = Logger.getLogger(Transporter.class.getSimpleName());
    private boolean zeroizerMode = false;

    private final Map<EndpointID, FibEntry> fib = new ConcurrentHashMap<>();
    private static final Object MCP_LOCK = new Object();

    final ConcurrentMap<TransactionID,Transaction> transactions = new ConcurrentHashMap<>();
    private transient Endpoint myReplicator;
    private transient Endpoint myMCP;

    private final boolean iAmAReplicator;
    private final boolean iAmAnMCP;
    private final boolean iAmAHumanOrThing;
    private final ConcurrentMap<TransactionID,Transaction> staleTransactions = new ConcurrentHashMap<>();
    private static final Object TX_LOCK = new Object();

    private final AtomicLong lastReplicatorFileNumber = new AtomicLong();
    private ConcurrentHashMap<FlowID, Flow> flowTable;

    private final Object REPLICATOR_LOCK = new Object();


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

    public ConcurrentHashMap<FlowID, Flow> getFlowTable() {
        return flowTable;
    }

    public void startZeroizerMode() {
        zeroizerMode = true;
        fib.keySet().forEach(counterPartyID -> routeFibEntryEvent(FibEntryEvent.zeroize(counterPartyID)));
        nakAllTransactions();
    }

    public int getTotalFibEntries() {
        return fib.size();
    }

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

            if (iAmAReplicator) {
                LOG.log(Level.WARNING, "Write the replicator request code!!!");
                transaction.nak();
                return false;
            }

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

    public String getReplicatorQueueVirtualPath(String fileName) {
        return getReplicatorQueueVirtualDirectory()+ File.separator+fileName;
    }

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

}
