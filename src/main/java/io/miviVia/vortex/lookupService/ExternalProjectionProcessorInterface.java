/*
 * Single callback: implementers receive a Projection with a next-hop EndpointID and a
 * TransactionID.
 */
package io.miviVia.vortex.lookupService;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.networking.TransactionID;

public interface ExternalProjectionProcessorInterface {
    public void handleProcessExternalProjection(EndpointID nextHopID, Projection projection, TransactionID transactionID) ;
    
}
