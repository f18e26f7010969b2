/*
 * Checks the Trie: exact membership, completion of a prefix, matches within a Levenshtein
 * distance, and matches against patterns where ? stands for one letter.
 */
package io.miviVia.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TrieTest {

	private static Trie trieOf(String... words) {
		final Trie trie = new Trie();
		for (String word : words)
			trie.add(word);
		return trie;
	}

	@Test
	void containsOnlyTheWordsAddedAndCompletesPrefixes() {
		final Trie trie = trieOf("car", "cart", "carton", "cat");
		assertTrue(trie.contains("car"));
		assertTrue(trie.contains("carton"));
		// Prefixes and extensions of added words are not themselves contained.
		assertFalse(trie.contains("ca"));
		assertFalse(trie.contains("carto"));
		assertFalse(trie.contains("cars"));
		assertEquals(Set.of("car", "cart", "carton"), Set.copyOf(trie.prefixedWords("car")));
		// An empty prefix lists every word.
		assertEquals(Set.of("car", "cart", "carton", "cat"), Set.copyOf(trie.prefixedWords("")));
		assertTrue(trie.prefixedWords("dog").isEmpty());
	}

	@Test
	void matchesWithinTheDistanceAndWithWildcards() {
		final Trie trie = trieOf("friend", "friends", "fiend", "trend", "fridge", "frond");
		final List<String> close = trie.levenshteinMatches(1, "friend");
		assertTrue(close.containsAll(List.of("friend", "friends")));
		assertFalse(close.contains("trend"));
		assertFalse(close.contains("fridge"));
		// The test expects the swap of e and i to count as one edit, because as two substitutions
		// freind would be two edits from friend.
		assertEquals(List.of("friend"), trie.levenshteinMatches(1, "freind"));
		assertTrue(trie.levenshteinMatches(2, "frend").containsAll(List.of("friend", "fiend", "trend", "frond")));
		assertTrue(trie.levenshteinMatches(2, "xyz").isEmpty());

		// ? matches exactly one letter and the pattern must cover the whole word. So fr matches
		// nothing, and the eight-letter pattern misses friends.
		assertEquals(Set.of("trend", "frond"), Set.copyOf(trie.wildcardMatches("?r?nd")));
		assertEquals(List.of("fridge"), trie.wildcardMatches("fridge"));
		assertTrue(trie.wildcardMatches("fri?nd?s").isEmpty());
		assertTrue(trie.wildcardMatches("fr").isEmpty());
	}
}
