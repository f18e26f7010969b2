package io.miviVia.networking;
import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.common.RemoteCommandResult;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MediaMarker;
import io.miviVia.message.Message;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.notification.Notification;
import io.miviVia.salutation.SalutationManager;
import io.miviVia.subscription.SubscriptionManager;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagTarget;
import io.miviVia.vortex.agents.ConnectionAgent;
import io.miviVia.vortex.agents.ConversationAgent;
import io.miviVia.vortex.agents.Reason;
import io.miviVia.vortex.lookupService.LookupService;
import io.miviVia.vortex.lookupService.Projection;
import io.miviVia.vortex.lookupService.ProjectionScope;
import io.miviVia.vortex.sentinel.SentinelGTSManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Transporter implements EndpointChangeListener {
    
    private static final Logger LOG = Logger.getLogger(Transporter.class.getSimpleName());
    private boolean zeroizerMode = false;
    // forwarding entries keyed by endpoint
    final private Map<EndpointID, FibEntry> fib = new ConcurrentHashMap<>();
    // outstanding transactions
    final ConcurrentMap<TransactionID, Transaction> transactions = new ConcurrentHashMap<>();
    
    // what type of endpoint am I?
    private final boolean iAmAReplicator;    // is this endpoint a replicator?
    private final boolean iAmAnMCP;          // is this endpoint running the Core (MCP)?
    private final boolean iAmAHumanOrThing;  // is this endpoint a human or a thing?
    private final boolean iAmAHuman;         // is this endpoint a human?

    // the ID used to identify this endpoint on the Vortex
    private final EndpointID myEndpointID;
    private final CopyOnWriteArrayList<ProcessWebHookListener> processWebHookListeners = new CopyOnWriteArrayList<>();
    private ConcurrentHashMap<FlowID, Flow> flowTable;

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

                case gtsInputs: {
                    FibEntry fibEntry = getFibEntry(sourceID);
                    if (fibEntry != null) {
                        SentinelGTSManager.getInstance().handleRecordGTSs(fibEntry.getNetworkStatistics().getRemoteInetAddress(), payload.getWriteTokenToGTSInputs());
                    } else {
                        LOG.log(Level.WARNING, "Received GTSInput from unknown sourceID {0}", sourceID);
                    }
                    
                    break;
                }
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

                case replicatePayload: {
                    if (iAmAReplicator) {
                        Payload payloadToReplicate = payload.getPayloadValue();
                        List<EndpointID> endpointIDs = payload.getEndpointIDs();
                        LOG.log(Level.FINE, "Replicating [{0}] to {1} endpoints", new Object[]{payloadToReplicate.getCommand(), endpointIDs.size()});
                        send(endpointIDs, payloadToReplicate);
                    }
                }
                break;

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

                case putEndpoint: {
                    if (zeroizerMode) {
                        return;
                    }
                    EndpointFactory.handlePutEndpoint(payload.getEndpoint());
                }
                break;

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

                case requestRelationship: {
                    SalutationManager.getInstance().handleRequestRelationshipTagSwitch(payload.getEndpoint(), payload.getFederationID(), payload.getStringValue(), payload.getConversationID(), payload.getTransactionID(), flowID);
                }

                break;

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

                case reFederate: {
                    if (iAmAHuman) {
                        LOG.log(Level.WARNING, "Start re-federation of this endpoint");
                        ConnectionAgent.getInstance().reFederate(payload.getReason());
                    }
                }
                break;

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
                
                case consumeTokens:
                    if (iAmAReplicator) {
                        if(sendToMCP(payload, payloadContainer.payloadString)){
                            LOG.log(Level.FINER, "Forwarding consumeTokens to MCP");
                        }
                    } else if (iAmAnMCP) {
                        SubscriptionManager.getInstance().handleConsumeTokens(payload.getFederationID(), payload.getTokens());
                    }
                    break;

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

                default:
                    LOG.log(Level.WARNING, "Unknown command [{0}] received from [{1}] on the generalPurposeQueue", new Object[]{new JSONObject(payloadContainer.payloadString).getString("h"),sourceID});
                    break;
            }
        }
    }
}
