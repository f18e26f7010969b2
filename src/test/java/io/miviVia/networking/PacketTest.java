package io.miviVia.networking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.MiviViaException;
import io.miviVia.TestNode;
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

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PacketTest {

	/** The frames that the receiving pipeline of Transporter.createServer/createClient reads from what a session wrote. */
	private static List<String> framesOf(String written) {
		final EmbeddedChannel channel = new EmbeddedChannel(new LineBasedFrameDecoder(Constants.MAXIMUM_PAYLOAD_LENGTH), new StringDecoder(CharsetUtil.UTF_8));
		channel.writeInbound(Unpooled.copiedBuffer(written, CharsetUtil.UTF_8));
		final List<String> frames = new ArrayList<>();
		for (String frame = channel.readInbound(); frame != null; frame = channel.readInbound())
			frames.add(frame);
		channel.finishAndReleaseAll();
		return frames;
	}

	@Test
	void signedPacketsAreFramedOneALineAndOpenOnlyOnceAndOnlyIntact() throws Exception {
		TestNode.start();
		final Signet signet = EndpointFactory.getMyEndpoint().getSignet();
		final EndpointID myID = signet.getEndpointID();
		for (String text : List.of("two\nlines", "x".repeat(300_000) + "\u00e9")) {
			final Payload payload = Payload.ping(myID, myID, text);
			final FlowID flowID = new FlowID();
			final UUID uuid = UUID.randomUUID();
			final Packet packet = new Packet(myID, myID, flowID, signet, payload.toString());
			packet.setContentTrackingUUID(uuid);

			// a session writes packet.toString() as it is, packet after packet
			final List<String> frames = framesOf(packet.toString() + packet.toString());
			assertEquals(2, frames.size());
			final Packet read = Packet.fromJSON(new JSONObject(frames.get(0)));
			assertTrue(text.length() < 1000 || read.isPayloadCompressed());
			assertEquals(myID, read.getSourceID());
			assertEquals(myID, read.getDestinationID());
			assertEquals(flowID, read.getFlowID());
			assertEquals(uuid, read.getContentTrackingUUID());
			assertEquals(signet.getAlias(), read.getAlias());
			assertFalse(read.isSalutation());
			assertTrue(read.isOriginValid());

			final PayloadContainer container = read.getPayloadContainer();
			assertNotNull(container);
			assertEquals(payload, container.payload);
			assertEquals(text, container.payload.getStringValue());
			// the same packet again is a replay: its temporal key was used
			assertNull(Packet.fromJSON(new JSONObject(frames.get(1))).getPayloadContainer());
		}

		final Packet tampered = Packet.fromJSON(new JSONObject(new Packet(myID, myID, signet, Payload.noop().toString()).toString()));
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

		final Packet read = Packet.fromJSON(new JSONObject(framesOf(new Packet(myID, myEndpoint.getSignet(), request).toString()).get(0)));
		assertTrue(read.isSalutation());
		assertTrue(read.isOriginValid());
		final PayloadContainer container = read.getPayloadContainer();
		assertEquals(Payload.Command.requestRelationship, container.payload.getCommand());
		assertEquals(request.getTransactionID(), container.payload.getTransactionID());
		assertEquals(myID, container.payload.getEndpoint().getEndpointID());

		assertThrows(MiviViaException.class, () -> new Packet(myID, myEndpoint.getSignet(), Payload.noop()));
	}

	@Test
	void fragmentsOfALargePayloadReassembleWhateverTheirOrder() throws Exception {
		TestNode.start();
		final EndpointID myID = EndpointFactory.getMyEndpointID();
		final Payload payload = Payload.ping(myID, myID, "fragment " + "y".repeat(300_000));
		final String payloadString = payload.toString();
		final byte[] bytes = payloadString.getBytes(StandardCharsets.UTF_8);
		final int[] starts = {0, 100_000, 250_000, bytes.length};

		// as Transporter.send cuts it: one assembler, the payload's transaction, each fragment's place in the whole
		final AssemblerID assemblerID = new AssemblerID();
		final List<Payload> received = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			final FragmentInformation fragmentInformation = new FragmentInformation(assemblerID, payloadString.length(), 3, i, starts[i]);
			final Payload fragment = Payload.payloadFragment(payload.getTransactionID(), fragmentInformation, Arrays.copyOfRange(bytes, starts[i], starts[i + 1]));
			received.add(Payload.fromJSON(new JSONObject(fragment.toString())));
		}

		final Payload first = received.get(2);
		assertEquals(Payload.Command.payloadFragment, first.getCommand());
		assertEquals(payload.getTransactionID(), first.getTransactionID());
		assertEquals(new FragmentInformation(assemblerID, payloadString.length(), 3, 2, starts[2]), first.getFragmentInformation());
		final PayloadAssembler assembler = new PayloadAssembler(first.getTransactionID(), first.getFragmentInformation());
		assertFalse(assembler.addFragment(first.getFragmentInformation(), first.getStringByteArray()));
		assertFalse(assembler.addFragment(received.get(0).getFragmentInformation(), received.get(0).getStringByteArray()));
		assertTrue(assembler.addFragment(received.get(1).getFragmentInformation(), received.get(1).getStringByteArray()));

		final PayloadContainer assembled = assembler.getPayloadContainer();
		assertEquals(payloadString, assembled.payloadString);
		assertEquals(payload, assembled.payload);
	}
}
