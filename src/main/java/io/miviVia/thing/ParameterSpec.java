package io.miviVia.thing;

import io.miviVia.content.RootChunk;
import io.miviVia.json.JSONObject;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * The ParameterSpec class is used to specify various capabilities of sensors and actuators within the MiviVia system.
 * It outlines what a sensor can sense, or an actuator can actuate, i.e., its domain and range. This class allows the
 * definition of a sensor's or actuator's units, measurement minimum and maximum, acceptable input patterns, and current
 * value in a standardized format. The class supports storage of complex data types such as {@link io.miviVia.content.RootChunk },
 * {@link Sound }, and {@link Distance }, providing a comprehensive mechanism to deal with both simple and complex data types.<br></br>
 *
 * Units are specified using the <i>Units</i> enumeration that contains all of the allowed units. */

public final class ParameterSpec {

    /**
     * Keys b to i are the wire format; the ActuatorCommand example shows "b":"percent" inside this
     * object.
     */
    private static final String UNITS = "b";
    private static final String MINIMUM_VALUE = "c";
    private static final String MAXIMUM_VALUE = "d";
    private static final String PATTERN = "e";
    private static final String CURRENT_VALUE = "f";
    private static final String ROOT_CHUNK = "g";
    private static final String DISTANCE = "h";
    private static final String SOUND = "i";

    /**
     * The set of valid units for the parameter.
     * The Units enumeration is used to describe the units of a parameter.
     * The units are case sensitive.
     *
     * Allowed values are:
     *
     * - fahrenheit: The Fahrenheit scale.
     * - celsius: The Celsius scale.
     * - kelvin: The Kelvin scale.
     * - kilometer: Distance measurement in kilometers.
     * - meter: Distance measurement in meters.
     * - millimeter: Distance measurement in millimeters.
     * - mile: Distance measurement in miles.
     * - yard: Distance measurement in yards.
     * - feet: Distance measurement in feet.
     * - inch: Distance measurement in inches.
     * - distanceObject: A Distance object. See {@link Distance }.
     * - kilogram: Weight measurement in kilograms.
     * - gram: Weight measurement in grams.
     * - ton: Weight measurement in tons.
     * - pound: Weight measurement in pounds.
     * - ounce: Weight measurement in ounces.
     * - year: Time measurement in years.
     * - month: Time measurement in months.
     * - day: Time measurement in days.
     * - hour: Time measurement in hours.
     * - second: Time measurement in seconds.
     * - time: General time value.
     * - percent: Percentage value.
     * - text: Textual string.
     * - password: Password value.
     * - binary: Binary value.
     * - momentary: Momentary mechanical action state.
     * - rootChunkObject: Root chunk object.
     * - db: Decibel measurement of perceived acoustic energy. See {@link Sound }.
     * - soundObject: A SoundObject contains spectra of sound frequencies. See {@link Sound }.
     * - custom: Custom unit of measurement.
     */
    
    @SuppressWarnings("SpellCheckingInspection")
    public enum Units {
        /**
         * Units are serialized by name(), and fromJSON uses valueOf with no fallback. Renaming or
         * removing a constant therefore makes older payloads fail to parse.
         */
        fahrenheit,
        celsius,
        kelvin,
        kilometer,
        meter,
        millimeter,
        mile,
        yard,
        feet,
        inch,
        distanceObject,
        kilogram,
        gram,
        ton,
        pound,
        ounce,
        year,
        month,
        day,
        hour,
        second,
        time,
        percent,
        text,
        password,
        binary,
        momentary,
        rootChunkObject,
        db,
        soundObject,
        custom
    }

    /**
     * The unit of measurement for a parameter.
     * The Units enumeration is used to describe the units of measurement of a parameter. */

    public Units units = Units.text;

    /**
     * The minimum value that the sensor can sense or the actuator can actuate. */

    public double minimum = Double.MIN_VALUE;

    /**
     * The maximum value that the sensor can sense or the actuator can actuate. */


    public double maximum = Double.MIN_VALUE;

