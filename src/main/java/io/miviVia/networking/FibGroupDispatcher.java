/*
 * Runs a background thread for each dispatcher that takes FibEntryEvents off an unbounded queue in
 * arrival order and hands each to the FibEntry that Transporter returns for its counterParty.
 * Producers call queueFibEntryEvent from any thread; the worker stops on a shutdown event or an
 * interrupt.
 */
package io.miviVia.networking;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One queue and one worker thread per group of counterParties. Every counterParty is pinned to one group,
 * so the events of a FibEntry are handled one at a time, in order, without locks.
 */
final class FibGroupDispatcher {

    private static final Logger LOG = Logger.getLogger(FibGroupDispatcher.class.getSimpleName());
    final int groupNumber;
    private final LinkedBlockingQueue<FibEntryEvent> eventQueue = new LinkedBlockingQueue<>();

    FibGroupDispatcher(int groupNumber) {
        this.groupNumber = groupNumber;
        // The thread starts inside the constructor, so dispatch may run before the constructor
        // returns; it reads only groupNumber and the queue, both already assigned by then.
        new Thread(this::dispatch, "FibGroupDispatcher-" + groupNumber).start();
    }

    void queueFibEntryEvent(FibEntryEvent event) {
        // offer on an unbounded LinkedBlockingQueue never blocks the caller.
        eventQueue.offer(event);
    }

    int getEventBacklog() {
        return eventQueue.size();
    }

    private void dispatch() {
        LOG.log(Level.FINE, "FibGroupDispatcher {0} started", groupNumber);
        while (true) {
            try {
                final FibEntryEvent event = eventQueue.take();
                if (FibEntryEvent.EventType.shutdown.equals(event.eventType)) {
                    break;
                }
                final FibEntry fibEntry = Transporter.getInstance().getFibEntry(event.counterPartyID);
                if (fibEntry != null) {
                    fibEntry.handleFibEntryEvent(event);
                } else {
                    // Without a FibEntry nothing else holds a just-connected session, so it is
                    // destroyed here; every other event is dropped.
                    switch (event.eventType) {
                        case clientConnected:
                        case serverConnected:
                        case clientTunnelConnected:
                        case serverTunnelConnected:
                            event.session.destroy();
                            break;
                        default:
                            break;
                    }
                    LOG.log(Level.FINER, "No fibEntry found for counterPartyID {0} -> event {1}", new Object[]{event.counterPartyID, event.eventType});
                }
            } catch (InterruptedException ex) {
                // Restores the interrupt flag that take cleared, then leaves the loop.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Fault in FibGroupDispatcher " + groupNumber, ex);
            }
        }
        // Events still queued behind the shutdown are discarded unhandled.
        eventQueue.clear();
        LOG.log(Level.FINE, "FibGroupDispatcher {0} shut down", groupNumber);
    }
}
