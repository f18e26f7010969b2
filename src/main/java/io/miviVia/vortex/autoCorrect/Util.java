package io.miviVia.vortex.autoCorrect;

public final class Util {
	private Util() {
	}

	/**
	 * Orders two words of equal proximity: the one the user has used more often first, then alphabetically.
	 */
	public static int compareWords(String firstWord, String secondWord) {
		final int firstCount = Dictionaries.userVocabularyToUsageCount.getOrDefault(firstWord, 0);
		final int secondCount = Dictionaries.userVocabularyToUsageCount.getOrDefault(secondWord, 0);
		if (firstCount != secondCount) {
			return Integer.compare(secondCount, firstCount);
		}
		return firstWord.compareTo(secondWord);
	}
}
