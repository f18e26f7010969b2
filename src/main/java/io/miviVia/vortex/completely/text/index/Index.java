/*
 * Contract for a mapping from string keys to sets of values. It supports adding and removing per
 * key, removing by value alone, key lookup, size and clearing.
 */
package io.miviVia.vortex.completely.text.index;

import java.util.Collection;
import java.util.Set;

public interface Index<V> {
    boolean put(String key, V value);
    boolean putAll(String key, Collection<V> values);
    Set<V> getAll(String key);
    boolean remove(String key, V value);
    boolean removeAll(String key, Collection<V> values);
    Set<V> removeAll(String key);
    boolean remove(V value);
    boolean removeAll(Collection<V> value);
    boolean contains(String key);
    boolean isEmpty();
    int size();
    void clear();
}
