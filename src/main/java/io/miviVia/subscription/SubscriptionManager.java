/*
 * Keeps a subscriber registry on an MCP. Per-federation and per-endpoint records sit in concurrent
 * maps, are loaded lazily from virtual files in the secure file system, and are indexed by hashed
 * email address and by replicator (next hop). Connect and disconnect reports from replicators flow
 * into handleEndpointConnected and handleEndpointDisconnected, which update those records, direct
 * endpoints to join an existing federation, and push star tags and core sensors through
 * Transporter, usually wrapped in replicatePayload. Core tags, federation core sensors and banned
 * addresses persist through WriteBack jobs or direct SecureFile saves. Trusted tag members sit in
 * a static cache guarded by a static lock. On every device the class also derives this device's
 * application and feature subscriptions from validated star tags and notifies listeners when they
 * change.
 */
package io.miviVia.subscription;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.ConcurrentLRUCache;
import io.miviVia.common.WriteBack;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.endpoint.Signet;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONException;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.AssistanceType;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.EndpointConnectionChangeListener;
import io.miviVia.networking.EventContainer;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.networking.TransactionID;
import io.miviVia.networking.Transporter;
import io.miviVia.notification.Notification;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagID;
import io.miviVia.thing.SensorSpec;
import io.miviVia.thing.SensorType;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;
import io.miviVia.vortex.agents.Reason;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton registered with EndpointFactory as an endpoint-change listener on every device, and
 * with Transporter as a connection-change listener when the device is an MCP; both registrations
 * happen in init, called from the constructor.
 */
