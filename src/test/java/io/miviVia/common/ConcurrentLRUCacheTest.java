/*
 * With the sizes given, a third put makes the cache drop its least recently used entry, and a get
 * for a missing key computes its value.
 */
package io.miviVia.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConcurrentLRUCacheTest {

	@Test
	void evictsTheLeastRecentlyUsedEntryAndComputesMissingOnes() throws Exception {
		final ConcurrentLRUCache<String, String> cache = new ConcurrentLRUCache<>(key -> "computed " + key, 16, 2, 1);
		cache.put("a", "A");
		// The sleeps put each put in a different millisecond, so a is clearly the oldest entry.
		Thread.sleep(2);
		cache.put("b", "B");
		Thread.sleep(2);
		cache.put("c", "C");

		final long deadline = System.currentTimeMillis() + 5000;
		// Eviction happens in the background, so the test polls for up to five seconds.
		while (cache.containsKey("a") && System.currentTimeMillis() < deadline)
			Thread.sleep(10);

		assertFalse(cache.containsKey("a"));
		assertTrue(cache.containsKey("b"));
		assertTrue(cache.containsKey("c"));
		assertEquals("computed d", cache.get("d"));
	}
}