    /**
     * Represents a regular expression pattern that specifies the acceptable input. */

    public String pattern = null;

    /**
     * The current value of the parameter. */

    public String currentValue = null;

    /**
     * A complex object that can be used to store structured data. */

    public RootChunk rootChunk = null;

    /**
     * A complex object that represents a sound measurement. */

    public Sound sound = null;

    /**
     * A complex object that represents a distance measurement. */

    public Distance distance = null;

    /**
     * Creates a new empty ParameterSpec instance. */

    public ParameterSpec()
    {
    }

    /**
     * Returns a JSON representation of the ParameterSpec. */

    public JSONObject toJSON()
    {
        JSONObject result = new JSONObject();
        // Default values are omitted: units text, and a minimum or maximum equal to
        // Double.MIN_VALUE, which marks "not set". Double.MIN_VALUE is the smallest positive
        // double, not the most negative, so limits of 0.0 or -40.0 are still written. Only a limit
        // of exactly Double.MIN_VALUE is indistinguishable from unset.
        if (!Units.text.equals(units)) result.put(UNITS, units.name());
        if (minimum != Double.MIN_VALUE) result.put(MINIMUM_VALUE, minimum);
        if (maximum != Double.MIN_VALUE) result.put(MAXIMUM_VALUE, maximum);
        if (pattern != null) result.put(PATTERN, pattern);
        if (currentValue != null) result.put(CURRENT_VALUE, currentValue);
        if (rootChunk != null) result.put(ROOT_CHUNK, rootChunk.toJSON());
        if (sound != null) result.put(SOUND, sound.toJSON());
        if (distance != null) result.put(DISTANCE, distance.toJSON());
        return result;
    }

    /**
     * Converts a JSON representation to a <i>ParameterSpec</i>. */

    public static ParameterSpec fromJSON(JSONObject json) {
        // Missing keys keep their field defaults, which are the same values toJSON omits, so a
        // round trip restores them. Unknown keys are ignored.
        ParameterSpec result = new ParameterSpec();
        json.keySet().forEach(key -> {
                    switch (key) {
                        // An unrecognised units name throws IllegalArgumentException out of
                        // fromJSON, unlike the fallback to unknown used for actuator and sensor
                        // types.
                        case UNITS -> result.units = Units.valueOf(json.getString(UNITS));
                        case MINIMUM_VALUE -> result.minimum = json.getDouble(key);
                        case MAXIMUM_VALUE -> result.maximum = json.getDouble(key);
                        case PATTERN -> result.pattern = json.getString(key);
                        case CURRENT_VALUE -> result.currentValue = json.getString(key);
                        case ROOT_CHUNK -> result.rootChunk = RootChunk.fromJSON(json.getJSONObject(key));
                        case SOUND -> result.sound = Sound.fromJSON(json.getJSONObject(key));
                        case DISTANCE -> result.distance = Distance.fromJSON(json.getJSONObject(key));
                        default -> {
                        }
                    }
                }
        );
        return result;
    }

    /**
     * Returns the {@link Units} of the ParameterSpec. */

    public Units getUnits() {
        return units;
    }

    /**
     * Sets the {@link Units} of the ParameterSpec. */

    public ParameterSpec setUnits(Units units) {
        this.units = units;
        return this;
    }

    /**
     * Returns the minimum value of the ParameterSpec.
     * @return the minimum value as a Double, or Double.MIN_VALUE if the minimum value is not set.
     */


    public Double getMinimum() {
        // Returns Double.MIN_VALUE when no minimum is set, so test isMinimumValue rather than
        // comparing against zero.
        return minimum;
    }

    /**
     * Sets the minimum value of the ParameterSpec. */

    public ParameterSpec setMinimum(Double minimum) {
        // A null argument throws NullPointerException when it is unboxed into the primitive field.
        this.minimum = minimum;
        return this;
    }

    /**
     * Checks if the minimum value of the ParameterSpec is set.
     * @return true if the minimum value is set, false otherwise.
     */


