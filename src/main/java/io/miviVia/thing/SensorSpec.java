package io.miviVia.thing;

import io.miviVia.json.JSONObject;

import java.util.Objects;

/**
 * The <i>SensorSpec</i> class represents a <i>sensor</i> value and unit of measurement as well as <i>maximum</i> and <i>minimum</i> values.
 * The sensor spec is used to describe the meaning of an actual <i>sensor value</i> that can be transmitted across the
 * MiviVia network via a {@link SensorMessage }. The SensorSpec is used by a <i>SensorServer</i> to
 * initialize a {@link SensorCohort } and is used by the agent {@link io.miviVia.service.Service }.
 * The units associated with a <i>SensorSpec</i> instance are described in the {@link ParameterSpec } class to which the
 * SensorSpec is tied.<br><br>
 * Example usage:<br><br>
 * <pre>
 *     SensorSpec spec = SensorServer.register(Service instance, EndpointSpec instance, SensorType.temperature);
 * </pre>
 * A <i>SensorServer</i> can create a new SensorSpec instance using an initializer:<br><br>
 * <pre>
 *      SensorSpec result = SensorServer.register(myService, endpointSpec, SensorType.momentum);
 *      result.setParameterSpec()
 *           .setUnits(ParameterSpec.Units.kilogram)
 *           .setMinimum(minimum)
 *           .setMaximum(maximum);
 *      //Example use for a SensorSpec that represents a temperature in degrees Fahrenheit
 *      SensorCohort cohort = SensorServer.registerCohort(
 *      myService,
 *      endpointSpec,
 *      new SensorSpec(SensorType.temperature, new ParameterSpec()
 *          .setUnits(fahrenheit)
 *          .setMinimum(0.0)
 *          .setMaximum(100.0)))

 * </pre>
 * In the above, the only required parameters are <i>sensorType</i> and <i>units</i>.
 * <p>
 * The <i>writeToken</i> field is used for cases where the <i>SensorType</i> is a core MiviVia {@link SensorCohort }. Put simply, a write token is needed to enable System and Agent writing to core sensor cohorts.
 */

public final class SensorSpec {

    /**
     * These single-letter keys are the wire format. Only a is always written; b and c appear when
     * non-null.
     */
    private static final String SENSOR_TYPE = "a";
    private static final String PARAMETER_SPEC = "b";
    private static final String WRITE_TOKEN = "c";

    /**
    * The SensorType that is measured by the sensor and represented by a {@link SensorValue }. */
   
   public SensorType sensorType;
   
   /**
    * The parameter specification of the sensor. */

   public ParameterSpec parameterSpec;

    /**
    * An optional write token that is used only by implementations of existing
    * core cohorts like {@link SensorType.cohort } and {@link SensorType.content } */

   public String writeToken;

   /**
    * Creates an empty SensorSpec instance. */
   
   public SensorSpec()
   {
   }
   
   /**
    * Creates a new SensorSpec instance.
    * @param sensorType the type of the sensor to be created.
    * @param parameterSpec the parameters associated with the sensor. */
    
   public SensorSpec(SensorType sensorType, ParameterSpec parameterSpec)
   {
       // writeToken stays null here, so isValidCoreSensor returns false even for a core sensor
       // type.
       this.sensorType = sensorType;
       this.parameterSpec = parameterSpec;
   }

    /**
     * Creates a new SensorSpec instance.
     * @param sensorType the type of the sensor to be created.
     * @param parameterSpec the parameters associated with the sensor.
     * @param writeToken An optional writeToken that can be used to enable writing to core cohorts like
     *                   {@link SensorType.cohort } and {@link SensorType.content }.
     *
     * **Note** When writeToken is given, the sensor is treated like one associated with a core
     * sensor cohort so be aware that many components in the MiviVia system depend on the sensor to be created with
     * an appropriate <i>writeToken</i>. E.g. {@link NotationManager }, {@link io.miviVia.application.Discovery },
     * and others. */

