/*
 * Callback for subscription changes; reacting to feature changes is optional.
 */
package io.miviVia.subscription;

import java.util.List;

public interface SubscriptionChangeListener {
    void subscriptionsChanged(List<ApplicationType> subscriptions);
    default void featuresChanged(List<SubscriptionFeature> features) {
    }
}
