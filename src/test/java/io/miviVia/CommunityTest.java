package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.content.HyperContent;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationFeature;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.ConversationType;
import io.miviVia.endpoint.Endpoint;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CommunityTest {

	@Test
	void createsCommunitiesAndPostsAndMovesAPostToAnotherCommunity() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID first = miviVia.createCommunity("first community", new HyperContent("about"), false, false).getConversationID();
		final ConversationID second = miviVia.createCommunity("second community", new HyperContent("about"), true, false).getConversationID();
		assertEquals(ConversationType.community, miviVia.getConversation(first).getConversationType());
		assertTrue(miviVia.isPostAllowed(first));

		final Conversation post = miviVia.createPost("a post", first, new HyperContent("body"), true, false, false, null, null);
		final ConversationID postID = post.getConversationID();
		assertEquals(ConversationType.post, post.getConversationType());
		assertEquals(Set.of(postID), miviVia.getPostIDsByCommunityID(first));
		assertTrue(miviVia.isAllowsReplies(postID));
		assertNotNull(miviVia.getPostSummary(postID));

		miviVia.movePostToCommunity(postID, second);
		assertEquals(second, miviVia.getConversation(postID).getParentConversationID());
		assertTrue(miviVia.getPostIDsByCommunityID(first).isEmpty());
		assertEquals(Set.of(postID), miviVia.getPostIDsByCommunityID(second));
		assertEquals(0, miviVia.getConversation(first).getTotalPosts(), "the MCP keeps the post tallies");
		assertEquals(0, miviVia.getConversation(second).getTotalPosts(), "the MCP keeps the post tallies");
	}

	@Test
	void modifiesOnlyPostsAndKeepsTheirReplyRules() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID communityID = miviVia.createCommunity("community", null, false, false).getConversationID();
		final ConversationID postID = miviVia.createPost("old title", communityID, new HyperContent("body"), true, false, false, null, null).getConversationID();

		assertTrue(miviVia.modifyPost(postID, null, "new title", false, false, false, null, null, null, null));
		assertEquals("new title", miviVia.getConversation(postID).getTitle());
		assertEquals("body", miviVia.getConversation(postID).getHyperContent().getDescription());
		assertFalse(miviVia.isAllowsReplies(postID));

		assertTrue(miviVia.modifyPost(postID, null, null, true, true, false, null, null, null, null));
		final List<ConversationFeature> features = miviVia.getConversationFeatures(postID);
		assertTrue(features.contains(ConversationFeature.freezeReplies));
		assertFalse(features.contains(ConversationFeature.noRepliesAllowed));
		assertFalse(miviVia.isAllowsReplies(postID));

		assertTrue(miviVia.modifyPost(postID, null, null, true, false, false, null, null, null, null));
		assertTrue(miviVia.isAllowsReplies(postID));

		assertFalse(miviVia.modifyPost(communityID, null, "not a post", true, false, false, null, null, null, null));
		assertFalse(miviVia.modifyCommunity(postID, null, "not a community", null, true, false));
		assertEquals("community", miviVia.getConversation(communityID).getTitle());
	}

	@Test
	void letsOnlyOwnersModeratorsOrAnyoneCanPostCommunitiesTakePosts() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final Conversation closed = new Conversation(new Endpoint(), "closed", null, null, ConversationType.community, null);
		final Conversation open = new Conversation(new Endpoint(), "open", null, null, ConversationType.community, List.of(ConversationFeature.anyoneCanPost));
		miviVia.putConversation(closed);
		miviVia.putConversation(open);
		assertFalse(miviVia.isPostAllowed(closed.getConversationID()));
		assertTrue(miviVia.isPostAllowed(open.getConversationID()));
		assertFalse(miviVia.modifyCommunity(closed.getConversationID(), null, "taken over", null, true, false));

		miviVia.setModerationRights(closed.getConversationID(), miviVia.getMyFederationID(), true);
		assertTrue(miviVia.isPostAllowed(closed.getConversationID()));
		assertTrue(miviVia.modifyCommunity(closed.getConversationID(), null, "moderated", null, true, false));
		assertEquals("moderated", miviVia.getConversation(closed.getConversationID()).getTitle());
	}
}
