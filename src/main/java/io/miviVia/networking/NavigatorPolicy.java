package io.miviVia.networking;

/**
 * How far MiviVia may go on the network.
 */
public enum NavigatorPolicy {
    /** no networking */
    offLine,
    /** traffic only through the replicator (the core) */
    coreOnly,
    /** peer to peer connections, within the peer to peer token budget */
    hybrid,
    /** peer to peer connections without limit */
    unrestricted,
    /** this release must be updated: the navigator stays off line */
    mandatoryUpdateRequired
}
