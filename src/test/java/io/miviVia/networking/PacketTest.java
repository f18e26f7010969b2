/*
 * Checks Packet as it travels: packets written back to back are read as separate line frames, and
 * a signed packet opens once, intact, with the same fields. A second read of the same packet and a
 * tampered packet both yield no payload. Only relationship requests may use unsigned salutation
 * packets. A large payload is cut by Transporter's private splitter and its fragments are
 * reassembled by PayloadAssembler in reverse order.
 */
package io.miviVia.networking;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.TestNode;
import io.miviVia.conversation.Conversation;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONObject;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.util.CharsetUtil;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PacketTest {

	/** The frames that the receiving pipeline of Transporter.createServer/createClient reads from what a session wrote. */
	private static List<String> framesOf(String written) {
		// The frame decoder caps a line at MAXIMUM_PAYLOAD_LENGTH, so a packet longer than that
		// would not be read as a frame.
		final EmbeddedChannel channel = new EmbeddedChannel(new LineBasedFrameDecoder(Constants.MAXIMUM_PAYLOAD_LENGTH), new StringDecoder(CharsetUtil.UTF_8));
		// The text goes in as UTF-8 bytes. StringDecoder turns each frame back into a String
		// without its line end.
		channel.writeInbound(Unpooled.copiedBuffer(written, CharsetUtil.UTF_8));
		final List<String> frames = new ArrayList<>();
		// readInbound returns null once no frames are left.
		for (String frame = channel.readInbound(); frame != null; frame = channel.readInbound())
			frames.add(frame);
		// Closes the channel and releases any buffers still held.
		channel.finishAndReleaseAll();
		return frames;
	}

	@Test
	void signedPacketsAreFramedOneALineAndOpenOnlyOnceAndOnlyIntact() throws Exception {
		TestNode.start();
		final Signet signet = EndpointFactory.getMyEndpoint().getSignet();
		final EndpointID myID = signet.getEndpointID();
		// One text holds a line break, which must not split the frame. The other exceeds 300,000
		// characters and ends in a two-byte UTF-8 character, so it is both large and multibyte.
		for (String text : List.of("two\nlines", "x".repeat(300_000) + "\u00e9")) {
			final Payload payload = Payload.ping(myID, myID, text);
			final FlowID flowID = new FlowID();
			final UUID uuid = UUID.randomUUID();
			final Packet packet = new Packet(myID, myID, flowID, signet, payload.toString());
			packet.setContentTrackingUUID(uuid);

			// a session writes packet.toString() as it is, packet after packet
			final List<String> frames = framesOf(packet.toString() + packet.toString());
			// Two frames from two packets written back to back show that each packet arrives as a
			// single line, with the text's line break kept inside it.
			assertEquals(2, frames.size());
			final Packet read = Packet.fromJSON(new JSONObject(frames.get(0)));
			// Only the long text is required to be compressed; the short one is not checked.
			assertTrue(text.length() < 1000 || read.isPayloadCompressed());
			assertEquals(myID, read.getSourceID());
			assertEquals(myID, read.getDestinationID());
			assertEquals(flowID, read.getFlowID());
			assertEquals(uuid, read.getContentTrackingUUID());
			assertEquals(signet.getAlias(), read.getAlias());
			assertFalse(read.isSalutation());
			// The signature check passes on the intact packet.
			assertTrue(read.isOriginValid());

			final PayloadContainer container = read.getPayloadContainer();
			assertNotNull(container);
			assertEquals(payload, container.payload);
			assertEquals(text, container.payload.getStringValue());
			// the same packet again is a replay: its temporal key was used
			assertNull(Packet.fromJSON(new JSONObject(frames.get(1))).getPayloadContainer());
		}

		final Packet tampered = Packet.fromJSON(new JSONObject(new Packet(myID, myID, signet, Payload.noop().toString()).toString()));
		// Flipping the lowest bit of the first encrypted byte fails the signature check, and no
		// payload is opened.
		tampered.encryptedPayload[0] ^= 1;
		assertFalse(tampered.isOriginValid());
		assertNull(tampered.getPayloadContainer());
	}

	@Test
	void onlyRelationshipRequestsTravelInUnsignedSalutationPackets() throws Exception {
		TestNode.start();
		final Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
		final EndpointID myID = myEndpoint.getEndpointID();
		final Payload request = Payload.requestRelationship(myEndpoint, false, null);

		// A packet built with no destination is read back as a salutation that is still
		// origin-valid.
		final Packet read = Packet.fromJSON(new JSONObject(framesOf(new Packet(myID, myEndpoint.getSignet(), request).toString()).get(0)));
		assertTrue(read.isSalutation());
		assertTrue(read.isOriginValid());
		final PayloadContainer container = read.getPayloadContainer();
		assertEquals(Payload.Command.requestRelationship, container.payload.getCommand());
		assertEquals(request.getTransactionID(), container.payload.getTransactionID());
		assertEquals(myID, container.payload.getEndpoint().getEndpointID());

		// A noop payload in the salutation constructor throws, since only relationship requests
		// are accepted there.
		assertThrows(MiviViaException.class, () -> new Packet(myID, myEndpoint.getSignet(), Payload.noop()));
	}

	@Test
	void fragmentsOfALargePayloadReassembleWhateverTheirOrderAndCharacters() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final EndpointID myID = miviVia.getMyEndpointID();
		// The title mixes two- and three-byte UTF-8 characters, so fragment cuts made by byte
		// count can fall inside a character. That is why the check below compares bytes rather
		// than strings.
		final Conversation conversation = miviVia.createConversation("fragmented caf\u00e9 \u2615 " + "\u00e9".repeat(1000), null);
		// 2500 copies of the conversation push the payload text past FRAGMENTATION_THRESHOLD.
		final Payload payload = Payload.getConversationsReply(Collections.nCopies(2500, conversation), new TransactionID());
		final String payloadString = payload.toString();
		assertTrue(payloadString.length() > Constants.FRAGMENTATION_THRESHOLD);

		// cut as Transporter.send cuts it: every byte in one fragment, none over the fragment size
		final Method split = Transporter.class.getDeclaredMethod("splitPayloadIntoFragments", String.class);
		split.setAccessible(true);
		final byte[][] fragments = (byte[][]) split.invoke(Transporter.getInstance(), payloadString);
		assertTrue(fragments.length > 1 && Arrays.stream(fragments).allMatch(fragment -> fragment.length <= Constants.FRAGMENT_SIZE));
		final ByteArrayOutputStream whole = new ByteArrayOutputStream();
		for (byte[] fragment : fragments)
			whole.write(fragment);
		// The fragments joined in order are byte for byte the payload's UTF-8 encoding.
		assertArrayEquals(payloadString.getBytes(StandardCharsets.UTF_8), whole.toByteArray());

		// one assembler, the payload's transaction, each fragment's place in the whole
		final AssemblerID assemblerID = new AssemblerID();
		final List<Payload> received = new ArrayList<>();
		int start = 0;
		for (int i = 0; i < fragments.length; i++) {
			// Each fragment carries the assembler, the total byte count, the fragment count, its
			// index and its starting byte offset, which start accumulates from the fragments
			// before it.
			final FragmentInformation fragmentInformation = new FragmentInformation(assemblerID, whole.size(), fragments.length, i, start);
			final Payload fragment = Payload.payloadFragment(payload.getTransactionID(), fragmentInformation, fragments[i]);
			if (i == 0)    // a fragment's packet, at the fragment size, still fits in one frame
				assertEquals(1, framesOf(new Packet(myID, myID, EndpointFactory.getMyEndpoint().getSignet(), fragment.toString()).toString()).size());
			// Inserting at index 0 reverses the list, so the last fragment comes first.
			received.add(0, Payload.fromJSON(new JSONObject(fragment.toString())));    // they arrive last first
			start += fragments[i].length;
		}

		final Payload first = received.get(0);
		assertEquals(Payload.Command.payloadFragment, first.getCommand());
		// The first payload received is the last fragment. Its start is the total length minus its
		// own length, which is the final value of start minus that fragment's length.
		assertEquals(new FragmentInformation(assemblerID, whole.size(), fragments.length, fragments.length - 1, start - fragments[fragments.length - 1].length), first.getFragmentInformation());
		// The assembler is built from whichever fragment arrives first, here the last one.
		final PayloadAssembler assembler = new PayloadAssembler(first.getTransactionID(), first.getFragmentInformation());
		for (Payload fragment : received)
			assertEquals(fragment == received.get(received.size() - 1), assembler.addFragment(fragment.getFragmentInformation(), fragment.getStringByteArray()));

		final PayloadContainer assembled = assembler.getPayloadContainer();
		// The reassembled text equals the original, so multibyte characters split across fragments
		// come back whole.
		assertEquals(payloadString, assembled.payloadString);
		assertEquals(2500, assembled.payload.getConversations().size());
		// The title of the last of the 2500 conversations survives the split and reassembly.
		assertEquals(conversation.getTitle(), assembled.payload.getConversations().get(2499).getTitle());
	}
}
