package io.miviVia.message;

/**
 * Values passed to TransferChangeListener.transferStatusChanged.
 */
public enum TransferStatus
{
    queued,
    running,
    suspended,
    waitingForConnection,           // this is the case when the agent is running, there is data to send, we pass the callback to the endpoints, but right now no one answers the callback
    completed
}
