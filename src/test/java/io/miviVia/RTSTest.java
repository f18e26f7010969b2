/*
 * Tests that a node in a real-time session follows another participant's control messages. A
 * ConversationChangeListener collects every message ID it is told about. This lets the test wait
 * until the peer's control message has been taken in before replacing it. The peer must appear
 * among the participants after an active control from it, and drop out once that same message's
 * content is replaced by a park control.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.content.HyperContent;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationChangeListener;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.RTSControl;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.message.Message;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.message.MessageType;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

class RTSTest {

	/**
	 * Stamps the given endpoint on a control made by RTSControl.active or park and returns it, so
	 * it fits inside a HyperContent constructor call.
	 */
	private static RTSControl controlOf(RTSControl control, EndpointID endpointID) {
		control.endpointID = endpointID;
		return control;
	}

	@Test
	void followsTheControlUpdatesOfAnotherParticipant() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = miviVia.createConversation("real time", null).getConversationID();
		assertTrue(miviVia.startRTS(conversationID));
		// told after the session, which is told first
		final Set<MessageID> added = ConcurrentHashMap.newKeySet();
		final ConversationChangeListener listener = new ConversationChangeListener() {
			public void conversationChanged(Conversation conversation, ChangeType changeType, ChangeTarget changeTarget, List<MessageID> messageIDs) {
				added.addAll(messageIDs);
			}
			public void conversationDeleted(Conversation conversation, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {}
			public void conversationOutcasted(ConversationID id, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {}
		};
		miviVia.addConversationChangeListener(listener);
		try {
			// the peer's control message arrives, then the peer parks by updating it
			final EndpointID peer = new EndpointID();
			// The control is wrapped as rtsControl message content in the session's conversation
			// and claims to come from peer.
			final MessageID control = MessageFactory.createMessage(conversationID, new HyperContent(controlOf(RTSControl.active(), peer)), MessageType.rtsControl, false, null).getMessageID();
			assertTrue(TestNode.eventually(() -> added.contains(control) && miviVia.getParticipants(conversationID).contains(peer)));
			// Replacing the content of the same message ID with a park control, stamped one
			// millisecond past now so it is newer, must remove the peer.
			MessageFactory.handlePutHyperContent(control, new HyperContent(controlOf(RTSControl.park(), peer)), System.currentTimeMillis() + 1, false);
			assertTrue(TestNode.eventually(() -> !miviVia.getParticipants(conversationID).contains(peer)));
		} finally {
			// The listener is removed and the session left even when an assertion fails.
			miviVia.removeConversationChangeListener(listener);
			miviVia.leaveRTS(conversationID);
		}
	}
}
