/*
 * Lists the kinds of assistance request. Static switch lookups say how each kind is handled:
 * whether it is routed by destination, whether an origin ID is needed, whether the origin must be
 * online, which side triggers it, whether it is a reverse pair, and whether it needs a
 * transaction. Each lookup names only its exceptional kinds and returns a default for the rest.
 */
package io.miviVia.networking;

public enum AssistanceType
{
    connection,
    deleteEndpoint,
    zeroization,
    salutation,
    subscription,
    duplicateDetected,
    deleteFederation,
    revokeRelationship,
    fraud,
    joinForum,
    /**
     * all appears in no switch, so every lookup gives it the default: false for routing,
     * triggering and reverse pair, and true for origin ID, origin online and transaction.
     */
    all;

    public static boolean isRoutedByDestination(AssistanceType assistanceType)
    {
        // A null argument makes this switch throw NullPointerException, and the same holds for
        // every lookup below.
        switch(assistanceType)
        {
            case deleteEndpoint:
            case zeroization:
            case subscription:
            case deleteFederation:
            case revokeRelationship:
            case fraud:
                return true;
        }
        return false;
    }

    public static boolean isOriginIDRequired(AssistanceType assistanceType)
    {
        switch(assistanceType)
        {
            // Don't need origin ID
            case subscription:
            case deleteFederation:
            case revokeRelationship:
            case fraud:
                return false;
        }
        return true;
    }

    public static boolean isRequiresOriginOnline(AssistanceType assistanceType)
    {
        switch(assistanceType)
        {
            // Don't require origin to be online
            case deleteEndpoint:
            case zeroization:
            case subscription:
            case deleteFederation:
            case revokeRelationship:
            case fraud:
                return false;
        }
        return true;
    }

    /**
     * For example, connection needs an origin ID and an online origin, can be triggered from
     * either side, and needs a transaction.
     */
    public static boolean isTriggeredByOriginOrDestination(AssistanceType assistanceType)
    {
        switch(assistanceType)
        {
            case salutation:
            case connection:
                return true;
        }
        return false;
    }

    public static boolean isReversePair(AssistanceType assistanceType)
    {
        switch(assistanceType)
        {
            case subscription:
            case joinForum:
                return true;
        }
        return false;
    }

    public static boolean isTransactionRequired(AssistanceType assistanceType)
    {
        switch(assistanceType)
        {
            case zeroization:
            case deleteFederation:
            case revokeRelationship:
                return false;
        }
        return true;
    }
}
