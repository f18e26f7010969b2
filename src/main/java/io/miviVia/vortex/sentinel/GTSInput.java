package io.miviVia.vortex.sentinel;

import io.miviVia.MissingMandatoryDataException;
import io.miviVia.common.GeoLocation;
import io.miviVia.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Represents any object that can be added to a gts object
 */

public final class GTSInput {
    // Since we are consuming these SensorEvents for json, we reduce the
    // field names to a minimum. Not all of them are needed for most of the
    // input events.

    private static final String TIME_STAMP = "a";
    /**
     * The letters are the keys shared by toJSON and fromJSON, so renaming one makes JSON written
     * with the old letter lose that field when read back.
     */
    private static final String LATITUDE = "b";
    private static final String LONGITUDE = "c";
    private static final String ELEVATION = "d";
    private static final String GTS_CLASS_NAME = "e";
    private static final String LABELS = "f";
    private static final String STRING_VALUE = "g";
    private static final String LONG_VALUE = "h";
    private static final String DOUBLE_VALUE = "i";
    private static final String BOOLEAN_VALUE = "j";


    /**
     * All fields are nullable, and null means absent. Only gtsClassName and at least one label are
     * required, and only when toInputFormat runs.
     */
    public Long timeStamp;
    public Double latitude;
    public Double longitude;
    public Long elevation;
    public String gtsClassName;
    public final Map<String, String> labels = new HashMap<>();
    public String stringValue;
    public Long longValue;
    public Double doubleValue;
    public Boolean booleanValue;


    private GTSInput() {
    }

    /**
     * Generates a builder which has empty fields.
     *
     * @return empty input builder
     */

    public static GTSInput builder() {
        return new GTSInput();
    }

    /**
     * Generated a builder which is supplied with the time, location, class name
     * and labels of another builder.
     *
     * @param otherPoint builder use as a base for another one.
     * @return input builder
     */

    public static GTSInput from(GTSInput otherPoint) {
        var newPoint = new GTSInput();
        newPoint.gtsClassName = otherPoint.gtsClassName;
        // The source timestamp is already in microseconds. Passing MICROSECONDS stores it
        // unchanged, whereas MILLISECONDS would scale it by 1000 and add jitter. The class name is
        // copied directly so setGTSClassName does not encode it a second time. Values are not
        // carried over.
        return newPoint
                .setTimeStamp(otherPoint.timeStamp, TimeUnit.MICROSECONDS)
                .setLatitude(otherPoint.latitude)
                .setLongitude(otherPoint.longitude)
                .setElevation(otherPoint.elevation)
                .setLabels(otherPoint.labels);
    }

    /**
     * Converting the data of this SensorPoint to JSONObject
     *
     * @return equivalent json of this DTO object.
     */

    public JSONObject toJSON() {
        // Null fields and an empty label map are left out, so fromJSON leaves them null or empty.
        var result = new JSONObject();
        if (timeStamp != null) result.put(TIME_STAMP, timeStamp);
        if (latitude != null) result.put(LATITUDE, latitude);
        if (longitude != null) result.put(LONGITUDE, longitude);
        if (elevation != null) result.put(ELEVATION, elevation);
        if (gtsClassName != null) result.put(GTS_CLASS_NAME, gtsClassName);
        if (!labels.isEmpty()) {
            var map = new JSONObject();
            labels.forEach(map::put);
            result.put(LABELS, map);
        }
        if (stringValue != null) result.put(STRING_VALUE, stringValue);
        if (longValue != null) result.put(LONG_VALUE, longValue);
        if (doubleValue != null) result.put(DOUBLE_VALUE, doubleValue);
        if (booleanValue != null) result.put(BOOLEAN_VALUE, booleanValue);

        return result;
    }

    /**
     * Create InputEvent from JSON
     *
     * @param json source to read
     * @return input event extracted from json
     */

    public static GTSInput fromJSON(JSONObject json) {
        var result = new GTSInput();
        // Unknown keys are ignored. The timestamp is taken as microseconds as stored, and labels
        // are not encoded again.
        json.keySet().forEach(key -> {
            switch (key) {
                case TIME_STAMP -> result.timeStamp = json.getLong(key);
                case LATITUDE -> result.latitude = json.getDouble(key);
                case LONGITUDE -> result.longitude = json.getDouble(key);
                case ELEVATION -> result.elevation = json.getLong(key);
                case GTS_CLASS_NAME -> result.gtsClassName = json.getString(key);
                case LABELS -> {
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(k -> result.labels.put(k, map.getString(k)));
                }
                case STRING_VALUE -> result.stringValue = json.getString(key);
                case LONG_VALUE -> result.longValue = json.getLong(key);
                case DOUBLE_VALUE -> result.doubleValue = json.getDouble(key);
                case BOOLEAN_VALUE -> result.booleanValue = json.getBoolean(key);
            }
        });
        return result;
    }

