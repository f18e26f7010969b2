/*
 * One message for navigator listeners, built only through the three factory methods. Each kind
 * fills only its own fields: the token counts for peerToPeerTokenCountChange, the policy for
 * policyChanged, and nothing for shutdown.
 */
package io.miviVia.networking;

final class NavigatorEvent {

    enum EventType {
        peerToPeerTokenCountChange,
        policyChanged,
        shutdown
    }

    final EventType eventType;
    final long maximumTokens;
    final long tokensRemaining;
    final NavigatorPolicy navigatorPolicy;

    private NavigatorEvent(EventType eventType, long maximumTokens, long tokensRemaining, NavigatorPolicy navigatorPolicy) {
        this.eventType = eventType;
        this.maximumTokens = maximumTokens;
        this.tokensRemaining = tokensRemaining;
        this.navigatorPolicy = navigatorPolicy;
    }

    static NavigatorEvent peerToPeerTokenCountChange(long maximumTokens, long tokensRemaining) {
        return new NavigatorEvent(EventType.peerToPeerTokenCountChange, maximumTokens, tokensRemaining, null);
    }

    static NavigatorEvent policyChanged(NavigatorPolicy navigatorPolicy) {
        // The token counts are 0 here and mean nothing for this event type.
        return new NavigatorEvent(EventType.policyChanged, 0L, 0L, navigatorPolicy);
    }

    static NavigatorEvent shutdown() {
        return new NavigatorEvent(EventType.shutdown, 0L, 0L, null);
    }
}
