package io.miviVia.common;

/**
 * Tracks the greatest epoch seen.  Whenever a message is received, the set() method should be invoked
 * with the epoch of the message.  The get() method should be invoked with the minimum epoch expected and
 * should block until the greatest epoch set is equivalent to or is greater than the epoch parameter. 
 */
public interface EpochEvent {
	public void set(long epoch);
	/**
	 * Returns at once if the epoch is already reached; otherwise waits until set reaches it or the
	 * thread is interrupted.
	 */
	public void get(long epoch) throws InterruptedException;
}