    public boolean isMinimumValue() {
        return minimum != Double.MIN_VALUE;
    }

    /**
     * Returns the maximum value of the ParameterSpec.
     * @return the maximum value as a Double, or Double.MIN_VALUE if the maximum value is not set.
     */


    public Double getMaximum() {
        return maximum;
    }

    /**
     * Sets the maximum value of the ParameterSpec. */

    public ParameterSpec setMaximum(Double maximum) {
        this.maximum = maximum;
        return this;
    }

    /**
     * Checks if the maximum value of the ParameterSpec is set.
     * @return true if the maximum value is set, false otherwise.
     */


    public boolean isMaximumValue() {
        return maximum != Double.MIN_VALUE;
    }

    /**
     * Returns the current pattern of the ParameterSpec.
     * @return the pattern as a String, or null if the pattern is not set.
     */


    public String getPattern() {
        return pattern;
    }

    /**
     * Sets the current pattern of the ParameterSpec. */

    public ParameterSpec setPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    /**
     * Returns true if the parameter has a non-null pattern. */

    public boolean isPattern()
    {
        return this.pattern != null;
    }

    /**
     * Tests a string against the pattern. This method returns true when isPattern
     * is false. */

    public boolean matches(String text)
    {
        if (!isPattern()) return true;
        // The whole text must match, not just a substring. The pattern is compiled on every call,
        // a malformed pattern throws PatternSyntaxException, and null text throws
        // NullPointerException.
        return Pattern.matches(this.pattern, text);
    }

    /**
     * Returns true when this parameter has been set to a non-null current value. */

    public boolean isCurrentValue()
    {
        return this.currentValue != null;
    }

    /**
     * Returns the value of the parameter.
     * You can convert the string to the desired value using one of the utility functions. */

    public String getCurrentValue()
    {
        return this.currentValue;
    }

    /**
     * Sets the value of the parameter.
     * @return a reference to the same ParameterSpec instance so calls can be chained. */

    public ParameterSpec setCurrentValue(String currentValue)
    {
        this.currentValue = currentValue;
        return this;
    }

    /**
     * Sets the value of the parameter. The value is converted to a string representation.
     * @return a reference to the same ParameterSpec instance so calls can be chained. */

    public ParameterSpec setCurrentValue(int currentValue)
    {
        this.currentValue = String.valueOf(currentValue);
        return this;
    }

    /**
     * Sets the value of the parameter. The value is converted to a string representation.
     * @return a reference to the same ParameterSpec instance so calls can be chained. */

    public ParameterSpec setCurrentValue(long currentValue)
    {
        this.currentValue = String.valueOf(currentValue);
        return this;
    }

    /**
     * Sets the value of the parameter. The value is converted to a string representation.
     * @return a reference to the same ParameterSpec instance so calls can be chained. */

    public ParameterSpec setCurrentValue(double currentValue)
    {
        // String.valueOf gives forms such as "0.1" or "1.0E10". Both parse with getDoubleValue,
        // and getLongValue reads "1.0E10" through its double fallback as 10000000000.
        this.currentValue = String.valueOf(currentValue);
        return this;
    }

    /**
     * Sets the value of the parameter. The value is converted to a string representation.
     * @return a reference to the same ParameterSpec instance so calls can be chained. */

    public ParameterSpec setCurrentValue(boolean currentValue)
    {
        this.currentValue = String.valueOf(currentValue);
        return this;
    }

    /**
     * Converts and returns the value of the parameter as a long value.
     * @throws NumberFormatException if the value can't be converted to a long value. */

    public long getLongValue() throws NumberFormatException {
        try {
            // An exact integer parse is tried first so large values keep full precision. If it
            // fails, the double parse below truncates toward zero: "57.9" gives 57, "-2.7" gives
            // -2, and "1e30" saturates at Long.MAX_VALUE. A null value ends in
            // NullPointerException from Double.parseDouble, not NumberFormatException.
            return Long.parseLong(currentValue);
        } catch (Exception ignored) {}

        // Fall back to parsing as a double and truncating
        return (long) Double.parseDouble(currentValue);
    }

