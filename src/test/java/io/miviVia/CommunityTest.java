/*
 * Tests communities and posts on a test node. It covers creating them, moving posts and
 * sub-communities between communities, and changing titles and reply features. It also checks who
 * may post or modify, joining other people's conversations, and attaching files to a post. To
 * stand in for someone else's conversations, several tests build them with a fresh Endpoint as
 * owner and put them in directly. One test feeds in the MCP's copy of a community through
 * ConversationFactory.handlePutConversation to show which fields the merge takes from it.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.content.BodyPart;
import io.miviVia.content.ChunkCreationListener;
import io.miviVia.content.ContentDescriptor;
import io.miviVia.content.ContentRating;
import io.miviVia.content.FileType;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.content.RootChunkID;
import io.miviVia.content.UpdateFailureReason;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationFeature;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.ConversationType;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.json.JSONObject;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class CommunityTest {

	@Test
	void createsCommunitiesAndPostsAndMovesAPostToAnotherCommunity() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID first = miviVia.createCommunity("first community", new HyperContent("about"), false, false).getConversationID();
		final ConversationID second = miviVia.createCommunity("second community", new HyperContent("about"), true, false).getConversationID();
		assertEquals(ConversationType.community, miviVia.getConversation(first).getConversationType());
		assertTrue(miviVia.isPostAllowed(first));

		// The asserts in the next test show that the first two booleans after the content are
		// "replies allowed" and "replies frozen".
		final Conversation post = miviVia.createPost("a post", first, new HyperContent("body"), true, false, false, null, null);
		final ConversationID postID = post.getConversationID();
		assertEquals(ConversationType.post, post.getConversationType());
		// Only the post whose parent is this community is returned.
		assertEquals(Set.of(postID), miviVia.getPostIDsByCommunityID(first));
		assertTrue(miviVia.isAllowsReplies(postID));
		assertNotNull(miviVia.getPostSummary(postID));

		// Moving a post changes its parent, and it leaves the old community's post set and joins
		// the new one's.
		miviVia.movePostToCommunity(postID, second);
		assertEquals(second, miviVia.getConversation(postID).getParentConversationID());
		assertTrue(miviVia.getPostIDsByCommunityID(first).isEmpty());
		assertEquals(Set.of(postID), miviVia.getPostIDsByCommunityID(second));

		// This overload takes the parent community first and creates a sub-community under it.
		final ConversationID sub = miviVia.createCommunity(first, "sub community", null, false, false).getConversationID();
		assertEquals(first, miviVia.getConversation(sub).getParentConversationID());
		miviVia.moveSubCommunityToCommunity(sub, second);
		assertEquals(second, miviVia.getConversation(sub).getParentConversationID());
		assertEquals(0, miviVia.getConversation(first).getTotalPosts(), "the MCP keeps the post tallies");
		assertEquals(0, miviVia.getConversation(second).getTotalPosts(), "the MCP keeps the post tallies");

		// the MCP's copy, counted after my last change, brings me its tally and not the title I changed meanwhile
		final JSONObject mcpCopy = miviVia.getConversation(first).toJSON().put("y", 3).put("e", MiviVia.getSystemCurrentTimeMillis() + 60_000);    // totalPosts, lastChanged
		assertTrue(miviVia.modifyCommunity(first, null, "renamed community", null, false, false));
		// A fresh EndpointID stands for the replicator this copy arrived through.
		ConversationFactory.handlePutConversation(Conversation.fromJSON(mcpCopy), new EndpointID());    // through a replicator
		// The merge keeps my local title but takes the post tally from the MCP's copy.
		assertEquals("renamed community", miviVia.getConversation(first).getTitle());
		assertEquals(3, miviVia.getConversation(first).getTotalPosts());
	}

	@Test
	void modifiesOnlyPostsAndKeepsTheirReplyRules() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID communityID = miviVia.createCommunity("community", null, false, false).getConversationID();
		final ConversationID postID = miviVia.createPost("old title", communityID, new HyperContent("body"), true, false, false, null, null).getConversationID();

		// Passing null leaves a field unchanged, so only the title and the reply flags change. The
		// body stays as it was, and "replies allowed" is now false.
		assertTrue(miviVia.modifyPost(postID, null, "new title", false, false, false, null, null, null, null));
		assertEquals("new title", miviVia.getConversation(postID).getTitle());
		assertEquals("body", miviVia.getConversation(postID).getHyperContent().getDescription());
		assertFalse(miviVia.isAllowsReplies(postID));

		// Freezing adds freezeReplies but not noRepliesAllowed, and a frozen post still takes no
		// replies.
		assertTrue(miviVia.modifyPost(postID, null, null, true, true, false, null, null, null, null));
		final List<ConversationFeature> features = miviVia.getConversationFeatures(postID);
		assertTrue(features.contains(ConversationFeature.freezeReplies));
		assertFalse(features.contains(ConversationFeature.noRepliesAllowed));
		assertFalse(miviVia.isAllowsReplies(postID));

		// With replies allowed and the freeze cleared, replies are open again.
		assertTrue(miviVia.modifyPost(postID, null, null, true, false, false, null, null, null, null));
		assertTrue(miviVia.isAllowsReplies(postID));

		// Each modify method checks the conversation type: it returns false on the wrong type and
		// changes nothing, so the community keeps its title.
		assertFalse(miviVia.modifyPost(communityID, null, "not a post", true, false, false, null, null, null, null));
		assertFalse(miviVia.modifyCommunity(postID, null, "not a community", null, true, false));
		assertEquals("community", miviVia.getConversation(communityID).getTitle());
	}

	@Test
	void letsOnlyOwnersModeratorsOrAnyoneCanPostCommunitiesTakePosts() throws Exception {
		final MiviVia miviVia = TestNode.start();
		// The owner is a new Endpoint, not me; the closed community has no features, while the
		// open one has anyoneCanPost.
		final Conversation closed = new Conversation(new Endpoint(), "closed", null, null, ConversationType.community, null);
		final Conversation open = new Conversation(new Endpoint(), "open", null, null, ConversationType.community, List.of(ConversationFeature.anyoneCanPost));
		miviVia.putConversation(closed);
		miviVia.putConversation(open);
		assertFalse(miviVia.isPostAllowed(closed.getConversationID()));
		assertTrue(miviVia.isPostAllowed(open.getConversationID()));
		assertFalse(miviVia.modifyCommunity(closed.getConversationID(), null, "taken over", null, true, false));

		// Giving my federation moderation rights lets it both post in the closed community and
		// modify it.
		miviVia.setModerationRights(closed.getConversationID(), miviVia.getMyFederationID(), true);
		assertTrue(miviVia.isPostAllowed(closed.getConversationID()));
		assertTrue(miviVia.modifyCommunity(closed.getConversationID(), null, "moderated", null, true, false));
		assertEquals("moderated", miviVia.getConversation(closed.getConversationID()).getTitle());
	}

	@Test
	void joinsCommunitiesAndPostsOfOthers() throws Exception {
		final MiviVia miviVia = TestNode.start();
		// The community and the post are built here with a foreign owner and put in directly, as
		// if they had been received.
		final Endpoint owner = new Endpoint();
		final Conversation community = new Conversation(owner, "their community", null, null, ConversationType.community, null);
		final Conversation post = new Conversation(owner, "their post", community.getConversationID(), null, ConversationType.post, null);
		miviVia.putConversation(community);
		miviVia.putConversation(post);
		final ConversationID postID = post.getConversationID();
		// getJoinedPostIDs holds IDs as strings, hence the toString.
		assertFalse(miviVia.getJoinedPostIDs().contains(postID.toString()));
		assertFalse(miviVia.isSubscriber(postID, miviVia.getMyFederationID()));

		// joinCommunity takes the conversation itself, while joinPost takes only its ID.
		miviVia.joinCommunity(community);
		miviVia.joinPost(postID);
		assertTrue(miviVia.isSubscriber(community.getConversationID(), miviVia.getMyFederationID()));
		assertTrue(miviVia.isSubscriber(postID, miviVia.getMyFederationID()));
		assertTrue(miviVia.getJoinedPostIDs().contains(postID.toString()));
		assertTrue(miviVia.getTimeJoined(postID) > 0);
	}

	@Test
	void chunksThePostsFilesKeepingTheirDescriptionAndRating() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID communityID = miviVia.createCommunity("files", null, false, false).getConversationID();
		// A file of 2500 zero bytes, which the progress check below shows fits in a single chunk.
		final ContentDescriptor descriptor = new ContentDescriptor("photo.jpg", FileType.jpeg, new byte[2500]);
		descriptor.contentDescription = "holiday";
		descriptor.fileContentRating = ContentRating.R;
		// Records each listener call in order. A failure or an update failure would add an entry
		// and break the equality check.
		final List<String> progress = new CopyOnWriteArrayList<>();
		final ChunkCreationListener listener = new ChunkCreationListener() {
			public void chunkCreated(String fileName, RootChunkID rootChunkID, long chunkNumber, long ofTotal, long chunkSize) {
				progress.add(fileName + " " + chunkNumber + "/" + ofTotal + " " + chunkSize);
			}
			public void chunkCreationComplete(RootChunkID rootChunkID, long totalChunks) {
				progress.add("complete " + totalChunks);
			}
			public void chunkCreationFailed(RootChunkID rootChunkID) {
				progress.add("failed");
			}
			public void updateFailed(UpdateFailureReason updateFailureReason) {
				progress.add("update failed");
			}
		};

		// The progress list is complete as soon as createPost returns, so the chunking has
		// finished by then.
		final Conversation post = miviVia.createPost("with a file", communityID, new HyperContent("look"), true, false, false, List.of(descriptor), listener);
		// "1/1 2500" means chunk one of one, holding all 2500 bytes.
		assertEquals(List.of("photo.jpg 1/1 2500", "complete 1"), progress);
		// The attached file shows up as a body part with the root-chunk MIME type.
		final BodyPart file = post.getHyperContent().getBodyPartsByMIMEType(BodyPart.MIME_TYPE_ROOT_CHUNK).get(0);
		final RootChunk rootChunk = file.getRootChunk();
		assertEquals(descriptor.rootChunkID, rootChunk.rootChunkID);
		assertEquals(2500, rootChunk.fileSize);
		// The message that holds the chunk is stored on this node.
		assertNotNull(miviVia.getMessage(rootChunk.chunkContainers.get(0).messageID));
		assertEquals("holiday", file.getDescription());
		// The post's overall rating follows the R rating of its file.
		assertEquals(ContentRating.R, miviVia.getOverallConversationContentRating(post.getConversationID()));
		assertTrue(post.getHyperContent().getDescription().contains("look"));

		final ContentDescriptor replacement = new ContentDescriptor("notes.txt", FileType.txt, new byte[10]);
		// Removes the listed root chunk and adds the replacement file, with no chunk listener this
		// time.
		assertTrue(miviVia.modifyPost(post.getConversationID(), null, null, null, null, null, List.of(descriptor.rootChunkID), List.of(replacement), null));
		final List<BodyPart> files = miviVia.getConversation(post.getConversationID()).getHyperContent().getBodyPartsByMIMEType(BodyPart.MIME_TYPE_ROOT_CHUNK);
		assertEquals(List.of(replacement.rootChunkID), files.stream().map(bodyPart -> bodyPart.getRootChunk().rootChunkID).toList());
		// With the R file gone and no rating set on the replacement, the overall rating falls to
		// U.
		assertEquals(ContentRating.U, miviVia.getOverallConversationContentRating(post.getConversationID()));
		// Swapping files leaves the post's text in place.
		assertTrue(miviVia.getConversation(post.getConversationID()).getHyperContent().getDescription().contains("look"));
	}
}
