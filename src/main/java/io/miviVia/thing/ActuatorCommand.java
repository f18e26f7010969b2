package io.miviVia.thing;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The ActuatorCommand class represents a command to be sent to an actuator.
 * <P>
 * An Actuator may belong to more than one {@link io.miviVia.endpoint.Corpus } or {@link io.miviVia.endpoint.Cohort }
 * </P> */

public final class ActuatorCommand {

    /**
     * These single-letter keys are the wire format, so changing one breaks exchange with peers
     * that still use the old letter. The same letters mean other fields in ActuatorCommandSpec and
     * SensorValue.
     */
    private static final String ACTUATOR_TYPE = "a";
    private static final String PARAMETER_SPEC = "b";
    private static final String PRIORITY = "c";
    private static final String APPLIES_TO = "d";
    private static final String SYNC_TIME = "e";

    /**
     * The {@link ActuatorType} of the Actuator. */

    public ActuatorType actuatorType;

    /**
     * The {@link ParameterSpec} of the actuator. */

    public ParameterSpec parameterSpec;

    /**
     * The priority of the ActuatorCommand. See {@link Priority}. */

    public int priority;

    /**
     * The list of {@link EndpointID } to which this ActuatorCommand applies. */

    public final List<EndpointID> appliesTo = new ArrayList<>();

    /**
     * <p>
     * The syncTime of this ActuatorCommand.
     * </p>
     * <p>
     * Actuators SHOULD NOT use this value.
     * </p>
     * Actuators SHOULD rely on the syncTime as returned by <i>Service.getNowUTC()</i> instead.

     */

    public long syncTime;

    /**
     * Creates a new empty ActuatorCommand instance. */

    private ActuatorCommand() {
    }

    /**
     * Creates a new ActuatorCommand. E.g. when creating a command to turn on a light, the <i>actuatorType</i> could be
     * <i>light</i> and <i>parameterSpec</i> might look like the following: <br><br>
     * <pre>
     * {
     *      "a":"light",
     *      "b":{
     *          "b":"percent",
     *          "c":0,
     *          "d":100,
     *          "f":"100"
     *      },
     *      "c":256,
     *      "d":[],
     *      "e":1665204393571
     * }
     * </pre>
     *
     * @param actuatorType The {@link ActuatorType} that is being sent the command.
     * @param parameterSpec The {@link ParameterSpec} to send to the actuator.
     * @param priority The priority of this command as an integer. See {@link Priority}. The higher the number the
     *                 higher the priority of the command.
     * @param endpointIDs The {@link EndpointID endpointIDs} of the Cohorts and/or Corpuses to which this ActuatorCommand applies. If null then the command applies to all Actuators of the given ActuatorType. Otherwise, only Actuators whose EndpointID matches one of those in this list should respond to the command. <b>Note:</b> In most use cases, applying a command to an entire ActuatorGroup can be handled automatically by {@link ActuatorManager }.
     * @param syncTime The synchronized time when the ActuatorCommand was created or sent. Actuators SHOULD rely on the syncTime as returned by <i>Service.getNowUTC()</i> instead.
     */

    public ActuatorCommand(ActuatorType actuatorType, ParameterSpec parameterSpec, int priority, List<EndpointID> endpointIDs, long syncTime)
    {
        // The ParameterSpec is stored by reference and shared with the caller, but the endpoint
        // list is copied into appliesTo. A null endpoint list leaves appliesTo empty, which
        // isAppliesTo treats as matching every endpoint.
        this.actuatorType = actuatorType;
        this.parameterSpec = parameterSpec;
        this.priority = priority;
        if (endpointIDs != null) {
            this.appliesTo.addAll(endpointIDs);
       }
        this.syncTime = syncTime;
    }


    /**
     * Returns a serialized JSON representation of this ActuatorCommand. */

    public JSONObject toJSON()
    {
        // actuatorType must be non-null here, or name() throws NullPointerException. Keys a, c and
        // e are always written; b and d appear only when present.
        JSONObject result = new JSONObject();
        result.put(ACTUATOR_TYPE, actuatorType.name());
        if (parameterSpec != null) {
            result.put(PARAMETER_SPEC, parameterSpec.toJSON());
        }
        result.put(PRIORITY, priority);
        // An empty list is left out rather than written as []. fromJSON then restores an empty
        // list, so both forms mean "applies to all".
        if (!appliesTo.isEmpty()) {
            JSONArray array = new JSONArray();
            appliesTo.forEach(endpointID -> {array.put(endpointID.toString());});
            result.put(APPLIES_TO, array);
        }
        result.put(SYNC_TIME, syncTime);
        return result;
     }

    /**
     * Returns a new ActuatorCommand from an already parsed JSON object. */

    public static ActuatorCommand fromJSON(JSONObject json) {
        // The private constructor leaves every field at its default. A missing key therefore
        // yields a null actuatorType, a null parameterSpec, priority 0 and syncTime 0. Each case
        // writes one field, so keySet order does not matter, and unknown keys are ignored.
        ActuatorCommand result = new ActuatorCommand();
        json.keySet().forEach(key -> {
                    switch (key) {
                        case ACTUATOR_TYPE:
                            // A missing value, a non-string value and a name that is not an
                            // ActuatorType constant all become unknown instead of failing the
                            // parse.
                            try {
                                result.actuatorType = ActuatorType.valueOf(json.getString(key));
                            } catch (Exception ex) {
                                result.actuatorType = ActuatorType.unknown;
                            }
                            break;
                        case PRIORITY:
                            // Unlike the type, a malformed priority, parameter spec, endpoint or
                            // sync time is not caught and aborts the whole parse.
                            result.priority = json.getInt(key);
                            break;
                        case PARAMETER_SPEC:
                            result.parameterSpec = ParameterSpec.fromJSON(json.getJSONObject(key));
                            break;
                        case APPLIES_TO:
                            JSONArray array = json.getJSONArray(key);
                            for (int i = 0; i < array.length(); i++) {
                                result.appliesTo.add(EndpointID.fromString(array.getString(i)));
                            }
                            break;
                        case SYNC_TIME:
                            result.syncTime = json.getLong(key);
                            break;
                        default:
                            break;
                    }
                }
            );
        return result;
    }

