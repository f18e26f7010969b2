package io.miviVia.common;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;

/**
 * 
 * Presently you cannot put objects into the cache that are better suited for weak reference as oppossed to soft reference. Nor
 * can you choose a specific life-time that an object will be warranteed to remain in cache before it is garbage collected.
 * The soft references used in this class are created at the moment an item is placed into the cache, and is garbage collected
 * the moment before the JVM is close to an out of memory error condition (relative to soft refs). The soft references held 
 * only by this cache are freed in the order of least recently used. this is considering get().
 * 
 * The size() method is very slow comparatively and also uses a lock. this is to eliminate null or obsolete object references
 * held in the cache. If you need an accurate view of how many objects are in the cache only size() can give you this, but be
 * aware of the downside regarding performance.
 */
public final class ConcurrentLRUCache<K, V> {
    private final ConcurrentMap<K, PrettySoftReference<V>> map;
    private final ConcurrentSkipListSet<KeyHolder<K>> sortedKeys = new ConcurrentSkipListSet<>();
    private final long maximumSizeAllowed;
	private final ComputeIfAbsent<K, V> computeIfAbsent;
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final ReentrantLock lock = new ReentrantLock();
    
    /**
     * Orders keys by last use for eviction; equal keys compare as 0 so a key can be found and
     * removed from the set.
     */
    private static class KeyHolder<K> implements Comparable<KeyHolder<K>> {
    	final K key;
    	long lastUsedTime;
    	
    	KeyHolder(K key) {
    		this.key = key;
    		// nanoTime is monotonic, suited to ordering uses rather than to wall-clock time.
    		lastUsedTime = System.nanoTime();
    	}
    	
		@Override
		public int compareTo(KeyHolder<K> other) {
			if (this.key.equals(other.key))
				return 0;
			
			if (this.lastUsedTime < other.lastUsedTime)
				return -1;
			
			return 1;
		}

		public boolean equals(Object obj) {
			return key.equals(((KeyHolder<?>)obj).key);
		}
    }
	
	public ConcurrentLRUCache(ComputeIfAbsent<K, V> computeIfAbsent, int maximumSizeAllowed, int concurrencyLevel) {
		this(computeIfAbsent, 1000000, 0.75f, maximumSizeAllowed, concurrencyLevel);
	}
	public ConcurrentLRUCache(ComputeIfAbsent<K, V> computeIfAbsent, int initialCapacity, int maximumSizeAllowed, int concurrencyLevel) {
		this(computeIfAbsent, initialCapacity, 0.75f, maximumSizeAllowed, concurrencyLevel);
	}
	public ConcurrentLRUCache(ComputeIfAbsent<K, V> computeIfAbsent, int initialCapacity, float loadFactor, int maximumSizeAllowed, int concurrencyLevel) {
		this.maximumSizeAllowed = maximumSizeAllowed;
		this.computeIfAbsent = computeIfAbsent;
		map = new ConcurrentHashMap<>(initialCapacity, loadFactor, concurrencyLevel);
	}
	
	public V removeKey(K key) {
		return remove(key);
	}
	public V remove(K key) {
		SoftReference<V> ref = map.get(key);
		// Captured before removal; null when the key is absent or its value was already collected.
		final V result = ref != null ? ref.get() : null;
		// Clears the reference and drops the key from the LRU order under the map's per-key lock;
		// returning null removes the entry.
		map.computeIfPresent(key, (k, v) -> {
			v.clear();
			sortedKeys.remove(new KeyHolder<K>(key));
			return null;
		});

		return result;
	}
	
	public long getMaximumSizeAllowed() { return maximumSizeAllowed; }
	
	public void clear() { sortedKeys.clear(); map.clear(); }
	
	public boolean containsKey(K key) {
        // A collected value counts as absent and its entry is removed on the way.
        final PrettySoftReference<V> sr = map.computeIfPresent(key, (k, v) -> {
        	if (v.get() != null) return v;
        	sortedKeys.remove(new KeyHolder<K>(k));
        	return null;
		});
		return (sr != null) && (sr.get() != null);
	}
	
