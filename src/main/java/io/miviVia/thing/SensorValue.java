package io.miviVia.thing;

import io.miviVia.json.JSONObject;

/**
 * The SensorValue class represents a single sensor reading. This class can be used to
 * hold industrial strength values with an included ParameterSpec. */

public final class SensorValue {

    /**
     * Key letters differ from SensorSpec: here a is the parameter spec and b the sensor type, the
     * reverse.
     */
    private static final String PARAMETER_SPEC = "a";
    private static final String SENSOR_TYPE = "b";
    private static final String PRIORITY = "c";
    private static final String SYNC_TIME = "d";

    /**
     * The {@link ParameterSpec} that represents the current sensor value and its specification. */

    public ParameterSpec parameterSpec;

    /**
     * The {@link SensorType} represents the type of the sensor being read. See {@link SensorCohort },
     * {@link ActuatorCohort }, and {@link ActuatorType } */

    public SensorType sensorType;

    /**
     * The priority of the SensorValue. See {@link Priority }. */

    public int priority;

    /**
     * <p>
     * The synchronized time of this SensorValue.
     * </p>
     * <p>
     * Sensors SHOULD NOT use this value.
     * </p>
     * <p>
     * Sensors SHOULD rely on the syncTime as returned by <i>Service.getNowUTC()</i> instead.
     * </p>
     */

    public long syncTime;

    /**
     * Creates a new empty SensorValue instance. */

    private SensorValue() {
    }

    /**
     * Creates a new SensorValue instance. E.g. when creating a SensorValue for a temperature sensor, the <i>sensorType</i>
     * could be <i>temperature</i> and the serialized SensorValue might look like the following: <br><br>
     *
     * <pre>
     * {
     *   "a": {
     *     "b": "fahrenheit",
     *     "f": "57.39999999999999857891452847979962825775146484375"
     *   },
     *   "b": "temperature",
     *   "c": 512,
     *   "d": 1665207638675
     * }
     * </pre>
     *
     * @param sensorType The {@link SensorType} of the sensor that produced the SensorValue.
     * @param parameterSpec The {@link ParameterSpec} holding the sensor value.
     * @param priority The priority of this SensorValue as an integer. See {@link Priority}. The higher the number the
     *                 higher the priority of the SensorValue. Yes, even sensor values have a priority. Sensors should not
     *                 be allowed to "talk over" care should be especially be taken for <i>HIGH</i> and above sensor priorities.
     * @param syncTime The synchronized time when the SensorValue was created or sent. Sensors SHOULD rely on the syncTime
     *                 as returned by <i>Service.getNowUTC()</i> instead.
     */

    public SensorValue(SensorType sensorType, ParameterSpec parameterSpec, int priority, long syncTime)
    {
        // References are stored as given, so the caller's ParameterSpec is shared and later
        // changes to it show up here.
        this.sensorType = sensorType;
        this.parameterSpec = parameterSpec;
        this.priority = priority;
        this.syncTime = syncTime;
    }

    /**
     * Returns a JSONObject that represents the SensorValue. */

    public JSONObject toJSON()
    {
        JSONObject result = new JSONObject();
        // Unlike in ActuatorCommand, the parameter spec is always written. Both parameterSpec and
        // sensorType must be non-null, or this throws NullPointerException.
        result.put(PARAMETER_SPEC, parameterSpec.toJSON());
        result.put(SENSOR_TYPE, sensorType.name());
        result.put(PRIORITY, priority);
        result.put(SYNC_TIME, syncTime);
        return result;
    }

    /**
     * Converts a serialized SensorValue back into a SensorValue. */

    public static SensorValue fromJSON(JSONObject json) {
        // Missing keys leave null parameterSpec and sensorType, priority 0 and syncTime 0. Such a
        // value cannot be serialized again until both references are set. Unknown keys are
        // ignored.
        SensorValue result = new SensorValue();
        json.keySet().forEach(key -> {
                    switch (key) {
                        case PRIORITY -> result.priority = json.getInt(key);
                        case SYNC_TIME -> result.syncTime = json.getLong(key);
                        case PARAMETER_SPEC -> result.parameterSpec = ParameterSpec.fromJSON(json.getJSONObject(key));
                        case SENSOR_TYPE -> {
                            try {
                                // A non-string or unrecognised name becomes SensorType.unknown;
                                // failures under the other keys are not caught.
                                result.sensorType = SensorType.valueOf(json.getString(key));
                            } catch (Exception ignored) {
                                result.sensorType = SensorType.unknown;
                            }
                        }
                        default -> {
                        }
                    }
                }
        );
        return result;
    }

    /**
     * Returns the ParameterSpec of this SensorValue. */

    public ParameterSpec getParameterSpec() {
        return parameterSpec;
    }

    /**
     * Sets the ParameterSpec of this SensorValue. */

    public SensorValue setParameterSpec(ParameterSpec parameterSpec) {
        this.parameterSpec = parameterSpec;
        return this;
    }

    /**
     * Returns the type of the sensor represented by this SensorValue. */

    public SensorType getSensorType() {
        return sensorType;
    }

    /**
     * Sets the type of the sensor represented by this SensorValue. */

    public SensorValue setSensorType(SensorType sensorType) {
        this.sensorType = sensorType;
        return this;
    }

    /**
     * Returns the priority of this SensorValue. See {@link Priority}. */

    public int getPriority() {
        return priority;
    }

    /**
     * Sets the priority of this SensorValue. See {@link Priority}. */

    public SensorValue setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * Returns the synchronized time when this SensorValue was created. Sensors SHOULD NOT rely on the time returned
     * by this method. Sensors SHOULD rely on the time returned by {@link io.miviVia.service.Service#getNowUTC }. */

    public long getSyncTime() {
        return syncTime;
    }

    /**
     * Sets the synchronized time for this SensorValue. */

    public SensorValue setSyncTime(long syncTime) {
        this.syncTime = syncTime;
        return this;
    }

    /**
     * Returns a serialized JSON representation of this SensorValue. */

    @Override
    public String toString()
    {
        // There is no equals or hashCode override, so SensorValues with identical content still
        // compare by identity.
        return toJSON().toString(0);
    }
}
