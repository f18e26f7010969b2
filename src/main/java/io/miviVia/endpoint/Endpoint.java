/*
 * Holds one federation member's profile (identity signet, names, image, email addresses, features,
 * payment addresses, sensor and actuator specs, priority-keyed commanded values, public tags and
 * policies) and converts it to and from a compact JSON form keyed by short letters. Most setters
 * compare the new value with the current one, write only on a difference, return whether anything
 * changed and then advance lastChanged, which keeps a change timestamp for the whole record.
 * toJSON leaves out values equal to their defaults, and fromJSON starts from a fresh default
 * instance and overwrites only the keys it finds, so a record survives the round trip. Collections
 * use copy-on-write lists and concurrent maps so readers can iterate while other threads update.
 * Equality and hashing depend only on the endpoint ID held in the signet.
 */
package io.miviVia.endpoint;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.content.HyperContent;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.policy.DistributionPolicy;
import io.miviVia.policy.LifeCyclePolicy;
import io.miviVia.security.SecurityManager;
import io.miviVia.subscription.ApplicationType;
import io.miviVia.subscription.CurrencyType;
import io.miviVia.tag.DotTagFactory;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagJournal;
import io.miviVia.thing.ActuatorCommandSpec;
import io.miviVia.thing.ActuatorType;
import io.miviVia.thing.SensorSpec;
import io.miviVia.thing.SensorType;
import io.miviVia.utils.Utils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Endpoint {

    /**
     * Used only by isEmailValid to log why an address check failed.
     */
    private static final Logger LOG = Logger.getLogger(Endpoint.class.getSimpleName());

    /**
     * Short JSON keys shared by toJSON and fromJSON; each must stay unique, because fromJSON
     * dispatches on the key text in a switch and a duplicate would not compile.
     */
    private static final String CREATED = "a";
    private static final String LAST_CHANGED = "b";
    private static final String ENDPOINT_FEATURES = "c";
    private static final String HYPER_CONTENT = "e";
    private static final String RECOVERY_PASSWORD = "g";
    private static final String SIGNET = "h";
    private static final String ENDPOINT_NAME = "i";
    private static final String IMAGE = "j";
    private static final String ENDPOINT_TYPE = "k";
    private static final String ACTUATOR_COMMANDS_CONSUMED = "l";
    private static final String LOCALE = "m";
    private static final String ENDPOINT_STATE = "p";
    private static final String LIFE_CYCLE_POLICY = "r";
    private static final String DISTRIBUTION_POLICY = "s";
    private static final String TAG_JOURNAL = "u";
    private static final String API_VERSION = "w";
    private static final String CURRENCY_MAP = "x";
    private static final String DESCRIPTION = "y";
    private static final String PUBLIC_NAME = "z";
    private static final String PUBLIC_ICON = "A";
    private static final String DEVICE_TYPE = "B";
    private static final String OLD_EMAIL_ADDRESSES = "C";
    private static final String CONTROLLED_BY = "D";
    private static final String COMMANDED_VALUES = "E";
    private static final String SENSORS_PRODUCED = "F";
    private static final String SENSORS_CONSUMED = "G";
    private static final String FEDERATION_FEATURES = "H";

    /**
     * Each key must be written by toJSON and matched by a case in fromJSON, or the field is
     * silently lost on reload.
     */
    private static final String CORE_SENSORS = "I";

    private static final String SIGNED_EMAIL_ADDRESSES = "J";

    /**
     * Both values are in minutes: TimeUnit.MINUTES.toMinutes(15) is 15, and
     * TimeUnit.DAYS.toMinutes(1) is 1440.
     */
    private static final long DEFAULT_POLICY_RESOLUTION = TimeUnit.MINUTES.toMinutes(15);
    private static final long MCP_DEFAULT_POLICY_RESOLUTION = TimeUnit.DAYS.toMinutes(1);

    /**
     * With doStrip false it returns this instance unchanged; with true it builds a reduced view
     * that keeps only the listed public fields.
     */
    public Endpoint strip(boolean doStrip){
        //This is a hack to return only non-meta data about an Endpoint
        if (doStrip){
            // The no-argument constructor builds its own signet and timestamps, and the lines
            // below overwrite them; fields that are not copied (name, hyper content, image,
            // recovery hash, state, policies, endpoint features) keep the defaults of a new
            // instance, so federation features fall back to
            // FederationFeature.defaultFederationFeatures.
            Endpoint result = new Endpoint();
            // Each signed address is replaced by its own strip() result, so the copy's email list
            // is a separate list.
            signedEmailAddresses.forEach((validatedEmailAddress) -> {
                result.signedEmailAddresses.add(validatedEmailAddress.strip());
            });
            // The signet is copied by createCopy, so alias or key changes on the stripped result
            // do not reach this instance.
            result.signet = signet.createCopy();
            result.endpointType = endpointType;
            result.created = created;
            result.lastChanged = lastChanged;
            result.apiVersion = apiVersion;
            result.locale = locale;
            // From here on, maps, lists and the tag journal are assigned by reference, so the
            // stripped result and this instance share these objects and a change through either
            // one shows in both.
            result.currencyTypeToAddressMap = currencyTypeToAddressMap;
            result.deviceDescription = deviceDescription;
            result.publicName = publicName;
            result.publicIcon = publicIcon;
            result.deviceType = deviceType;
            result.controlledBy = controlledBy;
            result.actuatorCommandsConsumed = actuatorCommandsConsumed;
            result.commandedValues = commandedValues;
            result.sensorsProduced = sensorsProduced;
            result.sensorsConsumed = sensorsConsumed;
            result.coreSensors = coreSensors;
            result.publicTagJournal = publicTagJournal;
            return result;
        } else {
            return this;
        }
    }

    /**
     * Epoch milliseconds taken from MiviVia.getSystemCurrentTimeMillis at construction, unless
     * fromJSON overwrites it.
     */
    private long created;
    /**
     * Advanced by most setters; the methods that take a `when` argument (commanded values, tags)
     * move it forward only, while setHyperContent assigns its time outright.
     */
    private long lastChanged;
    private HyperContent hyperContent;
    private String hashedRecoveryPassword;
    /**
     * Holds the federation ID, endpoint ID, alias, network addresses, public key and application
     * type; equals, hashCode and many getters dereference it without a null check.
     */
    protected Signet signet;
    private String endpointName;
    private EndpointType endpointType;
    private HyperContent image;
    private Locale locale = Locale.getDefault();
    /**
     * Package-private, so package code and strip can reach the journal directly; the tag methods
     * below use it.
     */
    TagJournal publicTagJournal = new TagJournal();
    /**
     * Only states other than normal are written to JSON.
     */
    private EndpointState endpointState = EndpointState.normal;

    private LifeCyclePolicy lifeCyclePolicy;
    private DistributionPolicy distributionPolicy;
    /**
     * Ordered list without duplicates once it passes through addIfAbsent; getSignedEmailAddress
     * treats index 0 as the primary address.
     */
    private final CopyOnWriteArrayList<SignedEmailAddress> signedEmailAddresses = new CopyOnWriteArrayList<>();
    /**
     * Emptied whenever a signed address is added or the signed list is replaced.
     */
    private final CopyOnWriteArrayList<String> oldEmailAddresses = new CopyOnWriteArrayList<>();
    
    private final CopyOnWriteArrayList<EndpointFeature> endpointFeatures = new CopyOnWriteArrayList<>();
    /**
     * Starts from the default federation features; fromJSON clears this list before reading so
     * that the stored list, even an empty one, takes the place of the defaults.
     */
    private final CopyOnWriteArrayList<FederationFeature> federationFeatures = new CopyOnWriteArrayList<>(FederationFeature.defaultFederationFeatures);
    private long apiVersion;

    /**
     * Public and mutable, so code that writes to this map directly bypasses the lastChanged
     * updates done by addCurrencyType and the other currency methods.
     */
    public ConcurrentMap<CurrencyType, String> currencyTypeToAddressMap = new ConcurrentHashMap<>();

    public String publicName;
    /**
     * -1 means no icon; toJSON writes the value only when it is 0 or higher.
     */
    public long publicIcon = -1L;
    public String deviceDescription;
    /**
     * unknown is the default and is not written to JSON.
     */
    public DeviceType deviceType = DeviceType.unknown;
    /**
     * null means no controller; isControlledBy(null) is therefore true while this field is null.
     */
    public FederationID controlledBy = null;
    private CopyOnWriteArrayList<ActuatorCommandSpec> actuatorCommandsConsumed = new CopyOnWriteArrayList<>();
    /**
     * Outer key is the actuator type and inner key is a priority; the entry with the largest
     * priority of 0 or above wins in getValueAtHighestPriority.
     */
    public ConcurrentMap<ActuatorType, ConcurrentMap<Integer, String>> commandedValues = new ConcurrentHashMap<>();
    private CopyOnWriteArrayList<SensorSpec> sensorsConsumed = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<SensorSpec> sensorsProduced = new CopyOnWriteArrayList<>();
    /**
     * Holds at most one spec per sensor type when entries are added through addCoreSensor.
     */
    private CopyOnWriteArrayList<SensorSpec> coreSensors = new CopyOnWriteArrayList<>();
    
    /**
     * Defaults the type to human, which toJSON leaves out and fromJSON therefore restores.
     */
    public Endpoint() {
        this(EndpointType.human); // good defaults
    }

    /**
     * Creates a fresh signet, sets created and lastChanged to the same current time and records
     * the running API version.
     */
    public Endpoint(EndpointType type) {
        // The federation ID created here is replaced in Outcast and Anonymous through
        // setFederationID.
        signet = new Signet(new FederationID(), new EndpointID());
        created = MiviVia.getSystemCurrentTimeMillis();
        lastChanged = created;
        endpointType = type; // good default
        apiVersion = MiviVia.getAPIVersion();
    }

    /**
     * Builds an outcast-typed endpoint inside the given federation; setFederationID also bumps
     * lastChanged.
     */
    public static Endpoint Outcast(FederationID federationID) {
        Endpoint endpoint = new Endpoint(EndpointType.outcast);
        endpoint.setFederationID(federationID);
        return endpoint;
    }

    /**
     * Same as Outcast but with the anonymous type.
     */
    public static Endpoint Anonymous(FederationID federationID) {
        Endpoint endpoint = new Endpoint(EndpointType.anonymous);

        endpoint.setFederationID(federationID);
        return endpoint;
    }

    /**
     * Writes only non-default or non-empty values to keep the JSON small; fromJSON relies on the
     * matching defaults of a new Endpoint to fill in what is missing.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        if (signet != null) result.put(SIGNET, signet.toJSON());
        result.put(CREATED, created);
        result.put(LAST_CHANGED, lastChanged);

        if (hyperContent != null) {
            result.put(HYPER_CONTENT, hyperContent.toJSON());
        }
        // Written whether or not a recovery password has been set.
        result.put(RECOVERY_PASSWORD, (hashedRecoveryPassword));
        result.put(TAG_JOURNAL, publicTagJournal.toJSON());
        result.put(ENDPOINT_NAME, endpointName);
        if (image != null) {
            result.put(IMAGE, image.toJSON());
        }
    
        // human is the constructor default, so it is left out; any other type is written by enum
        // name.
        if (endpointType != null) {
            if (!EndpointType.human.equals(endpointType)) {
                result.put(ENDPOINT_TYPE, endpointType.name());
            }
        }

        // Written as Locale.toString and read back by Utils.extractLocalFromString.
        result.put(LOCALE, locale.toString());

        if (!actuatorCommandsConsumed.isEmpty()) {
            JSONArray array = new JSONArray();
            actuatorCommandsConsumed.forEach((definition) -> {
                array.put(definition.toJSON());
            });
            result.put(ACTUATOR_COMMANDS_CONSUMED, array);
        }

        if (!sensorsProduced.isEmpty()) {
            JSONArray array = new JSONArray();
            sensorsProduced.forEach((sensorSpec) -> {
                array.put(sensorSpec.toJSON());
            });
            result.put(SENSORS_PRODUCED, array);
        }

        if (!sensorsConsumed.isEmpty()) {
            JSONArray array = new JSONArray();
            sensorsConsumed.forEach((sensorSpec) -> {
                array.put(sensorSpec.toJSON());
            });
            result.put(SENSORS_CONSUMED, array);
        }

        if (!coreSensors.isEmpty()) {
            JSONArray array = new JSONArray();
            coreSensors.forEach((sensorSpec) -> {
                array.put(sensorSpec.toJSON());
            });
            result.put(CORE_SENSORS, array);
        }

        //save email list
        JSONArray emailArray = new JSONArray();
        signedEmailAddresses.forEach((SignedEmailAddress signedEmailAddress) -> {
            emailArray.put(signedEmailAddress.toJSON());
        });
        // The email array is written even when empty, unlike the other lists.
        result.put(SIGNED_EMAIL_ADDRESSES, emailArray);

        if (!EndpointState.normal.equals(endpointState)) {
            result.put(ENDPOINT_STATE, endpointState.name());
        }

        if (lifeCyclePolicy != null) {
            result.put(LIFE_CYCLE_POLICY, lifeCyclePolicy.toJSON());
        }

        if (distributionPolicy != null) {
            result.put(DISTRIBUTION_POLICY, distributionPolicy.toJSON());
        }

        // Features are stored by enum name; fromJSON drops names that no longer match an enum
        // constant.
        if (!endpointFeatures.isEmpty()) {
            JSONArray array = new JSONArray();
            endpointFeatures.forEach((feature) -> array.put(feature.name()));
            result.put(ENDPOINT_FEATURES, array);
        }

        // When every federation feature has been removed, no key is written; fromJSON has already
        // cleared the defaults, so the endpoint reloads with an empty list and not with the
        // defaults.
        if (!federationFeatures.isEmpty()) {
            JSONArray array = new JSONArray();
            federationFeatures.forEach((feature) -> array.put(feature.name()));
            result.put(FEDERATION_FEATURES, array);
        }

        result.put(API_VERSION, apiVersion);
        if (!currencyTypeToAddressMap.isEmpty()) {
            JSONObject json = new JSONObject();
            currencyTypeToAddressMap.forEach((currencyType, s) -> {
                json.put(currencyType.name(), s);
            });
            result.put(CURRENCY_MAP, json);
        }

        // Null and empty names are both left out, so an empty public name reloads as null.
        if (publicName != null && !publicName.isEmpty()) {
            result.put(PUBLIC_NAME, publicName);
        }
        // For example, the default -1 is left out, while 0 is written.
        if (publicIcon > -1) {
            result.put(PUBLIC_ICON, publicIcon);
        }
        if (deviceDescription != null && !deviceDescription.isEmpty()) {
            result.put(DESCRIPTION, deviceDescription);
        }
        if (deviceType != DeviceType.unknown) {
            result.put(DEVICE_TYPE, deviceType.name());
        }
        if (controlledBy != null) {
            result.put(CONTROLLED_BY, controlledBy.toString());
        }

        // Nested objects such as {actuatorTypeName: {"2": value}}; priorities become string keys
        // because JSON object keys must be strings, and fromJSON parses them back with
        // Integer.parseInt.
        if (!commandedValues.isEmpty()) {
            JSONObject map = new JSONObject();
            commandedValues.forEach((actuatorType, priorityMap) -> {
                JSONObject innerMap = new JSONObject();
                priorityMap.forEach((priority, value) -> {
                    innerMap.put(String.valueOf(priority), value);
                });
                map.put(actuatorType.name(), innerMap);
            });
            result.put(COMMANDED_VALUES, map);
        }
        // Only non-empty lists are written.
        if (!oldEmailAddresses.isEmpty()) {
            //transfer old email addresses
            JSONArray array = new JSONArray();
            oldEmailAddresses.forEach((oldEmailAddress) -> {
                array.put(oldEmailAddress);
            });
            result.put(OLD_EMAIL_ADDRESSES, array);
        }
        return result;
    }

    /**
     * Builds a default Endpoint, then overwrites one field per recognised key; unknown keys fall
     * through the switch with no default branch and are ignored, and fields without a key keep the
     * constructor's values, including the fresh signet and the current time.
     */
    public static Endpoint fromJSON(JSONObject json) {
        Endpoint result = new Endpoint();
        // Must run before the key loop, because the FEDERATION_FEATURES case appends and would
        // otherwise add to the defaults.
        result.federationFeatures.clear();  //reload federationFeatures from JSON
        // Keys are handled in whatever order keySet returns them, which is safe here because no
        // case reads another field of result.
        json.keySet().stream().forEach(new Consumer<String>() {
            @Override
            public void accept(String key) {
                // Several cases swallow parse errors so that one bad field does not reject the
                // whole record; cases without try blocks let exceptions from the JSON accessors
                // propagate out of fromJSON.
                switch (key) {
                    case CREATED: {
                        result.created = json.getLong(key);
                        break;
                    }
                    case LAST_CHANGED: {
                        result.lastChanged = json.getLong(key);
                        break;
                    }
                    // Malformed hyper content leaves the field null.
                    case HYPER_CONTENT: {
                        try {
                            result.hyperContent = HyperContent.fromJSON(json.getJSONArray(key));
                        } catch (Exception ex) {
                            //bad content
                        }
                        break;
                    }
                    case RECOVERY_PASSWORD: {
                        result.hashedRecoveryPassword = json.getString(key);
                        break;
                    }
                    case SIGNET: {
                        // Replaces the constructor's signet entirely, including its endpoint ID,
                        // which decides equals and hashCode.
                        result.signet = Signet.fromJSON(json.getJSONObject(key));
                        break;
                    }
                    case TAG_JOURNAL: {
                        result.publicTagJournal = TagJournal.fromJSON(json.getJSONObject(key));
                        break;
                    }
                    case ENDPOINT_NAME: {
                        result.endpointName = json.getString(key);
                        break;
                    }
                    case IMAGE: {
                        try {
                            result.image = HyperContent.fromJSON(json.getJSONArray(key));
                        } catch (Exception ex) {
                            //bad image
                        }
                        break;
                    }
                    // An unrecognised type name becomes EndpointType.unknown and does not stay
                    // human.
                    case ENDPOINT_TYPE: {
                        try {
                            result.endpointType = EndpointType.valueOf(json.getString(key));
                        } catch (Exception ex) {
                            result.endpointType = EndpointType.unknown;
                        }
                        break;
                    }
                    case LOCALE: {
                        result.locale = Utils.extractLocalFromString(json.getString(key));
                        break;
                    }
                    case ACTUATOR_COMMANDS_CONSUMED: {
                        JSONArray array = json.getJSONArray(key);
                        ArrayList<ActuatorCommandSpec> list = new ArrayList<>();
                        array.forEach((object) -> {
                            ActuatorCommandSpec spec = ActuatorCommandSpec.fromJSON((JSONObject)object);
                            list.add(spec);
                        });
                        result.actuatorCommandsConsumed.addAll(list);
                        break;
                    }
                    case SENSORS_PRODUCED: {
                        JSONArray array = json.getJSONArray(key);
                        ArrayList<SensorSpec> list = new ArrayList<>();
                        array.forEach((object) -> {
                            SensorSpec spec = SensorSpec.fromJSON((JSONObject)object);
                            list.add(spec);
                        });
                        result.sensorsProduced.addAll(list);
                        break;
                    }
                    case SENSORS_CONSUMED: {
                        JSONArray array = json.getJSONArray(key);
                        ArrayList<SensorSpec> list = new ArrayList<>();
                        array.forEach((object) -> {
                            SensorSpec spec = SensorSpec.fromJSON((JSONObject)object);
                            list.add(spec);
                        });
                        result.sensorsConsumed.addAll(list);
                        break;
                    }
                    case CORE_SENSORS: {
                        JSONArray array = json.getJSONArray(key);
                        ArrayList<SensorSpec> list = new ArrayList<>();
                        array.forEach((object) -> {
                            SensorSpec spec = SensorSpec.fromJSON((JSONObject)object);
                            list.add(spec);
                        });
                        result.coreSensors.addAll(list);
                        break;
                    }
                    // addIfAbsent removes duplicates, so a stored list with a repeated address
                    // loads with one copy kept in first-seen order.
                    case SIGNED_EMAIL_ADDRESSES: {
                        JSONArray array = json.getJSONArray(key);
                        for (int i = 0; i < array.length(); i++) {
                            result.signedEmailAddresses.addIfAbsent(SignedEmailAddress.fromJSON(array.getJSONObject(i)));
                        }
                        break;
                    }
                    case OLD_EMAIL_ADDRESSES: {
                        JSONArray array = json.getJSONArray(key);
                        for (int i = 0; i < array.length(); i++) {
                            result.oldEmailAddresses.addIfAbsent(array.getString(i));
                        }
                        break;
                    }
                    // An unrecognised state name leaves the default normal state in place.
                    case ENDPOINT_STATE: {
                        try {
                            result.endpointState = EndpointState.valueOf(json.getString(key));
                        } catch (Exception ex) {
                            //ignored as interpreted as normal
                        }
                        break;
                    } 
                    case LIFE_CYCLE_POLICY: {
                        result.lifeCyclePolicy = LifeCyclePolicy.fromJSON(json.getJSONObject(key));
                        break;
                    }
                    case DISTRIBUTION_POLICY: {
                        result.distributionPolicy = DistributionPolicy.fromJSON(json.getJSONObject(key));
                        break;
                    }
                    case ENDPOINT_FEATURES: {
                        JSONArray array = json.getJSONArray(key);
                        List<EndpointFeature> list = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            try {
                                list.add(EndpointFeature.valueOf(array.getString(i)));
                            } catch (Exception ex) {
                                //ignored
                            }
                        }
                        result.endpointFeatures.addAll(list);
                        break;
                    } 
                    // Appends to the list emptied earlier; unrecognised names are skipped one by
                    // one and the rest still load.
                    case FEDERATION_FEATURES: {
                        JSONArray array = json.getJSONArray(key);
                        for (int i = 0; i < array.length(); i++) {
                            try {
                                result.federationFeatures.add(FederationFeature.valueOf(array.getString(i)));
                            } catch (Exception ex) {
                                //ignored
                            }
                        }
                        break;
                    }
                    case API_VERSION: {
                        result.apiVersion = json.getLong(key);
                        break;
                    } 
                    // Entries whose currency name is not a CurrencyType constant, or whose value
                    // is not a string, are dropped and the remaining entries still load.
                    case CURRENCY_MAP: {
                        JSONObject map = json.getJSONObject(key);
                        map.keySet().forEach((currencyType) -> {
                            try {
                                result.currencyTypeToAddressMap.put(CurrencyType.valueOf(currencyType), map.getString(currencyType));
                            } catch (Exception e) {
                            }
                        });
                        break;
                    }
                    case PUBLIC_ICON: {
                        result.publicIcon = json.getLong(key);
                        break;
                    }
                    case PUBLIC_NAME: {
                        result.publicName = json.getString(key);
                        break;
                    } 
                    case DESCRIPTION: {
                        result.deviceDescription = json.getString(key);
                        break;
                    } 
                    case DEVICE_TYPE: {
                        try {
                            result.deviceType = DeviceType.valueOf(json.getString(key));
                        } catch (Exception ex) {
                            //ignored
                            result.deviceType = DeviceType.unknown;
                        }
                        break;
                    } 
                    case CONTROLLED_BY: {
                        result.controlledBy = FederationID.fromString(json.getString(key));
                        break;
                    } 
                    // Each inner map is built before the actuator type is checked, so an unknown
                    // actuator type discards its whole inner map.
                    case COMMANDED_VALUES: {
                        JSONObject map = json.getJSONObject(key);
                        map.keySet().forEach((actuatorTypeName) -> {
                            JSONObject priorityMap = map.getJSONObject(actuatorTypeName);
                            ConcurrentMap<Integer, String> innerMap = new ConcurrentHashMap<>();
                            priorityMap.keySet().forEach((priorityKey) -> {
                                // A priority key that is not an integer throws
                                // NumberFormatException, which is not caught and ends fromJSON.
                                innerMap.put(Integer.parseInt(priorityKey), priorityMap.getString(priorityKey));
                            });
                            try {
                                result.commandedValues.put(ActuatorType.valueOf(actuatorTypeName), innerMap);
                            } catch (Exception e) {
                            }
                        });
                        break;
                    } 
                }
            }
        });
        return result;
    }

    /**
     * Returns a copy, so callers can change it without affecting this endpoint; an unknown
     * actuator type gives an empty map, never null.
     */
    public HashMap<Integer, String> getCommandedValuesByActuatorType(ActuatorType actuatorType) {
        if (commandedValues.containsKey(actuatorType)) {
            return new HashMap<>(commandedValues.get(actuatorType));
        } else {
            return new HashMap<>();
        }
    }

    /**
     * Stores value at the given priority and reports whether it differs from what was there;
     * `when` can only move lastChanged forward, so with lastChanged 1000 and when 900 the method
     * returns true but lastChanged stays 1000.
     */
    boolean setCommandedValue(ActuatorType actuatorType, int priority, String value, long when) {
        // computeIfAbsent creates the inner map on first use, and put returns the previous value,
        // or null when the priority was empty.
        String oldValue = commandedValues.computeIfAbsent(actuatorType, k -> new ConcurrentHashMap<>()).put(priority, value);
        // The put above has already run, so an equal value is still written; only the return value
        // and lastChanged depend on this check.
        if (!Objects.equals(value, oldValue)) {
            if (when > lastChanged) {
                lastChanged = when;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false when the actuator type or priority has no entry; an emptied inner map stays in
     * commandedValues.
     */
    boolean removeCommandedValue(ActuatorType actuatorType, int priority, long when) {
        ConcurrentMap< Integer, String> map = commandedValues.get(actuatorType);
        if ((map != null) && (map.remove(priority) != null)) {
            if (when > lastChanged) {
                lastChanged = when;
            }
            return true;
        }
        return false;
    }

    /**
     * Linear scan for the largest key; because priority starts at -1, negative priorities are
     * never chosen. For example, {1:"10", 5:"20"} yields "20", while an empty map or {-3:"7"}
     * yields defaultValue.
     */
    private String getValueAtHighestPriority(ActuatorType actuatorType, String defaultValue) {
        ConcurrentMap< Integer, String> map = commandedValues.get(actuatorType);
        if (map != null) {
            // Starting below every usable priority lets the first entry with key 0 or above win at
            // once.
            int priority = -1;
            String result = defaultValue;
            for (Map.Entry<Integer, String> entry : map.entrySet()) {
                if (entry.getKey() > priority) {
                    priority = entry.getKey();
                    result = entry.getValue();
                }
            }
            return result;
        } else {
            return defaultValue;
        }
    }

    /**
     * True only when that exact priority has an entry, whatever its value.
     */
    public boolean isCommandedValue(ActuatorType actuatorType, int priority) {
        ConcurrentMap< Integer, String> map = commandedValues.get(actuatorType);
        if (map != null) {
            return map.containsKey(priority);
        }
        return false;
    }

    /**
     * Uses the highest-priority value and falls back to parsing a double and truncating toward
     * zero, so "42" gives 42, "2.7" gives 2 and "-2.7" gives -2; text that neither parser accepts
     * throws NumberFormatException from Double.parseDouble.
     */
    public long getCommandedValueAsLong(ActuatorType actuatorType, String defaultValue) throws NumberFormatException {
        String value = getValueAtHighestPriority(actuatorType, defaultValue);
        try {
            return Long.parseLong(value);
        } catch (Exception ex) {
            // The long cast truncates, and values beyond the long range saturate at Long.MAX_VALUE
            // or Long.MIN_VALUE.
            return (long) Double.parseDouble(value);
        }
    }

    /**
     * Reads one exact priority and does not fall back to lower priorities; a missing entry uses
     * defaultValue.
     */
    public long getCommandedValueAsLong(ActuatorType actuatorType, int priority, String defaultValue) throws NumberFormatException {
        ConcurrentMap<Integer, String> values = commandedValues.get(actuatorType);
        if (values != null) {
            String value = values.get(priority);
            if (value != null) {
                try {
                    return Long.parseLong(value);
                } catch (Exception ex) {
                    return (long) Double.parseDouble(value);
                }
            }
        }
        // The default goes through Long.parseLong only, so a default such as "2.5" throws here
        // even though a stored "2.5" would give 2.
        return Long.parseLong(defaultValue);
    }

    /**
     * Tries Integer.parseInt first and otherwise uses the long path and narrows it, so
     * "3000000000" becomes the long 3000000000 and then wraps to -1294967296 after the int cast.
     */
    public int getCommandedValueAsInt(ActuatorType actuatorType, String defaultValue) throws NumberFormatException {
        try {
            return Integer.parseInt(getValueAtHighestPriority(actuatorType, defaultValue));
        } catch (Exception ex) {
            // The long path fetches the highest-priority value a second time, so a concurrent
            // update between the two reads can change which value is parsed.
            return (int) getCommandedValueAsLong(actuatorType, defaultValue);
        }
    }

    /**
     * Same exact-priority lookup as the long variant; a stored "2.9" fails Integer.parseInt and
     * then yields 2 through the long path.
     */
    public int getCommandedValueAsInt(ActuatorType actuatorType, int priority, String defaultValue) throws NumberFormatException {
        ConcurrentMap<Integer, String> values = commandedValues.get(actuatorType);
        if (values != null) {
            String value = values.get(priority);
            if (value != null) {
                try {
                    return Integer.parseInt(value);
                } catch (Exception ex) {
                    return (int) getCommandedValueAsLong(actuatorType, priority, defaultValue);
                }
            }
        }
        // The default is parsed with Integer.parseInt only, so a fractional or out-of-range
        // default throws.
        return Integer.parseInt(defaultValue);
    }

    /**
     * A missing value and a missing default both reach Double.parseDouble, which throws for null.
     */
    public double getCommandedValueAsDouble(ActuatorType actuatorType, String defaultValue) throws NumberFormatException {
        return Double.parseDouble(getValueAtHighestPriority(actuatorType, defaultValue));
    }

    public double getCommandedValueAsDouble(ActuatorType actuatorType, int priority, String defaultValue) throws NumberFormatException {
        ConcurrentMap<Integer, String> values = commandedValues.get(actuatorType);
        if (values != null) {
            String value = values.get(priority);
            if (value != null) {
                return Double.parseDouble(value);
            }
        }
        return Double.parseDouble(defaultValue);
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case; null or any other
     * text, including "1" or "yes", yields false.
     */
    public boolean getCommandedValueAsBoolean(ActuatorType actuatorType, String defaultValue) throws NumberFormatException {
        return Boolean.parseBoolean(getValueAtHighestPriority(actuatorType, defaultValue));
    }

    public boolean getCommandedValueAsBoolean(ActuatorType actuatorType, int priority, String defaultValue) throws NumberFormatException {
        ConcurrentMap<Integer, String> values = commandedValues.get(actuatorType);
        if (values != null) {
            String value = values.get(priority);
            if (value != null) {
                return Boolean.parseBoolean(value);
            }
        }
        return Boolean.parseBoolean(defaultValue);
    }

    /**
     * Objects.equals treats two nulls as equal, so passing null matches an endpoint that has no
     * controller.
     */
    public boolean isControlledBy(FederationID federationID) {
        return Objects.equals(federationID, controlledBy);
    }

    /**
     * Ownership is decided by the signet; without a signet the answer is false.
     */
    public boolean isOwner(FederationID federationID) {
        if (signet != null) {
            return signet.isOwner(federationID);
        } else {
            return false;
        }
    }

    /**
     * Uses the current clock time for lastChanged, not a caller-supplied time as the
     * commanded-value methods do.
     */
    boolean setControlledBy(FederationID federationID) {
        if (!Objects.equals(controlledBy, federationID)) {
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            controlledBy = federationID;
            return true;
        }
        return false;
    }

    public FederationID getControlledBy() {
        return controlledBy;
    }

    public boolean isSupportsPayments() {
        return !currencyTypeToAddressMap.isEmpty();
    }

    /**
     * put returns the old address; the change is recorded only when the old address differs from
     * the new one, including when no address existed.
     */
    public synchronized boolean addCurrencyType(CurrencyType currencyType, String address) {
        if (!Objects.equals(currencyTypeToAddressMap.put(currencyType, address), address)) {
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares the whole map by Map.equals first, so passing an equal map leaves lastChanged
     * untouched.
     */
    public synchronized boolean setCurrencyTypeToAddressMap(ConcurrentMap<CurrencyType, String> map) {
        if (!currencyTypeToAddressMap.equals(map)) {
            currencyTypeToAddressMap.clear();
            currencyTypeToAddressMap.putAll(map);
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removing a currency that is absent returns false and does not touch lastChanged.
     */
    public synchronized boolean removeCurrencyType(CurrencyType currencyType) {
        if (currencyTypeToAddressMap.remove(currencyType) != null) {
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        } else {
            return false;
        }
    }

    public String getCurrencyAddress(CurrencyType currencyType) {
        return currencyTypeToAddressMap.get(currencyType);
    }

    /**
     * Returns a snapshot copy, unlike the public field itself.
     */
    public HashMap<CurrencyType, String> getCurrencyTypeToAddressMap() {
        return new HashMap<>(currencyTypeToAddressMap);
    }

    /**
     * Set intersection on currency types only; addresses are not compared. For example, {A, B}
     * against {B, C} gives {B}, and an empty result means no currency both sides accept.
     */
    public Set<CurrencyType> getCommonCurrenciesWith(Endpoint counterParty) {
        Set<CurrencyType> result = new HashSet<>(currencyTypeToAddressMap.keySet());
        result.retainAll(counterParty.currencyTypeToAddressMap.keySet());
        return result;
    }

    /**
     * Looks metadata up in EndpointFactory by this endpoint's ID.
     */
    public EndpointMetaData getMetaData() {
        return EndpointFactory.getMetaData(signet.endpointID);
    }

    public long getWhenFirstAssociated() {
        return EndpointFactory.getMetaData(signet.endpointID).whenFirstAssociated;
    }

    public boolean isPasswordRecoveryProvider() {
        return endpointFeatures.contains(EndpointFeature.passwordRecoveryProvider);
    }

    /**
     * Inverted flag: compression is assumed unless the noCompression feature is listed.
     */
    public boolean isCompressionSupported() {
        return !endpointFeatures.contains(EndpointFeature.noCompression);
    }

    public boolean isPreventScreenCaptureSupported() {
        return endpointFeatures.contains(EndpointFeature.preventsScreenCapture);
    }

    public boolean isBackupProvider() {
        return endpointFeatures.contains(EndpointFeature.backupProvider);
    }

    public boolean supportsCommunities() {
        return endpointFeatures.contains(EndpointFeature.communities);
    }

    /**
     * Returns the live copy-on-write list and not a copy, so changes made through it skip the
     * lastChanged update.
     */
    public List<EndpointFeature> getEndpointFeatures() {
        return endpointFeatures;
    }

    /**
     * Compares as sets, so order and duplicates do not count: [x, x] and [x] are treated as the
     * same and nothing changes.
     */
    boolean setEndpointFeatures(List<EndpointFeature> features) {

        // When the sets differ, the list is replaced with the caller's list as given, duplicates
        // included.
        boolean same = new HashSet<>(features).equals(new HashSet<>(endpointFeatures));

        if (!same) {
            endpointFeatures.clear();
            endpointFeatures.addAll(features);
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * addIfAbsent keeps the list free of repeats; adding a present feature returns false.
     */
    boolean addEndpointFeature(EndpointFeature feature) {
        if (endpointFeatures.addIfAbsent(feature)) {
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    boolean removeEndpointFeature(EndpointFeature feature) {
        if (endpointFeatures.remove(feature)) {
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    boolean isFeatureSupported(EndpointFeature feature) {
        return endpointFeatures.contains(feature);
    }

    /**
     * Returns a copy, unlike getEndpointFeatures.
     */
    List<FederationFeature> getFederationFeatures() {
        return new ArrayList<>(federationFeatures);
    }

    /**
     * Same set-based comparison as setEndpointFeatures; the counter-measure exclusivity kept by
     * addFederationFeature is not enforced here.
     */
    boolean setFederationFeatures(List<FederationFeature> features) {

        boolean same = new HashSet<>(features).equals(new HashSet<>(federationFeatures));

        if (!same) {
            federationFeatures.clear();
            federationFeatures.addAll(features);
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * Keeps at most one of the three electronic counter-measure levels: adding elevated while
     * normal is present removes normal and then adds elevated, and each actual removal updates
     * lastChanged on its own.
     */
    public boolean addFederationFeature(FederationFeature feature) {  //removes conflicting electronic counter measure levels

        // Other features have no matching case and go straight to the add.
        switch (feature) {
            case lowElectronicCounterMeasures: {
                removeFederationFeature(FederationFeature.normalElectronicCounterMeasures);
                removeFederationFeature(FederationFeature.elevatedElectronicCounterMeasures);
                break;
            }
            case normalElectronicCounterMeasures: {
                removeFederationFeature(FederationFeature.lowElectronicCounterMeasures);
                removeFederationFeature(FederationFeature.elevatedElectronicCounterMeasures);
                break;
            }
            case elevatedElectronicCounterMeasures: {
                removeFederationFeature(FederationFeature.lowElectronicCounterMeasures);
                removeFederationFeature(FederationFeature.normalElectronicCounterMeasures);
                break;
            }
        }

        // The return value reflects only this add, so re-adding a level that is already present
        // returns false even when the switch removed something.
        if (federationFeatures.addIfAbsent(feature)) {
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * Package-private, while addFederationFeature is public.
     */
    boolean removeFederationFeature(FederationFeature feature) {
        if (federationFeatures.remove(feature)) {
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    boolean isFeatureSupported(FederationFeature feature) {
        return federationFeatures.contains(feature);
    }

    public long getApiVersion() {
        return apiVersion;
    }

    public EndpointState getEndpointState() {
        return endpointState;
    }

    public boolean isDeleting() {
        return EndpointState.deleting.equals(endpointState);
    }

    public boolean isAdding() {
        return EndpointState.adding.equals(endpointState);
    }

    public boolean isNormal() {
        return EndpointState.normal.equals(endpointState);
    }

    public boolean isNormalOrAdding() {
        return isNormal() || isAdding();
    }

    public boolean isNormalOrAddingOrQuarantined() {
        return isNormal() || isAdding() || isQuarantined();
    }

    public boolean isZeroizingOrDeleting() {
        return isZeroizing() || isDeleting();
    }

    public boolean isZeroizing() {
        return EndpointState.zeroizing.equals(endpointState);
    }

    public boolean isQuarantined() {
        return EndpointState.quarantine.equals(endpointState);
    }

    boolean setAPIVersion(long apiVersion) {
        if (this.apiVersion != apiVersion) {
            this.apiVersion = apiVersion;
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * Unlike most setters, a state change does not update lastChanged; passing null throws from
     * equals only when the states differ, because the current state is the receiver.
     */
    public boolean setEndpointState(EndpointState endpointState) {
        if (!this.endpointState.equals(endpointState)) {
            this.endpointState = endpointState;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Treats the first list entry as the primary address and returns a new empty
     * SignedEmailAddress instead of null when none exist.
     */
    public SignedEmailAddress getSignedEmailAddress() {
        if (!signedEmailAddresses.isEmpty()) {
            return signedEmailAddresses.get(0);
        } else {
            return new SignedEmailAddress();
        }
    }

    public ArrayList<String> getOldEmailAddresses() {
        return  new ArrayList<>(oldEmailAddresses);
    }

    public ArrayList<SignedEmailAddress> getSignedEmailAddresses() {
        return new ArrayList<>(signedEmailAddresses);
    }

    /**
     * Decides whether this endpoint's email requirement is met, checking the signatures of all
     * addresses against the signet's public key.
     */
    public boolean isEmailValid() {
        // Only human endpoints are checked at all.
        if (!EndpointType.human.equals(endpointType)) {
            return true;
        } else {
            ApplicationType applicationType = getApplicationType();
            // These two application types are exempt from the email requirement.
            if (ApplicationType.SOCIETY.equals(applicationType) || 
                ApplicationType.MiviViaChat.equals(applicationType)) {
                return true;
            } else {
                if (signedEmailAddresses.isEmpty()) {
                    LOG.log(Level.WARNING, "No signed email address detected for {0}", getEndpointID());
                    return false;
                } else {            
                    // Every address must verify; the first failure is logged and ends the check
                    // with false.
                    for (SignedEmailAddress signedEmailAddress : signedEmailAddresses) {
                        if (!SecurityManager.getInstance().verifySignedEmailAddress(signet.getEncodedPublicKey(), signedEmailAddress)) {
                            LOG.log(Level.WARNING, "Email address {0} is not valid", signedEmailAddress);
                            return false;
                        }
                    }
                }
            }
            return true;
        }
    }

    /**
     * A new address clears the old-address list; re-adding an address already present changes
     * nothing.
     */
    boolean addSignedEmailAddress(SignedEmailAddress signedEmailAddress) {
        if (signedEmailAddresses.addIfAbsent(signedEmailAddress)) {
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            // Runs only when an address was actually added.
            oldEmailAddresses.clear();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Mutual containsAll compares contents and ignores order and duplicates, so reordering the
     * same addresses is not a change.
     */
    boolean setSignedEmailAddresses(Collection<SignedEmailAddress> signedEmailAddresses) {
        // When they differ, both lists are cleared and the caller's collection is copied in as
        // given.
        if (!(this.signedEmailAddresses.containsAll(signedEmailAddresses) && signedEmailAddresses.containsAll(this.signedEmailAddresses))) {
            this.signedEmailAddresses.clear();
            oldEmailAddresses.clear();
            this.signedEmailAddresses.addAll(signedEmailAddresses);
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * Never removes the last remaining signed address, so isEmailValid keeps at least one address
     * to check once one exists.
     */
    boolean removeSignedEmailAddress(SignedEmailAddress signedEmailAddress) {
        // The size check runs first, so with a single address remove is never attempted and the
        // method returns false.
        if ((signedEmailAddresses.size() > 1) && (signedEmailAddresses.remove(signedEmailAddress))) {
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        } else {
            return false;
        }
    }

    public List<ActuatorCommandSpec> getActuatorCommandsConsumed() {
        return (new ArrayList<>(actuatorCommandsConsumed));
    }

    /**
     * Objects.equals uses List.equals here, so the same specs in a different order count as a
     * change and replace the list.
     */
    boolean setActuatorCommandsConsumed(List<ActuatorCommandSpec> specs) {
        // The list field is never null, so this compares element by element in order; a null specs
        // argument counts as different and then throws in addAll.
        if (!Objects.equals(actuatorCommandsConsumed, specs)) {
            actuatorCommandsConsumed.clear();
            actuatorCommandsConsumed.addAll(specs);
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    public List<SensorSpec> getSensorsProduced() {
        return new ArrayList<>(sensorsProduced);
    }

    boolean setSensorsProduced(List<SensorSpec> specs) {
        if (!Objects.equals(sensorsProduced, specs)) {
            sensorsProduced.clear();
            sensorsProduced.addAll(specs);
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    public List<SensorSpec> getSensorsConsumed() {
        return new ArrayList<>(sensorsConsumed);
    }

    boolean setSensorsConsumed(List<SensorSpec> specs) {
        if (!Objects.equals(sensorsConsumed, specs)) {
            sensorsConsumed.clear();
            sensorsConsumed.addAll(specs);
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    public List<SensorSpec> getCoreSensors() {
        return new ArrayList<>(coreSensors);
    }

    boolean setCoreSensors(List<SensorSpec> specs) {
        if (!Objects.equals(coreSensors, specs)) {
            coreSensors.clear();
            coreSensors.addAll(specs);
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }
    
    /**
     * Keeps one core sensor per sensor type: the existing spec for that type is found before the
     * add and removed after it, so adding spec B for a type that already has spec A leaves only B.
     */
    public boolean addCoreSensor(SensorSpec sensorSpec) {
        // getCoreSensor returns the first spec of that type, or null when none exists.
        SensorSpec oldSensorSpec = getCoreSensor(sensorSpec.sensorType);

        // If an equal spec is already present, nothing changes and the old spec is not looked at
        // again.
        if (coreSensors.addIfAbsent(sensorSpec)) {
            // Between the add and this removal both specs are briefly in the list, so readers may
            // see two specs of one type.
            if (oldSensorSpec != null) {
                coreSensors.remove(oldSensorSpec);
            }
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }
    
    public boolean removeCoreSensor(SensorSpec sensorSpec) {

        if (coreSensors.remove(sensorSpec)) {
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    public boolean isCoreSensors() {
        return !coreSensors.isEmpty();
    }

    /**
     * Scans the list and calls equals on the argument, so a null sensorType throws
     * NullPointerException.
     */
    public boolean isCoreSensor(SensorType sensorType) {
        for (SensorSpec sensorSpec : coreSensors) {
            if (sensorType.equals(sensorSpec.sensorType)) {
               return true;
            }
        }
        return false;
    }

    public boolean isLogSensor()  {
        return isCoreSensor(SensorType.log);
    }
    
    /**
     * Returns the first match in list order, or null when the type is absent.
     */
    public SensorSpec getCoreSensor(SensorType sensorType) {

        for (SensorSpec sensorSpec : coreSensors) {
            if (sensorType.equals(sensorSpec.sensorType)) {
               return sensorSpec;
            }
        }
        return null;
    }

    public SensorSpec getLogSensor()  {
        return getCoreSensor(SensorType.log);
    }
    
    public boolean isCohortSensor() {
        return isCoreSensor(SensorType.cohort);
    }
    
    public SensorSpec getCohortSensor() {
        return getCoreSensor(SensorType.cohort);
    }

    public boolean isContentSensor() {
        return isCoreSensor(SensorType.content);
    }
    
    public SensorSpec getContentSensor() {
        return getCoreSensor(SensorType.content);
    }

    public boolean isMyEndpoint(EndpointID endpointID) {
        return signet.endpointID.equals(endpointID);
    }

    public boolean isMemberOfFederation(FederationID federationID) {
        return signet.federationID.equals(federationID);
    }

    boolean setEndpointName(String endpointName) {
        if (!Objects.equals(this.endpointName, endpointName)) {
            this.endpointName = endpointName;
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    public EndpointType getEndpointType() {
        return endpointType;
    }

    public boolean isHumanOrThing() {
        return isThing() || isHuman();
    }
    
    public boolean isHuman() {
        return EndpointType.human.equals(endpointType);
    }

    public boolean isThing() {
        return EndpointType.thing.equals(endpointType);
    }

    public boolean isReplicator() {
        return EndpointType.replicator.equals(endpointType);
    }

    public boolean isMCP() {
        return EndpointType.mcp.equals(endpointType);
    }

    public boolean isDirectory() {
        return EndpointType.directory.equals(endpointType);
    }

    boolean setType(EndpointType type) {
        if (!endpointType.equals(type)) {
            endpointType = type;
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * Falls back to the endpoint type's name, so an unnamed thing endpoint reports "thing".
     */
    public String getEndpointName() {
        return (endpointName != null) ? endpointName : endpointType.name();
    }

    /**
     * Takes the last space-separated word, so "first middle last" gives "last"; a null or empty
     * name gives "".
     */
    public String getFamilyName() {
        if ((endpointName != null) && !endpointName.isEmpty()) {
            // split drops trailing empty strings, so "first last " still yields "last".
            String[] parts = endpointName.split(" ");
            // A name made only of spaces splits to an empty array, and the name itself is returned
            // unchanged.
            if (parts.length > 0) {
                return (parts[parts.length - 1]);
            } else {
                return (endpointName);
            }
        } else {
            return ("");
        }
    }

    public boolean isImage() {
        return (image != null);
    }

    /**
     * Public, unlike most setters here; passing null removes the image and makes isImage false.
     */
    public boolean setImage(HyperContent image) {
        if (!Objects.equals(this.image, image)) {
            this.image = image;
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    public HyperContent getImage() {
        return image;
    }

    public Locale getLocale() {
        return locale;
    }

    boolean setLocale(Locale locale) {
        if (!Objects.equals(this.locale, locale)) {
            this.locale = locale;
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    public Signet getSignet() {
        return signet;
    }

    /**
     * Copies alias, network addresses and public key into the existing signet while keeping its
     * federation and endpoint IDs, so equals and hashCode are unaffected.
     */
    public boolean setSignet(Signet signet) {
        if (signet == null) {
            throw new MiviViaException("Not allowed to null out signet");
        }
        // The |= operator does not short-circuit, so all three setters run even after the first
        // reports a change.
        boolean changed = this.signet.setAlias(signet.getAlias());
        changed |= this.signet.setNetworkAddresses(signet.getNetworkAddresses());
        changed |= this.signet.setEncodedPublicKey(signet.getEncodedPublicKey());

        return changed;
    }

    public int getBasePort() {
        return signet.getBasePort();
    }

    boolean setBasePort(int basePort) {
        return signet.setBasePort(basePort);
    }

    public Long getAlias() {
        return signet.getAlias();
    }

    boolean setAlias(Long alias) {
        return signet.setAlias(alias);
    }

    public byte[] getEncodedPublicKey() {
        return signet.getEncodedPublicKey();
    }

    /**
     * Rejects null before delegating, since a signet without a key could not verify signed email
     * addresses.
     */
    boolean setEncodedPublicKey(byte[] publicKey) {
        if (publicKey == null) {
            throw new MiviViaException("Not allowed to null out public key");
        }
        return signet.setEncodedPublicKey(publicKey);
    }

    boolean setNetworkAddresses(LinkedList<InetAddress> addresses) {
        if (addresses == null) {
            throw new MiviViaException("Not allowed to null out network addresses");
        }
        return signet.setNetworkAddresses(addresses);
    }

    /**
     * Counts only active tags, as returned by the journal.
     */
    public long getNumberOfPublicTags() {
        return getPublicTags().size();
    }

    public List<Tag> getPublicTags() {
        return publicTagJournal.getActiveTags();
    }

    public List<Tag> getDotTags() {
        return DotTagFactory.getDotTags(signet.federationID);
    }

    /**
     * Math.max keeps lastChanged from moving backwards when `when` is older than the last recorded
     * change.
     */
    boolean addPublicTags(List<Tag> tags, long when) {
        if (publicTagJournal.addTags(tags, when)) {
            lastChanged = Math.max(lastChanged, when);
            return true;
        } else {
            return false;
        }
    }

    public boolean addPublicTag(Tag tag, long when) {
        if (publicTagJournal.addTag(tag, when)) {
            lastChanged = Math.max(lastChanged, when);
            return true;
        } else {
            return false;
        }
    }

    public boolean deletePublicTag(Tag tag, long when) {
        if (publicTagJournal.deleteTag(tag, when)) {
            lastChanged = Math.max(lastChanged, when);
            return true;
        } else {
            return false;
        }
    }

    public boolean containsPublicTag(Tag tag) {
        return publicTagJournal.containsTag(tag);
    }

    public boolean containsDotTag(Tag tag) {
        return DotTagFactory.containsDotTag(signet.federationID, tag);
    }

    public EndpointID getEndpointID() {
        return signet.endpointID;
    }

    public long getCreated() {
        return created;
    }

    public long getLastChanged() {
        return lastChanged;
    }

    public HyperContent getHyperContent() {
        return hyperContent;
    }

    /**
     * Unlike the tag methods, time is assigned outright, so an older time moves lastChanged
     * backwards.
     */
    boolean setHyperContent(HyperContent hyperContent, long time) {
        if (!Objects.equals(this.hyperContent, hyperContent)) {
            this.hyperContent = hyperContent;
            lastChanged = time;
            return true;
        }
        return false;
    }

    public String getRecoveryHashedPassword() {
        return hashedRecoveryPassword;
    }

    /**
     * The argument goes into validateHashedPassword and createHashedPassword, so callers pass the
     * password before hashing; it is re-hashed only when it does not match the stored hash, and
     * lastChanged is not updated.
     */
    boolean setHashedRecoveryPassword(String recoveryPassword) {
        SecurityManager sm = SecurityManager.getInstance();
        // Checking first keeps a repeated password from producing a new hash and a spurious
        // change.
        if (!sm.validateHashedPassword(recoveryPassword, hashedRecoveryPassword)) {
            hashedRecoveryPassword = sm.createHashedPassword(recoveryPassword);
            return true;
        }
        return false;
    }

    /**
     * Delegates to SecurityManager to compare the given password with the stored hash.
     */
    public boolean validateRecoveryPassword(String recoveryPassword) {
        SecurityManager sm = SecurityManager.getInstance();
        return sm.validateHashedPassword(recoveryPassword, hashedRecoveryPassword);
    }

    /**
     * Compares against the getter, which substitutes the default; setting the default while the
     * field is null returns false and leaves the field null.
     */
    boolean setLifeCyclePolicy(LifeCyclePolicy policy) {
        if (!getLifeCyclePolicy().equals(policy)) {
            lifeCyclePolicy = policy;
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        } else {
            return false;
        }
    }

    public LifeCyclePolicy getLifeCyclePolicy() {
        if (lifeCyclePolicy != null) {
            return lifeCyclePolicy;
        } else {
            return LifeCyclePolicy.DEFAULT_LIFE_CYCLE_POLICY;
        }
    }

    boolean setDistributionPolicy(DistributionPolicy policy) {
        if (!getDistributionPolicy().equals(policy)) {
            distributionPolicy = policy;
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Substitutes the default policy when none is set, so callers never receive null from this
     * getter.
     */
    public DistributionPolicy getDistributionPolicy() {
        return Objects.requireNonNullElse(distributionPolicy, DistributionPolicy.DEFAULT_DISTRIBUTION_POLICY);
    }

    /**
     * With no policy set this returns true directly; it does not consult
     * DEFAULT_LIFE_CYCLE_POLICY.
     */
    public boolean isPersistent() {
        if (lifeCyclePolicy != null) {
            return lifeCyclePolicy.isPersistent();
        } else  {
            return true;
        }
    }
    
    public FederationID getFederationID() {
        return signet.federationID;
    }

    /**
     * Updates the signet's federation ID and lastChanged; Outcast and Anonymous use this to place
     * a new endpoint in a given federation.
     */
    public boolean setFederationID(FederationID federationID) {
        if (!signet.federationID.equals(federationID)) {
            signet.federationID = federationID;
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            signet.setFederationID(federationID);
            return true;
        }
        return false;
    }

    boolean setPublicName(String publicName) {
        if (!Objects.equals(this.publicName, publicName)) {
            this.publicName = publicName;
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    public String getPublicName() {
        return publicName;
    }

    boolean setPublicIcon(long publicIcon) {
        if (this.publicIcon != publicIcon) {
            this.publicIcon = publicIcon;
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    public long getPublicIcon() {
        return publicIcon;
    }

    boolean setDeviceDescription(String deviceDescription) {
        if (!Objects.equals(this.deviceDescription, deviceDescription)) {
            this.deviceDescription = deviceDescription;
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    public String getDeviceDescription() {
        return deviceDescription;
    }

    public ApplicationType getApplicationType() {
        return signet.getApplicationType();
    }

    boolean setApplicationType(ApplicationType applicationType) {
        return signet.setApplicationType(applicationType);
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public boolean setDeviceType(DeviceType deviceType) {
        if (!Objects.equals(this.deviceType, deviceType)) {
            this.deviceType = deviceType;
            lastChanged = MiviVia.getSystemCurrentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * Generates a human-readable string that conveys who the sender is,
     * listing the federation, the member and its signed email addresses.
     *
     * @return A string containing who the sender is, in human-readable terms
     */
    public String whoAreYou() {
        StringBuilder sb = new StringBuilder();

        // Format example: "Federation [f] member [e] email a, b", where f and e are the IDs'
        // toString forms.
        sb.append("Federation [").append(signet.federationID.toString()).append("] member [")
                .append(signet.endpointID.toString()).append("] email ");

        boolean first = true;
        // The flag puts ", " between addresses but not before the first; with no addresses the
        // text ends with "email ".
        for (SignedEmailAddress signedEmailAddress : signedEmailAddresses) {
            if (!first) {
                sb.append(", ");
            }
            sb.append(signedEmailAddress.emailAddress);
            first = false;
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        // Pretty-prints the JSON from toJSON with an indent of 4, so the output contains every
        // field toJSON writes.
        return toJSON().toString(4);
    }

    /**
     * Depends only on the endpoint ID, matching equals: the result is 83 * 7 + the ID's hash,
     * which is 581 + that hash.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 83 * hash + Objects.hashCode(this.signet.endpointID);
        return hash;
    }

    /**
     * Two Endpoint objects with the same endpoint ID are equal even when every other field
     * differs, so sets and map keys keep only one of them.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison; this makes no difference while the class is final.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Endpoint other = (Endpoint) obj;
        return Objects.equals(this.signet.endpointID, other.signet.endpointID);
    }

}
