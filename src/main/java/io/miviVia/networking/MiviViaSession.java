/*
 * Common contract for a link to one counterparty, implemented by direct socket sessions and
 * tag-switched tunnels.
 */
package io.miviVia.networking;

import io.miviVia.endpoint.EndpointID;

import java.net.InetAddress;

public interface MiviViaSession {
    long getSessionID();
    ConnectionType getConnectionType();
    void destroy();
    void write(String string);
    void write(Packet Packet);
    boolean isConnected();
    EndpointID getCounterPartyID();
    InetAddress getLocalInetAddress();
    InetAddress getRemoteInetAddress();
    /**
     * Sessions without a flow keep this null.
     */
    default FlowID getFlowID(){
        return null;
    }
}
