/*
 * Defines the immutable events that drive a counterParty's FibEntry: each has a type, the
 * counterParty's EndpointID and a creation time, plus whichever of session, payload, transaction,
 * database version and flow its type needs, with the rest left null. The constructor is private,
 * so the static factories are the only way to build an event, and each factory fixes which
 * optional fields are filled. FibGroupDispatcher takes the events from its queue, stops on
 * shutdown, and otherwise passes each one to the FibEntry found for its counterPartyID.
 */
package io.miviVia.networking;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.vortex.agents.DatabaseVersionContainer;

import java.util.Date;

/**
 * An immutable command or notification for the connection state machine of the FibEntry of one counterParty.
 * Equality is identity: events are keys of FibEntry's event history.
 */
public final class FibEntryEvent {

    /**
     * FibGroupDispatcher gives shutdown and the four connected types special handling; every other
     * type is passed unchanged to FibEntry, which decides what it means.
     */
    public enum EventType {
        startupFib,
        extendedStartupFib,
        expired,
        timeout,
        recycle,
        release,
        destroy,
        zeroize,
        shutdown,
        offLine,
        noNetwork,
        peerToPeerEnabled,
        peerToPeerDisabled,
        replicatorConnected,
        replicatorDisconnected,
        mySignetChanged,
        counterPartySignetChanged,
        manuallyAttemptConnection,
        connectionAssist,
        assistRequestFailed,
        clientConnected,
        clientFailed,
        serverConnected,
        serverFailed,
        clientTunnelConnected,
        clientTunnelFailed,
        serverTunnelConnected,
        serverTunnelFailed,
        dropSession,
        receivedConnectCommand,
        poisonTunnel,
        queuePayloadContainer,
        ack,
        sendNextPayload,
        transactionFailed,
        pingACK,
        pingNAK
    }

    /**
     * Package-private and final, these fields are read directly within the package;
     * FibGroupDispatcher uses eventType, counterPartyID and session.
     */
    final EventType eventType;
    /**
     * shutdown is the only factory that sets this to null itself; the dispatcher uses it as the
     * lookup key for the FibEntry.
     */
    final EndpointID counterPartyID;
    /**
     * Filled by the factories that take a session: client and server connected and failed, their
     * tunnel variants, dropSession, ack, transactionFailed, pingACK and pingNAK.
     */
    final MiviViaSession session;
    /**
     * Filled only by queuePayloadContainer.
     */
    final PayloadContainer payloadContainer;
    /**
     * Filled only by receivedConnectCommand, pingACK and pingNAK.
     */
    final TransactionID transactionID;
    /**
     * Filled only by serverConnected, serverTunnelConnected and receivedConnectCommand; toString
     * never prints it.
     */
    final DatabaseVersionContainer databaseVersionContainer;
    /**
     * Filled only by receivedConnectCommand and poisonTunnel.
     */
    final FlowID flowID;
    /**
     * Stamped from the wall clock as the object is built, before the constructor body runs, so it
     * records creation time, not handling time.
     */
    final long when = System.currentTimeMillis();

    /**
     * Stores its arguments without checks, so any of them may be null; only the factories below
     * call it.
     */
    private FibEntryEvent(EventType eventType, EndpointID counterPartyID, MiviViaSession session, PayloadContainer payloadContainer,
            TransactionID transactionID, DatabaseVersionContainer databaseVersionContainer, FlowID flowID) {
        this.eventType = eventType;
        this.counterPartyID = counterPartyID;
        this.session = session;
        this.payloadContainer = payloadContainer;
        this.transactionID = transactionID;
        this.databaseVersionContainer = databaseVersionContainer;
        this.flowID = flowID;
    }

    /**
     * Used by the factories whose events carry just a counterParty; all five optional fields stay
     * null.
     */
    private static FibEntryEvent of(EventType eventType, EndpointID counterPartyID) {
        return new FibEntryEvent(eventType, counterPartyID, null, null, null, null, null);
    }

