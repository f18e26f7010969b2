/*
 * Sphere radius in each unit, multiplied by a central angle in Distance.getDistance.
 */
package io.miviVia.networking.location;

public enum DistanceUnit {
    Kilometers(6371),
    Meters(6371000),
    Miles(3958),
    Feet(20898240)
    ;

    private final int value;
    private DistanceUnit(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
