/*
 * Checks that SignalBarrier keeps a signal sent before anyone waits, that each awaitNanos uses up
 * one signal, and that a signal from another thread wakes a waiter.
 */
package io.miviVia.security;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SignalBarrierTest {

	@Test
	void aSignalSentBeforeTheWaitIsKeptAndEachWaitConsumesOne() throws Exception {
		final SignalBarrier barrier = new SignalBarrier();
		barrier.signal();
		// A positive return means the wait was woken with time to spare; the next wait has no
		// signal left and times out at zero or below.
		assertTrue(barrier.awaitNanos(TimeUnit.SECONDS.toNanos(5)) > 0);
		assertTrue(barrier.awaitNanos(TimeUnit.MILLISECONDS.toNanos(50)) <= 0);

		new Thread(barrier::signal).start();
		assertTrue(barrier.awaitNanos(TimeUnit.SECONDS.toNanos(5)) > 0);
	}
}
