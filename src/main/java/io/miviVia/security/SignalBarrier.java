package io.miviVia.security;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * One waiter waits for a signal from another thread. Each await consumes one signal, and a signal sent before the
 * await is kept for it (the worker may finish before the waiter starts waiting).
 */
public class SignalBarrier {

    private final Semaphore signals = new Semaphore(0);

    public void signal() {
        signals.release();
    }

    /**
     * @return an estimate of the nanoseconds left of nanosTimeout; zero or less if the time ran out before a signal
     */
    public long awaitNanos(long nanosTimeout) throws InterruptedException {
        long deadline = System.nanoTime() + nanosTimeout;
        if (signals.tryAcquire(nanosTimeout, TimeUnit.NANOSECONDS)) {
            return Math.max(1L, deadline - System.nanoTime());
        }
        return 0L;
    }
}
