/*
 * Tracks one outstanding request and its reply handler. A positive timeout arms a one-shot timer
 * on the shared executor, which reports a failed request to Transporter, calls nak and removes the
 * transaction. An explicit ack or nak runs the handler on the executor and then closes the
 * transaction, which cancels the timer and removes the transaction from Transporter. extendTimeout
 * re-arms the timer for the full timeout.
 */
package io.miviVia.networking;

import io.miviVia.MiviVia;
import io.miviVia.endpoint.EndpointID;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

class Transaction {
    final TransactionID transactionID;
    final ReplyHandler replyHandler;
    /**
     * Null when no timer was armed, after the timer fired, or after close; closeTransaction uses
     * null to skip all work.
     */
    ScheduledFuture future;
    private final ScheduledExecutorService executor;
    private static final Logger LOG = Logger.getLogger(Transaction.class.getSimpleName());
    private final long timeout;
    final EndpointID counterPartyID;
    /**
     * Computed once at construction and left unchanged by extendTimeout.
     */
    final long expiresAfter;

    public Transaction(TransactionID transactionID, ReplyHandler replyHandler, long timeout, ScheduledExecutorService executor, EndpointID counterPartyID) {
        this.transactionID=transactionID;
        this.replyHandler=replyHandler;
        this.executor=executor;
        this.timeout=timeout;
        this.counterPartyID=counterPartyID;
        expiresAfter=MiviVia.getSystemCurrentTimeMillis()+timeout;
        // With zero or a negative timeout, no timer is armed, so only an explicit ack or nak ends
        // the transaction.
        if (timeout>0){
            future=executor.schedule(()->{
                LOG.log(Level.FINE, "Transaction {0} timeout, calling nak", transactionID);
                transactionTimedOut();
            }, timeout, TimeUnit.MILLISECONDS);
        } else {
            LOG.log(Level.WARNING, "Transaction {0} has no timeout", transactionID);
        }
    }

    /**
     * Returns true only if a pending timer was cancelled and replaced. The full timeout restarts
     * from now: a 5000 ms transaction extended at 4000 ms times out at about 9000 ms.
     */
    public boolean extendTimeout() {
        ScheduledFuture currentFuture=future;
        boolean result=false;
        if (timeout>0 && currentFuture != null && !currentFuture.isDone() && !currentFuture.isCancelled()) {
            if (currentFuture.cancel(true)) {
                future=executor.schedule(() -> {
                    LOG.log(Level.FINEST, "Transaction {0} timeout, calling nak", transactionID);
                    transactionTimedOut();
                }, timeout, TimeUnit.MILLISECONDS);
                LOG.log(Level.FINER, "Extended transaction {0}", transactionID);
                result=true;
            }
        }
        return result;
    }

    private void transactionTimedOut() {
        // Clearing future first turns a later closeTransaction into a no-op, which is why removal
        // is done explicitly below.
        future=null;
        try {
            Transporter.getInstance().handleFailedRequest(counterPartyID);
            replyHandler.nak();
            Transporter.getInstance().removeTransaction(transactionID);
        } catch (Exception ex) {
            StringWriter sw=new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            LOG.log(Level.WARNING, "Exception while processing nak in transaction: "+sw, ex);
        }
    }

    void ack(Payload payload) {
        executor.submit(()->{
            try {
                replyHandler.ack(payload);
            } catch (Exception ex) {
                StringWriter sw=new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                LOG.log(Level.WARNING, "Exception while processing ack in transaction: "+sw, ex);
            }finally{
                // In finally so the timer is cancelled and the transaction removed even when the
                // handler throws.
                closeTransaction();
            }
        });
    }

    void nak() {
        executor.submit(()->{
            try {
                replyHandler.nak();
            } catch (Exception ex) {
                StringWriter sw=new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                LOG.log(Level.WARNING, "Exception while processing nak in transaction: "+sw, ex);
            } finally{
                closeTransaction();
            }
        });
    }

    void closeTransaction() {
        // With no timer armed, this method removes nothing from Transporter.
        if (future!=null){
            if (!future.isDone() && !future.isCancelled()) {
                future.cancel(true);
            }
            future=null;
            Transporter.getInstance().removeTransaction(transactionID);
        }
    }
}
