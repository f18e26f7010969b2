package io.miviVia.common;

/**
 * Static helper class to handle InterruptedExceptions in threads
 */
public final class Interrupted {
    /**
     * Static helpers only; no instances.
     */
    private Interrupted() {
    }

    /**
     * Converts a {@link java.lang.InterruptedException} into a {@link java.lang.RuntimeException} with the runnable.
     *
     * @param r an interruptible runnable
     * @return a runnable that throws an UncheckedInterruptedException
     */
    public static Runnable unchecked(InterruptableRunnable<?, ?> r) {
        return () -> {
            try {
                r.run();
            } catch (InterruptedException e) {
                // Restores the interrupt flag before rethrowing, so code further up the stack can
                // still see it.
                Thread.currentThread().interrupt();
                throw new UncheckedInterruptedException(e);
            }
        };
    }

    /**
     * Ignores an {@link java.lang.InterruptedException} on the {@link InterruptableRunnable}
     *
     * @param r an interruptible runnable
     * @return a runnable that ignores an {@link java.lang.InterruptedException}
     */
    public static Runnable ignored(InterruptableRunnable<?, ?> r) {
        return () -> {
            try {
                // The exception is dropped and the interrupt flag stays cleared.
                r.run();
            } catch (InterruptedException e) {
                //ignore
            }
        };
    }

    /**
     * Functional interface to define a runnable that can throw an InterruptedException
     */
    @FunctionalInterface
    public interface InterruptableRunnable<T, R> {
        void run() throws InterruptedException;
    }
}
