/*
 * An immutable event that carries only its kind, password expiry or shutdown; the private
 * constructor leaves the two factories as the only way to build one.
 */
package io.miviVia.security;

final class SecurityChangeEvent {

    enum EventType {
        passwordExpired,
        shutdown
    }

    final EventType eventType;

    private SecurityChangeEvent(EventType eventType) {
        this.eventType = eventType;
    }

    static SecurityChangeEvent passwordExpired() {
        return new SecurityChangeEvent(EventType.passwordExpired);
    }

    static SecurityChangeEvent shutdown() {
        return new SecurityChangeEvent(EventType.shutdown);
    }
}
