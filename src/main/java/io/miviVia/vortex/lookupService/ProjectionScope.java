package io.miviVia.vortex.lookupService;

/**
 * Where a projection is processed.
 */
public enum ProjectionScope {
    /** here, on my own database */
    local,
    /** on the core (MCP) */
    core,
    /** by the external projection processors of the replicator */
    external
}
