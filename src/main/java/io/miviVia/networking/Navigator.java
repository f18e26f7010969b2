/*
 * Tracks this runtime's navigator policy, its geolocation and the addresses it may use to reach
 * peers. IP-to-location queries go through an LRU cache built with lookupLocation, which either
 * reads a locally loaded location database (MCP) or sends an asynchronous lookup whose reply is
 * later put into the cache (other endpoints). On MCPs a daily scheduled task downloads a new
 * database when the file is missing or on the second day of the month. A shared lock keeps lookups
 * from seeing the database while it is being swapped. One event thread drains a queue of policy
 * and token-count events and passes each to the registered listeners until a shutdown event
 * arrives.
 */
package io.miviVia.networking;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.common.ConcurrentLRUCache;
import io.miviVia.common.GeoLocation;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.Signet;
import io.miviVia.networking.location.IPResult;
import io.miviVia.networking.location.IPToLocation;
import io.miviVia.salutation.SalutationManager;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;
import io.miviVia.vortex.agents.Reason;
import io.miviVia.vortex.lookupService.FieldType;
import io.miviVia.vortex.lookupService.LookupResult;
import io.miviVia.vortex.lookupService.LookupResults;
import io.miviVia.vortex.lookupService.LookupService;
import io.miviVia.vortex.lookupService.Projection;
import io.miviVia.vortex.lookupService.ProjectionEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton reached through getInstance; building the instance also calls init, which starts the
 * event thread and, on MCPs, the database refresh schedule.
 */
public final class Navigator {
    private static final Logger LOG = Logger.getLogger(Navigator.class.getSimpleName());

    /**
     * Zip archive fetched by downloadBinFile; the entry named BIN_FILE_NAME is extracted from it.
     */
    public static final String BIN_FILE_URL = "https://www.ip2location.com/download?token=YOUR_IP2LOCATION_TOKEN&file=DB5BINIPV6";
    /**
     * System property that, when set, overrides the full path of the extracted database file.
     */
    public static final String BIN_FILE_NAME_KEY = "binFileName";
    private static final String BIN_FILE_NAME = "IPV6-COUNTRY-REGION-CITY-LATITUDE-LONGITUDE.BIN";

    /**
     * Effective policy for the whole runtime, starting offLine and changed only through
     * setNavigatorPolicy.
     */
    private NavigatorPolicy navigatorPolicy = NavigatorPolicy.offLine;
    /**
     * Addresses seen as zombies per endpoint; trimAddresses drops them from later connection
     * attempts, and purge or flushZombies forget them.
     */
    private final ConcurrentMap<EndpointID, Set<InetAddress>> zombies = new ConcurrentHashMap<>();
    /**
     * Latch set once a mandatoryUpdateRequired policy arrives; after that, every call to
     * setNavigatorPolicy only reports the required update.
     */
    private boolean mandatoryUpdateRequired = false;
    /**
     * Copy-on-write so the event thread can iterate listeners while others add or remove them.
     */
    private final CopyOnWriteArrayList<NavigatorPolicyChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Built with the default constructor, so its capacity is Integer.MAX_VALUE and offer in
     * queueEvent fails only at that size.
     */
    private final BlockingQueue<NavigatorEvent> eventQueue = new LinkedBlockingQueue<>();

    /**
     * Read from the useSiteLocal system property; when true, trimAddresses never asks
     * determineUsableAddresses to reject site-local addresses.
     */
    private final boolean useSiteLocal;

    private final int basePort;
    private final ConcurrentLRUCache<InetAddress, GeoLocation> locationCache;

    /**
     * Role flags are computed once, at class load, from MiviVia.getEndpointType().
     */
    private static final boolean iAmAReplicator = EndpointType.replicator.equals(MiviVia.getEndpointType());
    private static final boolean iAmAnMCP = EndpointType.mcp.equals(MiviVia.getEndpointType());
    private static final boolean iAmAReplicatorOrMCP = iAmAReplicator || iAmAnMCP;
    /**
     * Static and shared by all lookups; it is replaced or closed only while updateBinFileLock is
     * held, except in shutdown.
     */
    private static IPToLocation ipToLocation;

    /**
     * Filled lazily by getMyGeoLocation on replicators and MCPs, and kept once it is non-null.
     */
    private GeoLocation myGeoLocation;
    private static final ReentrantLock updateBinFileLock = new ReentrantLock();

