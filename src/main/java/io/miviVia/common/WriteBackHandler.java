/*
 * Callback with no arguments that performs a single write-back action.
 */
package io.miviVia.common;

public interface WriteBackHandler {
	void doWriteBack();
}
