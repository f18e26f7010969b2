package io.miviVia.common;

/**
 * A simple callback interface which is responsible for deleting a file from the user 
 * file system.  The function chosen by an implementation is obviously dependent on the 
 * MiviVia object which has need to be stored on disk.
 */
public interface FilePurger<K> {
	/**
	 * May be called for keys that were never written.
	 */
	void purge(K key);
}