    /**
     * One thread, so the periodic database check never overlaps itself.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryWithNamePrefix("Navigator"));
    /**
     * Cleared by shutdown and by the shutdown event; the event loop and the periodic check both
     * test it.
     */
    private boolean keepRunning = true;

    private Navigator() {
        useSiteLocal = Boolean.getBoolean("useSiteLocal");
        LOG.log(Level.INFO, "Navigator starting up [useSiteLocal={0}]", useSiteLocal);
        basePort = MiviVia.getBasePort();

        double totalMemory = Runtime.getRuntime().totalMemory();
        // About 1% of the JVM's current total memory, divided by 64 bytes per entry; for example,
        // 268,435,456 bytes × 0.01 / 64 = 41,943.04, so the capacity is 41,943.
        int capacity = (int) (totalMemory * 0.01d / 64);
        LOG.log(Level.INFO, "Total memory is {0} ==> set location LRU Cache capacity to {1}",
                new Object[]{totalMemory, capacity});
        locationCache = new ConcurrentLRUCache<>(Navigator::lookupLocation, capacity,
                0.75f, capacity, 2);

        // Runs last, after the cache and ports are set, because the started thread may need them
        // right away.
        init();
    }

    //------------------------------------------------------------------------------------------------------------------
    //
    //  Private stuff
    //
    //------------------------------------------------------------------------------------------------------------------
    private String getBinFileName() {
        // Defaults to the parent directory of the MiviVia user home, plus the fixed file name.
        return System.getProperty(BIN_FILE_NAME_KEY, MiviVia.getUserHome().getParent() + File.separator + BIN_FILE_NAME);
    }

    private String getBinZipFileName() {
        return MiviVia.getUserHome().getParent() + File.separator + "bin.zip";
    }

    private void downloadBinFile() {
        try {
            LOG.log(Level.INFO, "Downloading location BinFile");
            // Stream ownership passes to the try-with-resources below, which closes it even when
            // the copy fails.
            InputStream in = new URL(BIN_FILE_URL).openStream();
            Path zipFilePathName = Path.of(getBinZipFileName());
            long startTime = MiviVia.getSystemCurrentTimeMillis();
            try (in) {
                Files.copy(in, zipFilePathName, StandardCopyOption.REPLACE_EXISTING);
            }
            LOG.log(Level.INFO, "Took {0} ms to download location BinFile", (MiviVia.getSystemCurrentTimeMillis() - startTime));
            // Opens the downloaded zip as a file system so the single entry can be copied out like
            // a normal file.
            try (FileSystem fileSystem = FileSystems.newFileSystem(zipFilePathName, (ClassLoader) null)) {
                Path fileToExtractPathName = fileSystem.getPath(BIN_FILE_NAME);
                Path outputFilePathName = Path.of(getBinFileName());
                Files.copy(fileToExtractPathName, outputFilePathName, StandardCopyOption.REPLACE_EXISTING);
                LOG.log(Level.INFO, "Decompressed location BinFile from zip file");
            }
            // The new file only takes effect once it is reloaded; any IOException above skips this
            // and leaves the previous database in use.
            loadBinFileIntoMemory();
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Fault attempting to download location binFile", e);
        }
    }

