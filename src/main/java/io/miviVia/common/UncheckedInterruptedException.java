package io.miviVia.common;

/**
 * Unchecked wrapper of an {@link InterruptedException}; the interrupt flag is re-set by the thrower.
 */
public class UncheckedInterruptedException extends RuntimeException {
    public UncheckedInterruptedException(InterruptedException cause) {
        super(cause);
    }
}
