package io.miviVia.common;

/**
 * This interface is used in conjunction with the ConcurrentFileCache class to provide
 * a callback function which is responsible for writing an object to disk.  The implentation
 * chosen for this function  is dependent on the MiviVia object which has need or reason
 * to be committed to disk storage.
 * 
 * @param <K> the key for cached object.
 * @param <V> the object being cached.
 */
public interface FileWriter<K, V> {
	/**
	 * This function should be blocking and not return until the object is
	 * fully committed to disk.
	 */
	void write(K key, V value);
}