    /**
     * This methods increases the resolution to micro seconds if based on millisecondTimeStamp.
     *
     * @param millisecondTimeStamp time stamp in milliseconds
     * @return higher resolution of provided time.
     */

    private long increaseTimeResolution(long millisecondTimeStamp) {
        // This adds the sub-millisecond part of System.nanoTime, which is 0 to 999 µs. For
        // example, with ms=1000 and nanoTime=5,123,456,789, the result is 1,000,000 + 5,123,456 -
        // 5,123,000 = 1,000,456. The added part comes from the clock, not the event, so equal
        // inputs usually give different results.
        var nanoTime = System.nanoTime();
        return TimeUnit.MILLISECONDS.toMicros(millisecondTimeStamp) +
                TimeUnit.NANOSECONDS.toMicros(nanoTime) -
                TimeUnit.MILLISECONDS.toMicros(TimeUnit.NANOSECONDS.toMillis(nanoTime));
    }

    /**
     * sets time stamp of the actual event based on a timeStamp of specified unit. Timestamp will be stored in
     * micro seconds under {@link #TIME_STAMP}.
     *
     * @param timeStamp source time stamp.
     * @param timeUnit  unit describing the time scale of the timeStamp param.
     * @return this builder for chaining
     */

    public GTSInput setTimeStamp(Long timeStamp, TimeUnit timeUnit) {
        // A null timestamp clears the field and ignores timeUnit. Otherwise timeUnit must be
        // non-null.
        if (timeStamp == null) {
            this.timeStamp = null;
            return this;
        }
        if (timeUnit.equals(TimeUnit.MILLISECONDS)) {
            this.timeStamp = increaseTimeResolution(timeStamp);
        } else {
            // TimeUnit.toMicros truncates NANOSECONDS and saturates at Long.MAX_VALUE or
            // Long.MIN_VALUE on overflow.
            this.timeStamp = timeUnit.toMicros(timeStamp);
        }
        return this;
    }

    /**
     * Sets geo location of this event based on some geolocation object.
     *
     * @param geoLocation source of geolocation info to be added to the event
     * @return this building for chaining.
     */

    public GTSInput setGeoLocation(GeoLocation geoLocation) {
        // A null location keeps the current coordinates, unlike the single setters, which
        // overwrite with null.
        if (geoLocation == null) return this;
        this.latitude = geoLocation.latitude;
        this.longitude = geoLocation.longitude;
        this.elevation = geoLocation.elevation;
        return this;
    }

    /**
     * Sets latitude of this event.
     *
     * @param lat latitude to set
     * @return this builder for chaining
     */

    public GTSInput setLatitude(Double lat) {
        this.latitude = lat;
        return this;
    }

    /**
     * Sets longitude of this event
     *
     * @param lon longitude to set
     * @return this builder for chaining
     */

    public GTSInput setLongitude(Double lon) {
        this.longitude = lon;
        return this;
    }

    /**
     * Sets elevation of this event as {@link Long}
     *
     * @param elev elevation to set
     * @return this builder for chaining
     */

    public GTSInput setElevation(Long elev) {
        this.elevation = elev;
        return this;
    }

    /**
     * sets the name of the sensor of this event, needs to be an valid GTS identifier.
     *
     * @param gtsClassName name to set for this sensor event.
     * @return this builder for chaining
     */

    public GTSInput setGTSClassName(String gtsClassName) {
        // The name is URL encoded, so "a b" becomes "a+b". Any exception, including for a null
        // name, is swallowed and the previous name stays.
        try {
            this.gtsClassName = URLEncoder.encode(gtsClassName, "UTF-8");
        } catch (Exception ignore) {
        }

        return this;
    }

    /**
     * add labels to this event.
     *
     * @param labels key value pairs to be added to this event.
     * @return this builder for chaining
     */

    public GTSInput setLabels(Map<String, String> labels) {
        // This adds to the existing labels rather than replacing them. Entries are stored without
        // URL encoding, unlike addLabel, and a repeated key overwrites.
        this.labels.putAll(labels);
        return this;
    }

