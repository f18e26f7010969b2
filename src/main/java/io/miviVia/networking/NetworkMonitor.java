package io.miviVia.networking;

import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.Signet;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Watches this machine's network interfaces and addresses. When they change, my signet's network addresses are
 * updated through EndpointFactory, whose signet change event makes Transporter send mySignetChanged (or noNetwork
 * when no address is left) to every FIB entry.
 */
public final class NetworkMonitor {

    private static final Logger LOG = Logger.getLogger(NetworkMonitor.class.getSimpleName());
    private static final long CHECK_INTERVAL = TimeUnit.SECONDS.toMillis(10);
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("NetworkMonitor"));
    private volatile boolean keepRunning = true;

    private NetworkMonitor() {
        LOG.log(Level.INFO, "Network monitor starting up");
        executorService.scheduleWithFixedDelay(this::checkNetwork, 0, CHECK_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private static class SingletonHelper {
        private static final NetworkMonitor INSTANCE = new NetworkMonitor();
    }

    public static NetworkMonitor getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Check the network interfaces now instead of waiting for the next periodic check
     */
    public void reEvaluateNetwork() {
        if (keepRunning) {
            LOG.log(Level.FINE, "Re-evaluating network");
            executorService.execute(this::checkNetwork);
        }
    }

    public void shutdown() {
        if (keepRunning) {
            keepRunning = false;
            LOG.log(Level.INFO, "Network monitor shutting down ...");
            executorService.shutdownNow();
        }
    }

    private void checkNetwork() {
        if (!keepRunning) {
            return;
        }
        try {
            final LinkedList<InetAddress> addresses = getLocalAddresses();
            final Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
            final Signet signet = myEndpoint.getSignet().createCopy();
            if (signet.setNetworkAddresses(addresses)) {
                LOG.log(Level.INFO, "Network addresses changed to {0}", addresses);
                EndpointFactory.handlePutSignet(myEndpoint.getEndpointID(), signet);
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Fault while checking the network", ex);
        }
    }

    /**
     * @return the addresses other endpoints can reach me on: those of the interfaces that are up, without
     * loopback, link local, wildcard and multicast addresses
     */
    private static LinkedList<InetAddress> getLocalAddresses() throws SocketException {
        final LinkedList<InetAddress> result = new LinkedList<>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                continue;
            }
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (!address.isLoopbackAddress() && !address.isLinkLocalAddress() && !address.isAnyLocalAddress() && !address.isMulticastAddress()
                        && !result.contains(address)) {
                    result.add(address);
                }
            }
        }
        return result;
    }
}
