/*
 * Checks that a conversation change listener added to a started test node hears the title updates,
 * votes, outcasts and deletions of the conversations it watches, and hears nothing once it is
 * removed. Recorder turns each callback into a short string in a thread-safe list and skips any
 * event whose conversation ID it does not watch, so events about other conversations on the same
 * node are ignored. The test waits with TestNode.eventually for the last event it caused before it
 * checks the earlier ones, because it treats delivery as possibly happening on another thread.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.Vote;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationChangeListener;
import io.miviVia.conversation.ConversationID;
import io.miviVia.message.Message;
import io.miviVia.message.MessageID;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class ConversationListenerTest {

	/** Records the events about the conversations it watches. */
	private static final class Recorder implements ConversationChangeListener {
		/**
		 * The conversation IDs this recorder reports on; List.of gives an unmodifiable list and
		 * throws on a null ID.
		 */
		final List<ConversationID> watched;
		/**
		 * CopyOnWriteArrayList lets a listener thread add events while the test reads, polls or
		 * clears the list.
		 */
		final List<String> events = new CopyOnWriteArrayList<>();

		Recorder(ConversationID... watched) { this.watched = List.of(watched); }

		/**
		 * Records strings such as "changed update conversation new title"; the title is read from
		 * the conversation passed in, so it shows the title at callback time.
		 */
		public void conversationChanged(Conversation conversation, ChangeType changeType, ChangeTarget changeTarget, List<MessageID> messageIDs) {
			if (watched.contains(conversation.getConversationID()))
				events.add("changed " + changeType + " " + changeTarget + " " + conversation.getTitle());
		}
		public void conversationDeleted(Conversation conversation, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {
			if (watched.contains(conversation.getConversationID()))
				events.add("deleted " + changeTarget + " " + conversation.getTitle());
		}
		public void conversationOutcasted(ConversationID conversationID, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {
			if (watched.contains(conversationID))
				events.add("outcast " + changeTarget);
		}
		/**
		 * Records the vote and delta as given: one up vote on a fresh conversation is expected to
		 * give "vote up 1".
		 */
		public void voteChanged(ConversationID conversationID, Vote currentVote, long deltaChange) {
			if (watched.contains(conversationID))
				events.add("vote " + currentVote + " " + deltaChange);
		}
	}

	@Test
	void tellsListenersOfChangesVotesOutcastsAndDeletionsUntilRemoved() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID changed = miviVia.createConversation("listened", null).getConversationID();
		final ConversationID outcast = miviVia.createConversation("to outcast", null).getConversationID();
		final ConversationID after = miviVia.createConversation("after", null).getConversationID();
		final Recorder recorder = new Recorder(changed, outcast, after);
		// The listener is added after the three conversations exist, so the assertions below only
		// look for events caused by the calls that follow.
		miviVia.addConversationChangeListener(recorder);
		miviVia.putConversationTitle(changed, "new title");
		miviVia.castMyVote(changed, Vote.up);
		miviVia.outcastConversation(outcast);
		// Deletion comes last, and its event carries the renamed title, which shows the rename was
		// applied before it.
		miviVia.deleteConversation(changed);
		// Only the deletion event is waited for; the other three are then checked at once, on the
		// expectation that they arrived no later than it did.
		assertTrue(TestNode.eventually(() -> recorder.events.contains("deleted conversation new title")), recorder.events::toString);
		assertTrue(recorder.events.contains("changed update conversation new title"), recorder.events::toString);
		assertTrue(recorder.events.contains("vote up 1"), recorder.events::toString);
		assertTrue(recorder.events.contains("outcast conversation"), recorder.events::toString);

		miviVia.removeConversationChangeListener(recorder);
		recorder.events.clear();
		// After removal the recorder is cleared and a second listener, watching only "after",
		// proves that a later event was delivered: once the probe has heard the title change, the
		// removed recorder must still be empty.
		final Recorder probe = new Recorder(after);
		miviVia.addConversationChangeListener(probe);
		miviVia.putConversationTitle(after, "after title");
		assertTrue(TestNode.eventually(() -> !probe.events.isEmpty()));
		assertEquals(List.of(), recorder.events);
		miviVia.removeConversationChangeListener(probe);
	}
}
