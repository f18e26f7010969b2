package io.miviVia.vortex.lookupService;

public enum SortOrder {
    /** alphabetical */
    aToZ,
    /** hottest (highest metric) first */
    hotToCold,
    /** coldest (lowest metric) first */
    coldToHot,
    /** newest first */
    newToOld,
    /** oldest first */
    oldToNew
}
