package io.miviVia.thing;

import java.util.List;

/**
 * The <i>SensorType</i> enumeration contains the allowed types of sensor for which sensor values can be sent using the {@link SensorMessage } class.<br><br>
 *
 * The following are examples of <i>SensorType</i>, <i>Units, minimum, maximum</i>, and <i>pattern</i> that would be used
 * in the context of a {@link ParameterSpec } for a {@link io.miviVia.thing.SensorSpec }:<br>
 * <br>
 * <li>relativeHumidity: Units would be percent.</li>
 * <li>temperature: The units of this would be fahrenheit, celsius or kelvin.</li>
 * <li>distance: The units for this would be meter, millimeter, mile, yard, feet, or inch.</li>
 * <li>motion: For this <i>SensorType</i>, the units could be binary.</li>
 *
 * <p>The SensorType enumeration can be expanded.
 * It is suggested that organizations contribute {@link SensorType } ideas and {@link Units } to MiviVia.
 * For custom types, three reserved SensorTypes are provided:</p>
 *
 * <ul>
 *     <li><i>log</i>: Interacts with the {@link io.miviVia.service.Logger } files.</li>
 *     <li><i>cohort</i>: This builtin {@link SensorCohort } can contain any number of {@link CohortInfo } objects for {@link SensorCohort } managed by a {@link io.miviVia.server.SensorServer }.</li>
 *     <li><i>content</i>: This builtin {@link SensorCohort } can contain any numbers of {@link ContentInfo } objects for the {@link SensorCohort }s, {@link ActuatorCohort }s, {@link XMPPServerInfo }.</li>
 * </ul>
 *
 * If new units are needed in the {@link ParameterSpec }, then it is best that the new unit be added to MiviVia directly
 * using a suggestion or pull request.
 * Otherwise, a callback may be needed to convert between the custom units and the units from the library used to
 * generate and process sensor data.
 * Alternatively, the <i>Units.custom</i> value can be used and the parsing of the sensor value done manually.
 * Of course, the value of <i>Units.custom</i> cannot be used by the automated notation parser, but the core MiviVia sensor cohorts can be used instead.
 *
 * <p>The {@link SensorType } is similar to a unique ID. In many cases this device type is concatenated with a sub-type
 * to provide a more customized meaning of how a sensor is being used.</p>
 *
 * <p>For sensors that need to be displayed on an interactive user interface, an optional sub-type can be used to
 * distinguish different locations for dials or switches.
 * Sub-types can also be used by software.</p>
 *
 * <p>
 * There are two important factors to be aware of. First, a Cohort can contain another Cohort's SensorSpec via a Corpus.
 * So when a sensor value is sent to a server the server should always provide the client with the latest coporeal form
 * of the cohort for a sensor to contain.
 *</p>
 *
 * <p>
 * Second, a specific sensor contained by a Cohort may also receive a sensor value from another party. When this occurs
 * the sensor object, represented by the cohort, needs to have its spec updated. When the static method
 * <i>SensorServer.sendSensorMessage</i> is called it searches the <i>CorporeaStore</i> for a coporeal for the Cohort.
 * After acquiring the updated copy of the Cohort it then needs to scan through the Cohort until it reaches the endpointID
 * that identifies the exact sensor to be updated. At this point a copy of the sensor's SensorSpec can be updated, which
 * involves updating the nested content hashes of the respective EntityMap objects.
 * </p>
 */

public enum SensorType {
   /**
    * Constants are serialized by name(), so renaming one changes the value on the wire.
    * Unrecognised names parse to unknown in SensorSpec and SensorValue.
    */
   unknown,
   emergency,
   lightSwitch,
   wallSwitchA,
   wallSwitchB,
   wallSwitchC,
   wallSwitchD,
   virtualKey,
   doorBellButton,
   relativeHumidity,
   temperature,
   distance,
   proximity,
   motion,
   rotation,
   position,
   location,
   acceleration,
   momentum,
   light,
   sound,
   voltage,
   current,
   power,
   frequency,
   force,
   rigidity,
   torque,
   stress,
   strain,
   pressure,
   ph,
   liquidFlowRate,
   volume,
   /**
    * log, cohort and content are the reserved core types held in CORE_SENSOR_TYPES; log and cohort
    * also form CORE_ONLY_SENSOR_TYPES.
    */
   log,
   cohort,
   content;

   /**
    * A list of supported core sensor types that consists of the following:
    *  - cohort *a sensorCohort that contains CohortInfo objects* this can contain *any* of the other sensorCohorts
    *  - log the endpointSpec identifies a specific logger file
    *  - content may contain any number of ContentInfo objects.
    */

   public static final List<SensorType> CORE_SENSOR_TYPES = List.of(log, cohort, content);

    /**
     * A list of supported core sensor types that consists of the following:<br>
     *  - cohort *a sensorCohort that contains CohortInfo objects* this can contain *any* of the other sensorCohorts
     *  - log the endpointSpec identifies a specific logger file.<br>
     *
     * These are only allowed to be managed by an MCP or Replicator implementation.
     */

   public static final List<SensorType> CORE_ONLY_SENSOR_TYPES = List.of(log, cohort);

   /**
    * Returns *true* if the sensor type is a *core* sensor type that contains an object that is used by the low level
    * environment of MiviVia.
    *
    * This method **does not** verify that the contents of the sensor cohort are valid.*/

   public boolean isCoreSensor(SensorType sensorType) {
      // The receiver is ignored and only the argument is checked. So
      // cohort.isCoreSensor(temperature) is false, while temperature.isCoreSensor(log) is true.
      // The lists come from List.of and cannot be changed at runtime.
      return CORE_SENSOR_TYPES.contains(sensorType);
   }

   /**
    * Returns *true* if the sensor type is a type reserved for MCP or Replicator implementations.
    *
    * This method **does not** verify that the contents of the sensor cohort are valid.*/

   public boolean isMCPorReplicatorSensor(SensorType sensorType) {
      // This checks the narrower list: content counts as a core sensor, but
      // isMCPorReplicatorSensor(content) is false.
      return CORE_ONLY_SENSOR_TYPES.contains(sensorType);
   }

   }
