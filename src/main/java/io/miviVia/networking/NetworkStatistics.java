/*
 * Holds a fixed snapshot of one connection to an endpoint. The constructor copies eleven values
 * into final fields, plain getters return them, and toString builds a one-line summary. None of
 * the values is checked, so nulls and negative counters pass through as given. Only toString calls
 * a method on connectionType, so a null there shows up only when the summary is printed.
 */
package io.miviVia.networking;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.utils.TimeAgo;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

/**
 * Container class to return statistics regarding connections to an endpoint
 */
public final class NetworkStatistics {
  private final EndpointID destination;
  private final String type;
  /**
   * toString reads upTime as a count of seconds, because it passes the value to TimeAgo with
   * TimeUnit.SECONDS.
   */
  private final long upTime;
  private final long tx;
  private final long rx;
  /**
   * toString prints backLog together with peakBacklog as "bl=current/peak".
   */
  private final long backLog;
  private final ConnectionType connectionType;
  private final boolean connectionAssistRequested;
  private final long peakBacklog;
  private final InetAddress localInetAddress;
  private final InetAddress remoteInetAddress;

  public NetworkStatistics(EndpointID destination, String type, long upTime, long tx, long rx, long backLog,
                           ConnectionType connectionType, boolean connectionAssistRequested, long peakBacklog,
                           InetAddress localInetAddress, InetAddress remoteInetAddress) {
    this.destination = destination;
    this.type = type;
    this.upTime = upTime;
    this.tx = tx;
    this.rx = rx;
    this.backLog = backLog;
    this.connectionType = connectionType;
    this.connectionAssistRequested = connectionAssistRequested;
    this.peakBacklog = peakBacklog;
    this.localInetAddress = localInetAddress;
    this.remoteInetAddress = remoteInetAddress;
  }

  public EndpointID getDestination() {
    return destination;
  }

  public String getType() {
    return type;
  }

  public long getUpTime() {
    return upTime;
  }

  public long getTx() {
    return tx;
  }

  public long getRx() {
    return rx;
  }

  public long getBackLog() {
    return backLog;
  }

  public ConnectionType getConnectionType() {
    return connectionType;
  }

  public boolean isConnectionAssistRequested() {
    return connectionAssistRequested;
  }

  public long getPeakBacklog() {
    return peakBacklog;
  }

  public InetAddress getLocalInetAddress() {
    return localInetAddress;
  }

  public InetAddress getRemoteInetAddress() {
    return remoteInetAddress;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // The %,d format adds grouping separators to the counters. For example, a tx of 1234567 prints
    // as 1,234,567 under a locale that groups with commas.
    sb.append("dest=").append(destination).append(", type=").append(type).append(", upTime=")
      .append(TimeAgo.toRelative(upTime, TimeUnit.SECONDS, false, false))
      .append(", tx=").append(String.format("%,d", tx))
      .append(", rx=").append(String.format("%,d", rx))
      .append(", bl=").append(String.format("%,d", backLog)).append("/").append(String.format("%,d", peakBacklog))
      .append(", ").append(connectionType.name())
      .append(", ").append(connectionAssistRequested);
    // Addresses are added only when connectionType is not none, and each one is added only when it
    // is non-null. getHostAddress prints the numeric address text, so no host name lookup is done.
    if (!connectionType.equals(ConnectionType.none)) {
      if (localInetAddress != null) {
        sb.append(", L=").append(localInetAddress.getHostAddress());
      }
      if (remoteInetAddress != null) {
        sb.append(", R=").append(remoteInetAddress.getHostAddress());
      }
    }
    return sb.toString();
  }
}