public final class SubscriptionManager implements 
        EndpointChangeListener,
        EndpointConnectionChangeListener {
    
    private static final Logger LOG = Logger.getLogger(SubscriptionManager.class.getSimpleName());
    /**
     * Runs the write-back jobs, the daily aging task, the startup restore, the delayed sends (500
     * ms), asynchronous federation clean-up and listener notifications. shutdown stops it with
     * shutdownNow, so queued delayed sends are dropped.
     */
    private final ScheduledExecutorService executorService;
    /**
     * Cleared once by shutdown; handleEndpointConnected checks it before reconciling tags and core
     * sensors.
     */
    private boolean keepRunning = true;
    private final CopyOnWriteArrayList<SubscriptionChangeListener> LISTENERS = new CopyOnWriteArrayList<>();
    
    /**
     * Flipped to true by the first getApplicationSubscriptions call, which then scans this
     * device's tags once; later changes arrive through updateActiveSubscriptionsAndFeatures.
     */
    private final AtomicBoolean setupActiveSubscriptions = new AtomicBoolean(false);
    private final AtomicBoolean setupFeatureSubscriptions = new AtomicBoolean(false);
    /**
     * Returned to callers as the live list, so they see later updates without calling again.
     */
    private final CopyOnWriteArrayList<ApplicationType> activeSubscriptions = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<SubscriptionFeature> activeFeatureSubscriptions = new CopyOnWriteArrayList<>();
    /**
     * subscriptionLock serialises the first scan in getApplicationSubscriptions with the replace
     * step in updateActiveSubscriptionsAndFeatures; featureLock does the same for features.
     */
    private final ReentrantLock subscriptionLock = new ReentrantLock();
    private final ReentrantLock featureLock = new ReentrantLock();
    
    /**
     * These maps and the banned set are created in init only when the device is an MCP and are set
     * to null by shutdown; methods that read them directly assume an MCP that is still running.
     */
    ConcurrentHashMap<FederationID, FederationInformation> federationIDToFederationInformation;
    ConcurrentHashMap<EndpointID, EndpointInformation> endpointIDToEndpointInformation;
    ConcurrentHashMap<String, FederationID> emailToFederationID;
    Set<String> bannedEmailAddresses;
    
    private final ReentrantLock miviViaEmailLock = new ReentrantLock();
    
    /**
     * Routing information base: replicator (next hop) ID to the endpoint IDs it reported
     * connected. Its set sizes are the loads used by computeRecommendedReplicator.
     */
    private ConcurrentHashMap<EndpointID, Set<EndpointID>> nextHopIDToEndpointIDs;  // in the RIB
    
    /**
     * Role flags fixed at construction from MiviVia's endpoint type and subscription setting.
     */
    private final boolean iAmAnMCP = EndpointType.mcp.equals(MiviVia.getEndpointType());
    private final boolean iAmAReplicator = EndpointType.replicator.equals(MiviVia.getEndpointType());
    private final boolean iAmAHuman = EndpointType.human.equals(MiviVia.getEndpointType());
    private final boolean iAmAHumanOrThing = iAmAHuman || EndpointType.thing.equals(MiviVia.getEndpointType());
    private final boolean subscriptionNotRequired = !MiviVia.isSubscriptionRequired();
    
    private final AtomicLong totalEndpointsExpired = new AtomicLong();
    private final AtomicLong totalSubscriptionsEntriesExpired = new AtomicLong();
    private final AtomicLong totalSignetSearches = new AtomicLong();
    /**
     * Incremented by each handleEndpointConnected, handleEndpointDisconnected and handleGetNextHop
     * call, and reset by clearSubscriberStatistics.
     */
    private final AtomicLong totalPacketsProcessed = new AtomicLong();
    /**
     * 730 days in milliseconds. The aging task purges an endpoint whose record reports its grace
     * period expired against now minus this value.
     */
    private static final long GRACE_PERIOD = TimeUnit.DAYS.toMillis(730);
    /**
     * Load statistics written inside the synchronized computeRecommendedReplicator. peakLoading
     * and peakTotalLoading are assigned nowhere else and never reset there, so they act as
     * high-water marks across calls.
     */
    private long peakLoading = 0L;
    private long minimumLoading;
    private EndpointID recommendedReplicatorID;
    private long maximumLoading = 0L;
    private long totalLoading;
    private long peakTotalLoading = 0L;
    
    /**
     * Hashed email address to the core tags granted to that address. Entries are kept even before
     * a federation claims the address, so handleEndpointConnected can apply them when the
     * federation is created. Persisted to the "coreTags" secure file.
     */
    private final ConcurrentMap<String, Set<CoreTagContainer>> emailToCoreTags = new ConcurrentHashMap<>();
    
    /**
     * Static cache of trusted members per tag. A miss loads the set from disk through
     * readTrustedTagMembers, which returns null when there is nothing valid to load.
     */
    private static final ConcurrentLRUCache<TagID, Set<TrustedTagMember>> TRUSTED_TEAM_MEMBERS = new ConcurrentLRUCache<>(
            SubscriptionManager::readTrustedTagMembers,
            10000,
            0.75f,
            100000,
            Runtime.getRuntime().availableProcessors());
    
    private static final String TRUSTED_TAG_MEMBERS_VIRTUAL_DIRECTORY_NAME = "trustedTagMembers";
    /**
     * Static lock around trusted-tag-member file reads, rewrites and set mutations. It is
     * reentrant, so handleDeleteTrustedTag can run while readTrustedTagMembers or
     * handleRemoveTrustedTagMember already holds it.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    
    /**
     * MCP-wide log and cohort core sensors, restored from "coreSensorSpecs". reconcileCoreSensors
     * pushes them to, or withdraws them from, every known endpoint.
     */
    private SensorSpec logSensorSpec;
    private SensorSpec cohortSensorSpec;
    private EndpointID myEndpointID;
    /**
     * Hashed email address to the core sensors granted to that address's federation, saved in full
     * to "federationCoreSensors" by federationCoreSensorWriteBack.
     */
    private final ConcurrentMap<String, Set<SensorSpec>> emailToCoreSensors = new ConcurrentHashMap<>();
    private WriteBack federationCoreSensorWriteBack;
    private WriteBack coreTagsWriteBack;
    private static final long KEY_PAIR_GARBAGE_COLLECTOR_DELAY = TimeUnit.DAYS.toMillis(1L);
    private final Set<FederationID> scheduledKeyPairGarbageCollectors = ConcurrentHashMap.newKeySet();

    /**
     * Holder idiom: the JVM builds INSTANCE once, on the first getInstance call, under
     * class-initialisation locking.
     */
    private static class SingletonHelper {
        private static final SubscriptionManager INSTANCE = new SubscriptionManager();
    }
    
    public static SubscriptionManager getInstance() {
        return SingletonHelper.INSTANCE;
    }
    
    /**
     * An MCP gets Math.min(3, processors / 4) scheduler threads, e.g. 16 processors give min(3, 4)
     * = 3 and 8 give 2; other roles get 2. init must run after the executor exists because it
     * schedules work on it.
     */
    private SubscriptionManager() {
        int numberOfWriteBackThreads = iAmAnMCP ? Math.min(3, Runtime.getRuntime().availableProcessors() / 4) : 2;
        executorService = Executors.newScheduledThreadPool(numberOfWriteBackThreads, 
                new ThreadFactoryWithNamePrefix("SubscriberWriteBackWorkers"));
        init();
    }
    
    @SuppressWarnings("UseSpecificCatch")
    private void init() {
        
        LOG.log(Level.FINE, "Starting subscription manager");
        // Registered on every role so that tag changes on this device refresh the subscription
        // lists.
        EndpointFactory.addEndpointChangeListener(this);
        
        if (iAmAnMCP) {
            
            // Half the processor count, passed to ConcurrentHashMap as its concurrency-level
            // sizing hint.
            int concurrencyLevel = Runtime.getRuntime().availableProcessors() / 2;
            LOG.log(Level.INFO, "Concurrency level set to {0}", concurrencyLevel);
            
            // Runtime.totalMemory is the heap currently reserved by the JVM. Above 100,000,000,000
            // bytes the maps start with multi-million initial capacities to limit rehashing during
            // restore.
            if (Runtime.getRuntime().totalMemory() > 100_000_000_000L) {
                LOG.log(Level.INFO, "Using large memory profile");
                federationIDToFederationInformation = new ConcurrentHashMap<>(5_000_000, 0.75f, concurrencyLevel);
                endpointIDToEndpointInformation = new ConcurrentHashMap<>(25_000_000, 0.75f, concurrencyLevel);
                emailToFederationID = new ConcurrentHashMap<>(5_000_000, 0.75f, concurrencyLevel);
            } else {
                LOG.log(Level.INFO, "Using small memory profile");
                federationIDToFederationInformation = new ConcurrentHashMap<>(100_000, 0.75f, concurrencyLevel);
                endpointIDToEndpointInformation = new ConcurrentHashMap<>(100_000, 0.75f, concurrencyLevel);
                emailToFederationID = new ConcurrentHashMap<>(100_000, 0.75f, concurrencyLevel);
            }
            
            bannedEmailAddresses = ConcurrentHashMap.newKeySet();
                
            nextHopIDToEndpointIDs = new ConcurrentHashMap<>(100, 0.75f, concurrencyLevel);

            // Order matters: restoreDatabases only queues background loading; startAging first
            // fires a day later; restoreCoreTags fills emailToCoreTags before the write-back that
            // saves that map is created.
            restoreDatabases();
            startAging();
            restoreCoreTags();
            // When triggered, serialises the whole emailToCoreTags map as a JSON object of hashed
            // address to an array of container JSON and saves it to "coreTags". An empty map
            // deletes the file instead.
            coreTagsWriteBack = new WriteBack(executorService, 10, 2, TimeUnit.MILLISECONDS, () -> {
                SecureFile secureFile = SecureFileSystem.getSecureFile("coreTags");
                if (emailToCoreTags.isEmpty()) {
                    secureFile.delete();
                } else {
                    JSONObject map = new JSONObject();
                    emailToCoreTags.forEach((key, set) -> {
                        JSONArray array = new JSONArray();
                        set.forEach(container -> array.put(container.toJSON()));
                        map.put(key, array);
                    });
                    secureFile.putJSON(map);
                    secureFile.save();
                }
            });
            restoreCoreSensorSpecs();
            restoreFederationCoreSensors();
            // Rewrites "federationCoreSensors" with every address's sensor set. Unlike the
            // core-tag job, an empty map still saves an empty object rather than deleting the
            // file.
            federationCoreSensorWriteBack = new WriteBack(executorService, 100L, 2L, TimeUnit.MINUTES, () -> {
                JSONObject map = new JSONObject();
                SecureFile secureFile = SecureFileSystem.getSecureFile("federationCoreSensors");
                emailToCoreSensors.forEach((hashedEmailAddress, set) -> {
                    JSONArray array = new JSONArray();
                    set.forEach(sensorSpec -> array.put(sensorSpec.toJSON()));
                    map.put(hashedEmailAddress, array);
                });
                secureFile.putJSON(map);
                secureFile.save();
            });
            
            // Registered last in the MCP branch, so connection callbacks arrive only after the
            // maps and write-backs above exist.
            Transporter.getInstance().addEndpointConnectionChangeListener(this);
            
        }
        
    }
    
    /**
     * Only log and cohort entries are kept; other sensor types in the file are skipped. If the
     * file lists one type twice, the later entry wins.
     */
    private void restoreCoreSensorSpecs() {
        SecureFile secureFile = SecureFileSystem.getSecureFile("coreSensorSpecs");
        if (!secureFile.isEmpty()) {
            JSONArray array = secureFile.getJSONArray();
            for (int i = 0; i < array.length(); i++) {
                SensorSpec sensorSpec = SensorSpec.fromJSON(array.getJSONObject(i));
                switch (sensorSpec.sensorType) {
                    case log: {
                        logSensorSpec = sensorSpec;
                        break;
                    }
                    case cohort: {
                        cohortSensorSpec = sensorSpec;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Synchronized so concurrent add and remove calls write the file one at a time. Saves an array
     * of zero to two specs; an empty array is still saved rather than deleting the file.
     */
    private synchronized void writeBackCoreSensorSpecs() {
        JSONArray array = new JSONArray();
        if (logSensorSpec != null) {
            array.put(logSensorSpec.toJSON());
        }
        if (cohortSensorSpec != null) {
            array.put(cohortSensorSpec.toJSON());
        }
        SecureFile secureFile = SecureFileSystem.getSecureFile("coreSensorSpecs");
        secureFile.putJSON(array);
        secureFile.save();
    }
    
    /**
     * Each key's array becomes a fresh concurrent set that replaces whatever that key held in
     * emailToCoreSensors.
     */
    private void restoreFederationCoreSensors() {
        SecureFile secureFile = SecureFileSystem.getSecureFile("federationCoreSensors");
        if (!secureFile.isEmpty()) {
            JSONObject map = secureFile.getJSONObject();
            map.keySet().forEach(key -> {
                JSONArray array = map.getJSONArray(key);
                Set<SensorSpec> set = ConcurrentHashMap.newKeySet();
                for (int i = 0; i < array.length(); i++) {
                    set.add(SensorSpec.fromJSON(array.getJSONObject(i)));
                }
                emailToCoreSensors.put(key, set);
            });
        }
    }
    
    /**
     * On an MCP, log and cohort specs replace the stored field and are saved. Every endpoint is
     * then reconciled, which also happens for other sensor types even though they are not stored.
     * Other roles pass the spec to EndpointFactory for this endpoint. The spec is built with a
     * null second argument and the given write token.
     */
    public void addCoreSensor(SensorType sensorType, String writeToken) {
        SensorSpec sensorSpec = new SensorSpec(sensorType, null, writeToken);
        if (iAmAnMCP) {
            switch (sensorType) {
                case log : {
                    logSensorSpec = sensorSpec;
                    writeBackCoreSensorSpecs();
                    break;
                }
                case cohort: {
                    cohortSensorSpec = sensorSpec;
                    writeBackCoreSensorSpecs();
                    break;
                }
                default: {
                    break;
                }
            }
            reconcileCoreSensors();
        } else {
            EndpointFactory.handleAddCoreSensor(sensorSpec);
        }
    }

    @SuppressWarnings("CollectionWithoutInitialCapacity")
    public List<SensorSpec> getCoreSensors() {
        if (iAmAnMCP) {
            ArrayList<SensorSpec> result = new ArrayList<>();
            if (logSensorSpec != null) {
                result.add(logSensorSpec);
            }
            if (cohortSensorSpec != null) {
                result.add(cohortSensorSpec);
            }
            return result;
        }
        return EndpointFactory.getMyEndpoint().getCoreSensors();
    }
    
    /**
     * Hashes the address as given (no lowercasing) and returns a copy of its sensor set, or an
     * empty list when the address has none.
     */
    public List<SensorSpec> getCoreSensors(String emailAddress) {
        ArrayList<SensorSpec> result = new ArrayList<>();
        String hashedEmailAddress = io.miviVia.security.SecurityManager.getInstance().hashEmailAddress(emailAddress);
        Set<SensorSpec> set = emailToCoreSensors.get(hashedEmailAddress);
        if (set != null) {
            result.addAll(set);
        }
        return result;
    }
    
    /**
     * Addresses not yet bound to a federation are skipped. If two addresses of one federation both
     * have sensors, the put for whichever the map visits later replaces the other's list.
     */
    public Map<FederationID, List<SensorSpec>> getBoundFederationCoreSensors() {
        HashMap<FederationID, List<SensorSpec>> result = new HashMap<>();
        emailToCoreSensors.forEach((hashedEmailAddress, set) -> {
            FederationID federationID = emailToFederationID.get(hashedEmailAddress);
            if (federationID != null) {
                result.put(federationID, new ArrayList<>(set));
            }
        });
        return result;
    }
    
    /**
     * Work happens only when the spec is new to the address's set. If the address is bound to a
     * loaded federation whose list lacked the spec, the federation is saved and its endpoints are
     * grouped by next hop. Each replicator then gets one replicatePayload carrying addCoreSensor
     * for its group. The file write-back runs whenever the set changed, even with no federation.
     */
    public void addCoreSensor(String emailAddress, SensorType sensorType, String writeToken) {
        String hashedEmailAddress = io.miviVia.security.SecurityManager.getInstance().hashEmailAddress(emailAddress);
        SensorSpec sensorSpec = new SensorSpec(sensorType, null, writeToken);
        if (emailToCoreSensors.computeIfAbsent(hashedEmailAddress, k -> ConcurrentHashMap.newKeySet()).add(sensorSpec)) {
            FederationID federationID = emailToFederationID.get(hashedEmailAddress);
            if (federationID != null) {
                FederationInformation federationInformation = getFederationInformation(federationID);
                if (federationInformation != null && federationInformation.coreSensors.addIfAbsent(sensorSpec)) {
                    saveFederationInformation(federationID);
                    Map<EndpointID, List<EndpointID>> distributionMap = computeNextHops(Collections.singletonList(federationID));
                    distributionMap.forEach((nextHopID, endpointIDs) -> {
                        Transporter.getInstance().send(nextHopID, Payload.replicatePayload(endpointIDs, Payload.addCoreSensor(sensorSpec)));
                    });
                }
            }
            federationCoreSensorWriteBack.writeBack();
        }
    }
    
    /**
     * Replicators and MCPs clear their own stored spec and save and reconcile only when one was
     * set. Other roles look up this endpoint's core sensor of that type and hand it to
     * EndpointFactory for removal.
     */
    public void removeCoreSensor(SensorType sensorType) {
        
        if (iAmAReplicator || iAmAnMCP) {
            switch (sensorType) {
                case log: {
                    if (logSensorSpec != null) {
                        logSensorSpec = null;
                        writeBackCoreSensorSpecs();
                        reconcileCoreSensors();
                    }
                    break;
                }
                case cohort: {
                    if (cohortSensorSpec != null) {
                        cohortSensorSpec = null;
                        writeBackCoreSensorSpecs();
                        reconcileCoreSensors();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        } else {
            SensorSpec sensorSpec = EndpointFactory.getMyEndpoint().getCoreSensor(sensorType);
            if (sensorSpec != null) {
                EndpointFactory.handleRemoveCoreSensor(sensorSpec);
            }
        }
        
    }
    
    /**
     * Runs inside computeIfPresent, so the sends happen while the map entry is being updated. At
     * most one spec of the type is removed, because of the break. Returning null drops the key
     * once its set is empty. The write-back is triggered even when no spec of that type was found.
     */
    public void removeCoreSensor(String emailAddress, SensorType sensorType) {
        String hashedEmailAddress = io.miviVia.security.SecurityManager.getInstance().hashEmailAddress(emailAddress);
        emailToCoreSensors.computeIfPresent(hashedEmailAddress, (k, set) -> {
            for (SensorSpec sensorSpec : set) {
                if (sensorSpec.sensorType.equals(sensorType)) {
                    set.remove(sensorSpec);
                    FederationID federationID = emailToFederationID.get(hashedEmailAddress);
                    if (federationID != null) {
                        FederationInformation federationInformation = getFederationInformation(federationID);
                        if (federationInformation != null && federationInformation.coreSensors.remove(sensorSpec)) {
                            saveFederationInformation(federationID);
                            Map<EndpointID, List<EndpointID>> distributionMap = computeNextHops(Collections.singletonList(federationID));
                            distributionMap.forEach((nextHopID, endpointIDs) -> {
                                Transporter.getInstance().send(nextHopID, Payload.replicatePayload(endpointIDs, Payload.removeCoreSensor(sensorSpec)));
                            });
                        }
                    }
                    break;
                }
            }
            federationCoreSensorWriteBack.writeBack();
            return (set.isEmpty()) ? null : set;
        });
    }

    /**
     * Visits every endpoint ID known to EndpointFactory. An ID whose endpoint is gone resolves to
     * null, which the per-endpoint overload ignores.
     */
    public void reconcileCoreSensors() {
        EndpointFactory.getAllEndpointIDs().forEach(endpointID -> {
            reconcileCoreSensors(EndpointFactory.getEndpoint(endpointID));
        });
    }
    
    /**
     * A null log or cohort field means "withdraw": reconcileCoreSensor then removes any spec of
     * that type the endpoint carries.
     */
    public void reconcileCoreSensors(Endpoint endpoint) {
        if (endpoint == null) {
            return;
        }
        reconcileCoreSensor(endpoint, logSensorSpec, SensorType.log);
        reconcileCoreSensor(endpoint, cohortSensorSpec, SensorType.cohort);
    }
    
    /**
     * MCP, directory and replicator endpoints are reconciled against CORE_ONLY_SENSOR_TYPES and
     * human endpoints against CORE_SENSOR_TYPES. Other endpoint types are left as they are. A
     * missing federation spec for a type withdraws that type from the endpoint.
     */
    private void reconcileFederationMemberCoreSensors(FederationInformation federationInformation, Endpoint endpoint) {
        if (federationInformation == null || endpoint == null) {
            return;
        }
        switch (endpoint.getEndpointType()) {
            case mcp:
            case directory:
            case replicator: {
                SensorType.CORE_ONLY_SENSOR_TYPES.forEach(sensorType -> {
                    reconcileCoreSensor(endpoint, federationInformation.getCoreSensor(sensorType), sensorType);
                });
                break;
            }
            case human: {
                SensorType.CORE_SENSOR_TYPES.forEach(sensorType -> {
                    reconcileCoreSensor(endpoint, federationInformation.getCoreSensor(sensorType), sensorType);
                });
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * With a spec: if the endpoint's list does not contain an equal spec, it is added. Without a
     * spec: any spec of that type on the endpoint is removed. This endpoint is changed locally. A
     * replicator gets the bare payload. Any other endpoint gets it wrapped in replicatePayload
     * addressed to itself. Remote sends are delayed 500 ms on the executor.
     */
    private void reconcileCoreSensor(Endpoint endpoint, SensorSpec sensorSpec, SensorType sensorType) {
        EndpointID endpointID = endpoint.getEndpointID();
        if (sensorSpec != null) {
            List<SensorSpec> coreSensors = endpoint.getCoreSensors();
            if (!coreSensors.contains(sensorSpec)) {
                if (EndpointFactory.getMyEndpointID().equals(endpointID)) {
                    EndpointFactory.handleAddCoreSensor(sensorSpec);
                } else {
                    if (endpoint.isReplicator()) {
                        executorService.schedule(() -> Transporter.getInstance().send(endpointID, 
                                Payload.addCoreSensor(sensorSpec)), 500L, TimeUnit.MILLISECONDS);
                    } else {
                        executorService.schedule(() -> Transporter.getInstance().send(endpointID, 
                                Payload.replicatePayload(Collections.singletonList(endpointID), Payload.addCoreSensor(sensorSpec))), 500L, TimeUnit.MILLISECONDS);
                    }
                }
            } 
        } else {
            SensorSpec sensorSpec_ = endpoint.getCoreSensor(sensorType);
            if (sensorSpec_ != null) {
                if (EndpointFactory.getMyEndpointID().equals(endpoint.getEndpointID())) {
                    EndpointFactory.handleRemoveCoreSensor(sensorSpec_);
                } else {
                    if (endpoint.isReplicator()) {
                        executorService.schedule(() -> Transporter.getInstance().send(endpointID, 
                                Payload.removeCoreSensor(sensorSpec_)), 500L, TimeUnit.MILLISECONDS);
                    } else {
                        executorService.schedule(() -> Transporter.getInstance().send(endpointID, 
                                Payload.replicatePayload(Collections.singletonList(endpointID), Payload.removeCoreSensor(sensorSpec_))), 500L, TimeUnit.MILLISECONDS);
                    }
                }
            }
        }
    }
    
    /**
     * e.g. "trustedTagMembers" + separator + the tag ID's string form.
     */
    private static String getTrustedTagMembersVirtualPath(TagID tagID) {
        return TRUSTED_TAG_MEMBERS_VIRTUAL_DIRECTORY_NAME + File.separator + tagID.toString();
    }
    
    public Set<TrustedTagMember> getTrustedTagMembers(TagID tagID) {
        return TRUSTED_TEAM_MEMBERS.get(tagID);
    }
    
    /**
     * Cache loader, run under the static lock. Members whose federation is unknown or has no
     * endpoints are dropped. For example, three stored members with one federation gone give a set
     * of two, and the file is rewritten. If every member is dropped, the tag's cache entry and
     * file are deleted and null is returned. Corrupt JSON deletes the file. It uses getInstance,
     * so the singleton must be constructed before the cache can load.
     */
    private static Set<TrustedTagMember> readTrustedTagMembers(TagID tagID) {
        try {
            
            lock.lock();
            String virtualPath = getTrustedTagMembersVirtualPath(tagID);
            Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPath);
            
            if (payload == null) {
                return null;
            }
            
            try {

                JSONArray array = payload.getJSONArray();

                LOG.log(Level.FINEST, "Loading members for {0} into cache", tagID);
                Set<TrustedTagMember> set = ConcurrentHashMap.newKeySet();
                boolean changed = false;
                for (int i = 0; i < array.length(); i++) {
                    TrustedTagMember trustedTagMember = TrustedTagMember.fromJSON(array.getJSONObject(i));
                    FederationInformation federationInformation = getInstance().getFederationInformation(trustedTagMember.federationID);
                    if (federationInformation == null || federationInformation.endpointIDs.isEmpty()) {
                        changed = true;
                    } else {
                        set.add(trustedTagMember);
                    }
                }
                if (set.isEmpty()) {
                    // Reentrant call: this thread already holds the lock.
                    handleDeleteTrustedTag(tagID);
                    return null;
                }
                if (changed) {
                    saveTrustedTagMembers(tagID, set);
                }
                return set;
    
            } catch (JSONException ignored) {
                LOG.log(Level.FINE, "Global dictionary entry is corrupted for [{0}]", tagID);
                SecureFileSystem.deleteVirtualFile(virtualPath);
                return null;
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Failed to load global dictionary entry for [" + tagID + "]", ex);
                return null;
            }

        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Takes no lock itself; every caller here already holds the static lock. Logs the elapsed
     * nanoseconds only when the save reports success.
     */
    private static void saveTrustedTagMembers(TagID tagID, Set<TrustedTagMember> set) {
        long startTime = System.nanoTime();
        JSONArray array = new JSONArray();
        set.forEach(trustedTagMember -> array.put(trustedTagMember.toJSON()));
        try {
            String virtualPath = getTrustedTagMembersVirtualPath(tagID);
            if (SecureFileSystem.savePayloadToVirtualFile(Payload.putJSONArray(array), virtualPath)) {
                LOG.log(Level.FINER, "Saved global dictionary entry -> {0} in {1} ns", new Object[]{tagID, System.nanoTime() - startTime});
            }
        } catch (JSONException ex) {
            LOG.log(Level.WARNING, "Failed to save global dictionary entry", ex);
        }
    }
    
    private boolean isBackingFileDoesNotExist(TagID tagID) {
        return SecureFileSystem.getPhysicalFile(getTrustedTagMembersVirtualPath(tagID), false) == null;
    }
    
    
    /**
     * Clears the cache entry before deleting the file, so a concurrent miss cannot serve the stale
     * entry; the reentrant lock lets callers that hold it call this.
     */
    private static void handleDeleteTrustedTag(TagID tagID) {
        try{
            lock.lock();
            TRUSTED_TEAM_MEMBERS.remove(tagID);
            if (SecureFileSystem.deleteVirtualFile(getTrustedTagMembersVirtualPath(tagID))) {
                LOG.log(Level.FINE, "Delete trusted tag [{0}]", tagID);
            }
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * A missing tag gets a new single-member set that is cached and saved. Otherwise the equal
     * member is removed before adding, because Set.add would keep the old element; this way the
     * new object's fields are the ones stored and saved.
     */
    public void handleAddTrustedTagMember(TagID tagID, TrustedTagMember trustedTagMember) {
        try {
            lock.lock();
            Set<TrustedTagMember> set = TRUSTED_TEAM_MEMBERS.get(tagID);
            if (set == null) {
                set = ConcurrentHashMap.newKeySet();
                set.add(trustedTagMember);
                TRUSTED_TEAM_MEMBERS.put(tagID, set);
                saveTrustedTagMembers(tagID, set);
                LOG.log(Level.FINE, "Added trusted tag member {0} to tag {1}", new Object[]{trustedTagMember.federationID, tagID});
            } else {
                set.remove(trustedTagMember);
                set.add(trustedTagMember);
                saveTrustedTagMembers(tagID, set);
                LOG.log(Level.FINE, "Updated trusted tag member {0} for tag {1}", new Object[]{trustedTagMember.federationID, tagID});
            }
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * The set is fetched before the lock is taken; a tag with no stored members loads as null and
     * nothing happens. Removing the last member deletes the tag's file and cache entry instead of
     * saving an empty set.
     */
    public void handleRemoveTrustedTagMember(TagID tagID, TrustedTagMember trustedTagMember) {
        Set<TrustedTagMember> set = TRUSTED_TEAM_MEMBERS.get(tagID);
        try {
            lock.lock();
            if (set != null) {
                set.remove(trustedTagMember);
                LOG.log(Level.FINE, "Removed trusted tag member {0} from tag {1}", new Object[]{trustedTagMember.federationID, tagID});
                if (set.isEmpty()) {
                    handleDeleteTrustedTag(tagID);
                    LOG.log(Level.FINE, "tag {0} no longer has any trusted members", tagID);
                } else {
                    saveTrustedTagMembers(tagID, set);
                }
            }
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Runs asynchronously. The probe member carries only the federation ID, with a null first
     * argument and unknown application type, and is used purely for equality-based removal. Tags
     * emptied by the removal are collected and dropped from the cache after iteration. Files are
     * not rewritten here; a later readTrustedTagMembers load drops members whose federation has
     * vanished.
     */
    private void purgeTrustedTagMember(FederationID federationID) {
        executorService.submit(() -> {
            ArrayList<TagID> toRemove = new ArrayList<>();
            TrustedTagMember trustedTagMember = new TrustedTagMember(null, federationID, ApplicationType.unknown);
            TRUSTED_TEAM_MEMBERS.forEach((tid, set) -> {
                try {
                    lock.lock();
                    if (set.remove(trustedTagMember)) {
                        LOG.log(Level.FINER, "Removed trusted tag member {0} from tag {1}", new Object[]{federationID, tid});
                    }
                    if (set.isEmpty()) {
                        toRemove.add(tid);
                        LOG.log(Level.FINER, "Remove trusted tag {0}", tid);
                    }
                } finally {
                    lock.unlock();
                }
            });
            toRemove.forEach(TRUSTED_TEAM_MEMBERS::remove);
        });
    }
    
    private String getFederationInformationVirtualPath(FederationID federationID) {
        return "federationInformation" + File.separator + federationID.getFileName();
    }
    
    private String getEndpointInformationVirtualPath(EndpointID endpointID) {
        return "endpointInformation" + File.separator + endpointID.getFileName();
    }
    
    /**
     * Containers without a tag ID are skipped, but their key still gets a set, possibly empty.
     */
    private void restoreCoreTags() {
        SecureFile secureFile = SecureFileSystem.getSecureFile("coreTags");
        if (!secureFile.isEmpty()) {
            JSONObject json = secureFile.getJSONObject();
            json.keySet().forEach(key -> {
                Set<CoreTagContainer> set = emailToCoreTags.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
                JSONArray array = json.getJSONArray(key);
                for (int i = 0; i < array.length(); i++) {
                    CoreTagContainer coreTagContainer = CoreTagContainer.fromJSON(array.getJSONObject(i));
                    if (coreTagContainer.tagID != null) {
                        set.add(coreTagContainer);
                    }
                }
            });
        }
    }
    
    /**
     * Needs the endpoint's next hop, because updates travel through that replicator wrapped for
     * this endpoint after 500 ms. Each active journal tag is added when endpoint.addPublicTag
     * reports a change. A star tag of a well-known application goes only to endpoints of that
     * application type. Each deleted reference is sent as a delete when the endpoint's copy
     * changes. With no next hop nothing is sent.
     */
    private void reconcileCoreTags(FederationInformation federationInformation, EndpointInformation endpointInformation, Endpoint endpoint) {
        
        LOG.log(Level.FINER, "Reconciling tags for endpoint {0}", endpoint.getEndpointID());
        
        EndpointID replicatorID = endpointInformation.nextHopID;
        if (replicatorID != null) {
            
            FederationID federationID = federationInformation.federationID;
            List<EndpointID> destinationIDs = Collections.singletonList(endpoint.getEndpointID());
            
            federationInformation.publicTagJournal.activeTagReferences.forEach((tag, when) -> {
                if (tag.isStarTag() && WellKnownApplications.tagIDToApplicationType.containsKey(tag.tagID)) {
                    if (endpoint.getApplicationType().equals(WellKnownApplications.tagIDToApplicationType.get(tag.tagID))
                            && endpoint.addPublicTag(tag, when)) {
                        LOG.log(Level.FINE, "Adding tag {0} to {1}", new Object[]{tag, endpoint.getEndpointID()});
                        executorService.schedule(() -> Transporter.getInstance().send(replicatorID, 
                                Payload.replicatePayload(destinationIDs, Payload.addTag(federationID, tag, when))), 500L, TimeUnit.MILLISECONDS);
                    } else {
                        LOG.log(Level.FINER, "No change to tag {0} for {1}", new Object[]{tag, endpoint.getEndpointID()});
                    }
                } else {
                    if (endpoint.addPublicTag(tag, when)) {
                        LOG.log(Level.FINE, "Adding tag {0} to {1}", new Object[]{tag, endpoint.getEndpointID()});
                        executorService.schedule(() -> Transporter.getInstance().send(replicatorID, 
                                Payload.replicatePayload(destinationIDs, Payload.addTag(federationID, tag, when))), 500L, TimeUnit.MILLISECONDS);
                    } else {
                        LOG.log(Level.FINER, "No change to tag {0} for {1}", new Object[]{tag, endpoint.getEndpointID()});
                    }
                }
            });
            
            federationInformation.publicTagJournal.deletedTagReferences.forEach((tag, when) -> {
                if (endpoint.deletePublicTag(tag, when)) {
                    LOG.log(Level.FINE, "Removing tag {0} from {1}", new Object[]{tag, endpoint.getEndpointID()});
                    executorService.schedule(() -> Transporter.getInstance().send(replicatorID, 
                                Payload.replicatePayload(destinationIDs, Payload.deleteTag(federationID, tag, when))), 500L, TimeUnit.MILLISECONDS);
                }
            });
            
        } else {
            LOG.log(Level.FINER, "No next hop for {0}, can not reconcile tags at this time", endpoint.getEndpointID());
        }
    }
    
    /**
     * Both loops run on executor threads, so init returns before the restore finishes. Endpoints
     * are loaded before federations so that validateFederationInformation, run during each
     * federation load, finds member records instead of pruning them. A file that fails to parse is
     * logged and skipped. The outer task loads banned addresses while the inner task runs.
     */
    @SuppressWarnings("UseSpecificCatch")
    private void restoreDatabases() {
        
        executorService.submit(() -> {

            executorService.submit(() -> {
                long count = 0;
                long startTime = System.nanoTime();
                for (String virtualPath : SecureFileSystem.getVirtualFiles("endpointInformation")) {
                    try {
                        File file = new File(virtualPath);
                        String fileName = file.getName();
                        EndpointID endpointID = EndpointID.fromString(fileName);
                        if (getEndpointInformation(endpointID) != null) {
                            count++;
                        }
                    } catch (Exception restoreException) {
                        LOG.log(Level.WARNING, "Fault restoring endpoint {0}, {1}", new Object[]{virtualPath, restoreException});
                    }
                }
                // Nanoseconds divided by 1e6 gives milliseconds, e.g. 2,500,000 ns logs as 2.5 ms.
                double totalTime = ((System.nanoTime() - startTime) / 1e6);
                LOG.log(Level.INFO, "Restored {0} endpoints in {1} ms", new Object[]{count, totalTime});

                count = 0;
                startTime = System.nanoTime();
                for (String virtualPath : SecureFileSystem.getVirtualFiles("federationInformation")) {
                    try {
                        File file = new File(virtualPath);
                        String fileName = file.getName();
                        FederationID federationID = FederationID.fromString(fileName);
                        if (getFederationInformation(federationID) != null) {
                            count++;
                        }
                    } catch (Exception restoreException) {
                        LOG.log(Level.WARNING, "Fault restoring federation {0}, {1}", new Object[]{virtualPath, restoreException});
                    }
                }
                totalTime = ((System.nanoTime() - startTime) / 1e6);
                LOG.log(Level.INFO, "Restored {0} federations in {1} ms", new Object[]{count, totalTime});
            });

            SecureFile secureFile = SecureFileSystem.getSecureFile("bannedEmailAddresses");
            if (!secureFile.isEmpty()) {

                LOG.log(Level.FINE, "Detected banned email addresses to load");

                try {

                    JSONArray array = secureFile.getJSONArray();

                    LOG.log(Level.FINE, "There are {0} banned email addresses", array.length());

                    for (int i = 0; i < array.length(); i++) {
                        bannedEmailAddresses.add(array.getString(i));
                    }

                } catch (JSONException ex) {
                    LOG.log(Level.WARNING, "Malformed banned email address file", ex);
                    // A malformed file is deleted, leaving the banned set as far as it was filled
                    // before the error.
                    secureFile.delete();
                }

            }

        });

    }
    
    /**
     * The address is lowercased before hashing. If it is bound to a loaded federation and the star
     * tag is new to that federation's journal, one starTagCreated token is charged and the
     * federation is saved. Each endpoint with a next hop is then sent addTag through its
     * replicator; a well-known application's tag goes only to endpoints whose signet has that
     * application type. The tag is always recorded in emailToCoreTags.
     */
    public void addCoreTag(TagID tagID, String tagName, String emailAddress, Map<String, String> attributes, long when) {
        
        String hashedEmailAddress = io.miviVia.security.SecurityManager.getInstance().hashEmailAddress(emailAddress.toLowerCase());
        FederationID counterPartyFederationID = emailToFederationID.get(hashedEmailAddress);
        
        if (counterPartyFederationID != null) {
            
            FederationInformation federationInformation = getFederationInformation(counterPartyFederationID);
            if (federationInformation != null) {
                
                Tag tag = Tag.starTag(tagID, tagName, counterPartyFederationID, attributes);
                if (federationInformation.addPublicTag(tag, when)) {
                    federationInformation.consumeTokens(TokenType.starTagCreated, 1.0d);
                    saveFederationInformation(counterPartyFederationID);

                    federationInformation.endpointIDs.forEach(endpointID -> {

                        EndpointInformation endpointInformation = getEndpointInformation(endpointID);
                        if (endpointInformation != null) {

                            EndpointID replicatorID = endpointInformation.nextHopID;
                            if (replicatorID != null) {

                                List<EndpointID> destinationIDs = Collections.singletonList(endpointID);

                                if (WellKnownApplications.tagIDToApplicationType.containsKey(tag.tagID)) {
                                    if (endpointInformation.getSignet().getApplicationType().equals(WellKnownApplications.tagIDToApplicationType.get(tag.tagID))) {
                                        Transporter.getInstance().send(replicatorID,
                                                Payload.replicatePayload(destinationIDs,
                                                        Payload.addTag(counterPartyFederationID, tag, when)));
                                    }
                                } else {
                                    Transporter.getInstance().send(replicatorID,
                                            Payload.replicatePayload(destinationIDs,
                                                    Payload.addTag(counterPartyFederationID, tag, when)));
                                }

                            }

                        }

                    });
                    
                }
                
            }
        }

        // Remove then add replaces an equal container with the new name, attributes and time. This
        // record is what handleEndpointConnected applies when a federation is first created for
        // the address.
        Set<CoreTagContainer> set = emailToCoreTags.computeIfAbsent(hashedEmailAddress, k -> ConcurrentHashMap.newKeySet());
        CoreTagContainer coreTagContainer = new CoreTagContainer(tagID, tagName, attributes, when);
        set.remove(coreTagContainer);
        set.add(coreTagContainer);
        
        coreTagsWriteBack.writeBack();
        
    }
    
    /**
     * hashed=true takes the address as an already-hashed value; otherwise it is lowercased and
     * hashed. A removed journal entry is saved and broadcast to the federation with
     * sendToFederation. The cached container is removed either way; the key disappears when its
     * set empties, and the write-back always runs.
     */
    public void deleteCoreTag(TagID tagID, String emailAddress, boolean hashed, long when) {
        
        String hashedEmailAddress = hashed ? emailAddress : io.miviVia.security.SecurityManager.getInstance().hashEmailAddress(emailAddress.toLowerCase());
        
        FederationID federationID = emailToFederationID.get(hashedEmailAddress);
        
        if (federationID != null) {
            FederationInformation federationInformation = getFederationInformation(federationID);
            if (federationInformation != null) {
                Tag tag = Tag.starTag(tagID);
                if (federationInformation.deletePublicTag(tag, when)) {
                    LOG.log(Level.FINE, "Removing core tag {0} from federation {1}", new Object[]{tag, federationID});
                    saveFederationInformation(federationID);
                    Transporter.getInstance().sendToFederation(federationID, Payload.deleteTag(federationID, tag, when));
                } else {
                    LOG.log(Level.WARNING, "Tag {0} already removed from federation {1}", new Object[]{tag, federationID});
                }
            } else {
                LOG.log(Level.WARNING, "Unable to find federationInformation for federationID {0}", federationID);
            }
        } else {
            LOG.log(Level.FINER, "coreTag {0} not claimed by a federation", tagID);
        }
        
        emailToCoreTags.computeIfPresent(hashedEmailAddress, (email, set) -> {
            if (set.remove(new CoreTagContainer(tagID))) {
                LOG.log(Level.FINE, "Removed core tag {0} from core tag cache for federation {1}", new Object[]{tagID, federationID});
            }
            return (set.isEmpty()) ? null : set;
        });
        
        coreTagsWriteBack.writeBack();
        
    }
    
    /**
     * Resolves through the endpoint's stored signet, so an unknown endpoint gives null rather than
     * an exception.
     */
    public FederationInformation getFederationInformation(EndpointID endpointID) {
        if (endpointID == null) {
            throw new MiviViaException("Failed to get federationInformation, endpointID is null");
        }
        EndpointInformation endpointInformation = getEndpointInformation(endpointID);
        if (endpointInformation != null) {
            return getFederationInformation(endpointInformation.signet.getFederationID());
        }
        return null;
    }
    
    /**
     * Loads lazily with computeIfAbsent. A null result stores no mapping, so the next call retries
     * the disk. A loaded record is validated; valid ones re-index their addresses in
     * emailToFederationID. An invalid one, which includes a federation left with no endpoints, has
     * its file deleted and its trusted-tag memberships purged.
     */
    public FederationInformation getFederationInformation(FederationID federationID) {
        if (!iAmAnMCP) {
            throw new MiviViaException("This device is not an MCP");
        }
        if (federationID == null) {
            throw new MiviViaException("Failed to get federationInformation, federationID is null");
        }
        return federationIDToFederationInformation.computeIfAbsent(federationID, k -> {
            String virtualPath = getFederationInformationVirtualPath(federationID);
            Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPath);
            if (payload != null) {
                FederationInformation federationInformation = payload.getFederationInformation();
                if (validateFederationInformation(federationID, federationInformation)) {
                    federationInformation.hashedEmailAddresses.forEach(hashedEmailAddress -> {
                        emailToFederationID.put(hashedEmailAddress, federationID);
                    });
                    return federationInformation;
                } else {
                    LOG.log(Level.WARNING, "Removing invalid federation {0}", federationID);
                    SecureFileSystem.deleteVirtualFile(virtualPath);
                    purgeTrustedTagMember(federationID);
                    return null;
                }
            }
            return null;
        });
    }
    
    /**
     * Goes through the getter, so a record that isn't cached is loaded and validated before being
     * written. An unknown ID only logs.
     */
    private void saveFederationInformation(FederationID federationID) {
        if (federationID == null) {
            throw new MiviViaException("Failed to save federationInformation, federationID is null");
        }
        FederationInformation federationInformation = getFederationInformation(federationID);
        if (federationInformation != null) {
            String virtualPath = getFederationInformationVirtualPath(federationID);
            SecureFileSystem.savePayloadToVirtualFile(Payload.putFederationInformation(federationInformation), virtualPath);
        } else {
            LOG.log(Level.INFO, "FederationInformation for federation {0} missing", federationID);
        }
    }

    
    /**
     * Same lazy computeIfAbsent load as federations, but without validation; a missing file yields
     * null and is retried next time.
     */
    public EndpointInformation getEndpointInformation(EndpointID endpointID) {
        if (!iAmAnMCP) {
            throw new MiviViaException("This device is not an MCP");
        }
        if (endpointID == null) {
            throw new MiviViaException("Failed to get endpointInformation, endpointID is null");
        }
        return endpointIDToEndpointInformation.computeIfAbsent(endpointID, k -> {
            String virtualPath = getEndpointInformationVirtualPath(endpointID);
            Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPath);
            if (payload != null) {
                return payload.getEndpointInformation();
            }
            return null;
        });
    }
    
    /**
     * A record that cannot be found is silently not saved.
     */
    private void saveEndpointInformation(EndpointID endpointID) {
        if (endpointID == null) {
            throw new MiviViaException("Failed to save endpointInformation, endpointID is null");
        }
        EndpointInformation endpointInformation = getEndpointInformation(endpointID);
        if (endpointInformation != null) {
            String virtualPath = getEndpointInformationVirtualPath(endpointID);
            SecureFileSystem.savePayloadToVirtualFile(Payload.putEndpointInformation(endpointInformation), virtualPath);
        }
    }
    
    /**
     * Only a replicator forwards the charge to the MCP, with the payload's string form as the
     * second argument; other roles log a warning and drop it.
     */
    public void consumeTokensFor(FederationID fromFederationID, Map<TokenType, Double> tokens) {
        if (fromFederationID == null) {
            throw new MiviViaException("Failed to consume tokens for a given federation, federationID is null");
        }
        if (tokens == null || tokens.isEmpty()) {
            throw new MiviViaException("Failed to consume tokens for federation " + fromFederationID + ", tokens is null or empty");
        }
        if (iAmAReplicator) {
            Payload payload = Payload.consumeTokens(fromFederationID, tokens);
            Transporter.getInstance().sendToMCP(payload, payload.toString());
        } else {
            LOG.log(Level.WARNING, "Call to consumeTokensFor by a device that is not a replicator");
        }
    }
    
    /**
     * Any role may call this; the tokens go to this device's replicator without a federation ID
     * attached.
     */
    public void consumeTokens(Map<TokenType, Double> tokens) {
        if (tokens == null || tokens.isEmpty()) {
            throw new MiviViaException("Failed to consume tokens, tokens is null or empty");
        }
        Payload payload = Payload.consumeTokens(tokens);
        Transporter.getInstance().sendToReplicator(payload);
    }
    
    /**
     * MCP-side handler: null, empty or unknown inputs are logged and ignored rather than thrown,
     * then the charge is applied and the federation is saved.
     */
    public void handleConsumeTokens(FederationID federationID, Map<TokenType, Double> tokens) {
        if (federationID == null) {
            LOG.log(Level.WARNING, "Failed to handle consuming tokens, federationID was null");
            return;
        }
        if (tokens == null) {
            LOG.log(Level.WARNING, "Failed to handle consuming tokens, tokens was null");
            return;
        }
        if (tokens.isEmpty()) {
            LOG.log(Level.WARNING, "Tokens were empty on call to consume tokens");
            return;
        }
        FederationInformation federationInformation = getFederationInformation(federationID);
        if (federationInformation == null) {
            LOG.log(Level.WARNING, "Failed to handle consuming tokens, federationInformation is missing");
            return;
        }
        federationInformation.consumeTokens(tokens);
        saveFederationInformation(federationID);
        LOG.log(Level.FINER, "Consumed tokens for federation {0}, tokens {1}", new Object[]{federationID, tokens});
    }
    
    /**
     * Keys are the caller's addresses as given; lookup lowercases before hashing. Addresses that
     * are unbound, unloaded, or have no consumed tokens are left out, and each value is a copy.
     */
    public Map<String, Map<TokenType, Double>> getTokenCounts(Set<String> emailAddresses) {
        
        Map<String, Map<TokenType, Double>> result = new HashMap<>();
        
        emailAddresses.forEach(emailAddress -> {
            String hashedEmailAddress = io.miviVia.security.SecurityManager.getInstance().hashEmailAddress(emailAddress.toLowerCase());
            FederationID federationID = emailToFederationID.get(hashedEmailAddress);
            if (federationID != null) {
                FederationInformation federationInformation = getFederationInformation(federationID);
                if (federationInformation != null) {
                    HashMap<TokenType, Double> map = new HashMap<>(federationInformation.tokensConsumed);
                    if (!map.isEmpty()) {
                        result.put(emailAddress, map);
                    }
                }
            }
        });
        
        return result;
        
    }
    
    /**
     * createSecureFile is used for both branches; an empty set deletes the file instead of saving
     * an empty array.
     */
    private void writeBackBannedEmailAddresses() {
        SecureFile secureFile = SecureFileSystem.createSecureFile("bannedEmailAddresses");
        if (!bannedEmailAddresses.isEmpty()) {
            long startTime = System.nanoTime();
            JSONArray array = new JSONArray();
            bannedEmailAddresses.forEach(array::put);
            secureFile.putJSON(array);
            secureFile.save(); 
            double totalTime = ((System.nanoTime() - startTime) / 1e6);
            LOG.log(Level.FINER, "Wrote back {0} banned email addresses in {1} ms", 
                    new Object[]{bannedEmailAddresses.size(), totalTime});
        } else {
            secureFile.delete();
        }
    }
    
    /**
     * Duplicate bans do nothing. A new ban is persisted and, when the address is bound to a loaded
     * federation, every endpoint of that federation gets a fraud assistance request queued.
     * Unhashed input is hashed as given, without lowercasing.
     */
    public void banEmailAddress(String emailAddress, boolean hashed) {
        if (emailAddress == null || emailAddress.isEmpty()) {
            throw new MiviViaException("Failed to ban email address, email address is null or empty");
        }
        String hashedEmailAddress = (hashed) ? emailAddress : io.miviVia.security.SecurityManager.getInstance().hashEmailAddress(emailAddress);
        if (bannedEmailAddresses.add(hashedEmailAddress)) {
            writeBackBannedEmailAddresses();
            FederationID federationID = emailToFederationID.get(hashedEmailAddress);
            if (federationID != null) {
                FederationInformation federationInformation = getFederationInformation(federationID);
                if (federationInformation != null) {
                    LOG.log(Level.INFO, "Banning email {0} -> banned federation {1} with {2} endpoints", new Object[]{hashedEmailAddress, federationID, federationInformation.endpointIDs.size()});
                    federationInformation.endpointIDs.forEach(endpointID -> {
                        Transporter.getInstance().queueEndpointChangeEvent(
                            EventContainer.addAssistanceRequest(
                                AssistanceType.fraud, endpointID, endpointID, null, null, null, null, MiviVia.getSystemCurrentTimeMillis()));
                    });
                } else {
                    LOG.log(Level.INFO, "Banning email {0}", hashedEmailAddress);
                }
            } else {
                LOG.log(Level.INFO, "Unable to find federationInformation related to email {0}", hashedEmailAddress);
            }
        }
    }
    
    /**
     * Saves only when an entry was actually removed.
     */
    public void unBanEmailAddress(String emailAddress, boolean hashed) {
        if (emailAddress == null || emailAddress.isEmpty()) {
            throw new MiviViaException("Failed to unban email address, email address is null or empty");
        }
        String hashedEmailAddress = (hashed) ? emailAddress : io.miviVia.security.SecurityManager.getInstance().hashEmailAddress(emailAddress);
        if (bannedEmailAddresses.remove(hashedEmailAddress)) {
            writeBackBannedEmailAddresses();
        }
    }
    
    /**
     * An empty or null address throws rather than returning false.
     */
    public boolean isEmailAddressBanned(String emailAddress, boolean hashed) {
        if (emailAddress == null || emailAddress.isEmpty()) {
            throw new MiviViaException("Can not check banned email address, email address is null or empty");
        }
        String hashedEmailAddress = (hashed) ? emailAddress : io.miviVia.security.SecurityManager.getInstance().hashEmailAddress(emailAddress);
        return bannedEmailAddresses.contains(hashedEmailAddress);
    }
    
    public void clearAllBannedEmailAddresses() {
        if (!bannedEmailAddresses.isEmpty()) {
            bannedEmailAddresses.clear();
            writeBackBannedEmailAddresses();
        }
    }
    
    @SuppressWarnings("CollectionWithoutInitialCapacity")
    public List<String> getBannedEmailAddresses() {
        return new ArrayList<>(bannedEmailAddresses);
    }
    
    public long getTotalBannedEmailAddresses() {
        return bannedEmailAddresses.size();
    }
    
    /**
     * Reads only the cache, never disk, and returns the map's live key set. A non-MCP or an
     * unloaded federation gets an empty set.
     */
    public Set<CurrencyType> getCurrenciesAccepted(FederationID federationID) {
        if (iAmAnMCP) {
            FederationInformation federationInformation = federationIDToFederationInformation.get(federationID);
            if (federationInformation != null) {
                return federationInformation.currencyTypeToAddressMap.keySet();
            }
        }
        return Collections.emptySet();
    }
    
    /**
     * Picks the replicator with the fewest connected endpoints. For loads A=3, B=1, C=1, total is
     * 5, maximum 3, minimum 1, and whichever of B or C the map visits first wins. An empty map
     * returns null and leaves minimumLoading at Integer.MAX_VALUE. Synchronized because the lambda
     * writes shared fields.
     */
    public synchronized Signet computeRecommendedReplicator() {
        
        recommendedReplicatorID = null;
        minimumLoading = Integer.MAX_VALUE;
        maximumLoading = 0;
        totalLoading = 0;
        
        nextHopIDToEndpointIDs.forEach((nextHopID, endpointIDs) -> {
            int loading = endpointIDs.size();
            totalLoading += loading;
            if (loading < minimumLoading) {
                minimumLoading = loading;
                recommendedReplicatorID = nextHopID;
            }
            if (loading > peakLoading) {
                peakLoading = loading;
            }
            if (loading > maximumLoading) {
                maximumLoading = loading;
            }
        });
        
        if (totalLoading > peakTotalLoading) {
            peakTotalLoading = totalLoading;
        }
        
        // The recommendation is returned only when EndpointFactory still knows that replicator.
        if (recommendedReplicatorID != null) {
            Endpoint endpoint = EndpointFactory.getEndpoint(recommendedReplicatorID);
            if (endpoint != null) {
                return endpoint.getSignet();
            }
        }
        
        return null;
        
    }
    
    public long getMaximumLoading() {
        return maximumLoading;
    }
    
    public long getMinimumLoading() {
        return minimumLoading;
    }
    
    public long getTotalLoading() {
        return totalLoading;
    }
    
    public long getPeakLoading() {
        return peakLoading;
    }
    
    public long getPeakTotalLoading() {
        return peakTotalLoading;
    }
    
    /**
     * Returns the live map, not a copy.
     */
    public Map<EndpointID, Set<EndpointID>> getNextHopIDToEndpointIDs() {
        return nextHopIDToEndpointIDs;
    }
    
    /**
     * Counts replicators with empty sets as well, since endpointConnected and disconnectEndpoint
     * leave empty entries in place.
     */
    public long getTotalReplicators() {
        return nextHopIDToEndpointIDs.size();
    }
    
    /**
     * Groups the federations' endpoints by current next hop; endpoints without one are left out.
     * For example, a federation with e1 and e2 on R1 and e3 disconnected gives {R1: [e1, e2]}.
     * Passing the same federation twice lists its endpoints twice.
     */
    public Map<EndpointID, List<EndpointID>> computeNextHops(Collection<FederationID> federationIDS) {
        
        Map<EndpointID, List<EndpointID>> result = new HashMap<>();
        List<EndpointID> allEndpointIDs = new ArrayList<>();
        
        federationIDS.forEach(federationID -> {
            FederationInformation federationInformation = getFederationInformation(federationID);
            if (federationInformation != null) {
                allEndpointIDs.addAll(federationInformation.endpointIDs);
            }
        });
        
        allEndpointIDs.forEach(endpointID -> {
            EndpointInformation endpointInformation = getEndpointInformation(endpointID);
            if (endpointInformation != null) {
                EndpointID nextHopID = endpointInformation.nextHopID;
                if (nextHopID != null) {
                    result.computeIfAbsent(nextHopID, k -> new ArrayList<>()).add(endpointID);
                }
            }
        });
        
        return result;
        
    }
    
    /**
     * Covers only federations already loaded in memory; each list is a copy.
     */
    public Map<FederationID, CopyOnWriteArrayList<EndpointID>> getFederationIDToEndpointIDs() {
        Map<FederationID, CopyOnWriteArrayList<EndpointID>> result = new HashMap<>();
        federationIDToFederationInformation.forEach((federationID, federationInfo) -> result.put(federationID, new CopyOnWriteArrayList<>(federationInfo.endpointIDs)));
        return result;
    }
    
    /**
     * Cache-only lookup, with no disk load; an unknown federation gives an empty mutable list.
     */
    public List<EndpointID> findEndpointIDsByFederationID(FederationID federationID) {
        FederationInformation federationInformation = federationIDToFederationInformation.get(federationID);
        if (federationInformation != null) {
            return new ArrayList<>(federationInformation.endpointIDs);
        }
        return new ArrayList<>();
    }
    
    /**
     * Cache-only; endpoints not loaded are skipped, and the set removes duplicate federations.
     */
    public HashSet<FederationID> findFederationIDsByEndpointIDs(List<EndpointID> endpointIDs) {
        HashSet<FederationID> result = new HashSet<>();
        endpointIDs.forEach(endpointID -> {
            EndpointInformation endpointInformation = endpointIDToEndpointInformation.get(endpointID);
            if (endpointInformation != null) {
                result.add(endpointInformation.signet.getFederationID());
            }
        });
        return result;
    }
    
    /**
     * Runs one day after start and then one day after each run ends. The catch matters because an
     * exception escaping scheduleWithFixedDelay would cancel all later runs. Purging while
     * iterating is allowed because ConcurrentHashMap iteration tolerates concurrent removal.
     */
    private void startAging() {
        LOG.log(Level.INFO, "Starting Aging");
        executorService.scheduleWithFixedDelay(() -> {
            try {
                long graceTime = MiviVia.getSystemCurrentTimeMillis() - GRACE_PERIOD;
                endpointIDToEndpointInformation.forEach((endpointID, endpointInformation) -> {
                    if (endpointInformation.isGracePeriodExpired(graceTime)) {
                        purgeEndpointInformation(endpointID);
                    }
                });
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Error checking subscriber entries", ex);
            }
        }, 1L, 1L, TimeUnit.DAYS);
    }
    
    /**
     * Runs once; later calls do nothing. On an MCP the maps and banned set are set to null, so the
     * manager must not be used afterwards. shutdownNow interrupts running tasks and discards
     * queued ones.
     */
    public synchronized void shutdown() {
        if (keepRunning) {
            keepRunning = false;
            if (iAmAnMCP) {
                federationIDToFederationInformation.clear();
                federationIDToFederationInformation = null;
                endpointIDToEndpointInformation.clear();
                endpointIDToEndpointInformation = null;
                bannedEmailAddresses.clear();
                bannedEmailAddresses = null;
                federationCoreSensorWriteBack.shutdown();
                coreTagsWriteBack.shutdown();
            }
            executorService.shutdownNow();
            LOG.log(Level.INFO, "Shutdown");
        }
    }
    
    /**
     * Copies the outer map, but the inner endpoint sets are the same objects the manager keeps
     * updating.
     */
    public Map<EndpointID, Collection<EndpointID>> getRIB() {
        return new ConcurrentHashMap<>(nextHopIDToEndpointIDs);
    }
    
    /**
     * Returns null on non-MCP devices and for null or empty input instead of throwing.
     */
    public FederationID findFederationID(String emailAddress, boolean hashed) {
        if (iAmAnMCP && emailAddress != null && !emailAddress.isEmpty()) {
            String hashedEmail = (hashed) ? emailAddress : io.miviVia.security.SecurityManager.getInstance().hashEmailAddress(emailAddress);
            return emailToFederationID.get(hashedEmail);
        }
        return null;
    }
    
    /**
     * Unlike getFederationInformation, this reads only the cache, so an unloaded federation gives
     * null.
     */
    public FederationInformation findFederationInformation(String emailAddress, boolean hashed) {
        if (iAmAnMCP && emailAddress != null && !emailAddress.isEmpty()) {
            String hashedEmail = (hashed) ? emailAddress : io.miviVia.security.SecurityManager.getInstance().hashEmailAddress(emailAddress);
            FederationID federationID = emailToFederationID.get(hashedEmail);
            if (federationID != null) {
                return federationIDToFederationInformation.get(federationID);
            }
        }
        return null;
    }
    
    /**
     * Uses only a cached federation, but loads member endpoint records lazily; missing ones are
     * skipped.
     */
    @SuppressWarnings("CollectionWithoutInitialCapacity")
    public List<EndpointInformation> getAllEndpointInformation(FederationID federationID) {
        ArrayList<EndpointInformation> result = new ArrayList<>();
        if (federationID != null) {
            FederationInformation federationInformation = federationIDToFederationInformation.get(federationID);
            if (federationInformation != null) {
                federationInformation.endpointIDs.forEach(endpointID -> {
                    EndpointInformation endpointInformation = getEndpointInformation(endpointID);
                    if (endpointInformation != null) {
                        result.add(endpointInformation);
                    }
                });
            }
        }
        return result;
    }
    
    public List<FederationInformation> getAllFederationInformation() {
        return new ArrayList<>(federationIDToFederationInformation.values());
    }
    
    /**
     * Keys are hashed addresses. If one address appears in two federations, the one visited later
     * wins.
     */
    public Map<String, List<EndpointID>> getEmailAddressToEndpointID() {
        HashMap<String, List<EndpointID>> result = new HashMap<>();
        federationIDToFederationInformation.forEach((federationID, federationInformation) -> {
            federationInformation.hashedEmailAddresses.forEach(emailAddress -> {
               result.put(emailAddress, new ArrayList<>(federationInformation.endpointIDs));
            });
        });
        return result;
    }
    
    /**
     * Unknown endpoints are skipped; each known one is touched and saved immediately.
     */
    public void handleTouch(List<EndpointID> endpointIDs) {
        endpointIDs.forEach(endpointID -> {
            EndpointInformation endpointInformation = getEndpointInformation(endpointID);
            if (endpointInformation != null) {
                endpointInformation.touch();
                saveEndpointInformation(endpointID);
                LOG.log(Level.FINER, "Touched endpoint {0}", endpointID);
            }
        });
    }
    
    /**
     * Two checks, and the first hit returns true. If the signet alias is more than two days past
     * the current time (e.g. now T and alias T+3 days), a clockSkew fraud notification is sent. If
     * any presented hashed address is banned, a bannedEmail notification is sent. In both cases a
     * fraud assist payload follows, sent straight to the endpoint.
     */
    private boolean isFraudDetected(EndpointID nextHopID, Endpoint endpoint) {
        
        EndpointID destinationID = endpoint.getEndpointID();
        
        if (endpoint.getSignet().getAlias() > MiviVia.getSystemCurrentTimeMillis() + TimeUnit.DAYS.toMillis(2)) {

            Transporter.getInstance().send(destinationID, Payload.putNotification(null, destinationID, Notification.fraud(Reason.clockSkew)));

            Payload assistPayload = Payload.assist(AssistanceType.fraud, destinationID, destinationID, null, null, null, MiviVia.getSystemCurrentTimeMillis(), false);
            Transporter.getInstance().send(destinationID, assistPayload);

            LOG.log(Level.WARNING, "Fraud detected, alias > 24 hours into the future -> {0}, {1}, {2}", new Object[]{endpoint.getSignedEmailAddress(), endpoint.getSignet().getAlias(), nextHopID});

            return true;
            
        }
        
        for (SignedEmailAddress signedEmailAddress : endpoint.getSignedEmailAddresses()) {

            if (isEmailAddressBanned(signedEmailAddress.hashedEmailAddress, true)) {

                Transporter.getInstance().send(destinationID, Payload.putNotification(null, destinationID, Notification.fraud(Reason.bannedEmail)));

                Payload assistPayload = Payload.assist(AssistanceType.fraud, destinationID, destinationID, null, null, null, MiviVia.getSystemCurrentTimeMillis(), false);
                Transporter.getInstance().send(destinationID, assistPayload);

                LOG.log(Level.WARNING, "Fraud detected, banned email address, endpoint {0}, nextHopID {1}", new Object[]{endpoint.getEndpointID(), nextHopID});

                return true;

            }
        }
        
        return false;
        
    }
    
    /**
     * Main connect handler. It records the route, creates or updates the endpoint record, and
     * either links the endpoint to a federation found by email address or creates a new
     * federation. It then refreshes federation details and runs the fraud check. Next it prunes
     * dropped addresses, purges a stale twin, saves both records, sends joinFederation when
     * linked, and reconciles tags and core sensors.
     */
    public void handleEndpointConnected(EndpointID nextHopID, Endpoint endpoint) {
        
        LOG.log(Level.FINEST, "handleEndpointConnected for nextHop {0}, endpoint {1}", new Object[]{nextHopID, endpoint.getEndpointID()});
        totalPacketsProcessed.incrementAndGet();
        
        boolean federationInformationChanged = false;
        
        EndpointID destinationID = endpoint.getEndpointID();
        FederationID federationID = endpoint.getFederationID();

        // Both lookups may load from disk; the federation lookup uses the ID the endpoint claims,
        // before any email-based linking.
        FederationInformation currentFederationInformation = getFederationInformation(federationID);
        EndpointInformation currentEndpointInformation = getEndpointInformation(destinationID);
        
        ArrayList<String> hashedEmailAddresses = new ArrayList<>();
        endpoint.getSignedEmailAddresses().forEach(validatedEmailAddress -> {
            hashedEmailAddresses.add(validatedEmailAddress.hashedEmailAddress);
        });
        Signet signet = endpoint.getSignet();
        Locale locale = endpoint.getLocale();
        ConcurrentMap<CurrencyType, String> currencyTypeToAddressMap = endpoint.currencyTypeToAddressMap;
        
        // The route is recorded first, whatever happens later in this method.
        nextHopIDToEndpointIDs.computeIfAbsent(nextHopID, k -> ConcurrentHashMap.newKeySet()).add(destinationID);
        
        // A first-time endpoint is stored directly in the map, so the later save finds it.
        if (currentEndpointInformation == null) {
            LOG.log(Level.FINEST, "CurrentEndpointInformation for {0} is null", destinationID);
            currentEndpointInformation = new EndpointInformation().setSignet(signet).setApiVersion(endpoint.getApiVersion()).touch();
            endpointIDToEndpointInformation.put(destinationID, currentEndpointInformation);
            LOG.log(Level.FINE, "Added new endpoint {0}", destinationID);
        }
        // Only adds addresses, so the record keeps old ones; the removal pass further down
        // compares this union with the presented list.
        currentEndpointInformation.addAllAbsentHashedEmailAddresses(hashedEmailAddresses);
        
        // link disconnected federation to the connected endpoint
        boolean linkedFederation = false;
        // The endpoint's claimed federation is unknown, so the first presented address already
        // bound to a federation decides the federation. The endpoint, its signet and the stored
        // record are re-pointed to that federation, and linkedFederation later triggers the
        // joinFederation message.
        if (currentFederationInformation == null) {
            LOG.log(Level.FINEST, "CurrentFederationInformation for {0} is null", destinationID);
            for (String hashedEmailAddress : hashedEmailAddresses) {
                FederationID currentFederationID = emailToFederationID.get(hashedEmailAddress);
                if (currentFederationID != null) {
                    federationID = currentFederationID;
                    endpoint.setFederationID(federationID); // update the federationID in the endpoint
                    signet.setFederationID(federationID); // update the signet
                    currentEndpointInformation.signet = signet; //update endpointInformation -> todo this could lead to a race condition
                    currentFederationInformation = getFederationInformation(federationID);
                    LOG.log(Level.FINER, "Linking new endpoint {0} to federation {1}", new Object[]{destinationID, federationID});
                    linkedFederation = true;
                    break;
                }
            }
        }
        
        // create new federation
        if (currentFederationInformation == null) {
            LOG.log(Level.FINEST, "CurrentFederationInformation for {0} is still null", destinationID);
            // Neither the claimed ID nor any address matched, so a federation is created under the
            // endpoint's own ID and saved at once. Core tags waiting for its addresses become star
            // tags; each one newly added costs one starTagCreated token and forces a second save
            // further down.
            currentFederationInformation = new FederationInformation()
                .addAllAbsentHashedEmailAddresses(hashedEmailAddresses)
                .setLocale(locale)
                .setCurrencyTypeToAddressMap(currencyTypeToAddressMap)
                .setFederationID(federationID);
            currentFederationInformation.endpointIDs.addIfAbsent(destinationID);
            federationIDToFederationInformation.put(federationID, currentFederationInformation);
            saveFederationInformation(federationID);
            for (String hashedEmailAddress : hashedEmailAddresses) {
                emailToFederationID.put(hashedEmailAddress, federationID);
                // add any core tags found to the federation 
                Set<CoreTagContainer> coreTagContainers = emailToCoreTags.get(hashedEmailAddress);
                if (coreTagContainers != null) {
                    long when = MiviVia.getSystemCurrentTimeMillis();
                    for (CoreTagContainer coreTagContainer : coreTagContainers) {
                        Tag tag = Tag.starTag(coreTagContainer.tagID, coreTagContainer.tagName, federationID, coreTagContainer.attributes);
                        if (currentFederationInformation.addPublicTag(tag, when)) {
                            LOG.log(Level.FINE, "Added tag {0} to federation {1}", new Object[]{tag, federationID});
                            currentFederationInformation.consumeTokens(TokenType.starTagCreated, 1d);
                            federationInformationChanged = true;
                        }
                    }
                }
            }
            currentEndpointInformation.setNextHopID(nextHopID);
            LOG.log(Level.INFO, "Added new federation {0}", federationID);

        // this federation already exists, update it with latest info
        } else {

            // The stored record's own ID is compared with federationID later to detect a move
            // between federations.
            FederationID currentFederationID = currentFederationInformation.getFederationID();
            ConcurrentMap<CurrencyType, String> currentCurrencyTypeToAddressMap = currentFederationInformation.currencyTypeToAddressMap;

            EndpointID currentNextHopID = currentEndpointInformation.getNextHopID();
            // The endpoint now arrives through a different replicator, so the old one is told to
            // poison its forwarding entry, and the endpoint leaves the old replicator's route set.
            if (currentNextHopID != null && !currentNextHopID.equals(nextHopID)) {   // poison the fib and update tracking for the current next hop
                Transporter.getInstance().send(currentNextHopID, Payload.poisonFib(destinationID));
                Set<EndpointID> endpointIDs = nextHopIDToEndpointIDs.get(currentNextHopID);
                if (endpointIDs != null) {
                    endpointIDs.remove(destinationID);
                }
                LOG.log(Level.FINE, "Endpoint {0} moved from replicator {1} to {2}", new Object[]{destinationID, currentNextHopID, nextHopID});
            }
            
            if (!Objects.equals(locale, currentFederationInformation.locale)) {
                currentFederationInformation.setLocale(locale);
                LOG.log(Level.FINE, "Locale for federation {0} changed to {1}", new Object[]{federationID, locale});
                federationInformationChanged = true;
            }

            // A changed next hop is stored; the record is touched either way.
            if (!Objects.equals(nextHopID, currentNextHopID)) {
                currentEndpointInformation.setNextHopID(nextHopID).touch();
                LOG.log(Level.FINE, "Next hop for endpoint {0} changed to {1}", new Object[]{destinationID, nextHopID});
            } else {
                currentEndpointInformation.touch();
            }

            // Addresses new to the federation are added and indexed to it, e.g. federation {a} and
            // presented {a, b} add b.
            ArrayList<String> addressesToAddToFederation = new ArrayList<>(hashedEmailAddresses);
            addressesToAddToFederation.removeAll(currentFederationInformation.hashedEmailAddresses);
            if (!addressesToAddToFederation.isEmpty()) {
                currentFederationInformation.addAllAbsentHashedEmailAddresses(addressesToAddToFederation);
                for (String hashedEmailAddress : addressesToAddToFederation) {
                    emailToFederationID.put(hashedEmailAddress, federationID);
                }
                LOG.log(Level.FINE, "Added email addresses to federation {0}", federationID);
                federationInformationChanged = true;
            }

            // The signet is replaced when it differs by equals or by Signet.isDifferent.
            if (!Objects.equals(currentEndpointInformation.signet, signet)) {
                currentEndpointInformation.setSignet(signet);
                LOG.log(Level.FINE, "Signet for endpoint {0} changed", destinationID);
            }

            if (currentEndpointInformation.signet != null && signet != null) {
                if (currentEndpointInformation.signet.isDifferent(signet)) {
                    currentEndpointInformation.setSignet(signet);
                    LOG.log(Level.FINE, "Signet for endpoint {0} changed", destinationID);
                }
            }

            // When the stored record's ID differs from federationID, the signet is re-pointed and
            // the endpoint leaves the old federation. The old federation is saved only if it still
            // validates; validation deletes it when no endpoints remain.
            if (!Objects.equals(currentFederationID, federationID) && currentEndpointInformation.signet != null) {
                currentEndpointInformation.signet.setFederationID(federationID);
                LOG.log(Level.INFO, "Endpoint {0} changed from federation {1} to federation {2}", new Object[]{destinationID, currentFederationID, federationID});
                FederationInformation oldFederationInformation = getFederationInformation(currentFederationID);
                if (oldFederationInformation != null && oldFederationInformation.endpointIDs.contains(destinationID)) {
                    oldFederationInformation.endpointIDs.remove(destinationID);
                    LOG.log(Level.FINE, "Removed endpoint {0} from old federation {1}", new Object[]{destinationID, currentFederationID});
                    if (validateFederationInformation(currentFederationID, oldFederationInformation)) {
                        saveFederationInformation(currentFederationID);
                    }
                }
            }

            if (!Objects.equals(currentCurrencyTypeToAddressMap, currencyTypeToAddressMap)) {
                currentFederationInformation.setCurrencyTypeToAddressMap(currencyTypeToAddressMap);
                LOG.log(Level.INFO, "Changed currency map for federation {0}", federationID);
                federationInformationChanged = true;
            }

            // Adds the endpoint to its federation's member list if absent.
            if (currentFederationInformation.endpointIDs.addIfAbsent(destinationID)) {
                LOG.log(Level.FINE, "Linked new endpoint {0} to federation {1}", new Object[]{destinationID, federationID});
                federationInformationChanged = true;
            }

            if (federationInformationChanged) {
                LOG.log(Level.FINER, "Updated federationInformation for federation {0}", federationID);
            }

        } 
        
        // The fraud result is only logged; processing continues and the record is still saved.
        if (isFraudDetected(nextHopID, endpoint)) {
            LOG.log(Level.FINER, "Fraud was detected for endpoint {0}", destinationID);
        }
        
        currentEndpointInformation.apiVersion = endpoint.getApiVersion();
        
        // remove any federation emails that should no longer be associated with the federation
        ArrayList<String> addressesToRemoveFromFederation = new ArrayList<>(currentEndpointInformation.hashedEmailAddresses);
        addressesToRemoveFromFederation.removeAll(hashedEmailAddresses);
        if (!addressesToRemoveFromFederation.isEmpty()) {
            currentEndpointInformation.hashedEmailAddresses.removeAll(addressesToRemoveFromFederation);
            for (EndpointID epID : currentFederationInformation.endpointIDs) {
                EndpointInformation endpointInformation = getEndpointInformation(epID);
                if (endpointInformation == null) { 
                    continue; 
                }
                addressesToRemoveFromFederation.removeAll(endpointInformation.hashedEmailAddresses);
                if (addressesToRemoveFromFederation.isEmpty()) {
                    break;
                }
            }
            if (!addressesToRemoveFromFederation.isEmpty()) { 
                currentFederationInformation.hashedEmailAddresses.removeAll(addressesToRemoveFromFederation);
                addressesToRemoveFromFederation.forEach(hashedEmailAddress -> {
                    emailToFederationID.remove(hashedEmailAddress);
                });
                LOG.log(Level.FINE, "Removed email addresses from federation {0}", federationID);
                federationInformationChanged = true;
            }
        }
        
        // With several members, a disconnected member of the same application type sharing any
        // network address with this signet is treated as this endpoint's previous identity and
        // purged; the loop stops at the first match.
        List<EndpointID> endpointIDs = currentFederationInformation.endpointIDs;
        if (endpointIDs.size() > 1 && signet != null) {
            LinkedList<InetAddress> myAddresses = signet.getNetworkAddresses();
            ApplicationType currentApplicationType = currentEndpointInformation.signet.getApplicationType();
            for (EndpointID endpointID : endpointIDs) {
                if (endpointID.equals(destinationID)) { 
                    continue; 
                }
                EndpointInformation otherEndpointInformation = getEndpointInformation(endpointID);
                if (otherEndpointInformation == null || otherEndpointInformation.isConnected()) { 
                    continue; 
                }
                Signet otherSignet = otherEndpointInformation.signet;
                if (otherSignet != null) {
                    if (!currentApplicationType.equals(otherSignet.getApplicationType())) { 
                        continue; 
                    }
                    LinkedList<InetAddress> otherAddresses = otherSignet.getNetworkAddresses();
                    if (!Collections.disjoint(otherAddresses, myAddresses)) {
                        purgeEndpointInformation(endpointID);
                        LOG.log(Level.FINE, "EndpointID {0} changed to {1}", new Object[]{endpointID, destinationID});
                        break;
                    }
                }
            }
        }
        
        // The federation is saved only when changed; the endpoint record is always saved.
        if (federationInformationChanged) {
            saveFederationInformation(federationID);
            LOG.log(Level.FINE, "Saved federation information for federation {0}", federationID);
        }
        
        saveEndpointInformation(destinationID);
        LOG.log(Level.FINE, "Saved endpoint information for endpoint {0}", destinationID);
        
        // Re-read after the purges above, since validation can drop the federation.
        FederationInformation federationInformation = getFederationInformation(federationID);
        
        // A linked endpoint is told to join through its replicator. It receives the signets of the
        // other members split by whether their records show them connected.
        if (linkedFederation && nextHopID != null) {
            List<EndpointID> otherEndpointIDs = new ArrayList<>(federationInformation.endpointIDs);
            otherEndpointIDs.remove(destinationID);  // remove the endpoint we are joining
            List<Signet> signetsOnline = new ArrayList<>();
            List<Signet> signetsOffline = new ArrayList<>();
            if (!otherEndpointIDs.isEmpty()) {
                otherEndpointIDs.forEach(id -> {
                    EndpointInformation epInfo = getEndpointInformation(id);
                    if (epInfo != null) {
                        if (epInfo.isConnected()) {
                            signetsOnline.add(epInfo.signet);
                        } else {
                            signetsOffline.add(epInfo.signet);
                        }
                    }
                });
            }
            Payload payload = Payload.replicatePayload(Collections.singletonList(destinationID), 
                    Payload.joinFederation(federationID, signetsOnline, signetsOffline));
            Transporter.getInstance().send(nextHopID, payload);
            LOG.log(Level.INFO, "Directing endpoint {0} to join federation {1}", new Object[]{destinationID, federationID});
        }
        
        // Reconciliation is skipped after shutdown or when the federation could not be found.
        if (federationInformation != null && keepRunning) {
            reconcileCoreTags(federationInformation, currentEndpointInformation, endpoint);
        } else {
            LOG.log(Level.FINER, "No federation information for {0}, can not reconcile tags", destinationID);
        }
        
        if (federationInformation != null && keepRunning) {
            reconcileFederationMemberCoreSensors(federationInformation, endpoint);
        } else {
            LOG.log(Level.FINER, "No federation information for {0}, can not reconcile core sensors", destinationID);
        }
        
    }
    
    /**
     * A report from the replicator the record names disconnects the endpoint at once. Any other
     * report triggers a 5-second ping. A false ack or a nak disconnects using the stored next hop;
     * a true ack leaves the record alone.
     */
    public void handleEndpointDisconnected(EndpointID replicatorID, EndpointID destinationID) {
        
        totalPacketsProcessed.incrementAndGet();
        EndpointInformation endpointInformation = getEndpointInformation(destinationID);
        
        if (endpointInformation != null) {
            EndpointID currentNextHopID = endpointInformation.nextHopID;
            if (currentNextHopID != null && currentNextHopID.equals(replicatorID)) {
                disconnectEndpoint(destinationID, endpointInformation, currentNextHopID);
            } else {
                LOG.log(Level.WARNING, "Received disconnect for endpoint {0} from {1}, but endpoint was connected to {2}, attempting ping to endpoint", 
                        new Object[]{destinationID, replicatorID, currentNextHopID});
                MiviVia.getInstance().ping(destinationID, new ReplyHandler() {
                    @Override
                    public void ack(Payload payload) {
                        if (!payload.getBooleanValue()) {
                            disconnectEndpoint(destinationID, endpointInformation, currentNextHopID);
                            LOG.log(Level.WARNING, "Failed to validate connection to {0}, disconnecting", destinationID);
                        }
                    }
                    @Override
                    public void nak() {
                        disconnectEndpoint(destinationID, endpointInformation, currentNextHopID);
                        LOG.log(Level.WARNING, "Failed to validate connection to {0}, disconnecting", destinationID);
                    }
                }, TimeUnit.SECONDS.toMillis(5), "Link Test");
            }
        } else {
            LOG.log(Level.WARNING, "EndpointInformation for {0} not found", destinationID);
        }
        
    }
    
    /**
     * Clears the next hop, touches and saves the record, then queues cancellation of the
     * connection assistance request. The endpoint leaves its replicator's route set, and the
     * returned set keeps the key even when it becomes empty.
     */
    private void disconnectEndpoint(EndpointID destinationID, EndpointInformation endpointInformation, EndpointID currentNextHopID) {
        if (currentNextHopID != null) {
            if (endpointInformation != null) {
                endpointInformation.setNextHopID(null).touch(); // remove endpoints next hop and liveness ping
                saveEndpointInformation(destinationID);
            }
            Transporter.getInstance().queueEndpointChangeEvent(EventContainer.cancelAssistanceRequest(
                    AssistanceType.connection, destinationID, null, MiviVia.getSystemCurrentTimeMillis()));
            nextHopIDToEndpointIDs.computeIfPresent(currentNextHopID, (id, set) -> {
                if (set.remove(destinationID)) {
                    LOG.log(Level.FINEST, "Endpoint {0} disconnected", destinationID);
                }
                return set;
            });
        } else {
            LOG.log(Level.WARNING, "disconnectEndpoint -> currentNextHop is null for {0}", destinationID);
        }
    }
    
    /**
     * A known endpoint replies with its next hop, which is null when it is disconnected, plus
     * zombie=false and its federation. An unknown endpoint replies with zombie=true and nulls.
     */
    public void handleGetNextHop(EndpointID replicatorID, TransactionID transactionID, EndpointID destinationID) {
        totalPacketsProcessed.incrementAndGet();
        EndpointInformation endpointInformation = getEndpointInformation(destinationID);
        if (endpointInformation != null) {
            LOG.log(Level.FINER, "Next hop for {0} is {1}", new Object[]{destinationID, endpointInformation.getNextHopID()});
            Transporter.getInstance().sendReply(replicatorID, Payload.getNextHopReply(transactionID, endpointInformation.getNextHopID(), false, endpointInformation.getFederationID()));
        } else {
            LOG.log(Level.FINE, "No next hop for {0} found, Zombie", destinationID);
            Transporter.getInstance().sendReply(replicatorID, Payload.getNextHopReply(transactionID, null, true, null));
        }
    }
    
    /**
     * Counts only loaded federations and returns 0 once shutdown has set the map to null.
     */
    public long getTotalSubscribers() {
        if (federationIDToFederationInformation != null) {
            return federationIDToFederationInformation.size();
        }
        return 0L;
    }
    
    /**
     * Sums over endpoint records currently loaded in memory.
     */
    public long getTotalTimeOnline() {
        return endpointIDToEndpointInformation.values().stream().mapToLong(subscriberEntry -> subscriberEntry.totalTimeOnline).sum();
    }
    
    public long getTotalConnections() {
        return endpointIDToEndpointInformation.values().stream().mapToLong(subscriberEntry -> subscriberEntry.totalConnections).sum();
    }
    
    /**
     * Returns the signet only when the record exists and passes the discoverability check for the
     * given grace time; non-MCP devices throw.
     */
    public Signet lookupSignetByEndpointID(EndpointID endpointID, long discoveryGraceTime) {
        if (iAmAnMCP) {
            EndpointInformation endpointInformation = getEndpointInformation(endpointID);
            if (endpointInformation != null && endpointInformation.isDiscoverable(discoveryGraceTime)) {
                return endpointInformation.signet;
            }
            return null;
        }
        throw new MiviViaException("This device is not an MCP");
    }
    
    public List<EndpointID> findEndpointIDsByHashedEmailAddress(String hashedEmailAddress) {
        FederationID federationID = emailToFederationID.get(hashedEmailAddress);
        if (federationID != null) {
            FederationInformation federationInformation = getFederationInformation(federationID);
            if (federationInformation != null) {
                return new ArrayList<>(federationInformation.endpointIDs);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Validation runs first and may itself delete an empty federation and return false. Otherwise
     * every member is purged, and the last purge empties the federation so validation removes it.
     */
    public boolean purgeFederationInformation(FederationID federationID) {
        
        FederationInformation federationInformation = getFederationInformation(federationID);

        if (validateFederationInformation(federationID, federationInformation)) {
            federationInformation.endpointIDs.forEach(this::purgeEndpointInformation);
            return true;
        }

        return false;
        
    }
    
    /**
     * The record leaves the cache before the federation is updated, then the endpoint leaves the
     * federation's list. The federation is saved while it still validates, and validation removes
     * it once empty. The endpoint file is deleted, the expiry count rises and its assistance
     * requests are purged. The route map is not touched here.
     */
    public boolean purgeEndpointInformation(EndpointID endpointID) {
        
        EndpointInformation endpointInformation = getEndpointInformation(endpointID);
        
        if (endpointInformation != null) {
            
            LOG.log(Level.INFO, "Purging endpointInformation for {0}", endpointID);
            endpointIDToEndpointInformation.remove(endpointID);
            
            FederationID federationID = endpointInformation.signet.getFederationID();
            FederationInformation federationInformation = getFederationInformation(federationID);
            if (federationInformation != null) {
                federationInformation.endpointIDs.remove(endpointID);
                if (validateFederationInformation(federationID, federationInformation)) {
                    saveFederationInformation(federationID);
                }
            }

            SecureFileSystem.deleteVirtualFile(getEndpointInformationVirtualPath(endpointID));
            totalEndpointsExpired.incrementAndGet();
            
            Transporter.getInstance().queueEndpointChangeEvent(EventContainer.purgeAssistanceRequestsFor(endpointID));
            return true;
            
        } else {
            LOG.log(Level.WARNING, "Unable to purge endpointInformation for {0}, information is missing", endpointID);
        }
        
        return false;
        
    }
    
    /**
     * Members without a record are removed. Members whose signet names another federation are
     * removed and purged asynchronously. With no members left, the file is deleted now and the
     * cache entry, address index and trusted memberships are cleared on the executor; false is
     * returned. The executor keeps these map changes out of the computeIfAbsent in
     * getFederationInformation, which ConcurrentHashMap forbids from modifying its own map.
     */
    private boolean validateFederationInformation(FederationID federationID, FederationInformation federationInformation) {
        if (federationID != null && federationInformation != null) {
            boolean endpointsChanged = false;
            for (EndpointID endpointID : federationInformation.endpointIDs) {
                EndpointInformation endpointInformation = getEndpointInformation(endpointID);
                if (endpointInformation == null) {
                    LOG.log(Level.INFO, "EndpointInformation for endpoint {0} missing, removing from federation {1}", new Object[]{endpointID, federationInformation});
                    if (federationInformation.endpointIDs.remove(endpointID)) {
                        endpointsChanged = true;
                    }
                } else {
                    if (!endpointInformation.signet.getFederationID().equals(federationID)) {
                        LOG.log(Level.INFO, "EndpointInformation for endpoint {0} has miss-matched federationID, removing from federation {1}", new Object[]{endpointID, federationID});
                        if (federationInformation.endpointIDs.remove(endpointID)) {
                            executorService.submit(() -> {
                                purgeEndpointInformation(endpointID);
                            });
                            endpointsChanged = true;
                        }
                    }
                }
            }
            if (federationInformation.endpointIDs.isEmpty()) {
                SecureFileSystem.deleteVirtualFile(getFederationInformationVirtualPath(federationID));
                executorService.submit(() -> {
                    LOG.log(Level.INFO, "Purging federation {0}, no endpoints associated with it", federationID);
                    // The two-argument removes act only while the mapping still points at this
                    // record or federation, so a federation created again in the meantime is kept.
                    federationIDToFederationInformation.remove(federationID, federationInformation);
                    federationInformation.hashedEmailAddresses.forEach(hashedEmailAddress -> {
                        emailToFederationID.remove(hashedEmailAddress, federationID);
                    });
                    purgeTrustedTagMember(federationID);
                });
                return false;
            }
            // Saving is deferred to the executor, since this can run inside the loading
            // computeIfAbsent.
            if (endpointsChanged) {
                executorService.submit(() -> {
                    saveFederationInformation(federationID);
                });
            }
            LOG.log(Level.FINER, "Federation {0} is valid", federationID);
            return true;
        }
        return false;
    }
    
    /**
     * totalSubscriptionsEntriesExpired is not reset here.
     */
    public void clearSubscriberStatistics() {
        if (iAmAnMCP) {
            totalEndpointsExpired.set(0L);
            totalSignetSearches.set(0L);
            totalPacketsProcessed.set(0L);
        } else {
            throw new MiviViaException("This device is not an MCP");
        }
    }
    
    public SubscriberStatistics getSubscriberStatistics() {
        if (iAmAnMCP) {
            return new SubscriberStatistics(
                    totalEndpointsExpired.get(),
                    totalSignetSearches.get(),
                    totalPacketsProcessed.get());
        } else {
            throw new MiviViaException("This device is not an MCP");
        }
    }
    
    public boolean isSubscribed(ApplicationType applicationType) {
        // every application counts as subscribed when subscriptions are not required
        return getApplicationSubscriptions().contains(applicationType) || subscriptionNotRequired;
    }
    
    /**
     * Unlike isSubscribed, there is no bypass when subscriptions are not required.
     */
    public boolean isFeatureSubscribed(SubscriptionFeature subscriptionFeature) {
        return getFeatureSubscriptions().contains(subscriptionFeature);
    }
    
    public boolean isAnySubscription() {
        return !getApplicationSubscriptions().isEmpty() || subscriptionNotRequired;
    }
    
    /**
     * Unhashed input is hashed as given, without lowercasing; the result is a copy, or an
     * immutable empty list.
     */
    public List<CoreTagContainer> getCoreTags(String emailAddress, boolean hashed) {
        String hashedEmailAddress = hashed ? emailAddress : io.miviVia.security.SecurityManager.getInstance().hashEmailAddress(emailAddress);
        Set<CoreTagContainer> coreTagContainers = emailToCoreTags.get(hashedEmailAddress);
        if (coreTagContainers != null) {
            return new ArrayList<>(coreTagContainers);
        }
        return Collections.emptyList();
    }
    
    /**
     * Returns the federation's active journal tags, not only those created from core tags.
     */
    public List<Tag> getClaimedCoreTags(String emailAddress) {
        String hashedEmailAddress = io.miviVia.security.SecurityManager.getInstance().hashEmailAddress(emailAddress);
        FederationID federationID = emailToFederationID.get(hashedEmailAddress);
        if (federationID != null) {
            FederationInformation federationInformation = getFederationInformation(federationID);
            if (federationInformation != null) {
                return federationInformation.publicTagJournal.getActiveTags();
            }
        }
        return Collections.emptyList();
    }
    
    /**
     * The flag is set before scanning, so only the first call scans even if it finds nothing. An
     * application counts when any star tag with its tag ID has a valid signature for this device's
     * federation. The live list is returned.
     */
    public List<ApplicationType> getApplicationSubscriptions() {
        
        try {
        
            subscriptionLock.lock();
        
            if (setupActiveSubscriptions.compareAndSet(false, true)) {

                FederationID myFederationID = EndpointFactory.getMyFederationID();

                WellKnownApplications.applicationTypeToTagID.forEach((applicationType, tagID) -> {
                    for (Tag tag : EndpointFactory.getPublicTags(myFederationID)) {
                        if (tag.isStarTag() && tag.tagID.equals(tagID)) {
                            // make sure the signature is valid
                            if (io.miviVia.security.SecurityManager.getInstance().isStarTagValid(tag, tag.getSigningData(myFederationID))) {
                                activeSubscriptions.addIfAbsent(applicationType);    // the event of a tag may have filled it first
                            }
                        }
                    }
                });

            }
            
        } finally {
            subscriptionLock.unlock();
        }

        return activeSubscriptions;
        
    }
    
    /**
     * Same one-time scan as applications, driven by WellKnownFeatures and guarded by featureLock.
     */
    public List<SubscriptionFeature> getFeatureSubscriptions() {
        
        try {
            
            featureLock.lock();

            if (setupFeatureSubscriptions.compareAndSet(false, true)) {

                FederationID myFederationID = EndpointFactory.getMyFederationID();

                WellKnownFeatures.featureToTagID.forEach((feature, tagID) -> {
                    for (Tag tag : EndpointFactory.getPublicTags(myFederationID)) {
                        if (tag.isStarTag() && tag.tagID.equals(tagID)) {
                            // make sure the signature is valid
                            if (io.miviVia.security.SecurityManager.getInstance().isStarTagValid(tag, tag.getSigningData(myFederationID))) {
                                activeFeatureSubscriptions.addIfAbsent(feature);    // the event of a tag may have filled it first
                            }
                        }
                    }
                });

            }
            
        } finally {
            featureLock.unlock();
        }
        
        return activeFeatureSubscriptions;
        
    }
    
    public void addSubscriptionChangeListener(SubscriptionChangeListener listener) {
        LISTENERS.addIfAbsent(listener);
    }

    public void removeSubscriptionChangeListener(SubscriptionChangeListener listener) {
        LISTENERS.remove(listener);
    }
    
    /**
     * Rebuilds both lists from this device's current validated star tags outside the locks, then
     * replaces each stored list only when its contents differ as a set, ignoring order. Listeners
     * are called on the executor with the live lists, and an exception from one listener is logged
     * without stopping the rest.
     */
    private void updateActiveSubscriptionsAndFeatures() {
        
        FederationID myFederationID = EndpointFactory.getMyFederationID();

        List<ApplicationType> list = new ArrayList<>();
        WellKnownApplications.applicationTypeToTagID.forEach((applicationType, tagID) -> {
            for (Tag tag : EndpointFactory.getPublicTags(myFederationID)) {
                if (tag.isStarTag() && tag.tagID.equals(tagID)) {
                    // make sure the signature is valid
                    if (io.miviVia.security.SecurityManager.getInstance().isStarTagValid(tag, tag.getSigningData(myFederationID))) {
                        list.add(applicationType);
                    }
                }
            }
        });
        
        try {
        
            subscriptionLock.lock();
            
            if (!new HashSet<>(activeSubscriptions).equals(new HashSet<>(list))) {
                activeSubscriptions.clear();
                activeSubscriptions.addAll(list);
                executorService.submit(() -> {
                    LISTENERS.forEach(listener -> {
                        try {
                            listener.subscriptionsChanged(activeSubscriptions);
                        } catch (Exception ex) {
                            LOG.log(Level.WARNING, "Exception while calling subscriptionsChanged -> {0} : {1}", new Object[]{activeSubscriptions, ex});
                            ex.printStackTrace();
                        }
                    });
                });
            }
            
        } finally {
            subscriptionLock.unlock();
        }
        
        List<SubscriptionFeature> featureList = new ArrayList<>();
        WellKnownFeatures.featureToTagID.forEach((subscriptionFeature, tagID) -> {
            for (Tag tag : EndpointFactory.getPublicTags(myFederationID)) {
                if (tag.isStarTag() && tag.tagID.equals(tagID)) {
                    // make sure the signature is valid
                    if (io.miviVia.security.SecurityManager.getInstance().isStarTagValid(tag, tag.getSigningData(myFederationID))) {
                        featureList.add(subscriptionFeature);
                    }
                }
            }
        });
        
        try {
            
            featureLock.lock();

            if (!new HashSet<>(activeFeatureSubscriptions).equals(new HashSet<>(featureList))) {
                activeFeatureSubscriptions.clear();
                activeFeatureSubscriptions.addAll(featureList);
                executorService.submit(() -> {
                    LISTENERS.forEach(listener -> {
                        try {
                            listener.featuresChanged(activeFeatureSubscriptions);
                        } catch (Exception ex) {
                            LOG.log(Level.WARNING, "Exception while calling featuresChanged -> {0} : {1}", new Object[]{activeFeatureSubscriptions, ex});
                            ex.printStackTrace();
                        }
                    });
                });
            }
            
        } finally {
            featureLock.unlock();
        }

    }

    /**
     * Only tag updates on this device's own endpoint trigger a refresh.
     */
    @Override
    public void endpointChanged(Endpoint counterParty, ChangeType changeType, ChangeTarget changeTarget) {
        if (ChangeType.update.equals(changeType) 
                && ChangeTarget.tag.equals(changeTarget) 
                && counterParty.getEndpointID().equals(EndpointFactory.getMyEndpointID())) {
            updateActiveSubscriptionsAndFeatures();
        }
    }
    
    /**
     * On an MCP, losing a replicator disconnects each endpoint it carried, whose record names it
     * as next hop, then drops its route entry. Tag deletions on this device's own endpoint refresh
     * subscriptions.
     */
    @Override
    public void endpointDeleted(Endpoint counterParty, ChangeTarget changeTarget) {
        if (iAmAnMCP && ChangeTarget.endpoint.equals(changeTarget) && counterParty.isReplicator()) {
            EndpointID replicatorID = counterParty.getEndpointID();
            Set<EndpointID> endpointIDs = nextHopIDToEndpointIDs.get(replicatorID);
            if (endpointIDs != null) {
                endpointIDs.forEach(endpointID -> {
                    handleEndpointDisconnected(replicatorID, endpointID);
                });
            }
            nextHopIDToEndpointIDs.remove(counterParty.getEndpointID());
        } else if (ChangeTarget.tag.equals(changeTarget) && counterParty.getEndpointID().equals(EndpointFactory.getMyEndpointID())) {
            updateActiveSubscriptionsAndFeatures();
        }
    }

    /**
     * Intentionally empty: backlog progress does not affect the registry.
     */
    @Override
    public void endpointBacklogChanged(Endpoint endpoint, boolean inSync, double percentComplete, ConnectionType connectionType) {
        
    }

    /**
     * A newly connected replicator gets an empty route set, so it counts with load 0 and becomes
     * the recommended replicator if no other has fewer endpoints. It is then sent the MCP's core
     * sensors.
     */
    @Override
    public void endpointConnected(Endpoint endpoint, boolean isConnected, ConnectionType connectionType) {
        if (iAmAnMCP && endpoint.isReplicator() && isConnected) {
            nextHopIDToEndpointIDs.putIfAbsent(endpoint.getEndpointID(), ConcurrentHashMap.newKeySet());
            reconcileCoreSensors(endpoint);
        }
    }

}