    /**
     * Adds a label to this event as URL encoded string key/value.
     *
     * @param key   to be used for label
     * @param value source of label
     * @return this builder for chaining
     */

    public GTSInput addLabel(String key, String value) {
        try {
            // Key and value are both encoded, so getLabel must be given the encoded key.
            // Exceptions, such as for a null key or value, leave the labels unchanged.
            this.labels.put(URLEncoder.encode(key, "UTF-8"), URLEncoder.encode(value, "UTF-8"));
        } catch (Exception ignore) {
        }
        return this;
    }

    public GTSInput setValue(String value) {
        this.stringValue = value;
        return this;
    }

    public GTSInput setValue(Double value) {
        this.doubleValue = value;
        return this;
    }

    public GTSInput setValue(Boolean value) {
        this.booleanValue = value;
        return this;
    }

    public GTSInput setValue(Long value) {
        this.longValue = value;
        return this;
    }

    public String getLabel(String key) {
        // A missing label reads as an empty string, never null.
        return this.labels.getOrDefault(key, "");
    }


    public String toInputFormat() {
        // The format is ts/lat:lon/elev class{labels} value, for example "1000456/48.1:11.5/500
        // io.miviVia.log{logLevel=INFO} T". Absent optional parts leave empty slots, as in "//
        // io.miviVia.log{k=v} 0".
        return formatOptionalLongValue(timeStamp) + '/' +
                formatOptionalLatitudeAndLongitude() + '/' +
                formatOptionalLongValue(elevation) + ' ' +
                formatMandatoryFieldGTSClassName() + "{" +
                formatLabels() + "} " +
                formatValue();
    }

    @Override
    public String toString() {
        // This throws MissingMandatoryDataException when the class name or labels are missing.
        return toInputFormat();
    }

    private String formatMandatoryFieldGTSClassName() {
        if (gtsClassName == null) throw new MissingMandatoryDataException("gtsClassName");
        return gtsClassName;
    }

    private String formatOptionalLatitudeAndLongitude() {
        var result = "";
        // Location is written only when both coordinates are set. Elevation alone still goes into
        // its own slot.
        if (latitude != null && longitude != null) result = latitude + ":" + longitude;
        return result;
    }

    private String formatLabels() {
        if (!labels.isEmpty()) {
            // The labels are a HashMap, so their order in the output is not stable.
            return labels
                    .entrySet()
                    .stream()
                    .map(entry -> entry.getKey() + '=' + entry.getValue())
                    .collect(Collectors.joining(","));
        } else {
            throw new MissingMandatoryDataException("labels");
        }
    }


    private String formatOptionalLongValue(Long possibleNullValue) {
        if (possibleNullValue == null) return "";
        return possibleNullValue.toString();
    }

    /**
     * Extracts the datapoint value of this event.
     *
     * @return string representation of value of event.
     */

    private String formatValue() {
        // The first non-null value wins in the order long, double, boolean, string. The others are
        // dropped from this output, and no value at all writes "0".
        if (longValue != null) return longValue.toString();
        if (doubleValue != null) return doubleValue.toString();
        if (booleanValue != null) return booleanValue ? "T" : "F";
        // The quotes mark a string value, and encoding keeps spaces and quotes inside it from
        // breaking the line.
        if (stringValue != null)
            return "'" + URLEncoder.encode(stringValue, StandardCharsets.UTF_8) + '\'';
        return "0";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GTSInput gtsInput = (GTSInput) o;
        return Objects.equals(timeStamp, gtsInput.timeStamp) &&
                Objects.equals(latitude, gtsInput.latitude) &&
                Objects.equals(longitude, gtsInput.longitude) &&
                Objects.equals(elevation, gtsInput.elevation) &&
                Objects.equals(gtsClassName, gtsInput.gtsClassName) &&
                Objects.equals(labels, gtsInput.labels) &&
                Objects.equals(stringValue, gtsInput.stringValue) &&
                Objects.equals(longValue, gtsInput.longValue) &&
                Objects.equals(doubleValue, gtsInput.doubleValue) &&
                Objects.equals(booleanValue, gtsInput.booleanValue);
    }

    @Override
    public int hashCode() {
        // All fields are mutable, so the hash changes after any setter.
        return Objects.hash(timeStamp, latitude, longitude, elevation, gtsClassName, labels, stringValue, longValue,
                doubleValue, booleanValue);
    }
}
