package io.miviVia.networking;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.miviVia.MiviVia;
import io.miviVia.content.EmailDescriptor;
import io.miviVia.content.WebHookDescriptor;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONException;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.Payload.Command;
import io.miviVia.salutation.SalutationManager;
import io.miviVia.subscription.SubscriptionManager;
import io.miviVia.subscription.TokenType;
import io.miviVia.utils.AtomicDouble;
import io.miviVia.vortex.agents.AutonomicSynchronizer;
import io.miviVia.vortex.agents.DatabaseState;
import io.miviVia.vortex.lookupService.LookupService;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINER;
import static java.util.logging.Level.FINEST;
import static java.util.logging.Level.SEVERE;
import static java.util.logging.Level.WARNING;

public final class Transporter implements EndpointChangeListener {

    private final static Logger LOG = Logger.getLogger(Transporter.class.getSimpleName());

    private boolean keepRunning;

    private final Map<EndpointID, FibEntry> fib = new ConcurrentHashMap<>();

    private final static Object MCP_LOCK = new Object();

    final ConcurrentMap<TransactionID, Transaction> transactions = new ConcurrentHashMap<>();

    private transient Endpoint myReplicator;
    private transient Endpoint myMCP;
    private final boolean iAmAReplicator;
    private final boolean iAmAnMCP;
    private final boolean iAmAHumanOrThing;
    private final EndpointID myEndpointID;

    private NavigatorPolicy navigatorPolicy = NavigatorPolicy.offLine;

    private final ConcurrentMap<AssemblerID, PayloadAssembler> payloadAssemblers = new ConcurrentHashMap<>();
    private final ConcurrentMap<TransactionID, Transaction> staleTransactions = new ConcurrentHashMap<>();
    private final AtomicBoolean coreDiscovered = new AtomicBoolean();
    private ScheduledFuture mcpDiscoveryFuture;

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

    private final CopyOnWriteArrayList<SendEmailListener> sendEmailListeners = new CopyOnWriteArrayList<>();

    public void addSendEmailListener(SendEmailListener listener) {
        sendEmailListeners.addIfAbsent(listener);
    }

    public void removeSendEmailListener(SendEmailListener listener) {
        sendEmailListeners.remove(listener);
    }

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

    private final CopyOnWriteArrayList<ProcessWebHookListener> processWebHookListeners = new CopyOnWriteArrayList<>();

    public void addProcessWebHookListener(ProcessWebHookListener listener) {
        processWebHookListeners.addIfAbsent(listener);
    }

    public void removeProcessWebHookListener(ProcessWebHookListener listener) {
        processWebHookListeners.remove(listener);
    }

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

    void nakAllTransactions() {
        transactions.forEach((transactionID, transaction) -> {
            transaction.nak();
        });
    }

    private void processReplyPacket(PacketContainer packetContainer) {
        if(!packetContainer.shutdown) {
            EndpointID sourceID = packetContainer.packet.sourceID;
            packetContainer.packet = null;
            PayloadContainer payloadContainer = packetContainer.payloadContainer;
            Payload payload = payloadContainer.payload;
            Command command = payload.getCommand();
            LOG.log(FINEST, "Processing command -> {0}", command);
            switch (command) {
                case lookupResults:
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
                    destinationID = payload.getEndpointID();
                    if (EndpointFactory.getMyEndpointID().equals(destinationID)) {
                        processTransactionReply(payload);
                    } else {
                        // send to destination endpointID
                        send(destinationID, payload, payloadContainer.payloadString);
                    }
                    break;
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
                        payloadAssemblers.remove(assemblerID);
                        // queue the reassembled payload back to the host stack
                        PayloadContainer assembledPayloadContainer = payloadAssembler.getPayloadContainer();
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

}
