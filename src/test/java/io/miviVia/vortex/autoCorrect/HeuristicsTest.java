/*
 * Checks the edit distance that counts insertions, deletions, substitutions and swaps of adjacent
 * characters at a cost of one each, including empty strings and symmetry of the arguments.
 */
package io.miviVia.vortex.autoCorrect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HeuristicsTest {

	@Test
	void countsInsertionsDeletionsSubstitutionsAndAdjacentTranspositions() {
		assertEquals(0, Heuristics.damerauLevenshteinDistance("friend", "friend"));
		assertEquals(3, Heuristics.damerauLevenshteinDistance("", "abc"));
		assertEquals(3, Heuristics.damerauLevenshteinDistance("abc", ""));
		assertEquals(1, Heuristics.damerauLevenshteinDistance("friend", "freind"));
		// A swapped pair costs one, not the two substitutions it would otherwise take.
		assertEquals(1, Heuristics.damerauLevenshteinDistance("ab", "ba"));
		assertEquals(3, Heuristics.damerauLevenshteinDistance("kitten", "sitting"));
		assertEquals(1, Heuristics.damerauLevenshteinDistance("frend", "friend"));
		assertEquals(1, Heuristics.damerauLevenshteinDistance("friends", "friend"));
		// From abcd to badc takes two separate adjacent swaps, ab and cd, for a cost of two.
		assertEquals(2, Heuristics.damerauLevenshteinDistance("abcd", "badc"));
		// optimal string alignment: a transposed pair is not edited again
		assertEquals(3, Heuristics.damerauLevenshteinDistance("ca", "abc"));
		// Sunday and saturday are compared in both orders, so the distance must not depend on
		// argument order.
		assertEquals(Heuristics.damerauLevenshteinDistance("sunday", "saturday"), Heuristics.damerauLevenshteinDistance("saturday", "sunday"));
	}
}