	public V get(K key) {
		final PrettySoftReference<V> sr = map.compute(key, (k, v) -> {
			try {
				// Live hit: re-adding the key with a fresh timestamp moves it to the most recent
				// end.
				if ((v != null) && (v.get() != null)) {
					final KeyHolder<K> keyHolder = new KeyHolder<>(k);
					sortedKeys.remove(keyHolder);
					sortedKeys.add(keyHolder);
					return v;
				}
				final V value = computeIfAbsent.compute(k);
				// A null from the loader caches nothing, and get returns null.
				if (value == null)
					return null;
				
				sortedKeys.add(new KeyHolder<>(k));
				limitCache();
				return new PrettySoftReference<>(value);
			} catch (Exception e) {
				return null;
			}
		});

		return sr != null ? sr.get() : null;
	}
	
	private void limitCache() {
		// Trimming runs on the single background thread, so the map can briefly exceed the limit.
		// With a limit of 100, the 101st entry is evicted back down to 100.
		if (map.size() >= maximumSizeAllowed) {
			executorService.submit(() -> {
				while (map.size() > maximumSizeAllowed) {
					// Oldest first, since sortedKeys is ordered by ascending lastUsedTime.
					KeyHolder<K> oldest = sortedKeys.first();
					sortedKeys.remove(oldest);
					map.remove(oldest.key);
				}
			});
		}
	}
	
	/**
	 * This function is SLOW.  It is not recommended for real-time features needing precise cache size.
	 */
	public int size() {
		try {
			// Serializes the sweep with forEach so only one thread removes collected entries at a
			// time.
			lock.lockInterruptibly();
			// cleanup garbage
			final ArrayList<K> toBeRemoved = new ArrayList<>();
			final Set<Map.Entry<K, PrettySoftReference<V>>> entries = map.entrySet();
			for (Map.Entry<K, PrettySoftReference<V>> entry : entries) {
				try {
					V value = entry.getValue().get();
					if (value == null) 
						toBeRemoved.add(entry.getKey());
				} catch (IllegalStateException e) {}
			}
			
			// Removal is deferred until the entry set has been walked.
			toBeRemoved.forEach(k -> remove(k));
		} catch (InterruptedException e) {
			// noop
		} finally {
			lock.unlock();
		}

		// Counted after the sweep, so collected values are excluded.
		return map.size();
	}

	public V put(K key, V value) {
		// Previous value read before replacing; null when absent or already collected.
		final PrettySoftReference<V> result = map.get(key);
		map.compute(key, (k, v) -> {
			sortedKeys.add(new KeyHolder<>(k));
			limitCache();
			return new PrettySoftReference<>(value);
		});
		
		limitCache();
		return result != null ? result.get() : null;
	}
	
	public void forEach(BiConsumer<? super K, ? super V> action) {
		try {
			lock.lockInterruptibly();
		    Objects.requireNonNull(action);
			// cleanup garbage
			final ArrayList<K> toBeRemoved = new ArrayList<>();
			final Set<Map.Entry<K, PrettySoftReference<V>>> entries = map.entrySet();
			for (Map.Entry<K, PrettySoftReference<V>> entry : entries) {
				try {
					final K key = entry.getKey();
					final V value = entry.getValue().get();
					if (value == null) {
						toBeRemoved.add(key);
					} else {
						action.accept(key, value);
					}
				} catch (IllegalStateException e) {}
			}
			
			toBeRemoved.forEach(k -> remove(k));
		} catch (InterruptedException e) {
			// noop
		} finally {
			lock.unlock();
		}
	}
	
	@Override
	public String toString() {
		return map.toString();
	}
	
	private static class PrettySoftReference<T> extends SoftReference<T> {
		/**
		 * Creates a new soft reference that refers to the given object.  The new
		 * reference is not registered with any queue.
		 *
		 * @param referent object the new soft reference will refer to
		 */
		public PrettySoftReference(T referent) {
			super(referent);
		}
		@Override
		public String toString() {
			// Shows NULL once the referent has been collected.
			if (this.get() != null) {
				return Objects.requireNonNull(this.get()).toString();
			} else return "NULL";
		}
	}
}
