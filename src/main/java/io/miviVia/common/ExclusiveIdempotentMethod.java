package io.miviVia.common;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An object which requires an idempotent synchronization method can use this to ensure
 * exclusive access when needed.
 * 
 * NOTE: an object should never be called recursively or execution will become infinite
 * recursion.  The function being called should be carefully reviewed to ensure it is idempotent.
 * The runnable passed on construction should have a protected access modifier as only this
 * class should be permitted to call it. 
 *
 */
public class ExclusiveIdempotentMethod {
	private final AtomicInteger _pending = new AtomicInteger(0);
	private final Runnable _runnable;
	
	public ExclusiveIdempotentMethod(Runnable runnable) {
		_runnable = runnable;
	}
	
	public boolean tryRun() {
		// Only the caller that moves the counter from 0 runs; others only record that another run
		// is wanted.
		if (_pending.getAndIncrement() == 0) {
			for (;;) {
				try {
					_runnable.run();
				} catch (RuntimeException | Error e) {
					// Reset so a later tryRun can start again after a failure.
					_pending.set(0);
					throw e;
				}
				final int pending = _pending.decrementAndGet();
				if (pending == 0) return true;
				else if (pending > 1) _pending.set(1);
			}
		} else return false; 
	}
}
