package io.miviVia;

/**
 * Thrown when a mandatory field needed to build an output is not set.
 */
public class MissingMandatoryDataException extends MiviViaException {
    public MissingMandatoryDataException(String fieldName) {
        super("Missing mandatory data: " + fieldName);
    }
}
