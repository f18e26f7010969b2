package io.miviVia.thing;

import io.miviVia.json.JSONObject;

import java.util.Objects;

/**
 * The ActuatorCommandSpec class represents a command to be sent to a group of actuators. In an ActuatorGroup the
 * local {@link io.miviVia.service.RestService } will translate the spec into an {@link ActuatorCommand }.
 * <P>
 * An ActuatorGroup is indirectly identified using an <i>EndpointSpec</i>.
 * </P> */

public final class ActuatorCommandSpec  {

    /**
     * The parameter spec is keyed "c" here but "b" in ActuatorCommand, so the two JSON forms are
     * not interchangeable.
     */
    private static final String ACTUATOR_TYPE = "a";
    private static final String PARAMETER_SPEC = "c";

    private ActuatorType actuatorType;
    private ParameterSpec parameterSpec;

    /**
     * Creates a new empty ActuatorCommandSpec instance. */

    public ActuatorCommandSpec() {
    }

    /**
     * Returns a serialized JSON representation of this ActuatorCommandSpec. */

    public JSONObject toJSON()
    {
        JSONObject result = new JSONObject();
        // Set actuatorType before serializing: the no-arg constructor leaves it null, and name()
        // on null throws NullPointerException.
        result.put(ACTUATOR_TYPE, actuatorType.name());
        if (parameterSpec != null) {
            result.put(PARAMETER_SPEC, parameterSpec.toJSON());
        }
        return result;
    }

    /**
     * Returns a new ActuatorCommandSpec from an already parsed JSON object. */

    public static ActuatorCommandSpec fromJSON(JSONObject json) {
        ActuatorCommandSpec result = new ActuatorCommandSpec();
        // A missing a key, a non-string value or an unrecognised name all become
        // ActuatorType.unknown.
        try {
            result.actuatorType = ActuatorType.valueOf(json.getString(ACTUATOR_TYPE));
        } catch (Exception ex) {
            result.actuatorType = ActuatorType.unknown;
        }
        // The parameter spec is optional and stays null when c is absent. Keys other than a and c
        // are ignored.
        if (json.containsKey(PARAMETER_SPEC)) result.parameterSpec = ParameterSpec.fromJSON(json.getJSONObject(PARAMETER_SPEC));

        return result;
    }

    /**
     * Sets the {@link ActuatorType} of this ActuatorCommandSpec. */

    public ActuatorCommandSpec setActuatorType(ActuatorType actuatorType) {
        this.actuatorType = actuatorType;
        return this;
    }

    /**
     * Returns the {@link ActuatorType} of this ActuatorCommandSpec. */

    public ActuatorType getActuatorType() {
        return actuatorType;
    }

    /**
     * Sets the {@link ParameterSpec} for this ActuatorCommandSpec. */

    public ActuatorCommandSpec setParameterSpec(ParameterSpec parameterSpec) {
        this.parameterSpec = parameterSpec;
        return this;
    }

    /**
     * Returns the {@link ParameterSpec} for this ActuatorCommandSpec. */

    public ParameterSpec getParameterSpec() {
        return parameterSpec;
    }

    /**
     * Returns a serialized JSON representation of this ActuatorCommandSpec. */

    @Override
    public String toString()
    {
        return toJSON().toString(4);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ActuatorCommandSpec that = (ActuatorCommandSpec) o;
        // actuatorType is compared with equals on this side, so this instance needs a non-null
        // type. parameterSpec may be null on either side.
        return actuatorType.equals(that.actuatorType) && Objects.equals(parameterSpec, that.parameterSpec);
    }

    @Override
    public int hashCode() {
        return Objects.hash(actuatorType, parameterSpec);
    }

}