    private boolean isBinFileNeedsUpdate() {
        File file = new File(getBinFileName());
        if (!file.exists()) {
            LOG.log(Level.INFO, "Location BinFile is missing, need to read it");
            return true;
        }
        // Besides a missing file, the only trigger is calendar day 2, so a once-a-day check
        // downloads once in each month.
        if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 2) {
            LOG.log(Level.INFO, "Second day of month, time to fetch location BinFile");
            return true;
        }
        LOG.log(Level.INFO, "Location BinFile is OK, no need to refresh");
        return false;
    }

    private void loadBinFileIntoMemory() {
        try {
            // Held while the old database is closed and the new one opened, so lookupLocation,
            // which takes the same lock, waits rather than reading a closed instance.
            updateBinFileLock.lock();
            if (ipToLocation != null) {
                LOG.log(Level.INFO, "Closing ipToLocation");
                ipToLocation.close();
            }
            LOG.log(Level.INFO, "Loading location BinFile");
            long startTime = MiviVia.getSystemCurrentTimeMillis();
            ipToLocation = new IPToLocation();
            // On failure, ipToLocation stays a new instance whose open threw, and the IOException
            // is only logged.
            ipToLocation.open(getBinFileName(), true);
            LOG.log(Level.INFO, "Loaded location BinFile into memory in {0} ms",
                    (MiviVia.getSystemCurrentTimeMillis() - startTime));
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Fault reading location binFile", e);
        } finally {
            updateBinFileLock.unlock();
            // Runs even after a failed load; it does nothing new if myGeoLocation was already set.
            getMyGeoLocation();
            LOG.log(Level.INFO, "My location is {0}", myGeoLocation);
        }
    }

    void init() {
        new Thread(() -> {
            // Replicators and other endpoint types skip the database entirely and go straight to
            // the event loop below.
            if (iAmAnMCP) {//Only MCPs can download the binfile, replicators will request it via proxy from MCPs
                File file = new File(getBinFileName());
                if (file.exists()) {
                    //Got a binFile, load it
                    loadBinFileIntoMemory();
                }
                // First run is after 200 ms when an update is already needed, otherwise after one
                // day; later runs are every 24 hours (86,400,000 ms).
                executorService.scheduleAtFixedRate(() -> {
                            LOG.log(Level.INFO, "Periodic check to see if we need to load the location BinFile");
                            if (keepRunning && isBinFileNeedsUpdate()) {
                                downloadBinFile();
                            }
                        }, isBinFileNeedsUpdate() ? 200 : TimeUnit.DAYS.toMillis(1), TimeUnit.DAYS.toMillis(1),
                        TimeUnit.MILLISECONDS);
            }
            //Navigator event thread
            while (keepRunning) {
                // Any exception, including an interrupt from take, is swallowed so the loop keeps
                // running until keepRunning is false.
                try {
                    NavigatorEvent event = eventQueue.take();
                    switch (event.eventType) {
                        case peerToPeerTokenCountChange -> {
                            listeners.forEach(listener -> {
                                try {
                                    listener.peerToPeerTokenCountChanged(event.maximumTokens, event.tokensRemaining);
                                } catch (Exception ex) {
                                    LOG.log(Level.WARNING, "Fault in notifying peer to peer token count change", ex);
                                }
                            });
                        }
                        case policyChanged -> {
                            listeners.forEach(listener -> {
                                try {
                                    listener.navigatorPolicyChanged(event.navigatorPolicy);
                                } catch (Exception ex) {
                                    LOG.log(Level.WARNING, "Fault in notifying navigator policy change listener", ex);
                                }
                            });
                        }
                        // Ends the loop after this event, which shutdown queues so the blocked
                        // take wakes up.
                        case shutdown -> keepRunning = false;
                    }
                } catch (Exception ignored) {
                }
            }
            LOG.log(Level.INFO, "Navigator event thread exited");
        }, "Navigator event thread").start();
    }

    //------------------------------------------------------------------------------------------------------------------
    //
    //  Static members
    //
    //------------------------------------------------------------------------------------------------------------------
    private static class SingletonHelper {
        /**
         * Built on first use of getInstance; the JVM's class initialisation makes this lazy and
         * runs it once.
         */
        private static final Navigator INSTANCE = new Navigator();
    }

    public static Navigator getInstance() {
        return SingletonHelper.INSTANCE;
    }

    //------------------------------------------------------------------------------------------------------------------
    //
    //  Public members
    //
    //------------------------------------------------------------------------------------------------------------------
    public void shutdown() {
        // Guard so a second call does nothing; clearing the queue first makes the shutdown event
        // the next one the event thread takes.
        if (keepRunning) {
            keepRunning = false;//if we are already shutting down don't run this again
            LOG.log(Level.INFO, "Navigator shutting down ...");
            eventQueue.clear();
            queueEvent(NavigatorEvent.shutdown());
            if (ipToLocation != null) {
                ipToLocation.close();
                ipToLocation = null;
            }
            locationCache.clear();
            // Interrupts a running periodic check and cancels future ones.
            executorService.shutdownNow();
        }
    }

    public GeoLocation getMyGeoLocation() {
        if (iAmAReplicatorOrMCP) {
            // Resolved from this endpoint's own signet the first time; a null result is retried on
            // the next call.
            if (myGeoLocation == null) {
                myGeoLocation = getGeoLocation(EndpointFactory.getMyEndpoint().getSignet());
            }
            return myGeoLocation;
        } else {//other endpoints get their location directly from MiviVia
            return MiviVia.getGeoLocation();
        }
    }

    public GeoLocation getGeoLocation(Signet signet) {
        GeoLocation result = null;
        if (signet != null) {
            LOG.log(Level.FINE, "Attempting to resolve geolocation from {0}", signet.getNetworkAddresses());
            // Site-local and link-local addresses are skipped; the first remaining address that
            // resolves wins, and null is returned when none does.
            for (InetAddress inetAddress : signet.getNetworkAddresses()) {
                if (!inetAddress.isSiteLocalAddress() && !inetAddress.isLinkLocalAddress()) {
                    result = getGeoLocation(inetAddress);
                    if (result != null) {
                        //return first legit result
                        return result;
                    } else {
                        LOG.log(Level.INFO, "Failed to find geoLocation from address {0}", inetAddress);
                    }
                }
            }
        } else {
            LOG.log(Level.WARNING, "Failed to get geoLocation, signet is null");
        }
        return result;
    }

    public GeoLocation getGeoLocationOfCounterParty(Endpoint endpoint) {
        // How the channel was set up decides the source: a direct client or server link gives a
        // remote address, while a tunnel only leaves the signet.
        NetworkStatistics networkStatistics = Transporter.getInstance().getNetworkStatistics(endpoint.getEndpointID());
        if (networkStatistics != null) {
            switch (networkStatistics.getConnectionType()) {
                case client, server -> {
                    //At this point the channel exists
                    return getGeoLocation(networkStatistics.getRemoteInetAddress());
                }
                case clientTunnel, serverTunnel -> {
                    //No remote address to work with, so resolve from the endpoint's signet
                    GeoLocation geoLocation = getGeoLocation(endpoint.getSignet());
                    if (geoLocation != null) {
                        return geoLocation;
                    }
                }
            }
        }
        // Reached with no statistics, with a tunnel whose signet does not resolve, or with any
        // other connection type.
        return GeoLocation.UNKNOWN_GEO_LOCATION;
    }

    public GeoLocation getGeoLocation(InetAddress inetAddress) {
        if (inetAddress == null) {
            return null;
        } else {
            // On a miss the cache calls lookupLocation; on non-MCP endpoints that first call gives
            // null and the value arrives only after the lookup reply.
            return locationCache.get(inetAddress);
        }
    }

    /**
     * Called from the lookup reply handler; null keys or values are dropped so they are never
     * cached.
     */
    private void putGeoLocation(InetAddress inetAddress, GeoLocation geoLocation) {
        if (inetAddress != null && geoLocation != null) {
            locationCache.put(inetAddress, geoLocation);
        }
    }

    private static boolean isGeoLookupReady() {
        // Replicators need a live MCP link and other non-MCP endpoints need a replicator link
        // before a lookup is sent; MCPs never reach this check.
        return iAmAReplicator ? Transporter.getInstance().isMCPConnected() :
                Transporter.getInstance().isReplicatorConnected();
    }

    private static GeoLocation lookupLocation(InetAddress inetAddress) {
        if (iAmAnMCP) {
            try {
                // Blocks while loadBinFileIntoMemory swaps the database, so a lookup always sees
                // the old or the new file, never a half-opened one.
                updateBinFileLock.lock();//wait for update to go into effect
                if (ipToLocation == null) {
                    return null;
                }
                IPResult result = ipToLocation.getLocation(inetAddress.getHostAddress());
                // An invalid hit gives null, so the address has no location.
                return result.isValid() ? new GeoLocation(result.latitude, result.longitude, result.elevation) : null;
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Fault trying to lookupLocation {0}", inetAddress);
            } finally {
                updateBinFileLock.unlock();
            }
        } else {
            if (isGeoLookupReady()) {
                try {
                    // Asks for the geoLocation field of any record whose ipAddress field matches
                    // this address in text form.
                    Projection projection = new Projection()
                            .setApplicationDefinedTag("IP->geoLocation")
                            .addProjectionEntry(new ProjectionEntry()
                                    .addMatchAnyField(FieldType.ipAddress, Collections.singletonList(inetAddress.getHostAddress()))
                                    .addReturnField(FieldType.geoLocation));
                    LookupService.lookup(projection, new ReplyHandler() {
                        @Override
                        public void ack(Payload payload) {
                            LookupResults lookupResults = payload.getLookupResults();
                            if (lookupResults != null) {
                                lookupResults.lookupResults.forEach(lookupResult -> {
                                    lookupResult.returnValues.forEach((fieldType, list) -> {
                                        if (FieldType.geoLocation.equals(fieldType)) {
                                            // Only the first value in the list is used; the result
                                            // is written into the cache for this address.
                                            GeoLocation geoLocation = LookupResult.toGeoLocationValue(list.get(0));//Should only be one
                                            Navigator.getInstance().putGeoLocation(inetAddress, geoLocation);
                                        }
                                    });

                                });
                            }
                        }

                        @Override
                        public void nak() {
                            //Negative reply, we don't care
                        }
                    }, TimeUnit.SECONDS.toMillis(5));
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "Failed to lookup geoLocation for address " + inetAddress, ex);
                }
            } else {
                LOG.log(Level.WARNING, "Failed to lookup geoLocation for address {0}, not ready", inetAddress);
            }
        }
        // Reached on every non-MCP path and after an MCP IOException.
        return null;
    }

    /**
     * Ports are fixed offsets from a base: with base 9000 the IPv4 port is 9000, IPv6 9010,
     * salutation 9001 and 9011, load balancer 9002 and 9012, discovery 9003 and CLI 9006.
     */
    public int getMiviViaIPV4Port() {
        return getMiviViaIPV4Port(basePort);
    }

    public int getMiviViaIPV4Port(int basePort) {
        return basePort;
    }

    public int getMiviViaIPV6Port() {
        return getMiviViaIPV6Port(basePort);
    }

    public int getMiviViaIPV6Port(int basePort) {
        return basePort + 10;
    }

    public int getSalutationIPV4Port() {
        return getSalutationIPV4Port(basePort);
    }

    public int getSalutationIPV4Port(int basePort) {
        return basePort + 1;
    }

    public int getSalutationIPV6Port() {
        return getSalutationIPV6Port(basePort);
    }

    public int getSalutationIPV6Port(int basePort) {
        return basePort + 11;
    }

    public int getLoadBalancerIPV4Port() {
        // Uses Constants.DEFAULT_BASE_PORT, not the configured basePort; the IPv6 and discovery
        // variants below do the same.
        return getLoadBalancerIPV4Port(Constants.DEFAULT_BASE_PORT);
    }

    public int getLoadBalancerIPV4Port(int basePort) {
        return basePort + 2;
    }

    public int getLoadBalancerIPV6Port() {
        return getLoadBalancerIPV6Port(Constants.DEFAULT_BASE_PORT);
    }

    public int getLoadBalancerIPV6Port(int basePort) {
        return basePort + 12;
    }

    public int getDiscoveryPort() {
        return getDiscoveryPort(Constants.DEFAULT_BASE_PORT);
    }

    public int getDiscoveryPort(int basePort) {
        return basePort + 3;
    }

    public int getCLIPort() {
        // Unlike the others, this has no variant taking a base and always uses the configured
        // basePort.
        return basePort + 6;
    }

    void queueEvent(NavigatorEvent navigatorEvent) {
        // If offer fails, every pending event is dropped, and so is the new one.
        if (!eventQueue.offer(navigatorEvent)) {
            LOG.log(Level.SEVERE, "Navigator event queue is full, clearing queue");
            eventQueue.clear();
        }
    }

    public NavigatorPolicy getNavigatorPolicy() {
        return navigatorPolicy;
    }

    public ConcurrentMap<EndpointID, Set<InetAddress>> getZombies() {
        return zombies;
    }

    public void setNavigatorPolicy(NavigatorPolicy policy) {
        //Set navigator policy for the whole runtime
        if (!Objects.equals(navigatorPolicy, policy) && !mandatoryUpdateRequired) {
            navigatorPolicy = policy;
            switch (policy) {
                // Latches the flag and sets the effective policy to offLine, which is then passed
                // on below like any other change.
                case mandatoryUpdateRequired -> {
                    LOG.log(Level.WARNING, "Navigator enforcing mandatory update requirement");
                    mandatoryUpdateRequired = true;
                    navigatorPolicy = NavigatorPolicy.offLine;
                }
                case coreOnly, unrestricted, hybrid -> {
                    // These three policies need a valid email; without one, fraud handling runs
                    // and the method returns before Salutation, Transporter or listeners are told.
                    if (!EndpointFactory.getMyEndpoint().isEmailValid()) {
                        LOG.log(Level.SEVERE, "No email address set when attempting to set navigator policy to {0}", policy);
                        new MiviViaException("Fraud Trace").printStackTrace();
                        io.miviVia.security.SecurityManager.getInstance().handleFraud(Reason.invalidEmail);
                        return;
                    }
                }
            }
            LOG.log(Level.FINE, "Navigator policy set to {0}", navigatorPolicy);
            //set local objects policy
            SalutationManager.getInstance().setNavigatorPolicy(navigatorPolicy);
            Transporter.getInstance().setNavigatorPolicy(navigatorPolicy);

            // Listeners are notified later on the event thread, not inside this call.
            queueEvent(NavigatorEvent.policyChanged(navigatorPolicy));
        } else if (mandatoryUpdateRequired) {
            MiviVia.mandatorySoftwareUpdateRequired();
        } else {
            LOG.log(Level.FINEST, "Ignoring request to set policy to {0}, already set", policy.name());
        }
    }

    public void recordZombie(EndpointID endpointID, InetAddress inetAddress) {
        // Creates a concurrent set the first time an endpoint is seen, so adding addresses from
        // several threads is safe; duplicates collapse.
        zombies.computeIfAbsent(endpointID, k -> ConcurrentHashMap.newKeySet())
                .add(inetAddress);
    }

    public void purge(EndpointID endpointID) {
        zombies.remove(endpointID);
    }

    public void flushZombies() {
        zombies.clear();
    }

    /**
     * Returns addresses for the core host, filtered by determineUsableAddresses with site-local
     * kept, or an empty list on any failure.
     */
    public ArrayList<InetAddress> selectCoreAddresses() {
        ArrayList<InetAddress> coreAddresses;
        try {
            LOG.log(Level.FINER, "Selecting core address");
            Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
            Signet signet = myEndpoint.getSignet();
            if (signet == null) {
                LOG.log(Level.WARNING, "For some reason we do not have a signet?");
                return new ArrayList<>();
            }
            List<InetAddress> myAddresses = signet.getNetworkAddresses();
            List<InetAddress> toBeRemoved = new ArrayList<>();
            InetAddress[] addressArray = null;
            try {
                addressArray = InetAddress.getAllByName(MiviVia.getCoreURL());
            } catch (Exception ignored) {
            }
            //Name resolution failed, fall back to fixed addresses
            if (addressArray == null || addressArray.length == 0) {
                // Fixed fallback pair; the second address is filled only for endpoints that are
                // not human or thing, and the null left otherwise is removed below.
                addressArray = new InetAddress[2];
                if (MiviVia.getCoreURL().contains("core")) {
                    addressArray[0] = InetAddress.getByName("203.0.113.188");
                    if (!myEndpoint.isHumanOrThing()) {
                        addressArray[1] = InetAddress.getByName("10.222.47.188");
                    }
                } else {
                    addressArray[0] = InetAddress.getByName("203.0.113.211");
                    if (!myEndpoint.isHumanOrThing()) {
                        addressArray[1] = InetAddress.getByName("10.63.160.211");
                    }
                }
            }
            coreAddresses = new ArrayList<>(Arrays.asList(addressArray));
            // Drops the unset second slot so later address checks never meet null.
            coreAddresses.removeIf(Objects::isNull);
            determineUsableAddresses(toBeRemoved, coreAddresses, myAddresses, false);
            return coreAddresses;
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "No route to core: ex = " + ex);
            ex.printStackTrace();
        }
        return new ArrayList<>();
    }

    private InetAddress chooseBestAddressToReachTheCore(List<InetAddress> addresses) {
        LOG.log(Level.INFO, "Choosing best address from {0}", addresses);
        switch (MiviVia.getEndpointType()) {
            case replicator, mcp -> {
                //Prefer site local V4 addresses, otherwise take the first one
                for (InetAddress address : addresses) {
                    if (address instanceof Inet4Address) {
                        if (address.isSiteLocalAddress()) {
                            return address;
                        }
                    }
                }
                if (!addresses.isEmpty()) {
                    return addresses.get(0);
                } else {
                    LOG.log(Level.INFO, "Unable to connect to the core, no suitable addresses found");
                }
            }
            default -> {
                //prefer V6 over V4
                for (InetAddress address : addresses) {
                    if (address instanceof Inet6Address) {
                        return address;
                    }
                }
                //Only accept non-site local for V4
                for (InetAddress address : addresses) {
                    if (address instanceof Inet4Address) {
                        if (!address.isSiteLocalAddress()) {
                            return address;
                        }
                    }
                }
                //last ditch effort, give the guy a SiteLocalAddress then ...
                for (InetAddress address : addresses) {
                    if (address instanceof Inet4Address) {
                        if (address.isSiteLocalAddress()) {
                            return address;
                        }
                    }
                }
                LOG.log(Level.INFO, "Unable to connect to the core, no suitable addresses found");
            }
        }
        return null;
    }

    private void determineUsableAddresses(List<InetAddress> toBeRemoved, List<InetAddress> counterPartyAddresses, List<InetAddress> myAddresses, boolean rejectSiteLocal) {
        boolean haveV4 = false;
        boolean haveV6 = false;
        for (InetAddress address : myAddresses) {
            // Any address that is not IPv4 counts as IPv6.
            if (address instanceof Inet4Address) {
                haveV4 = true;
            } else {
                haveV6 = true;
            }
        }
        boolean siteLocalOnly = false;
        switch (MiviVia.getEndpointType()) {
            case replicator, mcp -> siteLocalOnly = true;
        }
        List<InetAddress> nonSiteLocalList = new ArrayList<>();
        for (InetAddress address : counterPartyAddresses) {
            if (address instanceof Inet4Address) {
                boolean siteLocal = address.isSiteLocalAddress();
                if (!haveV4 || (siteLocalOnly && !siteLocal)) {
                    toBeRemoved.add(address);
                    if (siteLocalOnly && !siteLocal) {
                        nonSiteLocalList.add(address);
                    }
                } else if (rejectSiteLocal && siteLocal) {
                    toBeRemoved.add(address);
                }
            } else if (!haveV6 || siteLocalOnly) {
                toBeRemoved.add(address);
                if (siteLocalOnly) {
                    nonSiteLocalList.add(address);
                }
            }
        }
        LOG.log(Level.INFO, "Determine usable addresses toBeRemoved[{0}], counterPartyAddresses[{1}], myAddresses[{2}], nonSiteLocalList[{3}]",
                new Object[]{toBeRemoved, counterPartyAddresses, myAddresses, nonSiteLocalList});
        //Remove the addresses that this node cannot or should not use
        for (InetAddress inetAddress : toBeRemoved) {
            // List.remove takes out only the first match, so a repeated address stays in the list
            // once per extra copy.
            counterPartyAddresses.remove(inetAddress);
        }
        // Fallback for replicators and MCPs: instead of an empty list they get back the addresses
        // dropped only for locality or IPv6, never those dropped for zombies or family mismatch.
        if (siteLocalOnly && counterPartyAddresses.isEmpty()) {
            counterPartyAddresses.addAll(nonSiteLocalList);
            toBeRemoved.removeAll(nonSiteLocalList);
            LOG.log(Level.INFO, "Amended usable addresses toBeRemoved[{0}], counterPartyAddresses[{1}], myAddresses[{2}], nonSiteLocalList[{3}]",
                    new Object[]{toBeRemoved, counterPartyAddresses, myAddresses, nonSiteLocalList});
        }
    }

    /**
     * Edits addresses in place and returns what was removed: recorded zombies for this endpoint
     * first, then family and locality rejects.
     */
    public List<InetAddress> trimAddresses(EndpointID endpointID, LinkedList<InetAddress> addresses, boolean rejectSiteLocal) {
        List<InetAddress> toBeRemoved = new ArrayList<>();
        //check for zombies
        Set<InetAddress> detectedZombies;
        if ((detectedZombies = zombies.get(endpointID)) != null) {
            toBeRemoved.addAll(detectedZombies);
            LOG.log(Level.FINE, "Removed the following addresses {0} from connection attempt to {1} because of zombie detection",
                    new Object[]{toBeRemoved, endpointID});
        }
        //Now check for IPV6/IPV4 mismatches
        List<InetAddress> myAddresses = EndpointFactory.getMyEndpoint().getSignet().getNetworkAddresses();
        // Site-local rejection is applied only when asked and when the useSiteLocal property is
        // off.
        determineUsableAddresses(toBeRemoved, addresses, myAddresses, rejectSiteLocal && !useSiteLocal);
        return toBeRemoved;
    }

    public void addNavigatorPolicyChangeListener(NavigatorPolicyChangeListener listener) {
        // addIfAbsent keeps a listener from being registered, and so notified, twice.
        listeners.addIfAbsent(listener);
    }

    public void removeNavigatorPolicyChangeListener(NavigatorPolicyChangeListener listener) {
        listeners.remove(listener);
    }
}
