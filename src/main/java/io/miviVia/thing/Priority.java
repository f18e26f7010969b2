package io.miviVia.thing;

/**
 * The Priority interface contains integers that define the commonly used priority values for the
 * {@link ActuatorCommand }.
 * </p>
 * <p>
 * <li><i>EMERGENCY</i> priority makes a command take precedence over all other actuator commands.</li>
 * </p>
 * <p>
 * <li><i>HIGH</i> priority normally implies that the command overrides all automatic commands that are sent to an actuator except for emergencies.</li>
 * </p>
 * <p>
 * <li><i>NORMAL</i> priority is used for automatically issued actuator commands so that they can be easily overridden by a user.</li>
 * </p>
 * <p>
 * <li><i>MEDIUM</i> priority is used for commands that require access to a specific priority that is less than <i>NORMAL</i>.</li>
 * </p>
 * <p>
 * <li><i>LOW</i> priority is reserved for commands of the lowest priority. Clients should issue commands with this priority when they know that any other commands that may be on the actuator are a higher priority.</li>
 */

public interface Priority {

    /**
     * The default priority is 512. Clients should use this priority unless there's a very good reason not to.
     */

    int NORMAL = 512;

    /**
     * There are some scenarios where a client wants to issue a priority lower than normal. In this case the client can
     * use a value somewhere between 256 and 512. The lower the priority, the easier it will be overridden. A value
     * of 256 is the MEDIUM priority.
     */

    int MEDIUM = 256;

    /**
     * Medium priority commands can be overridden by lower values. A LOW priority would be a value of 128.
     */

    int LOW = 128;

    /**
     * A value greater than NORMAL but less than EMERGENCY would be a HIGH priority value and can often be used for
     * automation wherein actuator commands need to override automatic commands.
     */

    int HIGH = 1024;

    /**
     * There are a very few use cases where sensor data and actuator commands need to be processed as fast as possible.
     * The priority can be used by the underlying digital plumbing to give priority to messages based on the
     * <i>priority</i> value.
     */

    int EMERGENCY = 2048;
}