    public SensorSpec(SensorType sensorType, ParameterSpec parameterSpec, String writeToken)
    {
        this.sensorType = sensorType;
        this.parameterSpec = parameterSpec;
        this.writeToken = writeToken;
    }

    /**
     * Sets the type of the sensor. */

    public SensorSpec setSensorType(SensorType sensorType) {
        this.sensorType = sensorType;
        return this;
    }

    /**
     * Sets the ParameterSpec associated with this SensorSpec. */

    public SensorSpec setParameterSpec(ParameterSpec parameterSpec) {
        this.parameterSpec = parameterSpec;
        return this;
    }

    /**
     * Sets the writeToken needed to write to core sensor cohorts like {@link SensorType.cohort }
     * and {@link SensorType.content }. */

    public SensorSpec setWriteToken(String writeToken) {
        this.writeToken = writeToken;
        return this;
    }

    /**
     * A core sensor is one that is used by classes within the MiviVia runtime. The MiviVia API provides access to
     * the following core sensors:<br />
     *
     * - *cohort*: This sensor holds an array of cohorts and is repeatable.<br />
     * - *log*: The log sensor provides access to the available log files and is repeatable.<br />
     * - *content*: This sensor can be used to hold named content. It's repeatable.<br />
     *
     * This method returns true if the receiver is a valid core sensor. Otherwise false is returned.
     * @return A boolean value indicating whether the sensor spec is a valid core sensor.
     */

    public boolean isValidCoreSensor() {
        // Any enum constant works as the receiver, because isCoreSensor checks only its argument.
        // A core type without a writeToken is never valid, and the token's content is not checked
        // here.
        return SensorType.cohort.isCoreSensor(sensorType) && this.writeToken != null;
    }

    /**
     * Returns a JSONObject that represents this SensorSpec. */

    public JSONObject toJSON()
   {
       JSONObject result = new JSONObject();
       // sensorType must be non-null, or name() throws NullPointerException.
       result.put(SENSOR_TYPE, sensorType.name());
       if (parameterSpec != null)
       {
           result.put(PARAMETER_SPEC, parameterSpec.toJSON());
       }
       if (writeToken != null) {
           result.put(WRITE_TOKEN, writeToken);
       }
       return result;
   }

    /**
    * Converts a serialized JSONObject into a SensorSpec instance. */

      public static SensorSpec fromJSON(JSONObject json) {
       SensorSpec result = new SensorSpec();
       json.keySet().forEach(key -> {
                   switch (key) {
                       case SENSOR_TYPE -> {
                           // A non-string value or unknown name becomes SensorType.unknown. A
                           // missing a key leaves sensorType null, and toJSON then cannot
                           // serialize it.
                           try {
                               result.setSensorType(SensorType.valueOf(json.getString(key)));
                           } catch (Exception ignored) {
                               result.setSensorType(SensorType.unknown);
                           }
                       }
                       case PARAMETER_SPEC -> {
                           result.setParameterSpec(ParameterSpec.fromJSON(json.getJSONObject(key)));
                       }
                       case WRITE_TOKEN -> {
                           // Assigned directly rather than through setWriteToken, with the same
                           // effect.
                           result.writeToken = json.getString(key);
                       }
                       default -> {
                       }
                   }
               }
                   );
           return result;
   }

    /**
     * Returns a String representation of this SensorSpec. The string is serialized JSON. */

    @Override
    public String toString()
   {
       // Uses indent 0, unlike ActuatorCommand and ParameterSpec, which use 4.
       return toJSON().toString(0);
   }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SensorSpec that = (SensorSpec) o;
        // writeToken is part of equality, so the same type and spec with different tokens compare
        // unequal.
        return sensorType == that.sensorType &&
                Objects.equals(parameterSpec, that.parameterSpec) &&
                Objects.equals(writeToken, that.writeToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sensorType, parameterSpec, writeToken);
    }
}
