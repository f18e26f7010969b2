package io.miviVia.thing;

/**
 * <p>
 * The ActuatorType describes general types of actuators.
 * </p>
 * <p>
 * Custom devices can be actuated by setting the <i>controlType</i> of an <i>ActuatorCohort</i> to <i>content</i> and
 * transmitting and receiving data via means other than ActuatorCommands.
 * </p>
 * <ul>
 *     <li><i>unknown</i> is used when an unsupported/invalid type is specified.</li>
 *     <li><i>light</i> is used for things such as LEDs light bulbs</li>
 *     <li><i>temperature</i> is used for thermostat like applications.</li>
 *     <li><i>lock</i> is a simple lock that accepts momentary, true, or false commands. </li>
 *     <li><i>emergency</i>is commonly used for alarms, sirens, horns, and the like that can be triggered by an <i>emergency</i> sensor. </li>
 *     <li><i>discovery</i> is used for <i>Discovery</i> commands. See {@link io.miviVia.application.Discovery } and {@link Priority }</li>
 * </ul> */

public enum ActuatorType {
    /**
     * Constants are serialized by name(), so renaming one changes the value on the wire. Names not
     * found here parse to unknown in ActuatorCommand and ActuatorCommandSpec.
     */
    unknown,
    light,
    temperature,
    lock,
    emergency,
    discovery
}
