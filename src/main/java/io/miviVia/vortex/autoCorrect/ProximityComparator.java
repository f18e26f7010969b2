/*
 * Orders candidate words by Damerau-Levenshtein distance to a fixed target word, nearer first, and
 * falls back to Util.compareWords when distances tie.
 */
package io.miviVia.vortex.autoCorrect;

import java.util.Comparator;

final class ProximityComparator implements Comparator<String> {
	private final String wordToCompare;

	public ProximityComparator(final String wordToCompare) {
		this.wordToCompare = wordToCompare;
	}

	@Override
	public int compare(final String firstWord, final String secondWord) {
		final int s1Proximity = Heuristics.damerauLevenshteinDistance(wordToCompare, firstWord);
		final int s2Proximity = Heuristics.damerauLevenshteinDistance(wordToCompare, secondWord);

		// The distances are ints, so a difference below 1 means they are equal. Distances 1 and 2
		// give -1, putting the first word ahead.
		if (Math.abs(s1Proximity - s2Proximity) < 1) {
			return Util.compareWords(firstWord, secondWord);
		} else if (s1Proximity > s2Proximity) {
			return 1;
		}

		return -1;
	}
}
