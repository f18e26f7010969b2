/*
 * Ranks connection kinds: direct server or client links are best, tunnels come next, and none
 * ranks lowest.
 */
package io.miviVia.networking;

public enum ConnectionType
{
    server,
    client,
    clientTunnel,
    serverTunnel,
    none;

    /**
     * A tunnel is worse only than server or client, not than another tunnel, and none returns true
     * for every argument, none included.
     */
    public boolean isBetter(ConnectionType otherConnectionType)
    {
        switch(this)
        {
            case server:
            case client:
                return false;
            case clientTunnel:
            case serverTunnel:
                return server.equals(otherConnectionType) || client.equals(otherConnectionType);
            case none:
                return true;
        }
        return false;
    }

    public boolean isBest()
    {
        switch(this)
        {
            case server:
            case client:
                return true;
        }
        return  false;
    }
}
