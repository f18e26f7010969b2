/*
 * Unchecked exception that can be built from a message, from a message with a cause, or from a
 * cause alone.
 */
package io.miviVia;

public class MiviViaException extends RuntimeException {
    public MiviViaException(String errorMessage) {
        super(errorMessage);
    }

    public MiviViaException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }

    public MiviViaException(Throwable cause) {
        super(cause);
    }
}
