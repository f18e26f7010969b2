/*
 * Defers a Runnable until a given endpoint connects, and runs a fallback instead when a timeout
 * expires first. The constructor registers a Transaction, with this helper as its reply handler,
 * in the shared Transporter and subscribes to connection events. When the destination connects,
 * the helper acks its own transaction. ack runs onConnection, and nak runs onTimeout unless the
 * helper was destroyed. destroy and cancel end the wait early.
 */
package io.miviVia.networking;

import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointID;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ExecuteOnConnectionHelper implements ReplyHandler, EndpointConnectionChangeListener {

    private static final Logger LOG = Logger.getLogger(ExecuteOnConnectionHelper.class.getSimpleName());
    private final EndpointID destinationID;
    private final Transaction transaction;
    private final Runnable onConnection;
    private final Runnable onTimeout;
    /**
     * This flag is guarded by synchronized in destroy and cancel so each takes effect only once;
     * nak reads it to skip onTimeout after destroy.
     */
    private boolean destroyed = false;

    public ExecuteOnConnectionHelper(EndpointID destinationID, long timeout, Runnable onConnection, Runnable onTimeout) {
        this.destinationID = destinationID;
        this.onConnection = onConnection;
        this.onTimeout = onTimeout;
        TransactionID transactionID = new TransactionID();
        transaction = new Transaction(transactionID, this, timeout, Transporter.getInstance().getExecutorService(), destinationID);
        // The transaction is stored in the Transporter's table under a freshly created ID before
        // listening starts.
        Transporter.getInstance().transactions.put(transactionID, transaction);
        Transporter.getInstance().addEndpointConnectionChangeListener(this);
        LOG.log(Level.FINE, "Delaying execution of runnable to {0} till connected", destinationID);
    }

    /**
     * Sets destroyed before naking the transaction, so if that reaches nak below, onTimeout is
     * skipped and only the listener is removed.
     */
    public synchronized void destroy() {
        if (!destroyed) {
            destroyed = true;
            LOG.log(Level.INFO, "Helper destroyed {0}", destinationID);
            transaction.nak();
        }
    }

    /**
     * Unlike destroy, this method unsubscribes here itself and closes the transaction instead of
     * naking it.
     */
    public synchronized void cancel() {
        if (!destroyed) {
            destroyed = true;
            LOG.log(Level.INFO, "Helper canceled {0}", destinationID);
            Transporter.getInstance().removeEndpointConnectionChangeListener(this);
            transaction.closeTransaction();
        }
    }

    @Override
    public void ack(Payload ignored) {
        onConnection.run();
        Transporter.getInstance().removeEndpointConnectionChangeListener(this);
        LOG.log(Level.INFO, "Executed runnable on connection to {0}", destinationID);

    }

    @Override
    public void nak() {
        LOG.log(Level.INFO, "Unable to start runnable on connection to {0}, timeout", destinationID);
        Transporter.getInstance().removeEndpointConnectionChangeListener(this);
        if (!destroyed) {
            onTimeout.run();
        }
    }

    @Override
    public void endpointConnected(Endpoint endpoint, boolean isConnected, ConnectionType connectionType) {
        // Only a connect of the destination counts; disconnects and other endpoints are ignored.
        // The ack goes through the transaction rather than straight to ack here.
        if (endpoint.getEndpointID().equals(destinationID) && isConnected)
            transaction.ack(null);
    }

    @Override
    public void endpointBacklogChanged(Endpoint endpoint, boolean inSync, double percentComplete, ConnectionType connectionType) {
    }
}
