/*
 * Mutable holder that pairs a replicator flag with a set of federation IDs. The set reference is
 * final, but its contents can change. toString prints both the flag and the set.
 */
package io.miviVia.message;

import io.miviVia.endpoint.FederationID;

import java.util.HashSet;

final class RecipientContainer {

    boolean sendToReplicator;

    final HashSet<FederationID> federationIDs = new HashSet<>();

    @Override
    public String toString() {
        return "RecipientContainer[sendToReplicator=" + sendToReplicator + ", federationIDs=" + federationIDs + ']';
    }
}
