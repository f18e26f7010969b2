/*
 * Checks that notifications keep their fields through their own JSON and through a payload that
 * carries them, and that unrecognized values from a newer node fall back to unknown. Each factory,
 * such as postAdded, vortexRequestingIntroductions or sentinelRejectedConnection, fills a
 * different set of fields. fromJSON must leave the fields a factory didn't set as null.
 */
package io.miviVia.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.miviVia.TestNode;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.Payload;
import io.miviVia.vortex.agents.Reason;

import java.util.List;

import org.junit.jupiter.api.Test;

class NotificationJSONTest {

	@Test
	void aNotificationSurvivesItsJSONAndThePayloadThatCarriesIt() throws Exception {
		TestNode.start();
		final ConversationID communityID = new ConversationID(new FederationID());
		final ConversationID postID = new ConversationID(new FederationID());
		final Notification added = Notification.postAdded(communityID, postID, "news", 1234L);
		final Notification readAdded = Notification.fromJSON(new JSONObject(added.toString()));
		assertEquals(Notification.NotificationType.postAdded, readAdded.notificationType);
		assertEquals(communityID, readAdded.communityID);
		assertEquals(postID, readAdded.postID);
		assertEquals("news", readAdded.title);
		assertEquals(1234L, readAdded.whenCreated);
		assertEquals(added.whenNotificationCreated, readAdded.whenNotificationCreated);
		// postAdded sets no reason and no federation list, so both must read back as null rather
		// than empty.
		assertNull(readAdded.reason);
		assertNull(readAdded.federationIDs);

		final ConversationID conversationID = new ConversationID(new FederationID());
		final List<FederationID> federationIDs = List.of(new FederationID(), new FederationID());
		final Notification introductions = Notification.vortexRequestingIntroductions(conversationID, federationIDs, Reason.lackOfKnowledge);
		// The notification is wrapped by putNotification, written as compact JSON and parsed back
		// as a payload, so it is read through the payload's own parsing.
		final Payload payload = Payload.fromJSON(new JSONObject(Payload.putNotification(introductions).toJSON().toString(0)));
		final Notification carried = payload.getNotification();
		assertEquals(Notification.NotificationType.vortexRequestingIntroductions, carried.notificationType);
		assertEquals(conversationID, carried.conversationID);
		assertEquals(federationIDs, carried.federationIDs);
		assertEquals(Reason.lackOfKnowledge, carried.reason);

		final EndpointID endpointID = new EndpointID();
		final Notification rejected = Notification.fromJSON(new JSONObject(Notification.sentinelRejectedConnection(endpointID, Reason.outcast).toString()));
		assertEquals(endpointID, rejected.endpointID);
		assertEquals(Reason.outcast, rejected.reason);
		final FederationID federationID = new FederationID();
		assertEquals(federationID, Notification.fromJSON(new JSONObject(Notification.vortexAcceptConnection(federationID, Reason.unknown).toString())).federationID);
		// vortexFederating takes only a reason, and the check is that its JSON has no key k at
		// all.
		assertFalse(new JSONObject(Notification.vortexFederating(Reason.unknown).toString()).containsKey("k"));
	}

	@Test
	void aNotificationFromANewerNodeReadsWhatItDoesNotKnowAsUnknown() {
		// This test parses plain JSON without starting a node.
		final Notification read = Notification.fromJSON(new JSONObject("{\"a\":\"somethingNew\",\"g\":5,\"h\":\"aNewReason\"}"));
		// The type name and reason name here match no known constant, so both fall back to
		// unknown, while the number still reads as the creation time of 5.
		assertEquals(Notification.NotificationType.unknown, read.notificationType);
		assertEquals(Reason.unknown, read.reason);
		assertEquals(5L, read.whenNotificationCreated);
	}
}
