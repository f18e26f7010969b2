/*
 * Caches one value per key in an access-ordered LinkedHashMap. Each value is held as a Future
 * behind a soft reference, so the garbage collector may reclaim it when memory runs low. On a
 * miss, get submits computeIfAbsent.compute(key) to the executor, stores the Future at once and
 * waits on it, so concurrent callers for the same key share one computation. Every public
 * operation holds one ReentrantLock and first purges keys whose references the collector has
 * enqueued. Once the map grows past maximumSizeAllowed, the least recently used entry is evicted.
 */
package io.miviVia.common;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

public final class LRUCache <K, V> {
    /**
     * Soft reference that remembers its key, so that once the collector enqueues it,
     * processReferenceQueue can remove the matching map entry.
     */
    public static class SoftReferenceToValue<K,V> extends SoftReference<V> {
        final K key;
        public SoftReferenceToValue(V value, ReferenceQueue<V> queue, K key) {
            super(value, queue);
            this.key=key;
        }
    }

    private final Map<K,SoftReferenceToValue<K,Future<V>>> linkedHashMap;
    /**
     * Receives the references whose Futures the collector has cleared; processReferenceQueue
     * drains it.
     */
    private final ReferenceQueue<Future<V>> referenceQueue=new ReferenceQueue<>();
    /**
     * Every read or write of linkedHashMap in this class happens while this lock is held,
     * including evictions triggered inside put.
     */
    private final transient ReentrantLock lock=new ReentrantLock();

    private final long maximumSizeAllowed;
    private final ExecutorService executor;
    private final ComputeIfAbsent<K,V> computeIfAbsent;
    /**
     * Uses a NonThreadedExecutorService as the executor.
     */
    public LRUCache(ComputeIfAbsent<K,V> computeIfAbsent, int maximumSizeAllowed) {
        this(computeIfAbsent, new NonThreadedExecutorService(), maximumSizeAllowed);
    }
    public LRUCache(ComputeIfAbsent<K,V> computeIfAbsent, ExecutorService executor, int maximumSizeAllowed) {
        this.maximumSizeAllowed=maximumSizeAllowed;
        this.computeIfAbsent=computeIfAbsent;
        // access-ordered map, so the eldest entry is the least recently used one
        this.linkedHashMap=new LinkedHashMap<K,SoftReferenceToValue<K,Future<V>>>(maximumSizeAllowed,0.75f,true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, SoftReferenceToValue<K,Future<V>>> eldest) {
                // Evicts only after the size exceeds the limit. With limit 2, the steps put a, put
                // b, get a, put c leave a and c, because reading a made b the eldest; the evicted
                // reference is also cleared.
                if (maximumSizeAllowed<size()){
                    eldest.getValue().clear();
                    return true;
                }
                return false;
            }
        };
        this.executor=executor;
    }
    /**
     * Returns the removed reference, already cleared so its get() returns null, or null when the
     * key was absent.
     */
    public SoftReferenceToValue<K,Future<V>> remove(K key) {
        final ReentrantLock lock=this.lock;
        try {
            lock.lock();
            processReferenceQueue();
            SoftReferenceToValue<K,Future<V>> softReferenceToValue=linkedHashMap.remove(key);
            if (softReferenceToValue!=null){
                softReferenceToValue.clear();
            }
            return softReferenceToValue;
        } finally {
            lock.unlock();
        }
    }

    public long getMaximumSizeAllowed() {
        return this.maximumSizeAllowed;
    }
    public void clear() {
        final ReentrantLock lock=this.lock;
        try {
            lock.lock();
            processReferenceQueue();
            linkedHashMap.clear();
        } finally {
            lock.unlock();
        }
    }

    public boolean containsKey(K key) {
        final ReentrantLock lock=this.lock;
        try {
            lock.lock();
            processReferenceQueue();
            return linkedHashMap.containsKey(key);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Blocks until the value is ready, and any exception yields null. If the Future has completed
     * by failing or being cancelled, its entry is dropped so the next get recomputes; after an
     * interrupt the Future is not done, so the entry stays.
     */
    public V get(K key) {
        Future<V> future=null;
        try {
            future=getAsync(key);
            return future.get();
        } catch (Exception e) {
            if (future!=null && future.isDone()){
                removeIfSame(key, future);
            }
            return null;
        }
    }

    /**
     * Removes the entry only if it still holds this exact Future, so a newer value stored
     * meanwhile by put or another computation survives.
     */
    private void removeIfSame(K key, Future<V> future) {
        final ReentrantLock lock=this.lock;
        try {
            lock.lock();
            SoftReferenceToValue<K,Future<V>> softReferenceToValue=linkedHashMap.get(key);
            if (softReferenceToValue!=null && softReferenceToValue.get()==future){
                linkedHashMap.remove(key);
                softReferenceToValue.clear();
            }
        } finally {
            lock.unlock();
        }
    }
    public int size() {
        final ReentrantLock lock=this.lock;
        try {
            lock.lock();
            processReferenceQueue();
            return linkedHashMap.size();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reuses the cached Future while its reference is uncleared. Otherwise it submits a new
     * computation while still holding the lock and stores it before unlocking, which is why
     * callers racing on one key get the same Future.
     */
    private Future<V> getAsync(K key) {
        final ReentrantLock lock=this.lock;
        try {
            lock.lock();
            processReferenceQueue();
            SoftReferenceToValue<K,Future<V>> futureSoftReferenceToValue=linkedHashMap.get(key);
            if (futureSoftReferenceToValue!=null){
                Future<V> future=futureSoftReferenceToValue.get();
                if (future != null){
                    return future;
                }
            }

            final Future<V> future=executor.submit(() -> computeIfAbsent.compute(key));
            linkedHashMap.put(key, new SoftReferenceToValue<>(future,referenceQueue,key));
            return future;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Wraps the value in a Future through the executor so it is stored like a computed one;
     * returns the given value, not the replaced one, whose reference is cleared.
     */
    public V put(K key, V value) {
        final ReentrantLock lock=this.lock;
        try {
            lock.lock();
            processReferenceQueue();
            final Future<V> future=executor.submit(() -> value);
            SoftReferenceToValue<K,Future<V>> softReferenceToValue=linkedHashMap.put(key,new SoftReferenceToValue<>(future,referenceQueue,key));
            if (softReferenceToValue!=null){
                softReferenceToValue.clear();
            }
            return value;
        } finally {
            lock.unlock();
        }
    }

    // drops the entries whose values were collected by the garbage collector
    @SuppressWarnings("unchecked")
    private void processReferenceQueue(){
        // Polls until the queue is empty, removing the key of each enqueued reference.
        while(true) {
            SoftReferenceToValue<K,Future<V>> softReferenceToValue=(SoftReferenceToValue<K,Future<V>>)this.referenceQueue.poll();
            if (softReferenceToValue==null){
                return;
            }
            linkedHashMap.remove(softReferenceToValue.key);
        }
    }
}
