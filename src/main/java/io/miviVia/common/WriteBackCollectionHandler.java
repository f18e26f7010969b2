/*
 * Callback that WriteBackCollection invokes for each buffered element during a flush.
 */
package io.miviVia.common;

public interface WriteBackCollectionHandler<E> {
	void doWriteBack(E element);
}
