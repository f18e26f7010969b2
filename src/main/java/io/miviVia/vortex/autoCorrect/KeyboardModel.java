/*
 * Static table mapping each lowercase letter a to z, as a one-character string, to the keys next
 * to it on a QWERTY layout, for autocorrect to consider likely mistyped letters.
 */
package io.miviVia.vortex.autoCorrect;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class KeyboardModel {
	/**
	 * The map itself can be changed, but each neighbour list comes from Arrays.asList and is
	 * fixed-size, so adding or removing elements throws.
	 */
	public static final Map<String, List<String>> relatedKeys = new ConcurrentHashMap<>();

	static {
		relatedKeys.put("a", Arrays.asList("z", "s", "w", "q"));
		relatedKeys.put("b", Arrays.asList("v", "g", "h", "n"));
		relatedKeys.put("c", Arrays.asList("x", "d", "f", "v"));
		relatedKeys.put("d", Arrays.asList("s", "e", "r", "f", "c", "x"));
		relatedKeys.put("e", Arrays.asList("w", "r", "d", "s"));
		relatedKeys.put("f", Arrays.asList("d", "r", "t", "g", "v", "c"));
		relatedKeys.put("g", Arrays.asList("f", "t", "y", "h", "b", "v"));
		relatedKeys.put("h", Arrays.asList("g", "y", "u", "j", "n", "b"));
		relatedKeys.put("i", Arrays.asList("u", "o", "k", "l", "j"));
		relatedKeys.put("j", Arrays.asList("h", "y", "u", "i", "k", "m", "n"));
		relatedKeys.put("k", Arrays.asList("j", "i", "o", "l", "m"));
		relatedKeys.put("l", Arrays.asList("k", "o", "p"));
		relatedKeys.put("m", Arrays.asList("n", "j", "k"));
		relatedKeys.put("n", Arrays.asList("b", "h", "j", "m"));
		relatedKeys.put("o", Arrays.asList("i", "k", "l", "p"));
		relatedKeys.put("p", Arrays.asList("o", "l"));
		relatedKeys.put("q", Arrays.asList("a", "w"));
		relatedKeys.put("r", Arrays.asList("e", "d", "f", "g", "t"));
		relatedKeys.put("s", Arrays.asList("a", "q", "w", "e", "d", "x", "z"));
		relatedKeys.put("t", Arrays.asList("r", "f", "g", "y"));
		relatedKeys.put("u", Arrays.asList("y", "h", "j", "i"));
		relatedKeys.put("v", Arrays.asList("c", "f", "g", "b"));
		relatedKeys.put("w", Arrays.asList("q", "a", "s", "e"));
		relatedKeys.put("x", Arrays.asList("z", "s", "d", "c"));
		relatedKeys.put("y", Arrays.asList("t", "g", "h", "u"));
		relatedKeys.put("z", Arrays.asList("a", "s", "x"));
	}

	/**
	 * Returns null for any character without an entry, such as uppercase letters, digits or
	 * punctuation. Callers must pass lowercase letters or handle null.
	 */
	public static List<String> getClosestKeys(final char letter) {
		return relatedKeys.get(String.valueOf(letter));
	}

}
