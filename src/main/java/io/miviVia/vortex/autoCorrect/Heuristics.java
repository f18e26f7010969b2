/*
 * Computes the optimal-string-alignment edit distance. It keeps only three rolling rows of the
 * table, so memory grows with the length of b alone.
 */
package io.miviVia.vortex.autoCorrect;

public final class Heuristics {
	private Heuristics() {
	}

	/**
	 * Damerau-Levenshtein distance (optimal string alignment): insertion, deletion, substitution and
	 * transposition of two adjacent characters each cost 1.
	 */
	public static int damerauLevenshteinDistance(CharSequence a, CharSequence b) {
		final int n = a.length();
		final int m = b.length();
		if (n == 0) return m;
		if (m == 0) return n;

		// The row two back is needed for the transposition step.
		int[] previousPrevious = new int[m + 1];
		int[] previous = new int[m + 1];
		int[] current = new int[m + 1];
		for (int j = 0; j <= m; j++) {
			previous[j] = j;
		}

		for (int i = 1; i <= n; i++) {
			current[0] = i;
			final char ca = a.charAt(i - 1);
			for (int j = 1; j <= m; j++) {
				final char cb = b.charAt(j - 1);
				final int cost = ca == cb ? 0 : 1;
				int distance = Math.min(Math.min(previous[j] + 1, current[j - 1] + 1), previous[j - 1] + cost);
				// For an adjacent swap, e.g. "ab" against "ba", this gives 1 instead of the 2
				// substitutions would cost.
				if (i > 1 && j > 1 && ca == b.charAt(j - 2) && a.charAt(i - 2) == cb) {
					distance = Math.min(distance, previousPrevious[j - 2] + 1);
				}
				current[j] = distance;
			}
			// Rotates the rows without allocating; after the last pass, previous holds row n.
			int[] recycled = previousPrevious;
			previousPrevious = previous;
			previous = current;
			current = recycled;
		}

		return previous[m];
	}
}
