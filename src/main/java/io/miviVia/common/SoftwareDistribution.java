/*
 * Lists software distributions; RecommendedReplicator keys its JSON by these names.
 */
package io.miviVia.common;

public enum SoftwareDistribution {
    miviViaDefault,
    iOSApple,
    iOSMiviVia,
    desktopOSX,
    desktopWindows,
    desktopLinux,
    androidGoogle,
    androidMiviVia,
    afghanistan
}
