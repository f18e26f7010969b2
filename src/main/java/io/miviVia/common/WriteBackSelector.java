/*
 * Finds an element matching a key in a set, called under WriteBackCollection's lock.
 */
package io.miviVia.common;

import java.util.Set;

public interface WriteBackSelector<E> {
	public E getElement (Object key, Set<E> set);
}