    /**
     * Converts and returns the value of the <i>CurrentSensorValue</i> as an integer.
     * @throws NumberFormatException if the value can't be converted to an integer. */

    public int getIntValue() throws NumberFormatException {
        try {
            // Decimals truncate as in getLongValue, so "7.8" gives 7. Values outside int range
            // keep only the low 32 bits after the cast, so "3000000000" becomes -1294967296.
            return Integer.parseInt(currentValue);
        } catch (Exception ignored) {}

        return (int) getLongValue();
    }

    /**
     * Converts and returns the value of the parameter as a double value.
     * @throws NumberFormatException if the value can't be converted to double. */

    public double getDoubleValue() throws NumberFormatException{
        // Accepts forms such as "1e3" and "NaN" and trims surrounding whitespace. A null value
        // throws NullPointerException.
        return Double.parseDouble(currentValue);
    }

    /**
     * Converts and returns the value of the parameter as a boolean value.
     * Any value other than "true" (ignoring case) yields false. */

    public boolean getBooleanValue() throws NumberFormatException{
        // Never throws. Null and anything other than "true" in any case yield false, so "1" and
        // "yes" both give false.
        return Boolean.parseBoolean(currentValue);
    }

    /**
     * Returns <i>true</i> if this ParameterSpec has a {@link RootChunk } object.
     * @return boolean indicating whether a rootChunk is present or not. */

    public boolean isRootChunk() {
        return this.rootChunk != null;
    }

    /**
     * Returns the current rootChunk object of the parameter.
     * @return The current rootChunk object. */

    public RootChunk getRootChunk() {
        return rootChunk;
    }

    /**
     * Sets the current rootChunk of the parameter.
     * @return the same ParameterSpec instance so that calls can be chained. */

    public ParameterSpec setRootChunk(RootChunk rootChunk) {
        this.rootChunk = rootChunk;
        return this;
    }

    /**
     * Returns <i>true</i> if this ParameterSpec has a {@link Sound } object.
     * @return boolean indicating whether a sound is present or not. */

    public boolean isSound() {
        return this.sound != null;
    }

    /**
     * Returns the current sound object of the parameter.
     * @return The current sound object. */

    public Sound getSound() {
        return sound;
    }

    /**
     * Sets the current sound of the parameter.
     * @return the same ParameterSpec instance so that calls can be chained. */

    public ParameterSpec setSound(Sound sound) {
        this.sound = sound;
        return this;
    }

    /**
     * Returns <i>true</i> if this ParameterSpec has a {@link Distance } object.
     * @return boolean indicating whether a distance is present or not. */

    public boolean isDistance() {
        return this.distance != null;
    }

    /**
     * Returns the current Distance object of the parameter.
     * @return The current Distance object. */

    public Distance getDistance() {
        return distance;
    }

    /**
     * Sets the current Distance of the parameter.
     * @return the same ParameterSpec instance so that calls can be chained. */

    public ParameterSpec setDistance(Distance distance) {
        this.distance = distance;
        return this;
    }

    /**
     * Returns a textual representation of this ParamterSpec in JSON format. */

    @Override
    public String toString() {
        return toJSON().toString(4);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ParameterSpec that = (ParameterSpec) o;
        // currentValue takes no part in equals or hashCode, so specs that differ only in their
        // current value compare equal. Doubles are compared with Double.equals, so NaN equals NaN
        // while 0.0 differs from -0.0.
        return  units == that.units &&
                Objects.equals(minimum, that.minimum) &&
                Objects.equals(maximum, that.maximum) &&
                Objects.equals(pattern, that.pattern) &&
                Objects.equals(rootChunk, that.rootChunk) &&
                Objects.equals(sound, that.sound) &&
                Objects.equals(distance, that.distance);
    }

    @Override
    public int hashCode() {
        return Objects.hash(units,
                minimum,
                maximum,
                pattern,
                rootChunk,
                distance,
                sound);
    }
}