    /**
     * Used by the factories that add only a session; payload, transaction, database version and
     * flow stay null.
     */
    private static FibEntryEvent of(EventType eventType, EndpointID counterPartyID, MiviViaSession session) {
        return new FibEntryEvent(eventType, counterPartyID, session, null, null, null, null);
    }

    public static FibEntryEvent startupFib(EndpointID counterPartyID) {
        return of(EventType.startupFib, counterPartyID);
    }

    public static FibEntryEvent extendedStartupFib(EndpointID counterPartyID) {
        return of(EventType.extendedStartupFib, counterPartyID);
    }

    public static FibEntryEvent expired(EndpointID counterPartyID) {
        return of(EventType.expired, counterPartyID);
    }

    public static FibEntryEvent timeout(EndpointID counterPartyID) {
        return of(EventType.timeout, counterPartyID);
    }

    public static FibEntryEvent recycle(EndpointID counterPartyID) {
        return of(EventType.recycle, counterPartyID);
    }

    public static FibEntryEvent release(EndpointID counterPartyID) {
        return of(EventType.release, counterPartyID);
    }

    public static FibEntryEvent destroy(EndpointID counterPartyID) {
        return of(EventType.destroy, counterPartyID);
    }

    public static FibEntryEvent zeroize(EndpointID counterPartyID) {
        return of(EventType.zeroize, counterPartyID);
    }

    /**
     * Stops the FibGroupDispatcher that receives it; it has no counterParty.
     */
    public static FibEntryEvent shutdown() {
        // The dispatcher tests for shutdown before any FibEntry lookup, so this null counterParty
        // is never used as a key.
        return of(EventType.shutdown, null);
    }

    public static FibEntryEvent offLine(EndpointID counterPartyID) {
        return of(EventType.offLine, counterPartyID);
    }

    public static FibEntryEvent noNetwork(EndpointID counterPartyID) {
        return of(EventType.noNetwork, counterPartyID);
    }

    public static FibEntryEvent peerToPeerEnabled(EndpointID counterPartyID) {
        return of(EventType.peerToPeerEnabled, counterPartyID);
    }

    public static FibEntryEvent peerToPeerDisabled(EndpointID counterPartyID) {
        return of(EventType.peerToPeerDisabled, counterPartyID);
    }

    public static FibEntryEvent replicatorConnected(EndpointID counterPartyID) {
        return of(EventType.replicatorConnected, counterPartyID);
    }

    public static FibEntryEvent replicatorDisconnected(EndpointID counterPartyID) {
        return of(EventType.replicatorDisconnected, counterPartyID);
    }

    public static FibEntryEvent mySignetChanged(EndpointID counterPartyID) {
        return of(EventType.mySignetChanged, counterPartyID);
    }

    public static FibEntryEvent counterPartySignetChanged(EndpointID counterPartyID) {
        return of(EventType.counterPartySignetChanged, counterPartyID);
    }

    public static FibEntryEvent manuallyAttemptConnection(EndpointID counterPartyID) {
        return of(EventType.manuallyAttemptConnection, counterPartyID);
    }

    public static FibEntryEvent connectionAssist(EndpointID counterPartyID) {
        return of(EventType.connectionAssist, counterPartyID);
    }

    public static FibEntryEvent assistRequestFailed(EndpointID counterPartyID) {
        return of(EventType.assistRequestFailed, counterPartyID);
    }

    /**
     * If the counterParty has no FibEntry when the dispatcher takes this event, the dispatcher
     * destroys the session itself, and it does the same for the other three connected types.
     */
    public static FibEntryEvent clientConnected(EndpointID counterPartyID, MiviViaSession session) {
        return of(EventType.clientConnected, counterPartyID, session);
    }

    public static FibEntryEvent clientFailed(EndpointID counterPartyID, MiviViaSession session) {
        return of(EventType.clientFailed, counterPartyID, session);
    }

    /**
     * Calls the constructor directly because no of overload also takes a database version.
     */
    public static FibEntryEvent serverConnected(EndpointID counterPartyID, MiviViaSession session, DatabaseVersionContainer databaseVersionContainer) {
        return new FibEntryEvent(EventType.serverConnected, counterPartyID, session, null, null, databaseVersionContainer, null);
    }

