/*
 * Callbacks for a new navigator policy or a changed peer-to-peer token count.
 */
package io.miviVia.networking;

public interface NavigatorPolicyChangeListener {

    void navigatorPolicyChanged(NavigatorPolicy navigatorPolicy);

    void peerToPeerTokenCountChanged(long maximumTokens, long tokensRemaining);
}
