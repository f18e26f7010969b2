package io.miviVia.policy;

public enum EnforcementAction {
    /**
     * Declared first, so unknown has ordinal 0 and sorts before the other actions.
     */
    unknown,
    accept,                     // the message is acceptable
    reject,                     // the message is rejected
    redact
}
