/*
 * Immutable snapshot of three subscriber counters: expired entries, signet searches and packets
 * processed. The constructor's endpointsExpired argument, the getTotalEndpointsExpired getter and
 * the totalEndpointsExpired label in toString all refer to the totalSubscriberEntriesExpired
 * field.
 */
package io.miviVia.subscription;

public final class SubscriberStatistics {
    public final long totalSubscriberEntriesExpired;
    public final long totalSignetSearches;
    public final long totalPacketsProcessed;

    public SubscriberStatistics(long endpointsExpired, long signetSearches, long packetsProcessed) {
        totalSubscriberEntriesExpired = endpointsExpired;
        totalSignetSearches = signetSearches;
        totalPacketsProcessed = packetsProcessed;
    }

    public long getTotalEndpointsExpired() {
        return totalSubscriberEntriesExpired;
    }

    public long getTotalSignetSearches() {
        return totalSignetSearches;
    }

    public long getTotalPacketsProcessed() {
        return totalPacketsProcessed;
    }

    @Override
    public String toString() {
        return "SubscriberStatistics{" +
                "totalEndpointsExpired=" + totalSubscriberEntriesExpired +
                ", totalSignetSearches=" + totalSignetSearches +
                ", totalPacketsProcessed=" + totalPacketsProcessed +
                '}';
    }
}
