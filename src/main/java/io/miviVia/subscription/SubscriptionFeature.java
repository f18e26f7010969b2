/*
 * Subscription features, each mapped to a fixed tag ID in WellKnownFeatures.
 */
package io.miviVia.subscription;

public enum SubscriptionFeature {
    twoFactorAuthentication, //0
    prohibitCopyToLocal, //1
    generateSensorReports, //2
    administrator //3
}
