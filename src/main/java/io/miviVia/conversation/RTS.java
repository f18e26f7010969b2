/*
 * Runs one real-time session tied to a conversation, driven by one worker thread that takes
 * RTSEventContainer items off a blocking queue and handles them according to currentState. Callers
 * construct it, call begin to register as conversation, message and endpoint listener and start
 * the thread, then feed it through queueEvent. The listener callbacks also only queue events,
 * except that they update messageIDToControl directly. Outgoing controls are written to
 * controlMessageID and data to dataMessageID through MessageFactory, and changes are saved with
 * ConversationFactory.saveRTS. A leave event tears it all down.
 */
package io.miviVia.conversation;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.content.BodyPart;
import io.miviVia.content.HyperContent;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.message.Message;
import io.miviVia.message.MessageChangeListener;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class RTS implements ConversationChangeListener, MessageChangeListener, EndpointChangeListener {
	
	private static final Logger LOG = Logger.getLogger(RTS.class.getSimpleName());

	/**
	 * Single-letter JSON keys shared by toJSON and fromJSON; they must stay in step with each
	 * other and with any JSON already stored.
	 */
	private static final String CONVERSATION_ID = "a";
	private static final String CONTROL_MESSAGE_ID = "b";
	private static final String DATA_MESSAGE_ID = "c";
	private static final String STATE = "d";
	private static final String PARTICIPANTS = "e";
	private static final String MESSAGE_ID_TO_CONTROL = "f";
	
	public final ConversationID conversationID;
	public final MessageID controlMessageID;
	public final MessageID dataMessageID;
	
	/**
	 * Remote endpoints in the session; copy-on-write lets toJSON iterate while the worker thread
	 * adds or removes entries, and addIfAbsent keeps them unique.
	 */
	public final CopyOnWriteArrayList<EndpointID> participants = new CopyOnWriteArrayList<>();
	
	/**
	 * Starts active; read and written by the worker thread and toJSON, and overwritten by fromJSON
	 * when the stored name is a valid RTSState.
	 */
	public RTSState currentState = RTSState.active;
	
	/**
	 * LinkedBlockingQueue with default capacity, so put does not block in practice and listener
	 * callbacks return at once.
	 */
	private final BlockingQueue<RTSEventContainer> eventQueue = new LinkedBlockingQueue<>();
	/**
	 * Cleared by shutdown; the worker loop checks it before each take, so the thread exits after
	 * the event that triggered leave.
	 */
	private boolean keepRunning = true;
	
	/**
	 * Local endpoint; controls carrying it are ignored so this node does not react to its own
	 * commands.
	 */
	private static final EndpointID MY_ENDPOINT_ID = EndpointFactory.getMyEndpointID();
	
	/**
	 * Latest control per remote control message, filled by processControlMessage from listener
	 * threads; decides whether an update or delete concerns this session and finds an endpoint's
	 * entry when that endpoint is deleted.
	 */
	private final ConcurrentMap<MessageID, RTSControl> messageIDToControl = new ConcurrentHashMap<>();

	/**
	 * All three IDs are required; a null in any of them throws MiviViaException.
	 */
	public RTS(ConversationID conversationID, MessageID controlMessageID, MessageID dataMessageID) {
		if(conversationID == null || controlMessageID == null || dataMessageID == null) {
			throw new MiviViaException("Invalid parameter in RTS control");
		}
		this.conversationID = conversationID;
		this.controlMessageID = controlMessageID;
		this.dataMessageID = dataMessageID;
	}
	
	/**
	 * Writes the IDs, the state name, participants as strings and the control map keyed by message
	 * ID string; fromJSON reverses this.
	 */
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		result.put(CONVERSATION_ID, conversationID.toJSON());
		result.put(CONTROL_MESSAGE_ID, controlMessageID.toJSON());
		result.put(DATA_MESSAGE_ID, dataMessageID.toJSON());
		result.put(STATE, currentState.name());
		JSONArray array = new JSONArray();
		participants.forEach(endpointID -> array.put(endpointID.toString()));
		result.put(PARTICIPANTS, array);
		JSONObject map = new JSONObject();
		messageIDToControl.forEach((mid, control) -> map.put(mid.toString(), control.toJSON()));
		result.put(MESSAGE_ID_TO_CONTROL, map);
		return result;
	}
	
	/**
	 * Rebuilds an RTS without starting it, so begin must still be called. A state value that is
	 * not an RTSState name is swallowed and leaves active, e.g. "paused" yields active.
	 */
	public static RTS fromJSON(JSONObject json) {
		ConversationID cid = ConversationID.fromJSON(json.getJSONObject(CONVERSATION_ID));
		MessageID controlMID = MessageID.fromJSON(json.getJSONObject(CONTROL_MESSAGE_ID));
		MessageID dataMID = MessageID.fromJSON(json.getJSONObject(DATA_MESSAGE_ID));
		RTS result = new RTS(cid, controlMID, dataMID);
		try {
			result.currentState = RTSState.valueOf(json.getString(STATE));
		} catch(Exception e) {
			//  default to active
		}
		JSONArray array = json.getJSONArray(PARTICIPANTS);
		for(int i = 0 ; i < array.length() ; i++) {
			result.participants.add(EndpointID.fromString(array.getString(i)));
		}
		JSONObject map = json.getJSONObject(MESSAGE_ID_TO_CONTROL);
		map.keySet().forEach(key -> result.messageIDToControl.put(MessageID.fromString(key), RTSControl.fromJSON(map.getJSONObject(key))));
		return result;
	}
	
	/**
	 * Appends to the tail; any exception, such as interruption, is swallowed and the event is
	 * lost.
	 */
	public void queueEvent(RTSEventContainer container) {
		try {
			eventQueue.put(container);
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Logs the transition, updates currentState, then saves so the stored state matches; runs on
	 * the worker thread.
	 */
	private void changeState(RTSEvent event, RTSState nextState) {
		LOG.log(Level.FINER, "RTS changed from state [{0}] to [{1}], event [{2}]", new Object[]{currentState, nextState, event});
		currentState = nextState;
		ConversationFactory.saveRTS(conversationID);
	}
	
	private void unexpectedEvent(RTSEventContainer container) {
		LOG.log(Level.WARNING, "Unexpected event [{0}] in state [{1}]", new Object[]{container.event, currentState});
	}
	
	/**
	 * Registers all three listeners before the first save and the thread start; each call starts a
	 * new worker thread named after the conversation.
	 */
	public void begin() {
		EndpointFactory.addEndpointChangeListener(this);
		ConversationFactory.addChangeListener(this);
		MessageFactory.addChangeListener(this, null);
		ConversationFactory.saveRTS(conversationID);
		
		new Thread(() -> {
			while(keepRunning) {
				try {
					// Blocks until an event arrives.
					RTSEventContainer container = eventQueue.take();
					// The marker queued by shutdown is skipped, and the loop then re-checks
					// keepRunning.
					if(RTSEvent.shutdown.equals(container.event)) {
						continue;
					}
					// Active handles every event except shutdown; park logs park, reject and
					// sendData as unexpected; reject accepts only auxiliary data, participant
					// changes and leave, so nothing leaves reject except leave.
					switch(currentState) {
						case active:
							switch(container.event) {
								case auxiliaryData -> {
									// Auxiliary data travels in a control tagged with the current
									// state's command, here active.
									HyperContent hyperContent = new HyperContent(new BodyPart(RTSControl.withAuxiliaryData(RTSControlCommand.active, container.data)));
									MessageFactory.handlePutHyperContent(controlMessageID, hyperContent, MiviVia.getSystemCurrentTimeMillis(), true);
								}
								case park -> {
									// The state is changed and saved before the park control is
									// sent.
									changeState(container.event, RTSState.park);
									HyperContent hyperContent = new HyperContent(new BodyPart(RTSControl.park()));
									MessageFactory.handlePutHyperContent(controlMessageID, hyperContent, MiviVia.getSystemCurrentTimeMillis(), true);
								}
								case reject -> {
									// Only the local state changes; no control message is sent.
									changeState(container.event, RTSState.reject);
								}
								case sendData -> {
									// The payload goes to the data message through MessageFactory,
									// which receives this RTS.
									MessageFactory.updateRTSData(this, container.data, MiviVia.getSystemCurrentTimeMillis());
								}
								case addParticipant -> {
									// addIfAbsent returns false for a duplicate, so nothing is
									// saved when the endpoint is already listed.
									if(participants.addIfAbsent(container.endpointID)) {
										ConversationFactory.saveRTS(conversationID);
									}
								}
								case removeParticipant -> {
									if(participants.remove(container.endpointID)) {
										ConversationFactory.saveRTS(conversationID);
									}
								}
								case leave -> shutdown();
								// Resume while already active re-sends an active control without a
								// state change, then saves.
								case resume -> {
									HyperContent hyperContent = new HyperContent(new BodyPart(RTSControl.active()));
									MessageFactory.handlePutHyperContent(controlMessageID, hyperContent, MiviVia.getSystemCurrentTimeMillis(), true);
									ConversationFactory.saveRTS(conversationID);
								}
								default -> unexpectedEvent(container);
							}
							break;
						case park:
							switch(container.event) {
								case auxiliaryData -> {
									HyperContent hyperContent = new HyperContent(new BodyPart(RTSControl.withAuxiliaryData(RTSControlCommand.park, container.data)));
									MessageFactory.handlePutHyperContent(controlMessageID, hyperContent, MiviVia.getSystemCurrentTimeMillis(), true);
								}
								case addParticipant -> {
									if(participants.addIfAbsent(container.endpointID)) {
										ConversationFactory.saveRTS(conversationID);
									}
								}
								case removeParticipant -> {
									if(participants.remove(container.endpointID)) {
										ConversationFactory.saveRTS(conversationID);
									}
								}
								case leave -> shutdown();
								case resume -> {
									// Back to active, then announce it with an active control.
									changeState(container.event, RTSState.active);
									HyperContent hyperContent = new HyperContent(new BodyPart(RTSControl.active()));
									MessageFactory.handlePutHyperContent(controlMessageID, hyperContent, MiviVia.getSystemCurrentTimeMillis(), true);
								}
								default -> unexpectedEvent(container);
							}
							break;
						case reject:
							switch(container.event) {
								case auxiliaryData -> {
									HyperContent hyperContent = new HyperContent(new BodyPart(RTSControl.withAuxiliaryData(RTSControlCommand.reject, container.data)));
									MessageFactory.handlePutHyperContent(controlMessageID, hyperContent, MiviVia.getSystemCurrentTimeMillis(), true);
								}
								case addParticipant -> {
									if(participants.addIfAbsent(container.endpointID)) {
										ConversationFactory.saveRTS(conversationID);
									}
								}
								case removeParticipant -> {
									if(participants.remove(container.endpointID)) {
										ConversationFactory.saveRTS(conversationID);
									}
								}
								case leave -> shutdown();
								default -> unexpectedEvent(container);
							}
							break;
					}
				} catch(Exception e) {
					
				}
			}
			// Reached once shutdown has cleared keepRunning.
			LOG.log(Level.FINE, "RTS Event Thread Exited {0}", conversationID);
		}, "RTS - " + conversationID).start();
	}
	
	/**
	 * Runs once, guarded by keepRunning: drops pending events, queues the shutdown marker,
	 * unregisters all three listeners, purges the saved session and deletes the control and data
	 * messages from the conversation. It is called only from the worker thread on leave, so
	 * clearing the queue discards anything queued behind leave.
	 */
	private void shutdown() {
		if(keepRunning) {
			keepRunning = false;
			eventQueue.clear();
			queueEvent(RTSEventContainer.shutdown());
			EndpointFactory.removeEndpointChangeListener(this);
			ConversationFactory.removeChangeListener(this);
			MessageFactory.removeChangeListener(this, null);
			ConversationFactory.purgeRTS(conversationID);
			ArrayList<MessageID> messageIDs = new ArrayList<>();
			messageIDs.add(controlMessageID);
			messageIDs.add(dataMessageID);
			ConversationFactory.deleteMessagesFromConversation(conversationID, messageIDs, MiviVia.getSystemCurrentTimeMillis());
		}
	}
	
	@Override
	public String toString() {
		return toJSON().toString(0);
	}

	@Override
	public void conversationChanged(Conversation conversation, ChangeType changeType, ChangeTarget changeTarget, List<MessageID> messageIDs) {
		// Reacts only to messages added to this session's conversation; each one that is an RTS
		// control and can be fetched is processed.
		if(ChangeType.add.equals(changeType) && ChangeTarget.message.equals(changeTarget) && conversationID.equals(conversation.getConversationID())) {
			messageIDs.forEach(messageID -> {
				Message message = MessageFactory.getMessage(messageID);
				if(message != null && message.isRTSControl()) {
					processControlMessage(message);
				}
			});
		}
	}
	
	/**
	 * Records a remote control and turns its command into a participant event: active adds, park
	 * removes, any other command only saves the updated map. For example a park control from
	 * endpoint X queues removeParticipant(X). Controls from this endpoint are not recorded.
	 */
	private void processControlMessage(Message message) {
		RTSControl control = message.extractRTSControl();
		if(control != null && !control.endpointID.equals(MY_ENDPOINT_ID)) {
			messageIDToControl.put(message.getMessageID(), control);
			switch(control.rtsControlCommand) {
				case active -> queueEvent(RTSEventContainer.addParticipant(control.endpointID));
				case park -> queueEvent(RTSEventContainer.removeParticipant(control.endpointID));
				default -> ConversationFactory.saveRTS(conversationID);
			}
		}
	}

	@Override
	public void conversationDeleted(Conversation conversation, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {
		// Deleting this whole conversation ends the session through a queued leave.
		if(ChangeTarget.conversation.equals(changeTarget) && conversationID.equals(conversation.getConversationID())) {
			queueEvent(RTSEventContainer.leave());
		}
	}

	@Override
	public void conversationOutcasted(ConversationID conversationID, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {
		// Outcasting this conversation ends the session the same way as deletion.
		if(ChangeTarget.conversation.equals(changeTarget) && this.conversationID.equals(conversationID)) {
			queueEvent(RTSEventContainer.leave());
		}
	}

	@Override
	public void messageChanged(Message message, ChangeType changeType, ChangeTarget changeTarget) {
		// An added control is processed only if this conversation references it; an updated one
		// only if it is already in messageIDToControl.
		if(message.isRTSControl()) {
			switch(changeType) {
				case add -> {
					Conversation conversation = ConversationFactory.getConversation(conversationID);
					if(conversation != null && conversation.referencesMessage(message.getMessageID())) {
						processControlMessage(message);
					}
				}
				case update -> {
					if(messageIDToControl.containsKey(message.getMessageID())) {
						processControlMessage(message);
					}
				}
			}
		}
	}

	@Override
	public void messageDeleted(Message message, MessageID messageID, ChangeTarget changeTarget) {
		// Removing a recorded remote control removes its sender from participants; unrecorded
		// messages are ignored.
		if(message != null && message.isRTSControl()) {
			RTSControl control = message.extractRTSControl();
			if(control != null && !control.endpointID.equals(MY_ENDPOINT_ID)) {
				if(messageIDToControl.remove(message.getMessageID()) != null) {
					queueEvent(RTSEventContainer.removeParticipant(control.endpointID));
				}
			}
		}
	}

	/**
	 * Endpoint changes do not affect the session.
	 */
	@Override
	public void endpointChanged(Endpoint endpoint, ChangeType changeType, ChangeTarget changeTarget) {
		
	}

	@Override
	public void endpointDeleted(Endpoint endpoint, ChangeTarget changeTarget) {
		// When a participant's endpoint is deleted, the first recorded control from that endpoint
		// is dropped and its removal is queued, even if no control was found.
		if(ChangeTarget.endpoint.equals(changeTarget)) {
			EndpointID endpointID = endpoint.getEndpointID();
			if(participants.contains(endpointID)) {
				MessageID messageID = null;
				for(MessageID key : messageIDToControl.keySet()) {
					RTSControl control = messageIDToControl.get(key);
					if(control.endpointID.equals(endpointID)) {
						messageID = key;
						break;
					}
				}
				if(messageID != null) {
					messageIDToControl.remove(messageID);
				}
				queueEvent(RTSEventContainer.removeParticipant(endpointID));
			}
		}
	}

}