    /**
     * Returns <i>true</i> if this command applies to the given {@link io.miviVia.endpoint.EndpointID } */

    public boolean isAppliesTo(EndpointID endpointID) {
        // A null argument matches every command, and an empty appliesTo matches every endpoint.
        // Only a non-empty list restricts.
        if (endpointID == null) {
            return true;
        }

        if (appliesTo.isEmpty()) {
            return true;
        }

        // Membership relies on EndpointID.equals.
        return appliesTo.contains(endpointID);
    }

    /**
     * Adds the given EndpointID to the list of endpoints to which this command applies. */

    public ActuatorCommand addAppliesTo(EndpointID endpointID) {
        // Duplicates are not filtered, so adding the same EndpointID twice stores it twice.
        appliesTo.add(endpointID);
        return this;
    }

    /**
     * Sets the list of EndpointIDs to which this command applies. */

    public ActuatorCommand setAppliesTo(List<EndpointID> endpointIDs) {
        // Clearing before addAll replaces the targets rather than merging them. A null list throws
        // NullPointerException after the clear and leaves appliesTo empty, which then means
        // "applies to all".
        appliesTo.clear();
        appliesTo.addAll(endpointIDs);
        return this;
    }

    /**
     * Returns the list of EndpointIDs to which this command applies. */

    public List<EndpointID> getAppliesTo()
    {
        // Returns a copy, so changes to the result do not alter this command. The public appliesTo
        // field itself can still be changed directly.
        return new ArrayList<>(appliesTo);
    }

    /**
     * Returns the {@link ActuatorType } of this ActuatorCommand. */

    public ActuatorType getActuatorType() {
        return actuatorType;
    }

    /**
     * Sets the {@link ActuatorType} of this ActuatorCommand. */

    public ActuatorCommand setActuatorType(ActuatorType actuatorType) {
        this.actuatorType = actuatorType;
        return this;
    }

    /**
     * Returns <i>true</i> if this ActuatorCommand contains a {@link ParameterSpec }. */

    public boolean isParameterSpec() {
        return this.parameterSpec != null;
    }

    /**
     *  Returns <i>true</i> if the ActuatorCommand contains a {@link ParameterSpec } *and* the ParameterSpec contains a current value */
   
    public boolean isCurrentValue()
    {
        if (isParameterSpec())
        {
            return parameterSpec.isCurrentValue();
        }
        
        return false;
    }
       
    /**
     * Returns the current value of the ActuatorCommand's ParameterSpec */

    public String getCurrentValue()
    {
        // These value accessors delegate without a check and throw NullPointerException when there
        // is no ParameterSpec. Call isParameterSpec or isCurrentValue first.
        return parameterSpec.getCurrentValue();
    }
    
    /**
     * Returns  the current value of the ActuatorCommand's ParameterSpec as a long integer.
     * @throws NumberFormatException if the current value isn't a long or can't be converted to long. */

    public long getLongValue() throws NumberFormatException {
        return parameterSpec.getLongValue();
    }
    
    /**
     * Returns  the current value of the ActuatorCommand's ParameterSpec as an integer.
     * @throws NumberFormatException if the current value isn't an integer or can't be converted to integer. */
    
    public int getIntValue() throws NumberFormatException
    {
        return parameterSpec.getIntValue();
    }
    
    /**
     * Returns  the current value of the ActuatorCommand's ParameterSpec as a double.
     * @throws NumberFormatException is the value can't be parsed as a double. */
    
    public double getDoubleValue() throws NumberFormatException {
        return parameterSpec.getDoubleValue();
    }
    
    /**
     * Returns  the current value of the ActuatorCommand's ParameterSpec as a boolean.
     * Any value other than "true" (ignoring case) yields false. */
    
    public boolean getBooleanValue() throws NumberFormatException
    {
        return parameterSpec.getBooleanValue();
    }
    
    /**
     * Sets the {@link ParameterSpec } of this ActuatorCommand. */

    public ActuatorCommand setParameterSpec(ParameterSpec parameterSpec) {
        this.parameterSpec = parameterSpec;
        return this;
    }

    /**
     * Returns the priority of this ActuatorCommand. See {@link Priority}. */

    public int getPriority() {
        return priority;
    }

    /**
     * Sets the priority of this ActuatorCommand. See {@link Priority}. */

    public ActuatorCommand setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * Returns the synchronized time when this ActuatorCommand was created. Actuators SHOULD NOT rely on the time returned
     * by this method. Actuators SHOULD rely on the time returned by {@link io.miviVia.service.Service#getNowUTC }. */

    public long getSyncTime() {
        return syncTime;
    }

    /**
     * Sets the synchronized time for this ActuatorCommand. */

    public ActuatorCommand setSyncTime(long syncTime) {
        this.syncTime = syncTime;
        return this;
    }

    /**
     * Returns a serialized JSON representation of this ActuatorCommand. */

    @Override
    public String toString()
    {
        return toJSON().toString(4);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ActuatorCommand that = (ActuatorCommand) o;
        // equals and hashCode use only actuatorType and priority. Two light commands at 512 that
        // set 0 and 100 percent compare equal, whatever their appliesTo or syncTime.
        return priority == that.priority && actuatorType == that.actuatorType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(actuatorType, priority);
    }

}
