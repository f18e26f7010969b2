/*
 * Runs every submitted task at once on the calling thread, so the futures that
 * AbstractExecutorService's submit and invoke methods return are already complete. The only state
 * is a volatile shutdown flag, and nothing is ever queued.
 */
package io.miviVia.common;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * ExecutorService that runs each task on the calling thread, so the returned futures are already done.
 */
public class NonThreadedExecutorService extends AbstractExecutorService {
    private volatile boolean shutdown = false;

    @Override
    public void execute(Runnable command) {
        // After shutdown or shutdownNow, each further task is refused with
        // RejectedExecutionException instead of being run.
        if (shutdown) {
            throw new RejectedExecutionException("Executor has been shut down");
        }
        command.run();
    }

    @Override
    public void shutdown() {
        shutdown = true;
    }

    @Override
    public List<Runnable> shutdownNow() {
        shutdown = true;
        return List.of();
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }

    @Override
    public boolean isTerminated() {
        return shutdown;
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) {
        // Returns true at once, since the executor never holds a task that could still be waiting.
        return true;
    }
}
