/*
 * Runs lookups against a started node, each with one projection entry and mostly with local scope,
 * and checks the LookupResults that come back. Results arrive in one of two ways: through a
 * ReplyHandler passed to lookup, as in the lookup helper, or through a LookupServiceListener that
 * filters by the projection's application-defined tag. The tests cover paging by startPosition,
 * limit and next, sort orders, exclusions, replies beneath a post message, an unknown
 * conversation, and a lookup that no replicator takes.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.content.HyperContent;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.ConversationType;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageID;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.vortex.lookupService.FieldType;
import io.miviVia.vortex.lookupService.LookupResult;
import io.miviVia.vortex.lookupService.LookupResults;
import io.miviVia.vortex.lookupService.LookupResultsStatus;
import io.miviVia.vortex.lookupService.LookupServiceListener;
import io.miviVia.vortex.lookupService.PostReplyReference;
import io.miviVia.vortex.lookupService.Projection;
import io.miviVia.vortex.lookupService.ProjectionEntry;
import io.miviVia.vortex.lookupService.ProjectionScope;
import io.miviVia.vortex.lookupService.SortOrder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class LookupTest {

	/**
	 * Builds a one-entry local projection that returns one conversation's message IDs, oldest
	 * first, starting at startPosition and giving at most limit results. The entry is tagged page
	 * and the projection messages, and the results carry those tags back.
	 */
	private static Projection messagesOf(ConversationID conversationID, long startPosition, long limit) {
		final ProjectionEntry entry = new ProjectionEntry().setApplicationDefinedTag("page")
				.addMatchAnyField(FieldType.conversationID, List.of(conversationID.toString()))
				.addReturnField(FieldType.messageID);
		entry.sortOrder = SortOrder.oldToNew;
		entry.startPosition = startPosition;
		entry.limit = limit;
		return localEntry(entry).setApplicationDefinedTag("messages");
	}

	private static Projection localEntry(ProjectionEntry entry) {
		final Projection projection = new Projection().addProjectionEntry(entry);
		// The scope is set to local. The core lookup test below leaves it unset and is answered
		// with failedNoReplicator instead.
		projection.projectionScope = ProjectionScope.local;
		return projection;
	}

	/** Runs a local lookup with a reply handler and returns the results the handler was acknowledged with. */
	private static LookupResults lookup(MiviVia miviVia, Projection projection) {
		// The handler stores the acknowledged payload. The asserts after lookup expect it to be
		// set by the time lookup returns, so a nak leaves it null and fails the test.
		final AtomicReference<Payload> reply = new AtomicReference<>();
		assertTrue(miviVia.lookup(projection, new ReplyHandler() {
			public void ack(Payload payload) { reply.set(payload); }
			public void nak() {}
		}, 0));
		assertNotNull(reply.get());
		return reply.get().getLookupResults();
	}

	/**
	 * Each returned field value arrives as bytes and is turned back into a MessageID. A result
	 * with no message IDs gives an empty list.
	 */
	private static List<MessageID> messageIDs(LookupResult lookupResult) {
		final List<MessageID> result = new ArrayList<>();
		lookupResult.getFieldValue(FieldType.messageID).forEach(value -> result.add(LookupResult.toMessageIDValue(value)));
		return result;
	}

	@Test
	void looksUpTheMessagesOfAConversationPageByPage() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = miviVia.createConversation("lookup pages", null).getConversationID();
		final Set<MessageID> created = new HashSet<>();
		for (String text : List.of("one", "two", "three"))
			created.add(miviVia.createMessage(conversationID, new HyperContent(text)).getMessageID());
		// Messages show up asynchronously, so the test waits until all three are root messages
		// before looking them up.
		assertTrue(TestNode.eventually(() -> miviVia.getRootMessageReferences(conversationID).containsAll(created)));

		// With three messages, start 0 and limit 2, the first page holds two IDs and next is 2,
		// the position where the second page starts.
		final LookupResults first = lookup(miviVia, messagesOf(conversationID, 0, 2));
		assertEquals("messages", first.applicationDefinedTag);
		assertEquals(1, first.lookupResults.size());
		final LookupResult firstPage = first.lookupResults.get(0);
		assertEquals("page", firstPage.applicationDefinedTag);
		assertEquals(2, messageIDs(firstPage).size());
		assertEquals(2L, firstPage.next);

		// From position 2 with limit 2 only one message is left, so next is -1, which marks the
		// last page.
		final LookupResult lastPage = lookup(miviVia, messagesOf(conversationID, firstPage.next, 2)).lookupResults.get(0);
		assertEquals(1, messageIDs(lastPage).size());
		assertEquals(-1L, lastPage.next);

		final Set<MessageID> found = new HashSet<>(messageIDs(firstPage));
		found.addAll(messageIDs(lastPage));
		// Together the two pages must cover exactly the three created messages, with nothing lost
		// or repeated between pages.
		assertEquals(created, found);
	}

	@Test
	void pagesThroughConversationsWithAndWithoutATitle() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID untitled = miviVia.createConversation(ConversationType.arcade).getConversationID();
		final ConversationID titled = miviVia.createConversation("lookup arcade", null, null, ConversationType.arcade).getConversationID();
		final ProjectionEntry entry = new ProjectionEntry().setApplicationDefinedTag("arcades")
				.addMatchAnyField(FieldType.conversationType, List.of(ConversationType.arcade.name()))
				.addReturnField(FieldType.conversation);
		entry.sortOrder = SortOrder.aToZ;
		entry.startPosition = 0;
		// One page of up to 1000 results is read. Both the untitled and the titled arcade
		// conversation must be in it, so a missing title must not drop a conversation from the
		// aToZ sort.
		entry.limit = 1000L;
		final List<ConversationID> found = new ArrayList<>();
		// Each conversation value is JSON text, parsed back into a Conversation to read its ID.
		lookup(miviVia, localEntry(entry)).lookupResults.get(0).getFieldValue(FieldType.conversation).forEach(value ->
				found.add(Conversation.fromJSON(new JSONObject(LookupResult.toStringValue(value))).getConversationID()));
		assertTrue(found.containsAll(List.of(untitled, titled)), found.toString());
	}

	@Test
	void answersAnAsynchronousLookupThroughTheListener() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final Conversation conversation = miviVia.createConversation("lookup by type", null, null, ConversationType.calendar);
		final ProjectionEntry entry = new ProjectionEntry().setApplicationDefinedTag("calendars")
				.addMatchAnyField(FieldType.conversationType, List.of(ConversationType.calendar.name()))
				.addReturnField(FieldType.conversation);
		final Projection projection = localEntry(entry).setApplicationDefinedTag("asynchronous");

		final AtomicReference<LookupResults> received = new AtomicReference<>();
		// The listener may receive results of other lookups, so it keeps only those tagged
		// asynchronous.
		final LookupServiceListener listener = lookupResults -> {
			if ("asynchronous".equals(lookupResults.applicationDefinedTag))
				received.set(lookupResults);
		};
		miviVia.addLookupServiceListener(listener);
		try {
			// This overload takes no handler, so the results are expected through the listener,
			// which is removed in finally either way.
			miviVia.lookup(projection);
			assertTrue(TestNode.eventually(() -> received.get() != null));
		} finally {
			miviVia.removeLookupServiceListener(listener);
		}
		final List<ConversationID> found = new ArrayList<>();
		received.get().lookupResults.get(0).getFieldValue(FieldType.conversation).forEach(value ->
				found.add(Conversation.fromJSON(new JSONObject(LookupResult.toStringValue(value))).getConversationID()));
		assertTrue(found.contains(conversation.getConversationID()));
	}

	@Test
	void leavesOutExcludedMessagesAndAnswersNothingForAnUnknownConversation() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = miviVia.createConversation("lookup exclusions", null).getConversationID();
		final MessageID kept = miviVia.createMessage(conversationID, new HyperContent("kept")).getMessageID();
		final MessageID excluded = miviVia.createMessage(conversationID, new HyperContent("excluded")).getMessageID();
		assertTrue(TestNode.eventually(() -> miviVia.getRootMessageReferences(conversationID).containsAll(List.of(kept, excluded))));

		final Projection projection = messagesOf(conversationID, 0, 10);
		// Excluding one message ID must leave only the other message of the conversation in the
		// results.
		projection.exclusions.put(FieldType.messageID, List.of(excluded.toString()));
		assertEquals(List.of(kept), messageIDs(lookup(miviVia, projection).lookupResults.get(0)));

		// Creating and then deleting a conversation gives an ID the node no longer knows. Looking
		// it up must yield no message IDs and next -1, not an error.
		final ConversationID unknown = miviVia.createConversation("lookup unknown", null).getConversationID();
		miviVia.deleteConversation(unknown);
		assertTrue(TestNode.eventually(() -> !miviVia.isConversation(unknown)));
		final LookupResult nothing = lookup(miviVia, messagesOf(unknown, 0, 10)).lookupResults.get(0);
		assertTrue(messageIDs(nothing).isEmpty());
		assertEquals(-1L, nothing.next);
	}

	@Test
	void looksUpTheRepliesUnderAMessageOfAPost() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID communityID = miviVia.createCommunity("lookup community", new HyperContent("about"), true, false).getConversationID();
		final ConversationID postID = miviVia.createPost("lookup post", communityID, new HyperContent("post"), true, false, false, new ArrayList<>(), null).getConversationID();
		final MessageID root = miviVia.createMessage(postID, new HyperContent("root")).getMessageID();
		assertTrue(TestNode.eventually(() -> miviVia.getRootMessageReferences(postID).contains(root)));
		// The reply hangs under root and the answer under the reply, two levels deep.
		final MessageID reply = miviVia.createMessage(postID, new HyperContent("reply"), root).getMessageID();
		final MessageID answer = miviVia.createMessage(postID, new HyperContent("answer"), reply).getMessageID();
		// The match value is the JSON text of a PostReplyReference to the post and its root
		// message.
		final ProjectionEntry replies = new ProjectionEntry().addMatchAnyField(FieldType.postReplyReference,
				List.of(new PostReplyReference(postID, root).toJSON().toString(0))).addReturnField(FieldType.messageID);
		replies.sortOrder = SortOrder.newToOld;
		// The lookup is repeated until both the reply and the nested answer are listed, in that
		// order.
		assertTrue(TestNode.eventually(() -> messageIDs(lookup(miviVia, localEntry(replies)).lookupResults.get(0)).equals(List.of(reply, answer))));

		final Projection withoutReply = localEntry(replies);
		// Excluding the reply is expected to leave nothing, so the answer beneath it goes out with
		// it.
		withoutReply.exclusions.put(FieldType.messageID, List.of(reply.toString()));
		assertTrue(messageIDs(lookup(miviVia, withoutReply).lookupResults.get(0)).isEmpty());
	}

	@Test
	void tellsTheListenerWhenNoReplicatorTakesACoreLookup() throws Exception {
		final MiviVia miviVia = TestNode.start();
		// Unlike the projections from the local helper, this one leaves the scope unset.
		final Projection projection = new Projection().setApplicationDefinedTag("to the core")
				.addProjectionEntry(new ProjectionEntry().addMatchAnyField(FieldType.email, List.of("someone")).addReturnField(FieldType.signet));
		final AtomicReference<LookupResults> received = new AtomicReference<>();
		final LookupServiceListener listener = lookupResults -> {
			if ("to the core".equals(lookupResults.applicationDefinedTag))
				received.set(lookupResults);
		};
		miviVia.addLookupServiceListener(listener);
		try {
			miviVia.lookup(projection);
			assertTrue(TestNode.eventually(() -> received.get() != null));
		} finally {
			miviVia.removeLookupServiceListener(listener);
		}
		// With no replicator to take it, the lookup still ends: the listener gets a
		// failedNoReplicator status and no results.
		assertEquals(LookupResultsStatus.failedNoReplicator, received.get().lookupResultsStatus);
		assertTrue(received.get().lookupResults.isEmpty());
	}

	@Test
	void pagesThroughTheConversationsOfATypeInTitleOrder() throws Exception {
		final MiviVia miviVia = TestNode.start();
		// The titles are created out of order, so the aToZ sort and not the creation order decides
		// the order read back.
		for (String title : List.of("lookup dashboard c", "lookup dashboard a", "lookup dashboard b"))
			miviVia.createConversation(title, null, null, ConversationType.dashboard);
		final List<String> titles = new ArrayList<>();
		long next = 0;
		// Pages are read two at a time, each starting from next, until next turns negative. The
		// cap of 100 pages stops the loop if next never does.
		for (int pages = 0; next >= 0 && pages < 100; pages++) {
			final ProjectionEntry entry = new ProjectionEntry().addMatchAnyField(FieldType.conversationType, List.of(ConversationType.dashboard.name()))
					.addReturnField(FieldType.conversation);
			entry.sortOrder = SortOrder.aToZ;
			entry.startPosition = next;
			entry.limit = 2L;
			final LookupResult page = lookup(miviVia, localEntry(entry)).lookupResults.get(0);
			final List<byte[]> values = page.getFieldValue(FieldType.conversation);
			assertTrue(values.size() <= 2);
			values.forEach(value -> titles.add(Conversation.fromJSON(new JSONObject(LookupResult.toStringValue(value))).getTitle()));
			next = page.next;
		}
		assertEquals(-1L, next);
		// No title may appear twice, so no conversation can show up on two pages.
		assertEquals(titles.size(), new HashSet<>(titles).size());
		// Other dashboard conversations on the node may also be on the pages. The filter keeps
		// only this test's titles, which must come back as a, b, c.
		assertEquals(List.of("lookup dashboard a", "lookup dashboard b", "lookup dashboard c"),
				titles.stream().filter(title -> title.startsWith("lookup dashboard")).toList());
	}
}
