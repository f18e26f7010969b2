package io.miviVia.vortex.lookupService;

/**
 * Filter levels from off to high; declaration order fixes the ordinals.
 */
public enum ContentFilter {
    off,
    low,
    medium,
    high,
    unknown // The content filter is unknown
}
