/*
 * Callbacks for an endpoint connecting or disconnecting and for the progress of its backlog sync,
 * each with the connection kind.
 */
package io.miviVia.networking;

import io.miviVia.endpoint.Endpoint;

public interface EndpointConnectionChangeListener
{
    void endpointConnected(Endpoint endpoint, boolean isConnected, ConnectionType connectionType);
    void endpointBacklogChanged(Endpoint endpoint, boolean inSync, double percentComplete, ConnectionType connectionType);
}
