/*
 * Checks that payloads survive being written as one line of JSON text and read back:
 * conversations, messages, bundles, replicated payloads, star tags and sealed vaults. Each test
 * starts a node, builds payloads through Payload's factory methods and passes them through travel.
 * travel serializes the payload, parses it, and compares the JSON structure, the command and the
 * priority. The vault test is different: it seals payload text for this node's alias and checks
 * that the sealed JSON hides the text but opens to an equal payload.
 */
package io.miviVia.networking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.MiviVia;
import io.miviVia.TestNode;
import io.miviVia.content.HyperContent;
import io.miviVia.conversation.Conversation;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;
import io.miviVia.message.Message;
import io.miviVia.security.SecurityManager;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagID;
import io.miviVia.tag.TagTarget;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PayloadTest {

	/** A payload as it travels: one line of text, read back with nothing of what was written lost. */
	static Payload travel(Payload payload) {
		final String text = payload.toString();
		// A newline anywhere in the serialized form fails here, even one inside a nested payload
		// or a title.
		assertFalse(text.contains("\n"));
		final Payload read = Payload.fromJSON(new JSONObject(text));
		// org.json's similar compares both texts as JSON structures, so key order may differ but
		// every key and value must come back; on failure the message shows both forms.
		assertTrue(new org.json.JSONObject(text).similar(new org.json.JSONObject(read.toString())), () -> text + "\n" + read);
		assertEquals(payload.getCommand(), read.getCommand());
		assertEquals(payload.getPayloadPriority(), read.getPayloadPriority());
		return read;
	}

	@Test
	void conversationsAndMessagesTravelWhole() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final Conversation conversation = miviVia.createConversation("payload travel", null);
		final Message message = miviVia.createMessage(conversation.getConversationID(), new HyperContent("packed and unpacked"));

		// The getters run on the parsed copy that travel returns, not on the original object.
		final Conversation readConversation = travel(Payload.putConversation(conversation)).getConversation();
		assertEquals(conversation.getConversationID(), readConversation.getConversationID());
		assertEquals("payload travel", readConversation.getTitle());

		final Message readMessage = travel(Payload.putMessage(message)).getMessage();
		assertEquals(message.getMessageID(), readMessage.getMessageID());
		assertEquals("packed and unpacked", readMessage.extractTextFromMessage());
	}

	@Test
	void bundledAndReplicatedPayloadsCarryTheirPayloadsWhole() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final EndpointID myID = miviVia.getMyEndpointID();
		final Conversation conversation = miviVia.createConversation("bundled caf\u00e9", null);
		// The three payloads have different commands, and the title has a non-ASCII character, so
		// the bundle must carry mixed content intact.
		final List<Payload> payloads = List.of(Payload.putConversation(conversation), Payload.ping(myID, myID, "pong"), Payload.noop());

		// The long given to payloadBundle comes back from getLongValue, and the inner list must
		// equal the original in order.
		final Payload bundle = travel(Payload.payloadBundle(payloads, 1234L));
		assertEquals(1234L, bundle.getLongValue());
		assertEquals(payloads, bundle.getPayloads());

		final List<EndpointID> destinationIDs = List.of(new EndpointID(), new EndpointID());
		final Payload replicate = travel(Payload.replicatePayload(destinationIDs, payloads.get(0)));
		assertEquals(destinationIDs, replicate.getEndpointIDs());
		assertEquals(payloads.get(0), replicate.getPayloadValue());
		// The title is checked as well, which shows the nested conversation is really parsed and
		// not only compared.
		assertEquals("bundled caf\u00e9", replicate.getPayloadValue().getConversation().getTitle());
	}

	@Test
	void aStarTagKeepsItsSignatureOnTheWay() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final FederationID myFederationID = miviVia.getMyEndpoint().getFederationID();
		final FederationID holderID = new FederationID();
		// The star tag is built for holderID, yet the test expects its owner to read back as this
		// node's federation.
		final Tag tag = Tag.starTag(TagID.fromString(UUID.randomUUID().toString()), "gold", holderID, Map.of("level", "1"));

		final Payload read = travel(Payload.addTag(holderID, tag, 42L));
		assertEquals(TagTarget.federation, read.getTagTarget());
		assertEquals(holderID, read.getFederationID());
		assertEquals(42L, read.getLongValue());
		final Tag readTag = read.getTag();
		assertEquals("gold", readTag.tagName);
		assertEquals(myFederationID, readTag.ownerID);
		assertEquals(Map.of("level", "1"), readTag.attributes);
		// The tag is validated against holderID after the trip, so its signature must still match
		// what was signed.
		assertTrue(miviVia.isStarTagValid(readTag, holderID));
	}

	@Test
	void aVaultSealsAPayloadThatOnlyThisNodeOpens() throws Exception {
		final EndpointID myID = TestNode.start().getMyEndpointID();
		final Payload payload = Payload.ping(myID, myID, "sealed");
		// The payload text is sealed for the alias SecurityManager currently holds.
		final PayloadVault vault = new PayloadVault().setPayload(SecurityManager.getInstance().getAlias(), payload.toString());
		final String text = vault.toJSON().toString(0);
		// Neither the plain word nor its Base64 form may appear, which rules out sealed output
		// that is merely encoded.
		assertFalse(text.contains("sealed") || text.contains(Base64.getEncoder().encodeToString("sealed".getBytes())));
		assertEquals(payload, PayloadVault.fromJSON(new JSONObject(text)).getPayload());
	}
}
