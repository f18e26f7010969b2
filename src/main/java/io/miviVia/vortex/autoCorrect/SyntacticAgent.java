/*
 * Gives spelling suggestions within edit distance 2 and prefix completions, drawing on the user's
 * vocabulary before all known words. Each result list is capped at 10.
 */
package io.miviVia.vortex.autoCorrect;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Spelling suggestions and completions from the Dictionaries: the user's vocabulary first, then every known word.
 */
public final class SyntacticAgent {
	private static final int MAXIMUM_RESULTS = 10;
	private static final int MAXIMUM_DISTANCE = 2;

	private SyntacticAgent() {
		Dictionaries.getInstance();
	}

	/**
	 * Holder idiom: the instance is built on the first getInstance call, and class initialization
	 * makes that happen once.
	 */
	private static class SingletonHelper {
		private static final SyntacticAgent INSTANCE = new SyntacticAgent();
	}

	public static SyntacticAgent getInstance() {
		return SingletonHelper.INSTANCE;
	}

	public List<String> suggestions(String word) {
		final String lowerCaseWord = word.toLowerCase();
		// The set drops words found in both dictionaries before the proximity sort.
		final Set<String> candidates = new LinkedHashSet<>();
		candidates.addAll(Dictionaries.userVocabulary.levenshteinMatches(MAXIMUM_DISTANCE, lowerCaseWord));
		candidates.addAll(Dictionaries.allWords.levenshteinMatches(MAXIMUM_DISTANCE, lowerCaseWord));
		final List<String> result = new ArrayList<>(candidates);
		result.sort(new ProximityComparator(lowerCaseWord));
		// Returns a subList view of at most 10 of the sorted candidates.
		return result.subList(0, Math.min(MAXIMUM_RESULTS, result.size()));
	}

	public List<String> autocomplete(String word) {
		final String prefix = word.toLowerCase();
		final List<String> fromVocabulary = Dictionaries.userVocabulary.prefixedWords(prefix);
		// Sorts by usage count, highest first, counting words with no entry as 0.
		fromVocabulary.sort((first, second) -> Integer.compare(Dictionaries.userVocabularyToUsageCount.getOrDefault(second, 0),
				Dictionaries.userVocabularyToUsageCount.getOrDefault(first, 0)));
		final Set<String> result = new LinkedHashSet<>(fromVocabulary);
		result.addAll(Dictionaries.allWords.prefixedWords(prefix));
		// The insertion order of the LinkedHashSet puts vocabulary words ahead of other words
		// before the cap of 10.
		return new ArrayList<>(result).subList(0, Math.min(MAXIMUM_RESULTS, result.size()));
	}
}
