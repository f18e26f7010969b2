/*
 * Checks the word services of the shared node: spelling suggestions and prefix completion from the
 * built-in dictionaries, and words learned from the node's own messages.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.content.HyperContent;
import io.miviVia.conversation.ConversationID;

import java.util.List;

import org.junit.jupiter.api.Test;

class WordsTest {

	@Test
	void suggestsAndCompletesWordsFromTheDictionaries() throws Exception {
		final MiviVia miviVia = TestNode.start();
		// Input is matched without regard to case. The misspelt, capitalized word yields friend
		// first, and no more than ten suggestions come back.
		final List<String> suggestions = miviVia.getWordSuggestions("Freind");
		assertEquals("friend", suggestions.get(0));
		assertTrue(suggestions.contains("friends"));
		assertTrue(suggestions.size() <= 10);

		final List<String> completions = miviVia.autocomplete("Frie");
		assertTrue(completions.containsAll(List.of("friend", "friends")));
		completions.forEach(word -> assertTrue(word.startsWith("frie"), word));
		assertTrue(miviVia.autocomplete("elizab").contains("elizabeth"));
		assertTrue(miviVia.autocomplete("qqqq").isEmpty());
	}

	@Test
	void learnsTheWordsOfMyMessagesOnlyOnceTheyAreUsed() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = miviVia.createConversation("words", null).getConversationID();
		// wordsmithy appears four times and fri once. Only the repeated word must turn up in
		// completions, which happens on the node's threads.
		miviVia.createMessage(conversationID, new HyperContent("fri wordsmithy wordsmithy wordsmithy wordsmithy"));
		assertTrue(TestNode.eventually(() -> miviVia.autocomplete("wordsmit").contains("wordsmithy")));
		// The learned word ranks first for its prefix.
		assertEquals("wordsmithy", miviVia.autocomplete("words").get(0));
		assertTrue(miviVia.getWordSuggestions("wordsmity").contains("wordsmithy"));
		// a fragment of a dictionary word, used once, is not a word of mine
		assertFalse(miviVia.autocomplete("fr").contains("fri"));
	}
}
