/*
 * Computes the great-circle distance between two GeoLocation points with the haversine formula,
 * and scales the central angle by the radius that the chosen DistanceUnit supplies.
 */
package io.miviVia.networking.location;

import io.miviVia.common.GeoLocation;

public final class Distance {
    // computes the distance between two geolocations in kilometers, miles, feet, or meters
    public static double getDistance(GeoLocation from, GeoLocation to, DistanceUnit type) {
        double lat1Radian = Math.toRadians(from.latitude);
        double lat2Radian = Math.toRadians(to.latitude);
        double dLat = Math.toRadians(to.latitude - from.latitude);
        double dLon = Math.toRadians(to.longitude - from.longitude);
        double square = Math.pow(Math.sin(dLat / 2), 2)
                         + Math.cos(lat1Radian) * Math.cos(lat2Radian) * Math.pow(Math.sin(dLon / 2), 2);
        // Central angle in radians; for two points a quarter-circle apart it is about 1.5708,
        // which gives about 10007 with Kilometers.
        double arcCosSine = 2 * Math.atan2(Math.sqrt(square), Math.sqrt(1 - square));
        return type.getValue() * arcCosSine;
    }
}
