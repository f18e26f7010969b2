/*
 * Concurrent in-memory map that mirrors changes to storage through caller-supplied callbacks. put
 * hands the value to the FileWriter only when it differs from the previous one by Objects.equals,
 * and remove calls the FilePurger. get loads missing keys through the ComputeIfAbsent callback but
 * never writes them out.
 */
package io.miviVia.common;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A map that automatically writes and purges values to and from a callback passed in
 * during construction.  Values are ONLY written when they are changed.
 */
public final class ConcurrentFileCache<K, V> {
	
	private final FileWriter<K, V> fileWriter;
	private final FilePurger<K> filePurger;
	private final ComputeIfAbsent<K, V> computeIfAbsent;
	private final ConcurrentMap<K, V> map;
	
	/**
	 * Defaults to an initial capacity of 1000000 and a load factor of 0.75.
	 */
	public ConcurrentFileCache(ComputeIfAbsent<K, V> computeIfAbsent, FileWriter<K, V> fileWriter, FilePurger<K> filePurger, int concurrencyLevel) {
		this(computeIfAbsent, fileWriter, filePurger, 1000000, 0.75f, concurrencyLevel);
	}

	public ConcurrentFileCache(ComputeIfAbsent<K, V> computeIfAbsent, FileWriter<K, V> fileWriter, FilePurger<K> filePurger, int initialCapacity, float loadFactor, int concurrencyLevel) {
		this.computeIfAbsent = computeIfAbsent;
		this.fileWriter = fileWriter;
		this.filePurger = filePurger;
		this.map = new ConcurrentHashMap<>(initialCapacity, loadFactor, concurrencyLevel);
	}
	
	public V removeKey(K key) {
		return remove(key);
	}
	/**
	 * Purges storage before dropping the entry and returns the value held beforehand, or null if
	 * there was none; purge runs even when the key is absent.
	 */
	public V remove(K key) {
		V result = map.get(key);
		filePurger.purge(key);
		map.remove(key);
		return result;
	}
	
	/**
	 * Empties memory only and calls no purger, so stored files stay in place.
	 */
	public void clear() { map.clear(); }
	
	public boolean containsKey(K key) { return map.containsKey(key); }
	
	/**
	 * A miss calls the loader atomically for that key. A null result leaves the key unmapped, so
	 * the next get tries again.
	 */
	public V get(K key) { return map.computeIfAbsent(key, k -> computeIfAbsent.compute(key)); }

	public int size() { return map.size(); }

	public V put(K key, V value) {
		V oldValue = map.put(key, value);
		
		// Example: putting a value equal to the current one writes nothing, while a different
		// value is written once.
		if (!Objects.equals(value, oldValue)) {
			if (value != null) {
				fileWriter.write(key, value);
			} else {
				filePurger.purge(key);
			}
		}

		return oldValue;
	}
	
	@Override
	public String toString() {
		return map.toString();
	}
}
