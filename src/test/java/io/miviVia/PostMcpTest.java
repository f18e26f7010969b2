/*
 * Tests how a node in the MCP role tracks posts within communities. These tests run only when the
 * system property test.role is mcp. Each test starts a node with TestNode.start and connects
 * remote owners through McpNodes. Conversations are then fed to ConversationFactory as if those
 * owners had sent them. The first test follows the per-community post tallies through a local
 * move, a remote move, a later title-only edit and outcasting. The second checks that a newer copy
 * of a community keeps a tally counted before it arrived, and the third that a post whose file
 * origin is off line waits in a Publisher.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.content.BodyPart;
import io.miviVia.content.ChunkContainer;
import io.miviVia.content.FileType;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.content.RootChunkID;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.ConversationType;
import io.miviVia.conversation.Publisher;
import io.miviVia.conversation.PostSummary;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageID;
import io.miviVia.subscription.CurrencyType;
import io.miviVia.subscription.SubscriptionManager;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;

/** The MCP keeps the posts of every community: their tallies, their summaries, and the publishers that pull their files. */
@EnabledIfSystemProperty(named = "test.role", matches = "mcp")
class PostMcpTest {

	/**
	 * A local post is moved between two local communities, then a remote owner's post is replayed
	 * as rewritten JSON with rising lastChanged values, and finally both posts are outcast.
	 */
	@Test
	void keepsTheTalliesOfPostsAndOutcastsPosts() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID first = miviVia.createCommunity("first", new HyperContent("about"), true, false).getConversationID();
		final ConversationID second = miviVia.createCommunity("second", new HyperContent("about"), true, false).getConversationID();
		final ConversationID mine = miviVia.createPost("mine", first, new HyperContent("body"), true, false, false, null, null).getConversationID();
		// Creating the post gives first a tally of 1; after the move first drops to 0 and second
		// rises to 1.
		assertEquals(1, miviVia.getConversation(first).getTotalPosts());
		miviVia.movePostToCommunity(mine, second);
		assertEquals(0, miviVia.getConversation(first).getTotalPosts());
		assertEquals(1, miviVia.getConversation(second).getTotalPosts());

		// The owner gets a bitcoin address before connecting, which is why the post summary read
		// later must list exactly bitcoin among the currencies accepted.
		final Endpoint owner = McpNodes.thing(UUID.randomUUID() + "@example.org");
		owner.currencyTypeToAddressMap.put(CurrencyType.bitcoin, "wallet");
		McpNodes.connect(new EndpointID(), owner);
		final Conversation theirs = new Conversation(owner, "theirs", second, null, ConversationType.post, null);
		ConversationFactory.handlePutConversation(theirs, owner.getEndpointID());    // their post arrives
		// second now counts the local post and the remote one, 2 in all.
		assertEquals(2, miviVia.getConversation(second).getTotalPosts());
		// their owner moves it to the first community: the tallies follow its new copy, and not a copy that is only modified
		final JSONObject moved = theirs.toJSON().put("s", first.toJSON()).put("e", theirs.getLastChanged() + 1);    // parentConversationID, lastChanged
		// With lastChanged one higher this copy is newer, so the count moves: second goes from 2
		// to 1 and first from 0 to 1.
		ConversationFactory.handlePutConversation(Conversation.fromJSON(moved), owner.getEndpointID());
		assertEquals(1, miviVia.getConversation(first).getTotalPosts());
		assertEquals(1, miviVia.getConversation(second).getTotalPosts());
		// Only the title (m) changes here and lastChanged rises again; the post stays in first, so
		// both tallies stay at 1.
		ConversationFactory.handlePutConversation(Conversation.fromJSON(moved.put("m", "retitled").put("e", theirs.getLastChanged() + 2)), owner.getEndpointID());
		assertEquals(1, miviVia.getConversation(first).getTotalPosts());
		assertEquals(1, miviVia.getConversation(second).getTotalPosts());
		final PostSummary summary = miviVia.getPostSummary(theirs.getConversationID());
		assertEquals(Set.of(CurrencyType.bitcoin), summary.currenciesAccepted);
		assertNotNull(summary.fieldValue);