    public static FibEntryEvent serverFailed(EndpointID counterPartyID, MiviViaSession session) {
        return of(EventType.serverFailed, counterPartyID, session);
    }

    public static FibEntryEvent clientTunnelConnected(EndpointID counterPartyID, MiviViaSession session) {
        return of(EventType.clientTunnelConnected, counterPartyID, session);
    }

    public static FibEntryEvent clientTunnelFailed(EndpointID counterPartyID, MiviViaSession session) {
        return of(EventType.clientTunnelFailed, counterPartyID, session);
    }

    public static FibEntryEvent serverTunnelConnected(EndpointID counterPartyID, MiviViaSession session, DatabaseVersionContainer databaseVersionContainer) {
        return new FibEntryEvent(EventType.serverTunnelConnected, counterPartyID, session, null, null, databaseVersionContainer, null);
    }

    public static FibEntryEvent serverTunnelFailed(EndpointID counterPartyID, MiviViaSession session) {
        return of(EventType.serverTunnelFailed, counterPartyID, session);
    }

    public static FibEntryEvent dropSession(EndpointID counterPartyID, MiviViaSession session) {
        return of(EventType.dropSession, counterPartyID, session);
    }

    /**
     * Carries no session, only the transaction, database version and flow IDs it is given.
     */
    public static FibEntryEvent receivedConnectCommand(EndpointID counterPartyID, TransactionID transactionID, DatabaseVersionContainer databaseVersionContainer, FlowID flowID) {
        return new FibEntryEvent(EventType.receivedConnectCommand, counterPartyID, null, null, transactionID, databaseVersionContainer, flowID);
    }

    /**
     * Carries only the counterParty and the flow to act on.
     */
    public static FibEntryEvent poisonTunnel(EndpointID counterPartyID, FlowID flowID) {
        return new FibEntryEvent(EventType.poisonTunnel, counterPartyID, null, null, null, null, flowID);
    }

    /**
     * The only factory that fills payloadContainer.
     */
    public static FibEntryEvent queuePayloadContainer(EndpointID counterPartyID, PayloadContainer payloadContainer) {
        return new FibEntryEvent(EventType.queuePayloadContainer, counterPartyID, null, payloadContainer, null, null, null);
    }

    public static FibEntryEvent ack(EndpointID counterPartyID, MiviViaSession session) {
        return of(EventType.ack, counterPartyID, session);
    }

    public static FibEntryEvent transactionFailed(EndpointID counterPartyID, MiviViaSession session) {
        return of(EventType.transactionFailed, counterPartyID, session);
    }

    /**
     * Carries both session and transactionID, so toString prints both.
     */
    public static FibEntryEvent pingACK(EndpointID counterPartyID, TransactionID transactionID, MiviViaSession session) {
        return new FibEntryEvent(EventType.pingACK, counterPartyID, session, null, transactionID, null, null);
    }

    public static FibEntryEvent pingNAK(EndpointID counterPartyID, TransactionID transactionID, MiviViaSession session) {
        return new FibEntryEvent(EventType.pingNAK, counterPartyID, session, null, transactionID, null, null);
    }

    /**
     * Builds a one-line log form: time and type, then counterPartyID always, then sessionID,
     * transactionID and flowID only when non-null; payload and database version are never shown. A
     * pingACK, for example, gives the date followed by "pingACK counterPartyID=<id>,
     * sessionID=<id>, transactionID=<id>".
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Date.toString renders the millisecond stamp in the default time zone.
        sb.append(new Date(when)).append(' ').append(eventType);
        // Appended unconditionally, so a shutdown event prints counterPartyID=null.
        sb.append(" counterPartyID=").append(counterPartyID);
        if (session != null) {
            // Prints the session's ID rather than the session object.
            sb.append(", sessionID=").append(session.getSessionID());
        }
        if (transactionID != null) {
            sb.append(", transactionID=").append(transactionID);
        }
        if (flowID != null) {
            sb.append(", flowID=").append(flowID);
        }
        return sb.toString();
    }
}
