package io.miviVia.vortex.lookupService;

public enum LookupResultsStatus {
    /** the projection was processed */
    success,
    /** there was no replicator to send the projection to */
    failedNoReplicator
}