		// Outcasting by summary drops the remote post and marks its ID outcast; it sat in first,
		// so second keeps the local post's 1.
		miviVia.outcastPostSummary(summary);
		assertNull(miviVia.getConversation(theirs.getConversationID()));
		assertTrue(ConversationFactory.isOutcast(theirs.getConversationID()));
		assertEquals(1, miviVia.getConversation(second).getTotalPosts());
		// The overload taking a ConversationID outcasts the local post, taking second from 1 to 0.
		miviVia.outcastPostSummary(mine);
		assertEquals(0, miviVia.getConversation(second).getTotalPosts());
	}

	/**
	 * A community arrives with a past lastChanged and a post in it is counted. A newer copy of the
	 * community with a new title then arrives, and the community must show the new title together
	 * with the tally of 1.
	 */
	@Test
	void takesAnOwnersChangeToACommunityAndKeepsItsTally() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final Endpoint owner = McpNodes.connect(new EndpointID(), UUID.randomUUID() + "@example.org");
		// Going back 60 000 ms lets the rename copy at before + 1 be newer than the first copy
		// while both stay behind the current time.
		final long before = MiviVia.getSystemCurrentTimeMillis() - 60_000;
		final JSONObject community = new Conversation(owner, "Climbing", null, null, ConversationType.community, null).toJSON().put("e", before);    // lastChanged
		// The ID comes from the JSON, so every copy parsed from it shares the same ID.
		final ConversationID communityID = Conversation.fromJSON(community).getConversationID();
		ConversationFactory.handlePutConversation(Conversation.fromJSON(community), owner.getEndpointID());
		ConversationFactory.handlePutConversation(new Conversation(owner, "route", communityID, null, ConversationType.post, null), owner.getEndpointID());    // counted now
		// the owner renamed it before the MCP counted the post: its copy, without the tally, comes later
		ConversationFactory.handlePutConversation(Conversation.fromJSON(community.put("m", "Climbing club").put("e", before + 1)), owner.getEndpointID());
		assertEquals("Climbing club", miviVia.getConversation(communityID).getTitle());
		assertEquals(1, miviVia.getConversation(communityID).getTotalPosts());
	}

	/**
	 * A post whose body holds a root chunk originating at a disconnected endpoint is accepted, but
	 * it waits in a Publisher instead of being stored.
	 */
	@Test
	void aPostWhoseFilesAreAtAnOriginOffLineWaitsInAPublisher() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID community = miviVia.createCommunity("files", null, true, false).getConversationID();
		final EndpointID replicatorID = new EndpointID();
		final Endpoint owner = McpNodes.connect(replicatorID, UUID.randomUUID() + "@example.org");
		// The owner is disconnected from its replicator before the post arrives, so its files
		// cannot be pulled.
		SubscriptionManager.getInstance().handleEndpointDisconnected(replicatorID, owner.getEndpointID());    // the origin is off line
		// The root chunk names the owner as origin and has one chunk container at index 0, keyed
		// by a message ID in the owner's federation.
		final RootChunk rootChunk = new RootChunk(new RootChunkID());
		rootChunk.originID = owner.getEndpointID();
		rootChunk.fileName = "photo.jpg";
		rootChunk.fileType = FileType.jpeg;
		rootChunk.fileSize = 2500;
		rootChunk.chunkContainers.add(new ChunkContainer(new MessageID(owner.getFederationID()), 0));
		final HyperContent hyperContent = new HyperContent(List.of(new BodyPart("with a file"), new BodyPart(rootChunk)));
		final Conversation post = new Conversation(owner, "a file", community, null, ConversationType.post, null, hyperContent);
		// The transaction reports success even though the post is held back.
		assertTrue(ConversationFactory.handlePutConversationAsATransaction(post, new EndpointID(), owner.getEndpointID()));
		// The publisher is matched by conversation ID; orElseThrow fails the test if no publisher
		// holds the post.
		final Publisher publisher = miviVia.getPublishers().stream()
				.filter(candidate -> candidate.conversation.getConversationID().equals(post.getConversationID())).findFirst().orElseThrow();
		// The publisher must be waiting on exactly this one root chunk.
		assertEquals(List.of(rootChunk), publisher.rootChunksToTransfer);
		// the post is published when its files are here
		assertFalse(ConversationFactory.isConversation(post.getConversationID()));
	}
}
