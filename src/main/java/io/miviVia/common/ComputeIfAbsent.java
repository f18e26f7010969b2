/*
 * Produces a value for a key; ConcurrentFileCache.get calls it on a miss.
 */
package io.miviVia.common;

public interface ComputeIfAbsent<K, V> {
	V compute(K key);
}
